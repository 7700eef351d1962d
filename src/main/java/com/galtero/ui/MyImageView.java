/*
 * Reports through OnSubItemClickListener which thumbnail a touch started on, at the down event and
 * before the list resolves the click. The listener is optional; without one, touches pass through
 * unreported.
 */
package com.galtero.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * A thumbnail inside a list row. It tells its listener which thumbnail a touch started on, but
 * leaves the click itself to the list, which then asks the listener for the touched item.
 */
public class MyImageView extends ImageView {

	public interface OnSubItemClickListener {
		void onSubItemClickListener(MyImageView item);
	}

	private OnSubItemClickListener onSubItemClickListener;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSubItemClickListener(OnSubItemClickListener l) {
		onSubItemClickListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction() is compared without masking, so only the first finger's down matches; a
		// second finger's pointer-down and the later events of the gesture never call the
		// listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN && onSubItemClickListener != null) {
			onSubItemClickListener.onSubItemClickListener(this);
		}
		// Not clickable, so this returns false and the list keeps handling the gesture.
		return super.onTouchEvent(event);
	}
}
