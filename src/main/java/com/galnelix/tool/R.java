package com.galnelix.tool;

/*
 * 要下载的资源类
 */
public final class R {
    public static final class layout{
    	public static final int download_notification=0x7f030053;
    }
    public static final class id{
    	public static final int myProcessBar=0x7f0a01bd;
    	public static final int notify_icon=0x7f0a01bc;
    	public static final int title=0x7f0a0021;
    }
}
