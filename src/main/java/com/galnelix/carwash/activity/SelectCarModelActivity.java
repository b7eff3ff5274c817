/*
 * Shows a letter-indexed list of car brands to a logged-in user, opens a brand's sub-models in an
 * overlay panel, and reports the chosen brand_id and brand by broadcast and by starting
 * AddCarActivity. When the local SQLite table brand holds rows, they are read on a worker thread
 * and passed to the UI through jsonR and a Handler message. A network request for CAR_LIST
 * follows; its result in onConectOver replaces the list and is written back to brand and
 * brand_child on another worker thread. dataList feeds both Adapter and keyMap, and SideBar
 * touches use keyMap to jump to a letter. initView must have created the views and infoManager
 * before initData runs, since the loaders and callbacks use them unchecked.
 */
package com.galnelix.carwash.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.galnelix.db.DBManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.ImageLoaderManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;
import com.galnelix.view.SideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择品牌
 */

public class SelectCarModelActivity extends SuperActivity
{
	/**
	 * Action of the broadcast sent by selectCarModel, carrying brand_id and brand extras.
	 */
	public final static String SELECT_CAR_MODEL_ACTION = "select_car_model_action";
	Adapter adapter;
	ListView list;
	EmptyInfoManager infoManager;

	ListView child_list;
	View child_empty_view;
	View child_view;
	ChildAdaper childAdaper;
	private SideBar sideBar;
	private TextView dialog;
	private DBManager dbm;

