/*
 * Offers a scroll wheel of the next 30 calendar days, starting today, as "yyyy-MM-dd" strings, and
 * passes the chosen one to onSelectDateListener on confirm. The constructor fills the date list,
 * loads a click sound, then builds the views. The wheel's adapter reads that same list, so a list
 * index equals a wheel item index. If the stored sound setting was on at construction, each wheel
 * change plays the click.
 */
package com.galnelix.carwash.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.galnelix.carwash.R;
import com.galnelix.data.ZwyPreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class SelectDateDialog extends Dialog {
	private WheelView mWheelView;
	private Activity mActivity;
	public onSelectDateListener mOnSelectDateListener;
	private ArrayList<String> mList = new ArrayList<String>();
	private SoundPool sp;// 声明一个SoundPool
	private HashMap<Integer, Integer> spMap;
	/**
	 * Read once in the constructor, so a later change to the saved setting does not affect a
	 * dialog already built.
	 */
	boolean sound_flag;

	public interface onSelectDateListener {
		public abstract void onTimeSelected(String msg);
	}

	public SelectDateDialog(Activity activity, onSelectDateListener listener) {
		super(activity, R.style.selectorDialog);
		mActivity = activity;
		mOnSelectDateListener = listener;
		sound_flag = ZwyPreferenceManager.getSoundFlag();
		// Allows one stream at most. The loaded sound's id is kept under key 1, the key the play
		// and stop helpers use.
		sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		spMap = new HashMap<Integer, Integer>();
		spMap.put(1, sp.load(activity, R.raw.all_music, 1));

		Calendar c = Calendar.getInstance();
		for (int i = 0; i < 30; i++) {
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
			String ss = simpleDate.format(c.getTime());
			mList.add(ss);
			// Calendar rolls the day over into the next month or year, so the last day of a month
			// is followed by the 1st of the next.
			c.set(Calendar.DATE, c.get(Calendar.DATE) + 1);
		}
		// The list is filled before initView, so the adapter has all 30 dates when the wheel is
		// attached and set to item 0.
		initView();
	}

	private void initView() {
		setContentView(R.layout.dialog_date);
		mWheelView = (WheelView) findViewById(R.id.wheel);
		mWheelView.setWheelBackground(R.drawable.test2);
		mWheelView.setWheelForeground(R.drawable.wheel_val_holo);
		mWheelView.setShadowColor(mActivity.getResources().getColor(
				R.color.transparent), mActivity.getResources().getColor(
				R.color.transparent),
				mActivity.getResources().getColor(R.color.transparent));
		mWheelView.setVisibleItems(3);
		TextView mBtnConfirm = (TextView) findViewById(R.id.btn_confirm);
		TextView mbtnCancel = (TextView) findViewById(R.id.btn_cancel);
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The wheel index maps directly into mList; for example, item 2 is the day after
				// tomorrow.
				int current = mWheelView.getCurrentItem();
				if (mOnSelectDateListener != null) {
					mOnSelectDateListener.onTimeSelected(mList.get(current));
				}
				dismiss();
			}
		});

		mbtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

		DateAdapter mAdapter = new DateAdapter(mActivity);
		mAdapter.setTextColor(mActivity.getResources().getColor(
				R.color.color_black));
		mAdapter.setUnSelectTextColor(mActivity.getResources().getColor(
				R.color.color_light_grey));
		mWheelView.setViewAdapter(mAdapter);
		mWheelView.addChangingListener(mChangedListener);
		mWheelView.setCurrentItem(0);
	}

	OnWheelChangedListener mChangedListener = new OnWheelChangedListener() {

		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (sound_flag) {
				stopSound(1);// 停止点击音效
				playSounds(1, 0);// 播放点击音效
			}
			// Redraws the wheel's items after each change.
			mWheelView.invalidateWheel(true);
		}
	};

	private class DateAdapter extends AbstractWheelTextAdapter {
		protected DateAdapter(Context context) {
			super(context, R.layout.time_item_view, 0);
			setItemTextResource(R.id.item_text);
		}

		@Override
		public int getItemsCount() {
			return mList.size();
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mList.get(index);
		}
	}

	private void playSounds(int sound, int number) {
		AudioManager am = (AudioManager) mActivity
				.getSystemService(Context.AUDIO_SERVICE);
		float audioMaxVolumn = am
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 返回当前AudioManager对象的最大音量值
		// The maximum divided by itself gives 1.0, full volume on both channels.
		float volumnRatio = audioMaxVolumn / audioMaxVolumn;
		// A loop count of 0 plays once, at priority 1 and normal rate 1f.
		sp.play(spMap.get(sound), volumnRatio,
				volumnRatio,
				1, number,
				1f);
	}

	private void stopSound(int sound) {
		sp.stop(spMap.get(sound));
	}
}
