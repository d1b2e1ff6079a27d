package com.renvanex.firemarket.stats.sender;

import android.content.Context;

import com.renvanex.firemarket.comm.conn.ConnectHelper;
import com.renvanex.firemarket.stats.comm.StatsUtils;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.util.EncryptUtil;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 统计数据发送类
 *
 */
public class StatsSender implements ISender {

    // 网络连接帮助类
    private static ConnectHelper mHelper;

    // 单例
    private static StatsSender mSender;

    // 线程池
    private static ThreadPoolExecutor mThreadPool;

    // 句柄对象
    private Context mContext;

    /**
     * 私有构造
     *
     * @param context 句柄
     */
    private StatsSender(Context context) {
        // Holds the first context passed in. The static helper and pool are assigned here, so they
        // exist only after the first getInstance call. With an unbounded queue the pool never
        // grows past its one core thread, so sends run one at a time in submission order.
        mContext = context;

        // 连接器
        mHelper = ConnectHelper.getInstance();

        // 5秒内回收
        mThreadPool = new ThreadPoolExecutor(1, 2, 5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * 获取实例
     *
     * @param context 句柄
     * @return 实例
     */
    public static StatsSender getInstance(Context context) {
        // Only the first call creates the instance; contexts passed to later calls are ignored.
        if (mSender == null) {
            mSender = new StatsSender(context);
        }
        return mSender;
    }

    /**
     * 发送数据-默认不加密发送
     * @param info 数据
     * @param listener 接口
     */
    @Override
    public void send(final String info, final OnSendResultListener listener) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                LogManager.d(String.format(Locale.getDefault(), "send info" +
                        "(%d): %s", info.length(), info));

                // Type -1 tells the request that the body is plain text.
                String str = mHelper.httpPostLogRequest(mContext, info, -1);

                if (listener != null) {
                    listener.onSendResult(str);
                }
            }
        });
    }

    /**
     * 发送数据
     * @param isEncrypt 是否加密
     * @param info 数据
     * @param listener 接口
     */
    @Override
    public void send(boolean isEncrypt, String info, OnSendResultListener listener) {
    	if(isEncrypt){
    		// Type 0 has no case of its own, so it falls to the default branch and is DES encoded.
    		sendEncrypt(0, info, listener);
    	}else{
    		send(info, listener);
    	}
    }

    /**
     * 发送数据
     * @param isEncrypt 是否加密
     * @param type -1为明文,1及其他为des,2为EncryptUtil加密
     * @param info 数据
     * @param listener 接口
     */
    @Override
    public void send(boolean isEncrypt, int type, String info, OnSendResultListener listener) {
    	if(isEncrypt){
    		sendEncrypt(type, info, listener);
    	}else{
    		// When isEncrypt is false the type is ignored and the data goes out as plain text.
    		send(info, listener);
    	}
    }
    
	/**
     * 发送数据-加密发送
     * @param type -1为明文,1及其他为des,2为EncryptUtil加密
     * @param info 数据串
     * @param listener 监听者
     */
    @Override
    public void sendEncrypt(final int type, final String info, final OnSendResultListener listener) {
        mThreadPool.execute(new Runnable() {

            @Override
            public void run() {
            	
            	// If encoding or the request throws, the exception is logged and the listener
            	// gets a null result.
            	try {
					LogManager.d(String.format(Locale.getDefault(), "send info1" + "(%d): %s", info.length(), info));
					
					// 加密数据,默认为des
					String str1 = "";
					// -1 sends as is, 2 uses EncryptUtil, and 1 or any other value uses DES. The
					// same type is passed on with the encoded body.
					switch (type) {
					case -1://明文
						str1 = info;
						break;
					case 1://des
						str1 = StatsUtils.getDESEncrypt(info);
						break;
					case 2://EncryptUtil加密
						str1 = EncryptUtil.getInstance().encrypt(info);
						break;
					default:
						str1 = StatsUtils.getDESEncrypt(info);
						break;
					}
					
					LogManager.d(String.format(Locale.getDefault(), "send info2" + "(%d): %s", str1.length(), str1));
					
					String str = mHelper.httpPostLogRequest(mContext, str1, type);
					
					LogManager.d(String.format(Locale.getDefault(), "send result:%s", str));
					
					if (listener != null) {
						listener.onSendResult(str);
					}

				} catch (Exception e) {
					LogManager.d(String.format(Locale.getDefault(), "send error:%s", e));
					if (listener != null) {
						listener.onSendResult(null);
					}
				}
            }
        });
    }
    
}
