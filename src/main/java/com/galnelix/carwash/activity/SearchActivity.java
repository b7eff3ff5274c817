/*
 * Drives a search-suggestion screen. Each edit of the search box trims the text and posts it to
 * SEARCH_GET_LIKE, and initView sends one empty query at start. Successful replies replace the
 * adapter's JSON array of strings. Tapping a suggestion opens SearchTodayPreferentialActivity with
 * its text, while the search button opens SearchStoreListActivity with the latest typed text.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * 搜索输入页面
 */
public class SearchActivity extends SuperActivity {
	private View title_left_layout;
	private View search_view;
	private EditText ed_search;
	private ListView lv_search;
	private JSONArray	array;
	private MyLvSearchAdapter adapter;
	private String search_content;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_view);
		
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// search_content stays null until the box is first edited, so an early tap passes a null
		// content extra.
		case R.id.search_view://点击搜索-->跳转至搜索结果页面
			Intent intent=new Intent(this, SearchStoreListActivity.class);
			intent.putExtra("content", search_content);
			startActivity(intent);
			break;
		case R.id.title_left_layout:
			finish();
			break;
		}
		
	}
	/**
	 * 获取服务器的key
	 */
	private void getSearchKey(String search_content){
		String url = ZwyDefine.getUrl(ZwyDefine.SEARCH_GET_LIKE);
		HashMap<String,Object> hashMap = new HashMap<String, Object>(); 
		hashMap.put("key", search_content);
		NetDataDecode.loadDataPost(url,hashMap , ZwyDefine.SEARCH_GET_LIKE, this);
	}
	@Override
	public void onConectOver(NetDataDecode decode, int actionCode) {
		// Failed replies are ignored, leaving the previous suggestions on screen.
		if (actionCode==ZwyDefine.SEARCH_GET_LIKE) {
			if(decode.isLoadOk()){
				JSONArray	array=decode.getJsonArrayInfo();
				adapter.updateList(array);
				ZwyLog.i("test",	"array="+array);
				
			}
		}
	}
	@Override
	public void initTitle() {
		
	}
	@Override
	public void initView() {
		title_left_layout=findViewById(R.id.title_left_layout);
		search_view=findViewById(R.id.search_view);
		ed_search=(EditText) findViewById(R.id.ed_search);
		
		title_left_layout.setOnClickListener(this);
		search_view.setOnClickListener(this);
		ed_search.addTextChangedListener(watcher);
		
		lv_search=(ListView) findViewById(R.id.lv_search);
		lv_search.setDivider(null);
		// The adapter must exist before the startup request below, whose reply calls
		// adapter.updateList.
		adapter=new MyLvSearchAdapter();
		lv_search.setAdapter(adapter);
		
		getSearchKey("");
	}
	/**
	 * 搜索输入内容监听
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			//将EDIT内容保存
			search_content=ed_search.getText().toString().trim();
			// Every change sends a request, including clearing the box, which queries with an
			// empty string.
			getSearchKey(search_content);
		}
	};
	
	
	/**
	 * 列表的数据适配器
	 */
	class MyLvSearchAdapter extends BaseAdapter {
		JSONArray array = new JSONArray();

		public void updateList(JSONArray array) {
			// A null array keeps the previous rows, but the list is still redrawn.
			if (array != null) {
				this.array = array;
			}
			notifyDataSetChanged();
			ZwyLog.i("test",	"updateList="+this.array.toString());
		}

		@Override
		public int getCount() {
			return array.length();
		}

		@Override
		public Object getItem(int position) {
			// Falls back to the Integer 0 when the index is out of range or the read fails.
			Object obj = 0;   //以0为元素赋值
			try {
				obj = array.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Rows are recycled: a new view gets a fresh holder as its tag, and a reused one
			// returns its existing holder.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(SearchActivity.this)
						.inflate(R.layout.search_view_list_item, null);
				convertView.setTag(mHolder);
				mHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			try {
				String title=	array.getString(position);
				ZwyLog.i("test",	"title="+title);
				mHolder.tv_title.setText(title);
				// The position stored on the title view is read back in the click listener, so a
				// recycled row opens the item it now shows; the listener is replaced on every
				// bind.
				mHolder.tv_title.setTag(position);
				
				mHolder.tv_title.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position=(Integer) v.getTag();
						try {
							String title=array.getString(position);
							Intent intent =new Intent(SearchActivity.this, SearchTodayPreferentialActivity.class);
							intent.putExtra("cate_name", title);
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			TextView tv_title;
		}
	}
}
