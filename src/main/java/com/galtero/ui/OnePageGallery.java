/*
 * Turns one page per fling: onDown remembers where the gesture started, and onFling moves to the
 * neighbour of that position by sending one arrow key. onInterceptTouchEvent keeps a copy of each
 * down event and takes a mostly horizontal drag away from the children, replaying the saved down
 * first. setChildClickResult(false) turns that interception off.
 */
package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

/**
 * Page gallery that turns exactly one page per fling. A sideways drag that starts on a child
 * which took the touch (an overlay on the page) still turns the page, unless the child has
 * reported through setChildClickResult(false) that it keeps the gesture.
 */
public class OnePageGallery extends Gallery {
	private boolean allowInterception = true;
	/**
	 * A copy made with MotionEvent.obtain; this gallery owns it and recycles it when the next down
	 * replaces it.
	 */
	private MotionEvent firstEvent;
	private int downPosition;

	public OnePageGallery(Context context) {
		super(context);
	}

	public OnePageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OnePageGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		downPosition = getSelectedItemPosition();
		return super.onDown(e);
	}

	/**
	 * Goes to the page next to the one the gesture started on. A drag past half a page may have
	 * moved the selection already; the gallery then just settles on it.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX means the finger moved right, toward the previous page. For
		// example, a gesture that starts on page 5 with velocityX 800 gives target 4, and if the
		// selection is still 5, one left key moves it to 4.
		int target = downPosition + (velocityX > 0 ? -1 : 1);
		int selected = getSelectedItemPosition();
		if (selected != target) {
			int keyCode = target < selected ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
			onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		}
		// Returning true without calling super keeps the gallery from running its own multi-page
		// fling.
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Masking strips the pointer index bits, so the comparisons below see the bare action
		// code.
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			if (firstEvent != null) {
				firstEvent.recycle();
			}
			firstEvent = MotionEvent.obtain(ev);
		} else if (action == MotionEvent.ACTION_MOVE && allowInterception && firstEvent != null) {
			float dx = Math.abs(ev.getX() - firstEvent.getX());
			float dy = Math.abs(ev.getY() - firstEvent.getY());
			// The slop is scaled for the screen density. With a slop of 16 px, dx 20 and dy 5
			// intercepts the drag, while dx 20 and dy 30 leaves the mostly vertical drag to the
			// child.
			if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dx > dy) {
				// The gallery never saw the down, so it is replayed before the gallery takes over.
				onTouchEvent(firstEvent);
				return true;
			}
		}
		return false;
	}

	/**
	 * @param allowInterception false while a child keeps the current gesture for itself
	 */
	public void setChildClickResult(boolean allowInterception) {
		this.allowInterception = allowInterception;
	}
}
