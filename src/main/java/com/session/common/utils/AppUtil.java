/*
 * Reports whether the running JVM was launched with a JDWP debug agent.
 */
package com.session.common.utils;

import com.session.dgjx.AppInstance;

import java.lang.management.ManagementFactory;

/**
 * 应用工具类
 */
public final class AppUtil {
	private AppUtil(){}

	/**
	 * 应用是否可调试，即JVM是否带JDWP调试代理启动
	 */
	public static boolean isDebuggable(AppInstance app){
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			// A substring match catches both the -agentlib:jdwp and -Xrunjdwp argument forms.
			if (arg.contains("jdwp")) return true;
		}
		return false;
	}
}
