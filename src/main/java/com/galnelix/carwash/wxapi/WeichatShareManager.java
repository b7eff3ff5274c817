/*
 * Sends a web page link to WeChat through the Open SDK. The constructor registers the app id with
 * the api; each shareWebPage call then builds a webpage message and sends it, or shows a toast and
 * returns when WeChat is not installed.
 */
package com.galnelix.carwash.wxapi;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/**
 * Shares a web page to a WeChat friend or to the moments timeline.
 */
public class WeichatShareManager {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private Activity mActivity;
	private IWXAPI api;

	public WeichatShareManager(Activity activity) {
		mActivity = activity;
		api = WXAPIFactory.createWXAPI(activity, APP_ID);
		// Registration has to happen before sendReq; it is done once per manager.
		api.registerApp(APP_ID);
	}

	/**
	 * toTimeline true shares to the moments, false to a friend.
	 */
	public void shareWebPage(String url, String title, String description, boolean toTimeline) {
		if (!api.isWXAppInstalled()) {
			Toast.makeText(mActivity, "您还没有安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The millisecond timestamp gives each request a distinct transaction id, so replies can
		// be told apart.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		// Timeline posts to the moments; session goes to a single chat chosen in WeChat.
		req.scene = toTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}
}
