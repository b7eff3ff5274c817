/*
 * Shows the list of today's discounts, fetched page by page from the server. The list can be
 * narrowed by category through a two-level popup and sorted by distance or by sales through a
 * second popup. initTitle picks the start category from the intent. initView reads the stored
 * location, asks for the category menu and starts the first search. Every reply comes back through
 * onConectOver: menu replies fill dataList_menu, and search replies are appended to dataList and
 * copied into the list adapter. Each popup choice changes cate_name or order_type and calls
 * refreshData, which resets page and dataList before asking again.
 */
package com.galnelix.carwash.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.StringDataManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索今日特惠
 */
public class SearchTodayPreferentialActivity extends SuperActivity implements XListView.IXListViewListener, MyLocationManager.OnLocationSucessListener {
	private View search_item_one_view, search_item_two_view, line_search, menu_searche_view, all_search_view;
	private TextView tv_item_one, tv_item_two;
	private ListView listView1, listView2;
	private SearchAdapterOne adapterOne;
	private SearchAdapterThree adapterThree;
	private SearchAdapterTwo adapterTwo;
	PopupWindow popupWindow_one, popupWindow_two;
	Drawable 	drawable_down, drawable_up;
	private List<String> list_item_two;
	/**
	 * Category tree from the CATE_GETDIR reply; each entry may hold a "childs" JSON array that
	 * feeds the second popup column.
	 */
	List<CommonDataInfo> dataList_menu = new ArrayList<CommonDataInfo>();
	/**
	 * Set just before the category column is filled so that its first drawn row 0 is marked
	 * selected once; getView clears it, and so does dismissing a popup.
	 */
	boolean flag = false;
	/**
	 * Stays false until a category row is tapped; only then does SearchAdapterOne paint the
	 * selected and unselected row backgrounds.
	 */
	boolean flag_click = false;
	String city, cityCode;
	private double lat, lng;
	private XListView x_list;
	/**
	 * Every result row loaded since the last reset; each search reply adds to it, and the adapter
	 * gets a fresh copy after each reply.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private Adapter adapter;
	/**
	 * Page size sent to the server; a reply shorter than this is taken as the last page.
	 */
	int per_page = 10;
	boolean isLoading = false;
	/**
	 * Sort key sent as order_type: "dis" or "sales", as set by the sort popup.
	 */
	String order_type = "dis";
	/**
	 * Category name sent with each search; "全部" when the intent gives none.
	 */
	String cate_name = "全部";
	private EmptyInfoManager infoManager;
	private AMapLocation location;
	List<View> views = new ArrayList<View>();
	/**
	 * Number of the next page to ask for; getMore_search sends page - 1 and onConectOver steps it
	 * back on failure.
	 */
	int page;
	TitleManager titleManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_today_prefefential_view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		case R.id.search_item_one_view:

			showPopupWindow(line_search);
			break;
		case R.id.search_item_two_view:

			showPopWindowTwo(line_search);
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a new search from the first page with the empty-state view in its loading state;
	 * initView calls it once with the intent's category.
	 */
	private void initData_search(String order_type, String cate_name) {
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore_search(order_type, cate_name);
	}

