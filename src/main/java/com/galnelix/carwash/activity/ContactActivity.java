/*
 * Lists device contacts so the user can pick a phone number. onCreate starts getData, which reads
 * contacts through ContactDataManager on a background thread and posts the result to the UI
 * thread. There contactLis is filled, the loading view is ended and the empty message is toggled.
 * The UI callback relies on infoManager and adapter, which initView creates. Tapping a row writes
 * the number into the static GiveActivity.phone_number and closes, handing the choice back through
 * that field.
 */
package com.galnelix.carwash.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galnelix.app.ZwyContextKeeper;
import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.NetDataDecode;
import com.galnelix.decode.ContactDataManager;
import com.galnelix.decode.EmptyInfoManager;
import com.galnelix.decode.TitleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 通信人列表
 * 
 */
public class ContactActivity extends SuperActivity {
	ListView list;
	Adapter adapter;
	/**
	 * Changed only inside the runOnUiThread callback, so the adapter always reads it on the main
	 * thread.
	 */
	ArrayList<CommonDataInfo> contactLis = new ArrayList<CommonDataInfo>();
	EmptyInfoManager infoManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_view);
		ZwyContextKeeper.addActivity(this);
		getData();
	}

	/**
	 * Reads contacts off the main thread. The UI-thread callback fills the list, ends the loading
	 * view and notifies the adapter.
	 */
	private void getData() {

		new Thread() {
			public void run() {

				final List<CommonDataInfo> contactList = ContactDataManager.getContactList(ContactActivity.this);

				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// A null result is treated as no contacts, which leads refreshView to show
						// the empty message.
						if (contactList != null) {
							contactLis.addAll(contactList);
						}
						infoManager.end();
						adapter.notifyDataSetChanged();
						refreshView();
					}
				});

			}
		}.start();

	}

	private void refreshView() {
		// Zero entries shows the message; otherwise the message view is hidden with the same text.
		if (contactLis.size() <= 0) {
			// 获取不到数据，有可能是设备限制
			infoManager.showView(true, "没有联系人或软件被禁止获取联系人", true);
		} else {
			infoManager.showView(false, "没有联系人或软件被禁止获取联系人", true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_text:
			this.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onConectOver(NetDataDecode result, int connectIndex) {

	}

	@Override
	public void initTitle() {

		new TitleManager(this, "选择联系人", this).HideImageView(1);

	}

	@Override
	public void initView() {
		// Started in its loading state here and ended when getData's UI callback runs.
		infoManager = new EmptyInfoManager(this, this);
		infoManager.start();
		list = (ListView) findViewById(R.id.list);
		list.setDivider(null);
		adapter = new Adapter();
		list.setAdapter(adapter);
	}

	class Adapter extends BaseAdapter {

		@Override
		public int getCount() {

			return contactLis.size();
		}

		@Override
		public Object getItem(int position) {

			return contactLis.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int postion, View convertView, ViewGroup parent) {

			Holder holder;
			// Row views are inflated once and reused through the Holder kept in the view tag.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(ContactActivity.this, R.layout.contact_item_view, null);
				holder.name = (TextView) convertView.findViewById(R.id.name_text);
				holder.phonenumber = (TextView) convertView.findViewById(R.id.phonenumer_text);
				holder.click_view = convertView.findViewById(R.id.click_view);

				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			CommonDataInfo dataInfo = contactLis.get(postion);
			String disPlayName = dataInfo.getString("disPlayName");
			final String phoneNumber = dataInfo.getString("phoneNumber");
			holder.name.setText(disPlayName);
			holder.phonenumber.setText(phoneNumber);

			// The listener is replaced on every bind, so a recycled row always hands over its
			// current number.
			holder.click_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The static field carries the chosen number back to the giving screen after
					// this one closes.
					GiveActivity.phone_number = phoneNumber;
					ContactActivity.this.finish();
				}
			});

			return convertView;
		}

		class Holder {
			TextView name;
			TextView phonenumber;
			View click_view;
		}
	}

}
