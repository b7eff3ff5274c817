/*
 * Runs the car-wash booking screen for one store, whose id, name, address and coordinates arrive
 * as intent extras. On creation it loads the store's details, and a ServiceTimeManager loads its
 * time slots and broadcasts when they are ready; onResume loads the user's bound cars into a wheel
 * picker. Picking a slot builds from_time/to_time and queries how many bookings it already has,
 * and the book button is enabled only once a plate and a from_time exist. A successful booking
 * swaps the form for a success panel, after an optional chain of campaign queries (seven-day half
 * price, then PICC membership) that fills a price breakdown. All server replies return through
 * onConectOver, dispatched by request code, and each reply closes the waiting dialog first.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.carwash.newFrame.MainActivityNew;
import com.galnelix.carwash.wxapi.WeichatShareManager;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.data.StringDataManager;
import com.galnelix.data.ZwyPreferenceManager;
import com.galnelix.decode.DateFormatManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.LocationManager;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.ServiceTimeManager;
import com.galnelix.decode.TimeSelectManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.decode.WashCarNotificationManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.sina.SinaShareActivity;
import com.galnelix.utils.UpdateState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * 预约
 * 
 */
public class BespeakActivity extends SinaShareActivity implements TimeSelectManager.onTimeSelectListener
{
    /**
     * Anchor view for the share popup, which is shown at its bottom edge.
     */
    private View sc_layout;
    TextView store_name_text;
    TextView day_text;
    /**
     * time_text shows the chosen slot on the booking form; time_text1 shows the booked range on
     * the success panel.
     */
    TextView time_text,time_text1;
    View time_select_view;
    WheelView car_wheel_view;
    CarAdapter adapter;
    Button bespeak_button;

    /**
     * Reminder switch on the success panel; showBespeakDialog resets it according to how far away
     * the booked start time is.
     */
    CheckBox notifacation_checkbox;
    View notification_view;

    // 预约成功界面
    View bespeak_view;
    /**
     * Success panel; its visibility is always set opposite to bespeak_view.
     */
    View bespeak_ok_view;
    TextView store_name_text1;
    TextView plate_number_text1;
    TextView add_car_text;
    Button location_button;
    Button share_button;
    TextView save_price_text;
    View save_price_view;
    /**
     * Rows of the price breakdown; each stays hidden unless a campaign result or a price
     * calculation reveals it.
     */
    private LinearLayout wahshcar_original, seven_half, picc_preference, reservation, washcar_actual;
    
    private TextView wahshcar_original_price,seven_half_price, picc_preference_price, reservation_price,washcar_actual_price;

    /**
     * Filled from the BIND_CARLIST reply; the wheel's current item is an index into this list.
     */
    List<CommonDataInfo> carList = new ArrayList<CommonDataInfo>();

    /**
     * Latest BESPEAK reply, kept so the campaign follow-ups can still pass it to showBespeakDialog
     * after their own requests return.
     */
    CommonDataInfo bespeakDataInfo = new CommonDataInfo();

    TimeSelectManager timeSelectManager;
    EmptyInfoManager infoManager;
    TextView time_info_text,time_info_count_text;
    /**
     * 归属门店ID
     */
    String store_id;
    String store_name;
    /**
     * Start as intent extras and are overwritten by the STORE_DETAIL reply if it succeeds.
     */
    String lat, lng, address;
    /**
     * Set only by checkCount as the selected date plus a space plus the slot's start_time (to_time
     * uses end_time); refreshButton needs from_time to be non-empty.
     */
    String from_time;
    String to_time;
    String bespeak_reward;//预约奖励金金额

    /**
     * Per-category store prices from STORE_DETAIL; a value of exactly "0.00" makes bespeak()
     * refuse a car of that category.
     */
    String standard;
    String suv;
    String seven;
    /**
     * Prices from the BESPEAK reply, kept as strings and parsed with Float.parseFloat where the
     * discounts are computed.
     */
    String total_price;
    String actual_price;
    String plate_number;
    String car_id;
    /**
     * Currently selected slot; the code reads its "text", "start_time" and "end_time" keys.
     */
    CommonDataInfo timeInfo;
    
    String sevenday_active;//预约送洗车配置开关
    String isPiccMember;//是否是人保用户
    /**
     * Set from the ORDE_HAS_SEVENDAT_SERVICE reply; "1" means a half-price card within seven days
     * exists, "0" means none.
     */
    String has;//车主是否有7天内半价卡

    /**
     * Pool limited to one stream; spMap maps the key 1 to the sample loaded from R.raw.all_music.
     */
    private SoundPool sp;
    private HashMap<Integer, Integer> spMap;
    boolean sound_flag = true;

    /**
     * Forces initData to request the car list even while an earlier request is still marked as
     * loading; set again before opening AddCarActivity.
     */
    boolean isNeedrefreshCarList = true;


    /**
     * Set by initBespeak's branches; when both are true, later BESPEAK replies go straight to the
     * success panel without further campaign queries.
     */
    private boolean sevenDayActiveFlag = false;//预约送洗车活动开关
    private boolean piccActiveFlag = false;//人保用户活动开关

    WeichatShareManager weichatShareManager;
    
    private PopupWindow popupWindow_one;
    
    /**
     * Whether the selected slot is today; when false, checkCount adds one day to the date it
     * sends.
     */
    boolean isToday = true;
    
    private View cover_view;
    
    /**
     * Date part only; the time part comes from the slot.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    
    /**
     * True while a car-list request is in flight, cleared when its reply arrives.
     */
    boolean isLoading = false;
    
