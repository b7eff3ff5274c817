/*
 * Shows an activity's bottom bar as either one center label or a left and right pair inside a
 * linear layout, with all three labels sharing one click listener.
 */
package com.galnelix.utils;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnelix.carwash.R;

public class BottomManager {
	private TextView bottom_center;
	private LinearLayout linearlayout;
	private TextView bottom_left,bottom_right;
	private boolean flag;
	private String centerString="";
	private String leftString="";
	private String rightString="";
	/**
	 * Finds the views by id, so the activity's content view must already be set, then shows the
	 * bar once.
	 */
	public BottomManager(Activity activity,View.OnClickListener clickListener,String centerString,String leftString,String rightString,boolean flag){
		bottom_center=(TextView)activity.findViewById(R.id.bottom_center);
		bottom_center.setOnClickListener(clickListener);
		linearlayout=(LinearLayout)activity.findViewById(R.id.linearlayout);
		bottom_left=(TextView)activity.findViewById(R.id.bottom_left);
		bottom_right=(TextView)activity.findViewById(R.id.bottom_right);
		bottom_left.setOnClickListener(clickListener);
		bottom_right.setOnClickListener(clickListener);
		this.flag=flag;
		this.centerString=centerString;
		this.leftString=leftString;
		this.rightString=rightString;
		showTitle();
	}
	public void showTitle(){
		// When all three texts are empty the whole bar is hidden; a null center text throws here.
		if(centerString.equals("")&&leftString.equals("")&&rightString.equals("")){
			bottom_center.setVisibility(View.GONE);
			linearlayout.setVisibility(View.GONE);
		}else{
			// A true flag shows the pair and ignores the center text; with flag false and texts
			// "", "OK", "" the center label shows empty.
			if(flag){
				bottom_center.setVisibility(View.GONE);
				linearlayout.setVisibility(View.VISIBLE);
				bottom_left.setText(leftString);
				bottom_right.setText(rightString);
			}else {
				linearlayout.setVisibility(View.GONE);
				bottom_center.setVisibility(View.VISIBLE);
				bottom_center.setText(centerString);
			}
		}
	}
}
