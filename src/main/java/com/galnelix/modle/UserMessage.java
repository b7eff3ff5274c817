/*
 * User-message push payload: on arrival it marks itself as new and posts itself on the EventBus
 * for subscribers, and tapping it reopens the main screen flagged as a new system message.
 */
package com.galnelix.modle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galnelix.carwash.newFrame.MainActivityNew;

import de.greenrobot.event.EventBus;

public class UserMessage implements IPushMessage{

	private boolean hasNew;
	private String message;
	private String name;	
	
	public UserMessage() {		
	}
	
	public UserMessage(boolean hasNew) {
		super();
		this.hasNew = hasNew;
	}

	public boolean hasNew() {
		return hasNew;
	}
	public void setHasNew(boolean hasNew) {
		this.hasNew = hasNew;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String toString() {
		return "UserMessage{" +
				"message='" + message + '\'' +
				", name=" + name +
				'}';
	}

	@Override
	public void receive(Context context) {
		// Set before posting so subscribers see hasNew as true whatever the JSON carried.
		hasNew=true;
		EventBus.getDefault().post(this);
	}
	@Override
	public void onClick(Context context) {
		Bundle b=new Bundle();
		b.putBoolean("isNewMessage", true);
		b.putBoolean("system",true);
		Intent  intent=new Intent(context, MainActivityNew.class);
		intent.putExtras(b);
		// CLEAR_TOP finishes activities above an existing main screen in the task instead of
		// stacking another copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
}
