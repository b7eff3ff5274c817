/*
 * Shows the child categories of the parent id passed in the launching intent, using a local SQLite
 * table as a cache and then refreshing from the server. getMore picks the table from the parent id
 * and either reads the cache on a background thread, whose result reaches the UI through handler,
 * or posts the STORE_TYPE_LIST request, whose reply arrives in onConectOver. After showing cached
 * rows the handler also issues the network request, and onConectOver writes each successful reply
 * back into the table on another thread. The isLoading flag is shared by both paths to reject
 * overlapping loads, and tapping a row opens StoreListActivity for that category.
 */
package com.galnelix.carwash.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.db.DBManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreTpyeListActivity extends TitleActivity implements
		XListView.IXListViewListener{

	private int type;
	private XListView mListview;
	private String url;
	private HashMap<String, Object> dataMap;

	/**
	 * Built by the cache-reading thread and read by handler after its message; it holds
	 * result_code 200 and an info array of id, name and parent_id objects.
	 */
	JSONObject jsonR;

	private EmptyInfoManager infoManager;
	/**
	 * Set when a load starts and cleared in onConectOver or the handler; while it is true, getMore
	 * only stops the list animations and shows a loading toast.
	 */
	private boolean isLoading = false;

	/**
	 * Accumulates results across loads, and the adapter is refilled from it each time, so it must
	 * be emptied before a load whose results should replace the list, as onRefresh and the handler
	 * do.
	 */
	private ArrayList<CommonDataInfo> commonDataInfoArrayList = new ArrayList<CommonDataInfo>();
	MyBaseAdapter adapter;
	private DBManager dbm;
	private String mType;
	private SQLiteDatabase write;
	private SQLiteDatabase read;
	/**
	 * Table name chosen from mType; for parent ids other than 4 and 30 it keeps its last value,
	 * initially empty.
	 */
	String tName ="";

	@Override
	public void initTitle(TitleManager titleManage) {
		final String title = getIntent().getStringExtra("title");
		titleManage.setTitleText(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_list);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id) {
		case R.id.refresh_image:
			initData();
			break;

		default:
			break;
		}
	}


	@Override
	public void initView() {
		// The parent_id extra is both the request parameter and the key for the cache table;
		// getMore calls equals on it, so it must be present.
		mType  = getIntent().getStringExtra("parent_id");
		dbm = DBManager.getInstance();
		write = dbm.getWrite();
		read = dbm.getRead();

		infoManager = new EmptyInfoManager(this, this);
		mListview = (XListView) findViewById(R.id.x_list);
		mListview.setXListViewListener(this);
		mListview.setDivider(null);
		// Paging is off, so the list offers pull-to-refresh only; each successful load sets this
		// again.
		mListview.setPullLoadEnable(false);
		adapter = new MyBaseAdapter();
		mListview.setAdapter(adapter);

		infoManager.start();
		initData();
	}

	private void initData() {
		infoManager.start();
		// Only the adapter is cleared here; commonDataInfoArrayList is emptied by onRefresh and by
		// the handler.
		adapter.clear();
		getMore();
	}

	private void getMore() {
		if (isLoading) {
			mListview.stopLoadMore();
			mListview.stopRefresh();
			ZwyCommon.showToast("正在加载...");
			return;
		}
		isLoading = true;
		type = ZwyDefine.STORE_TYPE_LIST;
		url = ZwyDefine.getUrl(type);

		dataMap = new HashMap<String, Object>();
		dataMap.put("parent_id", mType);
		// Only parent ids 4 and 30 map to a cache table; for example mType "30" reads and writes
		// the maintenance table.
		if(mType.equals("4")){
			tName = "beauty_decoration";
		}else if(mType.equals("30")){
			tName = "maintenance";
		}
		try {
			// Cached rows are read only when the table exists and holds data; a missing or empty
			// table, or any exception from these checks, falls back to the server request.
			if (dbm.tableExits(tName)) {
				if (!dbm.exitsNull(tName)) {//is not null
					getDataFromBasic();
				}else{
					NetDataDecode.loadDataPost(url, dataMap, type, this);
				}
			} else {
				NetDataDecode.loadDataPost(url, dataMap, type, this);
			}
		} catch (Exception e) {
			NetDataDecode.loadDataPost(url, dataMap, type, this);
		}
	}

	/**
	 * With no rows, a successful load shows the no-category message and a failed one shows the
	 * connection error with the third flag set; otherwise the empty view is hidden.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (adapter.getCount() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "当前没有业务分类！", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}

		} else {
			infoManager.showView(false, null, false);
		}
	}

	@Override
	public void onRefresh() {
		// Emptying the accumulator first makes the refreshed results replace the current rows
		// instead of being appended to them.
		commonDataInfoArrayList.clear();
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	/**
	 * Holds its own row list, filled through addList; getView binds each row's name and click
	 * target directly from that list.
	 */
	public class MyBaseAdapter extends BaseAdapter {
		List<CommonDataInfo> mList = new ArrayList<CommonDataInfo>();

		public MyBaseAdapter() {
		}

		public void addList(List<CommonDataInfo> list) {
			if (list != null) {
				mList.addAll(list);
			}
		}

		public void clear() {
			if (mList.size() > 0) {
				mList.clear();
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row reuses its cached ViewHolder; only new rows are inflated and have
			// their views looked up.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(StoreTpyeListActivity.this)
						.inflate(R.layout.store_type_item, null);
				holder.city = (TextView) convertView.findViewById(R.id.txt_name);
				holder.line = convertView.findViewById(R.id.line);
				holder.btn_item = convertView.findViewById(R.id.btn_item);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			final CommonDataInfo dataInfo = mList.get(position);
			holder.city.setText(dataInfo.getString("name"));
			// A new listener is set on every bind, so a recycled view opens the category it now
			// shows.
			holder.btn_item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = createIntent(StoreListActivity.class);
					// Forwards every extra from this screen, then overwrites type and title with
					// the tapped category's id and name.
					intent.putExtras(getIntent().getExtras());
					intent.putExtra("type", dataInfo.getString("id"));
					intent.putExtra("title", dataInfo.getString("name"));
					intent.putExtra("showflag", true);
					startActivity(intent);
					
				}
			});


			return convertView;
		}

		class ViewHolder {
			View btn_item;
			TextView city;
			View line;
		}
	}

	/**
	 * Reads every row of the cache table on a new thread and packages the rows like a server
	 * reply, so the handler can decode them with the same CommonDataInfo helpers.
	 */
	public void getDataFromBasic() {
		if(mType.equals("4")){
			tName = "beauty_decoration";
		}else if(mType.equals("30")){
			tName = "maintenance";
		}
		
		new Thread(){
			@Override
			public void run() {
				// Rechecked on the worker thread; if the table is missing or empty, jsonR is left
				// as it was, yet the message below is still sent.
				if (dbm.tableExits(tName) && !dbm.exitsNull(tName)) {
					jsonR = new JSONObject();
					JSONArray jsonArray = new JSONArray();
					try {
						jsonR.put("result_code", 200);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					Cursor c =null;
					try{
						c = read.query(tName, null, null, null, null, null, null);
						while (c.moveToNext()){
							String id = c.getString(c.getColumnIndex("id"));
							String name = c.getString(c.getColumnIndex("name"));
							String parent_id = c.getString(c.getColumnIndex("parent_id"));
							JSONObject json = new JSONObject();
							try {
								json.put("id", id);
								json.put("parent_id", parent_id);
								json.put("name", name);
								jsonArray.put(json);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}finally{
						// Closed in finally, so the cursor is released even if reading a row
						// throws.
						if(c!=null){
							c.close();
						}
					}
					try {
						jsonR.put("info", jsonArray);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The result goes back through handler because the list and adapter must be
				// updated on the UI thread.
				Message msg = new Message();
				msg.what = 200;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Mirrors a successful server reply into the cache table off the UI thread: an empty table
	 * gets one insert per row, a populated one gets one update per row matched on id, so rows
	 * whose id is not already stored are not added.
	 */
	public void insertIntoBasic(final NetDataDecode decode) {
		if(mType.equals("4")){
			tName = "beauty_decoration";
		}else if(mType.equals("30")){
			tName = "maintenance";
		}
		try {
			new Thread() {
				@Override
				public void run() {
					if (!decode.isLoadOk()) {
						return;
					}
					if (!dbm.tableExits(tName)) {
						return;
					}
					if(dbm.exitsNull(tName)){
						ContentValues values = new ContentValues();
						List<CommonDataInfo> resultList = decode.getList();
						if (resultList == null) {
							return;
						}
						for (int i = 0; i < resultList.size(); i++) {
							CommonDataInfo infor = resultList.get(i);
							write.insert(tName, null,commonData(infor, values));
						}
					}else{//is not null
						List<CommonDataInfo> resultList = decode.getList();
						if (resultList != null) {
							// One ContentValues is reused; commonData overwrites the same three
							// keys for each row, so no value carries over from the previous row.
							ContentValues values = new ContentValues();
							for (int i = 0; i < resultList.size(); i++) {
								CommonDataInfo infor = resultList.get(i);
								write.update(tName, commonData(infor,values), "id=?",new String[]{infor.getString("id")});
							}
						}
					}

				}
			}.start();
		} catch (Exception e) {
		}

	}

	/**
	 * Copies id, name and parent_id from the item into values and returns that same object.
	 */
	public ContentValues commonData(CommonDataInfo infor, ContentValues values) {
		String id = infor.getString("id");
		String name = infor.getString("name");
		String parent_id = infor.getString("parent_id");
		values.put("id", id);
		values.put("name", name);
		values.put("parent_id", parent_id);
		return values;
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		try {
			// The cache write starts its own thread, so it runs alongside the UI update below.
			insertIntoBasic(decode);
		} catch (Exception e) {
		}
		isLoading = false;
		mListview.stopLoadMore();
		mListview.stopRefresh();
		infoManager.end();
		if (decode.isLoadOk()) {
			List<CommonDataInfo> resultList = decode.getList();
			if (resultList != null) {
				// New rows join the accumulator and the adapter is rebuilt from it; for example,
				// after the handler clears 3 cached rows and 5 rows arrive here, the list shows 5.
				commonDataInfoArrayList.addAll(resultList);
				adapter.clear();
				adapter.addList(commonDataInfoArrayList);
				adapter.notifyDataSetChanged();
				mListview.setPullLoadEnable(false);
			}
		}
		refreshEmptyView(decode);
	}

	/**
	 * Handles what=200 from getDataFromBasic: it shows the cached rows, then clears the
	 * accumulator and sets isLoading before posting the network request, so the reply in
	 * onConectOver replaces the cached list.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 200) {
				isLoading = false;
				mListview.stopLoadMore();
				mListview.stopRefresh();
				infoManager.end();
				CommonDataInfo dataInfo = new CommonDataInfo(jsonR.toString());
				JSONArray jsonA = dataInfo.getJSONArray("info");
				List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonA);
				if (resultList != null) {
					commonDataInfoArrayList.addAll(resultList);
					adapter.clear();
					adapter.addList(commonDataInfoArrayList);
					mListview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					mListview.setPullLoadEnable(false);
					infoManager.showView(false, null, false);
					commonDataInfoArrayList.clear();
					isLoading = true;
					NetDataDecode.loadDataPost(url, dataMap, type, StoreTpyeListActivity.this);
				}
			}
		};
	};
}
