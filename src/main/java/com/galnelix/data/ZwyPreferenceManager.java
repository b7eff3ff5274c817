/*
 * Reads and writes the app's private SharedPreferences file "zwy_config". It holds the guide,
 * login and sound flags, a booking start time, the installed version and the update state that
 * UpdateManager records. Every setter uses commit, so the value is written before the call
 * returns. Methods without a Context reach the file through ZwyContextKeeper.getInstance(), while
 * the update methods use the caller's Context.
 */
package com.galnelix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.galnelix.app.ZwyContextKeeper;

/**
 * 本地设置（SharedPreferences "zwy_config"）
 */
public class ZwyPreferenceManager {

	private static final String NAME = "zwy_config";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Lets the argument-free getters and setters work from anywhere, provided ZwyContextKeeper
	 * already holds a context.
	 */
	private static SharedPreferences getPreferences() {
		return getPreferences(ZwyContextKeeper.getInstance());
	}

	// 引导页是否已显示
	public static boolean getGuideFlag() {
		return getPreferences().getBoolean("guide_flag", false);
	}

	public static void setGuideFlag(boolean flag) {
		getPreferences().edit().putBoolean("guide_flag", flag).commit();
	}

	// "login"中是否保存了已登录用户
	public static boolean getIsLoginFlag() {
		return getPreferences().getBoolean("is_login", false);
	}

	public static void setIsLoginFlag(boolean flag) {
		getPreferences().edit().putBoolean("is_login", flag).commit();
	}

	// 滚轮声音
	public static boolean getSoundFlag() {
		return getPreferences().getBoolean("sound_flag", true);
	}

	public static void setSoundFlag(boolean flag) {
		getPreferences().edit().putBoolean("sound_flag", flag).commit();
	}

	// 预约洗车的开始时间，0表示没有
	public static long getStartTime() {
		return getPreferences().getLong("start_time", 0L);
	}

	public static void setStartTime(long time) {
		getPreferences().edit().putLong("start_time", time).commit();
	}

	/**
	 * 已安装的版本名称，未保存时取自PackageManager
	 */
	public static String getVersionName() {
		// A missing "version_name" key falls back to the package's versionName, or to "" if the
		// package lookup fails.
		String name = getPreferences().getString("version_name", null);
		if (name == null) {
			PackageInfo info = getPackageInfo();
			name = info == null ? "" : info.versionName;
		}
		return name;
	}

	/**
	 * 已安装的版本号，未保存时取自PackageManager
	 */
	public static int getVersionCode() {
		// -1 marks that no code is stored. The fallback reads the package's versionCode, or 0 when
		// the lookup fails. UpdateManager sends this value to the server and compares the server's
		// code against it.
		int code = getPreferences().getInt("version_code", -1);
		if (code == -1) {
			PackageInfo info = getPackageInfo();
			code = info == null ? 0 : info.versionCode;
		}
		return code;
	}

	private static PackageInfo getPackageInfo() {
		try {
			Context context = ZwyContextKeeper.getInstance();
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 最近一次检查到的更新，没有时为null
	 */
	public static Element getUpdatepath(Context context) {
		SharedPreferences pref = getPreferences(context);
		String path = pref.getString("update_path", null);
		// The presence of "update_path" alone decides whether an update is returned; the version
		// and description may still be null.
		if (path == null) {
			return null;
		}
		Element element = new Element();
		element.mDownLoadPath = path;
		element.mVersion = pref.getString("update_version", null);
		element.mDesc = pref.getString("update_desc", null);
		return element;
	}

	public static void setUpdatepath(Context context, Element element) {
		// All three update keys are written in one editor and one commit.
		getPreferences(context).edit().putString("update_path", element.mDownLoadPath)
				.putString("update_version", element.mVersion).putString("update_desc", element.mDesc).commit();
	}

	// 是否有可用的更新
	public static boolean isUpdateFlag(Context context) {
		return getPreferences(context).getBoolean("update_flag", false);
	}

	public static void setUpdateFlag(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean("update_flag", flag).commit();
	}

	// 每日检查更新的时间点（毫秒偏移），<=0表示未设置
	public static int getPlanUpdateTime(Context context) {
		return getPreferences(context).getInt("plan_update_time", 0);
	}

	public static void setPlanUpdateTime(Context context, int time) {
		getPreferences(context).edit().putInt("plan_update_time", time).commit();
	}

	// 最近一次提示更新的时间
	public static void setLastShowUpdateDate(Context context, long time) {
		getPreferences(context).edit().putLong("last_show_update_date", time).commit();
	}
}
