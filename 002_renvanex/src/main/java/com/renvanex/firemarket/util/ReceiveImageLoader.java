package com.renvanex.firemarket.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.renvanex.firemarket.model.SendFile;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 为接收到的apk文件异步读取应用图标，以文件路径为缓存键
 */
public class ReceiveImageLoader {

	private HashMap<String, SoftReference<Drawable>> mHashMap;

	public ReceiveImageLoader() {
		mHashMap = new HashMap<String, SoftReference<Drawable>>();
	}

	/**
	 * 已缓存时立即回调；否则在子线程读取apk图标后于调用线程回调
	 */
	public void loadDrawable(final String apkPath, final ImageView imageView, final Context context,
			final SendFile sendFile, final ImageCallback imageCallback) {
		SoftReference<Drawable> softReference;
		synchronized (mHashMap) {
			softReference = mHashMap.get(apkPath);
		}
		if (softReference != null && softReference.get() != null) {
			imageCallback.imageLoaded(softReference.get(), imageView, apkPath, context, sendFile);
			return;
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				imageCallback.imageLoaded((Drawable) msg.obj, imageView, apkPath, context, sendFile);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = null;
				try {
					PackageManager pm = context.getPackageManager();
					PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
					if (info != null) {
						// 未安装的apk需指定资源路径才能读取图标
						ApplicationInfo appInfo = info.applicationInfo;
						appInfo.sourceDir = apkPath;
						appInfo.publicSourceDir = apkPath;
						drawable = appInfo.loadIcon(pm);
						synchronized (mHashMap) {
							mHashMap.put(apkPath, new SoftReference<Drawable>(drawable));
						}
					}
				} catch (Exception e) {
					LogManager.e("ReceiveImageLoader " + apkPath + ":" + e);
				}
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, ImageView imageView, String apkPath, Context context, SendFile sendFile);
	}
}
