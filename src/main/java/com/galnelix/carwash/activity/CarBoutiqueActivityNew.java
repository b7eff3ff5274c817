/*
 * Shows one flash-sale product: it requests the product by city code and id, fills the views from
 * the reply, and drives the purchase buttons from a date range, a daily open/close window and
 * per-weekday flags. onCreate, onRestart and the refresh button all pick the token request pay()
 * when logged in and initData() otherwise, and the reply arrives in onConectOver, which calls
 * refreshView and then refreshEmptyView. refreshView hands the dates to refreshTime, which starts
 * clock_time counting to opening or closing and records in start_or_end which one it is. When that
 * clock ends, timeEnd either closes the day or starts clock_time_end for the rest of the window.
 * initTitle must run before initView and before any request, because it reads the intent extras
 * and creates infoManager.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.BottomManager;
import com.galnelix.view.CustomDigitalClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * @description :优品汽车页面 .
 * 
 */
public class CarBoutiqueActivityNew extends SuperActivity implements CustomDigitalClock.ClockListener {
    /**
     * City code read from the intent in initTitle; sent as the "cityCode" request parameter.
     */
    private String cityCode;
    private TextView  textView_tips   , textView_products_name, textView_products_intro, tv_num_pic;
    private TextView textView_products_meiche_price, textView_products_market_price,goods_sum,textView_products_all_number;
    /**
     * Product id read from the intent extra "id"; sent as the "id" request parameter.
     */
    private String id_list ;
    private ImageView imageView_products, imageView1, imageView2 ,imageView3;
    private CustomDigitalClock clock_time, clock_time_end;
    private TextView tv_carboutique_time, tv_remain, tv_start_end;
    private Button products_pay_now, picc_mcode_intrance;
    private LinearLayout car_boutique_phone_view, graphic_detail;
    EmptyInfoManager infoManager;
    TitleManager titleManager;
    /**
     * Read from the same "id" extra as id_list and forwarded to EvaluationActivity as "store_ids".
     */
    private String ids;
    /**
     * Only the exact value "visible_bottom" makes initView hide the pay button and build the
     * evaluation bottom bar.
     */
    private String visible_bottom; // 判断订单详情
    /**
     * The two evaluation click cases act only when this is non-null.
     */
    private String source_type; // 判断订单详情
    /**
     * "0" makes refreshView disable the pay button with the bought label.
     */
    String is_first_consume_the_pro;
    /**
     * Replaced with the decoded data after each successful request.
     */
    CommonDataInfo dataInfo = new CommonDataInfo();
    /**
     * Copied from the reply by refreshView; product fields are forwarded by payIntent and the
     * M-code button, and they stay null until a reply has been handled.
     */
    String name, img, intr, id, market_price, is_first_consume, meiche_price, start_date, end_date, now, stock_num,
            sell_out_num, opening_time, closing_time, monday, tuesday, wednesday, thursday, friday, saturday, sunday,
            timeContent;
    /**
     * Starts empty, so the image click does nothing before data arrives; its entries go to the
     * big-image screen.
     */
    JSONArray detial_imgs_array = new JSONArray();
    /**
     * Its entries go to the graphic-detail screen; while it is empty that click only shows a
     * toast.
     */
    JSONArray big_imgs_array = new JSONArray();
    /**
     * 加载图片需要用到的监听器 Class name : {@link ImageLoadingListener}
     */
    ImageLoadingListener listener = new ImageLoadingListener() {
        /** 图片加载被取消时回调 */
        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }

