/*
 * Lets the user withdraw a bid. The user picks one of three reason rows, and confirm posts the bid
 * id from the launching intent with the chosen row's label text as the reason. On success it
 * returns RESULT_OK and closes; on failure it shows the server's message.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class RevocationActivity extends TitleActivity {
	/**
	 * The three arrays are parallel: a row's tag index selects its check image and its reason
	 * label.
	 */
	private int[] btnIds = { R.id.layout_select_1, R.id.layout_select_2,
			R.id.layout_select_3 };
	private int[] imgIds = { R.id.img_select_1, R.id.img_select_2,
			R.id.img_select_3 };
	private int[] txtIds = { R.id.txt_select_1, R.id.txt_select_2,
			R.id.txt_select_3 };
	private int position;
	private String bidding_id;

	@Override
	public void initTitle(TitleManager titleManage) {
		titleManage.setTitleText("撤单请求");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.revocation);
		bidding_id = this.getIntent().getStringExtra("bidding_id");
		for (int i = 0; i < btnIds.length; i++) {
			View view = this.findViewById(btnIds[i]);
			// The listener and tag are set before performClick, so the simulated click on row 0
			// finds its index. This preselects the first reason and gives position a valid value
			// before confirm can run.
			view.setOnClickListener(mListener);
			view.setTag(i);
			if (i == 0) {
				view.performClick();
			}
		}
		this.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						confirm();
					}
				});
		ZwyContextKeeper.addActivity(this);
	}

	View.OnClickListener mListener = new View.OnClickListener() {
		View mCurrentSelectView;

		@Override
		public void onClick(View view) {
			// Only the last checked image is remembered, so switching rows clears the previous
			// mark before setting the new one.
			if (mCurrentSelectView != null) {
				mCurrentSelectView.setBackgroundResource(R.drawable.checkbox_off_round);
			}
			position = (Integer) view.getTag();
			View img = findViewById(imgIds[position]);
			img.setBackgroundResource(R.drawable.checkbox_on_round);
			mCurrentSelectView = img;
		}
	};

	private void confirm() {
		ProgressDialogManager.showWaiteDialog(this, "正在操作，请稍候...");
		String url = ZwyDefine.getUrl(ZwyDefine.BIDDER_DELETE);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("bidding_id", bidding_id);
		// The reason sent is the visible label text of the selected row, not its index.
		String message = ((TextView) this.findViewById(txtIds[position])).getText().toString();
		dataMap.put("cancell_reason", message);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BIDDER_DELETE, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int actionCode) {
		ProgressDialogManager.cancelWaiteDialog();
		if (decode.isLoadOk()) {
			ZwyCommon.showToast("撤单成功");
			setResult(RESULT_OK);
			finish();
		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
	}

	
}
