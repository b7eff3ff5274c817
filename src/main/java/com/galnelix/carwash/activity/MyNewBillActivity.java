/*
 * Shows the user's bills in two tabs, paid and pending payment. Each tab is an XListView with its
 * own adapter, data list, page counter and loading flag. The title bar callback switches tabs and
 * loads a tab the first time it is shown. Pull-to-refresh, load-more and the refresh icon all go
 * through getMore, which posts a page request; onConectOver appends the answer, adjusts paging and
 * ends the loading state. On the paid tab the user ticks rows, whose ids gather in listDelete, and
 * after a confirm dialog those ids are posted joined by commas and the tab reloads.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.PayTitleBarManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.onItemPressed;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.maxwin.view.XListView;

/**
 * Both lists share this listener; onRefresh and onLoadMore act on the tab that position selects,
 * not on the list that raised the event.
 */
public class MyNewBillActivity extends SuperActivity implements
		XListView.IXListViewListener {

	private XListView x_list;
	private XListView x_list_two;
	private RelativeLayout relative_delete;
	private CompletePayAdapter c_adapter;
	private WaitPayAdapter w_adapter;
	PayTitleBarManager mTitleBarManager;
	private EmptyInfoManager infoManager;
	/**
	 * Selected tab: 0 is the paid list (x_list, dataList, page), 1 the pending list (x_list_two,
	 * dataListTwo, pageTwo); most methods branch on it.
	 */
	private int position = 0;
	/**
	 * Next page to request for tab 0. getMore sends it and then increments it, so after a reset
	 * the first request asks for page 0. A failed answer decrements it, so the next request asks
	 * for the same page again.
	 */
	int page;
	/**
	 * Page counter for tab 1. getMore increments it before sending, so after a reset to 0 the
	 * first request asks for page 1.
	 */
	int pageTwo;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	ArrayList<CommonDataInfo> dataListTwo = new ArrayList<CommonDataInfo>();
	/**
	 * A value of 1 means the tab has not been loaded since creation; the tab callback raises it
	 * after the first initData.
	 */
	private int store_type_one = 1;
	private int store_type_two = 1;
	/**
	 * Set in onCreate so that the first onResume skips initData; each later resume reloads the
	 * current tab.
	 */
	boolean myFlag = false;
	List<String> listStr = new ArrayList<String>();
	String str = "";
	String store_type;
	/**
	 * Page size sent with each request. An answer shorter than this is taken as the last page and
	 * turns load-more off.
	 */
	int per_page = 10;
	int per_pageTwo = 10;
	/**
	 * Guard for tab 0. It is true from the moment a list request is sent until its answer reaches
	 * onConectOver, so each tab has at most one list request in flight.
	 */
	boolean isLoading = false;
	boolean isLoadingTwo = false;
	/**
	 * Whether the adapter's first updateListView call has already seeded map.
	 */
	boolean flagP = false;
	/**
	 * Ids of the paid bills whose checkboxes are ticked, held without duplicates; the checkbox
	 * listener keeps it in step.
	 */
	List<String> listDelete = new ArrayList<String>();
	/**
	 * Row index to checked state for the paid list, read each time a row is bound.
	 */
	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	/**
	 * Row index to the checkbox last bound to that row; because views are recycled, one CheckBox
	 * can sit under several keys.
	 */
	Map<Integer, CheckBox> mapC = new HashMap<Integer, CheckBox>();
	/**
	 * Badge with the pending-bill count, hidden until a count other than "0" arrives.
	 */
	private TextView number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynew_billl_list);
		number = (TextView) findViewById(R.id.number);
		number.setVisibility(View.INVISIBLE);
		// Tab switch callback, where aId is the chosen tab. The delete bar is shown first and
		// hidden again for tab 1, so it is visible only on the paid tab.
		mTitleBarManager = new PayTitleBarManager(this, position,
				new onItemPressed() {
					@Override
					public void onItemPressed(int aId) {
						position = aId;
						relative_delete.setVisibility(View.VISIBLE);
						if (aId == 0) {
							x_list.setVisibility(View.VISIBLE);
							x_list_two.setVisibility(View.GONE);
							// load each tab only the first time it is shown
							if (store_type_one == 1) {
								initData();
								store_type_one++;
							}
						} else if (aId == 1) {
							relative_delete.setVisibility(View.GONE);
							x_list.setVisibility(View.GONE);
							x_list_two.setVisibility(View.VISIBLE);
							if (store_type_two == 1) {
								initData();
								store_type_two++;
							}
						}
					}
				});
		((TextView) findViewById(R.id.bill_text)).setText("已支付");
		((TextView) findViewById(R.id.give_text)).setText("待支付");
		myFlag = true;
		ZwyContextKeeper.addActivity(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		// Builds str as each selected id followed by a comma, so ids 5 and 9 give "5,9,"; delete
		// strips the last comma. Nothing is sent until the dialog is confirmed.
		case R.id.delete:
			if (listDelete.size() > 0) {
				str = "";
				for (int i = 0; i < listDelete.size(); i++) {
					str += listDelete.get(i) + ",";
				}
				dialog();
			} else {
				ZwyCommon.showToast("请先选择要删除的账单");
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Posts the selected ids. str must hold at least one id and its trailing comma, which the
	 * delete case in onClick ensures before the dialog opens. The answer comes back to
	 * onConectOver as TRADINGCENTER_DELETE.
	 */
	public void delete() {
		int type = ZwyDefine.TRADINGCENTER_DELETE;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// drop the trailing comma
		dataMap.put("id", str.substring(0, str.length() - 1));
		NetDataDecode.loadDataPost(url, dataMap, type, MyNewBillActivity.this);
	}

	/**
	 * Confirming closes the dialog, shows a wait dialog and calls delete; onConectOver closes the
	 * wait dialog when the answer arrives. Cancel only closes the dialog.
	 */
	private void dialog() {
		final Dialog configDialog = new Dialog(MyNewBillActivity.this,
				R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog
				.findViewById(R.id.dialog_message);

		dialog_title.setText("提示");
		dialog_message.setText("你确定删除吗？");
		TextView sure_text = (TextView) configDialog
				.findViewById(R.id.sure_text);
		sure_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				configDialog.dismiss();
				ProgressDialogManager.showWaiteDialog(MyNewBillActivity.this,
						"正在删除，请稍候~");
				delete();
			}
		});
		TextView cancel_text = (TextView) configDialog
				.findViewById(R.id.cancel_text);
		cancel_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// The badge shows the server's "sum" unless it is "0" or the request failed. A null sum
		// leaves the badge visible with its previous text.
		if (type == ZwyDefine.TRADINGCENTERW_NUMBER) {
			if (decode.isLoadOk()) {
				number.setVisibility(View.VISIBLE);
				String numbers = decode.getDataInfo().getString("sum");
				if (numbers != null) {
					if (numbers.equals("0")) {
						number.setVisibility(View.INVISIBLE);
					} else {
						number.setText(numbers);
					}
				}
			} else {
				number.setVisibility(View.INVISIBLE);
			}
		}
		// On a failed delete, listDelete and the ticked boxes stay as they are, so the user can
		// press delete again. On success the current tab reloads through refreshData.
		if (type == ZwyDefine.TRADINGCENTER_DELETE) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("删除成功");
				// Unchecking each bound box fires its change listener, which removes that bill's
				// id from listDelete; the ids of rows scrolled out of view go with the clear.
				if (mapC != null) {
					for (Iterator<Integer> iter = mapC.keySet().iterator(); iter
							.hasNext();) {
						Integer key = iter.next();
						CheckBox value = mapC.get(key);
						value.setChecked(false);
					}
				}
				listDelete.clear();
				refreshData();
			} else {
				ZwyCommon.showToast("删除失败，请重新操作");
			}
		}
		// Paid list answer. On success, while tab 0 is still selected, the rows are appended and
		// load-more stays on only when a full page came back: 10 rows with per_page 10 keeps it
		// on, 7 rows turn it off. Otherwise page is stepped back, so the next request repeats that
		// page.
		if (type == ZwyDefine.TRADINGCENTERC) {
			if (decode.isLoadOk()) {
				if (position == 0) {
					List<CommonDataInfo> resultList = decode.getList();
					if (resultList != null && resultList.size() > 0) {
						dataList.addAll(resultList);
						if (resultList.size() < per_page) {
							x_list.setPullLoadEnable(false);
						} else {
							x_list.setPullLoadEnable(true);
						}
					} else {
						x_list.setPullLoadEnable(false);
					}
					c_adapter.updateListView(dataListTwo);
				} else {
					page--;
				}
			} else {
				page--;
			}
			refreshEmptyView(decode);
			// This last bind leaves the paid adapter showing dataList.
			c_adapter.updateListView(dataList);
		} else if (type == ZwyDefine.TRADINGCENTERW) {
			if (decode.isLoadOk()) {
				if (position == 1) {
					List<CommonDataInfo> resultList = decode.getList();
					if (resultList != null && resultList.size() > 0) {
						dataListTwo.addAll(resultList);
						if (resultList.size() < per_pageTwo) {
							x_list_two.setPullLoadEnable(false);
						} else {
							x_list_two.setPullLoadEnable(true);
						}
					} else {
						x_list_two.setPullLoadEnable(false);
					}
				}
			} else {
				pageTwo--;
			}
			refreshEmptyViewTwo(decode);
			w_adapter.updateListView(dataListTwo);
		}
		// This ends loading for the tab whose list request answered. It also clears that tab's
		// flag so getMore can send again.
		if (type == ZwyDefine.TRADINGCENTERC) {
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
		} else if (type == ZwyDefine.TRADINGCENTERW) {
			isLoadingTwo = false;
			x_list_two.stopLoadMore();
			x_list_two.stopRefresh();
			infoManager.end();
		}

	}

	/**
	 * Only the back text is wired here; onClick finishes the activity when it is pressed.
	 */
	@Override
	public void initTitle() {
		((TextView) findViewById(R.id.title_left_text)).setOnClickListener(this);

	}

	/**
	 * Both lists start with load-more off, and onConectOver turns it on once a full page arrives.
	 * Each list gets its own adapter, which keeps its own copy of the rows.
	 */
	@Override
	public void initView() {
		relative_delete = (RelativeLayout) findViewById(R.id.relative_delete);
		infoManager = new EmptyInfoManager(this, this);
		((TextView) findViewById(R.id.delete)).setOnClickListener(this);
		x_list_two = (XListView) findViewById(R.id.x_list_two);
		x_list_two.setXListViewListener(this);
		x_list_two.setDivider(null);
		x_list_two.setPullLoadEnable(false);
		w_adapter = new WaitPayAdapter();
		x_list_two.setAdapter(w_adapter);
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		c_adapter = new CompletePayAdapter();
		x_list.setAdapter(c_adapter);
	}

	/**
	 * Resets the selected tab's page counter and rows, then requests its first page. It does
	 * nothing for any other position value.
	 */
	private void initData() {

		infoManager.start();

		if (position == 0) {
			page = 0;
			dataList.clear();
			getMore();
		} else if (position == 1) {
			pageTwo = 0;
			dataListTwo.clear();
			getMore();
		}
	}

	/**
	 * Posts with no parameters; onConectOver feeds the answer's "sum" into the number badge.
	 */
	public void getNumber() {
		int type = ZwyDefine.TRADINGCENTERW_NUMBER;
		String url = ZwyDefine.getUrl(type);
		NetDataDecode.loadDataPost(url, null, type, MyNewBillActivity.this);
	}

	/**
	 * Sends the next page request for the selected tab. If one is already pending, it only stops
	 * that list's pull animations and shows a loading toast. The flag it sets is cleared only in
	 * onConectOver, so a request that never gets an answer blocks further loads for that tab.
	 */
	private void getMore() {
		if (position == 0) {
			if (isLoading) {
				x_list.stopLoadMore();
				x_list.stopRefresh();
				ZwyCommon.showToast("正在加载...");
			} else {
				isLoading = true;
				int type = ZwyDefine.TRADINGCENTERC;
				String url = ZwyDefine.getUrl(type);
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("per_page", per_page);
				dataMap.put("page", page);
				NetDataDecode.loadDataPost(url, dataMap, type,
						MyNewBillActivity.this);
				page++;
			}
		} else if (position == 1) {
			if (isLoadingTwo) {
				x_list_two.stopLoadMore();
				x_list_two.stopRefresh();
				ZwyCommon.showToast("正在加载...");
			} else {
				isLoadingTwo = true;
				pageTwo++;
				int type = ZwyDefine.TRADINGCENTERW;
				String url = ZwyDefine.getUrl(type);
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("per_page", per_pageTwo);
				dataMap.put("page", pageTwo);
				NetDataDecode.loadDataPost(url, dataMap, type,
						MyNewBillActivity.this);
			}
		}
	}

	/**
	 * Does the same reset as initData and is used by the refresh icon and after a delete. dataList
	 * is cleared at once, but the adapter keeps its own copy until the answer calls
	 * updateListView.
	 */
	private void refreshData() {
		if (position == 0) {
			dataList.clear();
			page = 0;
			infoManager.start();
			getMore();
		} else if (position == 1) {
			dataListTwo.clear();
			pageTwo = 0;
			infoManager.start();
			getMore();
		}
	}

	/**
	 * On the paid tab, every bound checkbox is unticked before reloading, and its listener drops
	 * that row's id from listDelete. The pending tab has no checkboxes to reset.
	 */
	@Override
	public void onRefresh() {
		if (position == 0) {
			if (mapC != null) {
				for (Iterator<Integer> iter = mapC.keySet().iterator(); iter
						.hasNext();) {
					Integer key = iter.next();
					CheckBox value = mapC.get(key);
					value.setChecked(false);
				}
			}
			dataList.clear();
			page = 0;
			getMore();
		} else if (position == 1) {
			dataListTwo.clear();
			pageTwo = 0;
			getMore();
		}
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	/**
	 * Picks the empty view from the paid rows and the request result. With no rows after a success
	 * it shows "you have no payment records"; with no rows after a failure it shows "failed to
	 * connect to server" with the third flag true. Any rows hide it.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "您暂无支付记录", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/**
	 * Same rule as refreshEmptyView, applied to the pending rows.
	 */
	private void refreshEmptyViewTwo(NetDataDecode decode) {
		if (dataListTwo.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "您暂无支付记录", false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/**
	 * Colours the amount red. The regex removes every non-digit that is directly followed by a
	 * period, and the trimmed rest is looked up in desc and coloured from its start to one before
	 * its end. For "12.5元" nothing is removed, so the span runs from 0 to 4, exclusive of 4, which
	 * colours "12.5" and leaves "元" plain. Any exception falls back to plain text.
	 */
	private void patterns(TextView dialog_message, String desc) {
		try {

			String regEx = "[^0-9]\\.";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(desc);
			SpannableStringBuilder style = new SpannableStringBuilder(desc);
			if (desc.contains(m.replaceAll("").trim())) {
				style.setSpan(new ForegroundColorSpan(Color.RED),
						desc.indexOf(m.replaceAll("").trim()),
						desc.indexOf(m.replaceAll("").trim())
								+ m.replaceAll("").trim().length() - 1,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			dialog_message.setText(style);
		} catch (Exception e) {
			dialog_message.setText(desc);
		}

	}

	/**
	 * The pending count is refreshed on every resume, but the tab list reloads only from the
	 * second resume on.
	 */
	@Override
	protected void onResume() {
		getNumber();
		if (myFlag) {
			myFlag = false;
		} else {
			initData();
		}
		super.onResume();
	}

	/**
	 * Adapter for the paid tab. It keeps its own copy of the rows and drives the delete selection
	 * through the activity's map, mapC and listDelete.
	 */
	public class CompletePayAdapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		private List<CommonDataInfo> listU = new ArrayList<CommonDataInfo>();
		boolean flag = false;
		int pC = 0;

		/**
		 * The map is keyed by row index. The first call seeds keys 0..size-1 unchecked. Later calls
		 * mark each row checked only when its id is in listDelete.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			if (list != null) {
				if (!flagP) {
					for (int i = 0; i < list.size(); i++) {
						map.put(i, false);
					}
					flagP = true;
				} else {
					for (int i = 0; i < list.size(); i++) {
						map.put(i, listDelete.contains(list.get(i).getString("id")));
					}
					listU.addAll(list);
				}
			}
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

		/**
		 * Returns the row index, not the row data; the click handlers read rows through their tags
		 * instead.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			ViewHolder holder;
			String source_type;

			if (convertView == null) {
				convertView = LayoutInflater.from(MyNewBillActivity.this)
						.inflate(R.layout.mynew_billl_list_item, null);
				holder = new ViewHolder();
				holder.click_views = (LinearLayout) convertView
						.findViewById(R.id.click_views);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				holder.service_type = (TextView) convertView
						.findViewById(R.id.service_type);
				holder.store_name = (TextView) convertView
						.findViewById(R.id.store_name);
				holder.context_name = (TextView) convertView
						.findViewById(R.id.context_name);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			// Row data comes from the adapter's own copy, not from dataList.
			CommonDataInfo infor = list.get(position);
			String server_type = infor.getString("server_type");
			holder.service_type.setText(server_type);
			String store_name = infor.getString("store_name");
			holder.store_name.setText(store_name);
			String common_name = infor.getString("common_name");
			holder.context_name.setText(common_name);
			String point = infor.getString("point");
			// The price is the row's "point" followed by 元, coloured by patterns.
			patterns(holder.price, point + "元");

			source_type = infor.getString("source_type");
			holder.checkbox.setVisibility(View.VISIBLE);
			// The checkbox is registered under this row and tagged with its index before the
			// listener is set, so the listener and the setChecked calls below both resolve to this
			// row.
			mapC.put(position, holder.checkbox);
			holder.checkbox.setTag(position);// 数据绑定
			// The listener adds this row's id to listDelete when it is ticked and removes it when
			// it is unticked, so ticking twice still adds the id once. It then records the state
			// in map and redraws the list.
			holder.checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							int p = Integer.parseInt(buttonView.getTag()
									.toString());
							if (isChecked) {
								if (!listDelete.contains(list.get(p).getString("id"))) {
									listDelete
											.add(list.get(p).getString("id"));
								}
							} else {
								listDelete
										.remove(list.get(p).getString("id"));
							}
							flag = isChecked;
							map.put(position, isChecked);
							notifyDataSetChanged();
						}
					});
			// Together the two blocks set the box to map's state for this row, and the listener
			// fires only if that changes the box. When map has no entry for the row, the unboxing
			// throws and the exception is swallowed, so a recycled box keeps whatever state it
			// had.
			try {
				if (map.get(position)) {
					mapC.get(position).setChecked(map.get(position));

				}
			} catch (Exception e) {

			}
			try {
				if (!map.get(position)) {
					mapC.get(position).setChecked(map.get(position));

				}
			} catch (Exception e) {

			}
			// The row index travels in the tag, so the click handler reads the row by its tag.
			holder.click_views.setTag(position);
			holder.click_views.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					int p = Integer.parseInt(view.getTag().toString());
					CommonDataInfo infors = list.get(p);
					String source_type = infors.getString("source_type");
					String order_code = infors.getString("order_code");
					String img = infors.getString("img");
					String comment = infors.getString("comment");
					String comment_time = infors.getString("comment_time");
					String comment_id = infors.getString("comment_id");
					String store_name = infors.getString("store_name");
					String id = infors.getString("id");
					String source_id=infors.getString("source_id");
					String common_name = infors.getString("common_name");
					String common_id = infors.getString("common_id");
					String point = infors.getString("point");
					String coupon_state = infors.getString("coupon_state");
					// The detail screen depends on source_type: "auto_ela", "order", "store_cate"
					// and "onsale" each open their own activity with their own extras, and any
					// other value does nothing.
					if (!source_type.isEmpty()
							&& source_type.equals("auto_ela")) {
						Intent intent = new Intent(MyNewBillActivity.this,
								MyNewBillBoutiqueDetailsActivity2.class);
						intent.putExtra("common_id",
								infors.getString("common_id"));
						startActivity(intent);
					} else if (!source_type.isEmpty()
							&& source_type.equals("order")) {
						Intent intent = new Intent(MyNewBillActivity.this,
								MyNewBillWashCarDetailsActivity.class);
						intent.putExtra("common_id",
								infors.getString("common_id"));
						intent.putExtra("img", img);
						intent.putExtra("comment", comment);
						intent.putExtra("comment_time", comment_time);
						intent.putExtra("comment_id", comment_id);
						intent.putExtra("store_name", store_name);
						intent.putExtra("common_name", common_name);
						intent.putExtra("point", point);
						intent.putExtra("source_type", source_type);
						startActivity(intent);
					} else if (!source_type.isEmpty()
							&& source_type.equals("store_cate")) {
						Intent intent = new Intent(MyNewBillActivity.this,
								TradingCenterFeatureServiceDetailsActivity.class);
						// For "store_cate", common_id goes out as source_id and the row's
						// source_id goes out as id, with source_type fixed to "1".
						intent.putExtra("source_id", common_id);
						intent.putExtra("order_code", order_code);
						intent.putExtra("source_type", "1");
						intent.putExtra("visible_bottom", "visible_bottom");
						intent.putExtra("id", source_id);
						startActivity(intent);
					} else if (!source_type.isEmpty()
							&& source_type.equals("onsale")) {
						Intent intent = new Intent(MyNewBillActivity.this,
								MyNewBillTodayPreDetailsActivity.class);
						intent.putExtra("id", infors.getString("common_id"));
						intent.putExtra("coupon_state",
								infors.getString("coupon_state"));
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

	}

	/**
	 * Shared by both adapters; each inflated row keeps one in its tag.
	 */
	public class ViewHolder {
		LinearLayout click_views;
		CheckBox checkbox;
		TextView service_type;
		TextView store_name;
		TextView context_name;
		TextView price;
	}

	/**
	 * Adapter for the pending tab. Its rows open the payment screen rather than a detail screen.
	 */
	public class WaitPayAdapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		private String[] commonName;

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
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup arg2) {
			ViewHolder holder;
			String source_type;

			if (convertView == null) {
				convertView = LayoutInflater.from(MyNewBillActivity.this)
						.inflate(R.layout.mynew_billl_list_items, null);
				holder = new ViewHolder();
				holder.click_views = (LinearLayout) convertView
						.findViewById(R.id.click_views);
				holder.checkbox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				holder.service_type = (TextView) convertView
						.findViewById(R.id.service_type);
				holder.store_name = (TextView) convertView
						.findViewById(R.id.store_name);
				holder.context_name = (TextView) convertView
						.findViewById(R.id.context_name);
				holder.price = (TextView) convertView.findViewById(R.id.price);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			CommonDataInfo infor = list.get(position);
			String server_type = infor.getString("server_type");
			holder.service_type.setText(server_type);
			String store_name = infor.getString("store_name");
			holder.store_name.setText(store_name);
			String common_name = infor.getString("common_name");
			commonName = common_name.split(":");
			holder.context_name.setText(common_name);
			String money = infor.getString("money");
			patterns(holder.price, money + "元");

			source_type = infor.getString("source_type");
			// Both branches hide the box, so pending rows never show a checkbox.
			if (source_type.equals("1") || source_type.equals("2")
					|| source_type.equals("3")) {
				holder.checkbox.setVisibility(View.INVISIBLE);
			} else {
				holder.checkbox.setVisibility(View.INVISIBLE);
			}
			holder.click_views.setTag(position);
			holder.click_views.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Passes the row's id, order code and amount to the payment screen, with
					// "jump" set.
					int p = Integer.parseInt(view.getTag().toString());
					CommonDataInfo infors = list.get(p);
					String ids = infors.getString("id");
					String order_code = infors.getString("order_code");
					String money = infors.getString("money");
					Intent intent = new Intent(MyNewBillActivity.this,
							CarBoutiquePayOderNewActivity.class);
					intent.putExtra("ids", ids);
					intent.putExtra("jump", "jump");
					intent.putExtra("order_codes", order_code);
					intent.putExtra("moneys", money);
					// common_name is read as "label:value", and only the part after the first
					// colon is passed, trimmed. "Service: Basic wash" gives "Basic wash", and
					// "a:b:c" gives "b". A name without a colon is passed whole, trimmed.
					String[] nameParts = infors.getString("common_name").split(":", -1);
					intent.putExtra("common_names",
							(nameParts.length > 1 ? nameParts[1] : nameParts[0]).trim());
					startActivity(intent);
				}
			});
			return convertView;
		}

	}

}
