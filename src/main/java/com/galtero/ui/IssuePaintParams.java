package com.galtero.ui;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * Class which holds some paint utilities. Is a singleton.
 */
public class IssuePaintParams {
	private Paint textPaint;
	private Paint bgPaint;
	private Bitmap arrow;
	private Bitmap curr;

	/**
	 * Set only by init. IssueView checks it so the paints and bitmaps are built once and shared by
	 * every view.
	 */
	private boolean completed = false;
	private static IssuePaintParams instance;

	private IssuePaintParams() {
	}

	public static IssuePaintParams getInstance() {
		if (instance == null) {
			instance = new IssuePaintParams();
		}
		return instance;
	}

	/**
	 * All four values are replaced together and the object is marked complete.
	 */
	public void init(Paint textPaint, Paint bgPaint, Bitmap arrow, Bitmap curr) {
		this.textPaint = textPaint;
		this.bgPaint = bgPaint;
		this.arrow = arrow;
		this.curr = curr;

		completed = true;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * @return Text Paint used to draw over the Issue
	 */
	public Paint getTextPaint() {
		return textPaint;
	}

	/**
	 * @return Background Paint used to draw behind the text
	 */
	public Paint getBgPaint() {
		return bgPaint;
	}

	/**
	 * @return Arrow bitmap used to indicate that an issue needs to be downloaded
	 */
	public Bitmap getArrow() {
		return arrow;
	}

	/**
	 * @return Current bitmap used to indicate the current page number in an issue
	 */
	public Bitmap getCurr() {
		return curr;
	}
}
