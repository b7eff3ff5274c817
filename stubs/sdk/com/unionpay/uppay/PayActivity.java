// Stand-in for the UnionPay payment screen: billing finishes at once with pay_result "cancel" unless a test's own call set the next result.
package com.unionpay.uppay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {

	private static String nextResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result;
		synchronized (PayActivity.class) {
			result = nextResult == null ? "cancel" : nextResult;
			nextResult = null;
		}
		Intent data = new Intent();
		data.putExtra("pay_result", result);
		setResult(RESULT_OK, data);
		finish();
	}

	/** Test hook (the app never calls it): "success", "fail" or "cancel" for the next payment only. */
	public static synchronized void setNextResult(String result) {
		nextResult = result;
	}
}
