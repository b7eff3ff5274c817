/*
 * Shows a paged list of paid bills, ten per page, in an XListView with a checkbox on each row, so
 * that chosen bills can be deleted on the server. getMore and onConectOver page through the list.
 * onConectOver also handles the reply to the delete request, told apart by its type. Checking a
 * row adds its id to listDelete; the delete button joins those ids, a confirmation dialog calls
 * delete, and a successful reply clears the selection and reloads from the first page. The adapter
 * keeps each position's check state in map and its last bound CheckBox in mapC, so the state
 * survives row recycling.
 */
package com.galnelix.carwash.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.galnelix.carwash.activity.MyNewBillBoutiqueDetailsActivity2;
import com.galnelix.carwash.activity.MyNewBillTodayPreDetailsActivity;
import com.galnelix.carwash.activity.MyNewBillWashCarDetailsActivity;
import com.galnelix.carwash.activity.TradingCenterFeatureServiceDetailsActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.maxwin.view.XListView;

public class CompletePayFragment extends Fragment implements
		XListView.IXListViewListener, View.OnClickListener, NetDataDecode.OnNetRequestListener {
	private View view;
	Adapter adapter;
	private XListView x_list;
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	int page;
	int per_page = 10;
	boolean isLoading = false;
	private EmptyInfoManager infoManager;
	private TextView text_delete;
	private RelativeLayout relative_delete;
	String deleteIds = "";
	/**
	 * Position to checked state, read by getView to restore each row's checkbox after a view is
	 * recycled.
	 */
	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	/**
	 * Position to the CheckBox most recently bound for it; used to uncheck rows on refresh and
	 * after a delete.
	 */
	Map<Integer, CheckBox> mapC = new HashMap<Integer, CheckBox>();
	boolean flagP = false;
	/**
	 * Ids of the checked rows, kept without duplicates; deleteIds is built from it.
	 */
	List<String> listDelete = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.tradcenter_my_pay_list, container,
				false);
		ZwyContextKeeper.addFragment(this);
		initView();
		return view;
	}

	/**
	 * No data is requested here; the first load comes from onResume, which runs after
	 * onCreateView.
	 */
	public void initView() {
		relative_delete = (RelativeLayout) view
				.findViewById(R.id.relative_delete);
		infoManager = new EmptyInfoManager(view, this);
		text_delete = (TextView) view.findViewById(R.id.delete);
		text_delete.setOnClickListener(this);
		infoManager.start();
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
	}

	private void initData() {
		// Starting at 0 makes the first request send page "0": getMore increments page to 1 and
		// sends page - 1.
		page = 0;
		dataList.clear();
		getMore();
	}

	private void getMore() {
		// A second request while one is in flight is refused with a toast; the spinners are
		// stopped so the pull gesture ends.
		if (isLoading) {
			x_list.stopLoadMore();
			x_list.stopRefresh();
			ZwyCommon.showToast("正在加载...");
		} else {

			isLoading = true;
			page++;

			String url = ZwyDefine.getUrl(ZwyDefine.TRADINGCENTERC);
			int type = ZwyDefine.TRADINGCENTERC;
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("page", page - 1 + "");
			dataMap.put("per_page", per_page + "");
			NetDataDecode.loadDataPost(url, dataMap, type, this);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume reloads from the first page, including the first one after the view is
		// created.
		initData();
	}

	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无已支付记录", false);
				text_delete.setVisibility(View.GONE);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
				text_delete.setVisibility(View.GONE);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	public void delete() {
		int type = ZwyDefine.TRADINGCENTER_DELETE;
		String url = ZwyDefine.getUrl(type);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		// Drops the trailing comma that onClick appends after each id. This relies on deleteIds
		// holding at least one id, which onClick checks before opening the dialog.
		dataMap.put("id", deleteIds.substring(0, deleteIds.length() - 1));
		NetDataDecode.loadDataPost(url, dataMap, type, this);
	}

	/**
	 * Only the confirm button shows the waiting dialog and sends the delete; cancel just closes
	 * the dialog.
	 */
	private void dialog() {
		final Dialog configDialog = new Dialog(getActivity(),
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
			public void onClick(View arg0) {
				configDialog.dismiss();
				ProgressDialogManager.showWaiteDialog(getActivity(),
						"正在删除，请稍候~");
				delete();
			}
		});
		TextView cancel_text = (TextView) configDialog
				.findViewById(R.id.cancel_text);
		cancel_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}

	private void refreshData() {
		dataList.clear();
		page = 0;
		infoManager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// Unchecking each recorded checkbox fires its listener, which removes the row's id from
		// listDelete and marks its position false in map, so a refresh also drops the selection.
		// The list is then cleared and page reset even while a request is in flight, in which case
		// getMore only reports that loading is in progress.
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
	}

	@Override
	public void onLoadMore() {
		getMore();
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// The delete reply does not touch isLoading or the spinners; it only closes the waiting
		// dialog and, on success, resets the selection and reloads.
		if (type == ZwyDefine.TRADINGCENTER_DELETE) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("删除成功");
				if (mapC != null) {
					for (Iterator<Integer> iter = mapC.keySet().iterator(); iter
							.hasNext();) {
						Integer key = iter.next();
						CheckBox value = mapC.get(key);
						value.setChecked(false);
					}
				}
				listDelete.clear();
				// map is refilled by updateListView when the reload arrives; with listDelete
				// empty, every position then maps to false.
				map.clear();
				refreshData();
			} else {
				ZwyCommon.showToast("删除失败，请重新操作");
			}
		} else {
			isLoading = false;
			x_list.stopLoadMore();
			x_list.stopRefresh();
			infoManager.end();
			if (decode.isLoadOk()) {
				// The bar and button are shown on any successful load; refreshEmptyView below
				// hides the button again when the list is still empty.
				relative_delete.setVisibility(View.VISIBLE);
				text_delete.setVisibility(View.VISIBLE);
				List<CommonDataInfo> resultList = decode.getList();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
					// Fewer rows than per_page, e.g. 4 of 10, marks the last page and turns
					// load-more off.
					if (resultList.size() < per_page) {
						x_list.setPullLoadEnable(false);
					} else {
						x_list.setPullLoadEnable(true);
					}
				} else {
					x_list.setPullLoadEnable(false);
				}
			} else {
				// A failed load hides the delete bar and undoes getMore's increment, so the next
				// load asks for the same page.
				relative_delete.setVisibility(View.GONE);
				page--;
			}
			refreshEmptyView(decode);

			// The adapter copies dataList and rebuilds map for positions 0 to n-1 from listDelete.
			adapter.updateListView(dataList);
		}

	}

	/**
	 * Colours part of desc red. The regex removes every non-digit followed by a dot, and the
	 * trimmed remainder is searched in desc and spanned from its start to one before its end. For
	 * "12.5元" nothing matches, so the span runs from 0 to 4, colouring "12.5" and leaving "元"
	 * plain. Any exception leaves the plain text.
	 */
	private void patterns(TextView dialog_message, String desc) {
		try {
			String regEx = "[^0-9]\\."; // 表示要去掉的东西
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(desc);
			SpannableStringBuilder style = new SpannableStringBuilder(desc);
			if (desc.contains(m.replaceAll("").trim())) {
				 style.setSpan(new ForegroundColorSpan( 0XFFFF0000),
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_image:
			refreshData();
			break;
		case R.id.delete:
			if (listDelete.size() > 0) {
				deleteIds = "";
				// Builds a comma-terminated list, e.g. ids "7" and "9" give "7,9,", which delete()
				// sends as "7,9".
				for (int i = 0; i < listDelete.size(); i++) {
					deleteIds = deleteIds + listDelete.get(i) + ",";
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

	public class Adapter extends BaseAdapter {
		boolean flag = false;
		int pC = 0;

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		private List<CommonDataInfo> listU = new ArrayList<CommonDataInfo>();

		/**
		 * The first call marks positions 0 to n-1 unchecked and sets flagP without adding to
		 * listU; later calls mark every position checked only when its id is in listDelete, and
		 * then append to listU. The shown rows are always replaced by the given list.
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
			this.notifyDataSetChanged();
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
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.mynew_billl_list_item, null);
				holder = new ViewHolder();
				holder.click_views = (LinearLayout) view
						.findViewById(R.id.click_views);
				holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
				holder.service_type = (TextView) view
						.findViewById(R.id.service_type);
				holder.store_name = (TextView) view
						.findViewById(R.id.store_name);
				holder.context_name = (TextView) view
						.findViewById(R.id.context_name);
				holder.price = (TextView) view.findViewById(R.id.price);
				holder.three_line = (TextView) view
						.findViewById(R.id.three_line);
				holder.myspace = (TextView) view.findViewById(R.id.myspace);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			CommonDataInfo infor = list.get(position);

			// 加载相相应的值
			String server_type = infor.getString("server_type");
			holder.service_type.setText(server_type);

			String store_name = infor.getString("store_name");
			holder.store_name.setText(store_name);

			String common_name_pre = infor.getString("common_name_pre");
			// Names of 1 to 4 characters get an invisible filler of 3, 2, 1 or 0 characters, so
			// the two together are four characters long; other lengths leave the recycled row's
			// texts unchanged.
			if (common_name_pre != null) {
				if (common_name_pre.length() == 1) {
					holder.myspace.setVisibility(View.INVISIBLE);
					holder.myspace.setText("哼哼哼");
					holder.three_line.setText(common_name_pre.trim());
				} else if (common_name_pre.length() == 2) {
					holder.myspace.setVisibility(View.INVISIBLE);
					holder.myspace.setText("哼哼");
					holder.three_line.setText(common_name_pre.trim());
				} else if (common_name_pre.length() == 3) {
					holder.myspace.setVisibility(View.INVISIBLE);
					holder.myspace.setText("哼");
					holder.three_line.setText(common_name_pre.trim());
				} else if (common_name_pre.length() == 4) {
					holder.myspace.setVisibility(View.INVISIBLE);
					holder.myspace.setText("");
					holder.three_line.setText(common_name_pre.trim());
				}
			}

			String common_name_next = infor.getString("common_name_next");
			holder.context_name.setText(common_name_next);

			String point = infor.getString("point");
			patterns(holder.price, point + "元");

			infor.getString("source_type");
			holder.checkbox.setVisibility(View.VISIBLE);
			// On a recycled row, the same CheckBox can also still be stored under the position it
			// showed before.
			mapC.put(position, holder.checkbox);
			holder.checkbox.setTag(position);
			// The listener is replaced before the check state is restored below, so a change fired
			// by that restore updates this row's id, not the id of the row the view showed before.
			holder.checkbox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(
								CompoundButton buttonView, boolean isChecked) {
							int p = Integer.parseInt(buttonView.getTag()
									.toString());
							if (isChecked) {
								// The contains check keeps listDelete free of duplicates when a
								// row is checked again.
								if (!listDelete.contains((list.get(p)).getString("id"))) {
									listDelete.add((list.get(p)).getString("id"));
								}
							} else {
								listDelete.remove((list.get(p)).getString("id"));
							}
							flag = isChecked;
							map.put(position, isChecked);
							// Redrawing rebinds every visible row, which reapplies map to each
							// checkbox.
							notifyDataSetChanged();
						}
					});

			try {
				// map.get returns null for a position without an entry; unboxing it throws, and
				// the catch leaves the checkbox as it was. Together the two blocks set the
				// checkbox to map's value for positions that have one.
				if (map.get(position) == true) {
					mapC.get(position).setChecked(
							map.get(position).booleanValue());
				}
			} catch (Exception e) {

			}

			try {
				if (map.get(position) == false) {
					mapC.get(position).setChecked(
							map.get(position).booleanValue());
				}
			} catch (Exception e) {

			}
			holder.click_views.setTag(position);
			// Opens a detail screen chosen by source_type ("auto_ela", "order", "store_cate" or
			// "onsale"), each with its own extras; any other value does nothing.
			holder.click_views.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					CommonDataInfo infors = list.get(p);
					String source_type = infors.getString("source_type");
					String order_code = infors.getString("order_code");
					String img = infors.getString("img");
					String comment = infors.getString("comment");
					String comment_time = infors.getString("comment_time");
					String comment_id = infors.getString("comment_id");
					String store_name = infors.getString("store_name");
					infors.getString("id");
					String source_id = infors.getString("source_id");
					String common_name_next = infors
							.getString("common_name_next");
					String common_id = infors.getString("common_id");
					String point = infors.getString("point");

					infors.getString("coupon_state");
					if (!source_type.isEmpty()
							&& source_type.equals("auto_ela")) {
						Intent intent = new Intent(getActivity(),
								MyNewBillBoutiqueDetailsActivity2.class);
						intent.putExtra("common_id", infors
								.getString("common_id"));
						startActivity(intent);

					}
					// 洗车商品
					else if (!source_type.isEmpty()
							&& source_type.equals("order")) {
						Intent intent = new Intent(getActivity(),
								MyNewBillWashCarDetailsActivity.class);
						intent.putExtra("common_id", infors
								.getString("common_id"));
						intent.putExtra("img", img);
						intent.putExtra("comment", comment);
						intent.putExtra("comment_time", comment_time);
						intent.putExtra("comment_id", comment_id);
						intent.putExtra("store_name", store_name);
						intent.putExtra("common_name", common_name_next);
						intent.putExtra("point", point);
						intent.putExtra("source_type", source_type);
						startActivity(intent);
					}
					// 特色服务
					else if (!source_type.isEmpty()
							&& source_type.equals("store_cate")) {
						Intent intent = new Intent(getActivity(),
								TradingCenterFeatureServiceDetailsActivity.class);
						intent.putExtra("source_id", common_id);
						intent.putExtra("order_code", order_code);
						intent.putExtra("source_type", "1");
						intent.putExtra("visible_bottom",
								"visible_bottombill");
						intent.putExtra("id", source_id);
						startActivity(intent);

					}
					// 今日预售
					else if (!source_type.isEmpty()
							&& source_type.equals("onsale")) {
						Intent intent = new Intent(getActivity(),
								MyNewBillTodayPreDetailsActivity.class);
						intent.putExtra("id", infors.getString("common_id"));
						intent.putExtra("coupon_state", infors
								.getString("coupon_state"));
						startActivity(intent);
					}
				}
			});

			return view;
		}
	}

	public class ViewHolder {
		TextView service_type;
		TextView store_name;
		TextView context_name;
		TextView price;
		TextView three_line;
		TextView myspace;
		CheckBox checkbox;
		LinearLayout click_views;

	}
}
