/*
 * Shows the result of a finished payment, built from intent extras such as store, plate, price,
 * points and paid time. onCreate reads the extras, clears the stored start time, stops the wash
 * notification service and shows a dialog for a first-pay reward. It also picks the store code
 * text and the share message according to coupon_info. The title's right button swaps between the
 * receipt view and a view meant for staff. The share button opens a bottom popup for WeChat or
 * Sina sharing, and the evaluation button starts EvaluationActivity for a result that hides the
 * button.
 */
package com.galnelix.carwash.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.carwash.wxapi.WeichatShareManager;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.StringDataManager;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.decode.WashCarNotificationManager;
import com.galnelix.sina.SinaShareActivity;
import com.galnelix.utils.UpdateState;

/**
 * <p>类描述: 支付成功界面</p>
 */
@SuppressWarnings("unused")
public class PayOkActivity extends SinaShareActivity {
    TextView          price_text, pay_time_text, plate_number_text,
                                total_point_text, store_name_text,
                                actual_price_text, date_recorded_text;
    View              show_waiter_view, pay_ok_view, pay_ok_process,cover_view;
    /**
     * Request code for the evaluation screen, matched again in onActivityResult.
     */
    int               evaluation = 32896;
    Button            evaluation_button;
    String            store_id, total_price, store_name, plate_number,
                                order_id, total_point, paid_time;
    String              first_pay_reward;
    /**
     * Forwarded to EvaluationActivity as "store_id", while store_ids travels as "store_ids"; the
     * two are read from different extras.
     */
    private String            store_id_evalucation;
	private String            store_ids;
	 TitleManager      titleManager;
	private LinearLayout li_code;
	private Button share_button;
	/**
	 * Chosen in onCreate from coupon_info and used by all three share targets.
	 */
	private String shareContent;
	WeichatShareManager weichatShareManager;
	private PopupWindow popupWindow_one;
	private LinearLayout li_help;
	private TextView tv_help;
	private TextView tv_paynumber;
	private TextView tv_code;
	private LinearLayout li_discount;
	private TextView tv_discount;
    private String CarBoutiquePayOderActivity = "CarBoutiquePayOderActivitys";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		store_id_evalucation = getIntent().getStringExtra("store_id_evalucation");
		store_ids = getIntent().getStringExtra("store_id");
        order_id = getIntent().getStringExtra("order_id");
        paid_time = getIntent().getStringExtra("paid_time");
        total_point = getIntent().getStringExtra("total_point");
        store_name = getIntent().getStringExtra("store_name");
        plate_number = getIntent().getStringExtra("plate_number");
        first_pay_reward=getIntent().getStringExtra("first_pay_reward");
        total_price = getIntent().getStringExtra("total_price");
        // Drops the last three characters, so "10:20:30" becomes "10:20"; null and values of three
        // characters or fewer are left as they are.
        if (paid_time != null && paid_time.length() > 3) {
            paid_time = paid_time.substring(0, paid_time.length() - 3);
        }
        setContentView(R.layout.pay_ok_view);
        // Each time this screen is created, the stored start time is reset to 0 and the wash
        // notification service is stopped.
        ZwyPreferenceManager.setStartTime(0);
        WashCarNotificationManager.stopNoticationService();
        // The reward dialog appears only for a non-empty reward other than "0"; for example, "5"
        // produces a message naming 5 元.
        if (!TextUtils.isEmpty(first_pay_reward) && !"0".equals(first_pay_reward)) {
            showRewardDialog("恭喜您，首次支付获得奖励" + first_pay_reward+"元！\n可用于支付洗车费用哦");
        }
        li_code = (LinearLayout) findViewById(R.id.li_code);
		li_help = (LinearLayout) findViewById(R.id.li_help);
		tv_help = (TextView) findViewById(R.id.tv_help);
		tv_paynumber = (TextView) findViewById(R.id.tv_paynumber);
		tv_code = (TextView) findViewById(R.id.tv_code);
		share_button = (Button) findViewById(R.id.share_button);
		share_button.setOnClickListener(this);
		getIntent().getStringExtra("paycode");
		// This local copy of the "store_id" extra decides the code text below; it is read from the
		// same extra as store_ids.
		String store_id = getIntent().getStringExtra("store_id");
		li_discount = (LinearLayout) findViewById(R.id.li_discount);
		tv_discount = (TextView) findViewById(R.id.tv_discount);
		String coupon_info = getIntent().getStringExtra("coupon_info");
		// A non-empty coupon_info shows the discount row, the help row and a share text that
		// mentions the coupon and the store. An empty string and null take the same path as each
		// other: both rows are hidden, the pay number and code are greyed, and the plain share
		// text is used.
		if (coupon_info != null) {
			if (!coupon_info.equals("")) {
				li_discount.setVisibility(View.VISIBLE);
				tv_discount.setText(coupon_info);
				li_code.setVisibility(View.VISIBLE);
				// A store id equal to "-10086" shows a fixed code instead of the id; any other
				// value is passed to setText unchanged.
				if (store_id != null && store_id.equals("-10086")) {
					tv_code.setText("10392312612487214");
				} else {
					tv_code.setText(store_id);
				}
				li_help.setVisibility(View.VISIBLE);
				shareContent = "我通过“安途APP”支付成功一次爱车养护服务，抢到" + store_name
						+ "商户提供的爱车养护优惠劵1张，诚邀您一起来体验";
			} else {
				li_discount.setVisibility(View.GONE);
				li_code.setVisibility(View.VISIBLE);
				tv_paynumber.setTextColor(getResources().getColor(R.color.color_deep_grey));
				if (store_id != null && store_id.equals("-10086")) {
					tv_code.setText("10392312612487214");
				} else {
					tv_code.setText(store_id);
				}
				tv_code.setTextColor(getResources().getColor(R.color.color_deep_grey));
				li_help.setVisibility(View.GONE);
				shareContent = "我通过“安途APP”支付成功一次爱车养护服务，诚邀您一起来体验";
			}
		} else {
			li_discount.setVisibility(View.GONE);
			li_code.setVisibility(View.VISIBLE);
			tv_paynumber.setTextColor(getResources().getColor(R.color.color_deep_grey));
			if (store_id != null && store_id.equals("-10086")) {
				tv_code.setText("10392312612487214");
			} else {
				tv_code.setText(store_id);
			}
			tv_code.setTextColor(getResources().getColor(R.color.color_deep_grey));
			li_help.setVisibility(View.GONE);
			shareContent = "我通过“安途APP”支付成功一次爱车养护服务，诚邀您一起来体验";
		}
		// The same "-10086" store id also disables the evaluation button.
		if ("-10086".equals(store_ids)) {
			evaluation_button.setEnabled(false);
		}
		UpdateState.total_point=true;
		ZwyContextKeeper.addActivity(this);

