/*
 * Lifecycle callbacks for a module hosted by an Activity: creation, attaching to the Activity and
 * its root view, resume, stop and destroy.
 */
package com.galnelix.decode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public interface ModelBase {

	public void onCreate(Bundle savedInstanceState);
	
	public void attach(Activity activity,View rootView);

	public void onDestroy();

	public void onResume();

	public void onStop();

}
