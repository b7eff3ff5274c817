/*
 * At application start, runs the parent setup, initializes JPush in debug mode, then opens the
 * shared DBManager instance for writing.
 */
package com.galnelix.carwash;

import cn.jpush.android.api.JPushInterface;

import com.galnelix.app.ZwyApp;
import com.galnelix.db.DBManager;

public class App extends ZwyApp{
	private DBManager db;
	public static boolean isLocked = false;
	@Override
	public void onCreate() {
		super.onCreate();
		JPushInterface.setDebugMode(true);
	    JPushInterface.init(this);
	    createTable();
	}
	public void createTable(){
		db = DBManager.getInstance();
		db.getWrite();
	}
	 
}
