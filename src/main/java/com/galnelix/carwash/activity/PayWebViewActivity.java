/*
 * Hosts a payment web page in a WebView. onCreate loads the "url" extra, and the page drives the
 * screen back through the JavaScript interface named "pay_web", whose methods retitle the screen,
 * close it, or open ChargeOkActivity with the "point" extra and finish. Back navigation, from the
 * hardware key or the title's left button, steps through WebView history before leaving.
 * JavaScript callbacks arrive off the UI thread, so each posts its work with runOnUiThread.
 */
package com.galnelix.carwash.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

@SuppressLint("JavascriptInterface")
public class PayWebViewActivity extends SuperActivity {
	WebView webView;
	String url = "";
	TitleManager titleManager;
	String moneyNumber;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_web_view);
		url = getIntent().getStringExtra("url");
		moneyNumber = getIntent().getStringExtra("point");
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setFocusableInTouchMode(true);		
		//重写一个WebViewClient类
		webView.setWebViewClient(new WebViewClient(){	
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	// Each link navigation goes through gotoPage, which clears the back history and
	        	// cache before loading.
	        	gotoPage(url);
	            return super.shouldOverrideUrlLoading(view, url);
	        }
		});
		
		WebSettings webSettings = webView.getSettings();
	    webSettings.setUseWideViewPort(true);        
	    webSettings.setLoadWithOverviewMode(true);
	    webSettings.setSupportZoom(true);
	    webSettings.setBuiltInZoomControls(true);
	    
	    // Exposes this activity to page scripts as pay_web; only methods annotated with
	    // @JavascriptInterface are callable from JavaScript.
	    webView.addJavascriptInterface(this, "pay_web");
	    
		// Called explicitly here so titleManager exists before any page script calls changeTitle.
		initTitle();
		gotoPage(url);
		ZwyContextKeeper.addActivity(this);
	}
	
	private boolean gotoPage(String url){
		// Clearing history first drops earlier pages from the back stack; clearCache(true) also
		// removes cached files on disk.
		webView.clearHistory();
		webView.clearCache(true);
		webView.loadUrl(url);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true after consuming a back press inside the WebView; other keys, or an empty
		// history, fall through to the default handling.
		boolean ret = true;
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
		titleManager = new TitleManager(this, "网页充值", this).HideImageView(1);
	}

	@Override
	public void initView() {
		
	}

	@JavascriptInterface
	public void changeTitle(){
		// JavaScript interface calls come in on a WebView background thread, and views may only be
		// touched on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleManager.setTitleText("提示");
			}
		});
		
	}
	
	@JavascriptInterface
	public void close(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});	
	}
	
	@JavascriptInterface
	public void myOrder(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The "point" extra received at start is passed on unchanged, and finish removes
				// the payment page from the back stack.
				Intent intent = new Intent();
				intent.setClass(PayWebViewActivity.this, ChargeOkActivity.class);
				intent.putExtra("point", moneyNumber);
				startActivity(intent);
				finish();
			}
		});
		
	}
}
