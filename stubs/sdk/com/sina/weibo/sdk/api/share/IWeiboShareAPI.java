// Stand-in for the Weibo SDK share API: Weibo is never installed, so nothing is ever sent.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.graphics.Bitmap;

public interface IWeiboShareAPI {
	boolean isWeiboAppInstalled();

	boolean sendRequest(Activity activity, String text, Bitmap image);
}
