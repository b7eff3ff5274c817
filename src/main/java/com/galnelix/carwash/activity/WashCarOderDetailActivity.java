/*
 * Shows one car-wash order and its rating: initView reads the order record passed in the launching
 * Intent and copies its fields through getIntentData into setIntentData. If is_comment is "0", the
 * user can pick one to five stars and type a comment, and submitting sends a COMMENT_SEND request.
 * If it is "1", the form is read-only and a COMMENT_GETONE request loads the saved comment.
 * onConectOver takes both responses apart by request type. Scores are strings from 2 to 10 in
 * steps of 2, and initStarView turns any score into whole stars.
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
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class WashCarOderDetailActivity extends SuperActivity {
	TitleManager titleManager;
	/**
	 * The score that will be submitted; it stays "6" (three stars) if no star is tapped.
	 */
	String evaluation_score = "6";
	CommonDataInfo dataInfo;
	/**
	 * Copied from the Intent's CommonDataInfo by getIntentData; only some are used on this screen.
	 */
	String order_id, store_id, store_name, car_id, plate_number, actual_price, date_recorded, is_comment, from_time, to_time, status, img;
	/**
	 * content and star_level come from the loaded comment; evaluate_content is the trimmed text
	 * typed into the editor.
	 */
	String content, star_level, evaluate_content;
	private TextView tv_washcar_name, tv_service_name, text_washcar_money, tv_platnumber, tv_washcar_evaluate_content;
	private LinearLayout evaluation_star_view_all, plate_number_layout;
	private EditText ed_washcar_evaluate_content;
	private Button submit_evaluate;
	EmptyInfoManager infoManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wash_car_oder_detail_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		// Each star maps to twice its position, so star 1 gives "2" and star 5 gives "10", and the
		// row is redrawn at once.
		case R.id.star_view1:
			evaluation_score = "2";
			initStarView(evaluation_score, evaluation_star_view_all);
			break;
		case R.id.star_view2:
			evaluation_score = "4";
			initStarView(evaluation_score, evaluation_star_view_all);
			break;
		case R.id.star_view3:
			evaluation_score = "6";
			initStarView(evaluation_score, evaluation_star_view_all);
			break;
		case R.id.star_view4:
			evaluation_score = "8";
			initStarView(evaluation_score, evaluation_star_view_all);
			break;
		case R.id.star_view5:
			evaluation_score = "10";
			initStarView(evaluation_score, evaluation_star_view_all);
			break;
		case R.id.submit_evaluate:
			setEvaluation();
			break;
		}
	}

	CommonDataInfo dataInfo2;

	@Override
	public void onConectOver(NetDataDecode decode, int reqType) {
		if (reqType == ZwyDefine.COMMENT_GETONE) {
			infoManager.end();
			if (decode.isLoadOk()) {
				// dataInfo2 stays null if the load fails, and refreshEmptyView then shows an error
				// instead of the comment.
				dataInfo2 = decode.getDataInfo();
				content = dataInfo2.getString("content");
				star_level = dataInfo2.getString("star_level");
				tv_washcar_evaluate_content.setText(content);
				initStarView(star_level, evaluation_star_view_all);
			}
			refreshEmptyView(decode, dataInfo2);
		}
		if (reqType == ZwyDefine.COMMENT_SEND) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("评价成功");
				// Sets a static flag on WashCarOderActivity, which the code there reads as a
				// request to refresh after this screen closes.
				WashCarOderActivity.IsRefresh = true;
				finish();
			} else {
				ZwyCommon.showToast(decode.getMessage());
			}
		}
	}

	private void getIntentData() {
		order_id = dataInfo.getString("order_id");
		store_id = dataInfo.getString("store_id");
		store_name = dataInfo.getString("store_name");
		car_id = dataInfo.getString("car_id");
		plate_number = dataInfo.getString("plate_number");
		actual_price = dataInfo.getString("actual_price");
		date_recorded = dataInfo.getString("date_recorded");
		is_comment = dataInfo.getString("is_comment");
		from_time = dataInfo.getString("from_time");
		to_time = dataInfo.getString("to_time");
		status = dataInfo.getString("status");
		img = dataInfo.getString("img");
		setIntentData();
	}

	/**
	 * Chooses the editable or read-only layout from is_comment; for any other value neither branch
	 * runs, and the shared order details below are still filled in.
	 */
	private void setIntentData() {
		if (!TextUtils.isEmpty(is_comment) && is_comment.equals("0")) {
			ed_washcar_evaluate_content.setVisibility(View.VISIBLE);
			tv_washcar_evaluate_content.setVisibility(View.GONE);
			submit_evaluate.setVisibility(View.VISIBLE);
			// No request is made while rating, so the empty-info view is closed and hidden here.
			infoManager.end();
			infoManager.showView(false, null, false);
		} else if (!TextUtils.isEmpty(is_comment) && is_comment.equals("1")) {
			ed_washcar_evaluate_content.setVisibility(View.GONE);
			tv_washcar_evaluate_content.setVisibility(View.VISIBLE);
			submit_evaluate.setVisibility(View.GONE);
			evaluation_star_view_all.setEnabled(false);
			// Each child star is disabled as well as the row, so a tap on a star can no longer
			// change the shown rating.
			for (int i = 0; i < evaluation_star_view_all.getChildCount(); i++) {
				evaluation_star_view_all.getChildAt(i).setEnabled(false);
			}
			getEvaluation();
		}
		tv_washcar_name.setText(store_name);
		tv_service_name.setText("洗车");
		text_washcar_money.setText(actual_price + "元");
		// A plate number that is empty or "0" hides the whole plate row.
		if (!TextUtils.isEmpty(plate_number) && !plate_number.equals("0")) {
			tv_platnumber.setText(plate_number);
		} else {
			plate_number_layout.setVisibility(View.GONE);
		}
	}

	/***
	 * 获取以前的评论
	 */
	private void getEvaluation() {
		int request = ZwyDefine.COMMENT_GETONE;
		String url = ZwyDefine.getUrl(request);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("order_id", order_id);
		NetDataDecode.loadDataPost(url, map, request, this);
	}

	/***
	 * 提交评论
	 */
	private void setEvaluation() {
		ProgressDialogManager.showWaiteDialog(this, "正在评论请稍后");
		int request = ZwyDefine.COMMENT_SEND;
		String url = ZwyDefine.getUrl(request);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("star_level", evaluation_score);
		map.put("order_id", order_id);
		map.put("store_id", store_id);
		map.put("content", evaluate_content);
		NetDataDecode.loadDataPost(url, map, request, this);
	}

	TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Keeps evaluate_content in step with the editor, so setEvaluation can read the text
		// without going back to the view.
		@Override
		public void afterTextChanged(Editable s) {
			evaluate_content = ed_washcar_evaluate_content.getText().toString()
					.trim();
		}
	};

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "评价", this);
	}

	@Override
	public void initView() {
		// The order arrives as a serialized CommonDataInfo under the "CommonDataInfo" extra;
		// getIntentData reads it at the end of this method, after every view it touches has been
		// found.
		dataInfo = (CommonDataInfo) getIntent().getSerializableExtra(
				"CommonDataInfo");
		infoManager = new EmptyInfoManager(this, this);
		tv_washcar_name = (TextView) findViewById(R.id.tv_washcar_name);
		tv_service_name = (TextView) findViewById(R.id.tv_service_name);
		text_washcar_money = (TextView) findViewById(R.id.text_washcar_money);
		tv_platnumber = (TextView) findViewById(R.id.tv_platnumber);
		tv_washcar_evaluate_content = (TextView) findViewById(R.id.tv_washcar_evaluate_content);
		evaluation_star_view_all = (LinearLayout) findViewById(R.id.evaluation_star_view_all);
		plate_number_layout = (LinearLayout) findViewById(R.id.plate_number_layout);
		ed_washcar_evaluate_content = (EditText) findViewById(R.id.ed_washcar_evaluate_content);
		ed_washcar_evaluate_content.addTextChangedListener(watcher);
		// Seeds evaluate_content in case the user submits without typing, since the watcher only
		// fires on edits.
		evaluate_content = ed_washcar_evaluate_content.getText().toString()
				.trim();
		submit_evaluate = (Button) findViewById(R.id.submit_evaluate);
		submit_evaluate.setOnClickListener(this);
		findViewById(R.id.star_view1).setOnClickListener(this);
		findViewById(R.id.star_view2).setOnClickListener(this);
		findViewById(R.id.star_view3).setOnClickListener(this);
		findViewById(R.id.star_view4).setOnClickListener(this);
		findViewById(R.id.star_view5).setOnClickListener(this);
		getIntentData();
	}

	/** 初始化星星 */
	private void initStarView(String star_level, LinearLayout starView) {
		if (!TextUtils.isEmpty(star_level)) {
			// A score that cannot be parsed falls back to 10, which shows five stars.
			float level = 10f;
			try {
				level = Float.valueOf(star_level);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int[] res = new int[5];
			// The cast applies to level before the division, so "7" gives 7 / 2 = 3 full stars,
			// and "6.5" becomes 6 and also gives 3; half stars are dropped.
			int full_star_num = (int) level / 2;
			// 只显示整颗星
			for (int i = 0; i < res.length; i++) {
				if (i < full_star_num) {
					res[i] = R.drawable.full_star;
				} else {
					res[i] = R.drawable.null_star;
				}
			}
			// Each child of the row is cast to ImageView and gets the drawable chosen for its
			// position.
			for (int i = 0; i < starView.getChildCount(); i++) {
				ImageView iv = (ImageView) starView.getChildAt(i);
				iv.setImageResource(res[i]);
			}
		}
	}

	/** 刷新View */
	private void refreshEmptyView(NetDataDecode decode, CommonDataInfo dataInfo) {
		// A null record with a successful load shows the no-data message. A failure with no server
		// message shows the connection error, with true as the third argument. Any other failure
		// shows the server's message. A non-null record hides the view.
		if (dataInfo == null) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无数据", false);
			} else {
				if (decode.getMessage() == null) {
					infoManager.showView(true, "连接服务器失败！", true);
				} else {
					infoManager.showView(true, decode.getMessage(), false);
				}
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}
}
