/*
 * Lets the user pick one of their bound cars on a wheel and pay a store directly from their
 * balance. Car list loading happens on every resume; the reply fills the wheel and pre-fills
 * plate, car id and a price taken from the store's per-category prices passed in the intent.
 * Paying is a chain: pay button → confirmation dialog → password dialog → ORDER_PAY request, and
 * its reply either opens PayOkActivity, offers a recharge on result code 211, or shows the server
 * message. refreshButton enables or disables the buttons from the current fields after each load.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.PasswordManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.UpdateState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class DirectPayActivity extends SuperActivity implements OnDialogClickListener,PasswordManager.onPasswordListener{
	CarAdapter adapter;		
	TextView store_nameText,add_car_text; 
	WheelView car_wheel_view;
	DialogManager2 dialogManager2;	
	List<CommonDataInfo> carList = new ArrayList<CommonDataInfo>();	
	/**
	 * standard, suv and seven hold the store's price strings per car category; price is one of
	 * them, chosen from the selected car's cate. cate starts as "standard" and is only changed by
	 * initPay.
	 */
	String car_id,plate_number,price,store_name,suv,standard,seven,store_id,cate="standard",in_service ;
	String pay_password;
	EmptyInfoManager infoManager;
	PasswordManager passwordManager;
	Button pay_button,pay_by_user;
	/**
	 * SoundPool built with one stream, so only one tick sound plays at a time; spMap maps the key
	 * 1 to the loaded sound id.
	 */
	private SoundPool sp;
	private HashMap<Integer, Integer> spMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		store_name = getIntent().getStringExtra("store_name");
		standard = getIntent().getStringExtra("standard");
		suv = getIntent().getStringExtra("suv");
		seven = getIntent().getStringExtra("seven");
		store_id = getIntent().getStringExtra("store_id");
		setContentView(R.layout.direct_pay_view);
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		spMap = new HashMap<Integer, Integer>();
		spMap.put(1, sp.load(this, R.raw.all_music, 1));
		initData();
		ZwyContextKeeper.addActivity(this);
	}
	
	private void initData(){
		infoManager.start();
	}
	
	@Override
	protected void onResume() {	
		super.onResume();
		// Reloading in onResume refreshes the list after returning from AddCarActivity, where a
		// new car may have been bound.
		getData();
	}
	
	private void getData(){
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.BIND_CARLIST),null,ZwyDefine.BIND_CARLIST,this);
	}

	@Override
	public void onClick(View view) {
		ZwyCommon.hideInputMethod(this);
		switch (view.getId()) {
    	case R.id.title_left_text:
    		finish();
			break;
    	case R.id.add_car_text:
    		Intent addCarIntent = new Intent();
    		addCarIntent.setClass(this, AddCarActivity.class);
    		startActivity(addCarIntent);
    		break;
    	case R.id.pay_button:
    		initPay();
    		break;
    	case R.id.pay_button_byuser:
    		Intent intent = new Intent();
    		intent.setClass(this, PayByUserActivity.class);
    		intent.putExtra("store_name", store_name);
    		intent.putExtra("store_id", store_id);
    		startActivity(intent);
    		break;
    	case R.id.refresh_image:
    		// Refresh restarts the empty-state indicator and re-requests the car list, as onResume
    		// does.
    		initData();
    		getData();
    		break;
		}
	}

	@Override
	public void initTitle() {
		new TitleManager(this, "直接支付", this).HideImageView(1);
	}

	@Override
	public void initView() {
		in_service = getIntent().getStringExtra("in_service");
		
		pay_button = (Button) findViewById(R.id.pay_button);
		pay_button.setOnClickListener(this);
		pay_by_user= (Button) findViewById(R.id.pay_button_byuser);
		pay_by_user.setOnClickListener(this);
		store_nameText = (TextView) findViewById(R.id.store_name_text);
		store_nameText.setText(store_name);
		
		infoManager = new EmptyInfoManager(this, this);
		add_car_text = (TextView) findViewById(R.id.add_car_text);
		add_car_text.setOnClickListener(this);
		
		car_wheel_view = (WheelView) findViewById(R.id.car_wheel_view);
		adapter = new CarAdapter(this);
		adapter.setTextColor(getResources().getColor(R.color.color_black));
		adapter.setUnSelectTextColor(getResources().getColor(R.color.color_light_grey));

		car_wheel_view.setWheelBackground(R.drawable.test2);
		car_wheel_view.setWheelForeground(R.drawable.wheel_val_holo);
		car_wheel_view.setShadowColor(getResources().getColor(R.color.transparent), getResources().getColor(R.color.transparent),
				getResources().getColor(R.color.transparent));
		car_wheel_view.setViewAdapter(adapter);
		// This index is replaced with 0 once the car list reply arrives and the list is not empty.
		car_wheel_view.setCurrentItem(1);

		car_wheel_view.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView paramWheelView) {

			}

			@Override
			public void onScrollingFinished(WheelView paramWheelView) {
				stopSound(1);
			}
		});
		
		// Each time the selected item changes the tick sound is stopped and replayed so it
		// restarts instead of overlapping; the scroll listener above stops it when scrolling ends.
		car_wheel_view.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView paramWheelView, int paramInt1, int paramInt2) {
				stopSound(1);
				playSounds(1, 0);
				car_wheel_view.invalidateWheel(true);
			}
		});
		refreshButton();
	}
	
	 /**
	  * number is passed as the SoundPool loop count, so 0 plays once; the sound argument is a key
	  * into spMap, not a raw sound id.
	  */
	 public void playSounds(int sound, int number) {  
		 AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
         float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
         float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
         float volumnRatio = audioMaxVolumn/audioMaxVolumn;
         sp.play(spMap.get(sound), volumnRatio, volumnRatio, 1, number, 1);  
     }  
    
    public void stopSound(int sound){
    	sp.stop(spMap.get(sound));
    }
	
	/**
	 * Posts the pay request with the fields last set by initPay and the password from the password
	 * dialog; the reply arrives in onConectOver as ORDER_PAY, which also closes the wait dialog.
	 */
	private void pay(){
		ProgressDialogManager.showWaiteDialog(this,"正在支付，请稍候~");
		String url =  ZwyDefine.getUrl(ZwyDefine.ORDER_PAY);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("plate_number", plate_number);
		dataMap.put("car_id", car_id);
		dataMap.put("store_name", store_name);
		dataMap.put("store_id", store_id);
		dataMap.put("price", price);
		dataMap.put("pay_password", pay_password);
	    NetDataDecode.loadDataPost(url,dataMap,ZwyDefine.ORDER_PAY,this);		
    }
	
	private void initPay(){
		try {
			// Reads the car under the wheel's current index; with an empty list this throws and
			// the catch clears plate_number while price keeps its previous value.
			CommonDataInfo dataInfo = carList.get(car_wheel_view.getCurrentItem());
			String plate_number_item = dataInfo.getString("plate_number");
			String car_id_item = dataInfo.getString("car_id");
			plate_number = plate_number_item;
			car_id = car_id_item;
			cate =  dataInfo.getString("cate");
			// Any category other than standard or suv falls through to the seven-seat price.
			if("standard".equals(cate)){
				price = standard;
			}else if("suv".equals(cate)){
				price = suv;
			}else{
				price = seven;
			}
		} catch (Exception e) {
			plate_number = "";
		}
		showPayDialog(price,plate_number);
	}
	
	private void showPayDialog(String price,String plate_number){		
		// A price of exactly "0.00" means the store does not offer that category, so a toast names
		// the category instead of opening the dialog; for example an suv car at a store whose suv
		// price is "0.00" shows the 5-seat message.
		if(price != null&&price.equals("0.00")){
			if(cate.equals("standard")){
				ZwyCommon.showToast("该店暂不支持轿车洗车");
			}else if(cate.equals("suv")){
				ZwyCommon.showToast("该店暂不支持5座洗车");
			}else if(cate.equals("seven")){
				ZwyCommon.showToast("该店暂不支持7座洗车");
			}
		}else{
			// The dialog manager is created once and reused; the listener is set again on every
			// show.
			if(dialogManager2 == null) {
				dialogManager2 = new DialogManager2(this);	
			}
			dialogManager2.setOnDialogClickListener(this);
			dialogManager2.showDialogInfo("支付确认", "支付金额", price, "元", "车牌号",plate_number, "");	
		}
	}
	
	private void inputPassword(){
		if(passwordManager == null){
			passwordManager = new PasswordManager(this);
			passwordManager.setPasswordListener(this);
		}
		passwordManager.showInputDialog();	
	}

	@Override
	public void onClickListener(String action) {
		// Only the "ok" action moves on to password entry; any other action ends the flow.
		if("ok".equals(action)){	
			ZwyCommon.hideInputMethod(this);
			inputPassword();
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int requestType) {
		// Called for every request type, so the loading indicator stops whichever reply arrives.
		infoManager.end();
		if(requestType == ZwyDefine.BIND_CARLIST){	
			infoManager.end();
			if(decode.isLoadOk()){
				infoManager.showView(false, "", false);
				carList.clear();
				// carList is cleared and refilled, then copied into the adapter, which keeps its
				// own list and needs updateListView to see the change.
				List<CommonDataInfo> dataList =  decode.getList();
				carList.addAll(dataList );
				adapter.updateListView(carList);
				   if(carList.size()>0){
		    		   // The first car pre-fills plate, car id and price so refreshButton can
		    		   // enable paying before the user touches the wheel. The cate here is a
		    		   // local, so the cate field is not updated.
		    		   CommonDataInfo dataInfo = carList.get(0);
		    		   String plate_number_item = dataInfo.getString("plate_number");
		    		   String car_id_item = dataInfo.getString("car_id");
		    		   plate_number = plate_number_item;
		    		   car_id = car_id_item;
		    		   String cate =  dataInfo.getString("cate");
		    		   if("standard".equals(cate)){
		    			   price = standard;
		    		   }else if("suv".equals(cate)){
		    			   price = suv;
		    		   }else{
		    			   price = seven;
		    		   }	    		   
		    	   }
				car_wheel_view.invalidateWheel(true);
			}else{
				ZwyCommon.showToast(decode.getMessage());
			}
			refreshButton();
			// Empty state: a successful load with no cars shows the no-car message, a failed load
			// shows the network message with the retry flag set.
			if(decode.isLoadOk()){	
				if(carList.size()>0){	
					infoManager.showView(false, "", false);
					car_wheel_view.setCurrentItem(0);
					car_wheel_view.invalidateWheel(true);
				 }else{
					 infoManager.showView(true, "暂时没有绑定车辆", false);
				 }
				}else{
					infoManager.showView(true, "网络不给力啊，请检查后重试", true);
				}
		}else if(requestType == ZwyDefine.ORDER_PAY){
			ProgressDialogManager.cancelWaiteDialog();
			if(decode.isLoadOk()){	
				// Sets the shared flag in UpdateState and stores the returned total points in
				// UserDataManager, so other screens can refresh the point total.
				UpdateState.total_point = true;
				Intent intent = new Intent();
				CommonDataInfo info = decode.getDataInfo();
				String total_point = info.getString("total_point");			
				HashMap<String, Object> dataMap = info.getHashMapByKey("order");			
				// Order details are copied into extras only if the reply contains an "order" map;
				// total_point is always passed.
				if(dataMap != null) {
					String store_name = (String) dataMap.get("store_name");
					String plate_number = (String) dataMap.get("plate_number");
					String actual_price = (String) dataMap.get("actual_price");
					String paid_time = (String) dataMap.get("paid_time");
					String store_id = (String) dataMap.get("store_id");
					String order_id = (String) dataMap.get("order_id");
					String first_pay_reward = (String) dataMap.get("first_pay_reward");
					intent.putExtra("first_pay_reward", first_pay_reward);
					intent.putExtra("store_id", store_id);
					intent.putExtra("order_id", order_id);
					intent.putExtra("store_name", store_name);
					intent.putExtra("plate_number", plate_number);
					intent.putExtra("total_price", actual_price);
					intent.putExtra("paid_time", paid_time);
				}
				intent.putExtra("total_point", total_point);
				UserDataManager.getInstance().setTotalPoint(total_point);
				intent.setClass(this, PayOkActivity.class);
				startActivity(intent);		
				finish();
			}else if("211".equals(decode.getResultCode())){
				showChargeDialog(this);
			}else{
				ZwyCommon.showToast(decode.getMessage());
			}
		}
		
	}
	
	private void showChargeDialog(final Context context) {
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("余额不足，请先充值");	
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setText("充值");
		// The recharge button opens MyChargeActivity and closes the dialog; this activity stays
		// open, so the car list reloads when the user comes back.
		sure_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, MyChargeActivity.class);
				context.startActivity(intent);
				configDialog.dismiss();
			}
		});
		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setText("确定");
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	
	private void refreshButton(){
		// Paying needs a plate, a store name and a price; with an empty car list plate_number
		// stays unset and the button stays disabled.
		if(TextUtils.isEmpty(plate_number)||TextUtils.isEmpty(store_name)||TextUtils.isEmpty(price)){
			pay_button.setEnabled(false);
		}else{
			pay_button.setEnabled(true);
		}
		// in_service "0" disables both buttons whatever the other fields hold; any other value,
		// including none, leaves the check above in effect.
		if((in_service!=null)&&in_service.equals("0")){
			pay_button.setEnabled(false);
			pay_by_user.setEnabled(false);
		}
	}

	/**
	 * Wheel adapter that shows each car's plate number as its text and the car image in car_icon.
	 */
	private class CarAdapter extends AbstractWheelTextAdapter {
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

		protected CarAdapter(Context context) {
			super(context, R.layout.bespeak_car_item_view, NO_RESOURCE);
			setItemTextResource(R.id.model_text);
		}

		/**
		 * Copies the given list, so later changes to the caller's list are not seen until this is
		 * called again; null leaves the adapter empty.
		 */
		public void updateListView(List<CommonDataInfo> list) {			
				this.list.clear();
				if (list != null) {
					this.list.addAll(list);
				}
			
		}

		ImageLoadingListener listener = new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		};

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent, int current_index) {
			// The superclass inflates the item layout and puts getItemText into model_text; only
			// the icon is set here.
			View view = super.getItem(index, cachedView, parent, current_index);
			CommonDataInfo dataInfo = list.get(index);
			ImageView carIcon = (ImageView) view.findViewById(R.id.car_icon);
			String img = dataInfo.getString("img");
			// Cars with no img value get the default car drawable; otherwise the image loader
			// fills the view asynchronously.
			if(TextUtils.isEmpty(img)){
				carIcon.setImageResource(R.drawable.car_icon);
			}else{			
				ImageLoaderManager.getInstance().displayImage(img,carIcon,
									ImageLoaderManager.getInstance().getDiaDisplayImageOptions(), listener, null);	
			}

			return view;
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			String plate_number_item = list.get(index).getString("plate_number");
			return plate_number_item;
		}
	}

	@Override
	public void onPasswordInput(String password) {
		// An empty password is ignored and no request is sent; otherwise it is kept for pay().
		if(!TextUtils.isEmpty(password)){	
			pay_password = password;
			pay();
		}		
	}
}
