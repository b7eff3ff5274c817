/*
 * Shared SimpleDateFormat instances in the default locale and time zone: full timestamps to the
 * second, timestamps to the minute, and hour and minute alone.
 */
package com.galnelix.decode;

import java.text.SimpleDateFormat;

/**
 * 常用日期格式
 */
public class DateFormatManager {

	public static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	public static SimpleDateFormat dateFormat4 = new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat dateFormat5 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
