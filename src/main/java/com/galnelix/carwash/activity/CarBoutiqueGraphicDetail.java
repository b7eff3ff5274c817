/*
 * Shows a vertical list of images whose URIs arrive as a CharSequence list in the launching
 * intent, one image per row through the inner adapter. The activity and the adapter share one list
 * object, because updateListView stores the reference it is given instead of copying it. Each
 * onResume starts a countdown on the handler. When the countdown reaches zero it calls
 * refreshData, which pushes the same list to the adapter again. Pull-down refresh does the same
 * push and then ends its indicator, while pull-up loading is switched off.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;

import java.util.ArrayList;

import me.maxwin.view.XListView;

public class CarBoutiqueGraphicDetail extends SuperActivity implements XListView.IXListViewListener {

	/**
	 * 图片列表的listview
	 */
	private XListView x_list;
	
	private String cityCode;
	
	/**
	 * 图片列表的适配器
	 */
	private Adapter adapter;
	
	/**
	 * Replaced in initView by the intent extra, so this empty list only stands until then.
	 */
	ArrayList<CharSequence> arryList = new ArrayList<CharSequence>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_graphic_detail_view);
		ZwyContextKeeper.addActivity(this);
		
	}

	/**
	 * The left title text closes the screen, and the refresh image pushes the image list to the
	 * adapter again.
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.refresh_image:
			refreshData();
			break;
		default:
			break;
		}
	}
	
	private void initData() {
		getMore();
	}
	

	private void getMore() {
		
		
	}




	@Override
	public void onConectOver(NetDataDecode decodeData, int feibacktype) {
		
	}

	@Override
	public void initTitle() {
		new TitleManager(this, 
				"图文详情", this);
	}

	@Override
	public void initView() {
		// Reads the image URIs from the "detial_imgs_array" extra. The adapter's getCount calls
		// size() on this list, so the extra is expected to be present.
		arryList=getIntent().getCharSequenceArrayListExtra("detial_imgs_array");
		cityCode=getIntent().getStringExtra("cityCode");
		
		x_list = (XListView) findViewById(R.id.x_list);
		x_list.setXListViewListener(this);
		x_list.setDivider(null);
		// Pull-up loading is turned off; every image comes from the intent list at once.
		x_list.setPullLoadEnable(false);
		adapter=new Adapter();
		x_list.setAdapter(adapter);
		adapter.updateListView(arryList);

		initData();
		
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts a countdown. The message sent now sees time 2, reschedules itself one second
		// later and drops time to 1. The next sees 1, reschedules and drops to 0. The third, about
		// two seconds after resume, finds 0 and calls refreshData.
		time = 2;
		handler.sendEmptyMessage(100);
	}

	/**
	 * Remaining countdown ticks: set by onResume, decremented by the handler.
	 */
	int time = 0;

	// 每秒倒计时一次，倒计时结束后刷新列表
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 100:
				if (time > 0) {
					handler.sendEmptyMessageDelayed(100, 1000);
					time--;
				} else {
					refreshData();
				}
				break;
			}
		}
	};

	private void refreshData() {
		getMore();
		// Hands the shared list back to the adapter, whose notifyDataSetChanged makes the rows
		// redraw.
		adapter.updateListView(arryList);
	}
	
	
	@Override
	public void onRefresh() {
		adapter.updateListView(arryList);
		// The data is already local, so the pull-down indicator is ended right away.
		x_list.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		getMore();
	}
	

	private void refreshEmptyView(NetDataDecode decodeData) {
	
	}
	/************************************************************ 数据区 *******************************************************************/
	/************************************************************ 数据区 *******************************************************************/
	/************************************************************ 数据区 *******************************************************************/
	public class Adapter extends BaseAdapter {

		ArrayList<CharSequence> arryList = new ArrayList<CharSequence>();
		
		
		
		public void updateListView(ArrayList<CharSequence> arryLists) {
			// Keeps the caller's list by reference, so later changes to it show after the next
			// notify.
			this.arryList = arryLists;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return arryList.size();
		}

		@Override
		public Object getItem(int position) {
			return arryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Inflates a row only when no recycled view is given. The ViewHolder stored in the tag
			// lets reused rows skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						CarBoutiqueGraphicDetail.this).inflate(
						R.layout.car_boutique_graphic_item, null);
				viewHolder = new ViewHolder();
				viewHolder.imageview = (ImageView) convertView.findViewById(R.id.img_boutique_graphic);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Each entry is a CharSequence, turned into a String URI for the image loader and
			// logged under the "test" tag.
			String uri=arryList.get(position).toString();
			ZwyLog.i("test", "uri="+uri);
			ImageLoaderManager.getInstance().displayImage(uri, viewHolder.imageview);
			return convertView;
		}

		class ViewHolder {
			ImageView imageview;

		}

	}

}
