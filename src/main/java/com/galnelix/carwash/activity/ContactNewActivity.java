/*
 * Alphabetical contact picker with a letter side bar. onCreate starts an asynchronous query of
 * phone entries ordered by sort_key. onQueryComplete turns each row into a map of name, number and
 * pinyin initial in totalList, then calls initView again. initView groups totalList by letter A–Z
 * into allList, records each letter's first index in keyMap and rebinds the adapter. Side-bar
 * touches jump to that first index, and tapping a row cleans the number and writes it to the
 * static fields of GiveActivity and PayGiveFragment before closing.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.PayGiveFragment;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.view.SideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 选择联系人界面
 * 
 */
public class ContactNewActivity extends Activity implements View.OnClickListener {
	private TextView dialog;
	private SideBar sideBar;
	ListView listView;
	/**
	 * Maps each letter to its first position in allList; filled by getKeyMap and read by
	 * searchContact.
	 */
	HashMap<String, Integer> keyMap = new HashMap<String, Integer>();
	Context mContext = ZwyContextKeeper.getInstance();
	/**
	 * Rows in query order, appended by onQueryComplete.
	 */
	private List<HashMap<String, String>> totalList = new ArrayList<HashMap<String, String>>();
	/**
	 * Rows grouped by initial letter; backs the adapter, so its positions are the list and click
	 * positions.
	 */
	private List<HashMap<String, String>> allList = new ArrayList<HashMap<String, String>>();
	MyListAdapter myAdapter = null;
	private AsyncQueryHandler asyncQuery;
	EmptyInfoManager infoManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();

