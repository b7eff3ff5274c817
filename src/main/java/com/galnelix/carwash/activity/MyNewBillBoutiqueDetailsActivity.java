/*
 * Shows the details of one boutique purchase order and lets the user confirm receipt or go on to
 * write a review. The order key arrives as the "common_id" intent extra, and initData posts it to
 * request the detail record. onConectOver routes each response by its request type: a detail reply
 * fills the screen through refreshView, and a successful receipt confirmation reloads the details.
 * refreshView keeps the record's own "id" in a field, and that id is what the confirmation request
 * and the review screen receive. Every response of either type also passes through
 * refreshEmptyView, which covers the screen with a no-data or error message when the payload is
 * empty.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

public class MyNewBillBoutiqueDetailsActivity extends SuperActivity {
	private LinearLayout confirm_goods , comment_layout ;
	private Button confirm_goods_button , evaluation_goods_button;
	private ImageView imageview;
	private TextView preferential_content , store_name , discount_price , service_number , name , tel , address
	,date_evaluate, evaluation;
	// 网络加载器
    EmptyInfoManager infoManager;
	/**
	 * common_id is the key sent to fetch the details. id is the consume record id from the last
	 * successful load; it is null until then, and it is sent when confirming receipt or opening
	 * the review screen.
	 */
	private String common_id , id;
	private String leftString ;
	private String centerString ;
	private String rightString ;
	private boolean flag;
	/**
	 * Both are copied from the consume map on each load. state decides which action panel
	 * refreshView reveals, and source_type is forwarded to the review screen.
	 */
	private String state , source_type ;
    View evaluate_goods;
	private String source_id;//精品id
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynew_bill_boutique_details);
        initData();
		 ZwyLog.i("test", "oncreate");
        ZwyContextKeeper.addActivity(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
        // Hides every action panel before reloading, because refreshView only ever makes one
        // visible. Without this reset, a panel from an earlier state, such as the confirm panel
        // after receipt, would stay on screen. Loading here also refreshes the order when the user
        // returns from the review screen.
        comment_layout.setVisibility(View.GONE);
        confirm_goods.setVisibility(View.GONE);
        evaluation_goods_button.setVisibility(View.GONE);
        evaluate_goods.setVisibility(View.GONE);
        initData();
        ZwyLog.i("test", "onResume");
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		case R.id.confirm_goods_button:// 确认收货
			confirmGoods();
			break;
        case R.id.refresh_image:// 刷新
            initData();
            break;
        case R.id.evaluation_goods_button://跳转评论页面

            // Opens the review screen with the consume record id under the key "source_id", plus
            // source_type. The first extra marks which screen opened it.
            Intent intent = new Intent(this,EvaluationActivity.class);
            intent.putExtra("MyNewBillDetailsActivity", "MyNewBillDetailsActivity");
            intent.putExtra("source_id", id);
            intent.putExtra("source_type", source_type);

            ZwyLog.i("test", "id="+id);
            ZwyLog.i("test", "source_type="+source_type);
            startActivity(intent);
            break;

		default:
			break;
		}
	}
	private void initData() {
		// The key is reread from the launch intent on each call, so every reload (create, resume,
		// refresh tap, after confirmation) asks for the same order.
		common_id = getIntent().getStringExtra("common_id");
		// infoManager is assigned in initView, so this method relies on initView having run first.
		infoManager.start();
		int type = ZwyDefine.TRADINGCENTE_GOOD_DETAILS;
		
		String url = ZwyDefine.getUrl(type);
        HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", common_id);
		// The reply arrives in onConectOver with this type, which is how the detail and
		// confirmation replies are told apart.
		NetDataDecode.loadDataPost(url, map, type, this);
	}
	private void confirmGoods() {
		// The wait dialog stays up until the confirmation reply reaches onConectOver. The request
		// sends the id from the last detail load, which is null if no load has succeeded yet.
		ProgressDialogManager.showWaiteDialog(this,"确认中，请稍后");
		int type = ZwyDefine.TRAD_CENTER_CONFIRM_RECEIVED;
		
		String url = ZwyDefine.getUrl(type);
        HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		NetDataDecode.loadDataPost(url, map, type, this);
	}
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// A detail reply ends the loading state and redraws only on success. A successful
		// confirmation hides the confirm panel at once and then reloads, so the new state (for
		// example "received") decides what appears next.
		if (type == ZwyDefine.TRADINGCENTE_GOOD_DETAILS) {
	        infoManager.end();
	        if (decode.isLoadOk()) {
	            refreshView(decode);
	        }
		} else if(type == ZwyDefine.TRAD_CENTER_CONFIRM_RECEIVED) {
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				confirm_goods.setVisibility(View.GONE);
                 initData();
 			}
		}

        // Runs for both request types, so a confirmation reply can also raise or clear the
        // empty/error overlay.
        refreshEmptyView(decode);
	}
   /**
    * Reads the "consume" map for the order, "auto_ela" for the product, "shipping_address" for the
    * recipient and an optional "comment" map. Only the comment map is checked for null before use.
    */
   private void refreshView(NetDataDecode decode) {

       String tag = "test";
       ZwyLog.i(tag, "decode="+decode.getDataInfo().toString());
        CommonDataInfo infor = decode.getDataInfo();
        HashMap<String, Object> map_consume = infor.getHashMapByKey("consume");
       ZwyLog.i(tag , "map_consume="+map_consume.toString());
		id = (String) map_consume.get("id");
		String amount = (String) map_consume.get("amount");
		String money = (String) map_consume.get("money");
		source_id = (String) map_consume.get("source_id");
		source_type = (String) map_consume.get("source_type");
		String order_code = (String) map_consume.get("order_code");
		String is_commented = (String) map_consume.get("is_commented");
        state = (String) map_consume.get("state");
        // The amount is wrapped as 共N件, so amount "2" shows 共2件. The money value gets a ￥ prefix.
        store_name.setText("共" + amount + "件");
        discount_price.setText("￥" + money);
        service_number.setText(order_code);
       // Picks at most one panel. State "finished" shows the confirm-receipt panel. "received"
       // with is_commented "0" shows the review button, and "received" with "1" shows the posted
       // review. Any other combination leaves all panels hidden.
       if (!state.isEmpty() && state.equals("finished")) {
           confirm_goods.setVisibility(View.VISIBLE);
       } else if (!state.isEmpty()
               && state.equals("received") && !is_commented.isEmpty() && is_commented.equals("0")) {
           evaluate_goods.setVisibility(View.VISIBLE);
           evaluation_goods_button.setVisibility(View.VISIBLE);
       } else if (!state.isEmpty()
               && state.equals("received") && !is_commented.isEmpty() && is_commented.equals("1")) {
           comment_layout.setVisibility(View.VISIBLE);
       }
       HashMap<String, Object> map_auto_ela = infor.getHashMapByKey("auto_ela");
       String img = (String) map_auto_ela.get("img");
       // An empty or null image URL falls back to the bundled icon, which is also the loader's
       // placeholder while the image downloads.
       if (TextUtils.isEmpty(img)) {
           imageview.setImageResource(R.drawable.item_icon);
       } else {
           ImageLoaderManager.getInstance().displayImage(img, imageview, R.drawable.item_icon, 15);
       }
       String names = (String) map_auto_ela.get("name");
       preferential_content.setText(names);
       HashMap<String, Object> map_shipping_address = infor.getHashMapByKey("shipping_address");
       // Only the recipient name is defaulted to empty text; phone and address are set exactly as
       // returned.
       String master_name = "";
       if(map_shipping_address.get("master_name")!=null){
           master_name = (String) map_shipping_address.get("master_name");
       }
       name.setText(master_name);
       String phone_number = (String) map_shipping_address.get("phone_number");
       tel.setText(phone_number);
       String addresss = (String) map_shipping_address.get("address");
       address.setText(addresss);
       HashMap<String, Object> map_comment = infor.getHashMapByKey("comment");
		if (map_comment != null) {
			String content = (String) map_comment.get("content");
			String date_recorded = (String) map_comment.get("date_recorded");
			evaluation.setText(content);

			date_evaluate.setText(date_recorded);
		}
	}
	@Override
	public void initTitle() {
		new TitleManager(this, "订单详情", this);
	}

	@Override
	public void initView() {
        infoManager = new EmptyInfoManager(this, this);
		imageview = (ImageView) findViewById(R.id.imageview);
		preferential_content = (TextView) findViewById(R.id.preferential_content);
		store_name = (TextView) findViewById(R.id.store_name);
		discount_price = (TextView) findViewById(R.id.discount_price);
		service_number = (TextView) findViewById(R.id.service_number);
		name = (TextView) findViewById(R.id.name);
		tel = (TextView) findViewById(R.id.tel);
		address = (TextView) findViewById(R.id.address);
		comment_layout = (LinearLayout) findViewById(R.id.comment_layout);
		confirm_goods = (LinearLayout) findViewById(R.id.confirm_goods);
		evaluation = (TextView) findViewById(R.id.evaluation);
		date_evaluate = (TextView) findViewById(R.id.date_evaluate);
		confirm_goods_button = (Button) findViewById(R.id.confirm_goods_button);
		confirm_goods_button.setOnClickListener(this);
		evaluation_goods_button = (Button) findViewById(R.id.evaluation_goods_button);
        evaluate_goods = findViewById(R.id.evaluate_goods);
        evaluation_goods_button.setOnClickListener(this);
	}
    /**
     * Treats the payload as empty when it is null or its string form is at most two characters
     * long. An empty successful reply shows the no-data notice. A failure with no payload, or with
     * the network-failure message, shows the connection-failure notice with the third flag set.
     * Other failures show the server's message, and any non-empty payload hides the overlay.
     */
    private void refreshEmptyView(NetDataDecode decode) {
        if(decode.getDataInfo() == null || decode.getDataInfo().toString().length() <= 2){
            if(decode.isLoadOk()){
                infoManager.showView(true, "暂无数据", false);
            }else{
                if(decode.getDataInfo()==null){
                    infoManager.showView(true, "连接服务器失败！", true);
                }else{
                    if(decode.getMessage() != null && decode.getMessage().equals("操作失败，请检查完网络后重试")){
                        infoManager.showView(true, "连接服务器失败！", true);
                    }else{
                        infoManager.showView(true, decode.getMessage(), false);
                    }
                }
            }
        }else{
            infoManager.showView(false, null, false);
        }
    }
}
