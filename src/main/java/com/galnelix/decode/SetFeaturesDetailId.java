/*
 * Holds a set of strings in static fields with plain getters and setters, so each value is shared
 * across the whole process. Whatever a setter stores is what every later getter returns, until the
 * next set. Nothing is initialized, so each getter returns null until its setter has run.
 */
package com.galnelix.decode;

public class SetFeaturesDetailId {
	private static String name;
	private static String standard;//标准型车
	private static String suv;//SUV型车
	private static String seven;//7座型车
	/**
	 * The six id fields are independent of the name and vehicle-type fields, and no method links
	 * or checks them against each other.
	 */
	private static String id_one;
	private static String id_two;
	private static String id_three;
	private static String id_one_two;
	private static String id_two_two;
	private static String id_three_two;

	public static String getName() {
		return name;
	}

	public static void setName(String name) {
		SetFeaturesDetailId.name = name;
	}

	public static String getStandard() {
		return standard;
	}

	public static void setStandard(String standard) {
		SetFeaturesDetailId.standard = standard;
	}

	public static String getSuv() {
		return suv;
	}

	public static void setSuv(String suv) {
		SetFeaturesDetailId.suv = suv;
	}

	public static String getSeven() {
		return seven;
	}

	public static void setSeven(String seven) {
		SetFeaturesDetailId.seven = seven;
	}

	public static String getId_one() {
		return id_one;
	}

	public static void setId_one(String idOne) {
		id_one = idOne;
	}

	public static String getId_two() {
		return id_two;
	}

	public static void setId_two(String idTwo) {
		id_two = idTwo;
	}

	public static String getId_three() {
		return id_three;
	}

	public static void setId_three(String idThree) {
		id_three = idThree;
	}

	public static String getId_one_two() {
		return id_one_two;
	}

	public static void setId_one_two(String idOneTwo) {
		id_one_two = idOneTwo;
	}

	public static String getId_two_two() {
		return id_two_two;
	}

	public static void setId_two_two(String idTwoTwo) {
		id_two_two = idTwoTwo;
	}

	public static String getId_three_two() {
		return id_three_two;
	}

	public static void setId_three_two(String idThreeTwo) {
		id_three_two = idThreeTwo;
	}

	
}
