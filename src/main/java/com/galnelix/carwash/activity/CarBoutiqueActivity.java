/*
 * Shows the details of one boutique flash-sale product and sends the user on to buying, a bill
 * list, login or evaluation. initView reads the city code and product id from the launching
 * Intent. onCreate, onRestart and the refresh button then send one of two POST requests, using the
 * token variant when the user is logged in. The network layer calls back onConectOver, which
 * copies the returned fields into the String fields through refreshView and shows or hides the
 * empty/error view. payIntent later reads those fields, so buying only works after a successful
 * load.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.BottomManager;

import java.util.HashMap;

/**
 * 精品闪购产品详情页
 *
 */
public class CarBoutiqueActivity extends SuperActivity {

	TitleManager titleManager;
	EmptyInfoManager infoManager;
	/**
	 * Replaced by each successful response and kept as the last loaded data.
	 */
	CommonDataInfo dataInfo = new CommonDataInfo();
	/**
	 * Filled from the server response in refreshView; payIntent reads name, meiche_price, img, id
	 * and is_first_consume from here, so these stay null until the first load succeeds.
	 */
	String id, name, img, intr, market_price, meiche_price, stock_num,
			sell_out_num, is_first_consume, is_first_consume_the_pro;
	/**
	 * All read from Intent extras in initView; ids and id_list both hold the "id" extra, with
	 * id_list sent to the server and ids forwarded to the evaluation screen.
	 */
	private String visible_bottom, source_type, ids, id_list;
	private Button products_pay_now;
	private ImageView imageView_products;
	private TextView textView_products_name;
	private TextView textView_products_now_number;
	private TextView textView_products_intro;
	private TextView textView_products_market_price;
	private TextView textView_products_meiche_price;
	private TextView textView_tips;
	private String cityCode;

