/*
 * Shows a paged, pull-to-refresh list of car-wash stores fetched from the server, which can be
 * searched by name, filtered by two toggles (core store and supports booking) and sorted by
 * distance or price. The coordinates sent with each request come from the host activity's intent,
 * from a location broadcast, or from the location manager's callback, and the first valid position
 * received starts the first load. initData, refreshData and onRefresh clear dataList and reset
 * page before calling getMore, and onConectOver appends each response, sets whether more pages can
 * be pulled and pushes a copy of the list into the adapter. The two popups, the click handler and
 * the adapters all read and write the same filter, sort and location fields.
 */
package com.galnelix.carwash.newFrame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.AmbitusActivity;
import com.galnelix.carwash.activity.CarWashDetailNewTwoActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.StringDataManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 商户列表
 */
public class StoreListFragment extends SuperFragment implements XListView.IXListViewListener,
		MyLocationManager.OnLocationSucessListener
{

	EmptyInfoManager infoManager;

	XListView x_list;

	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

	/** 经纬度 */
	double lat, lng;

	/** 页码 */
	int page;

	/** 选中的position */
	private int position;

	/** 定位管理 */
	MyLocationManager myLocationManager;

	/** 定位成功定位或者首页接受到的经纬度标记 */
	private boolean receiver_flag = true;

	/**
	 * Request code used when opening the map screen with startActivityForResult.
	 */
	private static final int AMBITUS_LIST = 0x8080;

	private View center_store_layout;

	private View pre_store_layout;

	private CheckBox check_center_store;

	private CheckBox check_pre_store;

	/**
	 * Mirror the two filter checkboxes, so the state survives after a popup's views are discarded
	 * and rebuilt.
	 */
	private boolean center_flag;

	private boolean pre_flag;

	PopupWindow popupWindow_one;

	PopupWindow popupWindow_two;

	/** 已选的筛选条件 */
	private List<String> popOneList = new ArrayList<String>();

	/**
	 * Labels added to and removed from popOneList by setCenter and setPre; the reset and done
	 * handlers read that list.
	 */
	private String[] popOneArr = new String[]
	{
			"核心商户", "支持预约"
	};

	private TextView tv_reset;

	private String popOneCondition = "";

	private TextView tv_gone;

	/** 城市code码 */
	String city_code;

	/** 排序方式 */
	String order_type = "dis";

	/** 需要核心商户 */
	String need_core_store = "not";

	/**
	 * Trimmed search text, kept current by watcher and sent as the "key" parameter on every
	 * request, including filter and sort reloads.
	 */
	String key = "";

	/** 有预约标识 */
	String need_book = "not";

	private EditText ed_store_search;

	private View map_layout;

	private View search_view;

	private View line_search;

	private TextView tv_item_one;

	private TextView tv_item_two;

	private View all_search_view;

	private SearchAdapterThree adapterThree;

	private List<String> list_item_two;

	private View search_item_one_view;

	private View search_item_two_view;

	/**
	 * Only afterTextChanged does work; it copies the edited text into key without starting a
	 * search.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			key = ed_store_search.getText().toString().trim();
		}
	};

	/** 下拉箭头 */
	Drawable drawable_down;

	Drawable drawable_up;

	private TextView tv_condition_round;

	Adapter adapter;

	/**
	 * Page size sent to the server; a response shorter than this turns off pull-to-load-more.
	 */
	int per_page = 10;

	boolean isLoading = false;

	/**
	 * Passed to the map screen; the location broadcast sets it back to "2".
	 */
	String store_type = "2";

	View store_view;

	/** 用于接收首页的经纬度去搜索 */
	private MessageReceiver mReceiver;

	List<View> views = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// store_view must be assigned before initView runs, because every lookup there searches
		// this inflated layout.
		store_view = inflater.inflate(R.layout.ambitus_list_store_view, container, false);
		initTitle();
		initView();
		ZwyContextKeeper.addFragment(this);
		return store_view;
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if (!hidden)
		{
			// Location is deactivated in onPause, so it is turned back on each time the fragment
			// is shown again.
			MyLocationManager.getInstance().activate();
			// Once receiver_flag is false a position has already been used, so the broadcast
			// receiver is dropped; nulling it keeps onDestroy from unregistering it a second time.
			if (!receiver_flag && null != mReceiver)
			{
				getActivity().unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		myLocationManager.deactivate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Detaches this fragment from the shared location manager singleton so callbacks stop
		// arriving after it is destroyed.
		MyLocationManager.getInstance().removeOnLocationSucessListener(this);
		if (null != mReceiver)
		{
			getActivity().unregisterReceiver(mReceiver);
		}
	}

	public void initTitle()
	{

	}

	@Override
	public void onClick(View view)
	{
		// Every click first hides the soft keyboard, whichever view was tapped.
		ZwyCommon.hideInputMethod(getActivity());
		int id = view.getId();
		switch (id)
		{
		// 跳到地图页面
			case R.id.map_layout:
				Intent intent = new Intent();
				intent.setClass(getActivity(), AmbitusActivity.class);
				// The map screen receives the current coordinates, position and store_type as
				// extras, and the result comes back under AMBITUS_LIST.
				intent.putExtra("lat", lat);
				intent.putExtra("lng", lng);
				intent.putExtra("position", position);
				intent.putExtra("store_type", store_type);
				startActivityForResult(intent, AMBITUS_LIST);
				break;
			case R.id.search_view:// 搜索条件
				// A search runs only when key is non-empty; otherwise a toast asks for a store
				// name and nothing is requested.
				if (!TextUtils.isEmpty(key))
				{
					initData();
				}
				else
				{
					ZwyCommon.showShortToast("请输入商户名称");
				}
				break;
			case R.id.search_item_one_view:// 筛选
				showPopupWindow(line_search);
				break;
			case R.id.search_item_two_view:// 排序
				showPopWindowTwo(line_search);
				break;
			// The row layout and the checkbox in it both go through the same toggle, so
			// center_flag, rather than the CheckBox's own click toggle, decides the final checked
			// state.
			case R.id.center_store_layout:// 点击中心商户layout
				setCenter();
				break;
			case R.id.check_center_store:// 点击中心商户
				setCenter();
				break;
			case R.id.pre_store_layout:
				setPre();
				break;
			case R.id.check_pre_store:// 点击是否支持预约
				setPre();
				break;
			case R.id.tv_reset:// 重置
				// Reset clears the flags, parameters and selected labels but sends no request; the
				// list reloads only when the done button is pressed.
				need_book = "not";
				need_core_store = "not";
				popOneList.clear();
				center_flag = false;
				pre_flag = false;
				check_center_store.setChecked(center_flag);
				check_pre_store.setChecked(pre_flag);
				break;
			case R.id.tv_gone:// 完成
				// Done rebuilds popOneCondition by joining the selected labels and shows their
				// count on the badge, e.g. both toggles on gives badge "2"; with none selected the
				// badge is hidden and the condition becomes "全部". It then closes the popup and
				// reloads from page 1.
				popOneCondition = "";
				int size = popOneList.size();
				if (size > 0)
				{
					tv_condition_round.setVisibility(View.VISIBLE);
					tv_condition_round.setText(size + "");
					for (int i = 0; i < popOneList.size(); i++)
					{
						popOneCondition += popOneList.get(i);
						ZwyLog.i("test", "popOneList.get(" + i + ")=" + popOneList.get(i));
					}
				}
				else
				{
					tv_condition_round.setVisibility(View.GONE);
					popOneCondition = "全部";
				}
				ZwyLog.i("test", "popOneCondition=" + popOneCondition);
				ZwyLog.i("test", "popOneList.size()=" + popOneList.size());
				popupWindow_one.dismiss();
				initData();
				break;
			case R.id.refresh_image:// 刷新数据
				refreshData();
				break;
		}
	}

	private void setCenter()
	{
		// Each toggle flips center_flag, syncs the checkbox, adds or removes the label in
		// popOneList and switches need_core_store between "need" and "not", so all four stay
		// consistent.
		if (!center_flag)
		{
			center_flag = true;
			check_center_store.setChecked(center_flag);
			popOneList.add(popOneArr[0]);
			need_core_store = "need";
		}
		else
		{
			need_core_store = "not";
			center_flag = false;
			check_center_store.setChecked(center_flag);
			popOneList.remove(popOneArr[0]);
		}
	}

	private void setPre()
	{
		// Same toggle pattern as setCenter, for the booking filter driving need_book.
		if (!pre_flag)
		{
			pre_flag = true;
			check_pre_store.setChecked(pre_flag);
			popOneList.add(popOneArr[1]);
			need_book = "need";
		}
		else
		{
			pre_flag = false;
			check_pre_store.setChecked(pre_flag);
			popOneList.remove(popOneArr[1]);
			need_book = "not";
		}
	}

	/** 初始化界面 */
	public void initView()
	{
		map_layout = store_view.findViewById(R.id.map_layout);

		search_view = store_view.findViewById(R.id.search_view);
		map_layout.setOnClickListener(this);
		search_view.setOnClickListener(this);

		ed_store_search = (EditText) store_view.findViewById(R.id.ed_store_search);
		ed_store_search.addTextChangedListener(watcher);

		search_item_one_view = store_view.findViewById(R.id.search_item_one_view);
		search_item_two_view = store_view.findViewById(R.id.search_item_two_view);
		line_search = store_view.findViewById(R.id.line_search);
		menu_searche_view = store_view.findViewById(R.id.menu_searche_view);
		all_search_view = store_view.findViewById(R.id.all_search_view);
		search_item_one_view.setOnClickListener(this);
		search_item_two_view.setOnClickListener(this);

		tv_item_one = (TextView) store_view.findViewById(R.id.tv_item_one);
		drawable_down = getResources().getDrawable(R.drawable.search_arrow_down);
		// setCompoundDrawables draws nothing without bounds, so both arrows get an explicit
		// rectangle from 5 px to 18 dp on each axis.
		drawable_down.setBounds(5, 0, dp2px(getActivity(), 18), dp2px(getActivity(), 18));
		drawable_up = getResources().getDrawable(R.drawable.search_arrow_up);
		drawable_up.setBounds(5, 0, dp2px(getActivity(), 18), dp2px(getActivity(), 18));
		tv_item_one.setCompoundDrawables(null, null, drawable_down, null);

		tv_item_two = (TextView) store_view.findViewById(R.id.tv_item_two);
		tv_condition_round = (TextView) store_view.findViewById(R.id.tv_condition_round);
		tv_item_two.setCompoundDrawables(null, null, drawable_down, null);

		list_item_two = new ArrayList<String>();
		list_item_two.add("离我最近");
		list_item_two.add("价格最低");
		infoManager = new EmptyInfoManager(store_view, this);

		x_list = (XListView) store_view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a response returns a full page.
		x_list.setPullLoadEnable(false);

		adapter = new Adapter();
		x_list.setAdapter(adapter);

		// An empty city code is replaced by "010" when the request is built in getMore.
		city_code = StringDataManager.getInstance().getCityCode();

		// Coordinates default to 0 when the host intent lacks them; a non-positive latitude or
		// longitude is treated as no location throughout this class.
		lat = getActivity().getIntent().getDoubleExtra("lat", 0);
		lng = getActivity().getIntent().getDoubleExtra("lng", 0);

		// 注册广播接收经纬度
		registerMessageReceiver();
		myLocationManager = MyLocationManager.getInstance();
		myLocationManager.setOnLocationSucessListener(this);
		// Location is only started when the intent gave no usable coordinates; otherwise the first
		// load waits for a broadcast or a search.
		if (lat <= 0 || lng <= 0)
		{
			myLocationManager.activate();
		}
	}

	private View menu_searche_view;

	/** 排序popupWindow */
	private void showPopWindowTwo(View view)
	{
		// The arrow flips up while the popup is open; poponDismissListener turns it back down.
		tv_item_two.setCompoundDrawables(null, null, drawable_up, null);
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.search_today_prefefential_two_view, null);
		ListView lv_search_pop_two = (ListView) contentView.findViewById(R.id.lv_search_pop_two);
		lv_search_pop_two.setDivider(null);
		adapterThree = new SearchAdapterThree();
		lv_search_pop_two.setAdapter(adapterThree);
		adapterThree.updateListView(list_item_two);
		// Height is 38 dp per sort option, so the two options give a 76 dp popup.
		popupWindow_two = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, dp2px(getActivity(),
				list_item_two.size() * 38));

		// Focusable-in-touch-mode lets the content view receive key events, so the back key closes
		// the popup instead of reaching the activity.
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

		// 设置允许在外点击消失
		popupWindow_two.setOutsideTouchable(true);
		all_search_view.setVisibility(View.VISIBLE);
		popupWindow_two.setOnDismissListener(new poponDismissListener());
		popupWindow_two.showAsDropDown(view);
	}

	/**
	 * 筛选popupwindow
	 */
	private void showPopupWindow(View view)
	{
		tv_item_one.setCompoundDrawables(null, null, drawable_up, null);
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.ambitus_list_store_view_pop_one, null);
		// The popup views are inflated again on every open, so these fields always point at the
		// current popup; onClick's reset and done branches rely on this.
		center_store_layout = contentView.findViewById(R.id.center_store_layout);
		pre_store_layout = contentView.findViewById(R.id.pre_store_layout);
		check_center_store = (CheckBox) contentView.findViewById(R.id.check_center_store);
		check_pre_store = (CheckBox) contentView.findViewById(R.id.check_pre_store);
		tv_reset = (TextView) contentView.findViewById(R.id.tv_reset);
		tv_gone = (TextView) contentView.findViewById(R.id.tv_gone);
		center_store_layout.setOnClickListener(this);
		pre_store_layout.setOnClickListener(this);
		check_center_store.setOnClickListener(this);
		check_pre_store.setOnClickListener(this);
		tv_reset.setOnClickListener(this);
		tv_gone.setOnClickListener(this);
		popupWindow_one = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, dp2px(getActivity(), 129));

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
		// New checkboxes start unchecked, so the saved filter parameters restore their checked
		// state.
		if (need_core_store.equals("need"))
		{
			check_center_store.setChecked(true);
		}
		if (need_book.equals("need"))
		{
			check_pre_store.setChecked(true);
		}
		popupWindow_one.setBackgroundDrawable(getResources().getDrawable(R.drawable.test2));
		popupWindow_one.setFocusable(true);

		// 设置允许在外点击消失
		popupWindow_one.setOutsideTouchable(true);
		// all_search_view is shown while a popup is open and hidden again by poponDismissListener.
		all_search_view.setVisibility(View.VISIBLE);
		popupWindow_one.setOnDismissListener(new poponDismissListener());
		popupWindow_one.showAsDropDown(view);
	}

	/**
	 * Converts dp to pixels using densityDpi/160 and rounds by adding 0.5 before truncating, e.g.
	 * 18 dp at 480 dpi gives 18*3+0.5 = 54.5, cast to 54.
	 */
	public static int dp2px(Context c, float dp)
	{
		return (int) (dp * ((float) c.getResources().getDisplayMetrics().densityDpi / 160) + 0.5f);
	}

	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha)
	{
		// Changes the whole activity window's alpha; values run from 0.0 (transparent) to 1.0
		// (opaque).
		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getActivity().getWindow().setAttributes(lp);
	}

	private void initData()
	{
		// Starts a fresh query: the list is cleared and page reset to 1 before the request, so new
		// results never mix with old ones.
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore();
	}

	/** 获得更多商户信息返回 */
	private void getMore()
	{
		// page is always one ahead of the page being fetched: after a reset to 1 this makes it 2
		// and sends "1"; the next load-more makes it 3 and sends "2".
		page++;
		int type = ZwyDefine.STORE_GET_LIST_API;
		String url = ZwyDefine.getUrl(type);

		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("key", key);
		if (TextUtils.isEmpty(city_code))
		{
			dataMap.put("city_code", "010");
		}
		else
		{
			dataMap.put("city_code", city_code);
		}

		dataMap.put("order_type", order_type);
		dataMap.put("need_core_store", need_core_store);
		dataMap.put("need_book", need_book);
		dataMap.put("lat", lat + "");
		dataMap.put("lng", lng + "");
		dataMap.put("page", page - 1 + "");
		dataMap.put("per_page", per_page + "");
		// The response arrives in onConectOver with the same type, which is how it is matched to
		// this request.
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	/** 检测显示空页面 */
	private void refreshEmptyView(NetDataDecode decode)
	{
		// The empty view is shown only when no rows are held; the message depends on whether the
		// last request succeeded, and only the failure case passes true as the third argument.
		if (dataList.size() == 0)
		{
			// 显示数据为空view
			if (decode.isLoadOk())
			{
				infoManager.showView(true, "您的周边空空如也，我们会尽快增加洗车行", false);
			}
			else
			{
				infoManager.showView(true, "连接服务器失败！", true);
			}
		}
		else
		{
			infoManager.showView(false, null, false);
		}
	}

	/** 刷新失败或者重试的事件 */
	private void refreshData()
	{
		// Same reset as initData; it is the retry path from refresh_image.
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh()
	{
		// Pull-to-refresh reset; unlike initData and refreshData it does not call
		// infoManager.start().
		dataList.clear();
		page = 1;
		getMore();
	}

	@Override
	public void onLoadMore()
	{
		getMore();
	}

	/** 定位成功回调 */
	@Override
	public void onLocationChanged(AMapLocation aLocation)
	{
		// Only the first usable fix is taken: once lat and lng are positive later updates are
		// ignored. Clearing receiver_flag keeps a later broadcast from starting a second load, and
		// location stops after loading.
		if (lat <= 0 || lng <= 0)
		{
			lat = aLocation.getLatitude();
			lng = aLocation.getLongitude();
			receiver_flag = false;
			initData();
			myLocationManager.deactivate();
		}
	}

	/** 商户列表请求返回 */
	@Override
	public void onConectOver(NetDataDecode decode, int type)
	{
		// Responses for other request types are ignored.
		if (type == ZwyDefine.STORE_GET_LIST_API)
		{
			// Both list indicators and the info manager are stopped first, whatever the outcome.
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (decode.isLoadOk())
			{
				List<CommonDataInfo> resultList = decode.getList();
				if (null != resultList && resultList.size() > 0)
				{
					dataList.addAll(resultList);
					// A short page means the end was reached, e.g. 7 rows with per_page 10
					// disables pull-to-load, while exactly 10 enables it.
					if (resultList.size() < per_page)
					{
						x_list.setPullLoadEnable(false);
					}
					else
					{
						x_list.setPullLoadEnable(true);
					}
				}
				else
				{
					x_list.setPullLoadEnable(false);
				}
			}
			else
			{
				// On failure page steps back so the next load-more asks for the same page again,
				// e.g. from 3 back to 2, which sends "2" again.
				page--;
			}
			refreshEmptyView(decode);
			// The adapter receives a copy of dataList on every response, including failures, so
			// the list view always matches dataList after a request ends.
			adapter.updateListView(dataList);
		}
	}

	class Adapter extends BaseAdapter
	{

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * Copies the given rows into its own list, so later clearing of dataList does not change
		 * what is displayed until the next update; null leaves the list empty.
		 */
		public void updateListView(List<CommonDataInfo> list)
		{
			this.list.clear();
			if (null != list)
			{
				this.list.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent)
		{
			final Holder holder;
			// Holder pattern: views are looked up once per inflated row and reused through the tag
			// on recycled rows.
			if (view == null)
			{
				holder = new Holder();
				view = View.inflate(getActivity(), R.layout.ambitus_list_item_view, null);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.seven_half_discount = (ImageView) view.findViewById(R.id.seven_half_discount);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.address = (TextView) view.findViewById(R.id.address);
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.distance = (TextView) view.findViewById(R.id.distance);
				holder.click_view = (LinearLayout) view.findViewById(R.id.click_view_ambi);
				holder.unable_icon = view.findViewById(R.id.unable_icon);
				holder.preferential_view = (ImageView) view.findViewById(R.id.preferential_view);
				holder.img_order = (ImageView) view.findViewById(R.id.img_order);
				view.setTag(holder);
			}
			else
			{
				holder = (Holder) view.getTag();
			}
			holder.click_view.setTag(position);
			final CommonDataInfo dataInfo = list.get(postion);

			final String bespeak = dataInfo.getString("bespeak");

			final String store_id = dataInfo.getString("store_id");
			final String store_name = dataInfo.getString("name");
			String img = dataInfo.getString("img");
			String address = dataInfo.getString("address");
			final String level = dataInfo.getString("level");
			final String sevenday_active = dataInfo.getString("sevenday_active");
			// The discount badge needs bespeak "1", sevenday_active "1" and level "2" or "3"
			// together; any other combination hides it.
			if (!TextUtils.isEmpty(bespeak) && bespeak.equals("1") && !TextUtils.isEmpty(sevenday_active)
					&& sevenday_active.equals("1") && !TextUtils.isEmpty(level)
					&& (level.equals("2") || level.equals("3")))
			{
				holder.seven_half_discount.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.seven_half_discount.setVisibility(View.GONE);
			}

			dataInfo.getString("wash_type");
			String standard = dataInfo.getString("standard");
			dataInfo.getString("suv");
			dataInfo.getString("seven");
			String dis = dataInfo.getString("dis");

			String in_service = dataInfo.getString("in_service");

			// Rows without an image URL show the placeholder; otherwise the loader shows the same
			// placeholder while fetching.
			if (TextUtils.isEmpty(img))
			{
				holder.icon.setImageResource(R.drawable.preferenc_list);
			}
			else
			{
				ImageLoaderManager.getInstance().displayImage(img, holder.icon, R.drawable.preferenc_list, 10);
			}
			holder.preferential_view.setVisibility(View.GONE);
			// For a store in service the unavailable icon is hidden and the booking icon follows
			// bespeak ("1" or "0"); any other in_service value shows the unavailable icon and the
			// not-bookable image.
			if ("1".equals(in_service))// 营业
			{
				holder.unable_icon.setVisibility(View.GONE);
				if (!TextUtils.isEmpty(bespeak) && bespeak.equals("1"))
				{
					holder.img_order.setImageDrawable(getResources().getDrawable(R.drawable.oder_true));
				}
				else if (!TextUtils.isEmpty(bespeak) && bespeak.equals("0"))
				{
					holder.img_order.setImageDrawable(getResources().getDrawable(R.drawable.oder_false));
				}
			}
			else
			// 未营业
			{
				holder.img_order.setImageDrawable(getResources().getDrawable(R.drawable.oder_false));
				holder.unable_icon.setVisibility(View.VISIBLE);
				holder.preferential_view.setVisibility(View.GONE);
			}
			holder.title.setText(store_name);
			holder.address.setText(address);
			// The raw "dis" value is formatted for display by LocationManager.getDistance.
			holder.distance.setText(LocationManager.getDistance(dis));// 距离
			holder.price.setText(standard);

			// The detail screen gets the values captured for this row, with coupon_id and
			// coupon_type fixed at "0".
			holder.click_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pp = Integer.parseInt(v.getTag() + "");
					CommonDataInfo info = list.get(pp);
					Intent intent = new Intent();
					intent.setClass(getActivity(), CarWashDetailNewTwoActivity.class);
					intent.putExtra("store_id", store_id);
					intent.putExtra("intent_bespeak", bespeak);
					intent.putExtra("store_name", store_name);
					intent.putExtra("sevenday_active", sevenday_active);
					intent.putExtra("coupon_id", "0");
					intent.putExtra("coupon_type", "0");
					startActivity(intent);
				}
			});

			return view;
		}

		class Holder
		{
			public ImageView seven_half_discount;
			public TextView price;
			public TextView distance;
			public LinearLayout click_view;
			public TextView address;
			public View unable_icon;
			public ImageView preferential_view;

			public TextView title;
			public ImageView icon;
			private ImageView img_order;
		}

	}

	/**
	 * 自定义接收器
	 * 
	 */
	public class MessageReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the home-page location action is handled; each coordinate is updated only when
			// its extra is non-empty.
			if ("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction()))
			{
				if (!TextUtils.isEmpty(intent.getStringExtra("lat")))
				{
					lat = Double.parseDouble(intent.getStringExtra("lat"));
				}
				if (!TextUtils.isEmpty(intent.getStringExtra("lng")))
				{
					lng = Double.parseDouble(intent.getStringExtra("lng"));
				}
				store_type = "2";
				// Only the first broadcast can start a load, and only if both coordinates are
				// positive; receiver_flag is cleared either way, so later broadcasts just update
				// lat and lng.
				if (receiver_flag)
				{
					receiver_flag = false;
					if (lat <= 0 || lng <= 0)
					{

					}
					else
					{
						initData();
					}
				}
			}
		}
	}

	/** 注册广播接收经纬度 */
	public void registerMessageReceiver()
	{
		mReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority 1000 and the sender permission argument limit which broadcasts this receiver
		// gets and in what order.
		filter.setPriority(1000);
		filter.addAction("HOMEPAGE_LOCATION_ACTICON");
		getActivity().registerReceiver(mReceiver, filter, MainActivityNew.LOCATION_PERMISSION, null);
	}

	/** 排序Adapter */
	class SearchAdapterThree extends BaseAdapter
	{
		List<String> list_item_two = new ArrayList<String>();

		/**
		 * Keeps the caller's list by reference rather than copying it.
		 */
		public void updateListView(List<String> list_item_two)
		{
			this.list_item_two = list_item_two;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return list_item_two.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list_item_two.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder mHolder;
			if (convertView == null)
			{
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.search_today_prefefential_two_view_item, null);
				mHolder.click_view_search_item = convertView.findViewById(R.id.click_view_search_item);
				mHolder.tv_search_item = (TextView) convertView.findViewById(R.id.tv_search_item);
				convertView.setTag(mHolder);
			}
			else
			{
				mHolder = (ViewHolder) convertView.getTag();
			}

			mHolder.tv_search_item.setText(list_item_two.get(position));
			mHolder.click_view_search_item.setTag(position);
			mHolder.click_view_search_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row position comes from the tag set in getView; choosing an option
					// updates the label, maps it to order_type "dis" or "standard", closes the
					// popup and reloads from page 1.
					int position = (Integer) v.getTag();
					String content = list_item_two.get(position);
					tv_item_two.setText(content);
					if (content.equals("离我最近"))
					{
						order_type = "dis";
					}
					else if (content.equals("价格最低"))
					{
						order_type = "standard";
					}
					popupWindow_two.dismiss();
					// 搜索列表刷新数据
					initData();
				}
			});
			return convertView;
		}

		class ViewHolder
		{
			TextView tv_search_item;
			View click_view_search_item;
		}

	}

	/**
	 * Shared by both popups: on any dismissal it hides the overlay and sets both arrows back to
	 * the down drawable.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener
	{
		@Override
		public void onDismiss()
		{
			all_search_view.setVisibility(View.GONE);
			tv_item_one.setCompoundDrawables(null, null, drawable_down, null);
			tv_item_two.setCompoundDrawables(null, null, drawable_down, null);
		}
	}

}
