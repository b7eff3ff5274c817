/*
 * Order review screen that works in two modes, chosen by which serializable extra the caller sent:
 * a wash order ("CommonDataInfo") or a service order ("CommonDataInfo3"), with the wash order
 * taking priority when both are present. initView reads the extra, maps its keys into shared
 * string fields, and setIntentData then shows either an editable form (is_comment "0") or a
 * read-only view that fetches the existing review (is_comment "1"). Stars map to a score of 2 to
 * 10, which is sent on submit and drawn by initStarView. Every network reply lands in
 * onConectOver, which branches on the request type.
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
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.carwash.fragment.ServiceAllOderFragment;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 作用：评论的新的界面
 */

public class EvaluateNewActivity extends SuperActivity {
    private TextView tv_washcar_name;
    private TextView tv_service_name;
    private TextView text_washcar_money;
    private TextView tv_platnumber;
    private TextView tv_washcar_evaluate_content;
    private EditText ed_washcar_evaluate_content;
    String order_id;
    String store_id;
    String store_name;
    String car_id;
    String plate_number;
    String actual_price;
    String date_recorded;
    String is_comment;
    String from_time;
    String to_time;
    String status;
    String img;
    String star_level;
    String content;
    private Button submit_evaluate;
    private LinearLayout evaluation_star_view_all;
    TitleManager titleManager;
    /**
     * dataInfo2 holds the fetched wash-order review, dataInfo the wash order from the intent, and
     * dataInfo3 the service order from the intent; which of the last two is non-null decides every
     * later branch.
     */
    CommonDataInfo dataInfo2;
    CommonDataInfo dataInfo;
    CommonDataInfo dataInfo3;
    String mark1;
    EmptyInfoManager infoManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evaluate_new_view);
        ZwyContextKeeper.addActivity(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_text:
                finish();
                break;
            case R.id.star_view1:
                // Each star sets the score to twice its position, so the third star gives "6" and
                // initStarView redraws three full stars.
                evaluation_score = "2";
                initStarView(evaluation_score, evaluation_star_view_all);
                break;
            case R.id.star_view2:
                evaluation_score = "4";
                initStarView(evaluation_score, evaluation_star_view_all);
                break;
            case R.id.star_view3:
                evaluation_score = "6";
                initStarView(evaluation_score, evaluation_star_view_all);
                break;
            case R.id.star_view4:
                evaluation_score = "8";
                initStarView(evaluation_score, evaluation_star_view_all);
                break;
            case R.id.star_view5:
                evaluation_score = "10";
                initStarView(evaluation_score, evaluation_star_view_all);
                break;
            case R.id.submit_evaluate:
                // Submission follows the same mode choice as initView: the wash-order endpoint
                // when dataInfo exists, otherwise the service endpoint.
                if (dataInfo != null) {
                    setEvaluation();
                } else if (dataInfo3 != null) {
                    setServiceEvaluate();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onConectOver(NetDataDecode decode, int type) {

        // This check is separate from the if/else chain below, so a COMMENT_GETONE reply also
        // falls through those tests without matching any of them.
        if (type == ZwyDefine.COMMENT_GETONE) {
            //查看评论
            infoManager.end();
            if (decode.isLoadOk()) {
                dataInfo2 = decode.getDataInfo();
                content = dataInfo2.getString("content");
                star_level = dataInfo2.getString("star_level");
                tv_washcar_evaluate_content.setText(content);
                initStarView(star_level, evaluation_star_view_all);
            }
            // dataInfo2 keeps its earlier value if this load failed, so the empty view is shown
            // only when no review has ever loaded.
            refreshEmptyView(decode, dataInfo2);
        }

        if (type == ZwyDefine.COMMENT_SEND) {
            //评论
            ProgressDialogManager.cancelWaiteDialog();
            if (decode.isLoadOk()) {
                ZwyCommon.showToast("评价成功");
                // These static flags on three other screens' classes are raised before closing;
                // both submit branches set the same three.
                WashCarOderActivity.IsRefresh = true;
                ServiceOderdetailActivity.isFinsh = true;
                ServiceAllOderFragment.refresh = true;
                finish();
            } else {
                ZwyCommon.showToast(decode.getMessage());
            }
        } else if (type == ZwyDefine.TRADINGCENTE_GOOD_DETAILS_EVALUATION) {//服务评论提交
            ProgressDialogManager.cancelWaiteDialog();
            if (decode.isLoadOk()) {
                ZwyCommon.showToast("提交成功");
                WashCarOderActivity.IsRefresh = true;
                ServiceOderdetailActivity.isFinsh = true;
                ServiceAllOderFragment.refresh = true;
                finish();
            } else {
                ZwyCommon.showToast(decode.getMessage());
            }
        } else if (type == ZwyDefine.TRADING_CENTER_COMMENTLIST) {//洗车评论
            infoManager.end();
            if (decode.isLoadOk()) {
                CommonDataInfo dataInfo = decode.getDataInfo();

                // Only the first entry of the comments array is shown, matching the single-item
                // request made by getEvaluate; an empty array leaves the text and stars unchanged.
                JSONArray array = dataInfo.getJSONArray("comments");
                try {
                    if (array.length() > 0) {
                        JSONObject jsonObject = array.getJSONObject(0);
                        content = jsonObject.getString("comment");
                        star_level = jsonObject.getString("star");
                        tv_washcar_evaluate_content.setText(content);
                        initStarView(star_level, evaluation_star_view_all);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                ZwyCommon.showToast(decode.getMessage());
            }

            // The whole reply is passed here, so the empty view depends on whether the reply
            // carried data rather than on whether a comment was found.
            refreshEmptyView(decode, decode.getDataInfo());

        }
    }

    /**
     * 从上一界面获取信息
     */
    private void getIntentData() {

        // Keys for a wash order are read into the shared fields that setIntentData and the submit
        // requests use.
        order_id = dataInfo.getString("order_id");
        store_id = dataInfo.getString("store_id");                     //店铺id
        store_name = dataInfo.getString("store_name");
        car_id = dataInfo.getString("car_id");
        plate_number = dataInfo.getString("plate_number");             //车牌号
        actual_price = dataInfo.getString("actual_price");
        date_recorded = dataInfo.getString("date_recorded");
        is_comment = dataInfo.getString("is_comment");
        from_time = dataInfo.getString("from_time");
        to_time = dataInfo.getString("to_time");
        status = dataInfo.getString("status");
        img = dataInfo.getString("img");


        setIntentData();
    }

    private void getIntentServiceData() {
        // A service order uses different keys for the same slots: "id" fills store_id, "mark2" the
        // shop name, "money" the price, "is_commented" the comment flag; "mark1", read only here,
        // becomes the service name.
        order_id = dataInfo3.getString("order_id");
        store_id = dataInfo3.getString("id");
        store_name = dataInfo3.getString("mark2");
        car_id = dataInfo3.getString("car_id");
        plate_number = dataInfo3.getString("plate_number");          //车牌号
        actual_price = dataInfo3.getString("money");
        date_recorded = dataInfo3.getString("date_recorded");
        is_comment = dataInfo3.getString("is_commented");
        from_time = dataInfo3.getString("from_time");
        to_time = dataInfo3.getString("to_time");
        status = dataInfo3.getString("status");
        img = dataInfo3.getString("img");
        mark1 = dataInfo3.getString("mark1");

        setIntentData();
    }

    private void setIntentData() {

        // An empty is_comment, or any value other than "0" or "1", changes no visibility and
        // fetches nothing; only the labels below are set.
        if (!TextUtils.isEmpty(is_comment)) {
            if (is_comment.equals("0")) {
                ed_washcar_evaluate_content.setVisibility(View.VISIBLE);
                tv_washcar_evaluate_content.setVisibility(View.GONE);
                submit_evaluate.setVisibility(View.VISIBLE);
                infoManager.end();
                infoManager.showView(false, null, false);
            } else if (is_comment.equals("1")) {
                ed_washcar_evaluate_content.setVisibility(View.GONE);
                tv_washcar_evaluate_content.setVisibility(View.VISIBLE);
                submit_evaluate.setVisibility(View.GONE);
                // Disabling the container and each star child stops the star click listeners from
                // firing, so a read-only review cannot change its score.
                evaluation_star_view_all.setEnabled(false);
                for (int i = 0; i < evaluation_star_view_all.getChildCount(); i++) {
                    evaluation_star_view_all.getChildAt(i).setEnabled(false);
                }
                if (dataInfo != null) {
                    getEvaluation();
                } else if (dataInfo3 != null) {
                    getEvaluate();
                }

            }
        }

        //设置界面信息
        if (!TextUtils.isEmpty(mark1)) {
            // mark1 is set only on the service path, so a wash order always shows the fixed wash
            // label.
            tv_service_name.setText(mark1);
        } else {
            tv_service_name.setText("洗车");
        }
        tv_washcar_name.setText(store_name);
        text_washcar_money.setText(actual_price + "元");
        // The plate row is hidden when the plate is empty or the literal "0".
        if (TextUtils.isEmpty(plate_number) || plate_number.equals("0")) {
            plate_number_layout.setVisibility(View.GONE);
        } else {
            tv_platnumber.setText(plate_number);
        }
    }

    /**
     * 作用: 评论查看
     */
    private void getEvaluation() {
        // Wash reviews are looked up by order_id alone, and the reply is handled under
        // COMMENT_GETONE.
        String url = ZwyDefine.getUrl(ZwyDefine.COMMENT_GETONE);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("order_id", order_id);
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.COMMENT_GETONE, this);
    }

    /**
     * 作用：提交订单评论
     */
    private void setEvaluation() {
        ProgressDialogManager.showWaiteDialog(this, "正在评论请稍后");
        String url = ZwyDefine.getUrl(ZwyDefine.COMMENT_SEND);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        // Sends the current score, which stays at the default "6" if no star was tapped, along
        // with the text kept current by the watcher.
        dataMap.put("star_level", evaluation_score);
        dataMap.put("order_id", order_id);
        dataMap.put("store_id", store_id);
        dataMap.put("content", evaluate_content);
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.COMMENT_SEND, this);
    }

    /**
     * 作用：提交服务订单评论
     */
    public void setServiceEvaluate() {
        ProgressDialogManager.showWaiteDialog(this, "正在提交数据，请稍候~");
        int type = ZwyDefine.TRADINGCENTE_GOOD_DETAILS_EVALUATION;
        String url = ZwyDefine.getUrl(type);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("comment", evaluate_content);
        dataMap.put("star", evaluation_score);
        dataMap.put("id", order_id);
        // Service reviews go to a different endpoint with their own field names (comment, star,
        // id) and source_type "2".
        dataMap.put("source_type", "2");
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.TRADINGCENTE_GOOD_DETAILS_EVALUATION, this);
    }


    /**
     * 作用: 评论查看
     */
    private void getEvaluate() {
        // The fetch asks for one item (list_type "single", first page of 10) with source_type "3";
        // infoManager.start here pairs with infoManager.end in onConectOver.
        infoManager.start();
        int type = ZwyDefine.TRADING_CENTER_COMMENTLIST;
        String url = ZwyDefine.getUrl(type);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("id", order_id);
        dataMap.put("source_type", "3");
        dataMap.put("list_type", "single");
        dataMap.put("per_page", "10");
        dataMap.put("page", "0");
        NetDataDecode.loadDataPost(url, dataMap, type, this);
    }

    @Override
    public void initTitle() {
        titleManager = new TitleManager(this, "评价", this);

    }

    @Override
    public void initView() {

        Intent intent = getIntent();
        // Either extra may be absent; when both are null no mode runs and the screen keeps its
        // layout defaults.
        dataInfo = (CommonDataInfo) intent.getSerializableExtra("CommonDataInfo");
        dataInfo3 = (CommonDataInfo) intent.getSerializableExtra("CommonDataInfo3");
        // infoManager must exist before getIntentData or getIntentServiceData runs, because
        // setIntentData calls it in both branches.
        infoManager = new EmptyInfoManager(this, this);
        tv_washcar_name = (TextView) findViewById(R.id.tv_washcar_name);
        tv_service_name = (TextView) findViewById(R.id.tv_service_name);
        text_washcar_money = (TextView) findViewById(R.id.text_washcar_money);
        tv_platnumber = (TextView) findViewById(R.id.tv_platnumber);
        tv_washcar_evaluate_content = (TextView) findViewById(R.id.tv_washcar_evaluate_content);
        evaluation_star_view_all = (LinearLayout) findViewById(R.id.evaluation_star_view_all);
        plate_number_layout = (LinearLayout) findViewById(R.id.plate_number_layout);

        ed_washcar_evaluate_content = (EditText) findViewById(R.id.ed_washcar_evaluate_content);

        ed_washcar_evaluate_content.addTextChangedListener(watcher);
        // Seeds evaluate_content before any typing; the watcher, already built as a field
        // initializer when the activity was constructed, keeps it current.
        evaluate_content = ed_washcar_evaluate_content.getText().toString().trim();

        submit_evaluate = (Button) findViewById(R.id.submit_evaluate);
        submit_evaluate.setOnClickListener(this);
        findViewById(R.id.star_view1).setOnClickListener(this);
        findViewById(R.id.star_view2).setOnClickListener(this);
        findViewById(R.id.star_view3).setOnClickListener(this);
        findViewById(R.id.star_view4).setOnClickListener(this);
        findViewById(R.id.star_view5).setOnClickListener(this);

        if (dataInfo != null) {
            //从上一个界面获取信息
            getIntentData();
        } else if (dataInfo3 != null) {
            getIntentServiceData();
        }

    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit stores the trimmed text, so the submit methods read evaluate_content
            // instead of the EditText.
            evaluate_content = ed_washcar_evaluate_content.getText().toString().trim();
        }
    };


    String evaluate_content;
    /**
     * The default score "6" means three full stars even if the user never taps one.
     */
    String evaluation_score = "6";

    private LinearLayout plate_number_layout;

    private void initStarView(String star_score, LinearLayout star_view) {// 更新星级图标
        if (TextUtils.isEmpty(star_score)) {
            return;
        }
        // If the text does not parse as a number, score stays 10 and all five stars show full.
        float score = 10;
        int[] res = new int[5];
        int width;
        try {
            score = Float.valueOf(star_score);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cast applies to score before the division, so "7.5" gives 7 / 2 = 3 full stars and
        // "10" gives 5.
        width = (int) score / 2;
        for (int i = 0; i < 5; i++) {
            if (i < width) {
                res[i] = R.drawable.full_star;
            } else {
                res[i] = R.drawable.null_star;
            }
        }
        // Indexing res assumes the container has at most five children and that each is an
        // ImageView.
        for (int j = 0; j < star_view.getChildCount(); j++) {
            ImageView view = (ImageView) star_view.getChildAt(j);
            view.setImageResource(res[j]);
        }
    }


    /**
     * 作用: 更新空试图
     */

    private void refreshEmptyView(NetDataDecode decode, CommonDataInfo dataInfo) {
        // A null data object counts as empty: a successful load shows the no-data text, and a
        // failed load shows the server message, or the connection-failure text with the last flag
        // true when the message is null.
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
