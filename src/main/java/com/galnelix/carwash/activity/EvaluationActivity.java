/*
 * Lets the user pick a star rating and type a comment, then posts them to one of two endpoints.
 * Star clicks set evaluation_score to 2, 4, 6, 8 or 10 and redraw the stars; the text watcher
 * keeps the remaining-character counter and the submit button's enabled state current. Submitting
 * calls initData when the "visible_bottom" extra equals "visible_bottom" or the
 * "MyNewBillDetailsActivity" extra equals its own key, otherwise evaluation. onConectOver closes
 * the wait dialog and, on success, sets the UpdateState flags and finishes; only the evaluation
 * path also sets RESULT_OK.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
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
import com.galnelix.utils.UpdateState;

import java.util.HashMap;

public class EvaluationActivity extends SuperActivity {
	TextView evaluation_number_text;
	EditText evaluation_edit;
	Button evaluation_button;
	/**
	 * Default of "10" is what gets sent if no star is clicked.
	 */
	String evaluation_score = "10";
	String evaluation_text;
	String store_id;
	String order_id, store_ids;
	LinearLayout star_view;
	View star_view1;
	View star_view2;
	View star_view3;
	View star_view4;
	View star_view5;
	private String visible_bottom;

	private String source_types;

	private String source_id;

	private String source_type;

	private String myNewBillDetailsActivity;

	private String order_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.evaluation_view);
		store_id = getIntent().getStringExtra("store_id");
		order_id = getIntent().getStringExtra("order_id");
		store_ids = getIntent().getStringExtra("store_ids");
		myNewBillDetailsActivity = getIntent().getStringExtra(
				"MyNewBillDetailsActivity");
		source_id = getIntent().getStringExtra("source_id");
		source_type = getIntent().getStringExtra("source_type");
		visible_bottom = getIntent().getStringExtra("visible_bottom");
		source_types = getIntent().getStringExtra("source_types");
		ZwyContextKeeper.addActivity(this);
	}

	/**
	 * Sends the rating as "star" and the text as "comment"; the id and source type come from
	 * different extras depending on visible_bottom.
	 */
	public void initData() {
		ProgressDialogManager.showWaiteDialog(this, "正在提交数据，请稍候~");
		int code = ZwyDefine.TRADINGCENTE_GOOD_DETAILS_EVALUATION;
		String url = ZwyDefine.getUrl(code);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("comment", evaluation_text);
		dataMap.put("star", evaluation_score);

		// When visible_bottom matches, store_ids and source_types are sent; otherwise source_id
		// and source_type.
		if (visible_bottom != null
				&& visible_bottom.equals("visible_bottom")) {
			dataMap.put("source_type", source_types);
			dataMap.put("id", store_ids);

		} else {
			dataMap.put("id", source_id);
			dataMap.put("source_type", source_type);

		}

		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADINGCENTE_GOOD_DETAILS_EVALUATION, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.star_view1:
			// Each star sends twice its position, so the first star is "2" and the fifth "10".
			evaluation_score = "2";
			initStarView();
			break;
		case R.id.star_view2:
			evaluation_score = "4";
			initStarView();
			break;
		case R.id.star_view3:
			evaluation_score = "6";
			initStarView();
			break;
		case R.id.star_view4:
			evaluation_score = "8";
			initStarView();
			break;
		case R.id.star_view5:
			evaluation_score = "10";

			initStarView();
			break;
		case R.id.evaluation_button:
			if (visible_bottom != null
					&& visible_bottom.equals("visible_bottom")) {

				initData();
			} else {
				// A null extra, or any value other than "MyNewBillDetailsActivity", falls through
				// to evaluation.
				if (myNewBillDetailsActivity != null) {
					if (myNewBillDetailsActivity.equals(
							"MyNewBillDetailsActivity")) {
						initData();
					} else {
						evaluation();
					}
				} else {
					evaluation();
				}
			}

			break;
		}
	}

	private void evaluation() {
		ProgressDialogManager.showWaiteDialog(this, "正在提交数据，请稍候~");
		int code = ZwyDefine.EVALUATION;
		String url = ZwyDefine.getUrl(code);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("star_level", evaluation_score);

		dataMap.put("content", evaluation_text);
		dataMap.put("order_id", order_id);

		// store_id is sent when non-empty; otherwise store_ids is sent, even if that is null too.
		if (!TextUtils.isEmpty(store_id) && !store_id.equals("")) {
			dataMap.put("store_id", store_id);

		} else {
			dataMap.put("store_id", store_ids);

		}

		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.EVALUATION, this);
	}

	// Score is on a 0-10 scale: two points per full star
	private void initStarView() {
		if (TextUtils.isEmpty(evaluation_score) == false) {
			float AverageFloat = 10f;
			try {
				AverageFloat = Float.valueOf(evaluation_score);
			} catch (Exception e) {

			}
			int[] res = new int[5];
			// Two points per full star: "6" gives 3 full and 2 empty; an unparseable score keeps
			// 10, giving five full stars.
			int temp1 = (int) AverageFloat / 2;
			for (int i = 0; i < 5; i++) {
				if (i < temp1) {
					res[i] = R.drawable.big_full_star;
				} else {
					res[i] = R.drawable.big_null_star;
				}
			}
			// Assumes star_view holds only ImageViews and no more than five of them, matching res.
			for (int i = 0; i < star_view.getChildCount(); i++) {
				ImageView starView = (ImageView) star_view.getChildAt(i);
				starView.setImageResource(res[i]);
			}

		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int types) {
		ProgressDialogManager.cancelWaiteDialog();
		// The request code tells which of the two submissions has finished.
		if (types == ZwyDefine.TRADINGCENTE_GOOD_DETAILS_EVALUATION) {
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("提交成功");
				// finish does not end this method, so the flags below are still set after it.
				finish();
				UpdateState.evalucationWaitFlag = true;
				UpdateState.evalucationCompeleteFlag = true;
				UpdateState.Today_Preferential_Details_Activity = true;
				
				UpdateState.myOrder_details_evalucation = true;

			} else {
				// On failure the server message is shown and the screen stays open for another
				// try.
				ZwyCommon.showToast(decode.getMessage());
			}
		} else if (types == ZwyDefine.EVALUATION) {
			if (decode.isLoadOk()) {
				UpdateState.evalucationWaitFlag = true;
				UpdateState.evalucationCompeleteFlag = true;
				UpdateState.Today_Preferential_Details_Activity = true;
				ZwyCommon.showToast("提交成功");
				// Only this submission path reports RESULT_OK to the caller.
				setResult(Activity.RESULT_OK);
				finish();

			} else {
				ZwyCommon.showToast(decode.getMessage());
			}

		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "评价", this);

	}

	@Override
	public void initView() {
		star_view1 = findViewById(R.id.star_view1);
		star_view2 = findViewById(R.id.star_view2);
		star_view3 = findViewById(R.id.star_view3);
		star_view4 = findViewById(R.id.star_view4);
		star_view5 = findViewById(R.id.star_view5);
		star_view1.setOnClickListener(this);
		star_view2.setOnClickListener(this);
		star_view3.setOnClickListener(this);
		star_view4.setOnClickListener(this);
		star_view5.setOnClickListener(this);
		evaluation_button = (Button) findViewById(R.id.evaluation_button);
		evaluation_button.setOnClickListener(this);
		evaluation_edit = (EditText) findViewById(R.id.evaluation_edit);
		evaluation_edit.addTextChangedListener(watcher);
		evaluation_number_text = (TextView) findViewById(R.id.evaluation_number_text);
		star_view = (LinearLayout) findViewById(R.id.star_view);
		// Runs once with an empty editor, so the button starts disabled and the counter at 140.
		refreshButton();
	}

	private void refreshButton() {
		// evaluation_text is only read here, so the submission carries the text as of the last
		// change.
		evaluation_text = evaluation_edit.getEditableText().toString();
		if (TextUtils.isEmpty(evaluation_text)) {
			evaluation_button.setEnabled(false);
			evaluation_number_text.setText("140");
		} else {
			evaluation_button.setEnabled(true);
			// Shows how many of 140 characters remain, e.g. 25 typed gives "115".
			evaluation_number_text.setText(140 - evaluation_text.length() + "");
		}
		if (TextUtils.isEmpty(evaluation_score)) {
			evaluation_button.setEnabled(false);
		}
	}

	/**
	 * Only onTextChanged acts; the other two callbacks are empty.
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

}
