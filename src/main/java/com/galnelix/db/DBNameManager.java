/*
 * Holds the database file name, its schema version and the names of the tables that DBHelper
 * creates, as shared constants for code that opens or queries the database.
 */
package com.galnelix.db;

public class DBNameManager {

	public static final String dbName = "db_data";

	/**
	 * Raising this makes SQLiteOpenHelper call DBHelper.onUpgrade on an existing database instead
	 * of onCreate.
	 */
	public static final int dbVersion = 1;

	public static final String beauty_decoration = "beauty_decoration";

	public static final String beauty_decoration_details = "beauty_decoration_details";

	public static final String maintenance = "maintenance";

	public static final String repair_details = "repair_details";

	public static final String store_details = "store_details";

	public static final String city = "city";

	// 洗车
	public static final String carwash = "carwash_details";
	public static final String carwash_services = "carwash_details_services";
	public static final String carwash_comment_info = "carwash_details_comment_info";

	// 车型与车库表
	public static final String brand = "brand";
	public static final String brandChild = "brand_child";
	public static final String carport = "carport";

}
