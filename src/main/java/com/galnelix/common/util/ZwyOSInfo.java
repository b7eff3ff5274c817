/*
 * Reads the display metrics and the application label through the application context held by
 * ZwyContextKeeper.
 */
package com.galnelix.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.galnelix.app.ZwyContextKeeper;

/**
 * 系统和应用信息
 */
public class ZwyOSInfo {

	public static DisplayMetrics getDisplayMetrics() {
		return ZwyContextKeeper.getInstance().getResources().getDisplayMetrics();
	}

	/**
	 * 应用名称
	 */
	public static String getAppName() {
		Context context = ZwyContextKeeper.getInstance();
		// loadLabel gives the manifest label, or the package name when no label is set.
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
