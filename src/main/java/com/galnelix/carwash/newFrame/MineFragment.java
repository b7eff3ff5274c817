/*
 * Shows the signed-in user's profile tab: balance, score, phone, e-mail, unread-message badge and
 * avatar, plus entries that open other screens. Views are set up once in onCreateView. onResume
 * re-reads UserDataManager each time the fragment comes back and may fetch totals or the avatar
 * over the network. Every network reply made here lands in onConectOver, which dispatches on the
 * request type constant passed to NetDataDecode.loadDataPost. Avatar changes go through a picker
 * dialog, the gallery or the camera, a system crop, a local head.jpg on external storage and then
 * an upload.
 */
package com.galnelix.carwash.newFrame;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.activity.ChargeGiveActivity;
import com.galnelix.carwash.activity.DialogActivity;
import com.galnelix.carwash.activity.LoginActivity;
import com.galnelix.carwash.activity.MainActivity;
import com.galnelix.carwash.activity.ManageReceiveAddressActivity;
import com.galnelix.carwash.activity.MyBespeakCarActivity;
import com.galnelix.carwash.activity.MyBillActivity;
import com.galnelix.carwash.activity.MyCarActivity;
import com.galnelix.carwash.activity.MyEmailActivity;
import com.galnelix.carwash.activity.MyNeedsActivity;
import com.galnelix.carwash.activity.MySystemMessageActivity;
import com.galnelix.carwash.activity.ScoreKnowActivity;
import com.galnelix.carwash.activity.SetActivity;
import com.galnelix.carwash.activity.WishActivity;
import com.galnelix.common.util.ZwyFileOption;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.UserDataManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.modle.UserMessage;
import com.galnelix.net.ZwyDefine;
import com.galnelix.utils.CircularImage;
import com.galnelix.utils.UpdateState;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Implements both tab result-listener interfaces because picker and crop requests are started on
 * the host activity, so their results reach this fragment only through these callbacks, not
 * through its own onActivityResult.
 */
