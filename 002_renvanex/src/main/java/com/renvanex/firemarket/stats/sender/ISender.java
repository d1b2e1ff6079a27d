package com.renvanex.firemarket.stats.sender;

/**
 * 发送数据接口
 *
 */
public interface ISender {

    /**
     * 发送监听接口
     */
    public interface OnSendResultListener {
    	/**
    	 * 发送结果
    	 * @param result 服务器返回结果
    	 */
        void onSendResult(String result);
    }

    /**
     * 发送数据-默认不加密发送
     * @param info 数据
     * @param listener 接口
     */
    void send(String info, OnSendResultListener listener);
    
    /**
     * 发送数据
     * @param isEncrypt 是否加密
     * @param info 数据
     * @param listener 接口
     */
    void send(boolean isEncrypt, String info, OnSendResultListener listener);
    
    /**
     * 发送数据
     * @param isEncrypt 是否加密
     * @param type -1为明文,1及其他为des,2为EncryptUtil加密
     * @param info 数据
     * @param listener 接口
     */
    void send(boolean isEncrypt, int type, String info, OnSendResultListener listener);

    /**
     * 发送数据-加密发送
     * @param type -1为明文,1及其他为des,2为EncryptUtil加密
     * @param info 数据串
     * @param listener 监听者
     */
    void sendEncrypt(int type, String info, OnSendResultListener listener);

}
