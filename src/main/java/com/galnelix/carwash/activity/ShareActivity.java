/*
 * Lets the user edit a share message, prefilled from the shareInfo intent extra, and then pick a
 * share target from ShareManager's dialog. The watcher keeps share_content equal to the trimmed
 * text after every edit, so the button always sends what is currently shown.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ShareManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.sina.SinaShareActivity;

public class ShareActivity extends SinaShareActivity {

	private EditText ed_share_content;
	private String shareInfo;
	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			share_content = ed_share_content.getText().toString().trim();
		}
	};
	private String share_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int what) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.share_buttons:
			ShareManager shareManager = new ShareManager(this);
			ZwyLog.i("test", "shareInfo="+shareInfo);
			ZwyLog.i("test", "share_content="+share_content);
			// The fixed title and the current trimmed text go to the target selection dialog.
			shareManager.showSelectDialog("美车吧",share_content);
			break;
		case R.id.title_left_text:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "分享好友", this);
	}


	@Override
	public void initView() {
		shareInfo = getIntent().getStringExtra("shareInfo");
		findViewById(R.id.share_buttons).setOnClickListener(this);
		ed_share_content = (EditText) findViewById(R.id.ed_share_content);
		ed_share_content.addTextChangedListener(watcher);
		// setText runs after the watcher is added, so a non-empty extra also fills share_content.
		if (!TextUtils.isEmpty(shareInfo))
			ed_share_content.setText(shareInfo);
		// Needed when the extra is missing or empty: no setText happens then, and without this
		// read share_content would stay null instead of holding an empty string.
		share_content = ed_share_content.getText().toString().trim();
	}
}
