/*
 * Shows a swipeable sequence of four guide images and, on release over the last one, opens
 * MainActivityNew and records that the guide was seen. getData decodes the images into dataList,
 * which the adapter pages through and onDestroy recycles. A balance request is sent on create, and
 * its reply is stored both in the user data and in the "config" preferences.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.List;

import org.taptwo.android.widget.ViewFlow;

public class GuideActivity extends SuperActivity {
	private final String image_path = "guide";
	List<Bitmap> dataList;
	private ViewFlow viewFlow; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_view);
		
		initData();
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View arg0) {
		
	}

	/**
	 * Loads the images here; the adapter counts zero pages while dataList is null, so nothing
	 * shows until this has run.
	 */
	@Override
	public void initTitle() {

		getData();
	}

	@Override
	public void initView() {
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		FLowAdapter adapter = new FLowAdapter();
		viewFlow.setAdapter(adapter);
	}
	
	/**
	 * Decodes the four drawables in order; if one decode throws, the list keeps only the images
	 * decoded before it.
	 */
	private void getData()
	{
		try 
		{
			dataList = new ArrayList<Bitmap>();
			
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide1);
			dataList.add(bitmap);
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide2);
			dataList.add(bitmap);
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide3);
			dataList.add(bitmap);
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide4);
			dataList.add(bitmap);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initData()
	{
		String url = ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY);
		NetDataDecode.loadDataPost(url, null, ZwyDefine.TOTAL_MONEY, this);
	}

	/**
	 * Recycles each bitmap to free its memory; the isRecycled check keeps a bitmap from being
	 * recycled twice.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		for(int i = 0; i < dataList.size(); i++)
		{
			Bitmap bitmap = dataList.get(i);
			if(!bitmap.isRecycled())
			{
				bitmap.recycle();
			}
		}
	}
	
	
	class FLowAdapter extends BaseAdapter {

		int[] res = { R.drawable.guide1,
				R.drawable.guide2, R.drawable.guide3, R.drawable.guide4 };

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
		}


		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(final int postion, View view, ViewGroup parent) {
			Hodler hodler = null;
			if (view == null) {
				hodler = new Hodler();
				view = View.inflate(GuideActivity.this,
						R.layout.flow_item_view, null);
				hodler.info = (ImageView) view.findViewById(R.id.image_view);
				view.setTag(hodler);
			} else {
				hodler = (Hodler) view.getTag();
			}
			Bitmap bitmap = dataList.get(postion);
			hodler.info.setImageBitmap(bitmap);
			
			view.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					int action = event.getAction();
					switch (action)
					{
					// Only a release on the last page leaves the guide: with four images that is
					// position 3. It opens the main screen, closes this one and records the guide
					// as seen.
					case MotionEvent.ACTION_UP:
						if(dataList != null && postion == dataList.size() - 1)
						{
							Intent intent = new Intent();
							intent.setClass(GuideActivity.this, MainActivityNew.class);
							GuideActivity.this.startActivity(intent);
							GuideActivity.this.finish();
							ZwyPreferenceManager.setGuideFlag(true);
						}
						break;

					default:
						break;
					}
					// Returning false passes the event on to the view's own handling.
					return false;
				}
			});
			// The empty click listener makes the view clickable, so it claims the down event and
			// the following up event reaches the touch listener above.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
				}
			});
			return view;
		}
		
		
		class Hodler {
			ImageView info;
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int what) {
		if(what == ZwyDefine.TOTAL_MONEY)
		{
			if(decode.isLoadOk())
			{
				CommonDataInfo dataInfo = decode.getDataInfo();
				String total_point = dataInfo.getString("total_point");
				userDataManager.setTotalPoint(total_point);
				// Mode 0 is private; commit writes the "last_money" value synchronously.
				SharedPreferences preferences = getSharedPreferences("config", 0);
				preferences.edit().putString("last_money", total_point).commit();
			}
		}
	}
}
