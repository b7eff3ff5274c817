/*
 * Registers the user id with JPush both as the alias and as the only tag, so pushes can be
 * addressed to that user either way.
 */
package com.galnelix.push;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送设置
 */
public class PushUtil {

	/**
	 * 以用户id作为推送的别名和标签
	 */
	public static void setPushTag(Context context, String userId) {
		Set<String> tags = new HashSet<String>();
		tags.add(userId);
		JPushInterface.setAliasAndTags(context, userId, tags);
	}
}
