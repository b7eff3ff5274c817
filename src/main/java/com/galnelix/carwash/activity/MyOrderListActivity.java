/*
 * Shows the signed-in user's order list as a paged, pull-to-refresh XListView. Every load goes
 * through getMore, which posts one page request and sets isLoading. The network callback
 * onConectOver clears that flag, appends the returned rows to dataList and copies them into the
 * inner Adapter. The page counter, dataList and isLoading are shared by the refresh, load-more and
 * resume paths. initView must run before initData, because initData uses infoManager and x_list.
 * In onResume, any UpdateState order flag that is set triggers a full reload from the first page.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 我的订单
 */
public class MyOrderListActivity extends SuperActivity implements
        XListView.IXListViewListener {

    XListView x_list;
    Adapter adapter;

    /**
     * Guards getMore so that only one request is in flight. It is set when a request is posted and
     * cleared in onConectOver.
     */
    boolean isLoading = false; // 是否正在请求

    /**
     * One ahead of the page number sent to the server: getMore increments it and sends page - 1.
     */
    int page;
    /**
     * Accumulates every page loaded since the last reset; the adapter only ever receives a copy of
     * this list.
     */
    ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
    /**
     * Page size sent as per_page, and also the threshold onConectOver uses to decide whether
     * another page may exist.
     */
    int per_page = 10; // 每页分10条

    EmptyInfoManager infoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_preferential_view);
        // Clearing the four UpdateState flags before the first load keeps onResume from reloading
        // again straight after creation on a stale true flag.
        UpdateState.myOrder_details_evalucation = false;
        UpdateState.myOrder_details_used = false;
        UpdateState.myOrder_pay_state = false;
        UpdateState.myOrder_back_money = false;
        initData();
        ZwyContextKeeper.addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each flag is consumed, set back to false, before initData runs, so a given change causes
        // one reload per resume.
        if (UpdateState.myOrder_details_evalucation) {
            UpdateState.myOrder_details_evalucation = false;
            initData();
        }
        if (UpdateState.myOrder_details_used) {
            UpdateState.myOrder_details_used = false;
            initData();
        }
        if (UpdateState.myOrder_pay_state) {
            UpdateState.myOrder_pay_state = false;
            initData();
        }
        if (UpdateState.myOrder_back_money) {
            UpdateState.myOrder_back_money = false;
            initData();
        }
    }

    @Override
    public void onClick(View v) {
        ZwyCommon.hideInputMethod(this);
        switch (v.getId()) {
            case R.id.title_left_text:
                finish();
                break;
            case R.id.refresh_image:
                refreshData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onConectOver(NetDataDecode decode, int what) {
        // Runs on every response, success or not: it releases the loading guard and stops both
        // XListView indicators before looking at the result.
        isLoading = false;
        x_list.stopLoadMore();
        x_list.stopRefresh();
        infoManager.end();
        if (decode.isLoadOk()) {
            List<CommonDataInfo> _list = decode.getList();
            if (_list != null && _list.size() > 0) {
                dataList.addAll(_list);
                // A short page means the end of the data. For example, 7 rows against per_page 10
                // disables pull-to-load, while exactly 10 rows keeps it on, so one more request
                // may come back empty.
                if (_list.size() < per_page) {
                    // 如果小于分页，则不允许加载更多
                    x_list.setPullLoadEnable(false);
                } else {
                    x_list.setPullLoadEnable(true);
                }
            } else {
                //没有更多数据
                x_list.setPullLoadEnable(false);
            }
        } else {
            // Undoes the increment made in getMore, so the next load-more asks for the same page
            // again.
            page--;
        }
        // Runs after dataList is updated, because the empty-state choice depends on whether any
        // rows exist.
        this.refreshEmptyView(decode);
        // 适配器更新
        adapter.updateListView(dataList);
    }

    @Override
    public void initTitle() {
        TitleManager tm = new TitleManager(this, "我的订单", this);
        tm.HideImageView(1);
    }

    @Override
    public void initView() {
        // Creates the infoManager and x_list that initData and getMore use, so this must happen
        // before the first initData.
        infoManager = new EmptyInfoManager(this, this);
        x_list = (XListView) this.findViewById(R.id.x_list);
        x_list.setXListViewListener(this);
        x_list.setDivider(null);

        x_list.setPullLoadEnable(false);
        adapter = new Adapter();
        x_list.setAdapter(adapter);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Resets to the first page. page becomes 1 here, getMore raises it to 2, and the request
        // carries page "1".
        infoManager.start();
        page = 1;
        dataList.clear();
        getMore();
    }

    /**
     * 请求数据
     */
    private void getMore() {
        // A second call while a request is pending does not queue anything. It only closes the
        // pull indicators and shows a loading toast.
        if (isLoading) {
            x_list.stopLoadMore();
            x_list.stopRefresh();
            ZwyCommon.showToast("正在加载...");
        } else {
            isLoading = true;
            // The increment happens before sending. On a failure onConectOver decrements it again,
            // so the counter tracks the last page requested.
            page++;

            String url = ZwyDefine.getUrl(ZwyDefine.GET_AUTO_LIST);
            HashMap<String, Object> dataMap = new HashMap<String, Object>();
            // Sends the 1-based page index, for example "2" on the first load-more after an
            // initial load.
            dataMap.put("page", page - 1 + "");
            dataMap.put("per_page", per_page + "");
            dataMap.put("type", "all");
            // 加载网络数据
            NetDataDecode.loadDataPost(url, dataMap,
                    ZwyDefine.GET_AUTO_LIST, this);
        }
    }

    /**
     * 空页面刷新
     *
     * @param decode
     */
    private void refreshEmptyView(NetDataDecode decode) {
        // Shows the empty placeholder only when no rows exist at all. A failed load-more after
        // some rows keep the list visible.
        if (dataList.size() == 0) {
            if (decode.isLoadOk()) {
                infoManager.showView(true, "您还没有订单，赶紧去购买吧", false);
            } else {
                infoManager.showView(true, "连接服务器失败！", true);
            }
        } else {
            infoManager.showView(false, null, false);
        }
    }

    // 刷新
    private void refreshData() {
        // Same reset as initData, triggered by the placeholder's refresh_image. If a request is
        // already pending, getMore declines, but the list has still been cleared.
        dataList.clear();
        page = 1;
        infoManager.start();
        getMore();
    }

    @Override
    public void onRefresh() {
        // Resets only when idle. Otherwise getMore just stops the pull-down indicator and shows
        // the toast, which leaves the pending request's state untouched.
        if (!isLoading) {
            dataList.clear();
            page = 1;
        }
        getMore();
    }

    @Override
    public void onLoadMore() {
        getMore();
    }

    /**
     * Binds order rows. Its own list is replaced wholesale by updateListView, so rows shown always
     * match the last dataList copy.
     */
    class Adapter extends BaseAdapter {

        private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

        /**
         * Copies the items rather than keeping the caller's list, then notifies the ListView. A
         * null argument yields an empty list.
         */
        public void updateListView(List<CommonDataInfo> _list) {
            list.clear();
            if (_list != null) {
                list.addAll(_list);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches view lookups only for new rows; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(MyOrderListActivity.this)
                        .inflate(R.layout.car_boutique_list_item, null);
                holder = new ViewHolder();

                holder.clickview = (LinearLayout) convertView.findViewById(R.id.clickview);
                holder.linear_price = (LinearLayout) convertView.findViewById(R.id.linear_price);
                holder.imageview = (ImageView) convertView.findViewById(R.id.imageview);
                holder.preferential_imageview = (ImageView) convertView.findViewById(R.id.preferential_imageview);
                holder.used_img = (ImageView) convertView.findViewById(R.id.used_img);
                holder.preferential_content = (TextView) convertView.findViewById(R.id.preferential_content);
                holder.store_name = (TextView) convertView.findViewById(R.id.store_name);
                holder.discount_price = (TextView) convertView.findViewById(R.id.discount_price);
                holder.dis_price = (TextView) convertView.findViewById(R.id.dis_price);
                holder.now_price = (TextView) convertView.findViewById(R.id.now_price);
                holder.state = (TextView) convertView.findViewById(R.id.state);
                holder.price_layout = convertView.findViewById(R.id.price_layout);
                holder.amount_layout = convertView.findViewById(R.id.amount_layout);
                holder.tv_amount_prelist = (TextView) convertView.findViewById(R.id.tv_amount_prelist);
                holder.tv_sum_money_prelist = (TextView) convertView.findViewById(R.id.tv_sum_money_prelist);
                holder.sell_num = (TextView) convertView.findViewById(R.id.sell_num);
                convertView.setTag(holder);
            } else { // 得到标记
                holder = (ViewHolder) convertView.getTag();
            }
            // Resets visibilities on every bind. A recycled row may come from a source_type "2"
            // order, which hides price_layout and shows amount_layout.
            holder.sell_num.setVisibility(View.GONE);
            holder.preferential_imageview.setVisibility(View.GONE);
            holder.price_layout.setVisibility(View.VISIBLE);
            holder.amount_layout.setVisibility(View.GONE);
            CommonDataInfo _infors = list.get(position);
            _infors.getString("id");
            _infors.getString("user_id");
            String amount = _infors.getString("amount");
            String money = _infors.getString("money");
            String state = _infors.getString("state");
            _infors.getString("order_code");
            String is_commented = _infors.getString("is_commented");
            String market_price = _infors.getString("market_price");
            String img = _infors.getString("img");
            String name = _infors.getString("name");
            String source_type = _infors.getString("source_type");
            String refund_state = _infors.getString("refund_state");
            String store_name = _infors.getString("store_name");
            String used_state = _infors.getString("is_used");
            holder.preferential_content.setText(name);
            holder.dis_price.setText("￥" + market_price);
            holder.now_price.setText("￥" + money);
            holder.store_name.setText(store_name);
            // The status label depends on source_type, then state. For type "3", init shows
            // pending payment, finished shows awaiting receipt, and any other state shows
            // completed.
            if (source_type != null && source_type.equals("3")) {
                if (state != null && state.equals("init")) {
                    holder.state.setText("待支付");
                } else if (state != null && state.equals("finished")) {
                    holder.state.setText("待收货");
                } else {
                    holder.state.setText("已完成");
                }
            } else if (source_type != null && source_type.equals("1")) {
                // For type "1", a finished order shows to-comment unless is_commented is "1". A
                // finished order with null is_commented falls to the blank label.
                if (state != null && state.equals("init")) {
                    holder.state.setText("待支付");
                } else if (state != null && state.equals("finished") && is_commented != null && !is_commented.equals("1")) {
                    holder.state.setText("待评论");
                } else if (state != null && state.equals("finished") && is_commented != null && is_commented.equals("1")) {
                    holder.state.setText("已评论");
                } else {
                    holder.state.setText("");
                }
            } else if (source_type != null && source_type.equals("2")) {
                // Type "2" rows show quantity and total instead of the two prices, for example
                // amount "2" and money "30" render as "2件" and "30元".
                holder.price_layout.setVisibility(View.GONE);
                holder.amount_layout.setVisibility(View.VISIBLE);
                holder.tv_amount_prelist.setText(amount + "件");
                holder.tv_sum_money_prelist.setText(money + "元");
                // For noRefund, status comes from state and is_used: init is pending payment,
                // finished with is_used "0" is to-use, and used with is_used "1" depends on
                // is_commented. A refund_state other than the three handled values leaves the
                // state text as it was.
                if (refund_state != null && refund_state.equals("noRefund")) {
                    if (state != null && state.equals("init")) {
                        holder.state.setText("待支付");
                    } else if (state != null && state.equals("finished") && used_state != null && used_state.equals("0")) {
                        holder.state.setText("待使用");
                    } else if (state != null && state.equals("used") && used_state != null && used_state.equals("1")) {
                        if (is_commented != null && is_commented.equals("1")) {
                            holder.state.setText("已评论");
                        } else {
                            holder.state.setText("待评论");
                        }
                    } else {
                        holder.state.setText("");
                    }
                } else if (refund_state != null && refund_state.equals("haveRefund")) {
                    holder.state.setText("已退款");
                } else if (refund_state != null && refund_state.equals("inRefund")) {
                    holder.state.setText("申请退款中");
                }
            }
            // The placeholder is set first in both branches, so a recycled row does not show its
            // previous picture while the new image loads.
            if (TextUtils.isEmpty(img)) {
                holder.imageview.setImageResource(R.drawable.preferenc_list);
            } else {
                holder.imageview.setImageResource(R.drawable.preferenc_list);
                ImageLoaderManager.getInstance().displayImage(img, holder.imageview,
                        R.drawable.preferenc_list, 15);
            }
            // Stores the row position on the clickable view so the shared listener pattern can
            // find the current item at click time.
            holder.clickview.setTag(position);
            holder.clickview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position back from the tag and parses it; it refers to the
                    // adapter's own list, not dataList.
                    int postion = Integer.parseInt(v.getTag().toString());
                    CommonDataInfo _infors = list.get(postion);
                    String id = _infors.getString("id");
                    String state = _infors.getString("state");
                    String code = _infors.getString("order_code");
                    String name = _infors.getString("name");
                    String money = _infors.getString("money");
                    String market_price = _infors.getString("market_price");
                    String address_id = _infors.getString("address_id");
                    String source_type = _infors.getString("source_type");
                    String refund_state = _infors.getString("refund_state");
                    _infors.getString("store_name");
                    String source_id = _infors.getString("source_id");
                    String is_used = _infors.getString("is_used");
                    String is_commented = _infors.getString("is_commented");
                    String user_coupon_order_id = _infors.getString("user_coupon_order_id");
                    Intent intent = new Intent();
                    // Unpaid type "3" orders go to the payment screen with the order's id, code,
                    // address and amounts. Any other state opens the bill detail screen with just
                    // the id.
                    if (source_type != null && source_type.equals("3")) {
                        if (state != null && state.equals("init")) {
                            intent.setClass(MyOrderListActivity.this, CarBoutiquePayOderNewActivity.class);
                            intent.putExtra("ids", id);
                            intent.putExtra("jump", "jump");
                            intent.putExtra("order_codes", code);
                            intent.putExtra("address_id", address_id);
                            intent.putExtra("moneys", money);
                            intent.putExtra("market_price", market_price);
                            intent.putExtra("common_names", name);
                            startActivity(intent);
                        } else {
                            Intent intent_bill = new Intent(MyOrderListActivity.this, MyNewBillBoutiqueDetailsActivity2.class);
                            intent_bill.putExtra("common_id", id);
                            startActivity(intent_bill);
                        }
                    } else if (source_type != null && source_type.equals("1")) {
                        // Type "1" orders always open the feature-service detail screen, carrying
                        // source, order code, id and comment status.
                        intent = new Intent(MyOrderListActivity.this, TradingCenterFeatureServiceDetailsActivity.class);
                        intent.putExtra("source_id", source_id);
                        intent.putExtra("order_code", code);
                        intent.putExtra("source_type", "1");
                        intent.putExtra("visible_bottom", "visible_bottom");
                        intent.putExtra("id", id);
                        intent.putExtra("is_commented", is_commented);
                        startActivity(intent);
                    } else if (source_type != null && source_type.equals("2")) {
                        // For type "2", the extra named order_code carries the row's id and the
                        // extra named mark carries its order_code. Orders of any other source_type
                        // start no screen.
                        intent = new Intent(MyOrderListActivity.this, TodayPreferentialDetailsActivity.class);
                        intent.putExtra("is_commented", is_commented);
                        intent.putExtra("source_id", source_id);
                        intent.putExtra("order_code", id);
                        intent.putExtra("refund_state", refund_state);
                        intent.putExtra("visible_bottom", "visible_bottom");
                        intent.putExtra("mark", code);
                        intent.putExtra("is_used", is_used);
                        intent.putExtra("user_coupon_order_id", user_coupon_order_id);
                        startActivity(intent);
                    }
                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views so getView avoids repeated findViewById calls on recycled
         * rows.
         */
        class ViewHolder {
            LinearLayout clickview;
            LinearLayout linear_price;
            ImageView imageview;
            ImageView preferential_imageview;
            ImageView used_img;
            TextView preferential_content;
            TextView store_name;
            TextView discount_price;
            TextView dis_price;
            TextView now_price;
            TextView state;
            View price_layout;
            View amount_layout;
            TextView tv_amount_prelist;
            TextView tv_sum_money_prelist;
            TextView sell_num;

        }
    }
}
