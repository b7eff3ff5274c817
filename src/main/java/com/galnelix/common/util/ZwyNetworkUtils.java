/*
 * Reports whether a network is connected right now, asking the system connectivity service through
 * the global context.
 */
package com.galnelix.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galnelix.app.ZwyContextKeeper;

/**
 * 网络状态
 */
public class ZwyNetworkUtils {

	/**
	 * 当前是否有已连接的网络
	 */
	public static boolean isNetCanUse() {
		ConnectivityManager manager = (ConnectivityManager) ZwyContextKeeper.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// There is no active network info when nothing is connected, hence the null check.
		return info != null && info.isConnected();
	}
}
