package com.renvanex.firemarket.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 按url异步加载网络图片(头像、礼包图标)，已加载的图片以软引用缓存
 */
public class FhAsyncImageLoader {

	private static FhAsyncImageLoader mInstance;

	private HashMap<String, SoftReference<Drawable>> mImageCache = new HashMap<String, SoftReference<Drawable>>();

	private FhAsyncImageLoader() {
	}

	public static synchronized FhAsyncImageLoader getInstance() {
		if (mInstance == null) {
			mInstance = new FhAsyncImageLoader();
		}
		return mInstance;
	}

	/**
	 * 已缓存时直接返回图片；否则返回null，在子线程下载完成后于调用线程回调imageLoaded
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageView imageView, final ImageCallback imageCallback) {
		synchronized (mImageCache) {
			SoftReference<Drawable> softReference = mImageCache.get(imageUrl);
			if (softReference != null && softReference.get() != null) {
				return softReference.get();
			}
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				imageCallback.imageLoaded((Drawable) msg.obj, imageView, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable != null) {
					synchronized (mImageCache) {
						mImageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			return Drawable.createFromStream(in, "src");
		} catch (Exception e) {
			LogManager.e("loadImageFromUrl " + url + ":" + e);
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl);
	}
}
