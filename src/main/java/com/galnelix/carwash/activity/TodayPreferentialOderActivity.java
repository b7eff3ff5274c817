/*
 * Order screen for a deal: reads the deal fields from the intent, lets the user set a quantity
 * and, for open discounts, enter a price, then shows the unit price, the saving and the total. One
 * TextWatcher on both edit texts calls refreshView on every change, and refreshView enables pay
 * only when the quantity (and any entered price) is non-zero. The minus and plus buttons rewrite
 * the quantity text, which fires the watcher, then set the total themselves. In discount mode
 * refreshView replaces direct_money with the formatted discounted unit price, which the button
 * handlers then multiply. Pay reads the total back from the total label's text.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

import java.text.DecimalFormat;

/**
 * 今日特惠-提交订单
 * 
 */
public class TodayPreferentialOderActivity extends SuperActivity {

	// 直接打折金额 活动id 折扣 特惠的来源 原始价格 最高价格 1，直接金额方式；2，折扣方式
	private String direct_money, id, discount, src_type, floor_price,
			ceil_price, cur_type;
	// 特惠标题 店名 电话
	private String title, name, tel;
	private String source_type;
	// 购买数量
	private String sum = "1";
	private LinearLayout layout_discount, layout_input_price;
	private RelativeLayout layout_num;
	private TextView tv_sum_price, tv_per_price,tv_discount_price,tv_discount_num;
	private Button preferential_oder_pay_now;
	private ImageView preferetial_oder_text_sub, preferetial_oder_text_add;
	private TextView tv_name;
	private EditText editText_preferetial_oder_amount, ed_input_price;
	/**
	 * Always two decimals and no leading zero below 1: 35 gives "35.00" and 0.5 gives ".50".
	 */
	DecimalFormat decimalFormat = new DecimalFormat(".00");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.today_preferential_oder_view);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(TodayPreferentialOderActivity.this);
		// Read on every click, even back, so the buttons work from the current typed quantity.
		sum = editText_preferetial_oder_amount.getText().toString().trim();

		int amounts;
		if ( sum.length() > 0) {
			amounts = Integer.parseInt(sum);
		} else {
			// An empty field counts as quantity 1.
			amounts = 1;
		}

		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.preferetial_oder_text_sub:
			// Keeps the quantity between 1 and 9999 (at most four digits); at 1 the minus button
			// does nothing.
			if (sum.length() > 0 && sum.length() <= 4 && amounts > 1) {
				amounts--;
				// setText fires the watcher first, so refreshView runs and the total set below
				// overwrites its result.
				editText_preferetial_oder_amount.setText(amounts + "");
				// Moves the cursor to the end of the new number.
				editText_preferetial_oder_amount.setSelection((amounts + "")
						.length());
				if (!TextUtils.isEmpty(direct_money)) {
					float  now_price_int = Float.parseFloat(direct_money);
					tv_sum_price.setText(decimalFormat.format((amounts * now_price_int)) + "元");
				} else {
					tv_sum_price.setText("暂无价格");
				}
			} else if (sum.length() == 0) {
				// An empty field resets to 1; amounts is already 1 here, so the total equals one
				// unit price.
				editText_preferetial_oder_amount.setText("1");
				editText_preferetial_oder_amount.setSelection(1);
				if (!TextUtils.isEmpty(direct_money)) {
					float  now_price_ints = Float.parseFloat(direct_money);
					tv_sum_price.setText(decimalFormat.format((amounts * now_price_ints)) + "元");
				} else {
					tv_sum_price.setText("暂无价格");
				}
			}
			break;
		case R.id.preferetial_oder_text_add:

			if (sum.length() > 0 && sum.length() <= 4 && amounts >= 0
					&& amounts < 9999) {
				amounts++;
				editText_preferetial_oder_amount.setText(amounts + "");
				editText_preferetial_oder_amount.setSelection((amounts + "")
						.length());
				if (!TextUtils.isEmpty(direct_money)) {
					float  now_price_int = Float.parseFloat(direct_money);
					tv_sum_price.setText(decimalFormat.format((amounts * now_price_int)) + "元");
				} else {
					tv_sum_price.setText("暂无价格");
				}
			} else if (sum.length() == 0) {
				editText_preferetial_oder_amount.setText("1");
				editText_preferetial_oder_amount.setSelection(1);
				if (!TextUtils.isEmpty(direct_money)) {
					float  now_price_ints = Float.parseFloat(direct_money);
					tv_sum_price.setText(decimalFormat.format((amounts * now_price_ints)) + "元");
				} else {
					tv_sum_price.setText("暂无价格");
				}
			}
			break;
		// 立即付款
		case R.id.preferential_oder_pay_now:
			// direct_money可能 1）固定金额或 2）输入金额
			String totalMoney = ((String) tv_sum_price.getText().toString()
					.trim()).substring(0, tv_sum_price.length() - 1);

			ZwyLog.i("test", "totalMoney=" + totalMoney);
			ZwyLog.i("test", "amount=" + sum);
			// 直接金额
			Intent intent = new Intent(TodayPreferentialOderActivity.this,
					SelectDirectPayActivity.class);
			// source_type is always "2" here, whatever value this screen received.
			intent.putExtra("source_type", "2");
			intent.putExtra("direct_money", totalMoney);
			intent.putExtra("id",id);
			intent.putExtra("amount",sum);
			intent.putExtra("title", title);
			intent.putExtra("name", name);
			intent.putExtra("tel", tel);
			startActivity(intent);
			// Finishing means that going back from payment skips this screen.
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Shared by the quantity and the price fields, so a change to either one recomputes every
	 * price.
	 */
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
			// 获取输入的数量或金额，然后重新设定价格。
			refreshView();
		}
	};

	@Override
	public void onConectOver(NetDataDecode decode, int type) {

	}

	@Override
	public void initTitle() {
		new TitleManager(TodayPreferentialOderActivity.this,"提交订单", TodayPreferentialOderActivity.this);
		
	}

	@Override
	public void initView() {
		source_type = getIntent().getStringExtra("source_type");
		// In fixed-price mode this intent value is the unit price; in discount mode refreshView
		// overwrites it.
		direct_money = getIntent().getStringExtra("direct_money");
		id = getIntent().getStringExtra("id");
		title = getIntent().getStringExtra("title");
		name = getIntent().getStringExtra("name");
		tel = getIntent().getStringExtra("tel");

		discount = getIntent().getStringExtra("discount");
		src_type = getIntent().getStringExtra("src_type");
		floor_price = getIntent().getStringExtra("floor_price");
		ceil_price = getIntent().getStringExtra("ceil_price");
		cur_type = getIntent().getStringExtra("cur_type");

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_per_price = (TextView) findViewById(R.id.tv_per_price);
		// 减少
		preferetial_oder_text_sub = (ImageView) findViewById(R.id.preferetial_oder_text_sub);
		preferetial_oder_text_sub.setOnClickListener(this);
		preferetial_oder_text_add = (ImageView) findViewById(R.id.preferetial_oder_text_add);
		preferetial_oder_text_add.setOnClickListener(this);
		tv_sum_price = (TextView) findViewById(R.id.tv_sum_price);
		tv_discount_num = (TextView) findViewById(R.id.tv_discount_num);
		tv_discount_price = (TextView) findViewById(R.id.tv_discount_price);
		layout_input_price = (LinearLayout) findViewById(R.id.layout_input_price);
		layout_discount = (LinearLayout) findViewById(R.id.layout_discount);
		layout_num = (RelativeLayout) findViewById(R.id.layout_num);

		preferential_oder_pay_now = (Button) findViewById(R.id.preferential_oder_pay_now);
		preferential_oder_pay_now.setOnClickListener(this);
		editText_preferetial_oder_amount = (EditText) findViewById(R.id.editText_preferetial_oder_amount);
		editText_preferetial_oder_amount.addTextChangedListener(watcher);
		ed_input_price = (EditText) findViewById(R.id.ed_input_price);
		ed_input_price.addTextChangedListener(watcher);
		// Focus goes to the price field, which is visible only for open discounts.
		ed_input_price.requestFocus();
		tv_name.setText(title);

		// Fills the labels and sets the pay button before any input arrives.
		refreshView();
	}

	/**
	 * 刷新界面
	 */
	private void refreshView() {
		sum = editText_preferetial_oder_amount.getText().toString().trim();
		// An empty or zero quantity shows placeholders, disables pay and skips the rest.
		if (sum.length() <= 0 || Integer.parseInt(sum) == 0) {
			tv_sum_price.setText("暂无价格");
			tv_discount_price.setText("暂无价格");
			preferential_oder_pay_now.setEnabled(false);
			return;
		}
		preferential_oder_pay_now.setEnabled(true);
		int amounts = Integer.parseInt(sum);

		// 1，直接金额方式；2，折扣方式
		if (!TextUtils.isEmpty(cur_type)) {
			if (cur_type.equals("1")) {
				layout_discount.setVisibility(View.GONE);
				tv_per_price.setText(direct_money + "元");
				// An unformatted float product: "25" with quantity 3 gives "75.0元".
				tv_sum_price.setText((+Float.parseFloat(direct_money) * amounts)
						+ "元");
				layout_input_price.setVisibility(View.GONE);
			} else if (cur_type.equals("2")) {
				tv_discount_num.setText(discount + "折");
				// Fixed price with a discount: floor_price 50 and discount 7 give a unit price of
				// 35; quantity 2 shows "-30.0元", "35.00元" and a total of "70.0元".
				if (!TextUtils.isEmpty(src_type) && src_type.equals("1")) {
					// 如果金额固定的话，直接给出当前的原价：floor_price,
					// 折扣：discount，然后折扣后的金额价格：floor_price*discount/10，就好了。
					float floor_price_num = Float.parseFloat(floor_price);
					float discount_num = Float.parseFloat(discount);
					
					float now_price_num = floor_price_num * discount_num/10;
					float discount_money = (floor_price_num -now_price_num )*amounts ;
					// 购买的总金额
					float sum_money = now_price_num * amounts ;
					tv_discount_price.setText("-"+discount_money+"元");
					direct_money = decimalFormat.format((now_price_num));
					tv_per_price.setText(direct_money + "元");
					tv_sum_price.setText(sum_money + "元");
					layout_input_price.setVisibility(View.GONE);
				} else {
					// 如果折扣的话，只需要给出一个折扣，也就是：discount。当商家输入金额以后，
					// 然后直接给出打折以后的金额就行：例如输入100,然后总金额为：70。
					// 金额输入

					direct_money = ed_input_price.getText().toString().trim();
					tv_per_price.setVisibility(View.INVISIBLE);
					if (direct_money.length() <= 0
							|| Float.parseFloat(direct_money) == 0) {
						tv_sum_price.setText("暂无价格");
						tv_discount_price.setText("暂无价格");
						preferential_oder_pay_now.setEnabled(false);
						return;
					}
					preferential_oder_pay_now.setEnabled(true);
					float floor_price_num = Float
					.parseFloat(direct_money);
					float discount_num = Float.parseFloat(discount);
					
					float now_price_num = floor_price_num * discount_num/10;
					// 折扣后的特惠价格：每一份的折扣金额。(原价-现价)*购买数量 
					float discount_money = (floor_price_num -now_price_num )*amounts ;
					tv_discount_price.setText("-"+discount_money+"元");
					
					// direct_money now holds the formatted per-unit price that the minus and plus
					// handlers multiply.
					direct_money = decimalFormat.format((now_price_num));
					tv_per_price.setText(direct_money + "元");
					tv_sum_price.setText(decimalFormat.format((amounts * now_price_num)) + "元");
				}

			}
		}

	}

}
