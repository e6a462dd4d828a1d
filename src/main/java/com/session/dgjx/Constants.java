/*
 * Holds the request log path, resolved once at class load to dgjx/request.log under the user's
 * home.
 */
package com.session.dgjx;

import java.io.File;

/**
 * 常量
 */
public final class Constants {
	private Constants(){}

	/**
	 * 调试时的请求日志
	 */
	public static final String LOG = System.getProperty("user.home") + File.separator + "dgjx" + File.separator + "request.log";
}
