/*
 * Shows one finished review. The store name, service kind, star rating and comment text come
 * straight from the intent extras set by the review list. The amount paid is fetched from the
 * server using the order type and order id. initView reads the extras, fills those fields and then
 * starts the request. The reply reaches onConectOver, which writes the amount through refreshView
 * and then sets the empty-state panel through refreshEmptyView. The refresh button repeats only
 * the network request, reusing the type and order_id kept in fields.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *类描述: 布局文件: my_oder_evaluate_detail_view
 */
public class MyOderEvaluateDetailActivity extends SuperActivity {

	private TextView tv_washcar_name; // 门店名称
	private TextView tv_service_name; // 服务名称
	private TextView text_washcar_money; // 服务花费
	private TextView tv_platnumber; // 车牌号
	private TextView tv_washcar_evaluate_content; // 评论内容
	private LinearLayout evaluation_star_view_all; // 评论等级
	EmptyInfoManager infoManager;
	private LinearLayout plate_number_layout;

	/**
	 * Intent extras are read once in initView; type and order_id are reused by the refresh button.
	 */
	String type;
	String order_id;
	String star;
	String comment;
	String date_recorded;
	String storename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_oder_evaluate_detail_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		// Re-sends the request with the stored extras; the fields filled from extras are not
		// re-read.
		case R.id.refresh_image:
			initData(type, order_id);
			break;
		default:
			break;
		}
	}

	/**
	 * 发送网络请求 type: 订单类型，1特惠，2洗车 ,
	 * order_id: 订单Id ,
	 */
	private void initData(String type, String order_id) {
		// Starts the loading state of infoManager; onConectOver calls end() whatever the result.
		infoManager.start();
		String url = ZwyDefine.getUrl(ZwyDefine.TRADCENTER_COMMENT_CONTENT);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		{
			dataMap.put("type", type);
			dataMap.put("order_id", order_id);
		}
		// onConectOver compares its type argument against this request code to route the reply to
		// refreshView.
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADCENTER_COMMENT_CONTENT, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		infoManager.end();
		if (type == ZwyDefine.TRADCENTER_COMMENT_CONTENT) {
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				refreshView(dataInfo);
			} else {
				ZwyCommon.showToast(decode.getMessage());
			}
		}
		// Runs for every reply, so a failed load still shows an error panel after the toast.
		refreshEmptyView(decode, decode.getDataInfo());
	}

	private void refreshView(CommonDataInfo dataInfo) {
		// A missing "order" object or "money" key surfaces as an exception that is caught and
		// logged, leaving the amount text unchanged; a money value of "25" is shown as "25元".
		JSONObject jsonObject = dataInfo.getJSONObject("order");
		try {
			String money = jsonObject.getString("money");
			text_washcar_money.setText(money + "元");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "评价", this);
	}

	@Override
	public void initView() {
		type = getIntent().getStringExtra("type");
		order_id = getIntent().getStringExtra("order_id");
		star = getIntent().getStringExtra("star");
		comment = getIntent().getStringExtra("comment");
		date_recorded = getIntent().getStringExtra("date_recorded");
		storename = getIntent().getStringExtra("storename");

		infoManager = new EmptyInfoManager(this, this);
		tv_washcar_name = (TextView) findViewById(R.id.tv_washcar_name);
		tv_service_name = (TextView) findViewById(R.id.tv_service_name);
		text_washcar_money = (TextView) findViewById(R.id.text_washcar_money);
		tv_platnumber = (TextView) findViewById(R.id.tv_platnumber);
		tv_washcar_evaluate_content = (TextView) findViewById(R.id.tv_washcar_evaluate_content);
		evaluation_star_view_all = (LinearLayout) findViewById(R.id.evaluation_star_view_all);
		plate_number_layout = (LinearLayout) findViewById(R.id.plate_number_layout);
		tv_washcar_name.setText(storename);
		// Any value other than "1", including null or empty, shows the wash-service label.
		if (!TextUtils.isEmpty(type) && type.equals("1")) {
			tv_service_name.setText("特惠");
		} else if (!TextUtils.isEmpty(type) && type.equals("2")) {
			tv_service_name.setText("洗车");
		} else {
			tv_service_name.setText("洗车");
		}
		plate_number_layout.setVisibility(View.GONE);
		initStarView(star, evaluation_star_view_all);
		// The literal string "null" is treated the same as an empty comment.
		if (TextUtils.isEmpty(comment) || comment.equals("null")) {
			tv_washcar_evaluate_content.setText("暂无评论");
		} else {
			tv_washcar_evaluate_content.setText(comment);
		}

		initData(type, order_id);
	}

	/**
	 * 设置评分的星级
	 * 
	 * @param Average
	 * @param Average_view
	 */
	private void initStarView(String Average, LinearLayout Average_view) {
		if (!TextUtils.isEmpty(Average)) {
			// The default of 10 is kept when parsing fails, so an unparsable score shows five full
			// stars; an empty score skips the method and leaves the layout's own images in place.
			float AverageFloat = 10;
			try {
				AverageFloat = Float.valueOf(Average);
			} catch (Exception e) {
				e.printStackTrace();
			}
			int[] res = new int[5];
			// The score is out of ten and is truncated before halving: "7" gives 7/2 = 3 full
			// stars, "9.5" gives 9/2 = 4, and any value of 10 or more fills all five.
			int temp1 = ((int) AverageFloat) / 2;
			for (int i = 0; i < 5; i++) {
				if (i < temp1) {
					res[i] = R.drawable.full_star;
				} else {
					res[i] = R.drawable.null_star;
				}
			}
			// Each child of the star layout must be an ImageView; child i takes res[i].
			for (int i = 0; i < Average_view.getChildCount(); i++) {
				((ImageView) Average_view.getChildAt(i)).setImageResource(res[i]);
			}
		}
	}

	private void refreshEmptyView(NetDataDecode decode, CommonDataInfo dataInfo) {
		// Missing data after a successful load shows the no-data text; a failed load shows the
		// server message, or a connection-failure text with the third flag set when there is no
		// message.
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
