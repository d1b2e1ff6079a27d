package com.renvanex.firemarket.stats.comm;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 统计数据工具类
 */
public class StatsUtils {

	/** des密钥(8字节) */
	private static final String DES_KEY = "renvanex";

	/**
	 * DES(ECB/PKCS5Padding)加密UTF-8文本，结果为Base64串
	 */
	public static String getDESEncrypt(String info) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES")
				.generateSecret(new DESKeySpec(DES_KEY.getBytes("UTF-8"))));
		return Base64.encodeToString(cipher.doFinal(info.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