public class MineFragment extends SuperFragment implements
		MainActivity.OnTabActivityResultListener, MainActivityNew.OnTabFragmentResultListener {

	private Button btn_login;
	private CircularImage ci;
	View view;
	View set_view;
	View not_have_login_show_layout, have_login_show_layout;
	boolean flag;
	/**
	 * Guards initData so only one TOTAL_MONEY request is in flight; it is cleared when that reply
	 * arrives in onConectOver, whether the request succeeded or not.
	 */
	private boolean isLoading = false;
	private TextView my_money_text, my_phone_text, email_detail_text,
			textView_total_money, textView_score, textView_know_score,
			textView_phone_number;
	private ImageView message_view_red_icon;
	/* 用来标识请求照相功能的activity */
	private static final int CAMERA = 2;
	/* 用来标识请求gallery的activity */
	private static final int PHOTO = 3;
	/**
	 * Request code for the crop step; the three codes must differ because both result callbacks
	 * switch on the same requestCode.
	 */
	private static final int PHOTORESOULT = 4;
	/**
	 * Path of the saved head.jpg, set just before addWish sends it as the "img" field of the
	 * upload.
	 */
	private String path = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.my_view, container, false);
		ZwyContextKeeper.addFragment(this);
		// initTitle and initView both look up children of view, so they must run after the inflate
		// above.
		initTitle();
		initView();
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate and unregistered in onDestroy, so the badge handler
		// onEventMainThread receives events for the whole fragment lifetime.
		EventBus.getDefault().register(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
			ZwyLog.i("test", "onHiddenChanged_mineFragment_onHiddenChanged");
	}

	private void downLoadHeader() {
		// Posts with no parameters; the reply comes back through onConectOver under
		// WISH_DOWNLOAD_MYIMAGE, which hands the returned URL to the image loader.
		NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.WISH_DOWNLOAD_MYIMAGE), null, ZwyDefine.WISH_DOWNLOAD_MYIMAGE, this);
	}

	@Override
	public void onClick(View view) {
		// Maps the clicked view id to a target screen; a null intent at the end means nothing is
		// started, as in the avatar case, which opens a dialog instead.
		int id = view.getId();
		Intent intent = null;
		switch (id) {
		case R.id.preferential_view:
			intent = new Intent(this.getActivity(), DialogActivity.class);
			break;
		case R.id.manage_receive_address_view:
			intent = new Intent(this.getActivity(),
					ManageReceiveAddressActivity.class);
			break;
		case R.id.imageView_header:
			showSelectDialog();
			break;
		case R.id.message_view:
			intent = new Intent(this.getActivity(),
					MySystemMessageActivity.class);
			// Copies the host activity's launch extras into the intent so the message screen
			// receives the same values.
			intent.putExtras(getActivity().getIntent());
			break;
		case R.id.textView_know_score:
			intent = new Intent(this.getActivity(), ScoreKnowActivity.class);
			break;
		case R.id.btn_login:
			intent = new Intent(this.getActivity(), LoginActivity.class);
			break;
		case R.id.my_bespeak_view:
			// Bookings, cars and top-up need a session, so users who are not signed in are sent to
			// LoginActivity instead; the other entries open without this check.
			if (UserDataManager.getInstance().isLogin()) {
				intent = new Intent(this.getActivity(),
						MyBespeakCarActivity.class);
			} else {
				intent = new Intent(this.getActivity(), LoginActivity.class);
			}

			break;
		case R.id.my_bill_view:
			intent = new Intent(this.getActivity(), MyBillActivity.class);
			break;
		case R.id.my_car_view:
			if (UserDataManager.getInstance().isLogin()) {
				intent = new Intent(this.getActivity(), MyCarActivity.class);
			}

			else {
				intent = new Intent(this.getActivity(), LoginActivity.class);
			}

			break;
		case R.id.charge_view:
			if (UserDataManager.getInstance().isLogin()) {
				intent = new Intent(this.getActivity(), ChargeGiveActivity.class);
			} else {
				intent = new Intent(this.getActivity(), LoginActivity.class);
			}
			break;
		case R.id.set_view:
			intent = new Intent(this.getActivity(), SetActivity.class);
			break;
		case R.id.needs_view:
			intent = new Intent(this.getActivity(), MyNeedsActivity.class);
			break;
		case R.id.my_email_view:
			intent = new Intent(this.getActivity(), MyEmailActivity.class);
			break;
		case R.id.wish_view:
			intent = new Intent(this.getActivity(), WishActivity.class);
			break;

		default:
			break;
		}
		if (null != intent) {
			startActivity(intent);
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a 1:1 region scaled to 64 by 64 pixels. With
		// return-data true, the cropped bitmap comes back inline in the result extras under
		// "data", which the PHOTORESOULT branch reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 64);
		intent.putExtra("outputY", 64);
		intent.putExtra("return-data", true);
		// Started on the host activity, so the result arrives there under PHOTORESOULT and reaches
		// this fragment through the tab result listeners.
		getActivity().startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Measures the bitmap by its JPEG size at quality 100. When that exceeds 400 KB, it shrinks
	 * both sides by the square root of the excess ratio, so the pixel area falls by that ratio.
	 */
	private Bitmap imageZoom(Bitmap bitMap) {
		// 图片允许最大空间 单位：KB
		double maxSize = 400.00;
		// 将bitmap放至数组中，意在bitmap的大小（与实际读取的原文件要大）
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Example: a JPEG of 1,638,400 bytes gives 1600 KB, ratio 4, square root 2, so an 800x600
		// bitmap becomes 400x300. The length is divided as integers before becoming a double, so
		// 410,000 bytes counts as 400 KB and is left unscaled.
		bitMap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] b = baos.toByteArray();
		// 将字节换成KB
		double mid = b.length / 1024;
		// 判断bitmap占用空间是否大于允许最大空间 如果大于则压缩 小于则不压缩
		if (mid > maxSize) {
			// 获取bitmap大小 是允许最大大小的多少倍
			double i = mid / maxSize;
			// 开始压缩 此处用到平方根 将宽带和高度压缩掉对应的平方根倍
			// （1.保持刻度和高度和原bitmap比率一致，压缩后也达到了最大大小占用空间的大小）
			bitMap = zoomImage(bitMap, bitMap.getWidth() / Math.sqrt(i),
					bitMap.getHeight() / Math.sqrt(i));
		}
		// Returns the input unchanged when it is at or under the limit.
		return bitMap;
	}

	/**
	 * Builds a new bitmap scaled by newWidth/width and newHeight/height; going from 800 wide to
	 * 400 gives a factor of 0.5. The whole source rectangle is used and filtering is on, which
	 * smooths the result.
	 */
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
			double newHeight) {
		// 获取这个图片的宽和高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}

	public void initTitle() {
		new TitleManager("我的", this, view).HideImageViews(0);
	}

	/**
	 * Binds views and click listeners once per view creation and applies the signed-in or
	 * signed-out layout; the values shown here are set again in onResume.
	 */
	public void initView() {
		textView_phone_number = (TextView) view
				.findViewById(R.id.textView_phone_number);
		textView_phone_number.setText(UserDataManager.getInstance()
				.getPhoneNumber());

		textView_total_money = (TextView) view
				.findViewById(R.id.textView_total_money);
		// An empty total from UserDataManager falls back to "余额:0元" rather than showing a bare
		// label.
		if (!TextUtils.isEmpty(UserDataManager.getInstance().getTotalPoint()))
			textView_total_money
					.setText("余额:"
							+ UserDataManager.getInstance().getTotalPoint()
							+ "元");
		else
			textView_total_money.setText("余额:0元");

		textView_score = (TextView) view.findViewById(R.id.textView_score);
		textView_score.setText("积分:"
				+ UserDataManager.getInstance().getScore());

		textView_know_score = (TextView) view
				.findViewById(R.id.textView_know_score);
		textView_know_score.setOnClickListener(this);
		not_have_login_show_layout = view
				.findViewById(R.id.not_have_login_show_layout);
		have_login_show_layout = view
				.findViewById(R.id.have_login_show_layout);
		set_view = view.findViewById(R.id.set_view);
		set_view.setOnClickListener(this);
		btn_login = (Button) view.findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		message_view_red_icon = (ImageView) view
				.findViewById(R.id.message_view_red_icon);
		View my_bespeak_view = view.findViewById(R.id.my_bespeak_view);
		View my_bill_view = view.findViewById(R.id.my_bill_view);
		View my_car_view = view.findViewById(R.id.my_car_view);
		View charge_view = view.findViewById(R.id.charge_view);
		View wish_view = view.findViewById(R.id.wish_view);
		View my_email_view = view.findViewById(R.id.my_email_view);
		View preferential_view = view.findViewById(R.id.preferential_view);
		View message_view = view.findViewById(R.id.message_view);
		View manage_receive_address_view = view
				.findViewById(R.id.manage_receive_address_view);
		email_detail_text = (TextView) view.findViewById(R.id.email_detail_text);
		my_phone_text = (TextView) view.findViewById(R.id.my_phone_text);
		my_money_text = (TextView) view.findViewById(R.id.my_money_text);

		// 我的预约
		my_bespeak_view.setOnClickListener(this);
		// 我的账单
		my_bill_view.setOnClickListener(this);
		// 我的车辆
		my_car_view.setOnClickListener(this);
		// 充值甩了
		charge_view.setOnClickListener(this);
		// 心愿单
		wish_view.setOnClickListener(this);
		// 我的信箱
		my_email_view.setOnClickListener(this);
		preferential_view.setOnClickListener(this);

		message_view.setOnClickListener(this);
		manage_receive_address_view.setOnClickListener(this);
		view.findViewById(R.id.needs_view).setOnClickListener(this);
		// 设置头像
		ci = (CircularImage) view.findViewById(R.id.imageView_header);
		ci.setOnClickListener(this);

		// The avatar is clickable only when signed in, because clicking it starts the
		// change-and-upload flow; when signed out it shows the default head.
		if (UserDataManager.getInstance().isLogin()) {
			have_login_show_layout.setVisibility(View.VISIBLE);
			not_have_login_show_layout.setVisibility(View.GONE);
			ci.setEnabled(true);
		} else {
			not_have_login_show_layout.setVisibility(View.VISIBLE);
			have_login_show_layout.setVisibility(View.GONE);
			ci.setEnabled(false);
			ci.setImageResource(R.drawable.default_head_meiche);
		}
	}

	/**
	 * Reapplies the login-dependent layout each time the tab resumes, because the login state may
	 * have changed while another screen was open.
	 */
	public void onResume() {
		super.onResume();
		if (UserDataManager.getInstance().isLogin()) {
			have_login_show_layout.setVisibility(View.VISIBLE);
			not_have_login_show_layout.setVisibility(View.GONE);
			ci.setEnabled(true);

			// openMessage is consumed once: the message entry is clicked programmatically and the
			// extra is reset to false, so later resumes don't reopen the message screen.
			boolean openMessage = getActivity().getIntent().getBooleanExtra(
					"openMessage", false);
			if (openMessage) {
				view.findViewById(R.id.message_view).performClick();
				getActivity().getIntent().putExtra("openMessage", false);
			}
			boolean isNewMessage = getActivity().getIntent().getBooleanExtra(
					"isNewMessage", false);
			if (isNewMessage) {
				view.findViewById(R.id.img_new_message).setVisibility(
						View.VISIBLE);
			} else {
				view.findViewById(R.id.img_new_message).setVisibility(
						View.INVISIBLE);
			}
			// An empty e-mail or phone shows "未绑定" in place of a blank.
			String email = UserDataManager.getInstance().getEmail();
			if (!TextUtils.isEmpty(email)) {
				email_detail_text.setText(email);
			} else {
				email_detail_text.setText("未绑定");
			}

			String phone = UserDataManager.getInstance().getPhoneNumber();
			if (TextUtils.isEmpty(phone)) {
				my_phone_text.setText("未绑定");
			} else {
				my_phone_text.setText(phone);
			}

			// my_money_text is updated only when a total exists; otherwise it keeps whatever text
			// it already had.
			if (!TextUtils.isEmpty(UserDataManager.getInstance().getTotalPoint()))
				my_money_text.setText("余额："
						+ UserDataManager.getInstance().getTotalPoint() + "元");
			textView_phone_number.setText(UserDataManager.getInstance()
					.getPhoneNumber());

			if (!TextUtils.isEmpty(UserDataManager.getInstance().getTotalPoint()))
				textView_total_money
						.setText("余额:"
								+ UserDataManager.getInstance().getTotalPoint()
								+ "元");
			else
				textView_total_money.setText("余额:0元");

			textView_score.setText("积分:"
					+ UserDataManager.getInstance().getScore());

			// UpdateState.total_point is a shared one-shot flag. Clearing it before initData means
			// a later resume refetches only if something sets it again.
			if (UpdateState.total_point) {
				UpdateState.total_point = false;
				initData();
			}

			// A cached head.jpg on external storage is preferred. Only when it is absent is the
			// default shown and the avatar requested from the server; the download listener then
			// writes head.jpg, so later resumes skip the network.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/head.jpg");
			if (file.exists()) {
				Bitmap bitmap = BitmapFactory
						.decodeFile(Environment.getExternalStorageDirectory()
								+ "/head.jpg");
				ci.setImageBitmap(bitmap);
			} else {
				ci.setImageResource(R.drawable.default_head_meiche);
				downLoadHeader();
			}
		} else {
			not_have_login_show_layout.setVisibility(View.VISIBLE);
			have_login_show_layout.setVisibility(View.GONE);
			ci.setEnabled(false);
			ci.setImageResource(R.drawable.default_head_meiche);
		}
	}

	/**
	 * Shows a wait dialog that onConectOver cancels on the WISH_UPLOAD_MYIMAGE reply; the payload
	 * carries the local path string under "img".
	 */
	private void addWish() {
		ProgressDialogManager.showWaiteDialog(getActivity(), "正在上传头像，请稍后...");
		String url = ZwyDefine.getUrl(ZwyDefine.WISH_UPLOAD_MYIMAGE);
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("img", path);
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.WISH_UPLOAD_MYIMAGE, this);
	}

	/**
	 * The isLoading check drops repeat calls until the TOTAL_MONEY reply arrives.
	 */
	private void initData() {
		if (!isLoading) {
			isLoading = true;
			NetDataDecode
					.loadDataPost(ZwyDefine.getUrl(ZwyDefine.TOTAL_MONEY), null, ZwyDefine.TOTAL_MONEY, this);
		}
	}

	/**
	 * No-op progress listener, passed to displayImage only because that call takes one.
	 */
	ImageLoadingProgressListener progressListener = new ImageLoadingProgressListener() {
		@Override
		public void onProgressUpdate(String imageUri, View loadView,
				int current, int total) {
		}
	};
	/**
	 * Callbacks for the avatar download: the default head is shown while loading and on failure,
	 * and a completed image is shown and saved.
	 */
	ImageLoadingListener listener = new ImageLoadingListener() {

		public void onLoadingStarted(String imageUri, View loadView) {
			ci.setImageResource(R.drawable.default_head_meiche);
		}

		public void onLoadingFailed(String imageUri, View loadView,
				FailReason failReason) {
			ci.setImageResource(R.drawable.default_head_meiche);
		}

		public void onLoadingComplete(String imageUri, View loadView,
				Bitmap loadedImage) {
			ci.setImageBitmap(loadedImage);
			try {
				// Replaces any existing head.jpg with the downloaded image as a quality-100 JPEG;
				// errors are only printed, and the displayed image stays in place.
				File f = new File(Environment.getExternalStorageDirectory()
						+ "/head.jpg");
				if (f.exists()) {
					f.delete();
				}
				FileOutputStream out = new FileOutputStream(f);
				loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void onLoadingCancelled(String imageUri, View loadView) {
		}
	};

	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		if (type == ZwyDefine.TOTAL_MONEY) {
			// Cleared before the success check, so a failed request doesn't block later initData
			// calls.
			isLoading = false;
			if (decode.isLoadOk()) {
				CommonDataInfo dataInfo = decode.getDataInfo();
				String total_point = dataInfo.getString("total_point");
				String score = dataInfo.getString("score");

				// max_gift_point is stored in UserDataManager but not displayed here.
				String max_gift_points = dataInfo.getString("max_gift_point");
				UserDataManager.getInstance().setMaxGiftPoint(max_gift_points);

				// Totals are written to UserDataManager first, so the getters used below and in
				// onResume return the fresh values.
				UserDataManager.getInstance().setTotalPoint(total_point);
				if (!TextUtils.isEmpty(total_point))
					my_money_text.setText("余额：" + total_point + "元");
				else
					my_money_text.setText("");
				UserDataManager.getInstance().setScore(score);

				if (!TextUtils.isEmpty(score))
					textView_score.setText("积分:"
							+ UserDataManager.getInstance().getScore());
				else
					textView_score.setText("积分:");

				textView_phone_number.setText(UserDataManager.getInstance()
						.getPhoneNumber());

				if (!TextUtils.isEmpty(UserDataManager.getInstance()
						.getTotalPoint()))
					textView_total_money
							.setText("余额:"
									+ UserDataManager.getInstance()
											.getTotalPoint() + "元");
				else
					textView_total_money.setText("余额:0元");
			}
		} else if (type == ZwyDefine.WISH_UPLOAD_MYIMAGE) {
			// Closes the wait dialog opened by addWish before reporting the result.
			ProgressDialogManager.cancelWaiteDialog();
			if (decode.isLoadOk()) {
				ZwyCommon.showToast("添加头像成功~");
			} else {
				ZwyCommon.showToast("上传失败,请重新上传");
			}
		} else if (type == ZwyDefine.WISH_DOWNLOAD_MYIMAGE) {
			if (decode.isLoadOk()) {
				// The server returns a URL string; the image loader fetches it into ci, and the
				// listener above caches it as head.jpg.
				String url = decode.getDataInfo().getString("url");
				ImageLoaderManager.getInstance().displayImage(url, ci,
						null, listener, progressListener);
			} else {
				// On failure the default head stays and the server's message is shown.
				ci.setImageResource(R.drawable.default_head_meiche);
				ZwyCommon.showToast(decode.getMessage());
			}
		}
	}

	/**
	 * EventBus delivers UserMessage events on the main thread to methods named onEventMainThread,
	 * which lets this method change the badge view directly.
	 */
	public void onEventMainThread(UserMessage message) {
		if (message.hasNew()) {
			view.findViewById(R.id.img_new_message).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.img_new_message)
					.setVisibility(View.INVISIBLE);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Offers two sources. Each checks for an SD card first because both paths go through external
	 * storage; when none is present, the dialog stays open and a toast explains why.
	 */
	private void showSelectDialog() {
		final Dialog dialog = new Dialog(getActivity(),
				R.style.selectorDialog);
		dialog.setContentView(R.layout.select_image_dialog_view);

		dialog.findViewById(R.id.select_from_album).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ZwyFileOption.isExistSDCard()) {
							dialog.dismiss();
							// Gallery pick restricted to images; the result returns to the host
							// under PHOTO, carrying the chosen URI.
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							getActivity().startActivityForResult(intent, PHOTO);
						} else {
							ZwyCommon.showToast("没有sd卡");
						}

					}
				});

		dialog.findViewById(R.id.select_from_photo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ZwyFileOption.isExistSDCard()) {
							dialog.dismiss();
							// The camera writes its full image to head.png on external storage
							// rather than returning a bitmap, so the CAMERA branch reads that
							// file.
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(new File(Environment
											.getExternalStorageDirectory(),
											"head.png")));
							getActivity().startActivityForResult(intent, CAMERA);

						} else {
							ZwyCommon.showToast("没有sd卡");
						}

					}
				});

		dialog.show();
	}

	@Override
	public void onTabActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// CAMERA is handled before the null check because the camera wrote to head.png and may
		// return no data intent; resultCode is not checked here.
		case CAMERA:
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/head.png");
			startPhotoZoom(Uri.fromFile(temp));
			break;
		}

		if (data != null) {
			switch (requestCode) {
			case PHOTO:
				startPhotoZoom(data.getData());
				break;
			case PHOTORESOULT:
				// Writes the crop to head.jpg, overwriting any old file, so onResume and the
				// upload use it; only the displayed copy passes through imageZoom, while the file
				// gets the unscaled crop.
				if (data != null) {
					try {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap photo = extras.getParcelable("data");
							File f = new File(
									Environment.getExternalStorageDirectory()
											+ "/head.jpg");
							if (f.exists()) {
								f.delete();
							}
							FileOutputStream out = new FileOutputStream(f);
							photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
							ci.setImageBitmap(imageZoom(photo));
							// path is set to the file just written and is always non-empty here,
							// so addWish runs after each successful save.
							path = Environment.getExternalStorageDirectory()
									+ "/head.jpg";
							if (!TextUtils.isEmpty(path)) {
								addWish();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onTabFragmentResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CAMERA:
			File temp = new File(Environment.getExternalStorageDirectory()
					+ "/head.png");
			startPhotoZoom(Uri.fromFile(temp));
			break;
		}

		if (data != null) {
			switch (requestCode) {
			case PHOTO:
				startPhotoZoom(data.getData());
				break;
			case PHOTORESOULT:
				if (data != null) {
					try {
						Bundle extras = data.getExtras();
						if (extras != null) {
							Bitmap photo = extras.getParcelable("data");
							File f = new File(
									Environment.getExternalStorageDirectory()
											+ "/head.jpg");
							if (f.exists()) {
								f.delete();
							}
							FileOutputStream out = new FileOutputStream(f);
							photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
							ci.setImageBitmap(imageZoom(photo));
							path = Environment.getExternalStorageDirectory()
									+ "/head.jpg";
							if (!TextUtils.isEmpty(path)) {
								addWish();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	}
}
