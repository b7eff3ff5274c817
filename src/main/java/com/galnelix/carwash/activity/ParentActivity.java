/*
 * Keeps a LocalActivityManager for embedded tab activities in step with this activity: each
 * lifecycle callback first does the framework's own handling, then passes the same event on to the
 * children. Their saved state is nested under its own key in this activity's bundle and handed
 * back on recreation.
 */
package com.galnelix.carwash.activity;

import android.app.LocalActivityManager;
import android.os.Bundle;

/**
 * SuperActivity's contract for screens that host tab activities: a LocalActivityManager driven
 * through this activity's lifecycle, as ActivityGroup does.
 */
public abstract class ParentActivity extends SuperActivity {

	private static final String STATES_KEY = "android:states";

	/**
	 * The true argument runs it in single mode, so only one embedded activity is resumed at a
	 * time.
	 */
	protected LocalActivityManager mLocalActivityManager = new LocalActivityManager(this, true);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle starts the children fresh.
		Bundle states = savedInstanceState != null ? savedInstanceState.getBundle(STATES_KEY) : null;
		mLocalActivityManager.dispatchCreate(states);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle state = mLocalActivityManager.saveInstanceState();
		if (state != null) {
			outState.putBundle(STATES_KEY, state);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passing isFinishing lets the children finish along with this activity rather than only
		// pause.
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(isFinishing());
	}

	public LocalActivityManager getLocalActivityManager() {
		return mLocalActivityManager;
	}
}
