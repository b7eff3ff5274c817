/*
 * Shows the user's not-yet-used service orders in a pull-to-refresh list, fetched from the server
 * page by page. initData, refreshData and onRefresh reset the page counter and the cached rows,
 * then call getMore to post a request. onConectOver appends the returned rows to infos, rolls the
 * counter back on failure, switches load-more on or off, and hands a copy of infos to the adapter.
 * The adapter sets each row's status text and buttons from the is_used and is_commented flags, and
 * every clickable part of a row opens the order detail screen with that row's data. The static
 * refresh flag asks for a reload the next time the fragment resumes.
 */
package com.galnelix.carwash.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.ServiceOderdetailActivity;
import com.galnelix.carwash.newFrame.SuperFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

public class ServiceWaiteUseFragment extends SuperFragment implements XListView.IXListViewListener {
	
	/**
	 * When this is true at onResume, it is cleared and the list is reloaded from the first page;
	 * being static, it is shared by every instance of this fragment.
	 */
	public static boolean refresh=false;
	
	EmptyInfoManager info_manager;
	XListView x_list;
	
	View view;
	/**
	 * Rows gathered across all loaded pages; cleared on each reload, appended to by onConectOver,
	 * then copied into the adapter.
	 */
	ArrayList<CommonDataInfo> infos=new ArrayList<CommonDataInfo>();
	/**
	 * page always runs one ahead of the page last requested: getMore increments it and sends page
	 * - 1, so after a reset to 1 the request asks for page 1 and page becomes 2.
	 */
	int page,per_page=10;
	ServiceAllOrderAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.service_waite_use_oder, container,
				false);
		initView();
		
		ZwyContextKeeper.addFragment(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the flag is set, since initView already made the first request when
		// the view was created.
		if (refresh) {
			refresh=false;
			initData();
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
		
	}

	/**
	 * 初始化页面对象设定监听事件
	 */
	private void initView() {
		info_manager = new EmptyInfoManager(view, this);
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Load-more stays off until a full page arrives in onConectOver.
		x_list.setPullLoadEnable(false);
		adapter = new ServiceAllOrderAdapter();
		x_list.setAdapter(adapter);
		initData();
	}
	
	
	@Override
	public void onConectOver(NetDataDecode decode, int requestCode) {
		// Both the refresh and load-more indicators are stopped whatever the result, because both
		// paths use the same request code.
		info_manager.end();
		x_list.stopLoadMore();
		x_list.stopRefresh();
		
		if (decode.isLoadOk()) {
			List<CommonDataInfo> list = decode.getList();
			if (list != null && list.size() > 0) {
				infos.addAll(list);
				// A short page means there are no more rows: with per_page 10, receiving 7 rows
				// turns load-more off, while 10 rows leaves it on for another request.
				if (list.size() < per_page) {
					x_list.setPullLoadEnable(false);
				} else {
					x_list.setPullLoadEnable(true);
				}
			} else {
				x_list.setPullLoadEnable(false);
			}
		} else {
			// Undoes the increment from getMore so the next load-more asks for the same page
			// again; e.g. after requesting page 2, page is 3, drops back to 2, and the retry again
			// sends 2.
			page--;
		}
		refreshEmptyView(decode);
		// The adapter keeps its own copy, so clearing infos at the start of a reload does not
		// empty the visible list until this update runs.
		adapter.updateListView(infos);
		
	}
	
	
	private void initData() {
		info_manager.start();
		page = 1;
		infos.clear();
		getMore();
	}
	

	private void getMore() {
		// Increments first, then sends page - 1; with page at 2 on entry, the request asks for
		// page 2 and page ends at 3.
		page++;
		String url = ZwyDefine.getUrl(ZwyDefine.COUPON_GET_BRANDLIST);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("page", page - 1 +"");
		map.put("per_page", per_page+"");
		// Limits the server's list to orders that have not been used.
		map.put("type", "notused");
		NetDataDecode.loadDataPost(url, map, ZwyDefine.COUPON_GET_BRANDLIST, this);
	}

	/** 重新刷新数据 */
	private void refreshData() {
		infos.clear();
		page = 1;
		info_manager.start();
		getMore();
	}

	@Override
	public void onRefresh() {
		// Unlike refreshData, this path does not call info_manager.start(), though onConectOver
		// still calls end().
		infos.clear();
		page = 1;
		getMore();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}
	
	
	/**
	 * 页面跳转
	 */
	private void jumpTo(CommonDataInfo info,Class<?> cls){
		// Launches cls with the row under the same "CommonDataInfo" extra key the row click
		// handlers use.
		Intent intent = new Intent(getActivity(), cls);
		intent.putExtra("CommonDataInfo",info);
		startActivity(intent);
	}
	
	/**
	 * 刷新空数据提示
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		// The empty hint appears only when no rows are held at all; a failed load-more over
		// existing rows keeps them visible. The third argument is true only for the
		// connection-failure message.
		if (infos.size() == 0) {
			if (decode.isLoadOk()) {
				info_manager.showView(true, "您还没有订单，赶紧去购买吧", false);
			} else {
				info_manager.showView(true, "连接服务器失败！", true);
			}
		} else {
			info_manager.showView(false, null, false);
		}
	}
	
	
	/**
	 * 待使用适配器
	 *
	 */
	class ServiceAllOrderAdapter extends BaseAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		public void updateListView(List<CommonDataInfo> data) {
			// Replaces rather than appends: the list is cleared and refilled from data, and null
			// data leaves it empty.
			list.clear();
			if (data != null) {
				list.addAll(data);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView tv_wash_car_date;// 订单日期
			TextView tv_wash_car_state;// 订单状态
			TextView tv_wash_car_store_name;// 店铺名称
			TextView tv_wash_car_service_name;// 服务名称
			TextView tv_wash_car_sum_money;// 消费金额
			ImageView img_wash_car_img;// 图片
			Button btn_wash_car_evaluate;// 评价
			Button btn_use_now;// 立即使用
			View wash_oder_click_view;
			
			CheckBox checkbox_select;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder mHolder;
			// A row view is inflated and its children looked up once, then the holder is stored as
			// the tag and reused when the view is recycled.
			if (convertView == null) {
				mHolder = new ViewHolder();
				
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.service_all_oder_item, null);
				mHolder.tv_wash_car_date = (TextView) convertView
						.findViewById(R.id.tv_wash_car_date);
				mHolder.tv_wash_car_state = (TextView) convertView
						.findViewById(R.id.tv_wash_car_state);
				mHolder.tv_wash_car_store_name = (TextView) convertView
						.findViewById(R.id.tv_wash_car_store_name);
				mHolder.tv_wash_car_service_name = (TextView) convertView
						.findViewById(R.id.tv_wash_car_service_name);

				mHolder.tv_wash_car_sum_money = (TextView) convertView
						.findViewById(R.id.tv_wash_car_sum_money);

				mHolder.img_wash_car_img = (ImageView) convertView
						.findViewById(R.id.img_wash_car_img);

				mHolder.btn_wash_car_evaluate = (Button) convertView
						.findViewById(R.id.btn_wash_car_evaluate);

				mHolder.btn_use_now = (Button) convertView
						.findViewById(R.id.btn_use_now);
				
				mHolder.wash_oder_click_view=convertView.findViewById(R.id.wash_oder_click_view);
				
				mHolder.checkbox_select=(CheckBox) convertView.findViewById(R.id.checkbox_select);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			//隐藏多选框
			mHolder.checkbox_select.setVisibility(View.GONE);
			
			final CommonDataInfo dataInfo = list.get(position);
			
			
			final String order_id = dataInfo.getString("order_id");
			final String store_id = dataInfo.getString("store_id");
			final String coupon_id = dataInfo.getString("coupon_id");
			final String code = dataInfo.getString("code");
			
			
			final String is_used = dataInfo.getString("is_used");
	
			final String date_recorded = dataInfo.getString("date_recorded");
			final String coupon_type = dataInfo.getString("coupon_type");
			final String is_commented = dataInfo.getString("is_commented");
			final String amount = dataInfo.getString("amount");
			final String money = dataInfo.getString("money");
			final String mark1 = dataInfo.getString("mark1");
			final String img = dataInfo.getString("img");
			final String mark2 = dataInfo.getString("mark2");
			
			
			mHolder.tv_wash_car_date.setText(date_recorded);
			mHolder.tv_wash_car_store_name.setText(mark2);
			mHolder.tv_wash_car_sum_money.setText(money + "元");
			mHolder.tv_wash_car_service_name.setText(mark1);
			// Status comes from two flags: is_used "0" gives the waiting state with the use-now
			// button; is_used "1" with is_commented "0" gives the to-evaluate state; both "1"
			// gives the completed state with the evaluate button relabelled. For any other
			// combination no branch runs, and the row keeps whatever its recycled view last
			// showed.
			if (!TextUtils.isEmpty(is_used) && "0".equals(is_used)) {
				
				mHolder.tv_wash_car_state.setText("待使用");
				
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.VISIBLE);
				
				
			} else if (!TextUtils.isEmpty(is_used) && is_used.equals("1")
					&& !TextUtils.isEmpty(is_commented)&&is_commented.equals("0")) {
			
			//已经使用过的
				mHolder.tv_wash_car_state.setText("待评价");
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setVisibility(View.GONE);
				ZwyLog.i("test", "is_commented="+is_commented);
				ZwyLog.i("test", "is_used="+is_used);
				
				
				
			}
			
			else if (!TextUtils.isEmpty(is_used) && "1".equals(is_used)
					&& !TextUtils.isEmpty(is_commented)&&is_commented.equals("1")) {
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setText("查看评价");
				
				mHolder.tv_wash_car_state.setText("订单完成");
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			
			
			
			ZwyLog.i("test", "else_is_commented="+is_commented);
			ZwyLog.i("test", "else_is_used="+is_used);
			
			ImageLoaderManager.getInstance().displayImage(img,
					mHolder.img_wash_car_img, R.drawable.preferenc_list);

			
			
			//点击进入订单详情页面，数据在绑定时取出
			mHolder.wash_oder_click_view.setTag(position);
			// The anonymous class's field initializers run when the listener is created, right
			// after setTag(position), so p equals this position and dataInfo is the row bound now,
			// not when clicked.
			mHolder.wash_oder_click_view.setOnClickListener(new View.OnClickListener() {
				int p = (Integer) mHolder.wash_oder_click_view.getTag();
				CommonDataInfo dataInfo = list.get(p);
				String order_id = dataInfo.getString("order_id");
				String store_id = dataInfo.getString("store_id");
				String coupon_id = dataInfo.getString("coupon_id");
				String code = dataInfo.getString("code");
				String is_used = dataInfo.getString("is_used");
				String date_recorded = dataInfo.getString("date_recorded");
				String coupon_type = dataInfo.getString("coupon_type");
				String is_commented = dataInfo.getString("is_commented");
				String amount = dataInfo.getString("amount");
				String money = dataInfo.getString("money");
				String mark1 = dataInfo.getString("mark1");
				String img = dataInfo.getString("img");
				String mark2 = dataInfo.getString("mark2");
				String mark3 = dataInfo.getString("mark3");
				String user_coupon_order_id = dataInfo.getString("user_coupon_order_id");
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),ServiceOderdetailActivity.class);
					i.putExtra("CommonDataInfo", dataInfo);
					startActivity(i);
				}
			});
			
			
			//点击评价
			mHolder.btn_wash_car_evaluate.setTag(position);
			// Like the row click, the evaluate button opens the order detail screen with this
			// row's data, whether the button reads evaluate or view evaluation.
			mHolder.btn_wash_car_evaluate.setOnClickListener(new View.OnClickListener() {
				int p = (Integer) mHolder.btn_wash_car_evaluate.getTag();
				CommonDataInfo dataInfo = list.get(p);
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),ServiceOderdetailActivity.class);
					i.putExtra("CommonDataInfo", dataInfo);
					startActivity(i);
				}
			});
			
			
	
			//点击立即使用
			mHolder.btn_use_now.setTag(position);
			// Use-now also opens the order detail screen, passing the row bound at this call.
			mHolder.btn_use_now.setOnClickListener(new View.OnClickListener() {
				int p = (Integer) mHolder.btn_use_now.getTag();
				CommonDataInfo dataInfo = list.get(p);
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(),ServiceOderdetailActivity.class);
					i.putExtra("CommonDataInfo", dataInfo);
					startActivity(i);
				}
			});

			
			return convertView;
		}

	}

}
