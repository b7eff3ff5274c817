/*
 * Forwards info and verbose messages to android.util.Log, but only while the public DEBUG switch
 * is true.
 */
package com.galnelix.base;

import android.util.Log;

/**
 * 日志，DEBUG为true时才输出
 */
public class ZwyLog {

	/**
	 * Off by default, so nothing is logged until some code sets it.
	 */
	public static boolean DEBUG = false;

	public static void i(String tag, String msg) {
		if (DEBUG) {
			Log.i(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (DEBUG) {
			Log.v(tag, msg);
		}
	}
}
