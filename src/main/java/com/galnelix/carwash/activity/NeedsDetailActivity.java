/*
 * Shows one bidding need, named by the bidding_id intent extra, which is fetched by a POST
 * whenever the screen resumes or the refresh image is tapped. The reply reaches onConectOver,
 * which either shows the audit-refusal panel and turns the title's right text into an edit action,
 * or fills the page through updateInfo. updateInfo then calls updateState for the six-step
 * progress bar and update4SInfo for the bidding_4s_info block. At status_bidding 3 a second POST
 * reminds the user, and its success reloads the detail. The EventBus registration made in onCreate
 * is removed in onDestroy, and while it is active a BiddingUserMessage closes the screen.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.StringDataManager;
import com.galnelix.decode.CarUtil;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.modle.BiddingUserMessage;
import com.galnelix.net.ZwyDefine;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

//需求详情
public class NeedsDetailActivity extends TitleActivity {
	/**
	 * Read once in onCreate and sent unchanged in every request. It is also forwarded to
	 * BidderActivity and BiddingCommentActivity.
	 */
	String bidding_id;
	/**
	 * Holds the last successful NEEDS_DETAIL reply. updateInfo reads top-level keys from it, such
	 * as num_4s_bidding, count_push and bidding_4s_info.
	 */
	CommonDataInfo commonDataInfo;
	/**
	 * Replaced on every successful load. The same map is passed to the edit screen when the need
	 * was refused.
	 */
	HashMap<String, Object> bidding_info;
	private View layout_biding_number;
	private TextView mTxtBiddingNumber;
	/**
	 * start() is called before each detail load, and end() is called at the top of onConectOver
	 * for every reply.
	 */
	EmptyInfoManager infoManager;
	private TextView mTxtFail;
	private TextView mTxtState;

	/**
	 * The right-hand title text starts as the introduction link. onClick checks isAuditFail to
	 * decide where that text leads.
	 */
	@Override
	public void initTitle(TitleManager titleManage) {
		titleManage.setTitleText("需求详情");
		titleManage.showImageView(1);
		titleManage.changeText(1, "业务介绍");
		ZwyContextKeeper.addActivity(this);
	}

	/**
	 * The reply is delivered to onConectOver tagged with NEEDS_DETAIL, which is how it is told
	 * apart from the reminder request sent in updateState.
	 */
	private void loadData() {
		HashMap<String, Object> param = new HashMap<String, Object>();
		String url = ZwyDefine.getUrl(ZwyDefine.NEEDS_DETAIL);
		param.put("bidding_id", bidding_id);
		NetDataDecode.loadDataPost(url, param, ZwyDefine.NEEDS_DETAIL, this);
	}

	/**
	 * 初始化控件
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.needs_detail);
		// Must stay paired with the unregister in onDestroy. onEventMainThread receives messages
		// only while this registration is active.
		EventBus.getDefault().register(this);
		bidding_id = getIntent().getStringExtra("bidding_id");
		infoManager = new EmptyInfoManager(this, this);
		mTxtBiddingNumber = (TextView) findViewById(R.id.txt_bidding_number);
		layout_biding_number = findViewById(R.id.layout_biding_number);
		// has_bidding_4s is read from this activity's intent at click time. So it reflects the
		// flag that updateInfo stores after a load that showed merchant info.
		findViewById(R.id.btn_bidding_number).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = createIntent(BidderActivity.class);
				intent.putExtra("bidding_id", bidding_id);
				intent.putExtra("has_bidding_4s", getIntent().getBooleanExtra("has_bidding_4s", false));
				startActivity(intent);
			}
		});
		View btnTips = findViewById(R.id.btn_tips);
		// The tips overlay appears only while is_first_need_detail is missing or true. The flag is
		// committed before the overlay is shown, so it appears on a single visit even if the user
		// never taps it.
		SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
		if (preferences.getBoolean("is_first_need_detail", true)) {
			preferences.edit().putBoolean("is_first_need_detail", false).commit();
			btnTips.setVisibility(View.VISIBLE);
			btnTips.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
				}
			});
		} else {
			btnTips.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading in onResume means that returning from the bidder, comment or introduction
		// screens shows the current status.
		infoManager.start();
		loadData();
	}

	/**
	 * Set to true only in the refusal branch of onConectOver and never reset. It switches the
	 * title's right-hand action to editing.
	 */
	private boolean isAuditFail = false;

	/**
	 * content_view is made INVISIBLE rather than GONE, so it keeps its space while layout_unverify
	 * covers the screen. The whole message text acts as a dial button.
	 */
	private void initFailTxt(String reason) {
		findViewById(R.id.content_view).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_unverify).setVisibility(View.VISIBLE);
		mTxtFail = (TextView) findViewById(R.id.txt_fail);
		mTxtFail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
				startActivity(intent);
			}
		});
		String info = "原因：" + reason + "<br>";
		// The message has three parts: a red heading, the reason line, and a hint that ends in a
		// blue number. A missing refused_reason leaves just the "原因：" prefix.
		String message = htmlFormat("您的需求审核未通过!", "#FD0410") + "<br>" + info + "详情请咨询示例平台" + htmlFormat("400 000 0000", "#0079FE");
		mTxtFail.setText(Html.fromHtml(message));
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.title_right_text:
			if (isAuditFail) {
				Intent intent = createIntent(PublishNeedsDetailActivity.class);
				// The edit screen receives the last loaded bidding_info map and the current fix, which
				// the publish screen sends as the need's position. This screen then closes.
				intent.putExtra("bidding_info", bidding_info);
				intent.putExtra("lat", StringDataManager.getInstance().getLat());
				intent.putExtra("lng", StringDataManager.getInstance().getLng());
				startActivity(intent);
				finish();
			} else {
				startActivity(createIntent(NeedsIntroduceActivity.class));
			}
			break;
		// Reruns the same start-then-load sequence as onResume.
		case R.id.refresh_image:
			infoManager.start();
			loadData();
			break;
		default:
			break;
		}
	}

	/**
	 * For example, htmlFormat("x", "#0079FE") returns <font  color="#0079FE">x</font>.
	 * Html.fromHtml later turns this into coloured text.
	 */
	private String htmlFormat(String info, String color) {
		return "<font  color=\"" + color + "\">" + info + "</font>";
	}

	/**
	 * 更新界面信息
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// Runs for both request types and for both success and failure, so the loading indicator
		// and the wait dialog are always cleared.
		infoManager.end();
		ProgressDialogManager.cancelWaiteDialog();
		if (type == ZwyDefine.NEEDS_DETAIL) { // 数据
			if (decode.isLoadOk()) {
				commonDataInfo = decode.getDataInfo();
				bidding_info = commonDataInfo.getHashMapByKey("bidding_info");
				// objectToString turns a missing key into "", which matches none of the codes
				// below instead of throwing.
				String status_reviewed = objectToString(bidding_info.get("status_reviewed")); // 审核状态，-1审核未通过
				String is_invalid = objectToString(bidding_info.get("is_invalid")); // 是否已失效：1是
				// is_invalid is checked before status_reviewed, so an expired need shows its
				// normal details even if it was also refused.
				if ("1".equals(is_invalid)) { // 已失效
					updateInfo();
				} else if ("-1".equals(status_reviewed)) { // 审核未通过
					String refused_reason = objectToString(bidding_info.get("refused_reason")); // 审核失败原因
					initFailTxt(refused_reason);
					isAuditFail = true;
					// After this relabel, onClick sends the right-hand title text to
					// PublishNeedsDetailActivity instead of the introduction.
					getTitleManager().changeText(1, "修改需求");
				} else {
					updateInfo();
				}
			} else {
				infoManager.showView(true, "网络不给力啊，请检查后重试", true);
			}
		} else if (type == ZwyDefine.REMIND_USER_BIDDING) { // 已提车通知
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("已通知用户！");
				// A successful reminder triggers a full reload, so the progress steps show
				// whatever status the server now reports.
				infoManager.start();
				loadData();
			} else {
				ZwyCommon.showToast(decode.getMessage());
			}
		}
	}

	private void updateInfo() {
		findViewById(R.id.content_view).setVisibility(View.VISIBLE);
		// num_4s_bidding and count_push are top-level keys of the reply, not fields of
		// bidding_info.
		String num_4s_bidding = commonDataInfo.getString("num_4s_bidding");
		TextView txt_bidding_number = (TextView) findViewById(R.id.txt_bidding_number);
		txt_bidding_number.setText("商户竞标：" + num_4s_bidding);

		if (TextUtils.isEmpty(num_4s_bidding)) {
		} else if ("0".equals(num_4s_bidding)) {
		}

		// 已推送给…个商户
		String count_push = commonDataInfo.getString("count_push");
		TextView txt_count_push = (TextView) findViewById(R.id.txt_count_push);
		// updateState runs later in this method and may hide this view or overwrite its text. At
		// status 5, for example, it becomes "完成".
		txt_count_push.setText("已推送给" + count_push + "个商户");

		// 车辆名称
		HashMap<String, Object> bidding_info = commonDataInfo.getHashMapByKey("bidding_info");
		// 品牌
		String car_bran = objectToString(bidding_info.get("car_brand"));

		String car_cate = objectToString(bidding_info.get("car_cate"));

		TextView txt_name = (TextView) findViewById(R.id.txt_name);
		txt_name.setText(car_bran);

		// 最后修改时间
		String date_recorded = objectToString(bidding_info.get("date_recorded"));
		TextView txt_date_title = (TextView) findViewById(R.id.txt_date_title);
		// date_recorded is shown here and again in the required-time field below.
		txt_date_title.setText(date_recorded);

		// 订单编号
		String order_id = objectToString(bidding_info.get("order_id"));
		TextView txt_form_id = (TextView) findViewById(R.id.txt_form_id);
		txt_form_id.setText("订单号：" + order_id);

		// Must run after the basic fields are filled. It sets every step view and the visibility
		// of txt_count_push and txt_state.
		updateState(bidding_info);
		// 选择的车型
		TextView txt_select_car = (TextView) findViewById(R.id.txt_select_car);
		// With brand "A" and an empty car_cate the view shows "A". With a non-empty car_cate it
		// shows "A(" plus CarUtil.getCarCate(car_cate) plus ")".
		if (TextUtils.isEmpty(car_cate)) {
			txt_select_car.setText(car_bran);
		} else {
			txt_select_car.setText(car_bran + "(" + CarUtil.getCarCate(car_cate) + ")");
		}

		// 保险公司
		String insurer_name = objectToString(bidding_info.get("insurer_name"));
		TextView txt_select_insurance = (TextView) findViewById(R.id.txt_select_insurance);
		txt_select_insurance.setText(insurer_name);

		// 所在城市
		String city = objectToString(bidding_info.get("city"));
		TextView txt_city = (TextView) findViewById(R.id.txt_city);
		txt_city.setText(city);

		// 详细地址
		String addr = objectToString(bidding_info.get("addr"));
		TextView txt_address = (TextView) findViewById(R.id.txt_address);
		txt_address.setText(addr);

		// 需要时间
		TextView txt_date = (TextView) findViewById(R.id.txt_date);
		txt_date.setText(date_recorded);

		// 备注
		String msg_left = objectToString(bidding_info.get("msg_left"));
		TextView txt_remark = (TextView) findViewById(R.id.txt_remark);
		txt_remark.setText(msg_left);
		HashMap<String, Object> bidding_4s_info = commonDataInfo.getHashMapByKey("bidding_4s_info");
		// The merchant block stays hidden until the response carries a non-empty bidding_4s_info.
		// The flag is also recorded on this activity's intent, which hands it to BidderActivity.
		if (bidding_4s_info != null && !bidding_4s_info.isEmpty()) {
			findViewById(R.id.layout_need_user_info).setVisibility(View.VISIBLE);
			update4SInfo(bidding_4s_info);
			getIntent().putExtra("has_bidding_4s", true);
		}
	}

	// bidding_4s_info信息
	private void update4SInfo(final HashMap<String, Object> map) {

		// 商户名称
		String name = objectToString(map.get("name"));
		TextView txt_name_4s = (TextView) findViewById(R.id.txt_name_4s);
		txt_name_4s.setText(name);

		// 维修天数
		String date_repired = objectToString(map.get("date_repired"));
		TextView txt_remain_day_4s = (TextView) findViewById(R.id.txt_remain_day_4s);
		txt_remain_day_4s.setText("维修时间：" + date_repired + "天");

		TextView txt_money_4s = (TextView) findViewById(R.id.txt_money_4s);
		String coupons = objectToString(map.get("coupons")); // 返币
		// An empty or missing coupons value is shown as 0 rather than as a blank.
		if (TextUtils.isEmpty(coupons)) {
			txt_money_4s.setText("返示例币：0");
		} else {
			txt_money_4s.setText("返示例币：" + coupons);
		}

		String is_pickup = objectToString(map.get("is_pickup")); // 是否取送车: 1是
		// Only the exact string "1" shows the row. Any other value, including a missing key, hides
		// it. The two flags below follow the same rule.
		if ("1".equals(is_pickup)) {
			findViewById(R.id.layout_pickup_4s).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_pickup_4s).setVisibility(View.GONE);
		}

		String is_offering_car = objectToString(map.get("is_offering_car")); // 是否提供代步车：
																				// 1是
		if ("1".equals(is_offering_car)) {
			findViewById(R.id.layout_offering_car_4s).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_offering_car_4s).setVisibility(View.GONE);
		}

		String offering_car_type = objectToString(map.get("offering_car_type")); // 代步车类型
		TextView txt_offering_car_4s = (TextView) findViewById(R.id.txt_offering_car_4s);
		if (!TextUtils.isEmpty(offering_car_type)) {
			txt_offering_car_4s.setText("代步车(" + offering_car_type + ")");
		} else {
			txt_offering_car_4s.setText("代步车");
		}

		String is_agent_compensation = objectToString(map.get("is_agent_compensation")); // 是否代理赔付：
																							// 1是
		if ("1".equals(is_agent_compensation)) {
			findViewById(R.id.layout_agent_compensation_4s).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_agent_compensation_4s).setVisibility(View.GONE);
		}

		// 备注
		String msg_left = objectToString(map.get("msg_left"));
		TextView txt_message_4s = (TextView) findViewById(R.id.txt_message_4s);
		txt_message_4s.setText(msg_left);

		// 响应时间
		String date_recorded = objectToString(map.get("date_recorded"));
		TextView txt_date_4s = (TextView) findViewById(R.id.txt_date_4s);
		txt_date_4s.setText(date_recorded);

		// The distance is truncated, not rounded. "1500" gives 1500f, which is at least 1000, and
		// (int)1.5 is 1, so it shows "1km". "1999" also shows "1km", and "850.7" shows "850m". An
		// empty or non-numeric value throws NumberFormatException, which is caught, so the raw
		// string is shown.
		String dis = objectToString(map.get("dis")); // 距离(米)，转为m或km显示
		try {
			float distance = Float.valueOf(dis);
			if (distance >= 1000f) {
				dis = (int) (distance / 1000) + "km";
			} else {
				dis = (int) distance + "m";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView txt_distance_4s = (TextView) findViewById(R.id.txt_distance_4s);
		txt_distance_4s.setText(dis);

		// telphone
		View btn_phone = findViewById(R.id.btn_phone);
		btn_phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The number is read from the captured map when the button is tapped. An empty tel
				// opens the dialer with "tel:" and no digits.
				String phone_number = objectToString(map.get("tel"));
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
				startActivity(intent);
			}
		});

		// icon
		String img = objectToString(map.get("img"));
		// When img is empty the icon is left as it is in the layout.
		if (!TextUtils.isEmpty(img)) {
			ImageView icon_4s = (ImageView) findViewById(R.id.icon_4s);
			ImageLoaderManager.getInstance().displayImage(img, icon_4s);
		}

		// star
		String s = objectToString(map.get("star"));
		// The first num stars are left as they are, and star views num+1 through 5 are set to
		// null_star. For example, "3" empties stars 4 and 5, and "5" or more changes nothing. A
		// non-numeric value is caught and leaves every star unchanged.
		try {
			int num = Integer.valueOf(s);
			int[] ids = { R.id.star_view1_4s, R.id.star_view2_4s, R.id.star_view3_4s, R.id.star_view4_4s, R.id.star_view5_4s, };
			for (int i = num; i < ids.length; i++) {
				((ImageView) findViewById(ids[i])).setImageResource(R.drawable.null_star);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every map value is read through this method, so null becomes "" and any other object becomes
	 * its toString().
	 */
	private String objectToString(Object object) {
		return object == null ? "" : object.toString();
	}

	// * 更新步骤进度信息
	private void updateState(HashMap<String, Object> map) {
		ImageView img_step_1 = (ImageView) findViewById(R.id.img_step_1);
		TextView txt_step_tips_1 = (TextView) findViewById(R.id.txt_step_tips_1);
		TextView txt_step_1 = (TextView) findViewById(R.id.txt_step_1);

		ImageView img_step_2 = (ImageView) findViewById(R.id.img_step_2);
		TextView txt_step_tips_2 = (TextView) findViewById(R.id.txt_step_tips_2);
		TextView txt_step_2 = (TextView) findViewById(R.id.txt_step_2);

		ImageView img_step_3 = (ImageView) findViewById(R.id.img_step_3);
		TextView txt_step_tips_3 = (TextView) findViewById(R.id.txt_step_tips_3);
		TextView txt_step_3 = (TextView) findViewById(R.id.txt_step_3);

		ImageView img_step_4 = (ImageView) findViewById(R.id.img_step_4);
		TextView txt_step_tips_4 = (TextView) findViewById(R.id.txt_step_tips_4);
		TextView txt_step_4 = (TextView) findViewById(R.id.txt_step_4);

		ImageView img_step_5 = (ImageView) findViewById(R.id.img_step_5);
		TextView txt_step_tips_5 = (TextView) findViewById(R.id.txt_step_tips_5);
		TextView txt_step_5 = (TextView) findViewById(R.id.txt_step_5);

		ImageView img_step_6 = (ImageView) findViewById(R.id.img_step_6);
		TextView txt_step_tips_6 = (TextView) findViewById(R.id.txt_step_tips_6);
		TextView txt_step_6 = (TextView) findViewById(R.id.txt_step_6);
		ImageView[] imageViews = new ImageView[] { img_step_1, img_step_2, img_step_3, img_step_4, img_step_5, img_step_6 };
		TextView[] textViews = new TextView[] { txt_step_1, txt_step_2, txt_step_3, txt_step_4, txt_step_5, txt_step_6 };

		TextView[] textViewTips = new TextView[] { txt_step_tips_1, txt_step_tips_2, txt_step_tips_3, txt_step_tips_4, txt_step_tips_5,
				txt_step_tips_6 };
		// Every tip is reset to grey first, so that only the current step ends up orange.
		for (TextView textView : textViewTips) {
			textView.setTextColor(getResources().getColor(R.color.color_grey1));
		}
		String[] infos = new String[] { "已发布", "竞标完成", "已交车", "维修完成", "已提车", "完成" };
		// size indexes imageViews and infos, so it must stay between 0 and 6. If status_bidding
		// matches no code and the need is not invalid, size keeps this 6 and every step is drawn
		// finished.
		int size = 6; // size<=infos.length
		String statusBidding = objectToString(map.get("status_bidding")); // 需求的状态：
																			// 0竞标中；1待交车；2维修中；3待提车；4待评论；5全部完成
		String is_invalid = objectToString(map.get("is_invalid")); // 是否已失效：1是
		ImageView imageView = null;
		TextView textView = null;

		findViewById(R.id.txt_count_push).setVisibility(View.GONE);
		mTxtState = (TextView) findViewById(R.id.txt_state);
		mTxtState.setVisibility(View.INVISIBLE);

		final TextView tips = (TextView) findViewById(R.id.txt_count_push);
		tips.setVisibility(View.INVISIBLE);
		// The invalid flag wins over status_bidding. Step 1 is relabelled and no step counts as
		// done.
		if ("1".equals(is_invalid)) { // 已失效(已结束)
			imageView = img_step_1;
			textView = txt_step_tips_1;
			textView.setText("已失效");
			size = 0;
		} else if ("0".equals(statusBidding)) { // 竞标中
			imageView = img_step_2;
			textView = txt_step_tips_2;
			textView.setText("竞标中");
			tips.setVisibility(View.VISIBLE);
			size = 1;
		} else if ("1".equals(statusBidding)) { // 待交车
			imageView = img_step_3;
			textView = txt_step_tips_3;
			textView.setText("待交车");
			size = 2;
		} else if ("2".equals(statusBidding)) { // 维修中
			imageView = img_step_4;
			textView = txt_step_tips_4;
			textView.setText("维修中");
			size = 3;
		} else if ("3".equals(statusBidding)) { // 待提车
			imageView = img_step_5;
			textView = txt_step_tips_5;
			textView.setText("待提车");
			size = 4;
			// txt_state is shown and clickable only at status 3 (the reminder) and status 4
			// (commenting). In every other state it stays INVISIBLE.
			mTxtState.setVisibility(View.VISIBLE);
			mTxtState.setText("已提车");
			mTxtState.setTextColor(getResources().getColor(R.color.title_text_color));
			mTxtState.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The wait dialog is cancelled in onConectOver when the REMIND_USER_BIDDING
					// reply arrives.
					ProgressDialogManager.showWaiteDialog(NeedsDetailActivity.this, "正在发通知，请稍后！");
					HashMap<String, Object> param = new HashMap<String, Object>();
					String url = ZwyDefine.getUrl(ZwyDefine.REMIND_USER_BIDDING);
					param.put("bidding_id", bidding_id);
					NetDataDecode.loadDataPost(url, param, ZwyDefine.REMIND_USER_BIDDING, NeedsDetailActivity.this);
				}
			});
		} else if ("4".equals(statusBidding)) { // 待评论
			imageView = img_step_6;
			textView = txt_step_tips_6;
			textView.setText("待评价");
			size = 5;
			mTxtState.setVisibility(View.VISIBLE);
			mTxtState.setText("去评论");
			mTxtState.setTextColor(getResources().getColor(R.color.title_text_color));
			mTxtState.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = createIntent(BiddingCommentActivity.class);
					intent.putExtra("bidding_id", bidding_id);
					startActivity(intent);
				}
			});

		} else if ("5".equals(statusBidding)) { // 已结束
			// No current step is highlighted, and all six images are drawn finished.
			imageView = null;
			textView = null;
			size = 6;
			tips.setVisibility(View.VISIBLE);
			tips.setText("完成");

		}

		// A pending review overrides whatever was chosen above, including the invalid and finished
		// cases. It moves the highlight back to step 1 with nothing done and hides the count tip.
		String statusReviewed = objectToString(map.get("status_reviewed")); // 审核状态：0待审核
		if ("0".equals(statusReviewed)) { // 待审核
			imageView = img_step_1;
			textView = txt_step_tips_1;
			size = 0;
			tips.setVisibility(View.INVISIBLE);
		}

		if (imageView != null) {
			imageView.setImageResource(R.drawable.needs_process);
		}
		if (textView != null) {
			textView.setTextColor(getResources().getColor(R.color.color_orange));
		}
		// Example for status 2, where size is 3: images 1 to 3 are finished and image 4 is in
		// process. Date views 1 to 3 are visible, tips 2 and 3 become "竞标完成" and "已交车", tip 1
		// becomes "已发布" below, and tip 4 shows "维修中" in orange.
		for (TextView infoView : textViews) {
			infoView.setVisibility(View.INVISIBLE);
		}
		textViews[0].setVisibility(View.VISIBLE);
		for (int i = 0; i < size; i++) {
			imageViews[i].setImageResource(R.drawable.needs_finish);

			if (i + 1 < size) {
				textViews[i + 1].setVisibility(View.VISIBLE);
				textViewTips[i + 1].setText(infos[i + 1]);
			}
		}
		// 需求时间，审核通过的时间，竞标完成的时间，交车时间，维修完成时间，提车时间和用户评论时间
		txt_step_1.setText(objectToString(map.get("date_recorded"))); // 需求添加时间
		if (size >= 1) {
			textViewTips[0].setText(infos[0]);
			txt_step_1.setText(objectToString(map.get("date_reviewed")));
		}

		// These dates are always written, but views hidden by the loop above stay INVISIBLE.
		txt_step_2.setText(objectToString(map.get("date_bidding_finished"))); // 竞标完成时间
		txt_step_3.setText(objectToString(map.get("date_offered_car"))); // 交车时间
		txt_step_4.setText(objectToString(map.get("date_repired_finished"))); // 维修完成时间
		txt_step_5.setText(objectToString(map.get("date_got_car"))); // 提车时间
		txt_step_6.setText(objectToString(map.get("date_commented"))); // 用户评论时间
	}

	@Override
	protected void onDestroy() {
		// Unregisters before the base teardown, so no event reaches an activity that is being
		// destroyed.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * EventBus calls this on the main thread for every BiddingUserMessage posted while this screen
	 * is registered, and the content of the message is ignored.
	 */
	public void onEventMainThread(BiddingUserMessage message) {
		finish();
	}

}
