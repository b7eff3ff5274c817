/*
 * Shows the user's receive addresses loaded from the server and lets them add, edit or
 * batch-delete entries. initData posts a list request, and onConectOver fills the adapter from the
 * reply. Checking a row's box adds its id to listDelete, and the delete button joins those ids
 * into one comma-separated request whose reply is the new list. Check state is shared between the
 * adapter and the activity through map (position to checked), mapC (position to the CheckBox last
 * bound there) and listDelete.
 */
package com.galnelix.carwash.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.base.ZwyCommon;
import com.galnelix.base.ZwyLog;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.DialogManager2;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.OnDialogClickListener;
import com.galnelix.decode.ProgressDialogManager;
import com.galnelix.decode.TitleManager;
import com.galnelix.net.ZwyDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ManageReceiveAddressActivity extends SuperActivity {
	MyAdapter adapter;

	EmptyInfoManager infoManager;
	private ListView listView_receive;
	private Button add_new_address;
	/**
	 * Rows from the latest reply; each load replaces this reference, while the adapter keeps its
	 * own copy.
	 */
	List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
	private Button delete_address;
	boolean flag = false;
   	boolean isDeleted = true;
   	/**
   	 * Comma-joined ids of the checked rows, built just before a delete request.
   	 */
   	String str = "";
	List<Integer>positionList = new ArrayList<Integer>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_receive_address_view);
		initData();

		ZwyContextKeeper.addActivity(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			finish();
			break;

		case R.id.refresh_image:
			initData();
			break;
		case R.id.add_new_address:
			Intent intent = createIntent(AddRecevieAddressActivity.class);
			startActivity(intent);
			
			break;
		case R.id.delete_address:
			if(listDelete.size()>0){
				str = "";
				// Example: listDelete ["12","15"] gives "12,15,"; deleteAddress drops the trailing
				// comma before sending. The size check above ensures str ends with a comma there.
				for(int i=0;i<listDelete.size();i++){
					str+=listDelete.get(i)+",";
				}
				deleteAddress();
				
			}else{
				ZwyCommon.showToast("请先选择要删除的项目");
			}
			break;
		default:
			break;
		}
	}
	private void deleteAddress() {
		// The confirm dialog appears only when the list doesn't hold exactly one address and
		// positionList's size differs from dataList's; in every other case, the keep-one toast
		// shows instead.
		if(!(dataList.size()== 1)&&positionList.size()!=dataList.size()){
			
			DialogManager2 dialogManager2=new DialogManager2(this);
			dialogManager2.showOneLine("确定要删除此收货地址?");
			dialogManager2.setOnDialogClickListener(new OnDialogClickListener() {
				
				@Override
				public void onClickListener(String info) {
					if("ok".equals(info)){
						ProgressDialogManager.showWaiteDialog(ManageReceiveAddressActivity.this, "正在删除联系地址，请稍后~");
						String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_DELETE);
						HashMap<String, Object> dataMap = new HashMap<String, Object>();
						// Sends all checked ids in one "id" parameter, without the trailing comma.
						dataMap.put("id", str.substring(0,(str.length()-1)));
						NetDataDecode.loadDataPost(url, dataMap, ZwyDefine.AUTO_BOUTIQUE_DELETE, ManageReceiveAddressActivity.this);
					}
				}
			});
		}else{
			ZwyCommon.showToast("请至少保留一个联系地址");
		}
		
	}
	
	

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads when the user returns, so changes made in the add or edit screens show up.
		initData();
	}
	@Override
	public void initTitle() {
		TitleManager titleManager = new TitleManager(this, "管理收货地址", this);
		titleManager.HideImageView(1);
	}
	private void initData() {
		// infoManager comes from initView, which must run before this first call in onCreate.
		infoManager.start();
		String url = ZwyDefine.getUrl(ZwyDefine.AUTO_BOUTIQUE_GETLIST);
		NetDataDecode.loadDataPost(url, null,
				ZwyDefine.AUTO_BOUTIQUE_GETLIST, this);
	}

	@Override
	public void initView() {
		infoManager = new EmptyInfoManager(this, this);
		adapter = new MyAdapter();// 给ListView的适配器
		listView_receive = (ListView) findViewById(R.id.listView_receive);
		add_new_address = (Button) findViewById(R.id.add_new_address);
		delete_address = (Button) findViewById(R.id.delete_address);

		add_new_address.setOnClickListener(this);
		delete_address.setOnClickListener(this);
		listView_receive.setDivider(null);
		listView_receive.setAdapter(adapter);

	}

	@Override
	public void onConectOver(NetDataDecode decode, int type) {

		if(type == ZwyDefine.AUTO_BOUTIQUE_GETLIST){

			// The empty view is refreshed even when the load fails, so a failed first load shows
			// the failure message.
			infoManager.end();
			if(decode.isLoadOk()){
				if(dataList!=null){
					// This clears the previous reply list; the adapter is unaffected because it
					// holds its own copy.
					dataList.clear();
				}

				positionList.clear();
				sb.delete(0, sb.length());
				dataList = decode.getList();
				adapter.updateListView(dataList);

			}
			refreshEmptyView(decode);
		}else if(type == ZwyDefine.AUTO_BOUTIQUE_DELETE){
			ProgressDialogManager.cancelWaiteDialog();
			if(decode.isLoadOk()){
				if(mapC!= null){
					
					// Unchecking each cached box fires its listener wherever the state changes,
					// and that listener removes the row's id from listDelete and sets map to
					// false. This is how the deleted ids leave listDelete.
					Iterator iter = mapC.keySet().iterator();  
					while (iter.hasNext()) {  
						Integer key = (Integer)iter.next();
						CheckBox value = (CheckBox) mapC.get(key); 
						value.setChecked(false);
					}
				}
				
				isDeleted = false;
				dataList.clear();
				positionList.clear();
				sb.delete(0, sb.length());
				// The delete reply carries the remaining addresses, so no second list request is
				// needed.
				dataList = decode.getList();
				adapter.updateListView(dataList);

			}else{
				ZwyCommon.showToast(decode.getMessage());
			}
		}
		
	}

	private void refreshEmptyView(NetDataDecode decode) {
		// An empty list after a good reply shows the no-contacts text; after a failed reply it
		// shows the failure text with the third flag set to true.
		if (dataList.size() == 0) {
			if(decode.isLoadOk()){
				infoManager.showView(true, "暂时没有添加过联系人", false);
			}else{
				infoManager.showView(true, "连接服务器失败！", true);
			}
		} else {
			ZwyLog.i("test", "flag=有数据" + flag);
			infoManager.showView(false, null, false);
		}
	}
	
	/**
	 * Checked state by row position; every load resets positions 0 to n-1 to false.
	 */
	Map<Integer, Boolean> map = new HashMap<Integer, Boolean>();
	/**
	 * CheckBox last bound at each position. Recycled rows mean one box can be stored under several
	 * positions.
	 */
	Map<Integer, CheckBox> mapC = new HashMap<Integer, CheckBox>();
	boolean flagP = false;
	/**
	 * Ids of checked rows, added on check and removed by value on uncheck.
	 */
	List<String> listDelete = new ArrayList<String>();

	public class MyAdapter extends BaseAdapter {
		/**
		 * The adapter's own copy of the rows; inside the adapter, this name hides the activity's
		 * field of the same name.
		 */
		List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();
		private List<CommonDataInfo> listU = new ArrayList<CommonDataInfo>();
		boolean flag = false;
		int pC = 0;
		
		
		public void updateListView(
				List<CommonDataInfo> dataList) {
			if (dataList != null) {
				// The first call writes false for keys 0 to n-1. Later calls also write false for
				// keys 0 to n-1 and then grow listU by n.
				if(!flagP){
					for (int i = 0; i < dataList.size(); i++) {
						
						map.put(i, false);
					}
					flagP = true;
				}else{
					for (int i = 0; i < dataList.size(); i++) {
						
						map.put(i, false);
					}
					listU.addAll(dataList);
				}
				
			}
			
			this.dataList.clear();
			if (dataList != null) {
				this.dataList.addAll(dataList);
			}
			notifyDataSetChanged();
		}
		@Override
		public boolean isEnabled(int position) { 
            return false; 
        } 
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(ManageReceiveAddressActivity.this,
						R.layout.manage_receive_address_listview_item, null);
				mHolder.imageView_select_modify = (CheckBox) convertView.findViewById(R.id.imageView_select_modify);
				mHolder.textView_name= (TextView) convertView.findViewById(R.id.textView_name);
				mHolder.textView_is_common_use = (TextView) convertView.findViewById(R.id.textView_is_common_use);
				mHolder.textView_address = (TextView) convertView.findViewById(R.id.textView_address);
				mHolder.textView_detail_address = (TextView) convertView.findViewById(R.id.textView_detail_address);
				mHolder.textView_phone = (TextView) convertView.findViewById(R.id.textView_phone);
				mHolder.textView_edit = (TextView) convertView.findViewById(R.id.textView_edit);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			CommonDataInfo dataInfo = dataList.get(position);
			final String id = dataInfo.getString("id");
			final String master_name = dataInfo.getString("master_name");
			dataInfo.getString("user_id");
			final String phone_number = dataInfo.getString("phone_number");
			final String code = dataInfo.getString("code");
			final String city = dataInfo.getString("city");
			final String address = dataInfo.getString("address");
			final String is_valid = dataInfo.getString("is_valid");
			dataInfo.getString("date_recorded");
			
			// is_valid "1" marks the common address: its label shows and its checkbox is hidden.
			// INVISIBLE keeps the row layout the same.
			if(is_valid.equals("1")){
				mHolder.textView_is_common_use.setVisibility(View.VISIBLE);
				mHolder.imageView_select_modify.setVisibility(View.INVISIBLE);
			}else{
				mHolder.textView_is_common_use.setVisibility(View.INVISIBLE);
				mHolder.imageView_select_modify.setVisibility(View.VISIBLE);
			}
			
			mHolder.textView_name.setText(master_name);
			mHolder.textView_address.setText(city);
			mHolder.textView_detail_address.setText(address);
			mHolder.textView_phone.setText(phone_number);
			
			mapC.put(position, mHolder.imageView_select_modify);
			// The tag is rewritten on every bind, so a recycled box reports its current position
			// to the listener.
			mHolder.imageView_select_modify.setTag(position);
			final ViewHolder holder = mHolder;
			// The listener is attached before the restore below, so the setChecked calls there
			// also fire it whenever the recycled box's state differs from map.
			mHolder.imageView_select_modify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					int p = Integer.parseInt(buttonView.getTag().toString());
					// The common address can't be marked: its box is forced back to unchecked, and
					// a dialog explains why.
					if(dataList.get(p).getString("is_valid").equals("1")){
						holder.imageView_select_modify.setChecked(false);
						showDeleteDialog(ManageReceiveAddressActivity.this);
					}else{
						if(isChecked){
							listDelete.add(dataList.get(p).getString("id"));
						}else{
							listDelete.remove(dataList.get(p).getString("id"));
						}
						flag = isChecked;
						map.put(position, isChecked);
						// Rebinding redraws every row from map, so the visible boxes match the
						// recorded state.
						notifyDataSetChanged();
					}
				}
			});
			try {
				// A position missing from map yields null; unboxing it throws, and the empty catch
				// skips the restore for that row.
				if(map.get(position)){
					mapC.get(position).setChecked(map.get(position));
				}
			} catch (Exception e) {
			}
			try {
				if(map.get(position)==false){
					mapC.get(position).setChecked(map.get(position));
				}
			} catch (Exception e) {
			}
			
			
			mHolder.textView_edit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the row's fields as extras so the edit screen starts prefilled.
					Intent intent = new Intent(ManageReceiveAddressActivity.this, EditRecevieAddressActivity.class);
					intent.putExtra("id", id);
					intent.putExtra("is_valid", is_valid);
					intent.putExtra("city", city);
					intent.putExtra("master_name", master_name);
					
					intent.putExtra("address", address);
					intent.putExtra("phone_number", phone_number);
					intent.putExtra("code", code);
					startActivity(intent);
				}
			});

			return convertView;
		}
		class ViewHolder{
			CheckBox imageView_select_modify;
			TextView textView_name;
			TextView textView_is_common_use;//是否是默认地址
			TextView textView_address;
			TextView textView_detail_address;
			TextView textView_phone;
			TextView textView_edit;
		}
	}
	private void showDeleteDialog(Context context) {
		// Shows a one-button notice that only dismisses itself; nothing else is changed.
		final Dialog configDialog = new Dialog(context, R.style.selectorDialog);
		
		configDialog.setContentView(R.layout.cannot_deletel_dialog_view);
		
		TextView dialog_contents=(TextView) configDialog.findViewById(R.id.dialog_contents);
		dialog_contents.setText("此地址为常用收货地址,请重新设置常用收货地址,再进行删除!");
		TextView sure = (TextView) configDialog.findViewById(R.id.sure);
		sure.setText("确定");
		sure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				configDialog.dismiss();
			}
		});
		
		
		configDialog.show();
	}
	StringBuilder sb = new StringBuilder();

}
