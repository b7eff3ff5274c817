/*
 * Collects the details of a request (car, insurer, city, address, deadline date, remark) and
 * checks with the server whether it can go ahead. Fields are prefilled from a "bidding_info" map
 * or from intent extras, and a location fix can fill the city and a reverse-geocoded address.
 * Tapping the title's right text posts city, brand and category to CHECK_CITY. onConectOver then
 * opens the tips screen (type 1 when the city is missing, 0 when the brand is missing) or the
 * image screen with all collected values. The fields car_brand and car_cate are shared by the
 * prefill, the car picker result and that post.
 */
package com.galnelix.carwash.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.dialog.SelectDateDialog;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.CarUtil;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PublishNeedsDetailActivity extends BaseLocationActivity {

	private EditText mTxtRemark;

	private TextView mTxtAddress;
	private TextView mTxtCity;

	private TextView mTxtDate;
	private TextView mTxtSelectCar;
	private TextView mTxtSelectInsurance;

	/**
	 * Raw brand and category, kept apart from mTxtSelectCar because that view shows brand plus
	 * formatted category; these raw values are what the server and the next screen receive. Both
	 * stay null until prefill or the car picker sets them.
	 */
	private String car_brand;
	private String car_cate;

	/**
	 * Each id gets onClickListener; an id with no matching case there does nothing when tapped.
	 */
	private int[] ids = { R.id.btn_select_car, R.id.btn_select_city,
			R.id.btn_select_insurance, R.id.btn_select_date };
	/**
	 * Request codes for startActivityForResult; they must stay distinct so onActivityResult can
	 * tell the results apart.
	 */
	private int SELECT = 0x8080;
	private int IMAGE = 0x80;
	private int CITY = 0x8081;
	private int INSURANCE = 0x8082;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_needs_detail);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void initView() {
		HashMap<String, Object> biddingInfo = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("bidding_info");
		mTxtAddress = (TextView) findViewById(R.id.txt_address);
		mTxtDate = (TextView) findViewById(R.id.txt_date);
		// Defaults to today's date in yyyy-MM-dd; this text is later sent unchanged as
		// "time_expired".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		mTxtDate.setText(sdf.format(new Date()));

		mTxtSelectCar = (TextView) findViewById(R.id.txt_select_car);
		mTxtSelectInsurance = (TextView) findViewById(R.id.txt_select_insurance);
		mTxtCity = (TextView) findViewById(R.id.txt_city);
		mTxtAddress.setText(getIntent().getStringExtra("district"));

		mTxtCity.setText(getIntent().getStringExtra("city"));

		mTxtRemark = (EditText) findViewById(R.id.txt_remark);
		mTxtRemark.requestFocus();
		for (int id : ids) {
			findViewById(id).setOnClickListener(onClickListener);
		}

		// the tips overlay is shown only the first time
		final View tipsView = findViewById(R.id.btn_tips);
		// The flag is written before the overlay appears, so it shows only once even if the screen
		// closes before it is tapped.
		SharedPreferences pre = getSharedPreferences("config", MODE_PRIVATE);
		if (pre.getBoolean("is_first_publish_needs", true)) {
			pre.edit().putBoolean("is_first_publish_needs", false).commit();
			tipsView.setVisibility(View.VISIBLE);
			tipsView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);

				}
			});
		} else {
			tipsView.setVisibility(View.GONE);
		}

		// objectToString maps missing keys to "", so absent fields show blank rather than "null".
		if (biddingInfo != null) {
			String insurerName = objectToString(biddingInfo
					.get("insurer_name"));
			String carBrand = objectToString(biddingInfo
					.get("car_brand"));
			String car_cate = objectToString(biddingInfo
					.get("car_cate"));
			String remark = objectToString(biddingInfo.get("msg_left"));

			// With brand "B" and a category, the view shows "B(" + CarUtil.getCarCate(category) +
			// ")"; with an empty category it shows "B" alone.
			if (TextUtils.isEmpty(car_cate)) {
				mTxtSelectCar.setText(carBrand);
			} else {
				mTxtSelectCar.setText(carBrand + "(" + CarUtil.getCarCate(car_cate) + ")");
			}
			mTxtSelectInsurance.setText(insurerName);
			mTxtRemark.setText(remark);
			this.car_brand = carBrand;
			this.car_cate = car_cate;
		}
		// Puts the cursor after any prefilled remark text.
		mTxtRemark.setSelection(mTxtRemark.getText().length());
	}

	private String objectToString(Object o) {
		return o == null ? "" : o.toString();
	}

	@Override
	public void initTitle(TitleManager titleManager) {
		titleManager.setTitleText("基本信息");
		titleManager.changeText(1, "下一步");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.title_right_text) {
			String brand = mTxtSelectCar.getText().toString();
			String insurer = mTxtSelectInsurance.getText().toString();
			// Brand is checked first, then insurer; the city is not checked here but through the
			// server's is_city_existing reply.
			if (TextUtils.isEmpty(brand)) {
				ZwyCommon.showToast("爱车、保险公司和城市为必填的哦");
			} else if (TextUtils.isEmpty(insurer)) {
				ZwyCommon.showToast("请选择保险公司！");
			} else {
				// The wait dialog stays up until onConectOver, which cancels it first for any
				// URL_ID, including failed loads.
				ProgressDialogManager.showWaiteDialog(PublishNeedsDetailActivity.this, "正在获取信息，请稍后！");
				String URL = ZwyDefine.getUrl(ZwyDefine.CHECK_CITY);
				HashMap<String, Object> dataMap = new HashMap<String, Object>();
				dataMap.put("city", mTxtCity.getText().toString());
				dataMap.put("car_brand", car_brand);
				dataMap.put("car_cate", car_cate);
				NetDataDecode.loadDataPost(URL, dataMap, ZwyDefine.CHECK_CITY, this);

			}
		}

	}

	@Override
	public void onConectOver(NetDataDecode netData, int URL_ID) {
		ProgressDialogManager.cancelWaiteDialog();
		if (URL_ID == ZwyDefine.CHECK_CITY) {
			if (netData.isLoadOk()) {
				String is_city_existing = netData.getDataInfo().getString(
						"is_city_existing");
				String is_car_brand_existing = netData.getDataInfo().getString(
						"is_car_brand_existing");
				// The city check wins: if both flags are "0", tips type 1 is shown. Any other
				// value, null included, counts as existing.
				if ("0".equals(is_city_existing)) {
					Intent intent = createIntent(PublishNeedsDetailTipsActivity.class);
					intent.putExtra("type", 1);
					startActivity(intent);
				} else if ("0".equals(is_car_brand_existing)) {
					Intent intent = createIntent(PublishNeedsDetailTipsActivity.class);
					intent.putExtra("type", 0);
					startActivity(intent);
				} else {
					Intent intent = createIntent(PublishNeedsImageActivity.class);
					String city = mTxtCity.getText().toString();
					String address = mTxtAddress.getText().toString();
					String date = mTxtDate.getText().toString();
					String insurer = mTxtSelectInsurance.getText().toString();
					String remark = mTxtRemark.getText().toString();
					// Incoming extras are copied first, so the putExtra calls below replace
					// same-named keys such as "city".
					intent.putExtras(getIntent().getExtras());
					intent.putExtra("city", city);
					intent.putExtra("car_brand", car_brand);
					intent.putExtra("car_cate", car_cate);
					intent.putExtra("address", address);
					intent.putExtra("time_expired", date);
					intent.putExtra("insurer_name", insurer);
					intent.putExtra("msg_left", remark);
					// Started with IMAGE so that an OK result from the image screen also finishes
					// this one.
					startActivityForResult(intent, IMAGE);

				}
			} else {
				ZwyCommon.showToast(netData.getMessage());
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled; a cancelled picker leaves every field unchanged. Exceptions
		// inside are swallowed.
		if (resultCode == RESULT_OK) {
			try {
				// An insurer name returned by the car picker replaces the current one only when
				// non-empty, but brand and category always overwrite both raw fields.
				if (SELECT == requestCode) {
					String brand = data.getStringExtra("brand");
					String car_cate = data.getStringExtra("car_cate");
					String insurerName = data.getStringExtra("insurers_name");
					if (TextUtils.isEmpty(car_cate)) {
						mTxtSelectCar.setText(brand);
					} else {
						mTxtSelectCar.setText(brand + "(" + CarUtil.getCarCate(car_cate) + ")");
					}
					if (!TextUtils.isEmpty(insurerName)) {
						mTxtSelectInsurance.setText(insurerName);
					}
					car_brand = brand;
					this.car_cate = car_cate;
				} else if (requestCode == IMAGE) {
					finish();
				} else if (requestCode ==CITY){
					String city = data.getStringExtra("city");
					mTxtCity.setText(city);
				}else if (requestCode ==INSURANCE){
					String insurance = data.getStringExtra("insurance");
					mTxtSelectInsurance.setText(insurance);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Click handler shared by the four ids rows; each opens a picker whose result comes back
	 * through onActivityResult, except the date dialog, which sets mTxtDate directly.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_select_insurance:
				Intent intent1 = createIntent(SelectInsuranceActivity.class);
				startActivityForResult(intent1,INSURANCE);
				break;
			case R.id.btn_select_date:
				SelectDateDialog d = new SelectDateDialog(
						PublishNeedsDetailActivity.this,
						new SelectDateDialog.onSelectDateListener() {

							@Override
							public void onTimeSelected(String time) {
								mTxtDate.setText(time);
							}
						});
				d.show();
				break;
			case R.id.btn_select_city:
				Intent cityInent = createIntent(SelectCityActivity.class);
				startActivityForResult(cityInent,CITY);
				break;
			case R.id.btn_select_car:
				// Without login, LoginActivity is started without a request code, so returning
				// from it does not fill the car.
				if (userDataManager.isLogin()) {
					Intent intent = createIntent(SelectCarActivity.class);

					startActivityForResult(intent, SELECT);
				} else {
					Intent intent = createIntent(LoginActivity.class);
					startActivity(intent);
				}
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters this activity so the location manager no longer calls back into a destroyed
		// screen.
		MyLocationManager.getInstance().removeOnLocationSucessListener(this);
	}

	@Override
	public void onALocationChanged(Location amapLocation) {
		// The cast requires the delivered Location to be an AMapLocation. Updates are deactivated
		// after this first fix, and the coordinates go on to reverse geocoding.
		mTxtCity.setText(((AMapLocation) amapLocation).getCity());
		MyLocationManager.getInstance().deactivate();
		sreachPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
	}

	private void sreachPoint(double latitude, double longitude) {
		GeocodeSearch geocoderSearch = new GeocodeSearch(this);

		LatLonPoint point = new LatLonPoint(latitude, longitude);
		// Search radius 10 around the point, with coordinates given in AMap's own system.
		RegeocodeQuery regeoQuery = new RegeocodeQuery(point, 10, "autonavi");
		geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				// Only rCode 0 is handled; the address is set only when the POI list is non-null,
				// and POI titles are only logged.
				if (rCode == 0) {
					List<PoiItem> list = result.getRegeocodeAddress()
							.getPois();
					if (list != null) {
						for (PoiItem p : list) {
							ZwyLog.v("test", p.getTitle());
						}
						String formatAddress = result.getRegeocodeAddress()
								.getFormatAddress();
						mTxtAddress.setText(formatAddress);
					}
				}

			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult,
					int rCode) {

			}
		});
		// Asynchronous; the result arrives in onRegeocodeSearched above.
		geocoderSearch.getFromLocationAsyn(regeoQuery);

	}

}
