/*
 * Splits its height into equal slots, one per label, and turns the vertical touch position into a
 * slot index. dispatchTouchEvent stores that index in choose, and onDraw reads choose to color
 * that label. The listener and the optional TextView hear only about changes of index, and lifting
 * or cancelling clears choose and hides the TextView.
 */
package com.galnelix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Vertical index bar: "All" and then A to Z. Touching or sliding over it reports the letter under
 * the finger and shows it in the given TextView until the finger is lifted.
 */
public class SideBar extends View {
	/**
	 * Public and static, so every SideBar shares it; its 27 entries set both the slot count in
	 * onDraw and the index range checked in dispatchTouchEvent.
	 */
	public static String[] letters = {"All", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
	/**
	 * -1 while no finger is down; otherwise an index into letters.
	 */
	private int choose = -1;
	private Paint paint = new Paint();
	private TextView mTextDialog;

	public SideBar(Context context) {
		super(context);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SideBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		// Integer division: a height of 540 gives 27 slots of 20 px, and any remainder at the
		// bottom stays empty.
		int singleHeight = height / letters.length;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
			paint.setAntiAlias(true);
			paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
					getResources().getDisplayMetrics()));
			float xPos = width / 2 - paint.measureText(letters[i]) / 2;
			// The baseline sits at the bottom of slot i; with 20 px slots, index 1 (A) is drawn on
			// y = 40.
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], xPos, yPos, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float y = event.getY();
		final int oldChoose = choose;
		// Same proportion as the slots: with height 540, y = 45 gives 45 / 540 * 27 = 2.25,
		// truncated to 2, which is B.
		final int c = (int) (y / getHeight() * letters.length);

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			break;
		default:
			// Fires once per slot, so sliding inside one slot reports nothing new; positions
			// giving an index outside 0..26 are ignored.
			if (oldChoose != c && c >= 0 && c < letters.length) {
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = c;
				invalidate();
			}
			break;
		}
		// Returning true for every action, DOWN included, keeps the whole gesture coming to this
		// view.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
