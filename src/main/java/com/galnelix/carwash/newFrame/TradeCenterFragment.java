/*
 * Shows the trade-center screen: four rows that each open their own activity, plus a banner image
 * fetched from the server. When the view is built, the fragment registers with ZwyContextKeeper,
 * makes itself the click listener for the rows and sends a POST asking for home-page ad info. The
 * reply comes back through onConectOver on the main thread, which loads the image into the banner
 * and keeps the ad's link URL as the banner's tag.
 */
package com.galnelix.carwash.newFrame;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.MyEvaluationActivity;
import com.galnelix.carwash.activity.MyNewBillsActivity;
import com.galnelix.carwash.activity.MyOrderListActivity;
import com.galnelix.carwash.activity.MypreferentialListActivity;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class TradeCenterFragment extends SuperFragment {
	private ImageView img_banner;
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view field must be set before initView runs, because every lookup there goes through
		// it.
		view = inflater.inflate(R.layout.trading_center, container, false);
		ZwyContextKeeper.addFragment(this);
		initView();
		initTitle();
		return view;
	}

	@Override
 	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			ZwyLog.i("test", "onHiddnChanged_tradeCenterFragment_");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void initTitle() {
		
	}

	public void initView() {

		((RelativeLayout) view.findViewById(R.id.mine_bill))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.mine_preferential))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.mine_order))
				.setOnClickListener(this);
		((RelativeLayout) view.findViewById(R.id.mine_evalucation))
				.setOnClickListener(this);
		// The banner is looked up before the request starts, so the reply callback has a view to
		// fill.
		img_banner = (ImageView) view
				.findViewById(R.id.img_banner);
		loadAdInfo();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		// Each row id maps to one activity class, and the intent chosen here is started after the
		// switch.
		switch (v.getId()) {
		case R.id.mine_bill:
			intent = new Intent(getActivity(), MyNewBillsActivity.class);
			break;
		case R.id.mine_preferential:
			intent = new Intent(getActivity(), MypreferentialListActivity.class);
			break;
		case R.id.mine_order:
			intent  = new Intent(getActivity(),MyOrderListActivity.class);
			break;
		case R.id.mine_evalucation:
			intent  = new Intent(getActivity(),MyEvaluationActivity.class);
			break;

		default:
			break;
		}
		startActivity(intent);
	}

	public void loadAdInfo(){
		String url = ZwyDefine.getUrl(ZwyDefine.AD_INFO);
		HashMap<String,Object> hashMap = new HashMap<String,Object>();
		// The request always asks for the home_page ad. Passing this fragment as listener routes
		// the reply to onConectOver with type AD_INFO.
		hashMap.put("type", "home_page");
		NetDataDecode.loadDataPost(url, hashMap, ZwyDefine.AD_INFO,this);
	}
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Nothing happens on a failed reply, so the banner keeps its layout image. getDataInfo
		// wraps the reply's "info" object, so img and url are read from inside it.
		if (decode.isLoadOk()) {
			CommonDataInfo dataInfo = decode.getDataInfo();
			String img = dataInfo.getString("img");
			String url = dataInfo.getString("url");
			// The link URL rides on the view's tag, and this fragment does not read it back.
			img_banner.setTag(url);
			ImageLoaderManager.getInstance().displayImage(img, img_banner);
		}
	}
}
