/*
 * Shows a paged list of orders waiting for payment and opens the payment screen for a tapped row.
 * initData, onRefresh, onLoadMore and refreshData all lead to getMore, which posts the page
 * request; onConectOver then appends the result to dataList and hands it to the adapter. The list
 * reloads from page 1 on every onResume. A reload asked for during a load sets reloadPending, so
 * the response in flight is dropped and page 1 is fetched again. The adapter pads short product
 * names with invisible text and colours the price red.
 */
package com.galnelix.carwash.fragment;

import android.content.Intent;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.CarBoutiquePayOderNewActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.maxwin.view.XListView;

public class WaitPayFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener, NetDataDecode.OnNetRequestListener {
	private View view;
	private XListView x_list;
	/**
	 * 列表数据
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	/**
	 * 每页显示条数
	 */
	int per_page = 10;
	/**
	 * 页码
	 */
	int page;
	/**
	 * 提示管理器
	 */
	private EmptyInfoManager infoManager;
	/**
	 * Set by getMore and cleared at the top of onConectOver; getMore sends nothing while it is
	 * true.
	 */
	boolean isLoading = false;
	/**
	 * 加载中收到刷新请求，待当前请求返回后重新从第一页加载
	 */
	boolean reloadPending = false;
	Adapter adapter;
	private RelativeLayout relative_delete;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tradcenter_my_pay_list, container, false);
        initView();
	 	ZwyContextKeeper.addFragment(this);
        return view;
    }

	public void initView() {
		relative_delete = (RelativeLayout)view.findViewById(R.id.relative_delete);
		// The delete bar is hidden as soon as the view is built.
		relative_delete.setVisibility(View.GONE);
		infoManager = new EmptyInfoManager(view, this);
		TextView delete = (TextView) view.findViewById(R.id.delete);
        // Clicks on the delete view reach onClick, whose switch acts only on refresh_image.
        delete.setOnClickListener(this);
        infoManager.start();
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first one after onCreateView, so coming back to this
		// screen always fetches page 1 again.
		initData();	
	}
	
	private void initData() {
		if (isLoading) {
			// This only flags the reload; the lines below still reset page and dataList, and
			// getMore then shows the toast instead of sending because isLoading is true.
			reloadPending = true;
		}
		page = 1;
		dataList.clear();
        getMore();
    }
	
    /**
     * 获取更多数据
     */
    private void getMore() {
        // While a request is pending, this only stops the indicators and shows a toast; any
        // deferred reload is started later from onConectOver.
        if (isLoading) {
            x_list.stopLoadMore();
            x_list.stopRefresh();
            ZwyCommon.showToast("正在加载...");
        } else {
        	isLoading = true;
            // page is kept one ahead of the page sent: a reset value of 1 becomes 2 and page 1 is
            // requested, and a following load-more requests page 2.
            page += 1;
            String url = ZwyDefine.getUrl(ZwyDefine.TRADINGCENTERW);
            HashMap<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("page", (page - 1) + "");
            dataMap.put("per_page", per_page + "");
            NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADINGCENTERW, this);
        }
        
    }
    
	/**
     * 刷新空数据提示
     * @param decode
     */
    private void refreshEmptyView(NetDataDecode decode) {
        if (dataList.size() == 0) {
            if (decode.isLoadOk()) {        	
                infoManager.showView(true, "暂无待支付记录", false);
            } else {
                infoManager.showView(true, "连接服务器失败！", true);
            }
        } else {
            infoManager.showView(false, null, false);
        }
    }
    
	/**
     * 刷新
     */
    private void refreshData() {
        // Does not set reloadPending, so during a pending load it only reaches the loading toast
        // in getMore.
        dataList.clear();
        page = 1;
        infoManager.start();
        getMore();
    }

    @Override
    public void onRefresh() {
        if (isLoading) {
            // A pull during a load is deferred, not dropped: onConectOver sees reloadPending and
            // starts again from page 1.
            reloadPending = true;
        }
        dataList.clear();
        page = 1;
        getMore();
    }

    @Override
    public void onLoadMore() {
        getMore();
    }

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		// The response that was in flight when the reload was asked for is discarded unread, and
		// page 1 is requested; the empty view and adapter stay as they are until that new response
		// arrives.
		if (reloadPending) {
			reloadPending = false;
			dataList.clear();
			page = 1;
			getMore();
			return;
		}
		// 获取加载的数据
        if (decode.isLoadOk()) {
            List<CommonDataInfo> resultList = decode.getList();
            if (resultList != null && resultList.size() > 0) {
            	dataList.addAll(resultList);
                // A short page marks the end: with per_page at 10, 7 items turn pull-to-load off,
                // while exactly 10 turn it on.
                if (resultList.size() < per_page) {
                    x_list.setPullLoadEnable(false);
                } else {
                   x_list.setPullLoadEnable(true);
                }
            } else {
                x_list.setPullLoadEnable(false);
            }
        } else {
            // Undoing the increment made in getMore means the next load-more retries the same
            // page.
            page -= 1;
		}
		refreshEmptyView(decode);
		adapter.updateListView(dataList);
	}
	
	/**
	 * Colours desc red except for its last character. The regex removes each non-digit followed by
	 * a dot; for "12.5元" nothing matches, the full string is found at index 0, and the span runs
	 * from 0 to 0 + 5 - 1 = 4, which covers "12.5". Any exception falls back to plain text.
	 */
	private void  patterns(TextView dialog_message,String desc ){
		try {
			String regEx = "[^0-9]\\."; 
			// 编译正则表达式
			Pattern p = Pattern.compile(regEx); 
			Matcher m = p.matcher(desc);
			SpannableStringBuilder style=new SpannableStringBuilder(desc);
			if(desc.contains(m.replaceAll("").trim())){
				style.setSpan(new ForegroundColorSpan(Color.RED),desc.indexOf(m.replaceAll("").trim()), desc.indexOf(m.replaceAll("").trim())+m.replaceAll("").trim().length()-1,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			dialog_message.setText(style);
		} catch (Exception e) {
			dialog_message.setText(desc);
		}	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh_image: //刷新
			refreshData();
			break;
		default:
			break;
		}
	}
	
	public class Adapter extends BaseAdapter {
		private String[] commonName;
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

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
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolder holder;
			// Each row is inflated once and its child views are cached in a ViewHolder tag that
			// recycled rows reuse.
			if(view == null){
				view = LayoutInflater.from(WaitPayFragment.this.getActivity()).inflate(R.layout.mynew_billl_list_items, null);
				holder = new ViewHolder();
				holder.click_views = (LinearLayout)view.findViewById(R.id.click_views);
				holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);	
				holder.service_type = (TextView) view.findViewById(R.id.service_type);	
				holder.store_name = (TextView) view.findViewById(R.id.store_name);	
				holder.context_name = (TextView) view.findViewById(R.id.context_name);	
				holder.price = (TextView) view.findViewById(R.id.price);	
				holder.three_line = (TextView) view.findViewById(R.id.three_line);	
				holder.myspace = (TextView) view.findViewById(R.id.myspace);	//第二个textview
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}
			final CommonDataInfo infor = list.get(position);
			String server_type = infor.getString("server_type");//服务类型
			holder.service_type.setText(server_type);
			String store_name = infor.getString("store_name");//服务商名称
			holder.store_name.setText(store_name);
			final String common_name_pre = infor.getString("common_name_pre");//产品名称
			// Resetting myspace first stops a recycled row from keeping the padding left by the
			// name it showed before.
			holder.myspace.setText("");
			holder.three_line.setText(common_name_pre != null ? common_name_pre.trim() : "");
			if(common_name_pre != null){
				// The filler length is four minus the name length (3, 2, 1 or 0 characters for
				// names of 1 to 4), and INVISIBLE makes the filler take up width without being
				// seen. The length is measured before trimming.
				if(common_name_pre.length() == 1){
					holder.myspace.setVisibility(View.INVISIBLE);
					holder.myspace.setText("哼哼哼");
					holder.three_line.setText(common_name_pre.trim());	
				}else if(common_name_pre.length() == 2){
					holder.myspace.setVisibility(View.INVISIBLE);
					holder.myspace.setText("哼哼");
					holder.three_line.setText(common_name_pre.trim());	
				}else if(common_name_pre.length() == 3){
					holder.myspace.setVisibility(View.INVISIBLE);
					holder.myspace.setText("哼");
					holder.three_line.setText(common_name_pre.trim());	
				}else if(common_name_pre.length() == 4){
					holder.myspace.setVisibility(View.INVISIBLE);
					holder.myspace.setText("");
					holder.three_line.setText(common_name_pre.trim());	
				}
				
			}
			final String common_name_next = infor.getString("common_name_next");//产品内容
			holder.context_name.setText(common_name_next);
			final String money = infor.getString("money");
			// The suffix is added before patterns runs, so the red span, which stops one character
			// short of the end, leaves the suffix uncoloured.
			patterns(holder.price, money+"元");//产品价格
			String source_type = infor.getString("source_type");//1增值产品 ，2今日优惠，3精品团购
			if (source_type.equals("1") || source_type.equals("2") || source_type.equals("3")) {
				holder.checkbox.setVisibility(View.INVISIBLE);
			} else {
				holder.checkbox.setVisibility(View.INVISIBLE);
			}
			  
			
			// The position is stored on the view and read back at click time, because a recycled
			// row gets a new listener for each position it shows.
			holder.click_views.setTag(position);
			holder.click_views.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int p = Integer.parseInt(v.getTag().toString());
					CommonDataInfo infors = list.get(p);
					String  ids = infors.getString("id"); 
					String  order_code = infors.getString("order_code"); 
					String  money = infors.getString("money"); 
					String  market_price = infors.getString("market_price"); 
					String address_id = infors.getString("address_id");
					String common_name_next = infors.getString("common_name_next");
					
					// Several extra keys differ from the row's field names: order_code is sent as
					// order_codes, money as moneys and common_name_next as common_names.
					Intent intent = new Intent(WaitPayFragment.this.getActivity(), CarBoutiquePayOderNewActivity.class);
					intent.putExtra("ids", ids);
					intent.putExtra("jump", "jump");
					intent.putExtra("market_price", market_price);
					intent.putExtra("address_id", address_id);
					intent.putExtra("order_codes", order_code);
					intent.putExtra("moneys", money);
					intent.putExtra("common_names", common_name_next);
					startActivity(intent);
				}
			});
			return view;
		}
	}
	/**
	 * Caches one row's child views so that getView can skip the lookups on recycled rows.
	 */
	public class ViewHolder{
		private LinearLayout click_views;
		private CheckBox checkbox;
		private TextView three_line;
		private TextView myspace; //空格
		private TextView service_type; //保洁类型
		private TextView store_name; //商品名称
		private TextView context_name; //服务内容
		private TextView price; //价格
	}
	
	
}
