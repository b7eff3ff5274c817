/*
 * Shows a paged list of orders waiting for evaluation, fetched by POST and rendered through an
 * inner adapter whose rows open a detail screen chosen by the row's source_type. onCreateView
 * builds the views and starts the first load. initData, onRefresh and onLoadMore all lead to
 * getMore, which sends the request; onConectOver receives the result, appends it to dataList, sets
 * the pull-to-load flag and pushes the list to the adapter. The isLoading flag, shared by these
 * methods, keeps a second request from starting while one is pending. Static flags in UpdateState
 * let other screens ask for a reload, which onResume acts on.
 */
package com.galnelix.carwash.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.HomePageActivity;
import com.galnelix.carwash.activity.MyNewBillBoutiqueDetailsActivity2;
import com.galnelix.carwash.activity.TodayPreferentialDetailsActivity;
import com.galnelix.carwash.activity.TradingCenterFeatureServiceDetailsActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * Serves as the list's pull listener, the click listener handed to EmptyInfoManager, and the
 * network callback, so all three paths change the same page and dataList fields.
 */
public class WaitEvalucationFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener, NetDataDecode.OnNetRequestListener {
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
	 * Set in getMore and cleared only in onConectOver; while it is true, initData, onRefresh and
	 * getMore refuse to start another request.
	 */
	boolean isLoading = false;
	Adapter adapter;
	/**
	 * Read only in onResume, and null-checked there before each call.
	 */
	ListnerWaitEvalucationNumber listner;
	
	/**
	 * The listener is null when the system recreates the fragment; onResume then skips
	 * changeNumber.
	 */
	public WaitEvalucationFragment() {
	}

