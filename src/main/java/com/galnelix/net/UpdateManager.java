/*
 * Asks the server for the latest version, compares its code with the installed one and reports the
 * result as Handler message codes. check posts the installed version code to "app/getVersion" and
 * returns the "info" map only when "result_code" is "200". isNewer then either stores the download
 * URL, version name and description and sets the update flag, or clears the flag. updateAuto stays
 * silent when there is no newer version, while updateByUser reports every outcome.
 */
package com.galnelix.net;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.Element;
import com.galnelix.data.NetDataManager;
import com.galnelix.data.ZwyPreferenceManager;

import java.util.HashMap;

/**
 * 检查新版本。在工作线程中阻塞执行，结果通过handler的消息码通知:
 * 4000 显示检查进度, 5000 暂无版本信息, 6000 已是最新, 7000 显示更新, 8000 检查失败, 9000 后台下载并提示安装
 */
public class UpdateManager {

	/**
	 * AlarmReceiver broadcasts this action for the periodic update check.
	 */
	public static String updaue_action = "com.galnelix.carwash.UPDATE_ACTION";

	private static final String VERSION_URL = "app/getVersion";

	private Context context;
	private Handler handler;

	public UpdateManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * 自动检查：有新版本时后台下载并提示安装(9000)，失败时8000
	 */
	public void updateAuto() {
		CommonDataInfo info = check();
		if (info == null) {
			// A failed request reports 8000 here too. When the server's code is not higher, no
			// message is sent.
			handler.sendEmptyMessage(8000);
		} else if (isNewer(info)) {
			handler.sendEmptyMessage(9000);
		}
	}

	/**
	 * 用户检查：有新版本时显示更新(7000)，否则6000；无版本信息5000，失败8000
	 */
	public void updateByUser() {
		// 4000 is sent before the blocking request so that the UI can show progress while it runs.
		handler.sendEmptyMessage(4000);
		CommonDataInfo info = check();
		if (info == null) {
			handler.sendEmptyMessage(8000);
		} else if (TextUtils.isEmpty(info.getString("version_code"))) {
			handler.sendEmptyMessage(5000);
		} else if (isNewer(info)) {
			handler.sendEmptyMessage(7000);
		} else {
			handler.sendEmptyMessage(6000);
		}
	}

	/**
	 * 请求服务器的版本信息，返回"info"，失败时返回null
	 */
	private CommonDataInfo check() {
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("version_code", ZwyPreferenceManager.getVersionCode());
			String res = NetDataManager.connectServiceByPost(ZwyDefine.getUrl(VERSION_URL), params);
			if (TextUtils.isEmpty(res)) {
				return null;
			}
			CommonDataInfo result = new CommonDataInfo(res);
			if (!"200".equals(result.getString("result_code"))) {
				return null;
			}
			return new CommonDataInfo(result.getHashMapByKey("info"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 服务器版本高于已安装版本时保存更新信息并返回true；否则清除更新标记
	 */
	private boolean isNewer(CommonDataInfo info) {
		int versionCode;
		try {
			// A missing or non-numeric code becomes 0, which is not higher than any installed code
			// of 0 or more. For example, server "12" against installed 11 stores the update, while
			// "abc" against 11 clears the flag.
			versionCode = Integer.parseInt(info.getString("version_code"));
		} catch (Exception e) {
			versionCode = 0;
		}
		if (versionCode > ZwyPreferenceManager.getVersionCode()) {
			Element element = new Element();
			element.mDownLoadPath = info.getString("url");
			element.mVersion = info.getString("version_name");
			String desc = info.getString("desc");
			// An empty description is replaced by the fixed string above, so the stored
			// description is never empty.
			element.mDesc = TextUtils.isEmpty(desc) ? "kong" : desc;
			ZwyPreferenceManager.setUpdatepath(context, element);
			ZwyPreferenceManager.setUpdateFlag(context, true);
			return true;
		}
		ZwyPreferenceManager.setUpdateFlag(context, false);
		return false;
	}
}
