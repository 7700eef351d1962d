/*
 * Horizontal container that builds ToolButtons of equal weight, gives each new button the pressed
 * background last set, and redraws its children when its enabled state changes. Every bar reads
 * the same process-wide ToolBarState, so state written through one bar is seen by all others.
 */
package com.galtero.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row of ToolButtons of equal width (LinearLayout is horizontal by default). Both constructors
 * call init().
 */
public class ToolBar extends LinearLayout {
	/** Set before init() runs, since subclasses read it there. */
	protected ToolBarState state = ToolBarState.getInstance();

	/**
	 * Resource id handed to each button that addButton creates; it stays zero until
	 * setDownBackground is called.
	 */
	private int downBackground;

	public ToolBar(Context context) {
		super(context);
		init();
	}

	public ToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Subclasses add their buttons here.
	 */
	protected void init() {
	}

	public ToolBarState getState() {
		return state;
	}

	public ToolButton addButton(String text, int enableImage, int disableImage) {
		ToolButton button = new ToolButton(getContext(), this);
		button.setText(text);
		button.setEnableImage(enableImage);
		button.setDisableImage(disableImage);
		button.setDownBackground(downBackground);
		// Width 0 with weight 1 gives every button an equal share of the row, whatever the length
		// of its text.
		addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		return button;
	}

	/**
	 * Sets the pressed background of every button, including those added later.
	 */
	public void setDownBackground(int resId) {
		downBackground = resId;
		// Children that are not ToolButtons are skipped, so other views may share the bar.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof ToolButton) {
				((ToolButton) getChildAt(i)).setDownBackground(resId);
			}
		}
	}

	/**
	 * The buttons draw the bar's state, so they are redrawn with it.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).invalidate();
		}
	}
}
