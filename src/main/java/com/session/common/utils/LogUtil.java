/*
 * Writes info messages through java.util.logging, using the tag as the logger name.
 */
package com.session.common.utils;

import java.util.logging.Logger;

/**
 * 日志工具类
 */
public final class LogUtil {
	private LogUtil(){}

	/**
	 * 以tag输出一条info日志
	 */
	public static void i(String tag, String msg){
		Logger.getLogger(tag).info(msg);
	}
}
