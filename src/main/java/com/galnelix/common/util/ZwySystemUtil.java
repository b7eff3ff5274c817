/*
 * Static checks against the package manager and an email pattern, all using the application
 * context from ZwyContextKeeper.
 */
package com.galnelix.common.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.galnelix.app.ZwyContextKeeper;

import java.util.regex.Pattern;

/**
 * 系统工具：邮箱校验、应用是否安装、安装包版本
 */
public class ZwySystemUtil {

	/**
	 * The domain needs at least one dot-separated part after its first, so a bare host name after
	 * @ fails.
	 */
	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 指定包名的应用是否已安装
	 */
	public static boolean isExist(String packageName) {
		try {
			// Throws NameNotFoundException for an unknown package, which is the not-installed
			// case.
			ZwyContextKeeper.getInstance().getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 安装包文件的版本号，无法解析时为0
	 */
	public static int getApkVersion(String apkPath) {
		PackageInfo info = ZwyContextKeeper.getInstance().getPackageManager().getPackageArchiveInfo(apkPath, 0);
		return info == null ? 0 : info.versionCode;
	}
}
