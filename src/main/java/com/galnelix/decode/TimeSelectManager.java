/*
 * Shows a dialog with two wheels for picking a service slot: a day wheel and a time wheel fed by
 * ServiceTimeManager. The chosen entry goes to an onTimeSelectListener. The dialog and its button
 * handlers are built on the first show() only, while every show() refetches both slot lists,
 * rereads isToday and rebuilds both adapters. Turning the day wheel swaps the time wheel's list
 * through updateTimes. Both wheels play a short click sound when the sound preference was on at
 * construction.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.data.CommonDataInfo;
import com.galnelix.data.ZwyPreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class TimeSelectManager {
	Activity activity;
	TimeAdapter dayAdapter;
	TimeAdapter timeAdapter;
	ServiceTimeManager serviceTimeManager;
	Dialog timeSelectDialog;
	WheelView dayWheelView;
	WheelView timeWheelView;

	TextView cancel_text;
	TextView sure_text;

	List<CommonDataInfo> todayList;
	List<CommonDataInfo> tomorrowList;
	/**
	 * When true the day wheel has two entries (index 0 today, index 1 tomorrow); otherwise it has
	 * only tomorrow, at index 0.
	 */
	boolean isToday;

	public onTimeSelectListener timeSelectListener;
	
	
	/**
	 * Holds one stream at a time, so a new click cuts off any copy still playing; key 1 in spMap
	 * holds the id of the loaded sound.
	 */
	private SoundPool sp;
	private HashMap<Integer, Integer> spMap;
	/**
	 * Read once in the constructor, so a changed preference only takes effect in a new instance.
	 */
	boolean sound_flag;

	public TimeSelectManager(Activity activity,ServiceTimeManager serviceTimeManager,onTimeSelectListener listener) {
		this.activity=activity;
		this.timeSelectListener=listener;
		this.serviceTimeManager=serviceTimeManager;
		
		sound_flag = ZwyPreferenceManager.getSoundFlag();

		sp = new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		spMap = new HashMap<Integer, Integer>();
		spMap.put(1, sp.load(activity,R.raw.all_music, 1));

		
	}
	
	public void show() {
		// The dialog, the wheel styling and the button handlers are created once and reused on
		// later calls.
		if (timeSelectDialog==null) {
			
		
			timeSelectDialog = new Dialog(activity, R.style.selectorDialog);
			timeSelectDialog.setContentView(R.layout.yime_dialog_view);
			dayWheelView = (WheelView) timeSelectDialog.findViewById(R.id.day_wheel_view);
			timeWheelView = (WheelView) timeSelectDialog.findViewById(R.id.time_wheel_view);

			dayWheelView.setWheelBackground(R.drawable.test2);
			dayWheelView.setWheelForeground(R.drawable.wheel_val_holo);
			dayWheelView.setShadowColor(
					activity.getResources().getColor(
							com.cjf.ui.R.color.transparent),
					activity.getResources().getColor(
							com.cjf.ui.R.color.transparent),
					activity.getResources().getColor(
							com.cjf.ui.R.color.transparent));
			dayWheelView.setVisibleItems(3);
			timeWheelView.setWheelBackground(R.drawable.test2);
			timeWheelView.setWheelForeground(R.drawable.wheel_val_holo);
			timeWheelView.setShadowColor(
					activity.getResources().getColor(
							com.cjf.ui.R.color.transparent),
					activity.getResources().getColor(
							com.cjf.ui.R.color.transparent),
					activity.getResources().getColor(
							com.cjf.ui.R.color.transparent));
			timeWheelView.setVisibleItems(3);

			sure_text = (TextView) timeSelectDialog.findViewById(R.id.sure_text);
			cancel_text = (TextView) timeSelectDialog.findViewById(R.id.cancel_text);

			sure_text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int num = dayWheelView.getCurrentItem();
					int time = timeWheelView.getCurrentItem();
					// Index 1 always means tomorrow, and index 0 means today only when a today
					// entry exists. Example: isToday false gives one day entry, so num 0 selects
					// tomorrowList.
					List<CommonDataInfo> chosen = (num != 1 && TimeSelectManager.this.isToday) ? todayList : tomorrowList;
					// A missing list or a time index past its end returns without dismissing, so
					// an empty list leaves the dialog open.
					if (chosen == null || time >= chosen.size()) {
						return;
					}
					CommonDataInfo model;
					// This local flag, not the field, goes to the listener; it is true only when
					// the slot came from todayList.
					boolean isToday = false;
					if (num == 1) {
						isToday = false;
						model = tomorrowList.get(time);
					} else {
						if (TimeSelectManager.this.isToday) {
							isToday = true;
							model = todayList.get(time);
						} else {
							isToday = false;
							model = tomorrowList.get(time);
						}

					}
					if (timeSelectListener != null) {
						timeSelectListener.onTimeSelected(isToday, model);
					}
					// Dismissal comes after the callback, so the listener runs while the dialog is
					// still showing.
					timeSelectDialog.dismiss();
				}
			});
			cancel_text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					timeSelectDialog.dismiss();
				}
			});
		}
		dayAdapter = new TimeAdapter(activity);
		timeAdapter = new TimeAdapter(activity);

		dayAdapter.setTextColor(activity.getResources().getColor(
					com.cjf.ui.R.color.color_black));
		dayAdapter.setUnSelectTextColor(activity.getResources().getColor(
				R.color.color_light_grey));

		timeAdapter.setTextColor(activity.getResources().getColor(com.cjf.ui.R.color.color_black));
		timeAdapter.setUnSelectTextColor(activity.getResources().getColor(R.color.color_light_grey));

		// The two lists come from different calls, getTimeList and getAllTimeList; the sure
		// handler and updateTimes read these fields later.
		todayList = serviceTimeManager.getTimeList();
		tomorrowList = serviceTimeManager.getAllTimeList();

		// Must be read after getTimeList refreshes it, before the day entries and the time list
		// are built, and before updateTimes can read it.
		isToday = serviceTimeManager.isToday();

		// Day entries are CommonDataInfo maps with the "text" key that TimeAdapter displays: "今天"
		// (today) then "明天" (tomorrow), or only tomorrow. A new object is made after adding today
		// so the two entries stay distinct.
		List<CommonDataInfo> list = new ArrayList<CommonDataInfo>();
		CommonDataInfo info = new CommonDataInfo();
		if (isToday) {
			info.put("text", "今天");
			list.add(info);
			info = new CommonDataInfo();
		}
		info.put("text", "明天");
		list.add(info);

		dayAdapter.upDataList(list);

		// The first time list matches day index 0, the same rule updateTimes applies.
		if (isToday) {
			timeAdapter.upDataList(todayList);
		} else {
			timeAdapter.upDataList(tomorrowList);
		}

		dayWheelView.setViewAdapter(dayAdapter);
		timeWheelView.setViewAdapter(timeAdapter);

		dayWheelView.addChangingListener(listener);
		timeWheelView.addChangingListener(time_listener);

		dayWheelView.setCurrentItem(0);
		timeWheelView.setCurrentItem(0);

		timeSelectDialog.show();
	}

	/**
	 * Volume is the music stream's current level as a fraction of its maximum, e.g. 6 of 15 plays
	 * at 0.4 on both channels; number is passed as the loop count.
	 */
	public void playSounds(int sound,int number) {
		AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);//实例化AudioManager对象
		float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//返回当前AudioManager对象的最大音量值
		float volumnCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);//返回当前AudioManager对象的音量值
		float volumnRatio = volumnCurrent/audioMaxVolumn;

		sp.play(
				spMap.get(sound), // 播放的音乐Id
				volumnRatio, // 左声道音量
				volumnRatio, // 右声道音量
				1, // 优先级，0为最低
				number, // 循环次数，0无不循环，-1无永远循环
				1 // 回放速度 ，该值在0.5-2.0之间，1为正常速度
				);

	}

	public void stopSound(int sound){
		sp.stop(spMap.get(sound));
	}


	/**
	 * Restarts the click sound, then loads the time list for the new day index and redraws the day
	 * wheel.
	 */
	OnWheelChangedListener listener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			if(sound_flag){
				stopSound(1);
				playSounds(1,0);
			}

			updateTimes(newValue);
			dayWheelView.invalidateWheel(true);
		}

	};

	/**
	 * Only sounds and redraws; the chosen slot is read from the wheel when sure is tapped.
	 */
	OnWheelChangedListener time_listener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {

			if(sound_flag){
				stopSound(1);
				playSounds(1,0);
			}

			
			timeWheelView.invalidateWheel(true);
		}

	};

	OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {

			// Ends the click sound when scrolling stops, if sound is on.
			if(sound_flag){
				stopSound(1);
			}
		}
	};

	/**
	 * Shows each CommonDataInfo's "text" value in the item_text view of time_item_view.
	 */
	private class TimeAdapter extends AbstractWheelTextAdapter {
		List<CommonDataInfo> dataList = new ArrayList<CommonDataInfo>();

		protected TimeAdapter(Context context) {
			super(context, R.layout.time_item_view, NO_RESOURCE);

			setItemTextResource(R.id.item_text);
		}

		/**
		 * Copies the entries into the adapter's own list; null leaves the previous entries in
		 * place.
		 */
		public void upDataList(List<CommonDataInfo> dataList) {
			if (dataList != null) {
				this.dataList.clear();
				this.dataList.addAll(dataList);
			}
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent,int current_index) {
			View view = super.getItem(index, cachedView, parent,current_index);
			 
			return view;
		}

		@Override
		public int getItemsCount() {
			return dataList.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			String text = dataList.get(index).getString("text");
			return text;
		}
	}

	/**
	 * Receives the chosen slot and whether it came from today's list.
	 */
	public interface onTimeSelectListener {
		public void onTimeSelected(boolean isToday, CommonDataInfo dataInfo);
	}

	/**
	 * Index 0 maps to today's list when a today entry exists, any other index to tomorrow's list.
	 * The adapter is set again and the wheel returns to its first slot, so no stale index from the
	 * other list is kept. Example: with isToday true, moving the day wheel from 0 to 1 loads
	 * tomorrowList at slot 0.
	 */
	private void updateTimes(int newValue) {

		if (newValue == 0) {
			if (isToday) {
				timeAdapter.upDataList(todayList);
			} else {
				timeAdapter.upDataList(tomorrowList);
			}
		} else {
			timeAdapter.upDataList(tomorrowList);
		}

		timeWheelView.setViewAdapter(timeAdapter);
		timeWheelView.setCurrentItem(0);

	}
}
