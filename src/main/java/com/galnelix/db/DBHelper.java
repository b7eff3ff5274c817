/*
 * Defines the app's local SQLite schema. When the database file does not exist yet,
 * SQLiteOpenHelper calls onCreate on first open, and it creates twelve tables one after another.
 * Each table has an auto-incrementing integer key _ids, and the other fields are VARCHAR text, so
 * numbers, coordinates and times are stored as strings. The table names match the constants in
 * DBNameManager, which DBManager also uses for the database name and version.
 */
package com.galnelix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	String sql;

	/**
	 * name and version decide which file is opened and whether onCreate or onUpgrade runs; nothing
	 * is opened until a readable or writable database is requested.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version, String sql) {
		super(context, name, factory, version);
		this.sql = sql;
	}

	/**
	 * 创建数据库时调用，建立所有数据表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// 城市列表
		String sql = "CREATE TABLE city (_ids INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR, code VARCHAR, name VARCHAR, firstCharter)";
		// firstCharter has no declared type, so SQLite gives it no type affinity and keeps each
		// value as it was inserted.
		db.execSQL(sql);

		String sql_carwash_details = "CREATE TABLE carwash_details (_ids INTEGER PRIMARY KEY AUTOINCREMENT, store_id VARCHAR, name VARCHAR, address VARCHAR, tel VARCHAR, lng VARCHAR, lat VARCHAR, geo VARCHAR, img VARCHAR, wash_type VARCHAR, standard VARCHAR, suv VARCHAR, seven VARCHAR, opening_time VARCHAR, closing_time VARCHAR, am_start_time VARCHAR, am_end_time VARCHAR, pm_start_time VARCHAR, pm_end_time VARCHAR, business_scope VARCHAR, capability VARCHAR, intro VARCHAR, bespeak VARCHAR, bespeak_reward VARCHAR, in_service VARCHAR, status VARCHAR, is_valid VARCHAR, bd_id VARCHAR, led_num VARCHAR, updated_time VARCHAR, date_recorded VARCHAR, cate_name VARCHAR, cate_id VARCHAR, cate_parent_id VARCHAR, cate_names VARCHAR, immediately_wash VARCHAR, immediately_wash_price VARCHAR, star_level VARCHAR, coupon VARCHAR, coupon_id VARCHAR)";
		// repair_details and beauty_decoration_details reuse this exact column list, so one row
		// layout fits all three tables; a column change must be made in all three strings to keep
		// them alike.
		db.execSQL(sql_carwash_details);

		String sql_carwash_details_service = "CREATE TABLE carwash_details_services (_ids INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR, store_id VARCHAR, cate_id VARCHAR, original_price VARCHAR, now_price VARCHAR, is_valid VARCHAR, sum VARCHAR, intr VARCHAR, notice VARCHAR, date_recorded VARCHAR)";
		// Rows relate to carwash_details only through the shared store_id text, since no foreign
		// key is declared.
		db.execSQL(sql_carwash_details_service);

		String sql_carwash_details_common = "CREATE TABLE carwash_details_comment_info (_ids INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR, store_id VARCHAR, user_id VARCHAR, star_level VARCHAR, content VARCHAR, parent_id VARCHAR, is_valid VARCHAR, operator VARCHAR, operation_time VARCHAR, date_recorded VARCHAR, comment_type VARCHAR, phone_number VARCHAR)";
		// Each comment row carries its store_id and user_id as plain text with no constraint
		// linking them to other tables.
		db.execSQL(sql_carwash_details_common);

		String sql_brand = "CREATE TABLE brand (_ids INTEGER PRIMARY KEY AUTOINCREMENT, brand_id VARCHAR, img VARCHAR, brand VARCHAR, first_letter VARCHAR)";
		db.execSQL(sql_brand);

		String sql_brand_child = "CREATE TABLE brand_child (_ids INTEGER PRIMARY KEY AUTOINCREMENT, brand_id VARCHAR, brand VARCHAR, parent_id VARCHAR)";
		// A brand_child row refers to a brand row through parent_id, again as unconstrained text.
		db.execSQL(sql_brand_child);

		String sql_store = "CREATE TABLE store_details (_ids INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR, responsor_id VARCHAR, name VARCHAR, img VARCHAR, addr VARCHAR, lng VARCHAR, lat VARCHAR, geo VARCHAR, tel VARCHAR, time_open VARCHAR, time_close VARCHAR, car_brand VARCHAR, intro VARCHAR, is_supported_bidding VARCHAR, is_agent_compensation VARCHAR, status VARCHAR, creator_id VARCHAR, date_last_updated VARCHAR, date_recorded VARCHAR, discount_info VARCHAR, city VARCHAR, star_level VARCHAR, insurers VARCHAR)";
		db.execSQL(sql_store);

		String sql_maintenance = "CREATE TABLE maintenance (_ids INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR, name VARCHAR, parent_id VARCHAR)";
		// maintenance and beauty_decoration share the same id, name and parent_id layout.
		db.execSQL(sql_maintenance);

		String sql_repair_details = "CREATE TABLE repair_details (_ids INTEGER PRIMARY KEY AUTOINCREMENT, store_id VARCHAR, name VARCHAR, address VARCHAR, tel VARCHAR, lng VARCHAR, lat VARCHAR, geo VARCHAR, img VARCHAR, wash_type VARCHAR, standard VARCHAR, suv VARCHAR, seven VARCHAR, opening_time VARCHAR, closing_time VARCHAR, am_start_time VARCHAR, am_end_time VARCHAR, pm_start_time VARCHAR, pm_end_time VARCHAR, business_scope VARCHAR, capability VARCHAR, intro VARCHAR, bespeak VARCHAR, bespeak_reward VARCHAR, in_service VARCHAR, status VARCHAR, is_valid VARCHAR, bd_id VARCHAR, led_num VARCHAR, updated_time VARCHAR, date_recorded VARCHAR, cate_name VARCHAR, cate_id VARCHAR, cate_parent_id VARCHAR, cate_names VARCHAR, immediately_wash VARCHAR, immediately_wash_price VARCHAR, star_level VARCHAR, coupon VARCHAR, coupon_id VARCHAR)";
		// Same columns as carwash_details, so code written for that layout reads these rows
		// unchanged.
		db.execSQL(sql_repair_details);

		String sql_beauty_decoration = "CREATE TABLE beauty_decoration (_ids INTEGER PRIMARY KEY AUTOINCREMENT, id VARCHAR, name VARCHAR, parent_id VARCHAR)";
		db.execSQL(sql_beauty_decoration);

		String sql_beauty_decoration_details = "CREATE TABLE beauty_decoration_details (_ids INTEGER PRIMARY KEY AUTOINCREMENT, store_id VARCHAR, name VARCHAR, address VARCHAR, tel VARCHAR, lng VARCHAR, lat VARCHAR, geo VARCHAR, img VARCHAR, wash_type VARCHAR, standard VARCHAR, suv VARCHAR, seven VARCHAR, opening_time VARCHAR, closing_time VARCHAR, am_start_time VARCHAR, am_end_time VARCHAR, pm_start_time VARCHAR, pm_end_time VARCHAR, business_scope VARCHAR, capability VARCHAR, intro VARCHAR, bespeak VARCHAR, bespeak_reward VARCHAR, in_service VARCHAR, status VARCHAR, is_valid VARCHAR, bd_id VARCHAR, led_num VARCHAR, updated_time VARCHAR, date_recorded VARCHAR, cate_name VARCHAR, cate_id VARCHAR, cate_parent_id VARCHAR, cate_names VARCHAR, immediately_wash VARCHAR, immediately_wash_price VARCHAR, star_level VARCHAR, coupon VARCHAR, coupon_id VARCHAR)";
		// Also the carwash_details layout, kept as a separate table under its own name.
		db.execSQL(sql_beauty_decoration_details);

		String sql_carport = "CREATE TABLE carport (_ids INTEGER PRIMARY KEY AUTOINCREMENT, car_id VARCHAR, brand_id VARCHAR, brand VARCHAR, model VARCHAR, cate VARCHAR, plate_number VARCHAR, creator_id VARCHAR, is_valid VARCHAR, date_recorded VARCHAR, insurers_name VARCHAR, img VARCHAR)";
		// Vehicle rows store their brand_id and brand text alongside creator_id, with no link
		// enforced to the brand table.
		db.execSQL(sql_carport);

	}

	/**
	 * Empty, so raising DBNameManager.dbVersion calls this without changing existing tables;
	 * tables added to onCreate appear only in a database created fresh.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
