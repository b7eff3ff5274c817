// Stand-in for the Alipay demo's result parser: reads resultStatus and memo from a pay() answer; 9000 is paid.
package com.alipay.android.msp.demo;

/**
 * Pulls resultStatus and memo from a pay() answer and maps status codes to text; isSignOk checks
 * no signature here, only status 9000.
 */
public class Result {

	private final String raw;
	private String resultStatus;
	private String memo;
	private String result;
	private boolean isSignOk;

	public Result(String raw) {
		this.raw = raw;
	}

	public void parseResult() {
		resultStatus = field("resultStatus");
		memo = field("memo");
		isSignOk = "9000".equals(resultStatus);
		String text;
		if ("9000".equals(resultStatus)) {
			text = "支付成功";
		} else if ("8000".equals(resultStatus)) {
			text = "正在处理中";
		} else if ("4000".equals(resultStatus)) {
			text = "订单支付失败";
		} else if ("6001".equals(resultStatus)) {
			text = "用户中途取消支付";
		} else if ("6002".equals(resultStatus)) {
			text = "网络连接出错";
		} else {
			text = memo == null || memo.length() == 0 ? "其他错误" : memo;
		}
		result = text + "(" + resultStatus + ")";
	}

	/** The text to show the user. */
	public String getResult() {
		return result;
	}

	/** True only when paid (status 9000). */
	public boolean getisSignOk() {
		return isSignOk;
	}

	/** The value of name={value}, or null. */
	private String field(String name) {
		if (raw == null) {
			return null;
		}
		int start = raw.indexOf(name + "={");
		if (start < 0) {
			return null;
		}
		start += name.length() + 2;
		int end = raw.indexOf("}", start);
		return end < 0 ? raw.substring(start) : raw.substring(start, end);
	}
}
