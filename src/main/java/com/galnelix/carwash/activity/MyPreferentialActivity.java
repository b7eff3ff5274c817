/*
 * Lists the user's coupons in a paged, pull-to-refresh XListView. getMore posts one page request
 * at a time, guarded by isLoading, and onConectOver appends each returned page to dataList before
 * pushing a copy to the inner Adapter. The page counter starts at 0 here, so the first request
 * sends page "0". Used coupons are drawn greyed out with a state image, and tapping a row opens
 * the coupon detail screen with its coupon_id and code.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.maxwin.view.XListView;

/**
 * 我的优惠券
 */
public class MyPreferentialActivity extends SuperActivity implements
        XListView.IXListViewListener {

    XListView x_list;
    Adapter adapter;

    /**
     * Set while a request is pending. onConectOver clears it, and getMore refuses to start another
     * while it is set.
     */
    boolean isLoading = false; // 是否正在请求

    /**
     * One above the page index sent; after reset it is 0, so getMore raises it to 1 and sends "0".
     */
    int page;
    ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
    int per_page = 10; // 每页分10条

    EmptyInfoManager infoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_preferential_view);
        initData();
        ZwyContextKeeper.addActivity(this);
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
        // Runs for every response: it releases the guard, stops both indicators and ends the
        // loading view before the result is examined.
        isLoading = false;
        x_list.stopLoadMore();
        x_list.stopRefresh();
        infoManager.end();
        if (decode.isLoadOk()) {
            List<CommonDataInfo> _list = decode.getList();
            if (_list != null && _list.size() > 0) {
                dataList.addAll(_list);
                // Fewer rows than per_page marks the last page. For example, 4 rows disables
                // pull-to-load, while 10 keeps it enabled.
                if (_list.size() < per_page) {
                    // 如果小于分页，则不允许加载更多
                    x_list.setPullLoadEnable(false);
                } else {
                    x_list.setPullLoadEnable(true);
                }
            } else {
                x_list.setPullLoadEnable(false);
            }
        } else {
            // Rolls the counter back so a retry asks for the same page, and shows the server's
            // message to the user.
            page--;
            ZwyCommon.showToast(decode.getMessage());
        }
        this.refreshEmptyView(decode);
        // 适配器更新
        adapter.updateListView(dataList);
    }

    @Override
    public void initTitle() {
        TitleManager tm = new TitleManager(this, "我的优惠券", this);
        tm.HideImageView(1);
    }

    @Override
    public void initView() {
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
        infoManager.start();
        // With page 0, the first request sends page "0"; the first load-more sends "1".
        page = 0;
        dataList.clear();
        getMore();
    }

    /**
     * 请求数据
     */
    private void getMore() {
        // While a request is outstanding, this only closes the pull indicators and toasts, so
        // rapid pulls do not send duplicate requests.
        if (isLoading) {
            x_list.stopLoadMore();
            x_list.stopRefresh();
            ZwyCommon.showToast("正在加载...");
        } else {
            isLoading = true;
            page++;

            String url = ZwyDefine.getUrl(ZwyDefine.PREFERENTIAL_LIST);
            HashMap<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("page", page - 1 + "");
            dataMap.put("per_page", per_page + "");
            // 加载网络数据
            NetDataDecode.loadDataPost(url, dataMap,
                    ZwyDefine.PREFERENTIAL_LIST, this);
        }
    }

    /**
     * 空页面刷新
     *
     * @param decode
     */
    private void refreshEmptyView(NetDataDecode decode) {
        // The placeholder appears only when nothing is loaded. Its message distinguishes an empty
        // successful result from a failed connection, which gets a retry button.
        if (dataList.size() == 0) {
            if (decode.isLoadOk()) {
                infoManager.showView(true, "你还没有优惠券，赶紧去购买吧", false);
            } else {
                infoManager.showView(true, "连接服务器失败！", true);
            }
        } else {
            infoManager.showView(false, null, false);
        }
    }

    // 刷新
    private void refreshData() {
        dataList.clear();
        page = 0;
        infoManager.start();
        getMore();
    }

    @Override
    public void onRefresh() {
        // When a request is pending, the list is not cleared, and getMore just declines with a
        // toast.
        if (!isLoading) {
            dataList.clear();
            page = 0;
        }
        getMore();
    }

    @Override
    public void onLoadMore() {
        getMore();
    }

    /**
     * Renders coupon rows from its own copy of the loaded data, replaced in full by
     * updateListView.
     */
    class Adapter extends BaseAdapter {

        private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

        /**
         * Clears and refills the adapter's list, then notifies the ListView. A null list leaves it
         * empty.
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
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class Holder {
            public ImageView icon;
            public TextView store_name_text;
            public TextView preferentail_title_text;
            public TextView preferentail_code_text;
            public View click_view;
            public ImageView state_image;
        }

        @Override
        public View getView(int postion, View view, ViewGroup group) {
            Holder holder;
            // New rows inflate the item layout and cache their child views in a Holder; recycled
            // rows take the Holder from the tag.
            if (view == null) {
                holder = new Holder();
                view = View.inflate(MyPreferentialActivity.this,
                        R.layout.my_preferential_item_view, null);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.store_name_text = (TextView) view
                        .findViewById(R.id.store_name_text);
                holder.preferentail_title_text = (TextView) view
                        .findViewById(R.id.preferentail_title_text);
                holder.preferentail_code_text = (TextView) view
                        .findViewById(R.id.preferentail_code_text);
                holder.click_view = view.findViewById(R.id.click_view);
                holder.state_image = (ImageView) view
                        .findViewById(R.id.state_image);
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            final CommonDataInfo data = list.get(postion);
            String store_name = data.getString("name");
            String img = data.getString("img");
            String title = data.getString("title");
            String code = data.getString("code");
            final String coupon_id = data.getString("coupon_id");
            String is_used = data.getString("is_used");
            // With no image URL, the default icon is shown. Otherwise the loader is given the same
            // icon as its placeholder.
            if (TextUtils.isEmpty(img)) {
                holder.icon.setImageResource(R.drawable.item_icon);
            } else {
                ImageLoaderManager.getInstance().displayImage(img, holder.icon,
                        R.drawable.item_icon, 15);
            }
            // Only is_used exactly "0" counts as unused, with normal colours and no state image.
            // Any other value, including null, is drawn greyed with the state image shown.
            if ("0".equals(is_used)) {
                holder.store_name_text.setTextColor(getResources().getColor(
                        R.color.color_deep_grey));
                holder.preferentail_title_text.setTextColor(getResources()
                        .getColor(R.color.color_orange));
                holder.preferentail_code_text.setTextColor(getResources()
                        .getColor(R.color.color_deep_grey));
                holder.state_image.setVisibility(View.GONE);
            } else {
                holder.store_name_text.setTextColor(getResources().getColor(
                        R.color.text_color_enable));
                holder.preferentail_title_text.setTextColor(getResources()
                        .getColor(R.color.text_color_enable));
                holder.preferentail_code_text.setTextColor(getResources()
                        .getColor(R.color.text_color_enable));
                holder.state_image.setVisibility(View.VISIBLE);
            }
            holder.store_name_text.setText(store_name);
            holder.preferentail_title_text.setText(title);
            holder.preferentail_code_text.setText("验证码:" + code);
            final String code_p = code;
            // A fresh listener is attached on every bind, capturing this row's coupon_id and code,
            // so recycled views open the coupon they currently show.
            holder.click_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MyPreferentialActivity.this,
                            PreferentialActivity.class);
                    intent.putExtra("coupon_id", coupon_id);
                    intent.putExtra("code", code_p);
                    startActivity(intent);
                }
            });

            return view;
        }

    }
}
