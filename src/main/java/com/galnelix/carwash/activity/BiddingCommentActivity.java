/*
 * Collects a star rating and a text review for the bidding passed in as the "bidding_id" extra,
 * and posts them to the server. Star taps in onClick set mScore and redraw the stars. Typing in
 * the message box goes through the watcher, which updates the remaining-character counter and the
 * submit button. The submit button sends the form, and onConectOver closes the activity on success
 * or shows the server message.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class BiddingCommentActivity extends TitleActivity  {
	
	EditText mTxtMessage;
	TextView mTxtMessageNumber;
	Button mBtnSubmit;
	String mMessage;
	String bidding_id;
	LinearLayout star_view;
	String mScore="10"; // 提交服务器的评分，每2分显示一颗星，"10"为5颗星
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bidding_comment);
		// Read before any view is used and sent unchanged as "bidding_id" in comment().
		bidding_id=getIntent().getStringExtra("bidding_id");
		
		ZwyContextKeeper.addActivity(this);
	}
	
	@Override
	public void initTitle(TitleManager titleManage) {
		titleManage.setTitleText("评价");
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		switch (id) {
		// Each star maps to an even score, two points per star, so star 3 gives "6"; initStarView
		// then redraws from that value.
		case R.id.star_view1:
			mScore="2";
			initStarView();
			break;
		case R.id.star_view2:
			mScore="4";
			initStarView();
			break;
		case R.id.star_view3:
			mScore="6";
			initStarView();
			break;
		case R.id.star_view4:
			mScore="8";
			initStarView();
			break;
		case R.id.star_view5:
			mScore="10";
			initStarView();
			break;
		case R.id.evaluation_button:
			comment();
			break;
		default:
			break;
		}
	}
	
	private void comment()
	{
		ProgressDialogManager.showWaiteDialog(this, "正在提交数据，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.COMMENT_SEND_4S);
		HashMap<String ,Object>dataMap  =new HashMap<String ,Object>();
		dataMap.put("star_level", mScore);
		// mMessage holds the text as of the last watcher call to refreshButton, so the current box
		// contents are sent.
		dataMap.put("content", mMessage);
		dataMap.put("bidding_id", bidding_id);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.COMMENT_SEND_4S, this);
	}
	
	
	//初始化star的图片 star_view
	private void initStarView()
	{
		if(!TextUtils.isEmpty(mScore))
		{
			float AverageFloat=10;
			try {
				// A non-numeric score leaves the default of 10, which draws five full stars.
				AverageFloat=Float.valueOf(mScore);
			} catch (Exception e) {
			}
			
			int[] res=new int[5];
			// The cast applies before the division, so "7" would give 7/2 = 3 full stars; the
			// five-entry array marks the first temp1 as full and the rest as empty.
			int temp1=(int)AverageFloat/2; //满星的数量，评分除以2
		
			int i = 0;
			for (i = 0; i < res.length; i++)
			{
				if (i < temp1)
				{
					res[i] = R.drawable.big_full_star;
				}
				else
				{
					res[i] = R.drawable.big_null_star;
				}
			}
			// Images are set on star_view's children in order, with child i taking res[i].
			for (i = 0; i < star_view.getChildCount(); i++)
			{
				((ImageView)(star_view.getChildAt(i))).setImageResource(res[i]);
			}

		}
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int tag) {
		ProgressDialogManager.cancelWaiteDialog();
		// Only one request type is sent from here, so the tag is not checked.
		if (decode.isLoadOk()) {
			ZwyCommon.showToast("提交成功");
			finish();
		} else {
			ZwyCommon.showToast(decode.getMessage()); 
		}
	}
	/**
	 * Created with the instance, so it already exists when initView attaches it.
	 */
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			refreshButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public void initView() {
		
		findViewById(R.id.star_view1).setOnClickListener(this);
		findViewById(R.id.star_view2).setOnClickListener(this);
		findViewById(R.id.star_view3).setOnClickListener(this);
		findViewById(R.id.star_view4).setOnClickListener(this);
		findViewById(R.id.star_view5).setOnClickListener(this);
		
		mBtnSubmit = (Button) findViewById(R.id.evaluation_button);
		mBtnSubmit.setOnClickListener(this);
		mTxtMessage = (EditText) findViewById(R.id.evaluation_edit);
		mTxtMessage.addTextChangedListener(watcher);
		
		mTxtMessageNumber = (TextView) findViewById(R.id.evaluation_number_text);
		star_view=(LinearLayout) findViewById(R.id.star_view);
		// Runs after every view it touches has been found, so the submit button starts disabled
		// and the counter starts at "140" for an empty box.
		refreshButton();
	}

	/**
	 * Recomputes from the edit box on each text change: the counter shows 140 minus the length, so
	 * 12 characters show "128", and submit is enabled only when both the message and mScore are
	 * non-empty.
	 */
	private void refreshButton() {
		mMessage = mTxtMessage.getEditableText().toString();

		if (TextUtils.isEmpty(mMessage)) {
			mBtnSubmit.setEnabled(false);
			mTxtMessageNumber.setText("140");
		} else {
			mBtnSubmit.setEnabled(true);
			mTxtMessageNumber.setText(140 - mMessage.length() + "");
		}
		if (TextUtils.isEmpty(mScore)) {
			mBtnSubmit.setEnabled(false);
		} 
		
	}

}
