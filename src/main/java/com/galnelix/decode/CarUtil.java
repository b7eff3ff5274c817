/*
 * Maps the car category codes "standard", "suv" and "seven" to Chinese display names; any other
 * value, including null, is returned unchanged.
 */
package com.galnelix.decode;

/**
 * 车型代码转名称
 */
public class CarUtil {

	/**
	 * standard(紧凑型轿车), suv(中型车), seven(七座)，其它原样返回
	 */
	public static String getCarCate(String cate) {
		if ("standard".equals(cate)) {
			return "紧凑型轿车";
		} else if ("suv".equals(cate)) {
			return "中型车";
		} else if ("seven".equals(cate)) {
			return "七座";
		}
		return cate;
	}
}