    List<CommonDataInfo> timeList;
    
    /**
     * Loads the store's slots and announces completion with the TIME_REFRESH_ACTION broadcast that
     * receiver handles.
     */
    ServiceTimeManager timeManager;

	private TextView tv_locus;
	
	/**
	 * Store level, replaced by STORE_DETAIL; only "2" or "3" lets initBespeak run campaign
	 * queries.
	 */
	String level="1";

    /**
     * Booking count for the selected slot from BESPEAK_COUNT; "0" until the first reply.
     */
    String count="0";
    
    /**
     * Category of the car chosen at booking time: "standard", "suv" or "seven" are checked against
     * store prices.
     */
    String cate="";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weichatShareManager = new WeichatShareManager(this);
        sound_flag = ZwyPreferenceManager.getSoundFlag();
        store_name = getIntent().getStringExtra("store_name");
        address= getIntent().getStringExtra("address");
        store_id = getIntent().getStringExtra("store_id");
        lat= getIntent().getStringExtra("lat");
        lng= getIntent().getStringExtra("lng");

        setContentView(R.layout.bespeak_view);

        // One simultaneous stream is enough because each wheel change stops the previous click
        // before playing it again.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        spMap = new HashMap<Integer, Integer>();
        spMap.put(1, sp.load(this, R.raw.all_music, 1));
        
        IntentFilter filter=new IntentFilter(ServiceTimeManager.TIME_REFRESH_ACTION);
        registerReceiver(receiver, filter);
        
        timeManager=new ServiceTimeManager();
        timeManager.loadData(store_id);
        // timeInfo is still null here, so this shows the "tap to choose a time" prompt with the
        // day label hidden.
        refreshTimeText(timeManager.isToday());

