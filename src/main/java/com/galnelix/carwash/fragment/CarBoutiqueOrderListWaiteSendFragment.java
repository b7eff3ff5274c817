/*
 * Shows a paged, pull-to-refresh list of boutique orders requested with order_status "finished"
 * and labeled 待发货. onCreateView builds the list and sends the first request. initData, onRefresh
 * and refreshData each reset to the first page and call getMore, which posts the request.
 * onConectOver then appends the result to dataList, turns pull-to-load on or off and pushes the
 * rows into the adapter. The page counter is shared between getMore and onConectOver: it is raised
 * before each request, sent as page-1, and lowered again after a failed response so the same page
 * is asked for next. Tapping a row or either of its buttons opens the order detail screen with
 * that row's data.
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
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.CarBoutiqueOrderDetailActivity;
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

/**
 * 精品洗车订单列表Fragment-待发货
 */
public class CarBoutiqueOrderListWaiteSendFragment extends SuperFragment implements XListView.IXListViewListener
{
	View view ;
	XListView x_list;
	/* 订单列表数据 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	ServiceAllOrderAdapter adapter;

	/* 当前查询页码 */
	int page;
	/* 每页查询数量 */
	int per_page = 10;

	EmptyInfoManager infoManager;
	
	/* 是否刷新列表 */
	public static boolean refresh = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
    {
    	view = inflater.inflate(R.layout.car_boutique_order_list_waite_send_view, container, false);
    	//将Fragment加入上下文
    	ZwyContextKeeper.addFragment(this);
    	initView();
		return view;
    }
    @Override
    public void onResume() 
    {
    	super.onResume();
    	// Clearing the flag before reloading makes each raise of it cause exactly one reload.
    	if(refresh)
    	{
    		refresh = false;
    		initData();
    	}
    }