		weichatShareManager = new WeichatShareManager(this);
    }

	/**
	 * Builds a one-button dialog from normal_dialog_view, hiding sure_text so that only the
	 * confirm text remains to close it.
	 */
	private void showRewardDialog(String content) {
		final Dialog bindEmailDialog = new Dialog(this, R.style.selectorDialog);
		bindEmailDialog.setContentView(R.layout.normal_dialog_view);
		TextView title = (TextView) bindEmailDialog
				.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) bindEmailDialog
				.findViewById(R.id.dialog_message);
		TextView cancel_text = (TextView) bindEmailDialog
				.findViewById(R.id.cancel_text);
		TextView sure_text = (TextView) bindEmailDialog
				.findViewById(R.id.sure_text);

		title.setText("提示");
		dialog_message.setText(content);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				bindEmailDialog.dismiss();
			}
		});

		sure_text.setVisibility(View.GONE);
		bindEmailDialog.show();
	}

    /**
     * Back finishes the screen, and the title's right text toggles the staff view. Share opens the
     * popup anchored on pay_ok_view, and evaluation starts EvaluationActivity with the order id
     * and both store ids.
     */
    @Override
    public void onClick(View arg0) {
        int id = arg0.getId();
        switch (id) {
        case R.id.title_left_text:
            finish();
            break;
        case R.id.title_right_text:
            showOkDialog();
            break;
            case R.id.share_button:
                showPopupWindow(pay_ok_view);
                break;
        case R.id.evaluation_button:
			Intent intent =new Intent();
			intent.putExtra("store_id", store_id_evalucation);
			intent.putExtra("store_ids", store_ids);
			intent.putExtra("order_id", order_id);
			intent.setClass(this, EvaluationActivity.class);
			startActivityForResult(intent, evaluation);
            break;

        default:
            break;
        }
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK from the evaluation request hides the button; a cancelled evaluation
		// leaves it available.
		if(evaluation==requestCode){
			if(resultCode==Activity.RESULT_OK){
				findViewById(R.id.evaluation_button).setVisibility(View.GONE);
			}
		}
	}
    @Override
    public void initTitle() {
        titleManager = new TitleManager(this, "支付成功", this);
        // The right title text starts with the staff-view label, and showOkDialog swaps it.
        titleManager.changeText(1, "给店员看");
    }

    @Override
    public void initView() {
        show_waiter_view = findViewById(R.id.show_waiter_view);
        pay_ok_view = findViewById(R.id.pay_ok_view);
        cover_view=findViewById(R.id.cover_view);
        // The receipt view starts visible and the staff view hidden, which matches the initial
        // title label.
        pay_ok_view.setVisibility(View.VISIBLE);
        show_waiter_view.setVisibility(View.GONE);
        price_text = (TextView) findViewById(R.id.price_text);
        pay_time_text = (TextView) findViewById(R.id.pay_time_text);
        total_point_text = (TextView) findViewById(R.id.total_point_text);
        store_name_text = (TextView) findViewById(R.id.store_name_text);
        plate_number_text = (TextView) findViewById(R.id.plate_number_text);
        actual_price_text = (TextView) findViewById(R.id.actual_price_text);
        date_recorded_text = (TextView) findViewById(R.id.date_recorded_text);
        total_point_text.setText(total_point);
        // Both price fields show total_price, which PayByUserActivity fills from the order's
        // actual_price.
        price_text.setText(total_price);
        actual_price_text.setText(total_price);
        store_name_text.setText(store_name);
        // A plate number of "" or "0" hides the plate line instead of showing a blank or zero
        // plate.
        if (plate_number.equals("") || plate_number.equals("0")) {
            plate_number_text.setVisibility(View.GONE);
        } else {
            plate_number_text.setText(plate_number);
        }
        pay_time_text.setText(paid_time);
        date_recorded_text.setText(paid_time);
        evaluation_button = (Button) findViewById(R.id.evaluation_button);
        evaluation_button.setOnClickListener(this);
        CarBoutiquePayOderActivity = getIntent().getStringExtra("CarBoutiquePayOderActivity");
        pay_ok_process = findViewById(R.id.pay_ok_process);
        // When launched with this extra set to "CarBoutiquePayOderActivity", the screen shows the
        // process view and hides both the title image and the evaluation button.
        if (CarBoutiquePayOderActivity != null && CarBoutiquePayOderActivity.equals("CarBoutiquePayOderActivity")) {
            pay_ok_process.setVisibility(View.VISIBLE);
            titleManager.HideImageViews(1);
            findViewById(R.id.evaluation_button).setVisibility(View.GONE);
        }
    }

	private void showPopupWindow(View parent) {
		// cover_view stays visible while the popup is up; poponDismissListener hides it again on
		// every dismissal, whether by a share item, Back or an outside tap.
		cover_view.setVisibility(View.VISIBLE);
		View view = LayoutInflater.from(this).inflate(R.layout.share, null);
		// 朋友圈
		view.findViewById(R.id.tv_wxcircle).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Each share item closes the popup before sharing, which also hides
						// cover_view through the dismiss listener.
						popupWindow_one.dismiss();
						// The circle share passes shareContent as both title and description with
						// true as the last argument; the friend share below passes a fixed title
						// and false.
						weichatShareManager.shareWebPage("http://www.carwash-share.example/share/", shareContent, shareContent, true);
					}
				});
		// 微信好友
		view.findViewById(R.id.tv_wechat).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow_one.dismiss();
						weichatShareManager.shareWebPage("http://www.carwash-share.example/share/", "安途", shareContent, false);
					}
				});
		// 新浪微博
		view.findViewById(R.id.tv_sina).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow_one.dismiss();
						// Sina receives the share text with the link appended, together with the
						// share logo image.
						shareTextAndImage(shareContent + "http://www.carwash-share.example/share/", R.drawable.share_logo_icon);
					}
				});

		// Full width and 80 dp tall, converted to pixels by dp2px.
		popupWindow_one = new PopupWindow(view,LayoutParams.MATCH_PARENT, StringDataManager.dp2px(this, 80));
		// The content view must be focusable in touch mode for its key listener to receive Back,
		// which then closes only the popup and consumes the key.
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {// 返回键关闭分享窗口
					popupWindow_one.dismiss();
					return true;
				}
				return false;
			}
		});
		// With a background set and outside touch enabled, a tap outside the popup dismisses it.
		popupWindow_one.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.test2));
		popupWindow_one.setFocusable(true);
		popupWindow_one.setOutsideTouchable(true);
		popupWindow_one.setOnDismissListener(new poponDismissListener());
		popupWindow_one.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	class poponDismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			cover_view.setVisibility(View.GONE);
		}
	}
    /**
     * Despite its name, this toggles between the receipt view and the staff view and sets the
     * title's right text to match, so repeated taps alternate between the two states.
     */
    private void showOkDialog() {
        if (pay_ok_view.getVisibility() != View.VISIBLE) {
            pay_ok_view.setVisibility(View.VISIBLE);
            show_waiter_view.setVisibility(View.GONE);
            titleManager.changeText(1, "给店员看");
        } else {
            pay_ok_view.setVisibility(View.GONE);
            show_waiter_view.setVisibility(View.VISIBLE);
            titleManager.changeText(1, "收起");
        }
    }

    /**
     * Left empty, because this class sends no request of its own.
     */
    @Override
    public void onConectOver(NetDataDecode netData, int interfaceCode) {
    }

   
}
