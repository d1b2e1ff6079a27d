package com.renvanex.firemarket.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

/**
 * 可读取由多个gzip成员拼接而成的数据流。GZIPInputStream只在流中已有可读数据时才继续下一个成员，
 * 网络流可能因此提前结束；这里在每个成员结束后读取底层流，有数据就按下一个成员继续解压。
 */
public class MultiMemberGZIPInputStream extends GZIPInputStream {

	private static final int BUF_SIZE = 512;

	private final PushbackInputStream mSource;

	/** 后续成员 */
	private MultiMemberGZIPInputStream mNext;

	public MultiMemberGZIPInputStream(InputStream in) throws IOException {
		this(new PushbackInputStream(in, BUF_SIZE));
	}

	private MultiMemberGZIPInputStream(PushbackInputStream in) throws IOException {
		super(in, BUF_SIZE);
		mSource = in;
	}

	@Override
	public int read(byte[] b, int off, int count) throws IOException {
		if (mNext != null) {
			return mNext.read(b, off, count);
		}
		int n = super.read(b, off, count);
		if (n != -1) {
			return n;
		}
		// 解压器多读入的字节中，8字节尾部之后的部分属于下一个成员，退回底层流
		int rest = inf.getRemaining() - 8;
		if (rest > 0) {
			mSource.unread(buf, len - rest, rest);
		}
		int c = mSource.read();
		if (c == -1) {
			return -1;
		}
		mSource.unread(c);
		mNext = new MultiMemberGZIPInputStream(mSource);
		return mNext.read(b, off, count);
	}

	@Override
	public void close() throws IOException {
		if (mNext != null) {
			mNext.close();
		}
		super.close();
	}
}
