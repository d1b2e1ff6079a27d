package com.renvanex.firemarket.comm.conn;

/**
 * 请求返回结果
 */
public interface OnRequestResult {
	
	/**
	 * 
	 * @param method
	 *            请求方法
	 * @param code
	 *            返回码
	 * @param str
	 *            返回结果
	 */
	public void onRequest(String method, int code, String str);
}