	/**
	 * Brands currently shown, in display order; rebuilt by updateAdapter and copied into Adapter
	 * on each refresh.
	 */
	ArrayList<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.select_car_model_view);
		
		// Without a login nothing is loaded: the user is sent to LoginActivity and this screen
		// closes.
		if(userDataManager.isLogin())
		{	
			initData();

		}else
		{
			ZwyCommon.showToast("请先登录账号");
			Intent intent=new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}
		
		ZwyContextKeeper.addActivity(this);
	}
	
	/**
	 * Maps each first_letter to the index of its first brand in dataList; updateAdapter only adds
	 * keys not already present, so an earlier index is kept.
	 */
	HashMap<String, Integer> keyMap = new HashMap<String, Integer>();
	
	@Override
	public void initView() 
	{
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// The "All" entry becomes an empty key, which sreachCar treats as a jump to the
				// top.
				String key = s;
				if ("All".equals(s))
				{
					key = "";
				}
				sreachCar(key);
			}
		});

		list = (ListView) findViewById(R.id.list);
		list.setDivider(null);
		adapter = new Adapter();
		list.setAdapter(adapter);

		infoManager = new EmptyInfoManager(this, this);

		childAdaper = new ChildAdaper();
		child_list = (ListView) findViewById(R.id.child_list);
		child_list.setAdapter(childAdaper);
		child_view = findViewById(R.id.child_view);
		// The sub-model panel starts hidden; only updateChildAdapter shows it, when a brand has a
		// child array.
		child_view.setVisibility(View.GONE);
		child_empty_view = findViewById(R.id.child_empty_view);
		child_empty_view.setOnClickListener(this);
	}

	/**
	 * An empty key scrolls to position 0, a known letter to its stored first index, and a letter
	 * absent from keyMap leaves the list where it is. E.g. with keyMap {A:0, B:3}, touching B
	 * selects position 3.
	 */
	private void sreachCar(String key) 
	{
		if(TextUtils.isEmpty(key))
		{
			list.setSelection(0);
			
		}else if(keyMap.containsKey(key))
		{
			int index = keyMap.get(key);
			list.setSelection(index);
		}

	}
	
	@Override
	public void onClick(View view) 
	{
		ZwyCommon.hideInputMethod(this);
		int id = view.getId();
		switch (id)
		{
		// The left title button first closes an open sub-model panel and only leaves the screen
		// when the panel is already hidden.
		case R.id.title_left_text:
			if(child_view.getVisibility()==View.VISIBLE)
			{
				child_view.setVisibility(View.GONE);
			}else
			{
				finish();
			}
			break;
		case R.id.refresh_image:
			// Refresh repeats the whole cache-then-network load.
			initData();
			break;
		case R.id.child_empty_view:
			child_view.setVisibility(View.GONE);
			break;
		}
	}
	@Override
	public void onBackPressed()
	{
		// Back follows the same rule as the title button: close the panel before leaving.
		if(child_view.getVisibility()==View.VISIBLE)
		{
			child_view.setVisibility(View.GONE);
		}else
		{
			super.onBackPressed();
		}
	}
	@Override
	public void initTitle() 
	{
		new TitleManager(this, "选择品牌", this)
		.HideImageView(1);
	}
	String parent_id;
	private SQLiteDatabase write;
	private SQLiteDatabase read;
	private String url;
	
	/**
	 * When the brand table exists and exitsNull reports false, cached rows are read via
	 * getDataFromBasic; otherwise, or on any exception during the checks, CAR_LIST is requested
	 * over the network. infoManager.start() runs first on both paths and is ended by the handler
	 * or onConectOver.
	 */
	private void initData() 
	{   
		dbm=DBManager.getInstance();
		write=dbm.getWrite();
		read=dbm.getRead();
		infoManager.start();
		// Kept in a field because the handler reuses it to start the network refresh after showing
		// cached data.
		url=ZwyDefine.getUrl(ZwyDefine.CAR_LIST);
		try{

		if(dbm.tableExits("brand")){

			if(!dbm.exitsNull("brand")){

				getDataFromBasic();
			}else{
				
				NetDataDecode.loadDataPost(url,null,ZwyDefine.CAR_LIST,this);
			}

		}else{
			
			NetDataDecode.loadDataPost(url,null,ZwyDefine.CAR_LIST,this);

		}
		
		}catch(Exception e){
			
			NetDataDecode.loadDataPost(url,null,ZwyDefine.CAR_LIST,this);
        }
	
 }
	
	/**
	 * Filled by getDataFromBasic's worker thread and read by the handler on message 200; the
	 * message is sent after those writes.
	 */
	JSONObject jsonR;
	/**
	 * Created with the no-argument constructor, so it runs on the thread that built the activity;
	 * it turns jsonR into the displayed list.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {

			switch (msg.what) {
			
			case 200:
				   
				infoManager.end();
				// Round-trips jsonR through its string form to read the "info" array of cached
				// brands.
				CommonDataInfo dataInfo = new CommonDataInfo(jsonR.toString());	
				JSONArray jsonA = dataInfo.getJSONArray("info");
				List<CommonDataInfo> resultList = CommonDataInfo.doHttpStaff(jsonA);
               if(resultList!=null){
            	   
            	   dataList.clear();
            	   updateAdapter(resultList);
       			   adapter.updateListView(dataList);
             	   infoManager.showView(false, null, false);
                   // After cached rows are shown, the network list is still requested with this
                   // activity as receiver, so they are replaced once that result arrives.
                   NetDataDecode.loadDataPost(url, null, ZwyDefine.CAR_LIST, SelectCarModelActivity.this);
               }
      	       break;
              }
         }
   };
	
  /**
   * Reads every brand row on a worker thread into jsonR as
   * {"result_code":200,"info":[{brand_id,img,brand,first_letter},...]} and signals the handler
   * with what 200. Child rows are not read here; they are queried per brand on click.
   */
  public void getDataFromBasic() {
	  
	  try{
		  
		  new Thread(){
			 public void run() {
                // The table check is repeated on the worker thread; if it fails, jsonR is not
                // rebuilt but the message is still sent.
                if(dbm.tableExits("brand")&&!dbm.exitsNull("brand")){
                	
                    jsonR=new JSONObject();
                	JSONArray jsonArray = new JSONArray();
                	Cursor c = null;
                	try {
                		   jsonR.put("result_code",200);
                	} catch (JSONException e1) {
                			e1.printStackTrace();
                	} 
                	try {
                		// No ordering is requested, so rows appear in the order the query yields
                		// them; section headers and keyMap group equal first letters only when
                		// they are adjacent.
                		c = read.query("brand", null, null,
                	            null, null, null, null);
                     while (c.moveToNext()) {
                        
                       String brand_id = c.getString(c.getColumnIndex("brand_id"));
                       String img = c.getString(c.getColumnIndex("img"));
                       String brand = c.getString(c.getColumnIndex("brand"));
                       String first_letter = c.getString(c.getColumnIndex("first_letter"));
                       JSONObject json=new JSONObject();
       					try {
       						json.put("brand_id", brand_id);
       						json.put("img", img);
       						json.put("brand", brand);
       						json.put("first_letter",first_letter);
       						jsonArray.put(json);
       					} catch (Exception e) 
       					{
       						e.printStackTrace();
       					}

                    }
                  } finally {
                	
                	// Closing in finally releases the cursor even if reading a column throws.
                	if (c != null) {
                	c.close();
                	 }
                	}   
                	
                	try {
                		 jsonR.put("info", jsonArray);
            		} catch (Exception e) {
            			e.printStackTrace();
            		}
                 }
    		    
                   // Sent outside the table check, so the handler runs once per call whatever the
                   // outcome.
                   Message msg=new Message();
            	   msg.what=200;
            	   handler.sendMessage(msg);	
			 }
		  }.start();
		  
	  }catch(Exception e){}
			 

    }
 
  /**
   * Writes a successful network result to the tables on a worker thread, only when both brand and
   * brand_child exist. When exitsNull reports brand as empty, every brand and its "child" entries
   * are inserted; otherwise existing rows are updated by brand_id, so brands or children not
   * already stored are not added on this path.
   */
  public void insertIntoBasic(final NetDataDecode decode) {

	  try{
		  
		  new Thread(){
			 public void run() {
				 
					 if (decode.isLoadOk()&&dbm.tableExits("brand")&&dbm.tableExits("brand_child"))
					 {

						    if(dbm.exitsNull("brand")){
						    	
						    	// One ContentValues per table is reused across the loop;
						    	// commonData and commomChildData overwrite every key they set, so
						    	// no value carries over from the previous row.
						    	ContentValues values = new ContentValues();
						    	ContentValues values_child = new ContentValues();
						    	List<CommonDataInfo> resultList = decode.getList();
						    	if (resultList!=null) {
									for (int i = 0; i < resultList.size(); i++) {
										CommonDataInfo infor = resultList.get(i);
										write.insert("brand", null, commonData(infor, i, values));
										
										JSONArray childs = infor.getJSONArray("child");
										if(childs!=null){
											List<CommonDataInfo> childList = CommonDataInfo.doHttpStaff(childs);
											for (int j = 0; j < childList.size(); j++) {
												CommonDataInfo childInfor = childList.get(j);
												write.insert("brand_child", null, commomChildData(childInfor,j,values_child));

					                         }
										}

									}
								}
						    	
						    }else{

						    	List<CommonDataInfo> resultList = decode.getList();
						    	if (resultList!=null) {
						    		
							    	ContentValues values = new ContentValues();
							    	ContentValues values_child = new ContentValues();
									for (int i = 0; i < resultList.size(); i++) {
										// Each brand is wrapped separately, so an error on one is
										// logged and the loop goes on with the next.
										try{
											CommonDataInfo infor = resultList.get(i);
											// The same values object is filled twice here; the
											// second call writes the same four keys again.
											write.update("brand", commonData(infor,i,commonData(infor, i, values)), "brand_id=?",
													new String[]{infor.getString("brand_id")});
											
										    JSONArray childs = infor.getJSONArray("child");
										    if(childs!=null){
										    	
											     List<CommonDataInfo> childList = CommonDataInfo.doHttpStaff(childs);
											     for (int j = 0; j < childList.size(); j++) {
												      
												      CommonDataInfo childInfor = childList.get(j);
												      childInfor.getString("brand");
											          // Child rows are matched by the child's own
											          // brand_id, not by parent_id.
											          write.update("brand_child", commomChildData(childInfor,j,values_child), "brand_id=?",
												      new String[]{childInfor.getString("brand_id")});

						                          }
										     }
										}catch(Exception e){
											e.printStackTrace();
											System.out.println("e::::::::::::::"+e.getMessage());
										}
									}
								
						    	}
						    }
					 }

			}
		  }.start();
		  
	  }catch(Exception e){}
			 

       }

  /**
   * Copies brand_id, img, brand and first_letter from a brand entry into values and returns that
   * same object; the index argument is not read.
   */
  public ContentValues commonData(CommonDataInfo infor, int i,ContentValues values) {
	 
	    String brand_id =infor.getString("brand_id");
		String img = infor.getString("img");
		String brand = infor.getString("brand");
		String first_letter = infor.getString("first_letter");
		
        values.put("brand_id", brand_id);
		values.put("img", img);
		values.put("brand", brand);
		values.put("first_letter", first_letter);
		
		return values;
  }
  
  /**
   * Copies brand_id, brand and parent_id from a sub-model entry into values_child and returns it;
   * the index argument is not read.
   */
  public ContentValues commomChildData(CommonDataInfo childInfor,int j,
			ContentValues values_child) {
      
	  String brand_ids=childInfor.getString("brand_id");
	  String brands=childInfor.getString("brand");
	  String parent_id = childInfor.getString("parent_id");
	  
	  values_child.put("brand_id", brand_ids);
	  values_child.put("brand", brands);
	  values_child.put("parent_id", parent_id);
       
	  return values_child;
	
       }

