/*
 * Fetches a store's bookable time slots over the network and filters them by the current clock.
 * loadData posts the store id, and onConectOver replaces timeList and broadcasts
 * TIME_REFRESH_ACTION. Callers then read getTimeList or getAllTimeList. isToday tells whether the
 * last getTimeList call found slots still ahead today.
 */
package com.galnelix.decode;

import android.content.Intent;
import android.text.format.DateUtils;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.net.ZwyDefine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ServiceTimeManager implements NetDataDecode.OnNetRequestListener {

	
	/**
	 * 服务时间刷新广播
	 */
	public static String TIME_REFRESH_ACTION = "time_refresh_action";
	
	final long day_time = DateUtils.DAY_IN_MILLIS;
	ArrayList<CommonDataInfo> timeList = new ArrayList<CommonDataInfo>(); 
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	boolean isToday = true;
	
	/**
	 * 获取当天可用的时间
	 * @return
	 */
	public List<CommonDataInfo> getTimeList(){
		isToday = true;
		String now_date = dateFormat.format(new Date());
		ArrayList<CommonDataInfo> returnList = new ArrayList<CommonDataInfo>();
		for(int i = 0;i< timeList.size();i++){
			CommonDataInfo info = timeList.get(i);
			String start_time = info.getString("start_time");
			
			long time;
			// Each start_time is joined to today's date and parsed with the full date-time
			// pattern, so it must use HH:mm:ss form. A slot that fails to parse is skipped. For
			// example, at 14:30 the slots 09:00:00 and 15:00:00 yield only 15:00:00.
			String start_time_str = now_date+" "+start_time;
			try {
				time = dateFormat2.parse(start_time_str).getTime();
				if(System.currentTimeMillis() < time){
					returnList.add(info);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
		
		// When no slot is left today but some exist, every slot is returned and isToday becomes
		// false. An empty timeList gives an empty list, and isToday stays true.
		if(returnList.size() == 0&& timeList.size()>0){
			isToday = false;
			returnList.addAll(timeList);
		}
		
		return returnList;
	}
	
	
	public List<CommonDataInfo> getAllTimeList(){
		ArrayList<CommonDataInfo> returnList = new ArrayList<CommonDataInfo>();
		returnList.addAll(timeList);
		return returnList;
	}
	
	public ServiceTimeManager() {
	}
	
	long last_load_time = 0;
	
	public boolean isToday() {
		return isToday;
	}


	public void loadData(String store_id){
		// The loading flag drops repeat calls until onConectOver clears it, whatever the outcome.
		if(!loading)
		{
			loading = true;
			String url = ZwyDefine.getUrl(ZwyDefine.STORE_BESPEAK_TIME);
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			ZwyLog.i("test" , "store_id = "+store_id);
			dataMap.put("store_id", store_id);
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_BESPEAK_TIME, this);
		}
	}
	
	boolean loading = false;
	
	public boolean isLoading() {
		return loading;
	}


	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		loading = false;
		if (decode.isLoadOk()){
			List<CommonDataInfo> dataList = decode.getList();
			
			// A null or empty result keeps the previous slots and sends no broadcast.
			if(dataList != null && dataList.size()>0){
				timeList.clear();
				timeList.addAll(dataList);
				ZwyContextKeeper.getInstance().sendBroadcast(new Intent(TIME_REFRESH_ACTION));
				last_load_time = System.currentTimeMillis();
				
			}
		}else{
			ZwyLog.i("test" , "time "+decode.getMessage());
		}
		
	}
}
