/*
 * File helpers: a check that external storage is mounted, and a stream copy that closes its input
 * but leaves the output open.
 */
package com.galnelix.common.util;

import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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

	/**
	 * 把输入流全部写入输出流，然后关闭输入流
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 only at end of stream, so a zero-length read keeps the loop going.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			// Only the input is closed; the caller still owns out, so several copies can be
			// appended one after another.
			in.close();
		}
	}
}
