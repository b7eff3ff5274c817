package com.cjf.ui;

/*
 * 公共资源类，使用应用的资源id
 */
public final class R {
    public static final class color{
    	public static final int color_white=0x7f090002;
    	public static final int color_black=0x7f090003;
    	public static final int transparent=0x7f09000c;
    }
    public static final class string{
    	public static final int app_name=0x7f070004;
    }
}
