/*
 * Handles touch itself: one finger drags, a second finger switches to pinch zoom, and lifting any
 * finger ends the gesture. Both moves work by calling layout with new bounds, so the view's own
 * frame grows and shifts. The bounds from the first layout are kept as the start size, which zoom
 * never goes below and snaps back to. screen_W and screen_H bound both moves, which only shift
 * along an axis where the view is larger than them.
 */
package com.galnelix.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image that can be dragged with one finger and zoomed by pinching with two. It never gets
 * smaller than its laid-out size nor larger than three times that, and while it is larger than
 * the screen its edges are kept from coming inside the screen bounds given by setScreen_W and
 * setScreen_H.
 */
public class DragImageView extends ImageView {
	private static final float MAX_SCALE = 3f;

	private Activity mActivity;
	private int screen_W, screen_H;
	private int start_Left = -1, start_Top = -1, start_Right = -1, start_Bottom = -1;
	private int current_x, current_y;
	private float beforeLenght;
	private int mode;
	private static final int MODE_NONE = 0, MODE_DRAG = 1, MODE_ZOOM = 2;

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmActivity(Activity activity) {
		mActivity = activity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only the first layout is recorded. The later layout calls made by drag and zoom also
		// pass through here and must not overwrite the start bounds.
		if (start_Top == -1) {
			start_Left = left;
			start_Top = top;
			start_Right = right;
			start_Bottom = bottom;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = MODE_DRAG;
			current_x = (int) event.getRawX();
			current_y = (int) event.getRawY();
			// While zoomed in, a drag moves the image rather than the pager around it.
			if (start_Top != -1 && getWidth() > start_Right - start_Left && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2) {
				mode = MODE_ZOOM;
				// The finger distance at the moment the second finger lands becomes the base for
				// the first zoom step.
				beforeLenght = spacing(event);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == MODE_DRAG) {
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				drag(x - current_x, y - current_y);
				current_x = x;
				current_y = y;
			} else if (mode == MODE_ZOOM && event.getPointerCount() >= 2) {
				float afterLenght = spacing(event);
				// Each move scales by the ratio to the previous distance and then makes the new
				// distance the base, so the steps compound. Distances of 10 px or less are
				// skipped, which avoids huge ratios when the fingers nearly touch.
				if (beforeLenght > 10f && afterLenght > 10f) {
					zoom(afterLenght / beforeLenght);
					beforeLenght = afterLenght;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting either finger of a pinch ends the gesture, and dragging resumes only after a
			// fresh ACTION_DOWN.
			mode = MODE_NONE;
			break;
		default:
			break;
		}
		// Consuming every event, including ACTION_DOWN, is what makes the later move and pointer
		// events reach this view.
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Moves the view by (dx, dy), only along the sides where it overhangs the screen.
	 */
	private void drag(int dx, int dy) {
		int left = getLeft(), top = getTop(), right = getRight(), bottom = getBottom();
		if (getWidth() > screen_W) {
			// The clamp keeps left at most 0 and right at least screen_W. With screen_W 1080 and
			// bounds -200..1600, dx is held within -520..200, so a drag of +300 moves by 200 and
			// puts the left edge at 0.
			dx = Math.max(Math.min(dx, -left), screen_W - right);
		} else {
			dx = 0;
		}
		if (getHeight() > screen_H) {
			dy = Math.max(Math.min(dy, -top), screen_H - bottom);
		} else {
			dy = 0;
		}
		if (dx != 0 || dy != 0) {
			layout(left + dx, top + dy, right + dx, bottom + dy);
		}
	}

	/**
	 * Scales the view about its centre, between its start size and MAX_SCALE times it.
	 */
	private void zoom(float scale) {
		if (start_Top == -1) {
			return;
		}
		int startW = start_Right - start_Left;
		int startH = start_Bottom - start_Top;
		int newW = Math.round(getWidth() * scale);
		newW = Math.max(startW, Math.min(newW, Math.round(startW * MAX_SCALE)));
		// The height follows the start aspect ratio, not the current one: a 1080x720 start zoomed
		// to width 1620 becomes 1080 high.
		int newH = startW == 0 ? startH : Math.round((float) newW * startH / startW);
		int centerX = (getLeft() + getRight()) / 2;
		int centerY = (getTop() + getBottom()) / 2;
		int left = centerX - newW / 2;
		int top = centerY - newH / 2;
		// At the minimum size the view snaps back to its original position rather than staying
		// centred where it was.
		if (newW <= startW) {
			left = start_Left;
			top = start_Top;
		} else {
			if (newW > screen_W && screen_W > 0) {
				// This is the same edge clamp as in drag. With screen_W 1080, newW 1620 and a
				// centre of 540, left is -270, which lies within -540..0, so it stays.
				left = Math.min(0, Math.max(left, screen_W - newW));
			}
			if (newH > screen_H && screen_H > 0) {
				top = Math.min(0, Math.max(top, screen_H - newH));
			}
		}
		layout(left, top, left + newW, top + newH);
	}
}
