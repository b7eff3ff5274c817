/*
 * Holds process-wide state as static fields: the application context and main Handler, which init
 * sets once, plus registries of screens, fragments and service intents that exit tears down
 * together. init must run before any getter, path helper or exit, since context stays null until
 * then. Screens register themselves in onCreate; exit finishes them, clears the registries and
 * stops each recorded service through the stored context.
 */
package com.galnelix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 全局上下文，记录打开的界面和启动的服务，退出时统一关闭
 */
public class ZwyContextKeeper {

	/**
	 * Null until init runs; exit and both path helpers dereference it.
	 */
	private static Context context;
	private static Handler handler;
	// Weak sets: an activity added more than once is kept once, and a destroyed one is not held.
	private static Set<Activity> activities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
	private static Set<Fragment> fragments = Collections.newSetFromMap(new WeakHashMap<Fragment, Boolean>());
	/**
	 * A plain list: an intent added twice is stored twice and stopped twice in exit.
	 */
	private static List<Intent> intents = new ArrayList<Intent>();

	static void init(Context appContext, Handler mainHandler) {
		// Keeps the application context rather than the caller, so this static field never holds
		// an activity.
		context = appContext.getApplicationContext();
		handler = mainHandler;
	}

	public static Context getInstance() {
		return context;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void addFragment(Fragment fragment) {
		fragments.add(fragment);
	}

	public static void addIntent(Intent intent) {
		intents.add(intent);
	}

	/**
	 * 退出程序：关闭所有界面，停止记录的服务
	 */
	public static void exit() {
		// The loop walks an ArrayList snapshot that holds strong references, so no entry drops out
		// of the weak set mid-loop; activities already finishing are skipped.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
		fragments.clear();
		for (Intent intent : intents) {
			context.stopService(intent);
		}
		intents.clear();
	}

	/**
	 * 外部存储中的应用目录，以分隔符结尾
	 */
	public static String getSDCardPath() {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		// Created on demand so callers can write under the path at once; mkdirs on an existing
		// directory just returns false.
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * 应用私有数据目录
	 */
	public static String getDataPath() {
		return context.getFilesDir().getAbsolutePath();
	}
}
