/*
 * Runs one HTTP request on a new background thread, decodes the JSON reply into a CommonDataInfo,
 * and reports back through the main-thread handler. The static load helpers create one instance
 * per request, so the instance fields describe only that request. A reply counts as successful
 * only when result_code is "200". In that case info takes the reply's info text, which is also
 * copied into the static limitInfor. Otherwise info holds the errors text, the raw reply or a
 * network message. A fixed token message clears the saved user and opens LoginActivity instead of
 * calling the listener.
 */
package com.galnelix.data;

import android.content.Intent;
import android.text.TextUtils;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.activity.LoginActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class NetDataDecode {
	/**
	 * This is the message a caller sees before any reply has been decoded.
	 */
	String info = "没有数据";
	String result_code;
	boolean state = false;
	boolean isLoading = false;
	CommonDataInfo dataInfo;
	OnNetRequestListener listener;
	/**
	 * It is shared by all instances and overwritten by each successful reply. It becomes "" when
	 * reading info throws.
	 */
	public static String limitInfor = "";
	public NetDataDecode(OnNetRequestListener listener) {
		this.listener = listener;
	}

	public String getMessage() {
		return info;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public String getResultCode() {
		return result_code;
	}

	public boolean isLoadOk() {
		return state;
	}

	public JSONArray getJsonArrayInfo() {
		JSONArray jsonArray = null;
		if (dataInfo != null) {
			// Returns null until a reply has been decoded.
			jsonArray = dataInfo.getJSONArray("info");
		}
		return jsonArray;
	}

	public HashMap<String, Object> getMapInfo() {
		HashMap<String, Object> mapInfo = null;
		if (dataInfo != null) {
			mapInfo = dataInfo.getHashMapByKey("info");
		}
		return mapInfo;
	}

	/**
	 * Wraps whatever getMapInfo returns, including null, so callers check isLoadOk first.
	 */
	public CommonDataInfo getDataInfo() {
		HashMap<String, Object> mapInfo = getMapInfo();
		return new CommonDataInfo(mapInfo);
	}

	public List<CommonDataInfo> getList() {
		JSONArray jsonArray = getJsonArrayInfo();
		// A missing array gives null, so doHttpStaff is never handed null.
		return jsonArray == null ? null : CommonDataInfo.doHttpStaff(jsonArray);
	}

	public static void loadDataPost(String url, Map<String, Object> dataMap,
			final int type, OnNetRequestListener listener) {
		new NetDataDecode(listener).loadData(url, dataMap, type, null, true);
	}

	public static void loadDataByGet(String url, Map<String, Object> dataMap,
			final int type, OnNetRequestListener listener) {
		new NetDataDecode(listener).loadData(url, dataMap, type, null, false);
	}

	public static void loadDataPost(String url, Map<String, Object> dataMap,
			final int type, OnNetRequestListener listener, String tag) {
		new NetDataDecode(listener).loadData(url, dataMap, type, tag, true);
	}

	public static void loadDataByget(String url, Map<String, Object> dataMap,
			final int type, OnNetRequestListener listener, String tag) {
		new NetDataDecode(listener).loadData(url, dataMap, type, tag, false);
	}

	private void loadData(final String url, final Map<String, Object> dataMap,
			final int type, String tag, final boolean postFlag) {
		if (!isLoading) {
			isLoading = false;
			// Clearing state makes isLoadOk read false until a 200 reply arrives.
			state = false;
			new Thread() {
				@Override
				public void run() {
					String res = "";
					if (postFlag)
						res = NetDataManager
								.connectServiceByPost(url, dataMap);
					else
						res = NetDataManager
								.connectServiceByGet(url, dataMap);
					// The raw reply is the fallback message, and the branches below replace it.
					info = res;
					// An empty reply leaves dataInfo and result_code unset, and state stays false.
					if (TextUtils.isEmpty(res)) {
						info = "操作失败，请检查完网络后重试";
					} else {
						dataInfo = new CommonDataInfo(res);
						result_code = dataInfo
								.getString("result_code");
						// For example, result_code "200" sets state true and info to the reply's
						// info. A code of "500" with no errors text leaves the raw reply as info.
						if ("200".equals(result_code)) {
							state = true;
							String  tempInfo = "";
							try {
								info = dataInfo.getString("info");
								tempInfo = dataInfo.getString("info");
							} catch (Exception e) {
								tempInfo = "";
							}
							limitInfor = tempInfo;
						} else {
							info = dataInfo.getString("errors");
							if (TextUtils.isEmpty(info))
								info = res;
						}

					}
					// Posting to the main handler lets listeners touch views directly.
					ZwyContextKeeper.getHandler().post(new Runnable() {
						@Override
						public void run() {
							
							// When the token message matches, the listener is not called.
							if ("Token 失效".equals(info)) {
								ZwyCommon.showToast("用户未登录或已在其它终端登录");
								UserDataManager.getInstance().removeInfo();
								UserDataManager.getInstance().save();
								Intent intent = new Intent();
								intent.setClass(ZwyContextKeeper.getInstance(), LoginActivity.class);
								// NEW_TASK is needed because the activity is started from the
								// application context, not from an activity.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ZwyContextKeeper.getInstance().startActivity(intent);
							}else if (listener != null)
								listener.onConectOver(NetDataDecode.this, type);
						}
					});

				}
			}.start();
		}
	}

	public void setOnNetRequestListener(OnNetRequestListener listener) {
		// The callback reads this field when it runs, so a listener set before the reply arrives
		// still receives it.
		this.listener = listener;
	}
	/**
	 * The type passed to onConectOver echoes the type given to the load call, so one listener can
	 * tell its requests apart.
	 */
	public interface OnNetRequestListener {
		public void onConectOver(NetDataDecode decode, int type);
	}
}
