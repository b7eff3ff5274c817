// Stand-in for the Alipay SDK: billing answers "not paid" (the user cancelled) unless a test's own call set the next answer.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

/**
 * Shows no payment UI; pay() answers 6001 unless setNextResult queued an answer.
 */
public class AliPay {

	private static String nextResult;

	public AliPay(Activity activity, Handler handler) {
	}

	/** Blocks like the SDK, then answers "resultStatus={..};memo={..};result={..}". */
	public String pay(String orderInfo) {
		synchronized (AliPay.class) {
			String result = nextResult;
			nextResult = null;
			if (result != null) {
				return result;
			}
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}

	/** Test hook (the app never calls it): the answer of the next pay() only. */
	public static synchronized void setNextResult(String result) {
		nextResult = result;
	}
}
