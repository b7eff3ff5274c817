package com.galnelix.common.util;

import android.os.Environment;

/**
 * 文件相关工具
 */
public class ZwyFileOption {

	/**
	 * 外部存储是否可用
	 */
	public static boolean isExistSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
