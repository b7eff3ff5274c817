/*
 * Reads every phone entry from the device's contacts provider into a list of CommonDataInfo maps,
 * one map per phone row. A contact with two numbers therefore yields two entries.
 */
package com.galnelix.decode;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.galnelix.data.CommonDataInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取手机通讯录
 */
public class ContactDataManager {

	/**
	 * 每条记录含"disPlayName"和"phoneNumber"；无法读取时返回null
	 */
	public static List<CommonDataInfo> getContactList(Context context) {
		Cursor cursor;
		try {
			cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		} catch (Exception e) {
			// No contacts permission.
			e.printStackTrace();
			return null;
		}
		// A null cursor is reported as null, the same as a failed query. A device with no phone
		// entries gives an empty list instead.
		if (cursor == null) {
			return null;
		}
		List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		try {
			while (cursor.moveToNext()) {
				CommonDataInfo info = new CommonDataInfo();
				// Indexes 0 and 1 follow the projection order above: the display name, then the
				// number.
				info.put("disPlayName", cursor.getString(0));
				info.put("phoneNumber", cursor.getString(1));
				list.add(info);
			}
		} finally {
			// The cursor is closed even if reading a row throws.
			cursor.close();
		}
		return list;
	}
}
