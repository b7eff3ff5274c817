package com.galnelix.modle;

import android.content.Context;

/**
 * Contract for push payloads built by PushMessageFactory: receive runs on arrival, onClick runs
 * when tapped.
 */
public interface IPushMessage {
	void receive(Context context);
	void onClick(Context context);
}
