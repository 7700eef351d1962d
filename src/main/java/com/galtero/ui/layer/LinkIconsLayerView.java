/*
 * Draws a set of link icons over a page once the layer is shown. Callers add icons and supply the
 * image bounds and a scaler. Making the view VISIBLE starts a show animation and enables drawing
 * after 100 ms. Each draw then maps the icons to screen through the scaler.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.List;

public class LinkIconsLayerView extends LayerView {
	protected List<LinkIcon> icons;
	protected Rect bounds;
	private boolean visible;
	protected Animation showAnimation;

	final String LOG_TAG = this.getClass().getName().toString();

	public LinkIconsLayerView(Context mContext) {
		super(mContext);
		init();
	}
	
	public LinkIconsLayerView(Context mContext, AttributeSet attrs) {
		super(mContext, attrs);
		init();
	}
	
	public LinkIconsLayerView(Context mContext, AttributeSet attrs, int defStyle) {
		super(mContext, attrs, defStyle);
		init();
	}

	private void init() {
		setVisibility(View.INVISIBLE);
		// Drawing stays off until the delayed runnable in setVisibility sets this flag; no other
		// visibility value ever clears it.
		visible = false;
		icons = null;
		bounds = null;
		showAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.show);
		
	}

	/**
	 * Set bounds of image which will be used to place links can't be empty
	 */
	protected void setBounds(Rect bounds, Scaler scaler) {
		this.bounds = bounds;
		this.scaler = scaler;
	}

	protected void addIcons(LinkIcon icon) {
		if (icons == null)
			icons = new ArrayList<LinkIcon>();
		icons.add(icon);
	}
		
	@Override
	public void setVisibility(int visibility) {
		if (visibility == View.VISIBLE) {
			Runnable r = new Runnable() {
				public void run() {
					startAnimation(showAnimation);
					visible = true;
				}
			};
			postDelayed(r, 100);
		}
		super.setVisibility(visibility);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);		
		// Icons are drawn after the children so they appear on top.
		onDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (! visible || icons == null || bounds == null)
			return;
		
		// A scaler made before layout can have zero size, so it is rebuilt from this view's size
		// and the bounds; this needs setBounds to have supplied a non-null scaler.
		if (scaler.getiWidth() == 0 || scaler.getiHeight() == 0) {
			scaler = new Scaler(getWidth(), getHeight());
			scaler.init(new RectF(bounds));
		}

		for (LinkIcon icon : icons) {
			icon.draw(canvas, scaler);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// do nothing
	}

}