	/**
	 * Builds and posts one search page; the reply arrives later in onConectOver under
	 * STORE_ONSALE_LIST_API.
	 */
	private void getMore_search(String order_type, String cate_name) {
		// page is raised before the request and page - 1 is sent. Example: after a reset page is
		// 1, so page "1" is sent and page becomes 2; the next load-more sends "2". A failed reply
		// runs page-- so the same page is asked for again.
		page ++;
		int type = ZwyDefine.STORE_ONSALE_LIST_API;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("city_code", cityCode);
		dataMap.put("order_type", order_type);
		dataMap.put("cate_name", cate_name);
		dataMap.put("lat", lat + "");
		dataMap.put("lng", lng + "");
		dataMap.put("page", (page - 1) + "");
		dataMap.put("per_page", per_page + "");
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	/**
	 * Asks for the category tree with no parameters; the answer fills dataList_menu in
	 * onConectOver.
	 */
	private void getMenu() {
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.CATE_GETDIR), null, ZwyDefine.CATE_GETDIR, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Two replies share this callback, told apart by the request type passed to loadDataPost.
		if (type == ZwyDefine.CATE_GETDIR) {
			if (decode.isLoadOk()) {
				dataList_menu = decode.getList();
				// The first category's name becomes the label of the category tab.
				String name = dataList_menu.get(0).getString("name");
				tv_item_one.setText(name);
			}

		} else if (type == ZwyDefine.STORE_ONSALE_LIST_API) {
			// The list's load and refresh indicators and the empty-state loader are stopped
			// whether or not the load succeeded.
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// With per_page 10, a reply of 7 rows turns pull-to-load-more off, and a full
					// reply of 10 keeps it on. An empty reply turns it off too.
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true );
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// Undoes the increment made in getMore_search, so the next load-more asks for the
				// same page number.
				page --;
			}
			// Runs after dataList is updated, because the empty view depends on whether any rows
			// are held at all.
			refreshEmptyView(decode);
			adapter.updateListView(dataList);
		}
	}

	@Override
	public void initTitle() {
		// A non-empty "cate_name" extra becomes both the search category and part of the title;
		// without it the search covers every category.
		Intent intent = getIntent();
		cate_name = intent.getStringExtra("cate_name");
		titleManager = new TitleManager(this, "今日特惠列表", this);
		if (!TextUtils.isEmpty(cate_name)) {
			titleManager.changeTitleText("当前搜索:" + cate_name);
		} else {
			cate_name = "全部";
		}
		titleManager.HideImageView(1);
	}

	@Override
	public void initView() {
		search_item_one_view = findViewById(R.id.search_item_one_view);
		search_item_two_view = findViewById(R.id.search_item_two_view);
		line_search = findViewById(R.id.line_search);
		menu_searche_view = findViewById(R.id.menu_searche_view);
		all_search_view = findViewById(R.id.all_search_view);
		search_item_one_view.setOnClickListener(this);
		search_item_two_view.setOnClickListener(this);
		
		// The category tree is requested before the views that its reply writes into are looked
		// up. The reply comes back through a later callback, which sets the text of tv_item_one.
		getMenu();

		
		tv_item_one = (TextView) findViewById(R.id.tv_item_one);
		drawable_down = getResources().getDrawable(R.drawable.search_arrow_down);
		// setCompoundDrawables draws nothing unless bounds are set. Here the arrows start 5 px in
		// and end at 18 dp, so at densityDpi 320 the right and bottom edges are both 36 px.
		drawable_down.setBounds(5, 0, dp2px(this, 18), dp2px(this, 18));
		drawable_up = getResources().getDrawable(R.drawable.search_arrow_up);
		drawable_up.setBounds(5, 0, dp2px(this, 18), dp2px(this, 18));
		
		tv_item_one.setCompoundDrawables(null, null, drawable_down, null);

		tv_item_two = (TextView) findViewById(R.id.tv_item_two);
		tv_item_two.setCompoundDrawables(null, null, drawable_down, null);

		// Labels of the sort popup; SearchAdapterThree maps them back to "dis" and "sales" by
		// their text.
		list_item_two = new ArrayList<String>();
		list_item_two.add("离我最近");
		list_item_two.add("销量最高");
		
		// The first search uses the location kept by StringDataManager; later refreshes read it
		// again from MyLocationManager in getLatLng.
		lat = StringDataManager.getInstance().getLat();
		lng = StringDataManager.getInstance().getLng();
		cityCode = StringDataManager.getInstance().getCityCode();
		city = StringDataManager.getInstance().getCity();
		infoManager = new EmptyInfoManager(this, this);

		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until the first reply shows whether a full page came back.
		x_list.setPullLoadEnable(false);

		adapter = new Adapter();
		x_list.setAdapter(adapter);
		// Runs last, because it needs infoManager, x_list and adapter, which are all created
		// above.
		initData_search(order_type, cate_name);
	}

	/**
	 * Builds the sort popup anew on each tap, flips the tab arrow up and drops the popup below the
	 * given view.
	 */
	private void showPopWindowTwo(View view) {
		tv_item_two.setCompoundDrawables(null, null, drawable_up, null);
		View contentView = LayoutInflater.from(this).inflate(R.layout.search_today_prefefential_two_view, null);

		ListView lv_search_pop_two = (ListView) contentView.findViewById(R.id.lv_search_pop_two);
		lv_search_pop_two.setDivider(null);
		adapterThree = new SearchAdapterThree();
		lv_search_pop_two.setAdapter(adapterThree);
		adapterThree.updateListView(list_item_two);
		// Height is 38 dp per option; with the two options that is 76 dp, or 152 px at densityDpi
		// 320.
		popupWindow_two = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, dp2px(this, list_item_two.size() * 38));
		// The content view must be able to take focus, or its key listener never gets the back key
		// that closes the popup.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow_two.dismiss();
					return true;
				}
				return false;
			}
		});
		popupWindow_two.setBackgroundDrawable(getResources().getDrawable(R.drawable.test2));
		popupWindow_two.setFocusable(true);
		popupWindow_two.setOutsideTouchable(true);
		// The overlay stays visible while a popup is open; poponDismissListener hides it again.
		all_search_view.setVisibility(View.VISIBLE);
		popupWindow_two.setOnDismissListener(new poponDismissListener());
		popupWindow_two.showAsDropDown(view);

	}

	/**
	 * Builds the two-column category popup: the left column lists dataList_menu, and the right
	 * column starts with the children of the first category.
	 */
	private void showPopupWindow(View view) {
		tv_item_one.setCompoundDrawables(null, null, drawable_up, null);
		View contentView = LayoutInflater.from(this).inflate(R.layout.search_today_prefefential_view_pop, null);

		listView1 = (ListView) contentView.findViewById(R.id.listView1);
		listView2 = (ListView) contentView.findViewById(R.id.listView2);
		listView1.setDivider(null);
		listView2.setDivider(null);
		adapterOne = new SearchAdapterOne();
		adapterTwo = new SearchAdapterTwo();
		listView1.setAdapter(adapterOne);
		listView2.setAdapter(adapterTwo);
		try {
			// Set before the left column is filled so that row 0 is drawn as selected, matching
			// the right column, which shows category 0's children.
			flag = true;
			adapterOne.updateListView(dataList_menu);
			CommonDataInfo dataInfo = dataList_menu.get(0);
			// The synthetic "全部" entry is put in front of the childs, in a new array.
			// SearchAdapterTwo relies on this and treats row 0 as "search the whole parent
			// category".
			JSONArray array = dataInfo.getJSONArray("childs");
			if (array.length() > 0) {
				String id = dataInfo.getString("id");
				String name = dataInfo.getString("name");
				String parent_id = dataInfo.getString("parent_id");
				String is_child = dataInfo.getString("is_child");
				JSONObject object = new JSONObject();
				object.put("id", id);
				object.put("name", "全部");
				object.put("parent_id", parent_id);
				object.put("is_child", is_child);
				// Parent position 0 and the first category's name go with the list, so that
				// picking its "全部" row searches that whole category.
				adapterTwo.updateListView(withAllEntry(object, array),0,name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Height is 38 dp per top-level category; the catch above does not guard this line, so
		// dataList_menu must be non-null here.
		popupWindow_one = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, dp2px(this, dataList_menu.size() * 38));
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow_one.dismiss();
					return true;
				}
				return false;
			}
		});
		popupWindow_one.setBackgroundDrawable(getResources().getDrawable(R.drawable.test2));
		popupWindow_one.setFocusable(true);
		popupWindow_one.setOutsideTouchable(true);
		all_search_view.setVisibility(View.VISIBLE);
		popupWindow_one.setOnDismissListener(new poponDismissListener());
		popupWindow_one.showAsDropDown(view);

	}

	/**
	 * Shared by both popups: it hides the overlay, clears both selection flags and turns both tab
	 * arrows back down, however the popup was closed.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {

		public void onDismiss() {
			all_search_view.setVisibility(View.GONE);
			flag = false;
			flag_click = false;
			tv_item_one.setCompoundDrawables(null, null, drawable_down, null);
			tv_item_two.setCompoundDrawables(null, null, drawable_down, null);
		}
	}

	public static int dp2px(Context context, float dpValue) {
		// A scale of densityDpi / 160 and rounding by + 0.5. Example: 18 dp at densityDpi 480 is
		// 18 * 3 + 0.5 = 54.5, which becomes 54 px.
		final float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
		return (int) (dpValue * scale + 0.5f);
	}

	/** 设置屏幕背景透明度 **/
	public void backgroundAlpha(float bgAlpha) {
		// The window attributes are read, changed and written back, because a change to the alpha
		// only takes effect through setAttributes.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * Left column of the category popup. A tap on a row with children fills the right column; a
	 * tap on a row without children runs the search at once.
	 */
	class SearchAdapterOne extends BaseAdapter {
		List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
		private int selectItem = 0;

		public void updateListView(List<CommonDataInfo> dataList2) {
			// The list is kept by reference, not copied, so it is the same list object as
			// dataList_menu.
			views.clear();
			dataList = dataList2;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(SearchTodayPreferentialActivity.this).inflate(R.layout.search_today_prefefential_view_pop_item1, null);
				mHolder.click_view_search_item_one = convertView.findViewById(R.id.click_view_search_item_one);
				mHolder.tv_search_item_one = (TextView) convertView.findViewById(R.id.tv_search_item_one);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			if (views.size() < dataList.size()) {
				for (int i = 0; i < dataList.size(); i++) {
					views.add(mHolder.click_view_search_item_one);
				}
			}
			CommonDataInfo dataInfo = dataList.get(position);

			dataInfo.getString("id");

			String name = dataInfo.getString("name");
			dataInfo.getString("parent_id");
			dataInfo.getString("is_child");
			mHolder.tv_search_item_one.setText(name);

			// Only the first row 0 drawn after the popup opens is marked, since the flag is
			// cleared here.
			if (flag && position == 0) {
				flag = false;
				mHolder.click_view_search_item_one.setSelected(true);
			}
			// Without a tap, row backgrounds are left as the layout and selection state draw them.
			if (flag_click) {

				if (position == selectItem) {
					mHolder.click_view_search_item_one.setBackgroundColor(getResources().getColor(R.color.color_pop_selected));
				} else {
					mHolder.click_view_search_item_one.setBackgroundColor(getResources().getColor(R.color.color_white));
				}
			}

			mHolder.click_view_search_item_one.setTag(position);
			mHolder.click_view_search_item_one.setFocusableInTouchMode(false);
			// The row and its text both get the same listener, so a tap anywhere on the row
			// selects it.
			mHolder.click_view_search_item_one.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					flag_click = true;
					adapterOne.setSelectItem(position);
					notifyDataSetChanged();
					// Uses the row number from the view's tag, not the getView argument, because
					// recycled views get their tag reset on each bind.
					setAdTwoJson(dataList, position);
				}
			});

			mHolder.tv_search_item_one.setTag(position);
			mHolder.tv_search_item_one.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					flag_click = true;
					adapterOne.setSelectItem(position);
					notifyDataSetChanged();
					setAdTwoJson(dataList, position);
				}
			});

			return convertView;
		}

		public void setSelectItem(int selectItem) {
			this.selectItem = selectItem;
		}

		class ViewHolder {
			TextView tv_search_item_one;
			View click_view_search_item_one;
		}

	}

	/**
	 * Decides what a tap on a category does. With children, the right column is refilled with "全部"
	 * plus those children. Without children, the category becomes the search term straight away
	 * and the popup closes. Any JSON error is printed and the tap is ignored.
	 */
	private void setAdTwoJson(List<CommonDataInfo> dataList, int position) {
		try {
			CommonDataInfo dataInfo = dataList.get(position);
			JSONArray array = dataInfo.getJSONArray("childs");
			String id = dataInfo.getString("id");
			String name = dataInfo.getString("name");
			String parent_id = dataInfo.getString("parent_id");
			String is_child = dataInfo.getString("is_child");
			// The "全部" entry copies the parent's id, parent_id and is_child, but is shown under
			// the name "全部".
			if (array.length() > 0) {
				JSONObject object = new JSONObject();
				object.put("id", id);
				object.put("name", "全部");
				object.put("parent_id", parent_id);
				object.put("is_child", is_child);

				adapterTwo.updateListView(withAllEntry(object, array), position, name);
			} else {
				tv_item_one.setText(name);
				cate_name = name;
				titleManager.changeTitleText("当前搜索:" + cate_name);
				refreshData();
				popupWindow_one.dismiss();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/** The synthetic "全部" entry followed by the childs, in a new array. */
	private JSONArray withAllEntry(JSONObject all, JSONArray childs) throws JSONException {
		// Example: childs [A, B] gives [全部, A, B]; the array read from the category is left as it
		// was.
		JSONArray entries = new JSONArray();
		entries.put(all);
		for (int i = 0; i < childs.length(); i++) {
			entries.put(childs.get(i));
		}
		return entries;
	}

	/**
	 * Right column of the category popup. It shows the array made by withAllEntry and remembers
	 * which parent category it belongs to.
	 */
	class SearchAdapterTwo extends BaseAdapter {
		JSONArray array = new JSONArray();
		/**
		 * Position of the parent in the left column; parent_name is what a tap on row 0 searches.
		 */
		int parent_position = 0;
		String parent_name;

		public void updateListView(JSONArray array, int parent_position, String name) {
			this.parent_position  = parent_position;
			this.array = array;
			parent_name  = name;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return array.length();
		}

		/**
		 * Returns 0 instead of throwing when the position is out of range.
		 */
		@Override
		public Object getItem(int position) {
			Object o = 0;
			try {
				o = array.get(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(SearchTodayPreferentialActivity.this).inflate(R.layout.search_today_prefefential_view_pop_item2, null);
				mHolder.click_view_search_item_two = convertView.findViewById(R.id.click_view_search_item_two);
				mHolder.tv_search_item_two = (TextView) convertView.findViewById(R.id.tv_search_item_two);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject object = array.getJSONObject(position);
				object.getString("id");
				String name = object.getString("name");
				object.getString("parent_id");
				object.getString("is_child");
				
				mHolder.tv_search_item_two.setText(name);
				mHolder.click_view_search_item_two.setTag(position);
				mHolder.click_view_search_item_two.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						try {
							JSONObject object = array.getJSONObject(position);
							object.getString("id");
							String name = object.getString("name");
							object.getString("parent_id");
							object.getString("is_child");
							tv_item_one.setText(name);
							// Row 0 is the synthetic "全部" entry, so the search uses the parent's
							// name. The tab shows the tapped row's name, which here is "全部".
							if (position == 0) {
								cate_name = parent_name;
							} else {
								cate_name = name;
							}
							titleManager.changeTitleText("当前搜索:" + cate_name);
							refreshData();
							popupWindow_one.dismiss();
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
			TextView tv_search_item_two;
			View click_view_search_item_two;
		}

	}

	/**
	 * Sort popup. A tap maps the chosen label to order_type, searches again and shows the label on
	 * the sort tab.
	 */
	class SearchAdapterThree extends BaseAdapter {
		List<String> list_item_two = new ArrayList<String>();

		public void updateListView(List<String> list_item_two) {
			this.list_item_two = list_item_two;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list_item_two.size();
		}

		@Override
		public Object getItem(int position) {
			return list_item_two.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(SearchTodayPreferentialActivity.this).inflate(R.layout.search_today_prefefential_two_view_item, null);
				mHolder.click_view_search_item = convertView.findViewById(R.id.click_view_search_item);
				mHolder.tv_search_item = (TextView) convertView.findViewById(R.id.tv_search_item);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.tv_search_item.setText(list_item_two.get(position));
			mHolder.click_view_search_item.setTag(position);
			mHolder.click_view_search_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					String content = list_item_two.get(position);
					// The match is on label text, so a label not containing either phrase falls
					// back to distance order.
					if (content.contains("离我最近")) {
						order_type = "dis";
					} else if (content.contains("销量最高")) {
						order_type = "sales";
					} else {
						order_type = "dis";
					}
					// Called before the popup closes; the category and the new order_type go with
					// the request.
					refreshData();
					tv_item_two.setText(content);
					popupWindow_two.dismiss();
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView tv_search_item;
			View click_view_search_item;
		}
	}

	/**
	 * Resets the search for a new category or sort. The empty view is set to loading here but not
	 * by onRefresh, which runs from the list's own pull-to-refresh indicator.
	 */
	private void refreshData() {
		getLatLng();
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore_search(order_type, cate_name);
	}

	@Override
	public void onRefresh() {
		getLatLng();
		dataList.clear();
		page = 1;
		getMore_search(order_type, cate_name);
	}

	
	/**
	 * Takes the latest fix from MyLocationManager. With no fix it shows a toast and keeps the
	 * previous lat, lng and cityCode.
	 */
	public void getLatLng() {
		location = MyLocationManager.getInstance().getAMapLocation();
		if (location != null) {
			lat = location.getLatitude();
			lng = location.getLongitude();
			cityCode = location.getCityCode();
		} else {
			Toast.makeText(this, "定位中~", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLoadMore() {
		getMore_search(order_type, cate_name);
	}

	/**
	 * Result list adapter. It keeps its own copy of the rows and opens the detail screen on tap.
	 */
	public class Adapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * Copies into its own list, so later changes to dataList are not shown until this is
		 * called again; null gives an empty list.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(SearchTodayPreferentialActivity.this).inflate(R.layout.today_preferential_list_item, null);
				mHolder.click_views = (LinearLayout) convertView.findViewById(R.id.click_views);
				mHolder.imageview = (ImageView) convertView.findViewById(R.id.imageview);
				mHolder.preferential_content = (TextView) convertView.findViewById(R.id.preferential_content);
				mHolder.store_name = (TextView) convertView.findViewById(R.id.store_name);
				mHolder.discount_text = (TextView) convertView.findViewById(R.id.discount_text);
				mHolder.text_dis = (TextView) convertView.findViewById(R.id.text_dis);
				mHolder.tv_original_price = (TextView) convertView.findViewById(R.id.tv_original_price);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			CommonDataInfo infor = list.get(position);
			String now_price = infor.getString("now_price");
			String src_type = infor.getString("src_type");
			String floor_price = infor.getString("floor_price");
			String ceil_price = infor.getString("ceil_price");
			String cur_type = infor.getString("cur_type");
			String discount = infor.getString("discount");
			// src_type picks the crossed-out original price. Example: "3" with floor 20 and ceil
			// 40 shows "20元~40元"; "2" shows "20元起".
			if (!TextUtils.isEmpty(src_type)) {

				if (src_type.equals("1")) {
					strikThroughSpan(floor_price + "元", mHolder.tv_original_price);
				} else if (src_type.equals("2")) {
					strikThroughSpan(floor_price + "元起", mHolder.tv_original_price);
				} else if (src_type.equals("3")) {
					strikThroughSpan(floor_price + "元~" + ceil_price + "元", mHolder.tv_original_price);
				} else {
					mHolder.tv_original_price.setVisibility(View.INVISIBLE);
				}
			}
			// cur_type picks the current-price label: "1" shows now_price + "元", and "2" shows
			// discount + "折", for example "8.5折".
			if (!TextUtils.isEmpty(cur_type)) {

				if (cur_type.equals("1")) {
					mHolder.discount_text.setText(now_price + "元");
				} else if (cur_type.equals("2")) {
					mHolder.discount_text.setText(discount + "折");
				}
			}
			String title = infor.getString("title");
			String img = infor.getString("img");
			String dis = infor.getString("dis");

			mHolder.text_dis.setText(LocationManager.getDistance(dis));

			HashMap<String, Object> store = infor.getHashMapByKey("store");
			String name = (String) store.get("name");
			mHolder.store_name.setText(name);
			mHolder.preferential_content.setText(title);

			if (TextUtils.isEmpty(img)) {
				mHolder.imageview.setImageResource(R.drawable.preferenc_list);
			} else {
				mHolder.imageview.setImageResource(R.drawable.preferenc_list);
				ImageLoaderManager.getInstance().displayImage(img, mHolder.imageview, R.drawable.preferenc_list, 5);
			}
			mHolder.click_views.setTag(position);
			mHolder.click_views.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position comes from the tag; the detail screen gets the row's id, its
					// discount and titleFlag true.
					int p = Integer.parseInt(v.getTag().toString());
					String id = list.get(p).getString("id");
					String discount = list.get(p).getString("discount");
					Intent intent = new Intent(SearchTodayPreferentialActivity.this, TodayPreferentialDetailsActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("discount", discount);
					intent.putExtra("titleFlag", true);

					startActivity(intent);
				}
			});

			return convertView;
		}

		public class ViewHolder {
			ImageView imageview;
			TextView preferential_content;
			TextView store_name;
			LinearLayout click_views;
			TextView discount_text;
			TextView text_dis;
			TextView tv_original_price;
		}
	}

	private void strikThroughSpan(String price, TextView textView) {
		SpannableString span = new SpannableString(price);
		StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
		// The span covers the whole string, so the entire price is crossed out.
		span.setSpan(strikethroughSpan, 0, price.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(span);
	}

	/**
	 * Chooses the empty-state view once a search reply is in. A successful but empty result, or a
	 * server message of "没有数据", shows the "coming soon" text with false as the last argument. Any
	 * other failure shows the connection error with true.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "在路上...敬请期待!", false);
			} else {
				if (decode.getList() != null) {
					if (decode.getMessage().equals("没有数据")) {
						infoManager.showView(true, "在路上...敬请期待!", false);
					} else {
						infoManager.showView(true, "连接服务器失败！", true);
					}
				} else {
					infoManager.showView(true, "连接服务器失败！", true);
				}
			}
		} else {
			// Any loaded row hides the empty view, even when the latest page failed.
			infoManager.showView(false, null, false);
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aLocation) {
	}

}
