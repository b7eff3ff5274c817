/*
 * Shows why a request could not proceed, chosen by the "type" extra. Type 0 explains that the
 * brand is missing and shows a link-styled button that opens a nearby-shops list; any other type
 * shows only a message that the city is not served.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.decode.TitleManager;

public class PublishNeedsDetailTipsActivity extends TitleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_needs_detail_tips);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void initTitle(TitleManager titleManage) {
		titleManage.setTitleText("温馨提示");
	}

	@Override
	public void initView() {
		TextView mTxtTips = (TextView) findViewById(R.id.txt_tips);
		TextView mBtnTips = (TextView) findViewById(R.id.btn_tips);
		// A missing extra defaults to 0, the brand-missing case.
		int type = getIntent().getIntExtra("type", 0);
		if (type == 0) {
			mTxtTips.setText("竞标无法完成！\n\n您所选城市还没有相应品牌4S店，\n所以无法发送竞标信息。");
			mBtnTips.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = createIntent(_4SShopsActivity.class);
					// A single space is passed as brand_id, together with a fixed label as brand.
					intent.putExtra("brand_id", " ");
					intent.putExtra("brand", "周边4S店");
					startActivity(intent);
				}
			});
			mBtnTips.setVisibility(View.VISIBLE);
			// Html.fromHtml renders the font and u tags as colored, underlined link text.
			String tips = "我们为您筛选一些附近的4S店，<br>您可以试试 <u><font color='#0079e1' >查看周边4S店</font></u>";
			mBtnTips.setText(Html.fromHtml(tips));
		} else {
			mTxtTips.setText("您所选的城市尚未开通车险竞修服务，\n敬请期待！\n");
		}
	}

}
