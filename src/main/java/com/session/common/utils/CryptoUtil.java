/*
 * Loads the native Crypto library when the class initializes and exposes its encrypt, decrypt and
 * token calls. The one-argument wrappers read the token stored by setToken, so setToken must run
 * before them.
 */
package com.session.common.utils;

/**
 * 加密解密工具类
 */
public final class CryptoUtil {
	static {
		try {
			System.loadLibrary("Crypto");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加密
	 */
	public native static String encrypt(String token, String content);

	/**
	 * 解密
	 */
	public native static String decrypt(String token, String content);
	
	/**
	 * 设置当前的token
	 */
	public native static void setToken(String token);
	
	/**
	 * 获取当前的token
	 */
	public native static String getToken();

	/**
	 * 使用当前的token加密
	 */
	public static String encrypt(String content){
		String token = getToken();
		// A missing token or a null input yields null instead of a native call.
		if(token != null && content != null){
			return encrypt(token,content);
		}else{
			return null;
		}
	}

	/**
	 * 使用当前的token解密
	 */
	public static String decrypt(String cipherText){
		String token = getToken();
		if(token != null && cipherText != null){
			return decrypt(token,cipherText);
		}else{
			return null;
		}

	}
}
