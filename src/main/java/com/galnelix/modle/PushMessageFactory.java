/*
 * Turns a push extra JSON string into an IPushMessage: it reads action_type to pick the class,
 * then deserializes the action string into that class with Gson.
 */
package com.galnelix.modle;

import com.google.gson.Gson;

import org.json.JSONObject;

public class PushMessageFactory {

	private static final String ACTIONTYPE = "action_type";
	private static final String ACTION = "action";

	private static String USER_MESSAGE = "user_message";
	private static String BIDDIMG_USER = "bidding_user";

	/**
	 * Returns null when the extra is not valid JSON, lacks action_type, or names an unknown type;
	 * for example, action_type "bidding_user" yields a BiddingUserMessage.
	 */
	public static IPushMessage getPushMessage(String extra) {
		String actionType = null;
		String action = null;
		try {
			JSONObject json = new JSONObject(extra);
			actionType = json.getString(ACTIONTYPE);
			action = json.getString(ACTION);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			//根据type选择具体逻辑
			if(USER_MESSAGE.equals(actionType)){
				return new Gson().fromJson(action, UserMessage.class);
			}else if(BIDDIMG_USER.equals(actionType)){
				return new Gson().fromJson(action, BiddingUserMessage.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