    @Override
	public void onClick(View v) 
	{
		
		switch (v.getId()) 
		{
		
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}
	
	private void initView()
	{
		infoManager = new EmptyInfoManager(view, this);
		
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Pull-to-load stays off until a response returns a full page, so an empty or short first
		// page never offers loading more.
		x_list.setPullLoadEnable(false);
		adapter = new ServiceAllOrderAdapter();
		x_list.setAdapter(adapter);
		// The first request is sent while the view is still being created, so onResume only needs
		// to load when refresh is set.
		initData();
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int type) 
	{
		// Every response, successful or not, ends the loading view and both list spinners before
		// its data is examined; on failure nothing is appended and page is decremented to undo
		// getMore's increment.
		infoManager.end();
		x_list.stopLoadMore();
		x_list.stopRefresh();
		if(decode.isLoadOk())
		{
			List<CommonDataInfo> resultList = decode.getList();
			if(resultList!=null && resultList.size()>0)
			{
				dataList.addAll(resultList);
				// A page shorter than per_page means there is no more: 7 results with per_page 10
				// turn pull-to-load off, while exactly 10 leave it on, and a later empty page
				// switches it off then.
				if(resultList.size()<per_page)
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
			//请求失败
			page--;
		}
		// The empty view is judged on the whole dataList, not this page, so a failed load-more
		// keeps earlier rows on screen.
		refreshEmptyView(decode);
		adapter.updateListView(dataList);
	}
	
	
	/* 初始化数据 */
	private void initData()
	{
		infoManager.start();
		// page is set to 1 here and raised to 2 by getMore, which then sends "1" as the requested
		// page.
		page = 1;
		dataList.clear();
		getMore();
	}
	 /** 加载订单列表数据 */
    private void getMore()
	{
		// page is raised before the request and page-1 is sent: after a reset 1 becomes 2 and "1"
		// is sent; the next load-more makes it 3 and sends "2".
		page++;
		String url = ZwyDefine.getUrl(ZwyDefine.TRADCENTER_GET_BRANDLIST);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("page", page-1+"");
		dataMap.put("per_page", per_page+"");
		// Only orders whose status is "finished" are requested, which getView labels 待发货.
		dataMap.put("order_status", "finished");
		// The response comes back through onConectOver with this interface code; the type argument
		// is not checked there.
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADCENTER_GET_BRANDLIST,this);
		
	}
	
	/**
	 * Same reset as initData, reached from the refresh image through onClick.
	 */
	private void refreshData()
	{
		dataList.clear();
		page = 1;
		infoManager.start();
		getMore();
	}
    
	
	@Override
	public void onRefresh() 
	{
		infoManager.start();
		// The list is emptied before the request so the new first page replaces the old rows
		// instead of being appended to them.
		dataList.clear();
		page = 1;
		getMore();
	}

	@Override
	public void onLoadMore() 
	{
		// Keeps the current page and list, so the next page's results are appended to dataList.
		getMore();
	}
	
	private void jumpTo(CommonDataInfo dataInfo,Class<?> cls)
	{
		Intent intent = new Intent(getActivity(), cls);
		// The detail screen receives the whole order object under the key "CommonDataInfo".
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}
	
	class ServiceAllOrderAdapter extends BaseAdapter 
	{

		/**
		 * The adapter's own copy of the rows, replaced as a whole by updateListView, so changes to
		 * dataList show only after the next update.
		 */
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/** 更新列表 */
		public void updateListView(List<CommonDataInfo> list) 
		{
			this.list.clear();
			if(list!=null){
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
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder mHolder;
			// Rows are inflated once and their child views cached in a ViewHolder kept as the
			// row's tag; recycled rows reuse that holder.
			if (convertView == null) 
			{
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.service_all_oder_item, null);
				mHolder.tv_wash_car_date = (TextView) convertView.findViewById(R.id.tv_wash_car_date);
				mHolder.tv_wash_car_state = (TextView) convertView.findViewById(R.id.tv_wash_car_state);
				mHolder.tv_wash_car_store_name = (TextView) convertView.findViewById(R.id.tv_wash_car_store_name);
				mHolder.tv_wash_car_service_name = (TextView) convertView.findViewById(R.id.tv_wash_car_service_name);
				mHolder.tv_wash_car_sum_money = (TextView) convertView.findViewById(R.id.tv_wash_car_sum_money);
				mHolder.img_wash_car_img = (ImageView) convertView.findViewById(R.id.img_wash_car_img);
				mHolder.btn_wash_car_evaluate = (Button) convertView.findViewById(R.id.btn_wash_car_evaluate);
				mHolder.btn_use_now = (Button) convertView.findViewById(R.id.btn_use_now);
				mHolder.wash_oder_click_view = convertView.findViewById(R.id.wash_oder_click_view);
				mHolder.line = convertView.findViewById(R.id.line);
				mHolder.checkbox_select = (CheckBox) convertView.findViewById(R.id.checkbox_select);
				convertView.setTag(mHolder);
			}
			else 
			{
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			CommonDataInfo dataInfo = list.get(position);
			String id = dataInfo.getString("id");//订单Id
			String source_id = dataInfo.getString("source_id");
			String amount = dataInfo.getString("amount");
			String money = dataInfo.getString("money");
			String state = dataInfo.getString("state");
			String date_recorded = dataInfo.getString("date_recorded");
			String source_type = dataInfo.getString("source_type");
			String order_code = dataInfo.getString("order_code");
			String is_commented = dataInfo.getString("is_commented");
			String refund_state = dataInfo.getString("refund_state");
			String address_id = dataInfo.getString("address_id");
			String city_code = dataInfo.getString("city_code");
			String market_price = dataInfo.getString("market_price");
			String img = dataInfo.getString("img");
			String name = dataInfo.getString("name");//产品的名字
			String store_name = dataInfo.getString("store_name");
			mHolder.checkbox_select.setVisibility(View.GONE);//隐藏界面icon
			mHolder.tv_wash_car_date.setText(date_recorded);//创建时间
		    mHolder.tv_wash_car_store_name.setText(store_name);
		    // market_price, not money or amount, is shown as the total, followed by 元.
		    mHolder.tv_wash_car_sum_money.setText(market_price+"元");
		    mHolder.tv_wash_car_service_name.setText(name);
		    //判断订单状态
			if(!TextUtils.isEmpty(state)&&"init".equals(state))
			{
				//无订单状态（说明是新建状态）
				mHolder.tv_wash_car_state.setText("待支付");
				// A new unpaid order shows the divider and the 立即支付 button; this is the only state
				// that makes btn_use_now visible.
				mHolder.line.setVisibility(View.VISIBLE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setText("立即支付");
			}
			else if(!TextUtils.isEmpty(state)&&state.equals("finished"))
			{
				//待发货
				mHolder.tv_wash_car_state.setText("待发货");
				mHolder.line.setVisibility(View.GONE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			else if(!TextUtils.isEmpty(state)&&state.equals("sended"))
			{
				//待收货
				mHolder.btn_wash_car_evaluate.setVisibility(View.VISIBLE);
				// Shipped orders reuse the evaluate button as a 待收货 button, which also opens the
				// detail page.
				mHolder.btn_wash_car_evaluate.setText("待收货");
				mHolder.tv_wash_car_state.setText("待收货");
				mHolder.line.setVisibility(View.VISIBLE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			else if(!TextUtils.isEmpty(state)&&state.equals("received"))
			{
				//已完成
				mHolder.tv_wash_car_state.setText("订单完成");
				mHolder.line.setVisibility(View.GONE);
				mHolder.btn_wash_car_evaluate.setVisibility(View.GONE);
				mHolder.btn_use_now.setVisibility(View.GONE);
			}
			/**对产品图片进行赋值找到控件进行显示*/
			ImageLoaderManager.getInstance().displayImage(img, mHolder.img_wash_car_img,R.drawable.preferenc_list); 
			// The position is stored as a tag and read back by the listener's instance
			// initializer, which runs when the listener is created here, not at click time, so
			// each listener keeps the order for this row.
			mHolder.wash_oder_click_view.setTag(position);
			mHolder.wash_oder_click_view.setOnClickListener(new View.OnClickListener() 
			{
				CommonDataInfo dataInfo;
				int p ;
				{
					p= (Integer) mHolder.wash_oder_click_view.getTag();//获取点击列表的位置
					dataInfo = list.get(p);
				}
				@Override
				public void onClick(View v) 
				{
					jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class); //跳转到详情页面
				}
			});
			
			// Same pattern as the row click; all three click targets open the same detail
			// activity.
			mHolder.btn_wash_car_evaluate.setTag(position);
			mHolder.btn_wash_car_evaluate.setOnClickListener(new View.OnClickListener() 
			{
				CommonDataInfo dataInfo;
				int p ;
				{
					p= (Integer) mHolder.btn_wash_car_evaluate.getTag();//获取点击列表的位置
					dataInfo = list.get(p);
				}
				@Override
				public void onClick(View v) 
				{
					jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class); //跳转到详情页面
				}
			});
			
			mHolder.btn_use_now.setTag(position);
			mHolder.btn_use_now.setOnClickListener(new View.OnClickListener() 
			{
				CommonDataInfo dataInfo;
				int p ;
				{
					p= (Integer) mHolder.btn_use_now.getTag();//获取点击列表的位置
					dataInfo = list.get(p);
				}
				@Override
				public void onClick(View v) 
				{
					jumpTo(dataInfo,CarBoutiqueOrderDetailActivity.class); //跳转到详情页面
				}
			});
			return convertView;
		}

		class ViewHolder 
		{
			TextView tv_wash_car_date,tv_wash_car_state,tv_wash_car_store_name;
			TextView tv_wash_car_service_name,tv_wash_car_sum_money;
			ImageView img_wash_car_img;
			Button btn_wash_car_evaluate;
			Button btn_use_now;
			View wash_oder_click_view;
			View line;
			CheckBox checkbox_select;
		}
	}
	
	/** 根据加载结果刷新空页面 */
	private void refreshEmptyView(NetDataDecode decode)
	{
		// An empty list shows a no-orders message after a successful load or a connection error
		// after a failure, and only the failure case passes true as the third argument.
		if(dataList.size()==0)
		{
			//列表无数据
			if(decode.isLoadOk())
			{
				//请求成功但是无数据显示
				infoManager.showView(true,"您没有待发货的订单",false);
			}
			else
			{
				//请求失败
				infoManager.showView(true,"连接服务器失败！",true);
			}
		}
		else 
		{
			//列表有数据
			infoManager.showView(false,null,false);
		}
	}
	
}
