/*
 * Lays out children in a RelativeLayout whose height is forced to its width times scale, with
 * scale read from attributes or set through setScale.
 */
package com.galnelix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.galnelix.carwash.R;

public class SquareLayout extends RelativeLayout {
	private float scale;
	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.ToolBar);
		// Reads index 0 of the ToolBar attributes and defaults to 1, which gives a square.
		scale=a.getFloat(0, 1);
	}
	public SquareLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.ToolBar);
		scale=a.getFloat(0, 1);
	}
	/**
	 * Leaves scale at 0, so the height measures 0 until setScale is called.
	 */
	public SquareLayout(Context context) {
		super(context);
	}
	public void setScale(float scale){
		this.scale=scale;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0,heightMeasureSpec));
		
		int childWidthSize=getMeasuredWidth();
		@SuppressWarnings("unused")
		int childHeightSize=getMeasuredHeight();
		//高度按宽度乘以比例
		widthMeasureSpec=View.MeasureSpec.makeMeasureSpec(childWidthSize, View.MeasureSpec.EXACTLY);
		// The height is truncated to int: a width of 400 with scale 0.75 gives an exact height of
		// 300.
		heightMeasureSpec=View.MeasureSpec.makeMeasureSpec((int)(childWidthSize*scale), View.MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
