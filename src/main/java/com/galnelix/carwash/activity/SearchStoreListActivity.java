/*
 * Shows a paged list of stores from the store-list API, searched by keyword, city code, current
 * coordinates and the user's filter and sort choices. initView wires the views, reads the search
 * text and coordinates from the launching intent, registers a location broadcast receiver and
 * starts location updates when no positive coordinates were passed. The first location, from
 * either the broadcast or onLocationChanged, triggers initData. initData, refreshData and
 * onRefresh reset paging and call getMore, whose result is merged in onConectOver and pushed to
 * the list adapter. Two popups edit need_core_store, need_book and order_type, which getMore reads
 * on the next request.
 */
package com.galnelix.carwash.activity;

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
import com.galnelix.carwash.newFrame.MainActivityNew;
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
 * 搜索商户
 */
public class SearchStoreListActivity extends SuperActivity implements
		XListView.IXListViewListener, MyLocationManager.OnLocationSucessListener
{

	/**
	 * Pull-to-refresh list; pull-to-load stays off until a response returns a full page of
	 * per_page items.
	 */
	XListView x_list;
	Adapter adapter;
	/**
	 * Accumulates every page loaded since the last reset; the adapter copies it into its own list
	 * on each update.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	EmptyInfoManager infoManager;
	/**
	 * Request code passed when opening the map screen from map_layout.
	 */
	private static final int AMBITUS_LIST = 32896;
	String content;
	private EditText ed_store_search;
	private View map_layout, search_view;
	private View search_item_one_view, search_item_two_view, line_search,
			menu_searche_view, all_search_view;
	private TextView tv_item_one, tv_item_two, tv_condition_round;
	private View center_store_layout, pre_store_layout;
	private CheckBox check_center_store, check_pre_store;
	private TextView tv_reset, tv_gone;
	private List<String> list_item_two;
	/**
	 * Mirror the two filter check boxes; setCenter and setPre toggle them and tv_reset clears
	 * both.
	 */
	private boolean center_flag, pre_flag;
	Drawable drawable_down, drawable_up;
	/** 品字形结构——条件选择 */
	PopupWindow popupWindow_one, popupWindow_two;
	/**
	 * Labels of the chosen filters in the order they were picked; its size becomes the badge count
	 * on confirm.
	 */
	private List<String> popOneList = new ArrayList<String>();
	private String[] popOneArr = {"核心商户","支持预约"};
	/**
	 * Rebuilt on confirm by joining popOneList, or set to "全部" when nothing is chosen; in this
	 * class it is only written to the log.
	 */
	private String popOneCondition = "";
	private int position;
	/**
	 * Either "dis" or "standard", chosen in the sort popup and sent as order_type.
	 */
	String order_type = "dis"; // 排序方式
	/**
	 * Either "need" or "not"; flipped by setCenter and sent as need_core_store.
	 */
	String need_core_store = "not"; // 是否需要核心商户
	/**
	 * Kept in step with the search box by watcher, so it always holds trimmed text.
	 */
	String key = ""; // 查询关键字
	double lat, lng;
	MyLocationManager myLocationManager;
	/**
	 * Runs one ahead of the page sent: initData sets 1, getMore raises it to 2 and sends "1"; the
	 * next load-more sends "2".
	 */
	int page;
	private MessageReceiver mReceiver;
	/**
	 * Stays true until the first location arrives by broadcast or by onLocationChanged; after that
	 * the broadcast no longer triggers a load.
	 */
	private boolean receiver_flag = true;

	// 搜索框输入监听
	TextWatcher watcher = new TextWatcher()
	{

		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{

		}

		public void afterTextChanged(Editable s)
		{
			// Trimming means text of only spaces leaves key empty, so a tap on search_view shows
			// the prompt toast instead of searching.
			key = ed_store_search.getText().toString().trim();

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ambitus_list_store_view);
		ZwyContextKeeper.addActivity(this);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		MyLocationManager.getInstance().activate();
		// Once a first location has been used, the receiver is unregistered on the next resume and
		// nulled so that onDestroy does not unregister it a second time.
		if (!receiver_flag)
		{
			if (mReceiver != null)
			{
				unregisterReceiver(mReceiver);
				mReceiver = null;
			}
		}
		ZwyCommon.hideInputMethod(SearchStoreListActivity.this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Relies on initView having set myLocationManager; it is the same singleton that onResume
		// activates.
		myLocationManager.deactivate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		MyLocationManager.getInstance().removeOnLocationSucessListener(this);
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void initTitle()
	{
	}

	@Override
	public void initView()
	{
		// 获取搜索内容
		content = getIntent().getStringExtra("content");
		// 初始化视图
		map_layout = findViewById(R.id.map_layout);
		search_view = findViewById(R.id.search_view);
		map_layout.setOnClickListener(this);
		search_view.setOnClickListener(this);
		ed_store_search = (EditText) findViewById(R.id.ed_store_search);
		ed_store_search.addTextChangedListener(watcher);
		// The watcher is attached before setText, so the prefilled text is copied into key at
		// once.
		ed_store_search.setText(content);
		search_item_one_view = findViewById(R.id.search_item_one_view);
		search_item_two_view = findViewById(R.id.search_item_two_view);
		line_search = findViewById(R.id.line_search);
		menu_searche_view = findViewById(R.id.menu_searche_view);
		all_search_view = findViewById(R.id.all_search_view);
		search_item_one_view.setOnClickListener(this);
		search_item_two_view.setOnClickListener(this);
		tv_item_one = (TextView) findViewById(R.id.tv_item_one);
		drawable_down = getResources().getDrawable(R.drawable.search_arrow_down);
		// Arrow icons are drawn 18dp square, inset 5px from the left, so both popups can swap them
		// without resizing the label.
		drawable_down.setBounds(5, 0, dp2px(this, 18), dp2px(this, 18));
		drawable_up = getResources().getDrawable(R.drawable.search_arrow_up);
		drawable_up.setBounds(5, 0, dp2px(this, 18), dp2px(this, 18));
		tv_item_one.setCompoundDrawables(null, null, drawable_down, null);
		tv_item_two = (TextView) findViewById(R.id.tv_item_two);
		tv_condition_round = (TextView) findViewById(R.id.tv_condition_round);
		tv_item_two.setCompoundDrawables(null, null, drawable_down, null);

		list_item_two = new ArrayList<String>();
		list_item_two.add("离我最近");
		list_item_two.add("价格最低");

		// 商户列表数据处理
		infoManager = new EmptyInfoManager(this, this);
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
		// When this is empty, getMore sends "010" instead.
		city_code = StringDataManager.getInstance().getCityCode();
		// 获取经纬度
		lat = getIntent().getDoubleExtra("lat", 0.0);
		lng = getIntent().getDoubleExtra("lng", 0.0);
		// 注册广播
		registerMessageReceiver();
		myLocationManager = MyLocationManager.getInstance();
		myLocationManager.setOnLocationSucessListener(this);
		// Only coordinates that are both above zero count as known; otherwise location updates
		// start and onLocationChanged fills them in.
		if (!(lat > 0 && lng > 0))
		{
			myLocationManager.activate();
		}

	}

	/** 弹出popuwindow，条件选择 */
	private void showPopupWindow(View view)
	{
		// The arrow points up while the popup is open; poponDismissListener turns it back down.
		tv_item_one.setCompoundDrawables(null, null, drawable_up, null);

		View contentView = LayoutInflater.from(this).inflate(
				R.layout.ambitus_list_store_view_pop_one, null);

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

		// The popup is built anew on each open, and fixed at 129dp high.
		popupWindow_one = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				dp2px(this, 129));
		// Focusable in touch mode so the key listener gets the back key and can close the popup.
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					popupWindow_one.dismiss();
					return true;
				}
				return false;
			}
		});
		
		// Check boxes are restored from the request values, so choices made before survive
		// reopening the popup.
		if (need_core_store.equals("need"))
		{
			check_center_store.setChecked(true);
		}
		if(need_book.equals("need"))
		{
			check_pre_store.setChecked(true);
		}
		
		popupWindow_one.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.test2));
		popupWindow_one.setFocusable(true);
		popupWindow_one.setOutsideTouchable(true);
		// Overlay is shown while either popup is open and hidden again by the dismiss listener.
		all_search_view.setVisibility(View.VISIBLE);
		// 设置监听pop消失状态
		popupWindow_one
				.setOnDismissListener(new SearchStoreListActivity.poponDismissListener());
		popupWindow_one.showAsDropDown(view);

	}

	/**
	 * Either "need" or "not"; flipped by setPre and sent as need_book.
	 */
	String need_book = "not";
	@Override
	public void onClick(View view)
	{
		ZwyCommon.hideInputMethod(SearchStoreListActivity.this);
		int id = view.getId();
		switch (id)
		{
		// Opens the map screen with the current coordinates, position and store_type, under
		// request code AMBITUS_LIST.
		case R.id.map_layout:
			Intent intent = new Intent();
			intent.setClass(SearchStoreListActivity.this, AmbitusActivity.class);
			intent.putExtra("lat", lat);
			intent.putExtra("lng", lng);
			intent.putExtra("position", position);
			intent.putExtra("store_type", store_type);
			startActivityForResult(intent, AMBITUS_LIST);
			break;
		case R.id.search_view:
			// An empty keyword stops the search and prompts for a store name.
			if (!TextUtils.isEmpty(key))
			{
				initData();
			} else
			{
				ZwyCommon.showShortToast("请输入商户名称");
			}
			break;
		case R.id.search_item_one_view:
			showPopupWindow(line_search);
			break;
		case R.id.search_item_two_view:
			showPopWindowTwo(line_search);
			break;

		// Row and check box both go through setCenter, which sets the box from center_flag, so a
		// tap on the box itself ends in the same state.
		case R.id.center_store_layout:
			setCenter();
			break;
			
		case R.id.check_center_store:
			setCenter();
			break;
			
		case R.id.pre_store_layout:
			setPre();
			break;
			
		case R.id.check_pre_store:
			setPre();
			break;
			
		// Reset clears the filters but neither closes the popup nor reloads; the query only
		// changes when tv_gone confirms.
		case R.id.tv_reset:
			need_book = "not";
			need_core_store = "not";
			popOneList.clear();
			center_flag = false;
			pre_flag = false;
			check_center_store.setChecked(false);
			check_pre_store.setChecked(false);
			break;
			
		// Confirm shows the number of chosen filters on the badge, closes the popup and reloads
		// from page one; with both picked the badge reads "2".
		case R.id.tv_gone:
			popOneCondition = "";
			int size = popOneList.size();
			if (size > 0)
			{
				tv_condition_round.setVisibility(View.VISIBLE);
				tv_condition_round.setText(size + "");

				for (int i = 0; i < popOneList.size(); i++)
				{
					popOneCondition += popOneList.get(i);
					ZwyLog.i("test", "popOneList.get("+i+")="+popOneList.get(i));
				}
			} else
			{
				tv_condition_round.setVisibility(View.GONE);
				popOneCondition = "全部";
			}

			ZwyLog.i("test", "popOneCondition=" + popOneCondition);
			ZwyLog.i("test", "popOneList.size()=" + popOneList.size());
			popupWindow_one.dismiss();
			initData();
			break;
			
		// Reloads from the first page with the current filters.
		case R.id.refresh_image:
			refreshData();

			break;
		}

	}
	
	/**
	 * Toggles the core-store filter, keeping the flag, check box, label list and request value in
	 * step.
	 */
	private void setCenter()
	{
		if (!center_flag)
		{
			center_flag = true;
			check_center_store.setChecked(true);
			popOneList.add(popOneArr[0]);
			need_core_store = "need";
		} else
		{
			need_core_store = "not";
			center_flag = false;
			check_center_store.setChecked(false);
			// Removes the label by equality, so only that filter's label leaves the list.
			popOneList.remove(popOneArr[0]);
		}
	}
	
	private void setPre()
	{
		if (!pre_flag)
		{
			pre_flag = true;
			check_pre_store.setChecked(true);
			popOneList.add(popOneArr[1]);
			need_book = "need";
		} else
		{
			pre_flag = false;
			check_pre_store.setChecked(false);
			popOneList.remove(popOneArr[1]);
			need_book = "not";
		}
	}

	/** 弹出popuwindow，排序选择 */
	private void showPopWindowTwo(View view)
	{

		tv_item_two.setCompoundDrawables(null, null, drawable_up, null);

		View contentView = LayoutInflater.from(this).inflate(
				R.layout.search_today_prefefential_two_view, null);
		ListView lv_search_pop_two = (ListView) contentView.findViewById(R.id.lv_search_pop_two);
		lv_search_pop_two.setDivider(null);
		// A new adapter is made on each open; it shares list_item_two rather than copying it.
		adapterThree = new SearchAdapterThree();
		lv_search_pop_two.setAdapter(adapterThree);
		adapterThree.updateListView(list_item_two);
		// Height is 38dp per option, so the two options give 76dp before conversion to pixels.
		popupWindow_two = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT,
				dp2px(this, list_item_two.size() * 38));
		contentView.setFocusableInTouchMode(true);
		contentView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					popupWindow_two.dismiss();
					return true;
				}
				return false;
			}
		});

		popupWindow_two.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.test2));
		popupWindow_two.setFocusable(true);
		popupWindow_two.setOutsideTouchable(true);
		all_search_view.setVisibility(View.VISIBLE);
		popupWindow_two
				.setOnDismissListener(new SearchStoreListActivity.poponDismissListener());
		popupWindow_two.showAsDropDown(view);
	}

	private SearchAdapterThree adapterThree;

	class SearchAdapterThree extends BaseAdapter
	{
		List<String> list_item_two = new ArrayList<String>();

		public void updateListView(List<String> list_item_two)
		{
			// Keeps the caller's list itself, not a copy.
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
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder mHolder;
			if (convertView == null)
			{
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(SearchStoreListActivity.this)
						.inflate(
								R.layout.search_today_prefefential_two_view_item,
								null);
				mHolder.click_view_search_item = convertView.findViewById(R.id.click_view_search_item);
				mHolder.tv_search_item = (TextView) convertView.findViewById(R.id.tv_search_item);
				convertView.setTag(mHolder);

			} else
			{
				mHolder = (ViewHolder) convertView.getTag();
			}

			String item = list_item_two.get(position);
			mHolder.tv_search_item.setText(item);
			// The row's position is stored on the view and read back on click, because recycled
			// rows are reused for other positions.
			mHolder.click_view_search_item.setTag(position);

			mHolder.click_view_search_item
					.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							int position = (Integer) v.getTag();
							String content = list_item_two.get(position);
							tv_item_two.setText(content);
							// Maps the label to the server sort key; any other label leaves
							// order_type as it was.
							if (content.equals("离我最近"))
							{
								order_type = "dis";
							} else if (content.equals("价格最低"))
							{
								order_type = "standard";
							}
							popupWindow_two.dismiss();
							// A new sort choice reloads from page one.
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

	/** 设置弹出pop的背景window属性 */
	public void backgroundAlpha(float bgAlpha)
	{
		// Changes the alpha of this activity's whole window.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 1.0为完全不透明,值一定设为float。
		getWindow().setAttributes(lp);
	}

	class poponDismissListener implements PopupWindow.OnDismissListener
	{

		@Override
		public void onDismiss()
		{
			// Any popup closing hides the overlay and resets both arrows, whichever popup was
			// open.
			all_search_view.setVisibility(View.GONE);
			tv_item_one.setCompoundDrawables(null, null, drawable_down, null);
			tv_item_two.setCompoundDrawables(null, null, drawable_down, null);

		}
	}

	/** dp转px */
	public static int dp2px(Context context, float dpValue)
	{
		// densityDpi over 160 gives the dp scale, and adding 0.5 rounds: at 480 dpi, 18dp gives 18
		// * 3 + 0.5 = 54.5, which truncates to 54px.
		final float scale = context.getResources().getDisplayMetrics().densityDpi;
		return (int) (dpValue * (scale / 160) + 0.5f);
	}

	class Adapter extends BaseAdapter
	{

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> list)
		{
			// Copies the given list into this one; null leaves the adapter empty.
			this.list.clear();
			if (list != null)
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
		public Object getItem(int index)
		{
			return list.get(index);
		}

		@Override
		public long getItemId(int index)
		{
			return index;
		}

		@Override
		public View getView(int postion, View view, ViewGroup arg2)
		{

			Holder holder;
			if (view == null)
			{
				holder = new Holder();
				view = View.inflate(SearchStoreListActivity.this,
						R.layout.ambitus_list_item_view, null);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.seven_half_discount = (ImageView) view
						.findViewById(R.id.seven_half_discount);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.address = (TextView) view.findViewById(R.id.address);
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.distance = (TextView) view.findViewById(R.id.distance);
				holder.click_view = (LinearLayout) view
						.findViewById(R.id.click_view_ambi);
				holder.unable_icon = view.findViewById(R.id.unable_icon);
				holder.preferential_view = (ImageView) view
						.findViewById(R.id.preferential_view);
				holder.img_order = (ImageView) view.findViewById(R.id.img_order);
				view.setTag(holder);
			} else
			{
				holder = (Holder) view.getTag();
			}
			holder.click_view.setTag(position);

			// Row data is read by the postion argument; the click handler below captures these
			// values for the detail screen.
			final CommonDataInfo data = list.get(postion);
			final String bespeak = data.getString("bespeak");
			final String store_id = data.getString("store_id");
			final String store_name = data.getString("name");
			String img = data.getString("img");
			String address = data.getString("address");
			String level = data.getString("level");
			final String sevenday_active = data.getString("sevenday_active"); // 7.5折特价
			// Discount badge shows only when bespeak and sevenday_active are both "1" and level is
			// "2" or "3".
			if (!TextUtils.isEmpty(bespeak) && bespeak.equals("1")
					&& !TextUtils.isEmpty(sevenday_active)
					&& sevenday_active.equals("1")
					&& !TextUtils.isEmpty(level)
					&& (level.equals("2") || level.equals("3")))
			{
				holder.seven_half_discount.setVisibility(View.VISIBLE);
			} else
			{
				holder.seven_half_discount.setVisibility(View.GONE);
			}
			data.getString("wash_type");
			String standard = data.getString("standard");
			data.getString("suv");
			data.getString("seven");
			String dis = data.getString("dis");
			// 是否在服务中
			String in_service = data.getString("in_service");

			// An empty image URL shows the placeholder; otherwise the loader shows it while the
			// image loads.
			if (TextUtils.isEmpty(img))
			{
				holder.icon.setImageResource(R.drawable.preferenc_list);
			} else
			{
				ImageLoaderManager.getInstance().displayImage(img, holder.icon,
						R.drawable.preferenc_list, 10);
			}
			holder.preferential_view.setVisibility(View.GONE);
			// Only in_service "1" hides the unable icon and picks the order icon from bespeak; any
			// other value shows the unable icon and the false order icon.
			if ("1".equals(in_service))
			{
				holder.unable_icon.setVisibility(View.GONE);

				if (!TextUtils.isEmpty(bespeak) && bespeak.equals("1"))
				{
					holder.img_order.setImageDrawable(getResources().getDrawable(
									R.drawable.oder_true));
				} else if (!TextUtils.isEmpty(bespeak) && bespeak.equals("0"))
				{
					holder.img_order.setImageDrawable(getResources().getDrawable(
									R.drawable.oder_false));
				}

			} else
			{
				holder.img_order.setImageDrawable(getResources().getDrawable(
								R.drawable.oder_false));
				holder.unable_icon.setVisibility(View.VISIBLE);
				holder.preferential_view.setVisibility(View.GONE);
			}
			holder.title.setText(store_name);
			holder.address.setText(address);
			// Distance text is formatted from the raw "dis" value by LocationManager.getDistance.
			holder.distance.setText(LocationManager.getDistance(dis));
			holder.price.setText(standard);

			holder.click_view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					int pp = Integer.parseInt(view.getTag().toString());
					CommonDataInfo info = list.get(pp);
					Intent intent = new Intent();
					intent.setClass(SearchStoreListActivity.this, CarWashDetailNewTwoActivity.class);
					intent.putExtra("store_id", store_id);
					intent.putExtra("intent_bespeak", bespeak);
					intent.putExtra("store_name", store_name);
					intent.putExtra("sevenday_active", sevenday_active);
					// The detail screen always gets coupon id and type "0" from this list.
					intent.putExtra("coupon_id", "0");
					intent.putExtra("coupon_type", "0");
					startActivity(intent);
				}
			});
			return view;
		}

		class Holder
		{
			public LinearLayout click_view;
			public ImageView icon;
			public ImageView seven_half_discount;
			public TextView title;
			public TextView address;
			public TextView price;
			public TextView distance;
			public View unable_icon;
			public ImageView preferential_view;
			private ImageView img_order;
		}
	}

	String city_code;

	private void initData()
	{
		// Shows the loading state, then restarts paging at page one with an empty list.
		infoManager.start();
		page = 1;
		dataList.clear();
		getMore();
	}

	private void getMore()
	{
		page++;
		// 商户搜索列表接口
		int type = ZwyDefine.STORE_GET_LIST_API;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("key", key);
		if (TextUtils.isEmpty(city_code))
		{
			// Fallback city code used when none is stored.
			dataMap.put("city_code", "010");
		} else
		{
			dataMap.put("city_code", city_code);
		}
		dataMap.put("order_type", order_type);
		dataMap.put("need_core_store", need_core_store);
		dataMap.put("need_book", need_book);
		dataMap.put("lat", lat + "");
		dataMap.put("lng", lng + "");
		// Sends the page before the increment above.
		dataMap.put("page", (page - 1) + "");
		dataMap.put("per_page", per_page + "");
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	private void refreshEmptyView(NetDataDecode decode)
	{
		// An empty list shows a no-stores message after a successful load, or a connection error
		// with its extra flag on after a failed one.
		if (dataList.size() == 0)
		{
			if (decode.isLoadOk())
			{
				infoManager.showView(true, "您的周边空空如也，我们会尽快增加洗车行", false);
			} else
			{
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else
		{
			infoManager.showView(false, null, false);
		}
	}

	int per_page = 10;
	boolean isLoading = false;

	/**
	 * Same steps as initData in a different order; both leave page at 2 once getMore has sent page
	 * 1.
	 */
	private void refreshData()
	{
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type)
	{
		// Results for other request types are ignored here.
		if (type == ZwyDefine.STORE_GET_LIST_API)
		{
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (decode.isLoadOk())
			{
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0)
				{
					dataList.addAll(resultList);
					// A short page means no more data: with per_page 10, 7 results turn
					// pull-to-load off and 10 leave it on.
					if (resultList.size() < per_page)
					{
						x_list.setPullLoadEnable(false);
					} else
					{
						x_list.setPullLoadEnable(true);
					}
				} else
				{
					x_list.setPullLoadEnable(false);
				}
			} else
			{
				// On failure page is rolled back so a retry asks for the same page: page 3 after
				// sending "2" returns to 2, and the next getMore sends "2" again.
				page--;
			}
			refreshEmptyView(decode);
			// The list is updated even on failure, so what was loaded before stays shown.
			adapter.updateListView(dataList);
		}
	}

	@Override
	public void onRefresh()
	{
		// Unlike initData, a pull-to-refresh skips infoManager.start and relies on the list's own
		// refresh header.
		dataList.clear();
		page = 1;
		getMore();
	}

	@Override
	public void onLoadMore()
	{
		getMore();
	}

	//广播定位信息更新，界面数据
	public void registerMessageReceiver()
	{
		mReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority, and the permission argument limits senders to apps that hold
		// MainActivityNew.LOCATION_PERMISSION.
		filter.setPriority(1000);
		filter.addAction("HOMEPAGE_LOCATION_ACTICON");
		registerReceiver(mReceiver, filter, MainActivityNew.LOCATION_PERMISSION, null);
	}

	public class MessageReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("HOMEPAGE_LOCATION_ACTICON".equals(intent.getAction()))
			{
				// Each coordinate is replaced only when the extra is non-empty, so a broadcast
				// that lacks one keeps the old value.
				if (!TextUtils.isEmpty(intent.getStringExtra("lat")))
				{
					lat = Double.parseDouble(intent.getStringExtra("lat"));
				}
				if (!TextUtils.isEmpty(intent.getStringExtra("lng")))
				{
					lng = Double.parseDouble(intent.getStringExtra("lng"));
				}
				store_type = "2";
				// Only the first broadcast can load; later ones just update the coordinates used
				// by the next request.
				if(receiver_flag)
				{
					receiver_flag = false;
					// The flag is already cleared, so a first broadcast without positive
					// coordinates starts no load and no later broadcast will.
					if (lat <= 0 || lng <= 0)
					{
						return;
					}
					initData();
					
				}
				
			}
		}
	}
	String store_type = "2";

	@Override
	public void onLocationChanged(AMapLocation aLocation)
	{
		// A fix is used only while no positive coordinates are known; it loads the list, clears
		// receiver_flag so the broadcast won't load again, and stops updates.
		if (lat <= 0 || lng <= 0)
		{
			lat = aLocation.getLatitude();
			lng = aLocation.getLongitude();
			receiver_flag = false;
			initData();
			myLocationManager.deactivate();
		}
	}
	
	List<View> views = new ArrayList<View>();

}
