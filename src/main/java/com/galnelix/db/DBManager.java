/*
 * Gives the app one shared DBHelper on the DBNameManager database, plus small checks on its
 * tables. getInstance builds the helper lazily, and getRead and getWrite open the database through
 * it on demand. closeDB closes it, and the next get call reopens it.
 */
package com.galnelix.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnelix.app.ZwyContextKeeper;

public class DBManager {
	public static DBManager dbm = null;

	private SQLiteDatabase mDatabase;

	private SQLiteDatabase wirte;

	private SQLiteDatabase read;

	DBHelper db = null;

	public DBManager() {

		db = new DBHelper(ZwyContextKeeper.getInstance(), DBNameManager.dbName,
				null, DBNameManager.dbVersion, null);

	}

	public static DBManager getInstance() {
		if (dbm == null) {
			dbm = new DBManager();
		}
		return dbm;

	}

	public SQLiteDatabase getWrite() {
		mDatabase = db.getWritableDatabase();
		return mDatabase;
	}

	public SQLiteDatabase getRead() {
		return db.getReadableDatabase();
	}

	// 表中没有数据时返回true
	public boolean exitsNull(String dbName) {
		boolean falg = false;
		// The table name is joined into the SQL text, so it must be an existing table name such as
		// a DBNameManager constant; a missing table makes rawQuery throw.
		Cursor c = getRead().rawQuery("select * from " + dbName, null);
		if (c.getCount() == 0) {
			falg = true;
		}
		c.close();
		return falg;
	}

	/****
	 * 查询表是否存在
	 * 
	 * @param tabName
	 * @return
	 */

	public boolean tableExits(String tabName) {
		boolean isCreate = false;
		String sql = "select name from sqlite_master where type='table'";
		Cursor c = getRead().rawQuery(sql, null);
		while (c.moveToNext()) {
			String tabname = c.getString(0);
			// The match is exact and case-sensitive, and the cursor is closed on both exits.
			if (tabname.equals(tabName)) {
				c.close();
				return (isCreate = true);
			}
		}
		c.close();
		return isCreate;
	}

	public void closeDB() {
		try {
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