	/** 加载图片监听 */
	ImageLoadingListener listener = new ImageLoadingListener() {
		/**
		 * 加载开始时显示默认图片
		 */
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			imageView_products
					.setBackgroundResource(R.drawable.car_boutique);
		};

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {
			imageView_products
					.setBackgroundResource(R.drawable.car_boutique);
		};

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			
		};

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_boutique_view_new);
		
		// Logged-in users get the token request, so per-user flags such as
		// is_first_consume_the_pro can reflect their history; both paths call infoManager.start(),
		// so infoManager must already have been created in initView at this point.
		if(userDataManager.isLogin()){
			pay();
		}else{
			initData();
		}
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloading here means that, after returning from LoginActivity, the page is fetched again
		// with the request that matches the new login state.
		if (userDataManager.isLogin()) {
			pay();
		}else{
			initData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			this.finish();
			break;
		case R.id.title_right_text:
			if (userDataManager.isLogin()) {
				// 已经登陆情况下
				Intent intent_list = new Intent(CarBoutiqueActivity.this,CarBoutiqueBillListActivity.class);
				startActivity(intent_list);
			} else {
				Intent intent_login = new Intent(CarBoutiqueActivity.this,LoginActivity.class);
				startActivity(intent_login);
			}
			break;
		case R.id.products_pay_now:
			// Without login the user is sent to LoginActivity, and onRestart reloads the page when
			// they come back.
			if (userDataManager.isLogin()) {
				// 已经登陆支付
				payIntent();
			} else {
				// 未登录
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.bottom_right:
			// Only acts when the launcher passed a source_type; this screen finishes after handing
			// over, so it is not left on the back stack.
			if (source_type != null) {
				Intent intent_eva = new Intent(this, EvaluationActivity.class);
				intent_eva.putExtra("store_ids", ids);
				intent_eva.putExtra("visible_bottom", visible_bottom);
				intent_eva.putExtra("source_types", source_type);
				this.startActivity(intent_eva);
				this.finish();
			}
			break;
		case R.id.bottom_left:
			if (userDataManager.isLogin()) {
				// 已经登陆支付
				payIntent();
			} else {
				// 未登录
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.bottom_center:
			if (source_type != null) {
				Intent intent_eva = new Intent(this, EvaluationActivity.class);
				intent_eva.putExtra("store_ids", ids);
				intent_eva.putExtra("visible_bottom", visible_bottom);
				intent_eva.putExtra("source_types", source_type);
				this.startActivity(intent_eva);
				this.finish();
			}
			break;
		case R.id.refresh_image:
			if (userDataManager.isLogin()) {
				pay();
			} else {
				initData();
			}
			break;
		default:
			break;
		}
	}

	/** 网络请求数据 */
	private void initData() {
		// Shows the loading state before the request without a token; pay() does the same for the
		// token request.
		infoManager.start();
		getData();
	}

	/** 获取数据 */
	private void getData() {
		String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_GET);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("cityCode", cityCode);
		dataMap.put("id", id_list);
		// The request type is passed as the tag so onConectOver can tell which call finished; this
		// activity receives the callback.
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AUTO_BOUTIQUE_GET, this);
	}

	/** 获取支付购买产品信息数据 */
	private void pay() {
		infoManager.start();
		String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_GET_HAVEtOKEN);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("cityCode", cityCode);
		dataMap.put("id", id_list);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AUTO_BOUTIQUE_GET_HAVEtOKEN, this);
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// The loading indicator is ended for every response, whether it succeeded or not, before
		// the code decides what to show.
		infoManager.end();
		if (type == ZwyDefine.AUTO_BOUTIQUE_GET) {
			if (decode.isLoadOk()) {
				dataInfo = decode.getDataInfo();
				refreshView(dataInfo);
			}
			
		} else if (type == ZwyDefine.AUTO_BOUTIQUE_GET_HAVEtOKEN) {
			if (decode.isLoadOk()) {
				dataInfo = decode.getDataInfo();
				refreshView(dataInfo);
			}
		}
		// Runs even after a successful refreshView, so the empty/error overlay is shown or hidden
		// to match this response.
		refreshEmptyView(decode);
	}

	/** 数据显示逻辑 */
	private void refreshEmptyView(NetDataDecode decode) {
		// Data counts as missing when it is null or its text form is two characters or fewer; a
		// successful load with no data shows "暂无数据", and a failure shows the server message or a
		// connection-failure text.
		if (decode.getDataInfo() == null || decode.getDataInfo().toString().length() <= 2) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂无数据", false);
			} else {
				if (decode.getDataInfo() != null) {
					if (!decode.getMessage().isEmpty()) {
						// This message is replaced by the connection-failure text and shown with
						// the third argument true, as in the null-data case below; other messages
						// pass false.
						if (decode.getMessage().equals("操作失败，请检查完网络后重试")) {
							infoManager.showView(true, "连接服务器失败！", true);
						} else {
							infoManager.showView(true, decode.getMessage(),
									false);
						}
					} else {
						infoManager.showView(true, decode.getMessage(), false);
					}
				} else {
					infoManager.showView(true, "连接服务器失败！", true);
				}
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/** 数据显示 */
	private void refreshView(CommonDataInfo dataInfo) {
		try {
			// Any exception in this block, such as a non-numeric stock_num, jumps to the catch and
			// leaves earlier views already set, so the name may show while the counts stay blank.
			is_first_consume_the_pro = dataInfo
					.getString("is_first_consume_the_pro");
			id = dataInfo.getString("id");
			name = dataInfo.getString("name");
			img = dataInfo.getString("img");
			intr = dataInfo.getString("intr");
			market_price = dataInfo.getString("market_price");
			meiche_price = dataInfo.getString("meiche_price");
			stock_num = dataInfo.getString("stock_num");
			sell_out_num = dataInfo.getString("sell_out_num");
			is_first_consume = dataInfo.getString("is_first_consume");
			textView_products_name.setText(name);
			// 判断剩余值
			int now_num = Integer.parseInt(stock_num)
					- Integer.parseInt(sell_out_num);
			// "0" means the user has already reserved this product, so the tip is shown and buying
			// is disabled; the sold-out check that follows can still change the button text.
			if (is_first_consume_the_pro.equals("0")) {
				textView_tips.setVisibility(View.VISIBLE);
				textView_tips.setText("您已预约过本产品,敬请期待下次精品!");
				products_pay_now.setEnabled(false);
			}
			// 判断按钮
			if (now_num <= 0) {
				products_pay_now.setText("已售罄");
				products_pay_now.setEnabled(false);
			}
			textView_products_now_number.setText(now_num + "件");
			textView_products_intro.setText(intr);
			textView_products_market_price.setText(market_price + "元");
			textView_products_meiche_price.setText(meiche_price + "元");
			// A non-empty URL goes to the image loader; an empty one falls back to the default
			// picture set as the background.
			if (!TextUtils.isEmpty(img)) {
				ImageLoaderManager.getInstance().displayImage(img,
						imageView_products,
						ImageLoaderManager.getInstance().getDiaDisplayImageOptions(),
						null, null);
			} else {
				imageView_products.setBackgroundResource(R.drawable.car_boutique);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 判断支付逻辑 */
	private void payIntent() {
		Intent intent = new Intent();
		// Stays null until refreshView has succeeded, so taps before the first load do nothing.
		if (is_first_consume == null) {
			return;
		}
		// "1" opens the first-purchase screen and "0" the repeat-purchase screen, both with the
		// same four extras.
		if (is_first_consume.equals("1")) {
			// 第一次购买页面
			intent.setClass(this, CarBoutiqueFirstBuyActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("meiche_price", meiche_price);
			intent.putExtra("img", img);
			intent.putExtra("id", id);
		} else if (is_first_consume.equals("0")) {
			// 非第一次购买页面
			intent.setClass(this, CarBoutiqueNoFirstBuyActivity.class);
			intent.putExtra("name", name);
			intent.putExtra("meiche_price", meiche_price);
			intent.putExtra("img", img);
			intent.putExtra("id", id);
		}
		startActivity(intent);
	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "精品闪购", this);
		titleManager.HideImageView(1);
	}

	@Override
	public void initView() {
		// id_list and ids read the same "id" extra.
		cityCode = getIntent().getStringExtra("cityCode");
		id_list = getIntent().getStringExtra("id");
		visible_bottom = getIntent().getStringExtra("visible_bottom");
		source_type = getIntent().getStringExtra("source_type");
		ids = getIntent().getStringExtra("id");
		infoManager = new EmptyInfoManager(this, this);
		imageView_products = (ImageView) findViewById(R.id.imageView_products);
		textView_products_name = (TextView) findViewById(R.id.textView_products_name);
		textView_products_now_number = (TextView) findViewById(R.id.textView_products_now_number);
		textView_products_intro = (TextView) findViewById(R.id.textView_products_intro);
		textView_products_market_price = (TextView) findViewById(R.id.textView_products_market_price);
		textView_products_meiche_price = (TextView) findViewById(R.id.textView_products_meiche_price);
		textView_tips = (TextView) findViewById(R.id.textView_tips);
		products_pay_now = (Button) findViewById(R.id.products_pay_now);
		products_pay_now.setOnClickListener(this);

		// When launched with visible_bottom equal to "visible_bottom", the pay button is hidden
		// and a BottomManager is created with this activity and the label "评价".
		if (visible_bottom != null) {
			if (visible_bottom.equals("visible_bottom")) {
				products_pay_now.setVisibility(View.GONE);
				new BottomManager(this, this, "评价", "", "", false);
			}
		}
	}

}