		// AsyncQueryHandler runs the query off the main thread and delivers onQueryComplete on the
		// thread that created it, here the main thread.
		asyncQuery = new MyAsyncQueryHandler(getContentResolver());
		asyncQueryContact();
		initView();
		onItemClick();
		ZwyContextKeeper.addActivity(this);
	}
	private void asyncQueryContact() {
		Uri uri = Uri
				.parse("content://com.android.contacts/data/phones");
		// The cursor is read by index, so display_name must stay at 1 and data1 (the number) at 2.
		String[] projection = { "_id", "display_name", "data1", "sort_key" };
		asyncQuery.startQuery(0, null, uri, projection, null, null,
				"sort_key COLLATE LOCALIZED asc");
	}
	public void initView() {
		new TitleManager(this, "联系人列表", this);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog_contact);
		sideBar.setTextView(dialog);
		listView = (ListView) findViewById(R.id.list_contact);
		listView.setDivider(null);
		myAdapter = new MyListAdapter(mContext);
		listView.setAdapter(myAdapter);
		
		// On the first call totalList is still empty and nothing is added; the call from
		// onQueryComplete does the grouping.
		sortLetter(totalList);
		getKeyMap(allList);
		
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			public void onTouchingLetterChanged(String str) {
				String contactLetter= "";
				// "All" becomes an empty string, which scrolls to the top.
				if("All".equals(str)){
					contactLetter = "";
				}else{
					contactLetter = str;
				}
				searchContact(contactLetter);
			}
		});
	}
	private void sortLetter(List<HashMap<String, String>> list) {
		if(list.size()>0){
			// For each letter A to Z in turn, every row with that initial is appended, so the
			// sort_key order is kept within a letter; the work is 26 passes over the list.
			for (char i = 'A'; i <= 'Z'; i++) {   
				for(int j=0;j<list.size();j++){
					if (i == list.get(j).get("contactsLetter").charAt(0)){
						allList.add(list.get(j));
					}
				}
			}
		}
	}
	/**
	 * Only the first index per letter is kept: initials A, A, B give A→0 and B→2.
	 */
	private void getKeyMap(List<HashMap<String, String>> list) {
		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i).get("contactsLetter");
			if(!keyMap.containsKey(key))
				keyMap.put(key, i);
		}
	}
	private void onItemClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Positions match allList because the adapter is backed by it.
				String phone_number = (String)(allList.get(position)).get("phoneNumber");
				StringBuilder sBuilder=new StringBuilder();
				if(phone_number!=null){
					int length = phone_number.length();
					// The first three characters are dropped and then every space is removed: "+86
					// 123 4567" becomes " 123 4567", then "1234567".
					if(phone_number.contains("+86")){
						phone_number =phone_number.substring(3, length);
					}
					
					if(phone_number.contains(" ")){
						char[] arry =phone_number.toCharArray();
						for(int i=0;i<arry.length;i++){
							if(arry[i]!=' '){
								sBuilder.append(arry[i]);
							}
							
						}
						phone_number = sBuilder.toString();
					}
					
				}
				
				// Both static fields receive the number so either caller can read it after this
				// screen closes.
				GiveActivity.phone_number = phone_number;
				PayGiveFragment.phone_number = phone_number;
				finish();
			}
		});
	}
	private void searchContact(String txt) {
		if ( TextUtils.isEmpty(txt)) {
			listView.setSelection(0);
		} else {
			// A letter with no contacts leaves the scroll position unchanged.
			if (keyMap.containsKey(txt)) {
				int pos = keyMap.get(txt);
				listView.setSelection(pos);
			}
		}
	}
	public Character pinYin(Character ch){
		// Returns 'Z' when PinyinHelper finds no Hanyu pinyin, as for a Latin letter or digit;
		// otherwise the uppercased first character of the first reading, so '王' ("wang2") gives
		// 'W'.
		Character firstPinyin = 'Z';
		String[] pinyin0 = PinyinHelper.toHanyuPinyinStringArray(ch);    
		if(pinyin0 != null) {
			char[] pinyinChar =pinyin0[0].toCharArray();
			for ( int j = 0; j < pinyinChar.length; j++) {
				firstPinyin =  Character.toUpperCase(pinyinChar[0]);
			}
			return firstPinyin;

		} else {
			return firstPinyin;
		}
	}
	class MyListAdapter extends BaseAdapter {
		public MyListAdapter(Context context) { 
			mContext = context;
		}
		@Override
		public int getCount() {
			return allList.size();
		}
		@Override
		public boolean areAllItemsEnabled() {  
			return false;  
		}  
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.contact_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.color_title);
				holder.phoneNumer = (TextView) convertView.findViewById(R.id.color_text);
				holder.phoneNumer.setTextColor(Color.BLACK);
				holder.frist_text = (TextView) convertView.findViewById(R.id.frist_text);
				holder.bottom_line_0 = convertView.findViewById(R.id.bottom_line_0);
				holder.bottom_line_1 = convertView.findViewById(R.id.bottom_line_1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> contactsMap = allList.get(position);
			String contactsName = contactsMap.get("contactName");
			String phoneNumber = contactsMap.get("phoneNumber");
			String contactsLetter = contactsMap.get("contactsLetter");
			holder.name.setText(contactsName);
			holder.phoneNumer.setText(phoneNumber);
			holder.frist_text.setText(contactsLetter);

			// The first row always shows its letter header and both lines.
			if (position == 0) {

				holder.bottom_line_0.setVisibility(View.VISIBLE);
				holder.bottom_line_1.setVisibility(View.VISIBLE);
				holder.frist_text.setVisibility(View.VISIBLE);
			} else {
				
				
				// A header and top line appear only when this row's letter differs from the
				// previous row's.
				String last_first_letter = allList.get(position - 1).get("contactsLetter");
				String next_first_letter = "";
				// For the last row next_first_letter stays "", so it never matches a letter.
				if(position < (allList.size()-1)){
					next_first_letter =  allList.get(position + 1).get("contactsLetter");
				}
				
				if (TextUtils.isEmpty(last_first_letter)
						|| last_first_letter.equals(contactsLetter)) {
					holder.frist_text.setVisibility(View.GONE);
					holder.bottom_line_0.setVisibility(View.GONE);
				} else {
					holder.bottom_line_0.setVisibility(View.VISIBLE);
					holder.frist_text.setVisibility(View.VISIBLE);
					
				}
				
				if(next_first_letter.equals(contactsLetter)){
					holder.bottom_line_1.setVisibility(View.VISIBLE);
				}
			}
			

			return convertView;
		}
	}
	static class ViewHolder {
		TextView name;
		TextView phoneNumer;
		TextView frist_text;
		View bottom_line_0;//底部线条
		View bottom_line_1;
	}
	// 通过内部类AsyncQueryHandler进行查询。
	// 在onQueryComplete()方法中，我们得到我们需要的联系人信息，然后对其进行操作。
	private class MyAsyncQueryHandler extends AsyncQueryHandler {
		public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null or empty cursor skips everything, including infoManager.end().
			if (cursor != null && cursor.getCount() > 0) {
				int size = cursor.getCount();
				for (int j = 0; j < size; j++) {
					HashMap<String, String> map = new HashMap<String, String>();
					cursor.moveToPosition(j);
					String contactName = cursor.getString(1);
					if (contactName == null) {
						contactName = "";
					}
					String phoneNumber = cursor.getString(2);
					// An empty name is filed under 'Z' without calling pinYin.
					Character contactsLetter = contactName.length() > 0 ? pinYin(contactName.charAt(0)) : 'Z';
					
					map.put("contactName", contactName);
					map.put("phoneNumber", phoneNumber);
					map.put("contactsLetter", "" + contactsLetter);
					totalList.add(map);
				}
				// Rebuilds allList and keyMap from the filled totalList and sets a new adapter.
				initView();
				cursor.close();
				infoManager.end();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		default:
			break;
		}
	}
}
