/*
 * Shows an update prompt and, when the user confirms, downloads the APK on a background thread
 * into the SD card path under the given file name. The downloader reports back through the
 * listener methods, which refresh a progress notification and post message codes to the handler so
 * toasts appear on the main thread. On completion the notification offers an install intent for
 * the downloaded file. The activity finishes right after starting the download, so everything
 * after the confirm click runs through these callbacks.
 */
package com.galnelix.carwash.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.base.ZwyNotificationsManager;
import com.galnelix.carwash.R;
import com.galnelix.common.util.ZwyNetworkUtils;
import com.galnelix.common.util.ZwyOSInfo;
import com.galnelix.data.Element;
import com.galnelix.data.NetDataDecode;
import com.galnelix.net.ZwyHttpClientUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 应用更新提示界面
 */
public class DialogActivity extends SuperActivity implements ZwyHttpClientUtils.ZwyDownloadListener{

	/**
	 * Notification id that showDownLoadNotification uses for both notify and cancel, so every
	 * progress update replaces the previous notification instead of adding a new one.
	 */
	public static int DOWNLOAD_FLAG = 1000;

	TextView tv_title_delete;
	Button sure_btn_delete,cancel_btn_delete;
	String showInfo,download_name;
	private Element element;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity);
		ZwyLog.i("update", "TestsActivity");
	}	
	
	@Override
	public void onClick(View v) {
		ZwyCommon.hideInputMethod(this);
		switch (v.getId()) {
		case R.id.sure_btn_delete:
			// finish() runs right after the thread starts; the download keeps going and keeps
			// calling back into this instance.
			downLoadApk();
			finish();
			break;
    	case R.id.cancel_btn_delete:
    		finish();
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode decode, int requestType) {
		
	}
	
	@Override
	public void initTitle() {
		if(!ZwyNetworkUtils.isNetCanUse()){
			ZwyCommon.showToast("网络不可用");
		}
	}

	@Override
	public void initView() {
		
		// showInfo becomes the prompt text, download_name is appended to the SD card path both as
		// the download target and as the file the install intent points at, and element supplies
		// the download URL.
		showInfo = getIntent().getStringExtra("showInfo");
		download_name = getIntent().getStringExtra("download_name");
		element = (Element) getIntent().getSerializableExtra("element");

		tv_title_delete = (TextView) findViewById(R.id.tv_title_delete);
		sure_btn_delete = (Button) findViewById(R.id.sure_btn_delete);
		cancel_btn_delete = (Button) findViewById(R.id.cancel_btn_delete);
		sure_btn_delete.setOnClickListener(this);
		cancel_btn_delete.setOnClickListener(this);
			
		tv_title_delete.setText(showInfo);
		sure_btn_delete.setText("更新");
		
	}

	private void downLoadApk(){
		// This try only covers creating and starting the thread; exceptions thrown inside run()
		// are not caught here.
		try {
			new Thread() {
				public void run() {
					// Code 1001 is posted before the download begins so the start toast is shown
					// through the handler rather than from this worker thread.
					handler.sendEmptyMessage(1001);
					ZwyHttpClientUtils.downLoadFile(element.mDownLoadPath, ZwyContextKeeper.getSDCardPath()+download_name,getString(R.string.app_name),DialogActivity.this);		
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public void onProgressChanged(String url, int progress){
		// progress 100 means done and -1 means failure, going by the branches below; every call
		// repaints the notification first, including the -1 call, which goes through the below-100
		// layout.
		ZwyLog.i("test", "==>onProgressChanged_progress=" + progress);
		try {
			showDownLoadNotification(ZwyContextKeeper.getInstance(), R.drawable.logo_icon,download_name, progress);	
			if(progress==100){
				handler.sendEmptyMessage(1002);
			}else if(progress==-1){
				handler.sendEmptyMessage(1003);
				ZwyNotificationsManager.closeNotification(DialogActivity.this, ZwyNotificationsManager.DOWNLOAD_FLAG);	
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(String error) {
		ZwyNotificationsManager.closeNotification(this, ZwyNotificationsManager.DOWNLOAD_FLAG);	
		handler.sendEmptyMessage(1003);
	}
	
	/**
	 * Maps codes to toasts: 1001 start, 1002 finished, 1003 failed. The download callbacks send
	 * codes here instead of calling Toast directly, so the toasts run on the thread that created
	 * the handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:
				ZwyCommon.showShortToast("开始下载");
				break;
			case 1002:
				Toast.makeText(DialogActivity.this, "下载完成", Toast.LENGTH_LONG).show();
				break;
			case 1003:
				Toast.makeText(DialogActivity.this, "下载失败,请稍后重试", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
		};
	};
	
	public static void showDownLoadNotification(Context context, int iconId,String fileName, int progress) {
	
		NotificationManager mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// At 100 the old notification is cancelled before the new one is posted, so the completion
		// notice is shown fresh rather than as an update of the progress bar.
		if (progress == 100) {
			mNotificationMgr.cancel(DOWNLOAD_FLAG);
		}
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(ZwyContextKeeper.getInstance());
		Notification n = nBuilder.build();
		n.tickerText = "下载提示";
		n.when = System.currentTimeMillis();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.icon = iconId;
		// 时间
		Date d = new Date();
		Calendar c = Calendar.getInstance(Locale.CHINA);

		// Sound plays only at the first (1) and final (100) step, and only when the hour is 9 to
		// 21 inclusive: at 08:30 the hour is 8 and no sound plays, at 21:59 the hour is 21 and it
		// plays.
		if ((progress == 1 || progress == 100)
				&& (c.get(Calendar.HOUR_OF_DAY) > 8 && c.get(Calendar.HOUR_OF_DAY) < 22)) {
			n.defaults = Notification.DEFAULT_SOUND;
		}

		Intent in = new Intent();
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String nitofication;
		// Below 100, which includes -1, the custom layout shows a progress bar out of 100 and the
		// intent stays empty.
		if (progress < 100) {
			n.contentView = new RemoteViews(context.getPackageName(),R.layout.download_notification);

			n.contentView.setProgressBar(R.id.myProcessBar, 100, progress,false);
			n.contentView.setTextViewText(R.id.title, ZwyOSInfo.getAppName());
			n.contentView.setImageViewResource(R.id.notify_icon, iconId);
			nitofication = "正在下载";
		} else {
			nitofication = "软件下载完成，点击安装";
			// The install intent is set only if the file exists; otherwise the completion notice
			// opens the empty intent.
			File f = new File(ZwyContextKeeper.getSDCardPath() + fileName);
			if (f.exists() && f.isFile()) {
				in.setAction(android.content.Intent.ACTION_VIEW);
				String type = "application/vnd.android.package-archive";
				in.setDataAndType(Uri.fromFile(f), type);
			}
		}
		// Request code 0 with FLAG_UPDATE_CURRENT means each rebuild updates the same pending
		// intent, so the final install intent replaces the empty one from the progress stage.
		PendingIntent pintent = PendingIntent.getActivity(context, 0, in,PendingIntent.FLAG_UPDATE_CURRENT);
		n.contentIntent = pintent;
		
		// 更新通知
		if (progress >= 100) {
			n.setLatestEventInfo(context, ZwyOSInfo.getAppName(), nitofication,
					pintent);
		}
		mNotificationMgr.notify(DOWNLOAD_FLAG, n);
	}
}
