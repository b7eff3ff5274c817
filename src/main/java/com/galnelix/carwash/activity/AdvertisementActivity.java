/*
 * Shows a web page inside the app. setContentView makes SuperActivity run initTitle and initView,
 * which set up the title bar and the WebView; only after that does onCreate load the url extra.
 * The back key and the title's left text both step back through the page history first and close
 * the screen only when there is none. Subclasses change just the fallback title, through
 * defaultTitle.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

/**
 * Web page of an advertisement or banner: the "url" extra, titled by the "title" extra if one
 * is given.
 */
public class AdvertisementActivity extends SuperActivity {
	WebView webView;
	String url = "";
	TitleManager titleManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before loadUrl, since webView is assigned inside initView, which this call
		// runs.
		setContentView(R.layout.pay_web_view);
		url = getIntent().getStringExtra("url");
		webView.loadUrl(url);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Returning true consumes the back key whenever the page history can go back.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.title_left_text:
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode data, int oprateType) {

	}

	@Override
	public void initTitle() {
		String title = getIntent().getStringExtra("title");
		if (TextUtils.isEmpty(title)) {
			// An absent extra and an empty one both fall back; AutoInsuranceCalculatorActivity
			// gives 车险计算 here.
			title = defaultTitle();
		}
		titleManager = new TitleManager(this, title, this).HideImageView(1);
	}

	String defaultTitle() {
		return "活动详情";
	}

	@Override
	public void initView() {
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setFocusableInTouchMode(true);
		// Links open inside this page rather than in a browser.
		webView.setWebViewClient(new WebViewClient());

		WebSettings webSettings = webView.getSettings();
		// Wide viewport with overview mode lays the page out at its own width and zooms out to fit
		// the screen.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
	}
}
