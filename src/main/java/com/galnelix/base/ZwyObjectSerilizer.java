/*
 * Saves one Java-serialized object per file and reads it back. Write failures are only printed; a
 * missing file or any read failure, such as a class that no longer matches the stored data, yields
 * null.
 */
package com.galnelix.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 对象序列化到文件及从文件读取
 */
public class ZwyObjectSerilizer {

	public static void writeObject(Object obj, String dir, String fileName) {
		try {
			File folder = new File(dir);
			// Parent folders are created first so a fresh directory path works.
			folder.mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, fileName)));
			try {
				out.writeObject(obj);
			} finally {
				// The stream is closed even when writeObject throws; the exception then reaches
				// the outer catch.
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文件不存在或读取失败时返回null
	 */
	public static Object readObject(String dir, String fileName) {
		File file = new File(dir, fileName);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
