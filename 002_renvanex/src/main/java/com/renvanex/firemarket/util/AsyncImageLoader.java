/*
 * Decodes base64 image data for files being sent or received and caches the bitmaps by the file's
 * path through soft references. A cache hit returns the bitmap. A miss returns null and starts a
 * thread that decodes the data, caches the bitmap and posts it through a Handler to ImageCallback
 * on the calling thread.
 */
package com.renvanex.firemarket.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.renvanex.firemarket.model.SendFile;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/** 
 * 为正在接收和发送的文件异步加载图片 
 * 
 */  
public class AsyncImageLoader {  
    // SoftReference是软引用，是为了更好的为了系统回收变量  
    private HashMap<String, SoftReference<Bitmap>> mHashMap;
    
    public AsyncImageLoader() {    
        
        mHashMap = new HashMap<String, SoftReference<Bitmap>>();
    }  
  
    public Bitmap loadDrawable(final String imageByte, final ImageView imageView,final SendFile sendFile,
            final ImageCallback imageCallback) {  
    	// sendFile must be non-null because its path is the cache key, even though the image comes
    	// from imageByte.
    	String path=sendFile.getmFilePath();
        // 如果缓存过就会从缓存中取出数据   
        SoftReference<Bitmap> softReference;
        synchronized (mHashMap) {
            softReference = mHashMap.get(path);
        }
        // The cache is checked before imageByte, so a cached bitmap is returned even when
        // imageByte is null.
        if (softReference != null) {  
            Bitmap bitmap = softReference.get();
            if (bitmap != null) {  
                return bitmap;  
            }  
        }  
        if(imageByte==null){
            return null;
        } 
        // Bound to the calling thread's Looper, so callers must be on a Looper thread and
        // imageLoaded runs there.
        final Handler handler = new Handler() {  
            public void handleMessage(Message msg) {  
            	imageCallback.imageLoaded((Bitmap) msg.obj, imageView, imageByte,sendFile);  
            }  
        };  
        new Thread() {  
            @SuppressWarnings("deprecation")  
            @Override  
            public void run() {  
                // 子线程   
            	//imageByte 图片的base64数据
            	//sendFile 的文件路径作为缓存键
                Bitmap bitmap=MsgUtils.base64ToBitmap(imageByte);
                synchronized (mHashMap) {
                    // The cache lock is held only for the put, so decoding does not block other
                    // callers.
                    mHashMap.put(path, new SoftReference<Bitmap>(bitmap));
                }


                // 新建消息复制 Bitmap 过去   
                Message msg = handler.obtainMessage(0, bitmap);  
                // 发送消息回主线程  
                handler.sendMessage(msg);  
            }  
        }.start();  
          
        return null;    // 子线程返回了更新UI   
    }  
      
    // 回调接口，当回主线程之后调用，供主线程使用   
    public interface ImageCallback {  
        @SuppressWarnings("deprecation")
        public void imageLoaded(Bitmap imageDrawable, ImageView imageView, String imageByte, SendFile sendFile);  
    }  
}
