/*
 * Checks for, downloads and offers to install a new APK, and also passes location fixes on to the
 * rest of the app. A broadcast with UpdateManager.updaue_action picks one of three paths: re-show
 * a stored update, start a manual check or start an automatic check. Checks run UpdateManager on
 * worker threads and report back through myHandler codes. Downloads report through
 * onProgressChanged and onError, and the static flags isDownloading, activityDialog and
 * homepage_flag are shared between these paths. onCreate also schedules a repeating wake-up alarm
 * and subscribes to location updates, and each fix is saved to StringDataManager and rebroadcast.
 */
package com.galnelix.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.cjf.ui.R;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.base.ZwyNotificationsManager;
import com.galnelix.carwash.activity.DialogActivity;
import com.galnelix.common.util.ZwyFileOption;
import com.galnelix.common.util.ZwyNetworkUtils;
import com.galnelix.common.util.ZwySystemUtil;
import com.galnelix.data.Element;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.StringDataManager;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.MyLocationManager;
import com.galnelix.net.UpdateManager;
import com.galnelix.net.ZwyHttpClientUtils;
import com.galnelix.reciver.AlarmReceiver;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

/**
 *  新版本检测更新  
 */
public class CommonUpdateService extends Service implements ZwyHttpClientUtils.ZwyDownloadListener,MyLocationManager.OnLocationSucessListener,NetDataDecode.OnNetRequestListener{
	/**
	 * The APK is always written to download_path + download_name, so each new download replaces
	 * the previous file and install checks look only at that one path.
	 */
	public static final String download_name="update.apk";
	public static final String download_path=ZwyContextKeeper.getSDCardPath();
	public static final String update="update";
	/**
	 * Static, so it is shared by every instance and thread; downloads are skipped or reported as
	 * failed while it is true, and it is cleared when progress reaches 100 or onError runs.
	 */
	public static boolean isDownloading=false;
	ProgressDialog progressDialog=null;
	/**
	 * Static flag read right after DialogActivity is started in showUpdate(Element); if it is true
	 * at that moment, a download starts at once, and either way it is reset to false.
	 */
	public static boolean activityDialog=false;
	public static boolean homepage_flag=false;//为true时不显示检查进度框和“当前版本为最新”提示
	/**
	 * Set only by message 9000; when true, download callbacks stay silent and the install prompt
	 * follows at 100, otherwise they drive a notification and toasts.
	 */
	boolean auto_download_flag;
	/**
	 * Runs on the thread that created the service, so the dialogs and toasts can be shown here
	 * even when the message is posted from a worker thread; the handler is also passed to each
	 * UpdateManager so that its results can come back as these codes.
	 */
	Handler myHandler=new Handler(){
		public void handleMessage(Message msg) {
			try{
				switch(msg.what){
				case 1000://开始下载
					Toast.makeText(ZwyContextKeeper.getInstance(), "开始下载", Toast.LENGTH_LONG).show();
                    break;
				case 2000://下载完成
					Toast.makeText(ZwyContextKeeper.getInstance(), "下载完成", Toast.LENGTH_LONG).show();
					
					break;
				case 3000://下载失败
					Toast.makeText(ZwyContextKeeper.getInstance(), "下载失败,请稍后重试", Toast.LENGTH_LONG).show();
					break;
				case 4000://显示进度对话框					
					if(!homepage_flag){
						progressDialog=new ProgressDialog(CommonUpdateService.this);
						progressDialog.setMessage("正在检查更新...");
						progressDialog.getWindow().setType(2003);						 
						progressDialog.show();
					}                   
					break;
				case 5000://隐藏进度对话框，暂无版本信息
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.cancel();
					}	
					Toast.makeText(ZwyContextKeeper.getInstance(), "暂无版本信息,请稍后重试", Toast.LENGTH_LONG).show();	
					break;
				case 6000://隐藏进度对话框，当前已是最新版本
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.cancel();
					}	
					// homepage_flag comes from the last update broadcast; when it is set, both the
					// checking dialog and this "already latest" toast are suppressed.
					if(!homepage_flag){
					    ZwyCommon.showShortToast("当前版本为最新");
					    
					}					
					break;
				case 7000://显示更新的界面
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.cancel();
					}
					ZwyLog.i("update", "SHOW_UPDATE_TAG");
					// Reads the update info saved in preferences rather than anything carried by
					// the message, so the 7000 code needs no payload.
					Element element=ZwyPreferenceManager.getUpdatepath(CommonUpdateService.this);
					showUpdate(element);
					break;
				case 8000://隐藏进度对话框 出错
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.cancel();
					}	
					Toast.makeText(ZwyContextKeeper.getInstance(), "检查更新失败，请稍后重试", Toast.LENGTH_LONG).show();	
					break;
				// 9000 only starts the background download. The install dialog (9001) is sent once
				// that download reports 100.
				case 9000://后台自动下载更新包，随后提示安装
					if(ZwyFileOption.isExistSDCard()){
						auto_download_flag=true;
						autoDownloadAPK();
					}//if
					break;
				case 9001://提示安装更新包
					if(progressDialog!=null&&progressDialog.isShowing()){
						progressDialog.cancel();
					}
					showInstallDialog();
					break;	                                             
				default:
					break;
				}	
			}catch(Exception e){
				e.printStackTrace();
			}			
		}
	};
	public Handler getMyHandler() {
		return myHandler;
	}
	public void setMyHandler(Handler myHandler) {
		this.myHandler = myHandler;
	}
	public void showInstallDialog(){	
		try {
			// The positive button installs; the negative button only closes the dialog, and the
			// APK stays on disk for a later prompt.
			ZwyCommon.showTwoBtnDialog(CommonUpdateService.this,   
					getResources().getString(R.string.app_name), "检测到有新的版本，是否安装？",
					new android.content.DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								//打开本地安装包的关键语句
								Intent intent=new Intent();					
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);					
								File f=new File(download_path+download_name);
								// The file is handed to the installer only if it exists, is a
								// regular file, has this app's package name and carries this app's
								// signatures; otherwise a "package damaged" toast is shown.
								if(f.exists() && f.isFile() && isSignedLikeThisApp(f)){
									intent.setAction(Intent.ACTION_VIEW);
									//存在直接安装
									String type="application/vnd.android.package-archive";
									intent.setDataAndType(Uri.fromFile(f), type);
									startActivity(intent);
								}else{
									ZwyCommon.showToast("安装包已损坏");       							
								}
							}catch(Exception e){
								e.printStackTrace();
							}							
						}
					}, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							 
							
						}
					} );	
					
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			}
	}
	/**
	 * Reads the archive's package info with signatures and returns false if it cannot be parsed,
	 * has no signatures or names another package. Arrays.equals compares the two signature arrays
	 * element by element and in order, so the same set in a different order does not match.
	 */
	private boolean isSignedLikeThisApp(File apk){
		try{
			PackageManager pm=getPackageManager();
			PackageInfo archive=pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive==null || archive.signatures==null || archive.signatures.length==0
					|| !getPackageName().equals(archive.packageName)){
				return false;
			}
			PackageInfo own=pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return own.signatures!=null && Arrays.equals(archive.signatures, own.signatures);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		try{
			super.onCreate();	
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(UpdateManager.updaue_action); 
			registerReceiver(updatereceiver, intentFilter);
			Intent intent =new Intent(this, AlarmReceiver.class);	
			intent.setAction("repeating");
			// Request code 0 and the fixed "repeating" action make up this PendingIntent, so each
			// onCreate builds a matching intent and setRepeating replaces the earlier alarm
			// instead of adding another.
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent,0);
			//重复提醒
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);   
			Date curDate = new Date(System.currentTimeMillis());  
			//首次运行时随机生成每日检查更新的时间点
			if(ZwyPreferenceManager.getPlanUpdateTime(this)<=0){
				Random r=new Random();
				// The stored offset is a random time of day from 0:00 to 18:58. For example, 5 and
				// 30 give 5*3600000 + 30*60000 = 19,800,000 ms, which is 05:30. If both draws are
				// 0, the stored value is 0 and the next onCreate draws again.
				ZwyPreferenceManager.setPlanUpdateTime(this, r.nextInt(19)*60*60*1000 + r.nextInt(59)*60*1000);
			}
			Calendar calendar= Calendar.getInstance();
			calendar.setTime(curDate);											 
			// Midnight at the start of tomorrow; the day value of DATE+1 rolls into the next
			// month, so Jan 31 becomes Feb 1.
			GregorianCalendar  date=new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)+1);
			long target_time=date.getTimeInMillis()+ZwyPreferenceManager.getPlanUpdateTime(this);			
			//从明天的计划时间起，每3天触发一次
			am.setRepeating(AlarmManager.RTC_WAKEUP, target_time+120000L, 259200000L, sender);
			
			MyLocationManager.getInstance().addOnLocationSucessListener(this);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updatereceiver); 
	}
	
	/**
	 * 检测自动更新版本 
	 */
	void checkUpdateAuto(){
		try{
			new Thread(){				
				@Override
				public void run() {
					// Runs on a worker thread so the network check does not block the main thread;
					// its outcome comes back only through myHandler codes.
					UpdateManager updateManager=new UpdateManager(CommonUpdateService.this, myHandler);
					updateManager.updateAuto(); 
				}
			}.start();						
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	/**
	 * 检测手动更新
	 */
	void checkUpdateByUser(){
		try{
			new Thread(){				
				@Override
				public void run() {	
					ZwyLog.i("update", "checkUpdateByUser");
					UpdateManager updateManager=new UpdateManager(CommonUpdateService.this, myHandler);
					updateManager.updateByUser();				
				}
			}.start();						
		}catch(Exception e){
			e.printStackTrace();
		}	
	} 
	/**
	 * 自动下载APK
	 */
	void autoDownloadAPK(){
		// Does nothing if no update info has been saved or another download is in progress;
		// completion is reported through onProgressChanged, which with auto_download_flag set
		// leads to message 9001.
		final Element element=ZwyPreferenceManager.getUpdatepath(this);
		if(element!=null){
			if(!isDownloading){
				//下载
				try {
					new Thread(){						
						@Override
						public void run() {
							ZwyHttpClientUtils.downLoadFile(element.mDownLoadPath, download_path+download_name
									, getString(R.string.app_name), CommonUpdateService.this);  				
						}							
					}.start();							
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}//if
		}//if 
	}
	/**
	 * 安装包不存在，或已下载的安装包版本高于当前版本时，显示更新提示
	 */
	private void showUpdate() {
		// Acts only when the update flag is set and a download path has been saved. It records the
		// prompt time before deciding, then posts 7000 if no APK is on disk or if the APK on disk
		// has a higher version code than the installed app.
		try{
			new Thread(){			
				@Override
				public void run() {					
					Element element=null;					
					if(ZwyPreferenceManager.isUpdateFlag(CommonUpdateService.this)){ //自动更新
						element=ZwyPreferenceManager.getUpdatepath(CommonUpdateService.this);
						if(element!=null && element.mDownLoadPath!=null){
    						//判断安装包是否存在
    		    			String apk_path=download_path+download_name;
    		    			File apkFile=new File(apk_path);
    		    			ZwyPreferenceManager.setLastShowUpdateDate(CommonUpdateService.this, System.currentTimeMillis());   //本地保存最近一次提示更新的时间
    		    			if(!apkFile.exists()){									  
    		    				myHandler.sendEmptyMessage(7000);//显示有更新提示					
    		    			}else{
    		    				//获取版本号
    		    				int apkVersion=ZwySystemUtil.getApkVersion(apk_path);
    		    				if(apkVersion > ZwyPreferenceManager.getVersionCode()){
    		    						myHandler.sendEmptyMessage(7000);
    		    				}
    		    			}
    					}
					}//if
				}
			}.start();				
		}catch(Exception e){
			e.printStackTrace();
		}		
	}
	
	//显示更新内容
	private void showUpdate(Element element) {
		try{
			if(ZwyPreferenceManager.isUpdateFlag(CommonUpdateService.this)){ //自动更新
				ZwyLog.i("update", "showUpdate");  
			if(element!=null){
				// A missing path or the string "error" means no update, so nothing is shown.
				if(element.mDownLoadPath==null || "error".equals(element.mDownLoadPath)){ //无更新
					return ;  
				}
				try{							
					String showInfo="";
					//服务信息
					String app_des=element.mDesc;
					String mVersion=element.mVersion; 					
					if(!TextUtils.isEmpty(mVersion)){
						showInfo="版本:"+mVersion+"\n";
						ZwyLog.i("update", "showInfo="+showInfo);
					}
					// The text "kong" is treated the same as a missing description. For example,
					// version "2.1" with a null description gives "版本:2.1\n更新内容：暂无描述".
					if(app_des!=null && !app_des.equals("kong")){
						showInfo=showInfo+app_des; 
					}else{
						showInfo=showInfo+"更新内容：暂无描述";
					}	
					ZwyLog.i("update", "showInfo2="+showInfo);
					if(!ZwyNetworkUtils.isNetCanUse()){
						ZwyCommon.showToast("网络不可用");
						return;
					}					
										
					ZwyLog.i("test","==activityDialog_before="+activityDialog);
					// The service itself has no activity, so the prompt is started from the
					// application context with FLAG_ACTIVITY_NEW_TASK; the element itself goes
					// into the intent as an extra.
					Intent intent = new Intent(ZwyContextKeeper.getInstance().getApplicationContext(), DialogActivity.class);	
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					// 添加参数
					intent.putExtra("showInfo",showInfo);
					intent.putExtra("element", element);  
					intent.putExtra("download_name", download_name);  
					ZwyContextKeeper.getInstance().startActivity(intent);
					if(activityDialog){
						ZwyLog.i("test","==activityDialog_after="+activityDialog);
						activityDialog=false;//重置
						try {													
							new Thread() {
								@Override
								public void run() {	
									// An APK download that is already running is reported as a
									// failure (3000) rather than started twice.
									if (isDownloading) {
										myHandler.sendEmptyMessage(3000);
									} else {
										myHandler.sendEmptyMessage(1000);
										ZwyHttpClientUtils.downLoadFile(element.mDownLoadPath,
												ZwyContextKeeper.getSDCardPath() + download_name,
												getString(R.string.app_name), CommonUpdateService.this);
									}
								}							
							}.start();							
						} catch (Exception e) {
							e.printStackTrace();
						}	
						ZwyLog.i("update", "showInfo2="+showInfo);	
					}else{
						activityDialog=false;
					
					}													
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			}//if
		}catch(Exception e){
			e.printStackTrace();
		}			
	}
	BroadcastReceiver updatereceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				String action = intent.getAction();
				ZwyLog.i("update", "action="+action);
				// The show_update extra takes priority over update_flag, and only a broadcast with
				// neither set starts an automatic check; homepage_flag is overwritten by every
				// broadcast before the branch runs.
				if(action.equals(UpdateManager.updaue_action)){ 
					boolean update_flag = intent.getBooleanExtra("update_flag", false);
					homepage_flag = intent.getBooleanExtra("homepage_flag", false);
					ZwyLog.i("update", "update_flag="+update_flag);
					boolean flag=intent.getBooleanExtra("show_update", false);
					ZwyLog.i("update", "flag="+flag);
					if(flag){
						showUpdate();
					}else if(update_flag){
						ZwyLog.i("update", "update_flag="+update_flag);
						checkUpdateByUser();
					}else{
						//自动更新
						checkUpdateAuto();
					} 								
				} 
			}catch(Exception e){
				e.printStackTrace();
			}			
		}		
	};
	/**
	 * Cached fields from the last location fix, overwritten on each onLocationChanged.
	 */
	private String citycode = ""; 
	int i=1;
	private String city="";
	boolean onLocation_flag=true;
	double lat,lng; 
	private String newAddress;
	@Override
	public void onProgressChanged(String fileName, int precent) {
		try{
			// In auto mode, progress is silent and only 100 matters, and a value of -1 is ignored
			// here. In manual mode, each value updates the notification, 100 posts a success toast
			// and -1 posts a failure toast and closes the notification.
			if(auto_download_flag){
				if(precent==100){
					isDownloading=false;
					myHandler.sendEmptyMessage(9001);
				}
				
			}else{ 
				ZwyNotificationsManager.showDownLoadNotification(this,com.galnelix.carwash.R.drawable.logo_icon,
			   download_name, precent); 
				if(precent==100){
			     myHandler.sendEmptyMessage(2000); 
			      isDownloading = false; 
			}else if(precent==-1){
				myHandler.sendEmptyMessage(3000);
				ZwyNotificationsManager.closeNotification(this, ZwyNotificationsManager.DOWNLOAD_FLAG); 
			}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}	 
	@Override
	public void onError(String msg) {
		try{
			isDownloading=false;	
			// A failed automatic download deletes the partial file so that a later install prompt
			// does not find it; a manual failure closes the notification and posts the failure
			// toast instead.
			if(auto_download_flag){
				String apk_path=download_path+download_name;
    			File apkFile=new File(apk_path);
    			//安装包损坏了 。删除
    			if(apkFile.exists()){
    				apkFile.delete();
    			}
			}else{
				ZwyNotificationsManager.closeNotification(this, ZwyNotificationsManager.DOWNLOAD_FLAG); 
				myHandler.sendEmptyMessage(3000);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	@Override
	public void onLocationChanged(AMapLocation aLocation) {
		try{
		// The address is the city, district and floor joined with no separators.
		newAddress = aLocation.getCity()+""+aLocation.getDistrict()+""+ aLocation.getFloor();// 地址		
		lat =aLocation.getLatitude();// 纬度
		lng =aLocation.getLongitude();// 经度		
		city = aLocation.getCity();			
		citycode = aLocation.getCityCode();
		ZwyLog.i("test", "CommonUpdateService_city="+city);
		ZwyLog.i("test", "CommonUpdateService_newAddress="+newAddress);
		ZwyLog.i("test", "CommonUpdateService_lat="+lat);
		ZwyLog.i("test", "CommonUpdateService_lng="+lng);
		ZwyLog.i("test", "CommonUpdateService_citycode="+citycode);
		
		ZwyLog.i("test", "CommonUpdateService_onLocation_flag="+onLocation_flag);
		//把这些数据保存到StringDataManager中
		StringDataManager.getInstance().setCityCode(citycode);
		StringDataManager.getInstance().setCity(city);
		StringDataManager.getInstance().setLat(lat);
		StringDataManager.getInstance().setLng(lng);
		StringDataManager.getInstance().setAddress(newAddress);
		
		//更新数据
		Intent intent = new Intent();
		intent.setAction("HOMEPAGE_LOCATION_ACTICON");
		intent.putExtra("city", city);
		intent.putExtra("lat", String.valueOf(lat));
		intent.putExtra("lng", String.valueOf(lng));
		intent.putExtra("newAddress", newAddress);
		intent.putExtra("citycode", citycode);
		sendBroadcast(intent);				
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	
	@Override
	public void onConectOver(NetDataDecode data, int type) {
		try {
			// Any exception thrown by the load check is caught and printed.
			data.isLoadOk();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
}
