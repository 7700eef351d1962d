/*
 * Draws links straight onto its own canvas rather than through child views, and runs a
 * show-then-fade cycle on itself. setBounds defines the model area, which is mapped to the view
 * through a scaler that is also handed to the optional icons layer. Each added link may contribute
 * an icon to that layer. The first draw posts a delayed runnable that starts the show animation
 * and sets the visible flag. The icons layer appears when that animation starts, and this layer
 * fades out and turns invisible after it ends.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.List;

public class LinksLayerView extends LayerView 
{
final String LOG_TAG = getClass().getName().toString();
	
protected List<LinkActivator> links;
protected boolean visible;
protected Rect bounds;
protected Animation.AnimationListener showAnimationListener;
protected Animation fadeAnimation;
protected Animation showAnimation;
private LinkIconsLayerView iconsLayer;

	

	public LinksLayerView(Context context) 
	{
		super(context);
		init();
	}
	
	public LinksLayerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public LinksLayerView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init() 
	{
		visible = false;
	    links = null;
	    bounds = null;
	    iconsLayer = null;
	    fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
	    showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.show);
	    
	    showAnimationListener = new Animation.AnimationListener() 
	    {
	        public void onAnimationStart(Animation animation){
	        	
	        	if(iconsLayer != null){
	        		iconsLayer.setVisibility(View.VISIBLE);
	        	}
	        }
	        public void onAnimationRepeat(Animation animation){}
	        public void onAnimationEnd(Animation animation) 
	        {
	            Runnable r = new Runnable() 
	            {
	                public void run() 
	                {
	                	startAnimation(fadeAnimation);
	                	LinksLayerView.this.setVisibility(View.INVISIBLE);
	                }
	            };
	            // The fade and hiding run 100 ms after the show animation ends, through the view's
	            // message queue.
	            postDelayed(r, 100);
	        }
	    };
	    
	    showAnimation.setAnimationListener(showAnimationListener);
	    
	}
	
	

	public void setIconsLayer(LinkIconsLayerView iconsLayer) 
	{
		this.iconsLayer = iconsLayer;
	}

	/**
	 * The scaler is built from the view's current size, which is zero before the first layout;
	 * onDraw rebuilds it when either dimension is zero.
	 */
	public void setBounds(int width, int heigh) 
	{
		bounds = new Rect(0,0,width,heigh);
		scaler = new Scaler(getWidth(), getHeight());
		scaler.init(0,0,width,heigh);
		if(iconsLayer != null) {
			Log.v(LOG_TAG, "Set bounds in LinksLayerView");
			iconsLayer.setBounds(bounds, scaler);
		}
	}

    public void addLink(LinkActivator link) 
    {
    	// The list is created lazily, so hit returns false and nothing is drawn until the first
    	// link is added.
    	if(links == null) {
    		links = new ArrayList<LinkActivator>();
    	}
    	
    	if(iconsLayer != null) {
    		LinkIcon linkIcon = link.createLinkIcon();
    		if(linkIcon != null) {
    			iconsLayer.addIcons(linkIcon);
    		}
    	}
    	
    	links.add(link);
    }


	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		// Link content is painted after the children, so it lies on top of them.
		super.dispatchDraw(canvas);
		onDraw(canvas);
	}
	

	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Until the posted runnable runs, visible stays false and no links are drawn.
		if(!visible) 
		{
			Runnable r = new Runnable() 
		    {
		        public void run() 
		        {
		        	LinksLayerView.this.startAnimation(showAnimation);
		        	visible = true;
		        }
		    };
	            
	            postDelayed(r, 100);
		} 
		
		if(visible && links != null && bounds != null) {
    		if(scaler.getiWidth() == 0 || scaler.getiHeight() == 0) {
    			scaler = new Scaler(getWidth(), getHeight());
    			scaler.init(new RectF(bounds));
    		}
    		
    		int count = links.size();
    		for(int i=0; i<count; i++) {
    			LinkActivator link = links.get(i);
    			link.draw(canvas, scaler, false);
    		}
    	}
	}
	
	/**
	 * Converts the screen point to model coordinates and stops at the first link that reports a
	 * hit.
	 */
	protected boolean hit(int x, int y) 
	{
    	if(links != null) {
    		boolean hit = false;
    		for(int i=0; i<links.size() && !hit; i++) {
    			LinkActivator link = links.get(i);
    			hit = link.hit(scaler.getRealX(x), scaler.getRealY(y));
    		}
    		return hit;
    	}
    	
    	return false;
	}


	/**
	 * Positions nothing; all content is painted in onDraw.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r,
			int b) {
	}
	

}