	/**
	 * Supplies the callback that onResume invokes just before it reloads the list.
	 */
	public WaitEvalucationFragment(ListnerWaitEvalucationNumber listner) {
		this.listner = listner;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tradcenter_my_evaluation_list, container, false);
        initView();
	 	ZwyContextKeeper.addFragment(this);
        return view;
    }

	public void initView() {
		infoManager = new EmptyInfoManager(view, this);
        infoManager.start();
		x_list = (XListView) view.findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Pull-to-load stays off until a response returns a full page of per_page items.
		x_list.setPullLoadEnable(false);
		adapter = new Adapter();
		x_list.setAdapter(adapter);

		// Clearing both flags before the first load stops the first onResume from starting a
		// second reload of the data that initData is already fetching.
		UpdateState.evalucationWaitFlag = false;
		UpdateState.evalucationWaitPayFlag = false;
        initData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flags are static, so another screen can set them to make this list reload when the
		// user comes back.
		if (UpdateState.evalucationWaitFlag) {
			UpdateState.evalucationWaitFlag = false;
			if (listner != null) listner.changeNumber(true);
			initData();
		}
		// If both flags are set, the listener is told twice; if the first request is still
		// pending, the second initData returns at its isLoading check.
		if (UpdateState.evalucationWaitPayFlag) {
			UpdateState.evalucationWaitPayFlag = false;
			if (listner != null) listner.changeNumber(true);
			initData();
		}
	}
	
	private void initData() {
		// While a request is in flight the whole reset is skipped, which leaves dataList and page
		// intact for the pending response.
		if (isLoading) {
			return;
		}
		// Clearing dataList here means the next response replaces the list rather than extending
		// it.
		page = 1;
		dataList.clear();
        infoManager.start();
        getMore();
    }
	
    /**
     * 获取更多数据
     */
    private void getMore() {
        // Both indicators are stopped so that a pull made during a load does not leave a spinner
        // running.
        if (isLoading) {
            x_list.stopLoadMore();
            x_list.stopRefresh();
            ZwyCommon.showToast("正在加载...");
            return;
        }
        isLoading = true;
        // page is kept one ahead of the page sent: after a reset to 1 it becomes 2 and page 1 is
        // requested; the next load-more makes it 3 and requests page 2.
        page += 1;
        String url = ZwyDefine.getUrl(ZwyDefine.TRADING_WAIT_EVALUCATION);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("page", (page - 1) + "");
        dataMap.put("per_page", per_page + "");
        // The response comes back through onConectOver, with this fragment as the listener.
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.ORDER_LIST, this);
    }
    
	/**
     * 刷新空数据提示
     * @param decode
     */
    private void refreshEmptyView(NetDataDecode decode) {
        // With no rows, a successful load shows the no-items text with the last flag false, while
        // a failed load shows the connection error with it set to true.
        if (dataList.size() == 0) {
            if (decode.isLoadOk()) {        	
                infoManager.showView(true, "暂无待评价", false);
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
        // Unlike initData, this does not check isLoading, so it clears the list and page even
        // while a request is pending.
        dataList.clear();
        page = 1;
        infoManager.start();
        getMore();
    }

    @Override
    public void onRefresh() {
        // During a load the pull gesture is only cancelled, and the list is left as it is.
        if (isLoading) {
            x_list.stopRefresh();
            return;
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
		// isLoading is cleared first, so any later refresh or load-more can start a new request.
		isLoading = false;
		x_list.stopLoadMore();
		x_list.stopRefresh();
		infoManager.end();
		// 获取加载的数据
        if (decode.isLoadOk()) {
            List<CommonDataInfo> resultList = decode.getList();
            if (resultList != null && resultList.size() > 0) {
            	dataList.addAll(resultList);
                // A short page marks the end: with per_page at 10, a response of 7 items turns
                // pull-to-load off, while exactly 10 turns it on so the next page can be tried.
                if (resultList.size() < per_page) {
                    x_list.setPullLoadEnable(false);
                } else {
                   x_list.setPullLoadEnable(true);
                }
            } else {
                x_list.setPullLoadEnable(false);
            }
        } else {
            // Undoing the increment made in getMore means the next load-more asks for the same
            // page again.
            page -= 1;
		}
		refreshEmptyView(decode);
		// The adapter copies dataList into its own list, so clearing dataList later does not
		// change the rows until the next update.
		adapter.updateListView(dataList);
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
	
	/**
	 * Keeps its own copy of the rows and rebuilds it as a whole on each update.
	 */
	public class Adapter extends BaseAdapter {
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
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ViewHolders holder;
			// Each row is inflated once and its child views are cached in a ViewHolders tag; a
			// recycled row reuses that holder.
			if(view == null){
				view = LayoutInflater.from(WaitEvalucationFragment.this.getActivity()).inflate(R.layout.tradcenter_my_evaluation_wait_list_item, null);
				holder = new ViewHolders();
				holder.clickview = (LinearLayout)view.findViewById(R.id.clickview);
				holder.imageview = (ImageView) view.findViewById(R.id.imageview);	
				holder.preferential_content = (TextView) view.findViewById(R.id.preferential_content);
				holder.store_name = (TextView) view.findViewById(R.id.store_name);
				holder.discount_price = (TextView) view.findViewById(R.id.discount_price);
				view.setTag(holder);
			}else{
				holder = (ViewHolders)view.getTag();
			}
			    final CommonDataInfo infor = list.get(position);
		       infor.getString("id");
		       final String mark1 = infor.getString("mark1");
		       String mark2 = infor.getString("mark2");
		       final String img = infor.getString("img");
		       final String money = infor.getString("money");
		       infor.getString("source_type");
				holder.preferential_content.setText(mark1);
				holder.store_name.setText(mark2);
				holder.discount_price.setText(money);
				if (TextUtils.isEmpty(img)) {
					// The placeholder is set on both paths, so a recycled row does not keep the
					// image of the row it showed before.
					holder.imageview.setImageResource(R.drawable.preferenc_list); 
				} else {
					holder.imageview.setImageResource(R.drawable.preferenc_list); 
					ImageLoaderManager.getInstance().displayImage(img, holder.imageview, R.drawable.preferenc_list, 15);// 加载图片
				}
				
				// The position is stored on the view and read back at click time, because a
				// recycled row gets a new listener for each position it shows.
				holder.clickview.setTag(position);
				holder.clickview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int p = Integer.parseInt(v.getTag().toString());
						CommonDataInfo infors = list.get(p);
						String  ids = infors.getString("id"); 
						String  order_code = infors.getString("order_code"); 
						String  source_type = infors.getString("source_type");//1增值产品 ，2今日优惠，3精品团购
						String  source_id = infors.getString("source_id"); 
						
						
						Intent intent = null;
						// For any other source_type the intent stays null, so the click does
						// nothing.
						if(source_type.equals("1")){
							intent = new Intent(WaitEvalucationFragment.this.getActivity(),TradingCenterFeatureServiceDetailsActivity.class);
							intent.putExtra("id", ids);
							intent.putExtra("order_code", order_code);
							intent.putExtra("source_type", source_type);
							intent.putExtra("visible_bottom", "visible_bottom");
							intent.putExtra("source_id", source_id);
						}else if(source_type.equals("2")){
							intent = new Intent(WaitEvalucationFragment.this.getActivity(), TodayPreferentialDetailsActivity.class);
							intent.putExtra("id", ids);
							intent.putExtra("order_code", ids);
							intent.putExtra("visible_bottom", "visible_bottom");
							intent.putExtra("service_number", "service_number");
							intent.putExtra("source_type", source_type);
							intent.putExtra("source_id", source_id);
						}else if(source_type.equals("3")){
							intent = new Intent(WaitEvalucationFragment.this.getActivity(), MyNewBillBoutiqueDetailsActivity2.class);
							intent.putExtra("visible_bottom", "visible_bottom");
							intent.putExtra("source_type", source_type);
							intent.putExtra("common_id", ids);
							intent.putExtra("source_id", source_id);
							// The city code is read from HomePageActivity at click time, not when
							// the row is bound.
							intent.putExtra("cityCode", HomePageActivity.returnCityCode());
						}
						if (intent != null) {
							WaitEvalucationFragment.this.getActivity().startActivity(intent);
						}
					}
				});
			return view;
		}
	}
	/**
	 * Caches one row's child views so that getView can skip the lookups on recycled rows.
	 */
	public class ViewHolders{
		private LinearLayout clickview;
		private ImageView imageview;//产品图片
		private TextView preferential_content;//优惠内容
		private TextView store_name;//来源
		private TextView  discount_price; //优惠价格
	}
	
	
	
	 /**
	  * Implemented by the host; this fragment only ever passes true.
	  */
	 public interface ListnerWaitEvalucationNumber{
		void changeNumber(boolean isChange);
	}
}
