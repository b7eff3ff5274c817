/*
 * Lets the user attach up to four photos to a service request and then posts them with the request
 * details carried in the launching Intent. The add button opens a dialog that starts
 * ZwyCameraActicity in album or camera mode. When this screen resumes, the path that activity left
 * is read and cleared, and an AddImage is built for it. Each AddImage inserts a thumbnail and
 * keeps mImages and mImagesPath in step, and deleting removes it from both. Tapping the title's
 * right text posts the paths to USER_BIDDING_CREATE, and a successful reply opens the success
 * screen and finishes with RESULT_OK.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.carwash.R;
import com.galnelix.common.util.ZwyFileOption;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;

public class PublishNeedsImageActivity extends TitleActivity {
	
	private View mBtnAdd;
	private ViewGroup mParentAddImg;
	/**
	 * Holds the item created on the most recent resume that brought back a path; remove() sets it
	 * to null.
	 */
	private AddImage mCurrentAddImage;
	private TextView tips;
	
	/**
	 * AddImage items in the order they were added; its size is compared with mMaxImage to show or
	 * hide the add button.
	 */
	private ArrayList<AddImage> mImages = new ArrayList<PublishNeedsImageActivity.AddImage>();
	/**
	 * When the fourth image is added the add button is hidden. This keeps mImagesPath at four or
	 * fewer, which the four-slot array in uploadInfo relies on.
	 */
	private int mMaxImage = 4;
	
	// 图片路径集合
	private ArrayList<String> mImagesPath = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_needs_image);
		ZwyContextKeeper.addActivity(this);
	}

	@Override
	public void initTitle(TitleManager manager) {
		manager.setTitleText("上传照片");
		manager.changeText(1, "发布");
	}

	@Override
	public void initView() {
		mBtnAdd = findViewById(R.id.btn_add);
		mBtnAdd.setOnClickListener(this);
		mParentAddImg = (ViewGroup)findViewById(R.id.layout_add_img);
		
		// 提示文字
		tips = (TextView) findViewById(R.id.tips);
		// The two spans color single characters red at offsets 62 and 69 of the string resource.
		// The text must be at least 70 characters long or setSpan throws.
		SpannableStringBuilder style = new SpannableStringBuilder(getResources().getString(R.string.publish_needs_image_tips));
		style.setSpan(new ForegroundColorSpan(Color.RED), 62, 63, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		style.setSpan(new ForegroundColorSpan(Color.RED), 69, 70, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tips.setText(style);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The keyboard is hidden before either action runs.
		ZwyCommon.hideInputMethod(this);
		switch (v.getId()) {
		case R.id.title_right_text:
			try {
				uploadInfo();
			} catch (Exception e) {
			}
			break;
		case R.id.btn_add:
			try {
				showSelectDialog();
			} catch (Exception e) {
				// Shown only when building or showing the picker dialog throws.
				Toast.makeText(this, "请重新选择照片", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 弹出选择相册或者相机
	 */
	private void showSelectDialog() { 
		// Both dialog buttons set static fields on ZwyCameraActicity before starting it, so the
		// launched activity reads the mode from them; 0 is used for the album button and 1 for the
		// camera button.
		final Dialog dialog = new Dialog(PublishNeedsImageActivity.this,R.style.selectorDialog); 
		dialog.setContentView(R.layout.select_image_dialog_view); 
		dialog.findViewById(R.id.select_from_album).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 启动相册
				if (ZwyFileOption.isExistSDCard()) {
					ZwyCameraActicity.type = 0;
					ZwyCameraActicity.enable_zoom = false;
					Intent intent = new Intent(v.getContext(), ZwyCameraActicity.class);
					intent.putExtra("zoomLevel", 1);
					startActivity(intent);
					// The dialog closes only when the picker was launched; without an SD card it
					// stays open and a toast is shown.
					dialog.dismiss();
				} else {
					ZwyCommon.showToast("没有sd卡");
				}
			}
		});
		dialog.findViewById(R.id.select_from_photo).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 启动相机
				if (ZwyFileOption.isExistSDCard()) {
					ZwyCameraActicity.type = 1;
					ZwyCameraActicity.enable_zoom = false;
					Intent intent = new Intent(v.getContext(), ZwyCameraActicity.class);
					intent.putExtra("zoomLevel", 1);
					startActivity(intent);
					dialog.dismiss();
				} else {
					ZwyCommon.showToast("没有sd卡");
				}
			}
		});
		dialog.show(); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on first start and after returning from any screen, so the path is
		// consumed once and then reset. This prevents the same photo from being added again on a
		// later resume.
		String path = ZwyCameraActicity.getImgFile();
		if (!TextUtils.isEmpty(path)) {
			// The AddImage constructor itself inserts the view and records the path; this
			// assignment only keeps a reference.
			mCurrentAddImage = new AddImage(path);
		}
		ZwyCameraActicity.resetImgFile();
	}
	
	@Override
	public void onConectOver(NetDataDecode data, int flag) {
		// The wait dialog is cancelled before the result is checked, so failed replies also clear
		// it.
		ProgressDialogManager.cancelWaiteDialog();
		try {
			if (data.isLoadOk()) {
				if (flag == ZwyDefine.USER_BIDDING_CREATE) {
					String bidding_id = data.getDataInfo().getString("bidding_id");
					Intent intent = createIntent(PublishNeedsSucessActivity.class);
					intent.putExtra("bidding_id", bidding_id);
					startActivity(intent);
					ZwyCommon.showToast("发布成功");
					// The success screen is started first, and then this screen finishes with
					// RESULT_OK so the caller sees the result and this screen leaves the back
					// stack.
					uploadFinish();
				}
			} else {
				ZwyCommon.showToast(data.getMessage());
			}
		} catch (Exception e) {
		}
	}
	
	private void uploadInfo() {
		// At least one photo is required before anything is sent.
		if (mImagesPath.size() >= 1){
			ProgressDialogManager.showWaiteDialog(this, "正在发布，请稍候...");
			// lat and lng fall back to 0 when the extras are missing.
			double lat = getIntent().getDoubleExtra("lat", 0);
			double lng = getIntent().getDoubleExtra("lng", 0);
			String city = getIntent().getStringExtra("city");
			String car_brand = getIntent().getStringExtra("car_brand");
			String car_cate = getIntent().getStringExtra("car_cate");
			String address = getIntent().getStringExtra("address");
			String time_expired = getIntent().getStringExtra("time_expired");
			String insurer_name = getIntent().getStringExtra("insurer_name");
			String msg_left = getIntent().getStringExtra("msg_left");
			String url = ZwyDefine.getUrl(ZwyDefine.USER_BIDDING_CREATE);
			// Four slots are always sent as img1 to img4, and unused ones are empty strings. With
			// two photos, img1 and img2 hold paths and img3 and img4 are "".
			String[] imgs = new String[4];
			for (int i = 0; i< imgs.length; i++) {
				imgs[i] = "";
			}
			for (int i = 0; i < mImagesPath.size(); i++) {
				imgs[i] = mImagesPath.get(i);
			}
			HashMap<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("user_id", UserDataManager.getInstance().getUserId());
			dataMap.put("city", city);
			dataMap.put("car_brand", car_brand);
			dataMap.put("car_cate", car_cate);
			dataMap.put("address", address);
			dataMap.put("lng", lng);
			dataMap.put("lat", lat);
			dataMap.put("time_expired", time_expired);
			dataMap.put("msg_left", msg_left);
			dataMap.put("insure_name", insurer_name);
			dataMap.put("img1", imgs[0]);
			dataMap.put("img2", imgs[1]);
			dataMap.put("img3", imgs[2]);
			dataMap.put("img4", imgs[3]);
			// The USER_BIDDING_CREATE flag is what routes the reply to the success branch of
			// onConectOver.
			NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.USER_BIDDING_CREATE, this);
		} else {
			ZwyCommon.showToast("请最少添加一张照片!");
		}
	}
	
	private void uploadFinish() {
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * One selected photo: its thumbnail view, its delete button and its path. It is also the click
	 * listener for both views.
	 */
	class AddImage implements OnClickListener {

		String imgPath;
		ImageView img;
		View btnDel;
		View item;
		String uri;
		
		AddImage(String imgPath) {
			this.imgPath = imgPath;
			// The item is inflated without attaching and then inserted at index childCount - 1,
			// i.e. before the container's current last child. With two children, the new item goes
			// to index 1.
			item = getLayoutInflater().inflate(R.layout.publish_needs_add_img_item, mParentAddImg, false);
			mParentAddImg.addView(item, mParentAddImg.getChildCount() - 1);
			mImages.add(this);
			mImagesPath.add(imgPath);
			img = (ImageView) item.findViewById(R.id.img);
			btnDel = item.findViewById(R.id.btn_delete);
			// Keeps the delete button drawn above the image within the item.
			btnDel.bringToFront();
			img.setOnClickListener(this);
			btnDel.setOnClickListener(this);
			uri = "file://" + imgPath;
			ImageLoaderManager.getInstance().displayImage(uri, img);
			// The third image leaves size 3 and the button visible; the fourth makes size 4 and
			// hides it.
			if (mImages.size() < mMaxImage) {
				mBtnAdd.setVisibility(View.VISIBLE);
			} else {
				mBtnAdd.setVisibility(View.GONE);
			}
		}
		
		void remove() {
			mParentAddImg.removeView(item);
			mImages.remove(this);
			// Removal is by string equality, so if the same path was added twice only the first
			// match is dropped.
			mImagesPath.remove(imgPath);
			mCurrentAddImage = null;
			// The count is now below the maximum, so the add button is shown again.
			mBtnAdd.setVisibility(View.VISIBLE);
		}
	
		/**
		 * Opens SpaceImageDetailActivity with the image uri plus the tapped view's screen position
		 * and size. overridePendingTransition(0, 0) turns off the default window animation.
		 */
		void smoonImage(View backView) {
			Intent intent = new Intent(PublishNeedsImageActivity.this, SpaceImageDetailActivity.class);
			intent.putExtra("uri", uri);
			int location[] = new int[2];
			backView.getLocationOnScreen(location);
			intent.putExtra("locationX", location[0]);
			intent.putExtra("locationY", location[1]);
			intent.putExtra("width", backView.getWidth());
			intent.putExtra("height", backView.getHeight());
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
		
		@Override
		public void onClick(View v) {
			// One listener serves both views, dispatched by view id.
			if (v.getId() == R.id.img) {
				smoonImage(v);
			} else if (v.getId() == R.id.btn_delete) {
				remove();
			}
		}
		
	}
	
}
