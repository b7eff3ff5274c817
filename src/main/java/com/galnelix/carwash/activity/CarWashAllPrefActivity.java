/*
 * Lists the discount offers passed in the 'prefList' extra and opens
 * TodayPreferentialDetailsActivity for a tapped offer. initView reads the list, attaches
 * PrefAdapter and either fills it or shows the empty label. No network requests are made, so
 * onConectOver does nothing. Each row formats a struck-through original price and a current price
 * from type codes in the item.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.TitleManager;

import java.util.ArrayList;
import java.util.List;

public class CarWashAllPrefActivity extends SuperActivity {
	TitleManager titleManager;
	private PrefAdapter adapter;
	private ListView lv_all_pref;
	private List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private TextView tv_empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_wash_all_pref_view);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {

	}

	@Override
	public void initTitle() {
		titleManager = new TitleManager(this, "全部特惠", this);
	}

	@Override
	public void initView() {
		tv_empty = (TextView) findViewById(R.id.tv_empty);
		lv_all_pref = (ListView) findViewById(R.id.lv_all_pref);
		lv_all_pref.setDivider(null);

		// The extra is cast unchecked to a list; an empty list leaves the adapter empty and
		// reveals tv_empty instead.
		dataList = (List<CommonDataInfo>) getIntent().getSerializableExtra(
				"prefList");
		adapter = new PrefAdapter();
		lv_all_pref.setAdapter(adapter);

		if (dataList.size() > 0) {
			adapter.updateListView(dataList);
		} else {
			tv_empty.setVisibility(View.VISIBLE);
		}
		ZwyLog.i("test", "dataList="+dataList.toString());
	}

	/**
	 * Strikes through the whole text, from index 0 to its length.
	 */
	private void strikThroughSpan(String price, TextView textView) {
		SpannableString span = new SpannableString(price);
		span.setSpan(new StrikethroughSpan(), 0, price.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(span);
	}

	/**
	 * Holds its own copy of the rows, so later changes to dataList do not alter what is shown
	 * until updateListView is called again.
	 */
	class PrefAdapter extends BaseAdapter {

		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		/**
		 * Clears before copying so repeated calls replace the rows; a null list leaves it empty,
		 * and notifyDataSetChanged redraws either way.
		 */
		public void updateListView(List<CommonDataInfo> list) {
			this.list.clear();
			if (list != null) {
				this.list.addAll(list);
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

		/**
		 * Rows are recycled through ViewHolder tags, so each field is reset before the type
		 * checks; otherwise a recycled row would keep text or visibility from an earlier offer.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder mHolder;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(CarWashAllPrefActivity.this)
						.inflate(
								R.layout.car_wash_detail_today_preferential_list_item,
								null);
				convertView.setTag(mHolder);

				mHolder.discount_text = (TextView) convertView
						.findViewById(R.id.discount_text);
				mHolder.preferential_content = (TextView) convertView
						.findViewById(R.id.preferential_content);
				mHolder.tv_original_price = (TextView) convertView
						.findViewById(R.id.tv_original_price);
				mHolder.tv_intro = (TextView) convertView
						.findViewById(R.id.tv_intro);
				mHolder.tv_sell_num = (TextView) convertView
						.findViewById(R.id.tv_sell_num);
				mHolder.click_views = (View) convertView
						.findViewById(R.id.click_views);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			CommonDataInfo infor = list.get(position);

			String now_price = infor.getString("now_price");
			String src_type = infor.getString("src_type");
			String floor_price = infor.getString("floor_price");
			String ceil_price = infor.getString("ceil_price");
			String cur_type = infor.getString("cur_type");
			String discount = infor.getString("discount");

			// src_type picks the original-price format, e.g. with floor 25 and ceil 40: "1" gives
			// 25元, "2" gives 25元起, "3" gives 25元~40元, any other non-empty code hides the label; an
			// empty code leaves it visible but blank.
			mHolder.tv_original_price.setVisibility(View.VISIBLE);
			mHolder.tv_original_price.setText("");
			if (!TextUtils.isEmpty(src_type)) {
				if (src_type.equals("1")) {
					strikThroughSpan(floor_price + "元", mHolder.tv_original_price);
				} else if (src_type.equals("2")) {
					strikThroughSpan(floor_price + "元起",
							mHolder.tv_original_price);
				} else if (src_type.equals("3")) {
					strikThroughSpan(floor_price + "元~" + ceil_price + "元",
							mHolder.tv_original_price);
				} else {
					mHolder.tv_original_price.setVisibility(View.INVISIBLE);
				}
			}

			// cur_type "1" shows the current price, e.g. 18元, "2" shows the discount, e.g. 8折; any
			// other code leaves the label blank.
			mHolder.discount_text.setText("");
			if (!TextUtils.isEmpty(cur_type)) {
				if (cur_type.equals("1")) {
					mHolder.discount_text.setText(now_price + "元");
				} else if (cur_type.equals("2")) {
					mHolder.discount_text.setText(discount + "折");
				}
			}

			String title = infor.getString("title");
			String img = infor.getString("img");
			String intr = infor.getString("intr");
			String stock_selled_num = infor.getString("stock_selled_num");

			mHolder.tv_intro.setText(intr);
			mHolder.tv_sell_num.setText("已售" + stock_selled_num);

			mHolder.preferential_content.setText(title);

			// The click reads the row index back from this tag, which is rewritten on each bind so
			// a recycled view points at its current row.
			mHolder.click_views.setTag(position);
			mHolder.click_views.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Any failure while parsing the tag or building the intent is printed and
					// swallowed, so the tap then does nothing; on success titleFlag true is passed
					// along with the offer id and discount.
					try {
						int p = Integer.parseInt((v).getTag().toString());
						CommonDataInfo infor = list.get(p);
						String id = infor.getString("id");
						String discount = infor.getString("discount");
						Intent intent = new Intent(CarWashAllPrefActivity.this,
								TodayPreferentialDetailsActivity.class);
						intent.putExtra("id", id);
						intent.putExtra("discount", discount);
						intent.putExtra("titleFlag", true);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView discount_text;
			TextView preferential_content;
			TextView tv_original_price;
			TextView tv_intro;
			TextView tv_sell_num;
			View click_views;
		}
	}
}