        //获取门店信息
        getWashCarInfo();
        // Registers this activity with the app's context keeper.
        ZwyContextKeeper.addActivity(this); 
    }
    
    /**
     * Posts store_id to the store-detail endpoint; the reply is handled in onConectOver under
     * STORE_DETAIL.
     */
    private void getWashCarInfo(){
        String url = ZwyDefine.getUrl(ZwyDefine.STORE_DETAIL);
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("store_id", store_id);
        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.STORE_DETAIL, this);
    }

    
    /**
     * On each slot refresh, the first slot becomes the default selection and its booking count is
     * queried without a progress dialog; an empty list triggers another load, so the next
     * broadcast tries again.
     */
    BroadcastReceiver receiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
        	// Closes the dialog that loadTime may have shown while waiting for slots.
        	ProgressDialogManager.cancelWaiteDialog();
        	timeList=timeManager.getTimeList();
        	if(timeList!=null&&timeList.size()>0){
            	timeInfo=timeList.get(0);
    			refreshTimeText(timeManager.isToday());
    			checkCount(false);
        	} else{
        		timeManager.loadData(store_id);
        		refreshTimeText(timeManager.isToday());
        	}
		}
	};
    
    /**
     * With no slot selected, the day label and slot info are hidden and the prompt text is shown;
     * otherwise isToday is stored and picks the today/tomorrow label.
     */
    private void refreshTimeText(boolean isToday){
    	if(timeInfo==null){
    		day_text.setVisibility(View.GONE);
    		time_text.setText("点击选择时间");
			time_info_view.setVisibility(View.GONE);
    	} else{
    		this.isToday=isToday;
			if(this.isToday){
				day_text.setText("今天");
			} else{
				day_text.setText("明天");
			}
			day_text.setVisibility(View.VISIBLE);
    		// The slot's "text" fills both the summary line and the detail line, next to the last
    		// known count.
    		String time_info=timeInfo.getString("text");
    		time_info_text.setText(time_info);
			time_info_view.setVisibility(View.VISIBLE);
    		time_text.setText(time_info);
    		time_info_count_text.setText(count);
    	}
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

      
    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        ZwyCommon.hideInputMethod(this);
        int id = v.getId();
        switch(id){
            case R.id.title_left_text:
                finish();
                break;
            case R.id.location_button:
                // Coordinates are parsed from strings; if LocationManager.location returns null,
                // LocationActivity is opened with the store coordinates instead. Any exception,
                // such as a NumberFormatException or a NullPointerException from missing
                // coordinates, is swallowed, so the tap then does nothing.
                try {
                    Intent i = LocationManager.location(address, Double.parseDouble(lat), Double.parseDouble(lng));
                    if ( i == null) {
                        i = new Intent();
                        i.setClass(this, LocationActivity.class);
                        i.putExtra("to_lat", Double.parseDouble(lat));
                        i.putExtra("to_lng", Double.parseDouble(lng));
                    }
                    startActivity(i);
                } catch (Exception e) {
                }
                break;
            case R.id.share_button:
                showPopupWindow(sc_layout);
                break;
            case R.id.bespeak_button:
                bespeak();
                break;
            // With no slots loaded yet, the tap only starts a load; otherwise one
            // TimeSelectManager is created lazily and reused, and it reports back through
            // onTimeSelected.
            case R.id.time_select_view:
            	if(timeManager.getAllTimeList().size()<=0){
            		loadTime();
            	} else{
            		if(timeSelectManager==null){
            			timeSelectManager=new TimeSelectManager(this, timeManager, this);
            		}
            		timeSelectManager.show();
            	}
                break;
            case R.id.add_car_text:
                // Set before leaving so onResume refetches the list even if a previous request has
                // not returned.
                isNeedrefreshCarList = true;
                Intent intent = new Intent();
                intent.setClass(this, AddCarActivity.class);
                startActivity(intent);
                break;
            case R.id.refresh_image:
                initData();
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the follow-up after a successful booking from two config switches and the store
     * level. With level 2 or 3: both switches "1" clears both flags and checks the seven-day
     * service; only the seven-day switch set marks piccActiveFlag and checks the seven-day
     * service; only the PICC switch set marks sevenDayActiveFlag and checks PICC membership. For
     * any other level, or with both switches off, the success panel is shown at once.
     */
    private void initBespeak(CommonDataInfo dataInfo){
        SharedPreferences preferences = getSharedPreferences("config", MODE_PRIVATE);
        String sevenday_active=preferences.getString("sevenday_active","0");
        String picc_active_1=preferences.getString("picc_active_1","0");
        ZwyLog.i("test", "sevenday_active="+sevenday_active);
        ZwyLog.i("test", "picc_active_1="+picc_active_1);
    	// At least one of the two config switches must be "1" for the campaign queries to run. A
    	// missing key reads as "0".
    	if((sevenday_active!=null&&!TextUtils.isEmpty(sevenday_active)&&sevenday_active.equals("1"))||(picc_active_1!=null&&!TextUtils.isEmpty(picc_active_1)&&picc_active_1.equals("1"))){//预约送洗车服务开关 开启 
    		// A null or empty level counts as "other" and goes straight to the success panel.
    		if((level!=null&&!TextUtils.isEmpty(level)&&(level.equals("2")||level.equals("3")))){//门店等级为2或3
    			if(sevenday_active!=null&&!TextUtils.isEmpty(sevenday_active)&&sevenday_active.equals("1")){//预约送洗车服务开关
    				// Both flags false here means isHasSevendayService may still go on to query
    				// PICC membership when no half-price card exists.
    				if(picc_active_1!=null&&!TextUtils.isEmpty(picc_active_1)&&picc_active_1.equals("1")){
    					sevenDayActiveFlag=false;
						piccActiveFlag=false;
    					ZwyLog.i("test", "hasSevendayService_else");
    					hasSevendayService();
    				}else {
						// piccActiveFlag true stops isHasSevendayService from going on to the PICC
						// query.
						piccActiveFlag=true;
						hasSevendayService();
						ZwyLog.i("test", "hasSevendayService");
					}
    			
    			} else{//无预约送洗车服务
    				// Only the PICC query runs on this path.
    				sevenDayActiveFlag=true;
    				ZwyLog.i("test", "isPiccMember");
    				isPiccMember();
    			}
    		} else {
				ZwyLog.i("test", "else");
    			//其他门店等级
    			showBespeakDialog(dataInfo);
    		}
    	} else {
    		showBespeakDialog(dataInfo);
    	}
    }
    
    /**
     * Guarded so a repeated tap does not start a second load; the waiting dialog is closed by
     * receiver when the slots arrive.
     */
    private void loadTime(){
    	if(timeManager.getAllTimeList().size()<=0){
    		ProgressDialogManager.showWaiteDialog(this, "加载时间段，请稍后~");
    		timeManager.loadData(store_id);
    	}
    }

    @Override
    public void initTitle() {
        // Title "预约" with this activity as click handler; HideImageView(1) is applied to the title
        // bar.
        new TitleManager(this, "预约", this).HideImageView(1);
    }

    @Override
    public void initView() {
    	cover_view=findViewById(R.id.cover_view);
    	sc_layout = findViewById(R.id.sc_layout);
        store_name_text = (TextView) findViewById(R.id.store_name_text);
        store_name_text.setText(store_name);
        day_text=(TextView) findViewById(R.id.day_text);
        time_text=(TextView) findViewById(R.id.time_text);
        time_info_text=(TextView) findViewById(R.id.time_info_text);
        time_info_count_text=(TextView) findViewById(R.id.time_info_count_text);
        time_info_view=findViewById(R.id.time_info_view);
        time_select_view=findViewById(R.id.time_select_view);
        time_select_view.setOnClickListener(this);
        bespeak_button = (Button) findViewById(R.id.bespeak_button);
        bespeak_button.setOnClickListener(this);

        // The wheel draws the adapter's items, with black text for the centre item and light grey
        // for the rest, and all three shadow colours transparent.
        car_wheel_view = (WheelView) findViewById(R.id.car_wheel_view);
        adapter = new CarAdapter(this);
        adapter.setTextColor(getResources().getColor(R.color.color_black));
        adapter.setUnSelectTextColor(getResources().getColor(R.color.color_light_grey));
        car_wheel_view.setWheelBackground(R.drawable.test2);
        car_wheel_view.setWheelForeground(R.drawable.wheel_val_holo);
        car_wheel_view.setShadowColor(getResources().getColor(R.color.transparent),getResources().getColor(R.color.transparent),getResources().getColor(R.color.transparent));
        car_wheel_view.setViewAdapter(adapter);
        car_wheel_view.setCurrentItem(0);
        // Ending a scroll stops the click sound when sound is enabled.
        car_wheel_view.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {

                if (sound_flag) {
                    stopSound(1);
                }
            }
        });
        // Each item change restarts the click sound, and the wheel is redrawn so the selected and
        // unselected text colours follow the new centre item.
        car_wheel_view.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (sound_flag) {
                    stopSound(1);
                    playSounds(1, 0);
                }
                car_wheel_view.invalidateWheel(true);
            }
        });
        

        // 预约成功界面
        bespeak_view = findViewById(R.id.bespeak_view);
        bespeak_ok_view = findViewById(R.id.bespeak_ok_view);
        
        // The booking form starts visible and the success panel hidden.
        bespeak_view.setVisibility(View.VISIBLE);
        bespeak_ok_view.setVisibility(View.GONE);
        
        store_name_text1 = (TextView) bespeak_ok_view.findViewById(R.id.store_name_text1);
        plate_number_text1 = (TextView) bespeak_ok_view.findViewById(R.id.plate_number_text1);
        time_text1 = (TextView) bespeak_ok_view.findViewById(R.id.time_text1);
        tv_locus=(TextView) bespeak_ok_view.findViewById(R.id.tv_locus);
        notifacation_checkbox = (CheckBox) bespeak_ok_view.findViewById(R.id.notification_checkbox1);
        //默认是打开通知开关的
        notifacation_checkbox.setChecked(true);
        // The reminder hint stays hidden until showBespeakDialog finds the start time far enough
        // away.
        notification_view = bespeak_ok_view.findViewById(R.id.notification_view);
        notification_view.setVisibility(View.GONE);
        store_name_text1.setText(store_name);
        location_button = (Button) bespeak_ok_view.findViewById(R.id.location_button);
        location_button.setOnClickListener(this);

        share_button = (Button) findViewById(R.id.share_button);
        share_button.setOnClickListener(this);

        add_car_text = (TextView) findViewById(R.id.add_car_text);
        add_car_text.setOnClickListener(this);

        wahshcar_original = (LinearLayout) findViewById(R.id.wahshcar_original);
        picc_preference = (LinearLayout) findViewById(R.id.picc_preference);
        seven_half = (LinearLayout) findViewById(R.id.seven_half);
        reservation = (LinearLayout) findViewById(R.id.reservation);
        washcar_actual = (LinearLayout) findViewById(R.id.washcar_actual);
        
        wahshcar_original_price = (TextView) findViewById(R.id.wahshcar_original_price);
        picc_preference_price = (TextView) findViewById(R.id.picc_preference_price);
        seven_half_price = (TextView) findViewById(R.id.seven_half_price);
        reservation_price = (TextView) findViewById(R.id.reservation_price);
        washcar_actual_price = (TextView) findViewById(R.id.washcar_actual_price);
        
        save_price_view = findViewById(R.id.save_price_view);
        save_price_text = (TextView) findViewById(R.id.save_price_text);
        // Shows the loading state; it is ended when the car-list reply arrives.
        infoManager=new EmptyInfoManager(BespeakActivity.this, this);
        infoManager.start();
        refreshButton();
    }


    /**
     * Plays at the media stream's current relative volume, e.g. volume 5 of max 15 gives 0.333 on
     * both channels; number is passed as SoundPool's loop count, so 0 plays once.
     */
    public void playSounds(int sound, int number) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        final float volumnRatio = volumnCurrent / audioMaxVolumn;
        sp.play(spMap.get(sound), volumnRatio, volumnRatio, 1, number, 1);
    }

    public void stopSound(int sound) {
        sp.stop(spMap.get(sound));
    }

    /**
     * Builds from_time and to_time from the selected date and slot, e.g. a slot starting 09:00 and
     * ending 10:00 yields the date followed by " 09:00" and " 10:00", then posts them with
     * store_id. timeInfo must already be set, since its fields are read without a null check.
     */
    private void checkCount(boolean showProgress) {
    	Calendar calendar=Calendar.getInstance();
    	if(showProgress){
    		ProgressDialogManager.showWaiteDialog(this, "正在查询预约人数，请稍候~");
    	}
    	String url=ZwyDefine.getUrl(ZwyDefine.BESPEAK_COUNT);
		HashMap<String, Object> dataMap=new HashMap<String, Object>();
		dataMap.put("store_id", store_id);
    	// Calendar.add rolls over month and year ends, so "tomorrow" is always a valid date.
    	if(!isToday){
    		calendar.add(Calendar.DATE, 1);
    	}
    	String time=dateFormat.format(calendar.getTime());
    	String start_time=timeInfo.getString("start_time");
    	String end_time=timeInfo.getString("end_time");
    	from_time=time+" "+start_time;
    	to_time=time+" "+end_time;
		dataMap.put("from_time", from_time);
    	dataMap.put("to_time", to_time);
    	NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BESPEAK_COUNT, this);
    }
    
    /**
     * Skips the request while one is in flight unless isNeedrefreshCarList forces it; the request
     * sends no parameters.
     */
    private void initData(){
    	if(!isLoading||isNeedrefreshCarList){
    		isLoading=true;
            NetDataDecode.loadDataPost(ZwyDefine.getUrl(ZwyDefine.BIND_CARLIST), null, ZwyDefine.BIND_CARLIST, this);
    	}
    }

    /**
     * Takes the car under the wheel's centre, refuses it if the store prices its category at
     * "0.00", then posts the booking. Any exception, such as an empty car list, sets plate_number
     * to "" but the request is still sent, with whatever car_id was kept before.
     */
    private void bespeak() {
        try{
            CommonDataInfo dataInfo=carList.get(car_wheel_view.getCurrentItem());
            String plate_number_item=dataInfo.getString("plate_number");
            String car_id_item=dataInfo.getString("car_id");
            cate=dataInfo.getString("cate");
            //若门店下是这一车型的价格为0.00，则不能再进行预约
            if(cate!=null){
                if(cate.equals("standard")){
                    if(standard!=null&&standard.equals("0.00")){
                        ZwyCommon.showToast("该店暂不支持轿车洗车");
                        return;
                    }
                }else if(cate.equals("suv")){
                    if(suv!=null&&suv.equals("0.00")){
                        ZwyCommon.showToast("该店暂不支持5座洗车");
                        return;
                    }
                }else if(cate.equals("seven")){
                    if(seven!=null&&seven.equals("0.00")){
                        ZwyCommon.showToast("该店暂不支持7座洗车");
                        return;
                    }
                }
            }

            plate_number=plate_number_item;
            car_id=car_id_item;
        }catch(Exception e){
            plate_number="";
        }

        // Closed in onConectOver when any reply arrives.
        ProgressDialogManager.showWaiteDialog(this, "正在预约，请稍后...");
        String url = ZwyDefine.getUrl(ZwyDefine.BESPEAK);

        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("plate_number", plate_number);
        dataMap.put("car_id", car_id);
        dataMap.put("source", "picc_app");
        dataMap.put("store_name", store_name);
        dataMap.put("store_id", store_id);
        dataMap.put("from_time", from_time);
        dataMap.put("to_time", to_time);
        dataMap.put("is_bespeak", "1");//车主是否预约过

        // is_bind is "1" when no car_id is known, and "0" otherwise.
        if (TextUtils.isEmpty(car_id)) {
            dataMap.put("is_bind", "1");
        }else{
            dataMap.put("is_bind", "0");
        }

        NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.BESPEAK, this);

    }
    
    /**
     * Asks whether this store runs the seven-day half-price service for the user; needSign is
     * "not" and only store_id is sent. The reply sets has and calls isHasSevendayService.
     */
    private void hasSevendayService(){
    	ProgressDialogManager.showWaiteDialog(this, "正在查询该店是否支持7天内半价活动和本次洗车时间距离上一次是否在7天之内，请稍后...");
		String url=ZwyDefine.getUrl(ZwyDefine.ORDE_HAS_SEVENDAT_SERVICE);
		
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("needSign", "not");
		dataMap.put("store_id", store_id);
		
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.ORDE_HAS_SEVENDAT_SERVICE, this);
	}
    
    /**
     * Acts on has: "0" with piccActiveFlag false goes on to the PICC query; "1" shows the original
     * price and a half-price discount row, e.g. total_price "30" gives "-15.0元"; any other value
     * shows the success panel unchanged.
     */
    private void isHasSevendayService(){
			//无7天内的半价卡,可以参加人保活动
    	if(has!=null&&!TextUtils.isEmpty(has)&&has.equals("0")&&!piccActiveFlag){
    		isPiccMember();
    		
    	}else if(has!=null&&!TextUtils.isEmpty(has)&&has.equals("1")){
    	    //存在7天内的半价卡,不可以参加人保活动
    		wahshcar_original.setVisibility(View.VISIBLE);
			seven_half.setVisibility(View.VISIBLE);
			try {
				float nowPric = Float.parseFloat(total_price);
				seven_half_price.setText("-"+nowPric/2+"元");
				showBespeakDialog(bespeakDataInfo);
			} catch (Exception e) {
				e.printStackTrace();
				wahshcar_original.setVisibility(View.GONE);
				seven_half.setVisibility(View.GONE);
				showBespeakDialog(bespeakDataInfo);
			}

			
    	}else{
    		showBespeakDialog(bespeakDataInfo);
    	}
    }
    
    
    /**
     * Asks whether the user is a PICC member; unlike the seven-day query it sends no store_id. The
     * reply sets isPiccMember and calls isPiccMemberJson.
     */
    private void isPiccMember(){
    	ProgressDialogManager.showWaiteDialog(this, "正在查询您是否为人保用户，请稍后...");
		String url=ZwyDefine.getUrl(ZwyDefine.ORDE_IS_PICC_MEMBER);
		
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("needSign", "not");
		
		NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.ORDE_IS_PICC_MEMBER, this);
	}
    
    /**
     * For a member ("1") shows the booking reward and a PICC discount of 8% of the remainder, e.g.
     * total 30 and reward 5 give (30 − 5) × 0.08 = 2.0, shown as "-2.0元". Both rows are made
     * visible only after both numbers parse, so a parse failure leaves them hidden; the success
     * panel appears either way.
     */
    private void isPiccMemberJson(){
    	/**
    	 * value = 1 人保用户
    	 */
    	if(isPiccMember!=null&&!TextUtils.isEmpty(isPiccMember)&&isPiccMember.equals("1")){
    		float reservationPrice=0;
    		float piccPrice=0;
			try {
				float totalPrice = Float.parseFloat(total_price);
				reservationPrice = Float.parseFloat(bespeak_reward);
				piccPrice = (float) ((totalPrice - reservationPrice) * 0.08);
				reservation.setVisibility(View.VISIBLE);
				reservation_price.setText("-"+reservationPrice+"元");
				picc_preference.setVisibility(View.VISIBLE);
				picc_preference_price.setText("-"+piccPrice+"元");
			} catch (Exception e) {
				e.printStackTrace();
			}
    		showBespeakDialog(bespeakDataInfo);

    	}else {
			showBespeakDialog(bespeakDataInfo);
		}

    }

    /**
     * Switches to the success panel and shows plate and time range. The start time drives the
     * reminder switch, and the reply's coupon and reward fields set the coupon line, share text
     * and first-booking dialog.
     */
    private void showBespeakDialog(CommonDataInfo dataInfo) {
        bespeak_view.setVisibility(View.GONE);
        bespeak_ok_view.setVisibility(View.VISIBLE);
        plate_number_text1.setText(plate_number);
        String end="";
        try {
            // to_time is re-parsed with dateFormat2 and reformatted with dateFormat4; on a parse
            // failure end stays "".
            end= DateFormatManager.dateFormat4.format(DateFormatManager.dateFormat2.parse(to_time).getTime());
        } catch (ParseException e2) {
            e2.printStackTrace();
        }
        // Drops the last three characters of from_time, e.g. a value ending in "09:00:00" would
        // show as "09:00"; from_time must be at least three characters long here.
        time_text1.setText(from_time.substring(0,from_time.length()-3)+"~"+end);
        try {
            // On a parse failure startTime keeps its previous value, which is 0 before any
            // booking.
            startTime = DateFormatManager.dateFormat2.parse(from_time).getTime();
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        // Unchecked before the new listener is attached, so this reset does not trigger it; the
        // setChecked(true) below does, which stores the start time and starts the notification
        // service.
        notifacation_checkbox.setChecked(false);
        notifacation_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking stores the start time only when the reminder can still fire, otherwise
                // 0; unchecking clears it and stops the service.
                if (isChecked) {
                    try {
                        //距离洗车开始不足31分钟时，就不去启动通知
                        if(startTime > System.currentTimeMillis() + 31 * 60 * 1000){
                            ZwyPreferenceManager.setStartTime(startTime);
                            notification_view.setVisibility(View.VISIBLE);
                        } else {
                            notification_view.setVisibility(View.GONE);
                            ZwyPreferenceManager.setStartTime(0);
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                        ZwyPreferenceManager.setStartTime(0);
                    }
                    WashCarNotificationManager.startNoticationService();
                } else {
                    ZwyPreferenceManager.setStartTime(0);
                    WashCarNotificationManager.stopNoticationService();
                }
            }
        });
        // 31 × 60 × 1000 = 1,860,000 ms, so a wash starting within 31 minutes gets the switch off
        // and no hint.
        if(startTime > System.currentTimeMillis() + 31 * 60 * 1000){
            notification_view.setVisibility(View.VISIBLE);
            notifacation_checkbox.setChecked(true);
        }else{
            notification_view.setVisibility(View.GONE);
            notifacation_checkbox.setChecked(false);
        }
        // With no reply data, the coupon line, share text and reward dialog are all left
        // untouched.
        if(dataInfo!=null){
            String coupon_info=dataInfo.getString("coupon_info");
            try {
            	// A non-empty coupon_info is shown and picked up in the share text along with the
            	// store name.
            	if(coupon_info != null && !coupon_info.equals("")){
	        		tv_locus.setVisibility(View.VISIBLE);;
	                tv_locus.setText(coupon_info);
	                
	                shareContent= "我通过“爱车坊APP”预约成功一次爱车养护服务，抢到"+store_name+"商户提供的爱车养护优惠劵1张，诚邀您一起来体验";
            	}else{
            		tv_locus.setVisibility(View.GONE);;
                    shareContent= "我通过“爱车坊APP”预约成功一次爱车养护服务，诚邀您一起来体验";
            	}
			} catch (Exception e) {
				tv_locus.setVisibility(View.GONE);;
	            shareContent= "我通过“爱车坊APP”预约成功一次爱车养护服务，诚邀您一起来体验";
			}

            // A missing or non-numeric reward parses to 0 in effect, so the reward dialog appears
            // only for a positive amount.
            String first_bespeak_reward=dataInfo.getString("first_bespeak_reward");
            
            float rewargd=0;
            try {
				rewargd = Float.parseFloat(first_bespeak_reward);
			} catch (Exception e) {
			}
            
            if(!TextUtils.isEmpty(first_bespeak_reward)&&rewargd>0){
            	showRewardDialog("恭喜您，首次预约获得奖励"+first_bespeak_reward+"元！\n可用于支付洗车费用哦");
            }
            // With both flags set, only the booking-reward row is added; no other discount row is
            // touched here.
            if(sevenDayActiveFlag&&piccActiveFlag){
            	float reservationPrice=0;
				try {
					reservationPrice = Float.parseFloat(bespeak_reward);
					reservation.setVisibility(View.VISIBLE);
					reservation_price.setText("-"+reservationPrice+"元");
				} catch (Exception e) {
					e.printStackTrace();
				}
            	
            }
        }
        
        ZwyCommon.showToast("预约成功，请准时前往");

    }
    
    /**
     * Single-button notice: cancel_text is relabelled as the confirm button and sure_text hidden.
     * Marking first_charge_reward as "1" in userDataManager happens only when the dialog is
     * actually shown.
     */
    private void showRewardDialog(String content){
		if(!isFinishing()){
			final Dialog bindEmailDialog = new Dialog(this,R.style.selectorDialog);
			bindEmailDialog.setContentView(R.layout.normal_dialog_view);
			
			TextView title=(TextView) bindEmailDialog.findViewById(R.id.dialog_title);
			TextView dialog_message=(TextView) bindEmailDialog.findViewById(R.id.dialog_message);
			TextView cancel_text=(TextView) bindEmailDialog.findViewById(R.id.cancel_text);
			final TextView sure_text=(TextView) bindEmailDialog.findViewById(R.id.sure_text);
			title.setText("提示");
			dialog_message.setText(content);
			cancel_text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					bindEmailDialog.dismiss();
				}
			});
			cancel_text.setText("确定");
			sure_text.setVisibility(View.GONE);
			if(!isFinishing()){
				userDataManager.put("first_charge_reward", "1");
				userDataManager.save();
				bindEmailDialog.show();
				
			}
		}
	}

    @Override
    public void onConectOver(NetDataDecode decode, int requestCode) {
        ProgressDialogManager.cancelWaiteDialog();

        // A separate if from the chain below; after it, refreshButton can enable booking because
        // checkCount has already set from_time.
        if (requestCode==ZwyDefine.BESPEAK_COUNT) {
			if(decode.isLoadOk()){
				count=decode.getDataInfo().getString("number");
				time_info_count_text.setText(count);
			}else{
				ZwyCommon.showToast(decode.getMessage());
			}
			refreshButton();
		}
        // Clears both loading flags before anything else, so a failed reply still lets the next
        // resume retry.
        if (requestCode == ZwyDefine.BIND_CARLIST) {
        	isLoading=false;
            isNeedrefreshCarList = false;
            infoManager.end();
            if (decode.isLoadOk()) {
                infoManager.showView(false, "", false);
                carList.clear();

                List<CommonDataInfo> dataList = decode.getList();
                carList.addAll(dataList);

                adapter.updateListView(carList);
                // The first car becomes the default plate and car_id, matching the wheel being
                // reset to item 0 in refreshEmptyView.
                if (carList.size() > 0) {
                    CommonDataInfo dataInfo=carList.get(0);
                    String plate_number_item=dataInfo.getString("plate_number");
                    String car_id_item=dataInfo.getString("car_id");
                    plate_number=plate_number_item;
                     car_id=car_id_item;
                }
            } else {
                ZwyCommon.showToast(decode.getMessage());
            }

            refreshEmptyView(decode);
            refreshButton();

        } else if (requestCode == ZwyDefine.BESPEAK) {
            // Fills the original and actual price labels and marks isBespeak so that finish()
            // opens the main screen; then shows the success panel directly or runs initBespeak's
            // campaign checks.
            if (decode.isLoadOk()) {
                bespeakDataInfo = decode.getDataInfo();
                total_price = bespeakDataInfo.getString("total_price");
                actual_price = bespeakDataInfo.getString("actual_price");
                wahshcar_original_price.setText(total_price +"元");
                washcar_actual_price.setText(actual_price+"元");
                //更新预约洗车成功了
                isBespeak = true;
                ZwyLog.i("test", "sevenDayActiveFlag="+sevenDayActiveFlag);
                ZwyLog.i("test", "piccActiveFlag="+piccActiveFlag);

                if(sevenDayActiveFlag&&piccActiveFlag){
                	 showBespeakDialog(decode.getDataInfo());
            	}else{
            		initBespeak(decode.getDataInfo());
                    ZwyLog.i("test", "(!sevenDayActiveFlag || !piccActiveFlag)="+(!sevenDayActiveFlag||!piccActiveFlag));
            	}
                UpdateState.carWash_oppinment = true;

            }else if("420".equals(decode.getResultCode())){
                showDialog(decode.getMessage());
            }else{
                ZwyCommon.showToast(decode.getMessage());
            }

        } else if (requestCode == ZwyDefine.STORE_DETAIL) {
            // On a failed reply nothing changes, and the intent's location values and the default
            // level stay in use.
            if (decode.isLoadOk()) {
                CommonDataInfo storeInfo=decode.getDataInfo();
                lng=storeInfo.getString("lng");
                lat=storeInfo.getString("lat");
                address=storeInfo.getString("address");
                standard=storeInfo.getString("standard");
                suv=storeInfo.getString("suv");
                seven=storeInfo.getString("seven");
                sevenday_active=storeInfo.getString("sevenday_active");
                bespeak_reward=storeInfo.getString("bespeak_reward");
                level=storeInfo.getString("level");
            }
        }else if(requestCode==ZwyDefine.ORDE_HAS_SEVENDAT_SERVICE){
    		// Only a successful reply continues the chain; on failure neither the discount rows
    		// nor the success panel are changed here.
    		if(decode.isLoadOk()){
    			//value = 1 有7天内半价享受
    			//value = 0 无7天内半价享受
    			has=decode.getDataInfo().getString("has");
    			isHasSevendayService();
    			
    		}
    		
    	} else if(requestCode==ZwyDefine.ORDE_IS_PICC_MEMBER){
    		if(decode.isLoadOk()){
    			isPiccMember=decode.getDataInfo().getString("isPiccMember");
    			isPiccMemberJson();
    		}
    		
    	}
    }

    /**
     * Two-button dialog: cancel only dismisses, and "我的预约" dismisses and opens
     * MyBespeakCarActivity.
     */
    private void showDialog(String message){

        final Dialog pointDialog=new Dialog(this, R.style.selectorDialog);
        pointDialog.setContentView(R.layout.normal_dialog_view);

        TextView title=(TextView) pointDialog.findViewById(R.id.dialog_title);
        TextView dialog_message=(TextView) pointDialog.findViewById(R.id.dialog_message);
        TextView cancel_text=(TextView) pointDialog.findViewById(R.id.cancel_text);
        final TextView sure_text=(TextView) pointDialog.findViewById(R.id.sure_text);
        title.setText("提示");
        dialog_message.setText(message);

        cancel_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	pointDialog.dismiss();
            }
        });
        sure_text.setText("我的预约");
        sure_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	pointDialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(BespeakActivity.this, MyBespeakCarActivity.class);
                startActivity(intent);

            }
        });

        pointDialog.show();
    }

    /**
     * An empty list shows either a no-car message (reply ok) or a connection-failure message
     * (reply failed), the latter with the third argument true; a non-empty list hides the message
     * and resets the wheel to its first car.
     */
    private void refreshEmptyView(NetDataDecode decode) {
    	if (carList.size() == 0) {
            if (decode.isLoadOk()) {
                infoManager.showView(true, "您还没有添加爱车哦", false);
            } else {
                infoManager.showView(true, "连接服务器失败！", true);
            }
        } else {
        	infoManager.showView(false, null, false);
            car_wheel_view.setCurrentItem(0);
            car_wheel_view.invalidateWheel(true);
        }
    }
    
    /**
     * Booking needs both a plate and a built from_time; either one empty disables the button.
     */
    private void refreshButton(){
    	if(TextUtils.isEmpty(plate_number)||TextUtils.isEmpty(from_time)){
        	bespeak_button.setEnabled(false);
        } else{
        	bespeak_button.setEnabled(true);
        }
    }

    /**
     * Wheel adapter over its own copy of the car list; text is the plate number and the icon is
     * the car's "img" URL.
     */
    private class CarAdapter extends AbstractWheelTextAdapter {
        private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();

        protected CarAdapter(Context context) {
            super(context, R.layout.bespeak_car_item_view, NO_RESOURCE);
            setItemTextResource(R.id.model_text);
        }

        /**
         * Replaces the contents; a null list leaves the adapter empty.
         */
        public void updateListView(List<CommonDataInfo> list) {
            this.list.clear();
            if (list != null) {
                this.list.addAll(list);
            }
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent,int current_index) {
            Holder holder = new Holder();
            View item=super.getItem(index, cachedView, parent, current_index);
            holder.model_text = (TextView) item.findViewById(R.id.model_text);
            holder.car_icon = (ImageView) item.findViewById(R.id.car_icon);
            item.setTag(holder);

            String img = list.get(index).getString("img");
            if(TextUtils.isEmpty(img)){
                holder.car_icon.setImageResource(R.drawable.car_icon);
            } else{
                ImageLoaderManager.getInstance().displayImage(img, holder.car_icon,ImageLoaderManager.getInstance().getDiaDisplayImageOptions(), listener, null);
            }
            return item;
        }

        @Override
        public int getItemsCount() {
            return list.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            String plate_number_item=list.get(index).getString("plate_number");
            return plate_number_item;
        }

        class Holder {
            TextView model_text;
            ImageView car_icon;
        }

        /**
         * Loading callbacks are required by displayImage but take no action.
         */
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
    }
    /**
     * Row holding the slot detail and its booking count; refreshTimeText toggles it.
     */
    View time_info_view;

    /**
     * Booked start time in epoch milliseconds; 0 until showBespeakDialog parses from_time.
     */
    long startTime = 0;

    /**
     * Set by showBespeakDialog and used as title and text by all three share targets.
     */
    private String shareContent;
	/**
	 * Set by a successful BESPEAK reply; it makes finish() open MainActivityNew.
	 */
	boolean isBespeak=false;
    
    @Override
    public void onTimeSelected(boolean isToday, CommonDataInfo time) {
    	if(time!=null){
    		this.timeInfo=time;
    	}
    	refreshTimeText(isToday);
		checkCount(true);
    }
    
    @Override
    public void finish() {
    	super.finish();
    	if(isBespeak){
    		startActivity(new Intent(this,MainActivityNew.class));
    	}
    	
    }
    

    /**
     * Shows the share sheet 80dp tall at the bottom of the anchor, with cover_view dimming the
     * screen until the sheet is dismissed.
     */
    private void showPopupWindow(View relativeLayout) {
		cover_view.setVisibility(View.VISIBLE);
        // 加载弹出菜单的布局文件
        View contentView = LayoutInflater.from(this).inflate(R.layout.share, null);
        contentView.findViewById(R.id.tv_wxcircle).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow_one.dismiss();
               // The last argument picks the target, true here and false for the chat share below;
               // both share the same page with shareContent.
               weichatShareManager.shareWebPage("http://www.carwash.example/share/", shareContent, shareContent, true);
            }
        });
        contentView.findViewById(R.id.tv_wechat).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow_one.dismiss();
               weichatShareManager.shareWebPage("http://www.carwash.example/share/", "爱车坊", shareContent, false);
            }
        });

        contentView.findViewById(R.id.tv_sina).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow_one.dismiss();
                // The share link is appended directly to shareContent for the Weibo share, with
                // the bundled logo image.
                shareTextAndImage(shareContent+"http://www.carwash.example/share/", R.drawable.share_logo_icon);
            }
        });
        popupWindow_one = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, StringDataManager.dp2px(this, 80));
        // 返回键关闭弹窗
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    popupWindow_one.dismiss();
                    return true;
                }
                return false;
            }
        });
        popupWindow_one.setBackgroundDrawable(getResources().getDrawable(R.drawable.test2));
        popupWindow_one.setFocusable(true);
        // 点击其他地方消失
        popupWindow_one.setOutsideTouchable(true);
        // Dismissal by any route hides cover_view again.
        popupWindow_one.setOnDismissListener(new poponDismissListener());
        popupWindow_one.showAtLocation(relativeLayout, Gravity.BOTTOM, 0, 0);
    }
    
    /**
     * Single place that undoes the dimming set in showPopupWindow.
     */
    class poponDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
			cover_view.setVisibility(View.GONE);
        }

    }

}
