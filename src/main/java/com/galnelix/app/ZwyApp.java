/*
 * Gives ZwyContextKeeper the application and a Handler on the main looper when the process starts,
 * before any screen is created.
 */
package com.galnelix.app;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

/**
 * 应用基类，启动时初始化全局上下文
 */
public class ZwyApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ZwyContextKeeper.init(this, new Handler(Looper.getMainLooper()));
	}
}
