package com.galnelix.carwash.newFrame;

import android.support.v4.app.Fragment;
import android.view.View;

import com.galnelix.data.NetDataDecode;

/**
 * Base of the app's fragments: each one handles its own clicks and network replies.
 */
public abstract class SuperFragment extends Fragment implements View.OnClickListener,
		NetDataDecode.OnNetRequestListener {
}
