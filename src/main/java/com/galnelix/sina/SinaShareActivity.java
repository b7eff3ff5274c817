/*
 * Base activity for screens that share to Weibo. onCreate creates the share API with the app key.
 * shareTextAndImage sends a text and a drawable decoded to a bitmap, or shows a toast when the
 * Weibo client is missing. Subclasses must let onCreate run before sharing, because the API field
 * is set only there.
 */
package com.galnelix.sina;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.galnelix.carwash.activity.SuperActivity;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

/**
 * Screens that share a text and an image to Weibo.
 */
public abstract class SinaShareActivity extends SuperActivity {
	private IWeiboShareAPI mWeiboShareAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, Constants.APP_KEY);
	}

	public void shareTextAndImage(String text, int drawableRes) {
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			Toast.makeText(this, "您还没有安装微博客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		mWeiboShareAPI.sendRequest(this, text, BitmapFactory.decodeResource(getResources(), drawableRes));
	}

	/**
	 * The activity that receives the Weibo reply.
	 */
	public Activity getResponseActivity() {
		return this;
	}
}
