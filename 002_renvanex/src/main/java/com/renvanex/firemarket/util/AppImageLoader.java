/*
 * Loads installed-app icons by package name and caches them through soft references. A cache hit
 * returns the bitmap at once. On a miss the method returns null and starts a thread that fetches
 * the icon, caches it and posts it to a Handler. The Handler then calls the
 * AsyncImageLoader.ImageCallback, passing the package name in the imageByte position.
 */
package com.renvanex.firemarket.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.SendFile;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * @des 完成从sendfile中获取图片
 */
public class AppImageLoader {
	
	private HashMap<String, SoftReference<Bitmap>> mHashMap;

    public AppImageLoader() {       // 一个HashMap用于存放softreference图片
        mHashMap = new HashMap<String, SoftReference<Bitmap>>();
    }
    
    /**
     * 按包名异步加载应用图标，已缓存时直接返回
     */
    public Bitmap loadDrawable(final String packageName, final ImageView imageView, final Context context , final SendFile sendFile,
            final AsyncImageLoader.ImageCallback imageCallback) {
        
        synchronized (mHashMap) {
        if (mHashMap.containsKey(packageName)) {
            SoftReference<Bitmap> softReference = mHashMap.get(packageName);
            // The garbage collector may have cleared the reference, in which case the icon is
            // loaded again.
            Bitmap bitmap = softReference.get();
            if (bitmap != null) {                                   //判断是否已存在softreference中
                return bitmap;
            }
        }
        }
        if(packageName==null)
        return null ;

        // The Handler binds to the calling thread's Looper, so the method must be called on a
        // Looper thread such as the main thread, and the callback runs there.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	imageCallback.imageLoaded((Bitmap) msg.obj, imageView, packageName ,sendFile); //并将其回调
            }
        };

        // Two calls for the same package made before the first load finishes each start a load;
        // the later put replaces the earlier entry.
        new Thread() {

            @Override
            public void run() {
               //如果不存在，则进行加载
            	 Bitmap bitmap= Utils.getProgramImageByPackageName(context, packageName);
                 synchronized (mHashMap) {
                     mHashMap.put(packageName, new SoftReference<Bitmap>(bitmap));     //传入softreference中
                 }
                 Message msg = handler.obtainMessage(0, bitmap);
                 handler.sendMessage(msg);
            }
        }.start();
        return null;
    }

    @SuppressWarnings("deprecation")
    public interface ImageCallback {
        public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String packageName , Context context , SendFile sendFile);
    }

}