        /** 图片加载失败时回调 */
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            imageView_products.setBackgroundResource(R.drawable.car_boutique);
        }

        /** 图片加载完成时回调 */
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        }

        /** 图片开始加载时回调 */
        @Override
        public void onLoadingStarted(String imageUri, View view) {
            imageView_products.setBackgroundResource(R.drawable.car_boutique);
        }
    };

    /**
     * The login check compares the text form of isLogin() with "true", so the same test works
     * whatever type isLogin() returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_boutique_view_new);
        ZwyLog.i("test", "System.currentTimeMillis()=" + System.currentTimeMillis());
        if (String.valueOf(userDataManager.isLogin()).equals("true")) {
            pay();
        } else {
            initData();
        }
        ZwyContextKeeper.addActivity(this); // 将当前的activity添加至ContextKeeper中，方便Activity的管理

    }

    /**
     * Requests again on each restart, so the screen is refreshed after returning, for example from
     * the login screen.
     */
    @Override
    protected void onRestart() {
        super.onResume();
        if (String.valueOf(userDataManager.isLogin()).equals("true")) {
            pay();
        } else {
            initData();
        }
    }

    /**
     * Handles the title buttons, the bottom bar and the views that initView registers with this
     * listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                finish();
                break;
            // A logged-in user goes to the bill list; anyone else goes to login first.
            case R.id.title_right_text:
                if (String.valueOf(userDataManager.isLogin()).equals("true")) {
                    Intent intent_list = new Intent(this,
                            CarBoutiqueBillListActivity.class);
                    startActivity(intent_list);
                } else {
                    Intent intent_login = new Intent(this,
                            LoginActivity.class);
                    startActivity(intent_login);
                }
                break;
            // Evaluation opens only when source_type came with the intent; this screen then
            // finishes, so Back does not return here.
            case R.id.bottom_center: {// 评价
                if(source_type!=null){
                    Intent intent_eva = new Intent(this, EvaluationActivity.class);
                    intent_eva.putExtra("store_ids", ids);
                    intent_eva.putExtra("visible_bottom", visible_bottom);
                    intent_eva.putExtra("source_types", source_type);
                    startActivity(intent_eva);
                    finish();
                }
                break;
            }
            // Payment requires login; otherwise the login screen opens and nothing is bought.
            case R.id.bottom_left:// 支付
                if (String.valueOf(userDataManager.isLogin()).equals("true")) {
                    payIntent();
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            // Same behaviour as the evaluation case above.
            case R.id.bottom_right:
                if(source_type!=null){
                    Intent intent_eva = new Intent(this, EvaluationActivity.class);
                intent_eva.putExtra("store_ids", ids);
                intent_eva.putExtra("visible_bottom", visible_bottom);
                intent_eva.putExtra("source_types", source_type);
                startActivity(intent_eva);
                finish();
                }
                break;
            // The JSON entries are copied into an ArrayList of CharSequence because that is the
            // list type the Bundle accepts; an entry that cannot be read is skipped.
            case R.id.imageView_products: {
                     if (detial_imgs_array.length() > 0) {
                    Intent intent_big_img = new Intent(this,
                            CarBoutiqueBigImgActivity.class);
                    Bundle bundle = new Bundle();
                    ArrayList<CharSequence> arryList = new ArrayList<CharSequence>();
                    for (int i = 0; i < detial_imgs_array.length(); i++) {
                        try {
                            arryList.add(detial_imgs_array.getString(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The detial_imgs entries are sent under the key "big_imgs_array", and "count"
                    // carries the JSON array length.
                    bundle.putCharSequenceArrayList("big_imgs_array", arryList);
                    bundle.putInt("count", detial_imgs_array.length());
                    intent_big_img.putExtras(bundle);
                    startActivity(intent_big_img);
                }
                

                break;
            }
            // Same login gate as the bottom-bar pay button.
            case R.id.products_pay_now: {
                if (String.valueOf(userDataManager.isLogin()).equals("true")) {
                    payIntent();
                    
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.graphic_detail:{
                if (big_imgs_array.length() > 0) {
                    Intent intent_graphic = new Intent(this, CarBoutiqueGraphicDetail.class);
                    Bundle bundle = new Bundle();
                    ArrayList<CharSequence> arryList = new ArrayList<CharSequence>();
                    for (int i = 0; i < big_imgs_array.length(); i++) {
                        try {
                            arryList.add(big_imgs_array.getString(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // The big_imgs entries are sent under the key "detial_imgs_array".
                    bundle.putCharSequenceArrayList("detial_imgs_array", arryList);
                    intent_graphic.putExtras(bundle);
                    startActivity(intent_graphic);
                }else{
                	ZwyCommon.showToast("暂无图文消息");
                }
                
                break;
            }
            case R.id.car_boutique_phone_view: {
                // 用intent启动拨打电话
                Intent intent = new Intent();
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                intent.setAction(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + "4000000000"));
                startActivity(intent);
                break;
            }
            // Forwards the product fields as they stand; before a reply has been handled they are
            // all null.
            case R.id.picc_mcode_intrance: {
                Intent intent_mcode = new Intent(this,
                        CarBoutiqueMCodeActivity.class);
                intent_mcode.putExtra("name", name);
                intent_mcode.putExtra("is_first_consume", is_first_consume);
                intent_mcode.putExtra("meiche_price", meiche_price);
                intent_mcode.putExtra("market_price", market_price);
                intent_mcode.putExtra("img", img);
                intent_mcode.putExtra("id", id);
                startActivity(intent_mcode);
                break;
            }
            // Repeats the same login-based choice as onCreate.
            case R.id.refresh_image:
            	if (String.valueOf(userDataManager.isLogin()).equals("true")) {
                    pay();
                } else {
                    initData();
                }
                break;

            default:
                break;
        }

    }

    /**
     * @Description : 初始化数据.
     * 
     */
    private void initData() {
        // 启动菊花
        infoManager.start();
        // The loading indicator started above is ended in onConectOver whatever the result.
        getData();
    }
    
    /**
     * @Description : 获取网络数据.
     * 
     */
    private void getData() {
        // Request without a token; the type constant is passed so onConectOver can tell which
        // request answered, with this activity as the callback.
        String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_GET); // 拼接网址
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("cityCode", cityCode);
        dataMap.put("id", id_list);
        NetDataDecode.loadDataPost(url, dataMap, // 访问网络
                ZwyDefine.AUTO_BOUTIQUE_GET, this);
    }
    
    /**
     * @Description : 获取网络数据.
     * 
     */
    private void pay() {
        // 启动菊花
        infoManager.start();
        // Same parameters as getData, but sent to the token endpoint and tagged with its own type.
        String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_GET_HAVEtOKEN); // 拼接网址
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("cityCode", cityCode);
        dataMap.put("id", id_list);
        NetDataDecode.loadDataPost(url, dataMap, // 访问网络
                ZwyDefine.AUTO_BOUTIQUE_GET_HAVEtOKEN, this);
    }

    /**
     * Both request types handle a successful reply the same way; refreshEmptyView runs for every
     * reply, failed ones included.
     */
    @Override
    public void onConectOver(NetDataDecode decode, int type) {
        infoManager.end();
        if (type == ZwyDefine.AUTO_BOUTIQUE_GET) {
            if (decode.isLoadOk()) {
                dataInfo = decode.getDataInfo();
                refreshView(dataInfo);
            }
        } else  if (type == ZwyDefine.AUTO_BOUTIQUE_GET_HAVEtOKEN) {
            if (decode.isLoadOk()) {
                dataInfo = decode.getDataInfo();
                refreshView(dataInfo);
            }
        } 

        refreshEmptyView(decode);
    }

    /**
     * @Description : 刷新空界面.
     * @param decode
     */
    private void refreshEmptyView(NetDataDecode decode) {

        // A data object whose string form has two characters or fewer counts as no data.
        if (decode.getDataInfo().toString().length() <= 2) {
            // A successful but empty reply shows "no data"; the exact network-failure message
            // shows the connection-failure text, with true as the third argument; any other
            // failure shows the server's own message.
            if (decode.isLoadOk()) {
                infoManager.showView(true, "暂无数据", false);
            } else {
                if (decode.getDataInfo() != null) {
                    if (!decode.getMessage().isEmpty()
                            && decode
                                    .getMessage()
                                    .equals("操作失败，请检查完网络后重试")) {
                        infoManager.showView(true, "连接服务器失败！", true);

                    } else {
                        infoManager.showView(true, decode.getMessage(), false);
                    }
                } else {

                    infoManager.showView(true, "连接服务器失败！", true);

                }
            }
        } else {
            // Real data hides the empty view.
            infoManager.showView(false, null, false);
        }

    }
    
    /**
     * @Description : 添加删除线
     * @param price
     * @param textView
     */
    private void strikThroughSpan(String price, TextView textView) {
        SpannableString span = new SpannableString(price); 
        // The span covers the whole string; SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at
        // either end is not struck through.
        span.setSpan(new StrikethroughSpan(), 0,price.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
    }

    /**
     * @Description : 刷新数据.
     * @param dataInfo
     */
    private void refreshView(CommonDataInfo dataInfo) {
        // If any step throws, the rest of the refresh is skipped silently and only the views set
        // before that step change.
        try {
            // 从网络上获取数据依次设置到控件上
            is_first_consume_the_pro = dataInfo.getString("is_first_consume_the_pro");// 0:已消费发过,1:没有消费过
            id = dataInfo.getString("id");//
            name = dataInfo.getString("name");// 产品名
            img = dataInfo.getString("img");// 图片
            intr = dataInfo.getString("intr");// 描述
            market_price = dataInfo.getString("market_price");// 市场价
            meiche_price = dataInfo.getString("meiche_price");// 美车价
            stock_num = dataInfo.getString("stock_num");
            sell_out_num = dataInfo.getString("sell_out_num");
            is_first_consume = dataInfo.getString("is_first_consume");// 1:首次消费,0:非首次消费
            start_date = dataInfo.getString("start_date");// 开始日期
            end_date = dataInfo.getString("end_date");// 结束日期
            now = dataInfo.getString("now");// 时间戳
            detial_imgs_array = dataInfo.getJSONArray("detial_imgs");
            big_imgs_array = dataInfo.getJSONArray("big_imgs");
            // Picture counter, e.g. five detail images give "1/5"; an empty array clears it.
            if (detial_imgs_array.length() <= 0) {
                tv_num_pic.setText("");
            } else {
                tv_num_pic.setText("1" + "/" + detial_imgs_array.length());
            }
            textView_products_name.setText(name);
            textView_products_intro.setText(intr);
            // Remaining stock is stock minus sold, e.g. 100 and 37 show 63; a non-numeric value
            // throws here, so prices, image and countdown are never set.
            int now_num = Integer.parseInt(stock_num) - Integer.parseInt(sell_out_num);
            goods_sum.setText("剩余" +now_num);
            textView_products_all_number.setText("已售" +sell_out_num);
            textView_products_intro.setText(intr);
            // The view named for market price shows meiche_price, and the view named for meiche
            // price gets market_price with a strikethrough.
            textView_products_market_price.setText(meiche_price + "元");
            strikThroughSpan(market_price + "元",textView_products_meiche_price);
            // With no image URL the placeholder background is shown instead; no loading listener
            // is passed.
            if (!TextUtils.isEmpty(img)) {
                ImageLoaderManager
                        .getInstance()
                        .displayImage(
                                img,
                                imageView_products,
                                ImageLoaderManager.getInstance()
                                        .getDiaDisplayImageOptions(), null, null);
            } else {
                imageView_products
                        .setBackgroundResource(R.drawable.car_boutique);
            }
            // 设置倒计时
            opening_time = dataInfo.getString("opening_time");// 每天限购时间
            closing_time = dataInfo.getString("closing_time");// 每天限购时间
            monday = dataInfo.getString("monday");// 周几
            tuesday = dataInfo.getString("tuesday");// 周几
            wednesday = dataInfo.getString("wednesday");// 周几
            thursday = dataInfo.getString("thursday");// 周几
            friday = dataInfo.getString("friday");// 周几
            saturday = dataInfo.getString("saturday");// 周几
            sunday = dataInfo.getString("sunday");// 周几
            timeContent = dataInfo.getString("timeContent");// 文字描述
            tv_carboutique_time.setText(start_date + "  -  " + end_date + "\n"
                    + timeContent + "\n每天" + opening_time + " - "
                    + closing_time);
            // Must follow the reads of opening_time and closing_time above, because refreshTime
            // parses those fields as well as its arguments.
            refreshTime(start_date, end_date, now);

            // Runs after refreshTime, so it overrides any enabled "抢购" state the countdown set.
            if (is_first_consume_the_pro.equals("0")) {
                textView_tips.setVisibility(View.GONE);
                textView_tips.setText("您已预约过本产品,敬请期待下次精品!");
                products_pay_now.setEnabled(false);
                products_pay_now.setText("已购买");
            }

            // Checked last, so sold out overrides both the countdown state and the bought state.
            if(now_num <= 0){
                products_pay_now.setText("售罄");
                products_pay_now.setEnabled(false);
            }
            

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @Description : 跳转到支付界面.
     * 
     */
    private void payIntent() {
        // 1:首次消费,0:非首次消费
        Intent intent = new Intent();
        // Both known values open the same buy screen and differ only in the flag passed on.
        if ("1".equals(is_first_consume)) {
            // 首次消费传递产品信息到购买界面
            intent.setClass(this, CarBoutiqueFirstBuyActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("meiche_price", meiche_price);
            intent.putExtra("market_price", market_price);
            intent.putExtra("img", img);
            intent.putExtra("id", id);
            intent.putExtra("is_first_consume", "1");
        } else if ("0".equals(is_first_consume)) {
            // 非首次消费传递产品信息到购买界面
            intent.setClass(this, CarBoutiqueFirstBuyActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("meiche_price", meiche_price);
            intent.putExtra("market_price", market_price);
            intent.putExtra("img", img);
            intent.putExtra("id", id);
            intent.putExtra("is_first_consume", "0");
        }

        // If is_first_consume is neither "1" nor "0", for example null before data loads, no class
        // was set and nothing starts.
        if (intent.getComponent() != null) {
            startActivity(intent);
        }
    }

    @Override
    public void initTitle() {
        // Passing this as the listener routes the title clicks to onClick.
        titleManager = new TitleManager(this, "闪购详情", this);
        //去掉右边图片按钮
        titleManager.HideImageView(1);
        cityCode = getIntent().getStringExtra("cityCode"); // 得到城市代号
        // id_list and ids both come from the "id" extra.
        id_list = getIntent().getStringExtra("id"); // 获得优品汽车产品Id
        
        // 得到底部栏的参数
        visible_bottom = getIntent().getStringExtra("visible_bottom"); // 判断是否显示底部栏       
        source_type = getIntent().getStringExtra("source_type"); // 判断订单
        ids = getIntent().getStringExtra("id"); // 传递合作店Id
        // Must exist before initData or pay call start() on it.
        infoManager = new EmptyInfoManager(this, this);
    }

    @Override
    public void initView() {

        // Each view given this as click listener is handled in onClick.
        imageView_products = (ImageView) findViewById(R.id.imageView_products); // 得到汽车产品图片
        imageView_products.setOnClickListener(this);
        clock_time = (CustomDigitalClock) findViewById(R.id.clock_time); // 得到倒计时
        // clock_time reports to this activity's timeEnd, which branches on start_or_end.
        clock_time.setClockListener(this);
        clock_time.setVisibility(View.VISIBLE); // 显示倒计时

        clock_time_end = (CustomDigitalClock) findViewById(R.id.clock_time_end); // 得到倒计时
        // clock_time_end is shown only after the countdown to opening ends; when it finishes, the
        // day is closed and both buttons are disabled.
        clock_time_end.setClockListener(new CustomDigitalClock.ClockListener() {

            @Override
            public void timeEnd() {
                tv_remain.setText("今日活动已结束");
                clock_time.setVisibility(View.GONE);
                clock_time_end.setVisibility(View.GONE);
                tv_start_end.setVisibility(View.GONE);
                setTextContent("已结束","已结束");

            }

            @Override
            public void remainFiveMinutes() {
            	
            }
        });
        // Hidden until timeEnd switches to it.
        clock_time_end.setVisibility(View.GONE);

        textView_products_name = (TextView) findViewById(R.id.textView_products_name); // 产品名称
        textView_products_intro = (TextView) findViewById(R.id.textView_products_intro); // 产品简介
        tv_remain = (TextView) findViewById(R.id.tv_remain); // 默认左边还剩
        tv_start_end = (TextView) findViewById(R.id.tv_start_end); // 右边描述
        tv_num_pic = (TextView) findViewById(R.id.tv_num_pic);
        textView_products_market_price = (TextView) findViewById(R.id.textView_products_market_price); // 产品价格
        textView_products_meiche_price = (TextView) findViewById(R.id.textView_products_meiche_price); // 产品价格
        tv_carboutique_time = (TextView) findViewById(R.id.tv_carboutique_time); // 日期
        textView_tips = (TextView) findViewById(R.id.textView_tips); // 提示语
        products_pay_now = (Button) findViewById(R.id.products_pay_now); // 立即支付
        products_pay_now.setOnClickListener(this);
        picc_mcode_intrance = (Button) findViewById(R.id.picc_mcode_intrance); // M码购买
        picc_mcode_intrance.setOnClickListener(this);
        goods_sum = (TextView) findViewById(R.id.goods_sum);
        textView_products_all_number = (TextView) findViewById(R.id.textView_products_all_number);
        imageView1 = (ImageView) findViewById(R.id.imageView1); // 标签1
        imageView2 = (ImageView) findViewById(R.id.imageView2); // 标签2
        imageView3 = (ImageView) findViewById(R.id.imageView3); // 标签3
        graphic_detail = (LinearLayout) findViewById(R.id.graphic_detail); // 图文详情
        graphic_detail.setOnClickListener(this);
        car_boutique_phone_view = (LinearLayout) findViewById(R.id.car_boutique_phone_view); // 拨打电话
        car_boutique_phone_view.setOnClickListener(this);
       //得到底部栏
        if(visible_bottom!=null){
            // The order-detail mode hides the pay button and builds an evaluation bottom bar
            // instead.
            if(visible_bottom.equals("visible_bottom")){
                products_pay_now.setVisibility(View.GONE);
                //底部栏显示评价栏
                new BottomManager(this,this, "评价","","",false);
            }
        }
    }

    /**
     * Opening and closing are times of day parsed without a date, so they can only be compared
     * with nowLong, which is parsed the same way.
     */
    long closing_time_long; // 结束时间
    long opening_time_long; // 开始时间
    long now_long; // 现在时间（时间戳）
    long start_date_long; // 开始日期
    long end_date_long; // 结束日期

    /**
     * True while clock_time counts to closing and false while it counts to opening; timeEnd reads
     * it to decide what comes next.
     */
    private boolean start_or_end;

    /**
     * @Description : 设置开始或结束时间.
     * 
     */
    private void refreshTime(String start_date, String end_date, String now) {
        // 1.当前扫描时间 = 开始时间（开始时显示还剩开始时间 = 继续计算）（结束时间 = 计算结束结束时间停止）
        // 2.当前扫描时间 = 结束日期（显示结束）
        // 3.开始时间大于当前日期（未开始）

        // 将时间转为开始时间和结束时间
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        // Dates are parsed with the default time zone, so each one becomes local midnight.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        try {
            ZwyLog.i("test", "start_date=" + start_date);
            ZwyLog.i("test", "end_date=" + end_date);
            ZwyLog.i("test", "now=" + now);
            ZwyLog.i("test", "opening_time=" + opening_time);
            ZwyLog.i("test", "closing_time=" + closing_time);

            start_date_long = sdf2.parse(start_date).getTime();
            Calendar endCal = Calendar.getInstance();
            // Moving to midnight of the next day and subtracting 1 ms gives the last millisecond
            // of end_date, so the end day itself still counts.
            endCal.setTime(sdf2.parse(end_date));
            endCal.add(Calendar.DAY_OF_MONTH, 1);
            end_date_long = endCal.getTimeInMillis() - 1;
            // The server timestamp is in seconds and is scaled to milliseconds.
            now_long = Long.parseLong(now) * 1000;
            opening_time_long = sdf.parse(opening_time).getTime();
            closing_time_long = sdf.parse(closing_time).getTime();

            Date data = new Date(now_long);
            // Formatting now as HH:mm:ss and parsing it back puts it on the same base day as
            // opening and closing, e.g. opening 10:00:00, closing 22:00:00 and now 15:30:00 fall
            // inside the window.
            long nowLong = sdf.parse(sdf.format(data)).getTime();
            // 点击闪购入口时间戳需要*1000
            ZwyLog.i("test", "start_date_long=" + start_date_long);
            ZwyLog.i("test", "end_date_long=" + end_date_long);
            ZwyLog.i("test", "now_long=" + now_long);
            ZwyLog.i("test", "opening_time_long=" + opening_time_long);
            ZwyLog.i("test", "closing_time_long=" + closing_time_long);
            ZwyLog.i("test", "nowLong=" + nowLong);
            // 获取扫描日期 判断当前日期是星期几.
            String todayDate = getDate(now_long);
            boolean flag_start_end = false; // 在时间段范围内
            boolean flag_open_close = false; // 没有超过结束时间
            boolean flag_open_close_before = false; // 没有达到开始时间

            // Both ends of the date range are inclusive.
            if (now_long >= start_date_long && now_long <= end_date_long) {
                flag_start_end = true;
            }
            if (nowLong >= opening_time_long && nowLong <= closing_time_long) {
                flag_open_close = true;
            }

            if (nowLong < opening_time_long) {
                flag_open_close_before = true;
            }

            ZwyLog.i("test", "flag_start_end=" + flag_start_end);
            ZwyLog.i("test", "flag_open_close=" + flag_open_close);
            ZwyLog.i("test", "flag_open_close_before=" + flag_open_close_before);

            // Cases are tried in order: inside the range and window counts to closing; inside the
            // range before opening counts to opening; before the range is not started; after the
            // range is ended; otherwise the range is active but today's window has closed.
            if (flag_start_end && flag_open_close) {
                start_or_end = true;
                // With the example times, 22:00:00 minus 15:30:00 gives 23,400,000 ms.
                countdown_long = closing_time_long - nowLong;
                ZwyLog.i("test", "countdown_long=" + countdown_long);
                // The end point is built from the server timestamp rather than the device clock.
                clock_time.setEndTime(now_long + countdown_long);
                
                if (todayDate.equalsIgnoreCase("monday")) {
                   // 设置时间到产品
                    setDateText(monday, true);
                } else if (todayDate.equalsIgnoreCase("tuesday")) {
                    // 设置时间到产品
                    setDateText(tuesday, true);
                } else if (todayDate.equalsIgnoreCase("wednesday")) {
                    // 设置时间到产品
                    setDateText(wednesday, true);
                } else if (todayDate.equalsIgnoreCase("thursday")) {
                    // 设置时间到产品
                    setDateText(thursday, true);
                } else if (todayDate.equalsIgnoreCase("friday")) {
                    // 设置时间到产品
                    setDateText(friday, true);
                } else if (todayDate.equalsIgnoreCase("saturday")) {
                    // 设置时间到产品
                     setDateText(saturday, true);
                } else if (todayDate.equalsIgnoreCase("sunday")) {
                    // 设置时间到产品
                    setDateText(sunday, true);
                } 
            } else if (flag_start_end && flag_open_close_before) {
                start_or_end = false;
                // E.g. opening 10:00:00 with now 08:15:00 gives 6,300,000 ms until the start.
                countdown_long = opening_time_long - nowLong;
                ZwyLog.i("test", "countdown_long=" + countdown_long);
                clock_time.setEndTime(now_long + countdown_long);
                
                if (todayDate.equalsIgnoreCase("monday")) {
                    // 设置时间到产品
                    setDateText(monday, false);
                } else if (todayDate.equalsIgnoreCase("tuesday")) {
                    // 设置时间到产品
                    setDateText(tuesday, false);
               } else if (todayDate.equalsIgnoreCase("wednesday")) {
                  // 设置时间到产品
                  setDateText(wednesday, false);
                } else if (todayDate.equalsIgnoreCase("thursday")) {
                    // 设置时间到产品
                    setDateText(thursday, false);
                } else if (todayDate.equalsIgnoreCase("friday")) {
                    // 设置时间到产品
                    setDateText(friday, false);
                } else if (todayDate.equalsIgnoreCase("saturday")) {
                    // 设置时间到产品
                    setDateText(saturday, false);
                } else if (todayDate.equalsIgnoreCase("sunday")) {
                    // 设置时间到产品
                    setDateText(sunday, false);
                }
            } else if (now_long < start_date_long) {
                // 未开始
                setTextContent("未开启","未开启");
            } else if (now_long > end_date_long) {
                // 已经结束
                setTextContent("已结束","已结束");
            } else {
                tv_remain.setText("今日活动已结束");
                clock_time.setVisibility(View.GONE);
                clock_time_end.setVisibility(View.GONE);
                tv_start_end.setVisibility(View.GONE);
                setTextContent("已结束","已结束");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A weekday flag of "0" hides the clocks and disables both buttons; "1" shows the countdown,
     * enabling buying when flag is true and marking it not started when false; an empty or other
     * value leaves the views unchanged.
     */
    private void setDateText(String weekDay, boolean flag) {

        if (!TextUtils.isEmpty(weekDay)) {
            if (weekDay.equals("0")) {
                tv_remain.setText("今日无活动");
                clock_time.setVisibility(View.GONE);
                clock_time_end.setVisibility(View.GONE);
                tv_start_end.setVisibility(View.GONE);
                setTextContent("未开启","未开启");

            } else if (weekDay.equals("1")) {
                if (flag) {
                    tv_remain.setText("还剩");
                    clock_time.setVisibility(View.VISIBLE);
                    clock_time_end.setVisibility(View.GONE);
                    // In this branch the text of tv_start_end is left as it already is.
                    tv_start_end.setVisibility(View.VISIBLE);
                    products_pay_now.setText("抢购");
                    products_pay_now.setEnabled(true);
                    picc_mcode_intrance.setText("M码购买");
                    picc_mcode_intrance.setEnabled(true);
                } else {
                    tv_remain.setText("还剩");
                    clock_time.setVisibility(View.VISIBLE);
                    clock_time_end.setVisibility(View.GONE);
                    tv_start_end.setVisibility(View.VISIBLE);
                    tv_start_end.setText("开始");
                    products_pay_now.setText("未开始");
                    products_pay_now.setEnabled(false);
                    picc_mcode_intrance.setText("未开始");
                    picc_mcode_intrance.setEnabled(false);

                }
            }
        }
    }

    /**
     * The weekday is taken in the default time zone, and its name is English so the caller's
     * comparisons match.
     */
    private String getDate(long time) {
        Date date = new Date(time);

        Calendar cd = Calendar.getInstance();
        cd.setTime(date);
         
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String str = sdf.format(cd.getTime());
        ZwyLog.i("test", "getDate==" +str);
        return str;
    }

    /**
     * Milliseconds the last countdown was set for; refreshTime and timeEnd each recompute it.
     */
    long countdown_long;

    /*
     * (non-Javadoc)
     * @see com.galnelix.view.CustomDigitalClock.ClockListener#timeEnd()
     */
    @Override
    public void timeEnd() {
        // True means the countdown to closing just finished, so the day ends; false means opening
        // has arrived, so buying is enabled and the second clock counts down the window.
        if (start_or_end == true) {// 结束
            tv_remain.setText("今日活动已结束");
            clock_time.setVisibility(View.GONE);
            clock_time_end.setVisibility(View.GONE);
            tv_start_end.setVisibility(View.GONE);
            setTextContent("已结束","已结束");

        } else {// 开始

            try {
                tv_remain.setText("还剩");
                clock_time.setVisibility(View.VISIBLE);
                tv_start_end.setVisibility(View.VISIBLE);
                tv_start_end.setText("结束");
                products_pay_now.setText("抢购");
                products_pay_now.setEnabled(true);
                picc_mcode_intrance.setText("M码购买");
                picc_mcode_intrance.setEnabled(true);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss",
                        Locale.CHINA);

                opening_time_long = sdf.parse(opening_time).getTime();
                closing_time_long = sdf.parse(closing_time).getTime();

                // Full window length, e.g. 10:00:00 to 22:00:00 gives 43,200,000 ms.
                countdown_long = closing_time_long - opening_time_long;
                ZwyLog.i("test", "countdown_long_timeEnd=" + countdown_long);
                clock_time.setVisibility(View.GONE);
                clock_time_end.setVisibility(View.VISIBLE);
                // Unlike refreshTime, this end point is taken from the device clock at the moment
                // opening arrives.
                clock_time_end.setEndTime(System.currentTimeMillis()
                        + countdown_long);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /*
     * (non-Javadoc)
     * @see com.galnelix.view.CustomDigitalClock.ClockListener#remainFiveMinutes()
     */
    @Override
    public void remainFiveMinutes() {

    }
    
    /**
     * @Description : 设置灰色的文本输出.
     * @param text 第一个和第二个按钮的文字
     */
    private void setTextContent(String ...text){
        // Needs at least two arguments: the first labels the pay button, the second the M-code
        // button, and both are disabled; fewer arguments throw an index exception.
        products_pay_now.setText(text[0]);
        products_pay_now.setEnabled(false);
        picc_mcode_intrance.setText(text[1]);
        picc_mcode_intrance.setEnabled(false);
    }
}
