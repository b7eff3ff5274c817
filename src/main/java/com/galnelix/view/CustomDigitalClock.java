/*
 * Relies on DigitalClock's own per-second redraw but replaces its text. A second Handler ticker
 * recomputes the remaining time and fires the listener callbacks. The ticker starts when the view
 * is attached, stops when it is detached, and reschedules itself every second until the end
 * callback has fired. setEndTime resets both one-shot flags and restarts the ticker at once if the
 * view is attached; otherwise it only updates the text.
 */
package com.galnelix.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.DigitalClock;

/**
 * Counts down to the time given to setEndTime, showing the rest as HH:mm:ss (whole days are shown
 * by the callers apart). remainFiveMinutes fires once when five minutes are left, timeEnd once
 * at zero.
 */
@SuppressWarnings("deprecation")
public class CustomDigitalClock extends DigitalClock {
	private static final long FIVE_MINUTES = 5 * 60 * 1000;

	/** End time on the SystemClock.elapsedRealtime scale; 0 while none is set. */
	private long endTime;
	private boolean fiveMinutesFired;
	private boolean endFired;
	private ClockListener mClockListener;
	private Handler mHandler;
	private boolean mTickerStopped = true;

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			// With no end time set, the ticker stops without rescheduling, and setEndTime starts
			// it again.
			if (mTickerStopped || endTime == 0) {
				return;
			}
			tick();
			// Removing before posting keeps at most one pending tick, even when setEndTime calls
			// run directly.
			mHandler.removeCallbacks(this);
			if (!endFired) {
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public CustomDigitalClock(Context context) {
		super(context);
	}

	public CustomDigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setClockListener(ClockListener clockListener) {
		mClockListener = clockListener;
	}

	/**
	 * Starts counting down to endTime, an epoch time in milliseconds.
	 */
	public void setEndTime(long endTime) {
		// Counted on the elapsed-time clock, so a change of the wall clock does not move it.
		this.endTime = SystemClock.elapsedRealtime() + (endTime - System.currentTimeMillis());
		// Clearing both flags lets a new end time fire both callbacks again. An end time 10
		// minutes ahead becomes elapsedRealtime() + 600000.
		fiveMinutesFired = false;
		endFired = false;
		if (mHandler != null) {
			mHandler.removeCallbacks(mTicker);
		}
		if (!mTickerStopped) {
			mTicker.run();
		} else {
			setText(remainText());
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mTickerStopped = false;
		// The handler is created on attach, which runs on the UI thread, so ticks are posted to
		// that thread's looper.
		mHandler = new Handler();
		mTicker.run();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mTickerStopped = true;
		if (mHandler != null) {
			mHandler.removeCallbacks(mTicker);
		}
	}

	/**
	 * DigitalClock writes the wall-clock time every second; once an end time is set the
	 * countdown is shown instead.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (endTime != 0) {
			text = remainText();
		}
		super.setText(text, type);
	}

	private void tick() {
		long remain = endTime - SystemClock.elapsedRealtime();
		setText(remainText());
		// Each callback fires at most once per end time. An end time set under five minutes ahead
		// fires remainFiveMinutes on the first tick, and one already past fires only timeEnd.
		if (remain <= FIVE_MINUTES && remain > 0 && !fiveMinutesFired) {
			fiveMinutesFired = true;
			if (mClockListener != null) {
				mClockListener.remainFiveMinutes();
			}
		}
		if (remain <= 0 && !endFired) {
			endFired = true;
			if (mClockListener != null) {
				mClockListener.timeEnd();
			}
		}
	}

	private String remainText() {
		long remain = endTime - SystemClock.elapsedRealtime();
		// A past end time is shown as 00:00:00.
		if (remain < 0) {
			remain = 0;
		}
		// The % 24 drops whole days: 90,061,000 ms left is 90061 s, which is shown as 01:01:01.
		long seconds = remain / 1000;
		long hour = seconds / 3600 % 24;
		long minute = seconds / 60 % 60;
		long second = seconds % 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	public interface ClockListener {
		public void timeEnd();

		public void remainFiveMinutes();
	}
}
