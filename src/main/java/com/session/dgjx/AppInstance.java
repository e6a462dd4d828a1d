/*
 * Eager singleton: the instance is built at class initialization, and the private constructor
 * prevents others.
 */
package com.session.dgjx;

/**
 * 应用的唯一实例
 */
public final class AppInstance {
	private static final AppInstance instance = new AppInstance();

	private AppInstance(){}

	/**
	 * 获取应用实例
	 */
	public static AppInstance getInstance(){
		return instance;
	}
}