@Override
protected void onDestroy() {
	super.onDestroy();
}

	/**
	 * No rows after a good load shows "no data for now"; no rows after a failed load shows "failed
	 * to connect to server" with the third flag true; any rows hide the empty view.
	 */
	private void refreshEmptyView(NetDataDecode decode) {
		if (dataList.size() == 0) {
			if (decode.isLoadOk()) {
				infoManager.showView(true, "暂时没有数据", false);

			} else {
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			infoManager.showView(false, null, false);
		}
	}

	/**
	 * Appends brands to dataList and records each new first letter with its position in carsList;
	 * callers clear dataList first, so these positions equal dataList indexes. E.g. letters A,A,B
	 * give keyMap A->0, B->2.
	 */
	public void updateAdapter(List<CommonDataInfo> carsList) {
		
			if(carsList!=null){
				
				for (int i = 0; i < carsList.size(); i++) {
					CommonDataInfo info = carsList.get(i);
					String first_letter = info.getString("first_letter");
					if (!keyMap.containsKey(first_letter)) {
						keyMap.put(first_letter, i);
					}
					dataList.add(info);
				}	
			}
}
	/**
	 * The result goes to insertIntoBasic before anything else. A failure only shows the message
	 * and keeps dataList, so cached brands stay visible and refreshEmptyView keeps the empty view
	 * hidden.
	 */
	@Override
	public void onConectOver(NetDataDecode decode, int type) {
		insertIntoBasic(decode);
		infoManager.end();
		if (decode.isLoadOk()) {
			dataList.clear();
			List<CommonDataInfo> carsList = decode.getList();
			if(carsList!=null){
				updateAdapter(carsList);
			}

		} else {
			ZwyCommon.showToast(decode.getMessage());
		}
		adapter.updateListView(dataList);
		refreshEmptyView(decode);

	}
	
	/**
	 * Keeps its own copy of the rows, so later changes to dataList do not show until
	 * updateListView is called again.
	 */
	class Adapter extends BaseAdapter
	{
		/**
		 * item_icon is shown while loading, for an empty URI and on failure; bitmaps are cached in
		 * memory, decoded as RGB_565 and faded in over 100 ms.
		 */
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showImageOnLoading(R.drawable.item_icon)
		.showImageForEmptyUri(R.drawable.item_icon).showImageOnFail(R.drawable.item_icon)
		.cacheInMemory(true).considerExifParams(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
		.displayer(new FadeInBitmapDisplayer(100)).build();
		
		private List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		
		public void updateListView(List<CommonDataInfo> list) 
		{
			this.list.clear();
			if (list!=null)
			{
				this.list.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int postion, View view, ViewGroup arg2) 
		{
			// Holder caches the row's child views in the tag so recycled rows skip findViewById.
			Holder holder;
			if (view == null)
			{
				holder = new Holder();
				view = View.inflate(SelectCarModelActivity.this, R.layout.select_car_model_item_view, null);
				holder.frist_text = (TextView) view.findViewById(R.id.frist_text);
				holder.first_layout = view.findViewById(R.id.first_layout);
				holder.model_icon = (ImageView) view.findViewById(R.id.model_icon);
				holder.model_name = (TextView) view.findViewById(R.id.model_name);
				holder.bottom_line_0 = view.findViewById(R.id.bottom_line_0);
				holder.bottom_line_1 = view.findViewById(R.id.bottom_line_1);
				holder.bottom_line_2 = view.findViewById(R.id.bottom_line_2);
				holder.click_view = view.findViewById(R.id.click_view);
				view.setTag(holder);
			}else
			{
				holder = (Holder) view.getTag();
			}
			final CommonDataInfo info = list.get(postion);
			final String  brand_id =info.getString("brand_id");
			final String brand = info.getString("brand");
			String img=info.getString("img");
		    String first_letter=info.getString("first_letter");
		    
			
			holder.frist_text.setText(first_letter);

			if(postion == 0)
			{
				holder.bottom_line_0.setVisibility(View.VISIBLE);
				holder.bottom_line_1.setVisibility(View.VISIBLE);
				holder.bottom_line_2.setVisibility(View.GONE);

				holder.frist_text.setVisibility(View.VISIBLE);
				holder.first_layout.setVisibility(View.VISIBLE);
			} else
			{
				String last_first_letter = list.get(postion - 1).getString("first_letter");
				
				String next_first_letter = "";
				if(postion < list.size()-1)
				{
					next_first_letter = list.get(postion + 1).getString("first_letter");
				}
				
				if(!TextUtils.isEmpty(last_first_letter) && !last_first_letter.equals(first_letter))
				{
					holder.bottom_line_0.setVisibility(View.VISIBLE);
					holder.frist_text.setVisibility(View.VISIBLE);
					holder.first_layout.setVisibility(View.VISIBLE);
				} else
				{
					holder.frist_text.setVisibility(View.GONE);
					holder.first_layout.setVisibility(View.GONE);
					holder.bottom_line_0.setVisibility(View.GONE);
				}
				if(next_first_letter.equals(first_letter))
				{
					holder.bottom_line_1.setVisibility(View.VISIBLE);
					holder.bottom_line_2.setVisibility(View.GONE);
				}else
				{
					holder.bottom_line_1.setVisibility(View.GONE);
					holder.bottom_line_2.setVisibility(View.VISIBLE);
				}
			}
			
			holder.model_name.setText(brand);
			
			// Without an image URL the car_model_icon resource is shown instead of loading.
			if(TextUtils.isEmpty(img))
			{
				holder.model_icon.setImageResource(R.drawable.car_model_icon);
			}else
			{
				ImageLoaderManager.getInstance().displayImage(img, holder.model_icon, options);
			}
			
			
			// Sub-models come from brand_child when that table exists and exitsNull reports false,
			// else from the entry's own "child" array.
			holder.click_view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View arg0) 
				{
					if(dbm.tableExits("brand_child")){
						
						if(!dbm.exitsNull("brand_child")){
							
							   new Thread() {
								   public void run() {

										final JSONArray jsonArray = new JSONArray();
										Cursor c = null;
										try {
											// Selects the sub-models whose parent_id is this
											// brand's brand_id.
											c =read.rawQuery("select * from brand_child where parent_id=?",new String[]{brand_id});
											while (c.moveToNext()) {

												String brand_id = c.getString(c.getColumnIndex("brand_id"));
												String brand = c.getString(c.getColumnIndex("brand"));
												// parent_id is an activity field, so after the loop
												// it holds the last matched row's parent_id; with no
												// matches it keeps its earlier value.
												parent_id= c.getString(c.getColumnIndex("parent_id"));
												   System.out.println("ccccccccccccccccccc:"+parent_id);
												JSONObject json = new JSONObject();
												try {
													json.put("brand_id", brand_id);
													json.put("brand", brand);
													json.put("parent_id",parent_id);
													jsonArray.put(json);
												} catch (Exception e) {
													e.printStackTrace();
												}

											}
										} finally {
											if (c != null) {
												c.close();
											}
										}
										// The result is posted to ZwyContextKeeper's handler
										// instead of touching the views from this worker thread.
										ZwyContextKeeper.getHandler().post(new Runnable()
										{
											@Override
											public void run() {
												    
												    // Stored rows are used only when parent_id equals
												    // this brand's id, which holds when the query found
												    // rows; otherwise the entry's "child" array is used.
												    if(parent_id!=null&&parent_id.equals(brand_id)){
                                                        updateChildAdapter(jsonArray,brand_id,brand);
												    }else{
													     JSONArray childs = info.getJSONArray("child");
														 updateChildAdapter(childs,brand_id,brand);
												    }
												
											}
										});
									}
									}.start();
							
						}else{
							
							    JSONArray childs = info.getJSONArray("child");
								updateChildAdapter(childs,brand_id,brand);							
						}
						
					}else{
						
						JSONArray childs = info.getJSONArray("child");
						updateChildAdapter(childs,brand_id,brand);
						
					}

				}

			});
			return view;
		}
		
		/**
		 * A non-null child array, even an empty one, opens the sub-model panel; a null array means
		 * no sub-models, so the brand itself is selected.
		 */
		public void updateChildAdapter(JSONArray childs,String brand_id,String brand){
			
			if(childs!=null){
				
				List<CommonDataInfo> childList = CommonDataInfo.doHttpStaff(childs);
				childAdaper.updateListView(childList);
				child_view.setVisibility(View.VISIBLE);
			}else{
				
				selectCarModel(brand_id,brand);
			}
		}
		
		class Holder
		{
			public View click_view;
            public View bottom_line_0;
            public TextView frist_text;
            public View first_layout;
            public ImageView model_icon;
            public TextView model_name;
            public View bottom_line_1;
            public View bottom_line_2;
		}
	}
	
	/**
	 * A selection is reported twice, as a SELECT_CAR_MODEL_ACTION broadcast and by starting
	 * AddCarActivity, both with brand_id and brand, and then this screen closes.
	 */
	public void selectCarModel(String brand_id,String brand)
	{
		Intent intent = new Intent(SELECT_CAR_MODEL_ACTION);

		intent.putExtra("brand_id", brand_id);
		intent.putExtra("brand", brand);
		sendBroadcast(intent);

		Intent intent2=new Intent(this,AddCarActivity.class);
		intent2.putExtra("brand_id", brand_id);
		intent2.putExtra("brand", brand);
		startActivity(intent2);
		finish();
	}
	
	/**
	 * Keeps its own copy of the sub-models, replaced whole on each updateListView, like Adapter.
	 */
	class ChildAdaper extends BaseAdapter
	{

		List<CommonDataInfo> childList = new ArrayList<CommonDataInfo>();
		
		public void updateListView(List<CommonDataInfo> list) {
			childList.clear();
			if(list!=null)
			{
				childList.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return childList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return childList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int postion, View view, ViewGroup arg2) 
		{
			Hodler hodler;
			if (view == null)
			{
				hodler = new Hodler();
				view = View.inflate(SelectCarModelActivity.this, R.layout.child_view_item, null);
				hodler.childText = (TextView) view.findViewById(R.id.model_name);
				hodler.click_view = view.findViewById(R.id.click_view);
				view.setTag(hodler);
			}else
			{
				hodler = (Hodler) view.getTag();
			}
			
			final CommonDataInfo info = childList.get(postion);

			final String brand = info.getString("brand");
			final String brand_id =info.getString("brand_id");
		
			hodler.childText.setText(brand);
			// A sub-model tap selects the sub-model's own brand_id and brand, not the parent
			// brand's.
			hodler.click_view.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0)
				{
					selectCarModel(brand_id,brand);
				}
			});
			
			return view;
		}
		
		class Hodler
		{
			TextView childText;
			View click_view;
		}
		
	}

}
