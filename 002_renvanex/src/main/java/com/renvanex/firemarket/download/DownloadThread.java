/*
 * Downloads one byte range of a remote file on a background thread and writes it into its own
 * region of a shared local file. The range comes from the 1-based thread id, the common block size
 * and, for the last thread, the last block size, and is requested with an HTTP Range header that
 * may return a gzip body. Bytes gather in a 1 MB buffer before each write, with progress passed to
 * the FileDownloader. When run ends, callers read the status, message and exception, and can stop
 * the loop early with setCancelDownload.
 */
package com.renvanex.firemarket.download;

import android.content.Context;
import android.util.Log;

import com.renvanex.firemarket.util.LogManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {
	
	private static final String TAG = "DownloadThread";
	/**线程id*/
	private int mThreadId = -1;
	/**线程下载地址*/
	private URL mDownUrl;
	/**每个线程下载的块大小*/
	private int mBlock;
	/**最后一个线程的块大小*/
	private int mLastBlock;
	/**保存文件路径*/
	private File mSaveFile;
	/**已下载长度*/
	private int mDownLength;
	/**上次下载长度*/
	private int mLastDownLength;
	/**线程状态<br>
	 *1:下载完成
	 *0:下载中
	 *-2:需要重新下载当前区间的文件
	 *-1:下载失败
	 */
	private int mStatues;
	/**每个线程都有一个downLoader，来获取已下载的数*/
	private FileDownloader mDownloader;
	/**是否下载完成*/
	private boolean mFinish;
	/**缓冲区中尚未写入文件的长度*/
	private int mReadLength;
	/**线程个数*/
	private int mThreadCount;
	/**全部文件的大小*/
	private int mFileSize;
	/**上下文*/
	private Context mContext;
	/**是否取消下载*/
	private volatile boolean mIsCancelDownload;
	/**下载错误信息*/
	private String mMessage;
	/**下载异常*/
	private Exception mException;
	/**
	 * Reused read buffer that fills up to BYTE_LENGTH before each disk write; it is released once
	 * the range ends.
	 */
	private byte[] mBuffer;
	/**
	 * Used as both the connect and the read timeout, 60 seconds.
	 */
	private static final int READTIMEOUT=60*1000;
	private static final int BYTE_LENGTH=1024*1024;
	
	public DownloadThread(Context context,FileDownloader downloader, URL downUrl, File saveFile, 
			int block, int lastblock, int downLength, int threadId, int threadCount, int fileSize) {
		this.mContext=context;
		this.mDownUrl = downUrl;
		this.mSaveFile = saveFile;
		this.mBlock = block;
		this.mDownloader = downloader;
		this.mThreadId = threadId;
		this.mDownLength = downLength;
		this.mLastDownLength=downLength;
		this.mThreadCount=threadCount;
		this.mFileSize=fileSize;
		this.mLastBlock=lastblock;
		this.mBuffer=new byte[BYTE_LENGTH];
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		
		RandomAccessFile outputStream = null;
		int start;
		int end;
		HttpURLConnection conn = null;

		//最后一个线程已下载完成
		if(mThreadCount==mThreadId){
			// The last thread starts at block*(id-1), so its range is already complete when that
			// offset plus downLength reaches the file size, e.g. 100*2+50 == 250.
			if((mBlock*(mThreadId-1)+mDownLength) ==mFileSize){
				mStatues=1;
				return;
			}
		}

		// The last thread compares against mLastBlock because its range may be shorter or longer
		// than mBlock.
		if (mDownLength < (mThreadCount==mThreadId ? mLastBlock : mBlock)) {// 未下载完成
			BufferedInputStream input = null;
			MultiMemberGZIPInputStream gzin=null;
			try {
				conn = (HttpURLConnection) mDownUrl.openConnection();
				conn.setReadTimeout(READTIMEOUT);
				conn.setConnectTimeout(READTIMEOUT);
				conn.setRequestMethod("GET");
				conn.setUseCaches(false);
				
				conn.setRequestProperty("Connection", "close");
				// Resumes after bytes already saved: with block 100, id 2 and downLength 30, start
				// is 130 and end below is 199.
				start = mBlock * (mThreadId - 1) + mDownLength;
				
				//开启gzip压缩
				conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
				
				end = mBlock * mThreadId - 1;
				// 最后一个线程使用最后一块的大小
				if(mThreadCount==mThreadId){
					// With 3 threads, block 100 and lastBlock 50, the third thread ends at
					// 200+50-1 = 249.
					end=mBlock*(mThreadId-1)+mLastBlock-1;
				}
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				// Each thread seeks to its own start, so threads share one file without
				// overlapping writes.
				outputStream = new RandomAccessFile(mSaveFile, "rwd");

				outputStream.seek(start);
				boolean isGzip=false;
				if("gzip".equals(conn.getContentEncoding())){
					gzin = new MultiMemberGZIPInputStream(conn.getInputStream());
					isGzip=true;
				}else{
					input = new BufferedInputStream(conn.getInputStream());
				}
				
				int contentLength = conn.getContentLength();
				// Marks the range for a fresh download and returns; the finally block still runs
				// but skips the length update because the status is -2.
				if (contentLength<=0){
					//contentLength异常,停止下载
					mStatues = -2;
					mFinish = false;
					LogManager.e("=========Thread出错  获取长度不对");
					mDownloader.saveData();
					mMessage = "下载出错";
					mException = new RuntimeException("download error");
					return;
				}
				
				int len = -1;
				mReadLength = 0;
				mStatues=0;
				if(isGzip){
					// Reads go to offset mReadLength, so the buffer fills without gaps until it
					// holds exactly 1 MB; cancel is checked only after each read returns.
					while ((	len = gzin.read(mBuffer,mReadLength,BYTE_LENGTH-mReadLength)) != -1 && !mIsCancelDownload) {
						mReadLength += len;
						// Every read is reported to append, while update gets the new length only
						// after each disk write.
						mDownloader.append(len);
						if (mReadLength < BYTE_LENGTH) {// 写满1MB
							continue;
						}
						outputStream.write(mBuffer, 0, mReadLength);
						mDownLength += mReadLength;
						mDownloader.update(mThreadId, mDownLength);
						mReadLength = 0;
					}
				}else{
					while ((	len = input.read(mBuffer,mReadLength,BYTE_LENGTH-mReadLength)) != -1 ) {
						// When this flag is set, each read on the plain stream is followed by a 2
						// second pause.
						if(Constants.NET_REQ_DOWNLOADING){
							//暂停2秒
							LogManager.e("================================="+"暂停");
							Thread.sleep(2000);
						}
						if(mIsCancelDownload){
							break;
						}
						mReadLength += len;
						mDownloader.append(len);
						if (mReadLength < BYTE_LENGTH) {// 写满1MB
							continue;
						}
						outputStream.write(mBuffer, 0, mReadLength);
						mDownLength += mReadLength;
						mDownloader.update(mThreadId, mDownLength);
						mReadLength = 0;
					}
				}
				//写入缓冲区中剩余的数据
				if (mReadLength > 0) {
					outputStream.write(mBuffer, 0, mReadLength);
					mDownLength += mReadLength;
					mDownloader.update(mThreadId, mDownLength);
					mReadLength = 0;
				}
				
				// Success needs the bytes written in this run, counted from the starting length,
				// to reach the response content length.
				if(mIsCancelDownload 
						|| mDownLength-mLastDownLength<contentLength){
					mStatues = -1;
					mFinish = false;
					LogManager.e("=========Thread出错");
					mMessage = "下载出错";
					mException = new RuntimeException("download error");
				}else{
					mStatues = 1;
					mFinish = true;
					LogManager.e("=========Thread完成");
				}
				mBuffer=null;
				print("Thread " + mThreadId + " download finish");
			} catch (Exception e) {
				e.printStackTrace();
				mFinish = false;
				String message=e.toString();
				mStatues = -1;
				LogManager.e("下载过程异常:"+message+"\t:"+mThreadId);
				// Errors are sorted by the text of the exception: timeouts keep status -1, and a
				// missing file sets -2 and resets this thread's saved progress to zero.
				if(message.contains("Connection timed out") ||message.contains("SocketTimeoutException") || message.contains("unexpected end of stream")){
					LogManager.e("超时异常");
				}else if(message.contains("FileNotFoundException")){
					mStatues = -2;
					mFinish = false;
					mDownloader.update(mThreadId, 0);
					mMessage = "安装包文件被删，请点击重试重新下载";
					mException = new RuntimeException("file is delete");
				}else{
					LogManager.e("其他异常:"+message);
				}
				// Any failure other than -2 gets the same timeout message, even for other
				// exception types.
				if (mStatues != -2) {
					mMessage = "与服务器连接超时，请稍后再试";
					mException = e;
				}
			}finally{
				// Writes out bytes still buffered when an exception stopped the loop, so they stay
				// counted in mDownLength.
				if (mReadLength > 0) {
					try {
						outputStream.write(mBuffer, 0, mReadLength);
						mDownLength += mReadLength;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				//状态为-2时不更新已下载长度
				if(mStatues!=-2 ){
					mDownloader.update(mThreadId, mDownLength);
				}
				
				// Runs on every path out of the try block, including the early return for a bad
				// content length.
				mDownloader.saveData();
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (input!= null) {
					try {
						input.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (gzin != null) {
					try {
						gzin.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (mDownLength == mBlock) {
			mStatues = 1;
			LogManager.e("下载===========");
		}
	}

	private static void print(String msg) {
		Log.i(TAG, msg);
	}

	public boolean isFinish() {
		return this.mFinish;
	}

	/**
	 * The flag is volatile so the running loop sees changes made from another thread.
	 */
	public void setCancelDownload(boolean cancelDownload) {
		mIsCancelDownload = cancelDownload;
	}

	public long getDownLength() {
		return mDownLength;
	}

	public Exception getException() {
		return mException;
	}

	public int getStatues() {
		return mStatues;
	}

	/**
	 * Lets the caller override the status, for example to reset a thread before retrying.
	 */
	public void setStatues(int statues){
		this.mStatues=statues;
	}
	
	public String getMessage(){
		return mMessage;
	}
}
