// Stand-in for the Weibo SDK factory: its API answers that the Weibo client is not installed.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			@Override
			public boolean isWeiboAppInstalled() {
				// Always false here, while the real SDK checks the device for the Weibo client.
				return false;
			}

			@Override
			public boolean sendRequest(Activity activity, String text, Bitmap image) {
				return false;
			}
		};
	}
}
