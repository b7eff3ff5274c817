/*
 * Shows the details of one 4S shop, identified by the "id" intent extra, and lets the user book,
 * call, navigate to it or open its reviews. Loading starts in initData: a cached row in the
 * store_details SQLite table is read on a background thread and rendered first, then fresh data is
 * requested over the network. Otherwise the network is asked directly. Each network result arrives
 * in onConectOver, which writes it back to the table on another thread and renders it through
 * refreshView. url and dataMap are built in getData and reused by every later request.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.db.DBManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class _4SShopDetailactivity extends SuperActivity{
	ImageView						imgView, imgAgentCompensation;
	TextView						txtName, txtAddress, txtTel,
									txtAgentCompensation, txtCarBrandScope,
									txtInsuranceCompany,txtContent;
	TitleManager					titleManager;
	View							locationView;// 定位View
	View							phoneView;													// 电话View
	EmptyInfoManager				infoManager;
	CommonDataInfo					dataInfo;
	/**
	 * These fields stay null until refreshView copies them from dataInfo, so click handlers that
	 * read them before data arrives see null values.
	 */
	String							address, lng, lat, tel,name,store_id;							// 地址,定位坐标，电话，门店名称

	/**
	 * dataMap and url are rebuilt on each getData call; the cache thread's follow-up request
	 * reuses them, so getData must run before selectDataFromBasic.
	 */
	private HashMap<String, Object>	dataMap;
	private String					url;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shops_4s_detail);

		// The database handles are assigned before initData because getData and the background
		// threads it starts query through them.
		dbm = DBManager.getInstance();
		write = dbm.getWrite();
		read = dbm.getRead();
		
		// The same id serves as the query parameter, the cache key, and the extra handed to the
		// booking and review screens.
		store_id =getIntent().getStringExtra("id");
		// initData calls infoManager.start(), so initView must already have created infoManager by
		// this point.
		initData();

		ZwyContextKeeper.addActivity(_4SShopDetailactivity.this);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.title_left_text:
				finish();
				break;
			case R.id.title_right_text:
				Intent intent = createIntent(_4SReserveActivity.class);
				// The booking screen receives the shop id under the key "store_id", not "id".
				intent.putExtra("store_id", store_id);
				startActivity(intent);
				break;
			case R.id.phone_view:
				showPhoneDialog();
				break;
			case R.id.loaction_view:
				// Double.parseDouble throws for a null or non-numeric lat/lng, for example when
				// tapped before data has loaded; the catch turns that into a logged no-op.
				try{
				Intent ins = LocationManager.location(address,
						Double.parseDouble(lat), Double.parseDouble(lng));
				// A null from LocationManager falls back to the in-app LocationActivity, which
				// gets the destination as doubles under to_lat/to_lng.
				if(ins==null){
					ins=new Intent();
					ins.setClass(_4SShopDetailactivity.this, LocationActivity.class);
					ins.putExtra("to_lat", Double.parseDouble(lat));
					ins.putExtra("to_lng", Double.parseDouble(lng));
				}
				startActivity(ins);
				}catch(Exception e){
					e.printStackTrace();
				}
				break;
				case R.id.evaluation_view:// 点击评论
					Intent in1=new Intent();
					in1.setClass(this, Evaluation4SListActivity.class);
					in1.putExtra("store_name", name);
					in1.putExtra("store_4s_id", store_id);
					startActivity(in1);
					break;
			case R.id.refresh_image:
				// Retrying reruns the whole load, including the cache check, and restarts the
				// loading view.
				initData();
				break;
		}
	}

	/**
	 * 初始化头部
	 */
	@Override
	public void initTitle()
	{
		// The right-hand title item starts as plain "预约" text with its image hidden; refreshView
		// later switches it to "业务预约" and shows the image once data is present.
		titleManager = new TitleManager(this, "详情", this);
		titleManager.HideImageView(1);
		titleManager.changeText(1, "预约");
	}

	/**
	 * 初始化UI
	 */
	@Override
	public void initView()
	{
		locationView = findViewById(R.id.loaction_view);
		phoneView = findViewById(R.id.phone_view);
		locationView.setOnClickListener(this);
		phoneView.setOnClickListener(this);
		infoManager = new EmptyInfoManager(this,this);
		// 初始化左边商家的信息
		imgView = (ImageView) findViewById(R.id.img_view);
		txtName = (TextView) findViewById(R.id.name_text);
		txtAddress = (TextView) findViewById(R.id.address_text);
		txtTel = (TextView) findViewById(R.id.tel_text);

		imgAgentCompensation = (ImageView) findViewById(R.id.img_agent_compensation);
		txtAgentCompensation = (TextView) findViewById(R.id.txt_agent_compensation);

		txtCarBrandScope = (TextView) findViewById(R.id.txt_car_brand_scope);
		txtInsuranceCompany = (TextView) findViewById(R.id.insurance_company_text);
		txtContent = (TextView) findViewById(R.id.intro_text);
		findViewById(R.id.evaluation_view).setOnClickListener(_4SShopDetailactivity.this);
	}
	private void initData(){
		// The loading state started here is ended by infoManager.end(), either in the cache
		// runnable or in onConectOver.
		infoManager.start();
		getData();
	}
	JSONObject jsonR;
	private void getData(){
		// For store_id "12" this gives the detail endpoint plus "?store_4s_id=12"; the same id is
		// also sent in the POST map.
		url=ZwyDefine.getUrl(ZwyDefine._4S_SHOP_DETALI)+"?store_4s_id="+store_id;
		dataMap= new HashMap<String, Object>();
		dataMap.put("store_4s_id", store_id);
			// The network is used when the table is missing or dbm.exitsNull reports true;
			// otherwise the local row is tried first.
			if (dbm.tableExits("store_details") ) {

				if (dbm.exitsNull("store_details")) {
					NetDataDecode.loadDataPost(url, dataMap, ZwyDefine._4S_SHOP_DETALI,this);

				}else{
					selectDataFromBasic();
				}

			}else{
				NetDataDecode.loadDataPost(url, dataMap, ZwyDefine._4S_SHOP_DETALI,this);
			}
	}



	/**
	 * 刷新UI
	 */
	private void refreshView()
	{
			// A null dataInfo shows the failure message in place of the details, and nothing below
			// runs.
			if (dataInfo == null) {
				
				infoManager.showView(true, "连接服务器失败！",true);
				
			} else {
				infoManager.showView(false, null,true);
			
				address = dataInfo.getString("addr");
				lng = dataInfo.getString("lng");
				lat = dataInfo.getString("lat");
				tel = dataInfo.getString("tel");
				name = dataInfo.getString("name");
	
				String img = dataInfo.getString("img");
				String car_brand = dataInfo.getString("car_brand");
				String intro = dataInfo.getString("intro");
				String is_agent_compensation = dataInfo
						.getString("is_agent_compensation");
				JSONArray insurers=dataInfo.getJSONArray("insurers");
				if (TextUtils.isEmpty(img)) {
					imgView.setImageResource(R.drawable.item_icon);
				} else {
					ImageLoaderManager.getInstance().displayImage(img, imgView,
							R.drawable.item_icon);
				}
	
				txtName.setText(name);
				txtAddress.setText(address);
				txtTel.setText(tel);
				// Only the exact string "1" counts as supported; null or any other value shows the
				// unsupported icon and text.
				if ("1".equals(is_agent_compensation)) {
					imgAgentCompensation.setImageResource(R.drawable.icon_agent_compensation);
					txtAgentCompensation.setText("支持代办理赔");
				} else {
					imgAgentCompensation.setImageResource(R.drawable.icon_un_agent_compensation);
					txtAgentCompensation.setText("不支持代办理赔");
				}
	
				titleManager.changeText(1, "业务预约");
				titleManager.showImageView(1);
	
				txtCarBrandScope.setText(new StringBuilder("车厂：").append(car_brand)
						.toString());
				// Insurers are joined with commas, e.g. ["A","B","C"] gives "A,B,C" with no
				// trailing comma.
				StringBuilder stringBuffer = new StringBuilder();
				try
				{
					int size=insurers.length();
					for(int i=0;i<size;i++){
						stringBuffer.append(insurers.getString(i));
						if(i!=size-1){
							stringBuffer.append(",");
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
	
				// If insurers is null or is not an array, the exception above leaves the builder
				// empty, so "暂无！" is shown.
				if (TextUtils.isEmpty(stringBuffer)) {
					txtInsuranceCompany.setText("暂无！");
				} else {
					txtInsuranceCompany.setText(stringBuffer.toString());
				}
				if (TextUtils.isEmpty(intro)) {
					txtContent.setText("暂无！");
				} else {
					txtContent.setText(intro);
				}
				
				final String discount_info=dataInfo.getString("discount_info");
				
				TextView preferential_text=(TextView) findViewById(R.id.preferential_text);
				ImageView preferential_left_imageview=(ImageView) findViewById(R.id.preferential_left_imageview);
				// Both an empty value and the string "0" are treated as no discount and greyed
				// out.
				if (!TextUtils.isEmpty(discount_info) && !"0".equals(discount_info)) {
					preferential_text.setTextColor(getResources().getColor(
							R.color.color_deep_grey));
					preferential_left_imageview
							.setImageResource(R.drawable.preferential_normal_icon);
					preferential_text.setText(discount_info);
				} else {
					preferential_text.setTextColor(getResources().getColor(
							R.color.text_color_enable));
					preferential_left_imageview
							.setImageResource(R.drawable.preferential_unable_icon);
					preferential_text.setText("无优惠信息");
				}
				try
				{
					TextView txt_time_open_close=(TextView) findViewById(R.id.txt_time_open_close);
					String time_open=dataInfo.getString("time_open");
					String time_close=dataInfo.getString("time_close");
					// Times longer than five characters are cut to "HH:MM", e.g. "08:30:00"
					// becomes "08:30"; a null time throws, and the label is left unchanged.
					if(time_open.length()>5){
						time_open=time_open.substring(0,5);
					}
					if(time_close.length()>5){
						time_close=time_close.substring(0,5);
					}
					txt_time_open_close.setText(new StringBuilder("营业时间：").append(time_open)
							.append("~").append(time_close).toString());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				String star_level=dataInfo.getString("star_level");
				try
				{
					int num=Integer.valueOf(star_level);
					int[] id_s={R.id.star_view1_4s,R.id.star_view2_4s,R.id.star_view3_4s,R.id.star_view4_4s,R.id.star_view5_4s};
					// Stars from index num upward are set empty, e.g. star_level "3" blanks the
					// 4th and 5th. Values of 5 or more change nothing, and non-numeric or negative
					// values throw and are only logged.
					for (int i = num; i < id_s.length; i++){
						((ImageView) findViewById(id_s[i])).setImageResource(R.drawable.null_star);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		
	}

	/**
	 * 显示拨打电话ＤＩＡＬ
	 */
	private void showPhoneDialog()
	{

		// A new dialog is built on every tap and shows whatever tel currently holds.
		final Dialog phoneDialog = new Dialog(_4SShopDetailactivity.this,
				R.style.selectorDialog);
		phoneDialog.setContentView(R.layout.phone_dialog_view);

		TextView phoneText = (TextView) phoneDialog
				.findViewById(R.id.call_phone_text);

		phoneText.setText(tel);

		phoneText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				intent.setAction(Intent.ACTION_DIAL);
				Uri uri = Uri.parse("tel:" + tel);
				intent.setData(uri);
				startActivity(intent);

				// The dialog is cancelled after the dialer is launched, so returning to the app
				// shows the details screen without it.
				phoneDialog.cancel();
			}
		});

		View cancleText = phoneDialog.findViewById(R.id.cancle_text);

		cancleText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				phoneDialog.cancel();
			}
		});

		phoneDialog.show();

	}
	/**
	 * Assigned in onCreate; read is also used from the background threads started below.
	 */
	private DBManager dbm;
	private SQLiteDatabase write;
	private SQLiteDatabase read;
	/**
	 * Returns the id when store_details holds a row with it, otherwise null. The query runs only
	 * when a carwash_details table exists, so without that table the result is always null.
	 */
	public String selectFromBasic(String store_id)
	{
		String store_ids = null;
		if (dbm.tableExits("carwash_details")){
			
		
    Cursor c = null;
    try
    {
	    c = read.rawQuery("select id from store_details where id=? ",
	                      new String[]{store_id});
	
	    // When several rows match, the id read last is the one returned.
	    while (c.moveToNext())
	    {
	        store_ids =
	            c.getString(c.getColumnIndex("id"));
	    }
    }
    finally
    {
        if (c != null)
        {
            c.close();
        }
    }
		}
return store_ids;
	}
	

	public void selectDataFromBasic()
	{

		// The database reads run on this thread; all view work is posted to the main handler
		// below.
		new Thread()
		{

			@Override
			public void run()
			{
				// The table checks from getData are repeated because this thread runs later and
				// may see different table state.
				if (dbm.tableExits("store_details") && !dbm.exitsNull("store_details")){
				
				if (selectFromBasic(store_id) != null)
				{
					// The row is wrapped under "info" next to a result_code of 200, so
					// CommonDataInfo can extract the "info" map in the posted runnable.
					jsonR = new JSONObject();

					
					try
                    {
	                    jsonR.put("result_code", 200);
                    }
                    catch (Exception e1)
                    {
	                    e1.printStackTrace();
                    }
					Cursor c = null;
					try
					{
						c = read.rawQuery("select * from store_details where id=? ",
						                  new String[]{store_id});
						JSONObject json;
						// Each row overwrites "info", so only the last matching row is rendered.
						while (c.moveToNext())
						{

							try
							{
								json = new JSONObject();
								// This local store_id shadows the field only inside the try block;
								// the query above already used the field.
								String store_id = c.getString(c.getColumnIndex("id"));
								json.put("id", store_id);

								String responsor_id = c.getString(c.getColumnIndex("responsor_id"));
								json.put("responsor_id", responsor_id);

								String name = c.getString(c.getColumnIndex("name"));
								json.put("name", name);

								String img = c.getString(c.getColumnIndex("img"));
								json.put("img", img);

								String addr = c.getString(c.getColumnIndex("addr"));
								json.put("addr", addr);

								String lng = c.getString(c.getColumnIndex("lng"));
								json.put("lng", lng);

								String lat = c.getString(c.getColumnIndex("lat"));
								json.put("lat", lat);

								String geo = c.getString(c.getColumnIndex("geo"));
								json.put("geo", geo);

								String tel = c.getString(c.getColumnIndex("tel"));
								json.put("tel", tel);

								String time_open = c.getString(c.getColumnIndex("time_open"));
								json.put("time_open", time_open);

								String time_close = c.getString(c
								                                .getColumnIndex("time_close"));
								json.put("time_close", time_close);

								String car_brand = c.getString(c.getColumnIndex("car_brand"));
								json.put("car_brand", car_brand);

								String intro = c.getString(c.getColumnIndex("intro"));
								json.put("intro", intro);

								String is_supported_bidding = c.getString(c
								                                          .getColumnIndex("is_supported_bidding"));
								json.put("is_supported_bidding", is_supported_bidding);

								String is_agent_compensation = c.getString(c
								                                           .getColumnIndex("is_agent_compensation"));
								json.put("is_agent_compensation", is_agent_compensation);

								String status = c.getString(c.getColumnIndex("status"));
								json.put("status", status);

								String creator_id = c.getString(c.getColumnIndex("creator_id"));
								json.put("creator_id", creator_id);

								String date_last_updated = c.getString(c
								                                       .getColumnIndex("date_last_updated"));
								json.put("date_last_updated", date_last_updated);

								String date_recorded = c.getString(c
								                                   .getColumnIndex("date_recorded"));
								json.put("date_recorded", date_recorded);

								String discount_info = c.getString(c
								                                   .getColumnIndex("discount_info"));
								json.put("discount_info", discount_info);

								String city = c.getString(c
								                                   .getColumnIndex("city"));
								json.put("city", city);
								
								String star_level = c.getString(c
								                                   .getColumnIndex("star_level"));
								json.put("star_level", star_level);
								
								// insurers is stored and read back as plain text, while
								// refreshView reads it with getJSONArray.
								String insurers = c.getString(c
								                                   .getColumnIndex("insurers"));
								json.put("insurers", insurers);
								
								jsonR.put("info", json);

							}
							catch (Exception e)
							{
								e.printStackTrace();
							}

						}
					}
					finally
					{
						if (c != null){

							c.close();
						}

					}
					// refreshView touches views, so rendering is posted to the main thread once
					// the cursor is closed.
					ZwyContextKeeper.getHandler().post(new Runnable(){

						@Override
						public void run()
						{
							infoManager.end();
							if (jsonR.toString() != null){
								HashMap<String, Object> mapInfo = new CommonDataInfo(jsonR.toString()).getHashMapByKey("info");
								dataInfo=new CommonDataInfo(mapInfo);
							refreshView();
							
							// After the cached copy is shown, fresh data is still requested;
							// onConectOver then renders again and rewrites the cached row.
							NetDataDecode.loadDataPost(url, dataMap, ZwyDefine._4S_SHOP_DETALI,_4SShopDetailactivity.this);
							}

						}});

				}else{
					// When no cached row exists, the request is started directly from this
					// background thread.
					NetDataDecode.loadDataPost(url, dataMap, ZwyDefine._4S_SHOP_DETALI,_4SShopDetailactivity.this);
				}
				}
			}
		}.start();
	}
	
	/**
	 * Stores a network result in store_details on a background thread, so onConectOver can render
	 * without waiting for the write.
	 */
	public void insertIntoBasic(final NetDataDecode decode)
	{

		new Thread(){

			@Override
			public void run()
			{
				// Only loads reported as OK are written, and only when a carwash_details table
				// exists.
				if (decode.isLoadOk() && dbm.tableExits("carwash_details")){
				
				
					ContentValues values = new ContentValues();
					CommonDataInfo dataInfos = decode.getDataInfo();
					String id = dataInfos.getString("id");

					if (id != null)
					{
						if (selectFromBasic(id) != null)
						{

							// An existing row whose id equals this screen's store_id is updated in
							// place; an existing row with a different id leads to an insert keyed
							// by the server id. Failures of the update are ignored.
							if (store_id.equals(selectFromBasic(id)))
							{
								try
								{
									values = intoData(values, dataInfos, store_id);

									write.update("store_details",
											values,
											"id=?",
											new String[]{store_id});
								}
								catch (Exception e)
								{

								}
							}
							else
							{

								write.insert("store_details",
								             null,
								             intoData(values, dataInfos, id));
							}

						}
						else{
							// The values are filled here and again by the next call with the same
							// keys, so the second pass simply overwrites them with equal values.
							intoData(values, dataInfos, id);
							write.insert("store_details",
							             null,
							             intoData(values, dataInfos, id));
						}

					}

				}
				
			}}
			.start();

	}
	/**
	 * Fills and returns the same ContentValues instance it was given, with the row id taken from
	 * the parameter rather than the data. The column names must match those read back in
	 * selectDataFromBasic, so adding a column means changing both places.
	 */
	public ContentValues intoData(ContentValues values,
	                              CommonDataInfo dataInfos,
	                              String store_id)
	{
		values.put("id", store_id);
		String responsor_id = dataInfos.getString("responsor_id");
		values.put("responsor_id", responsor_id);
		String name = dataInfos.getString("name");
		values.put("name", name);
		String img = dataInfos.getString("img");
		values.put("img", img);
		String addr = dataInfos.getString("addr");
		values.put("addr", addr);
		String lng = dataInfos.getString("lng");
		values.put("lng", lng);
		String lat = dataInfos.getString("lat");
		values.put("lat", lat);
		String geo = dataInfos.getString("geo");
		values.put("geo", geo);
		String tel = dataInfos.getString("tel");
		values.put("tel", tel);
		String time_open = dataInfos.getString("time_open");
		values.put("time_open", time_open);
		String time_close = dataInfos.getString("time_close");
		values.put("time_close", time_close);
		String car_brand = dataInfos.getString("car_brand");
		values.put("car_brand", car_brand);
		String intro = dataInfos.getString("intro");
		values.put("intro", intro);
		String is_supported_bidding = dataInfos.getString("is_supported_bidding");
		values.put("is_supported_bidding", is_supported_bidding);
		String is_agent_compensation = dataInfos.getString("is_agent_compensation");
		values.put("is_agent_compensation", is_agent_compensation);

		String status = dataInfos.getString("status");
		values.put("status", status);
		String creator_id = dataInfos.getString("creator_id");
		values.put("creator_id", creator_id);

		String date_last_updated = dataInfos.getString("date_last_updated");
		values.put("date_last_updated", date_last_updated);

		String date_recorded = dataInfos.getString("date_recorded");
		values.put("date_recorded", date_recorded);

		String discount_info = dataInfos.getString("discount_info");
		values.put("discount_info", discount_info);

		String city = dataInfos.getString("city");
		values.put("city", city);
		
		String star_level = dataInfos.getString("star_level");
		values.put("star_level", star_level);
		
		String insurers = dataInfos.getString("insurers");
		values.put("insurers", insurers);
		return values;
	}
	/**
	 * Runs for both the first request and the follow-up request after a cached render. The save is
	 * started first on its own thread, then the loading state ends and the new data replaces
	 * dataInfo and is rendered.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int server_id)
	{
		insertIntoBasic(decode);
		infoManager.end();
		dataInfo = decode.getDataInfo();
		refreshView();
		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}
