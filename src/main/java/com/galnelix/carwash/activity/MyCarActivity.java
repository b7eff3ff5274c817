/*
 * Shows the cars bound to this account in a list and lets the user open one for editing or unbind
 * it. onResume posts a BIND_CARLIST request, and onConectOver copies a successful reply into
 * dataList. refreshEmptyView then picks between the car list, the no-car layout and the error
 * view, and the adapter takes its own copy of the rows. Tapping a row's img_select stores that row
 * in deleteInfo and opens a confirm dialog whose confirm button posts UNBIND_CAR; a successful
 * reply removes deleteInfo from dataList and redraws. The add-car clicks and row clicks clear
 * isNeedRefresh so the list reloads when the user comes back.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyCarActivity extends SuperActivity {

	TitleManager manager;
	Button btn_add_car;
	private View btn_addcar_layout;
	ListView list;

	Adapter adapter;
	EmptyInfoManager infoManager;

	/**
	 * Rows as last loaded from the server. The adapter keeps a separate copy, so changes here show
	 * on screen only after updateListView is called.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private View nocar_add_car_layout;
	private TextView nocar_add_car;
	/**
	 * False means the next onResume reloads the list. onResume sets it back to true, so returning
	 * from other screens does not reload unless an add-car or edit click cleared it first.
	 */
	boolean isNeedRefresh = false;
	/**
	 * Row chosen by a tap on its img_select. It must be set before showDeleteDialogNew, because
	 * unBindCar reads its plate_number. A successful unbind clears it, while cancelling leaves it
	 * set until the next tap overwrites it.
	 */
	CommonDataInfo deleteInfo = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_car_view);
		ZwyContextKeeper.addActivity(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume always loads. Later resumes reload only after btn_add_car,
		// nocar_add_car or a car row was clicked.
		if (!isNeedRefresh) {
			initData();
		}
		isNeedRefresh = true;
	}
	
	@Override
	public void onClick(View view) {
		// title_left_text closes the screen and refresh_image reloads at once. Both add buttons
		// clear isNeedRefresh before opening SelectCarModelActivity, so the list is reloaded when
		// this screen resumes.
		int id = view.getId();
		if (R.id.title_left_text == id) {
			finish();
		}else if (R.id.refresh_image == id) {
			refreshData();
		}else if (R.id.btn_add_car == id) {
			isNeedRefresh = false;
			Intent intents = new Intent();
			intents.setClass(this, SelectCarModelActivity.class);
			startActivity(intents);
		}else if (R.id.nocar_add_car == id) {
			isNeedRefresh = false;
			Intent intent_no = new Intent();
			intent_no.setClass(this, SelectCarModelActivity.class);
			startActivity(intent_no);
		}
	}
	
	@Override
	public void initTitle() {
		manager = new TitleManager(this, "我的车库", this);
		manager.HideImageViews(1);//隐藏添加爱车图片
	}

	@Override
	public void initView() {
		btn_add_car = (Button)findViewById(R.id.btn_add_car);
		btn_add_car.setOnClickListener(this);
		nocar_add_car_layout = findViewById(R.id.nocar_add_car_layout);//没有爱车的布局
		btn_addcar_layout = findViewById(R.id.btn_addcar_layout);//有爱车的布局
		nocar_add_car = (TextView)findViewById(R.id.nocar_add_car);
		nocar_add_car.setOnClickListener(this);
		
		
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();
		
		list = (ListView)findViewById(R.id.list);
		list.setDivider(null);
		adapter = new Adapter();
		list.setAdapter(adapter);
	}
	
	private void initData() {
		// Posts with no parameters; the reply comes back through onConectOver with type
		// BIND_CARLIST.
		String url = ZwyDefine.getUrl(ZwyDefine.BIND_CARLIST);
		NetDataDecode.loadDataPost(url, null, ZwyDefine.BIND_CARLIST, this);
	}
	
	private void refreshData() {
		// Empties dataList and restarts the loading view before reloading. The adapter still holds
		// its own copy, so the old rows stay visible until the reply arrives.
		dataList.clear();
		infoManager.start();
		initData();
	}
	
	private void refreshEmptyView(NetDataDecode decode) {
		// Chooses the visible layout from the current dataList and the reply. An empty list with a
		// successful reply shows the no-car layout, and an empty list with a failed reply shows
		// the connection-failed message. Any rows show the list with its add-car button. For
		// example, unbinding the only car leaves dataList empty with a successful decode, so the
		// no-car layout appears.
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				nocar_add_car_layout.setVisibility(View.VISIBLE);
				btn_addcar_layout.setVisibility(View.GONE);
				infoManager.showView(false, null, false);
			} else {
				infoManager.showView(true, "连接服务器失败！", true);
				nocar_add_car_layout.setVisibility(View.GONE);
			}
		}else {
			btn_addcar_layout.setVisibility(View.VISIBLE);
			nocar_add_car_layout.setVisibility(View.GONE);
			infoManager.showView(false, null, false);
		}	
	}
	
	@Deprecated
	private void showDeleteDialog() {
		final Dialog configDialog = new Dialog(this, R.style.selectorDialog);
		configDialog.setContentView(R.layout.normal_dialog_view);
		TextView dialog_title = (TextView) configDialog.findViewById(R.id.dialog_title);
		TextView dialog_message = (TextView) configDialog.findViewById(R.id.dialog_message);
		dialog_title.setText("提示");
		dialog_message.setText("确认解绑此爱车？");
		TextView sure_text = (TextView) configDialog.findViewById(R.id.sure_text);
		sure_text.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				configDialog.dismiss();
			}  
		});
		TextView cancel_text = (TextView) configDialog.findViewById(R.id.cancel_text);
		cancel_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	
	/**
	 * Confirm unbinds the row held in deleteInfo and then closes the dialog; cancel only closes
	 * it.
	 */
	private void showDeleteDialogNew() {
		final Dialog configDialog = new Dialog(this, R.style.selectorDialog);
		configDialog.setContentView(R.layout.delete_dialog_view);
		TextView tv_title_delete = (TextView) configDialog.findViewById(R.id.tv_title_delete);
		tv_title_delete.setText("确认删除此车?");
		Button sure_btn_delete = (Button) configDialog.findViewById(R.id.sure_btn_delete);
		Button cancel_btn_delete = (Button) configDialog.findViewById(R.id.cancel_btn_delete);
		sure_btn_delete.setOnClickListener(new View.OnClickListener() {  
			@Override  
			public void onClick(View v) {  
				unBindCar();
				configDialog.dismiss();
			}  
		});
		cancel_btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				configDialog.dismiss();
			}
		});
		configDialog.show();
	}
	
	/**
	 * 解除车辆绑定
	 */
	private void unBindCar() {
		// The server identifies the car by its plate_number. The progress dialog stays up until
		// the UNBIND_CAR reply arrives in onConectOver.
		String plate_number = deleteInfo.getString("plate_number");
		ProgressDialogManager.showWaiteDialog(this,"正在操作，请稍候~");
		String url = ZwyDefine.getUrl(ZwyDefine.UNBIND_CAR);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("plate_number", plate_number);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.UNBIND_CAR, this);
	}
	
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		// A successful result replaces dataList, so an empty one shows the no-car layout.
		if (type == ZwyDefine.BIND_CARLIST) {
			// The loading indicator ends whether or not the load succeeded.
			infoManager.end();
			if (decode.isLoadOk()) {
				List<CommonDataInfo> resultList = decode.getList();
				dataList.clear();
				if (resultList != null && resultList.size() > 0) {
					dataList.addAll(resultList);
				}
			}else {
				// On failure dataList keeps whatever it held (empty after refreshData), and the
				// server message is shown as a toast.
				ZwyCommon.showToast(decode.getMessage());
			}
			refreshEmptyView(decode);
			adapter.updateListView(dataList);
		}else if (type == ZwyDefine.UNBIND_CAR) {
			// The progress dialog is dismissed on any reply, but only a successful unbind changes
			// the list.
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {			
				if (deleteInfo != null) {
					// Removing the row here before the adapter copies dataList makes the car
					// disappear without another list request.
					dataList.remove(deleteInfo);
					deleteInfo = null;
				}
				refreshEmptyView(decode);
				adapter.updateListView(dataList);
			}
		}
	}

	/**
	 * Binds each CommonDataInfo to a my_car_item_view2 row, showing plate_number as text and the
	 * img URL through the shared image loader.
	 */
	class Adapter extends BaseAdapter {
		/**
		 * item_icon is shown while loading and for an empty URI or a failure. Images are cached in
		 * memory, stretched to the view with RGB_565 bitmaps and faded in over 100 ms. Resetting
		 * before loading keeps a recycled row from briefly showing the previous car.
		 */
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.item_icon)
		.showImageForEmptyUri(R.drawable.item_icon)
		.showImageOnFail(R.drawable.item_icon)
		.cacheInMemory(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.displayer(new FadeInBitmapDisplayer(100))
		.build();
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		
		public void updateListView(List<CommonDataInfo> list) {
			// Replaces the rows with a copy of the given list; null leaves the adapter empty.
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
			return 0;
		}

		@Override
		public View getView(final int postion, View view, ViewGroup parent) {
			Holder holder;
			// A row is inflated and its views cached in a Holder only when no recycled view is
			// passed in; otherwise the Holder stored in the view's tag is reused.
			if (view == null) {
				holder = new Holder();
				view = View.inflate(MyCarActivity.this, R.layout.my_car_item_view2, null);
				holder.car_text = (TextView)view.findViewById(R.id.car_text);
				holder.car_image = (ImageView)view.findViewById(R.id.car_image);
				holder.img_select = (ImageView)view.findViewById(R.id.img_select);
				holder.click_view = view.findViewById(R.id.click_view);
				view.setTag(holder);
			}else {
				holder = (Holder)view.getTag();
			}
			final CommonDataInfo dataInfo = list.get(postion);
			String plate_number = dataInfo.getString("plate_number");
			holder.car_text.setText(plate_number);
			String img = dataInfo.getString("img");
			// Rows without an img value show the car_model_icon resource instead of calling the
			// image loader.
			if (TextUtils.isEmpty(img)){
				holder.car_image.setImageResource(R.drawable.car_model_icon);
			}else {
				ImageLoaderManager.getInstance().displayImage(img, holder.car_image, options);
			}
			// Listeners are set on every bind, not only at inflation, so a recycled row always
			// acts on the dataInfo it now shows.
			holder.img_select.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteInfo = dataInfo;
					showDeleteDialogNew();
				}
			});
			holder.car_text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClick(dataInfo);
				}
			});
			return view;
		}
		
		class Holder {
			public TextView car_text;
			public ImageView car_image;
			public ImageView img_select;//删除爱车按钮
			public View click_view;
		}
	}

	//查看车辆信息
	public void onItemClick(CommonDataInfo dataInfo) {
		// Opens AddCarActivity with the row under the CommonDataInfo extra. Clearing isNeedRefresh
		// makes onResume reload the list when the user returns, so any edits appear.
		isNeedRefresh = false;
		Intent intent = createIntent(AddCarActivity.class);
		intent.putExtra("CommonDataInfo", dataInfo);
		startActivity(intent);
	}
}
