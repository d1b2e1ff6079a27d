/*
 * Lazily creates one shared instance whose encrypt method runs native code.
 */
package com.renvanex.market.util;

/**
 * 加密工具类
 */
public class EncryptUtil {
	private static EncryptUtil instance = null;

	/**
	 * 获取实例
	 */
	public static EncryptUtil getInstance() {
		if (instance == null) {
			instance = new EncryptUtil();
		}
		return instance;
	}

	private void EncryptUtil() {
	}

	public native String encrypt(String data);
	
	static {
		// Runs once at class initialization, before any encrypt call.
		System.loadLibrary("encrypt");
	}
}
