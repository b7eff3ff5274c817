/*
 * Gathers the app key, redirect address and requested permission scope used when authorizing the
 * app.
 */
package com.galnelix.sina;

public interface Constants {
    String APP_KEY = "YOUR_APP_KEY";
    String REDIRECT_URL = "http://open.weibo.com/apps/YOUR_APP_KEY/info/advanced";
    /**
     * Joined at compile time into one comma-separated list of permission names, with no comma
     * after the last one.
     */
    String SCOPE =
            "email," +          //获取邮箱
            "direct_messages_read," +   //获取私信
                    "direct_messages_write,"+//发送私信
                    "friendships_groups_read,"+//获取好友
                    "friendships_groups_write,"+//编辑序列好友
                    "statuses_to_me_read,"+//获取@信息
                    "follow_app_official_microblog,"+//关注应用微博
                    "invitation_write"//从应用邀请好友
                    ;
}
