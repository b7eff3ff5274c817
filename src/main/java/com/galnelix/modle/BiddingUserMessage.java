/*
 * Bidding push payload: receiving it does nothing, and tapping it posts it on the EventBus, then
 * opens the needs detail screen for its id.
 */
package com.galnelix.modle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnelix.carwash.activity.NeedsDetailActivity;

import de.greenrobot.event.EventBus;

public class BiddingUserMessage implements IPushMessage {

	private  String id;
	@Override
	public void receive(Context context) {
	}
	@Override
	public void onClick(Context context) {		
		EventBus.getDefault().post(this);
		Bundle b=new Bundle();
		b.putString("bidding_id", id);
		Intent  intent=new Intent(context, NeedsDetailActivity.class);
		intent.putExtras(b);
		// Needed because the context may not be an Activity when a notification is tapped.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);		
	}
}
