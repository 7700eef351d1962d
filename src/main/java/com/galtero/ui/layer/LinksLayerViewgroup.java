/*
 * Hosts one child view per link and positions, animates and hit-tests them. addLink picks a child
 * type from the link type and the hosting activity, then tags the child with a LinkviewData.
 * setBounds stores the model area, and onLayout maps it onto the group's size through a new
 * scaler, laying each child over its link. The first draw posts a delayed runnable that marks
 * every child's data visible and starts entry animations. The show animation's end starts a fade
 * on plain children, and the fade's end turns off every child's background.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galtero.Config;
import com.galtero.InterstitialActivity;
import com.galtero.PageActivity;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.Link;
import com.galtero.ui.SlideshowView;
import com.galtero.ui.mediadeck.VideoSurfaceView;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.List;

public class LinksLayerViewgroup extends LayerView
{
	private final String LOG_TAG = getClass().getName().toString();

	protected List<LinkActivator> links;
	protected boolean visible;
	protected Rect bounds;
	protected Animation.AnimationListener showAnimationListener;
	protected Animation.AnimationListener fadeAnimationListener;
	protected Animation fadeAnimation;
	protected Animation showAnimation;
	protected Animation singleVideoAnimation;
	
	/**
	 * Set on every layout pass to the group's width and height in pixels; they size the scaler.
	 */
	private int usefulWidth;  //screen useful area
	private int usefulHeight;
	
	public LinksLayerViewgroup(Context context) 
	{
		super(context);
		init();
	}
	
	public LinksLayerViewgroup(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public LinksLayerViewgroup(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private boolean initialized = false;
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int cnt = getChildCount();
		
		usefulHeight = bottom - top;
		usefulWidth = right - left;
		
		// With no bounds, or empty ones, children keep their previous layout, so setBounds must
		// run before a layout pass for links to be placed.
		if(bounds == null || bounds.isEmpty()){
			return;
		}
	
		scaler = new Scaler(usefulWidth, usefulHeight);
		scaler.init(bounds.left, bounds.top, bounds.right, bounds.bottom);
		
		for(int i=0; i<cnt; i++) {
		
			View child = this.getChildAt(i);
	
			Object tag = child.getTag();
			// Only tagged children are positioned, and every tag is cast to LinkviewData.
			if(tag != null) {
				LinkviewData data = (LinkviewData)tag;
				Link link = data.getLinkActivator().getLink();
				int offsetX = data.getLinkActivator().getOffset();
				
				if (link.getType() != 2) {
					int childLeft = scaler.getScreenX(link.getX1() + offsetX);
					int childTop = scaler.getScreenY(link.getY1());
					int childRight = scaler.getScreenX(link.getX2() + offsetX);
					int childBottom = scaler.getScreenY(link.getY2());
					
					child.layout(childLeft, childTop, childRight, childBottom);
					
				} else {
					
					//Links no higher than 60 are enlarged by 10% on each side
					
					float childWidth = link.getX2() - link.getX1();
					float childHeight = link.getY2() - link.getY1();
					
					Log.v(LOG_TAG, " childWidth = " + childWidth);
					
					int widthIncrease = 0;
					int heightIncrease = 0;
					
					if(childHeight <= 60f) {
						widthIncrease = (int)(childWidth * 0.1f);
						heightIncrease = (int)(childHeight * 0.1f);
					}
					
					// The enlargement comes from the link's model size but is applied in screen
					// pixels. A 100 by 50 link grows by 10 pixels sideways and 5 pixels vertically
					// on each side, whatever the scale.
					int childLeft = scaler.getScreenX(link.getX1() + offsetX) - widthIncrease;
					int childTop = scaler.getScreenY(link.getY1()) - heightIncrease;
					int childRight = scaler.getScreenX(link.getX2() + offsetX) + widthIncrease;
					int childBottom = scaler.getScreenY(link.getY2()) + heightIncrease;
					
					child.layout(childLeft, childTop, childRight, childBottom);
				}
			}
		
		}
		
	}
	
	private void init() 
	{
		// Set as soon as any constructor runs, so isInitialized is true for every constructed
		// instance.
		this.initialized = true;
		visible = false;
	    links = null;
	    bounds = null;
	    fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade);
	    showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.show);
	    singleVideoAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.single_video_anim);
	    	   	    
	    showAnimationListener = new Animation.AnimationListener() 
	    {
	        public void onAnimationStart(Animation animation){}
	        public void onAnimationRepeat(Animation animation){}
	        public void onAnimationEnd(Animation animation) 
	        {
	            // Runs 100 ms after the show animation ends and fades every child except autoplay
	            // videos and slideshows; the fade listener then clears the background flags.
	            Runnable r = new Runnable() 
	            {
	                public void run() 
	                {
	                	for(int i=0; i<getChildCount(); i++) {
	                		final View v = getChildAt(i);
	                		if (!(v instanceof VideoViewAutoPlay || v instanceof SlideshowView)) {
	                			v.startAnimation(fadeAnimation);
	                		}
	                	}
	                }
	            };
	            postDelayed(r, 100);
	        }
	    };
	    
	    showAnimation.setAnimationListener(showAnimationListener);
	    
	    fadeAnimationListener  = new Animation.AnimationListener() 
	    {
	        public void onAnimationStart(Animation animation){}
	        public void onAnimationRepeat(Animation animation){}
	        public void onAnimationEnd(Animation animation) 
	        {
	        	 int c = getChildCount();
	        	 for(int i=0; i<c; i++) {
	        		 View child = getChildAt(i);
	        		 
	        		 Object tag = child.getTag();
	        		 if(tag != null) {
	        			 LinkviewData data = (LinkviewData)tag;
	        			 // With the flag off, LinkView children stop painting the fill and frame
	        			 // and keep only their icons.
	        			 data.setBackgroundShow(false);
	        		 }
	        	 }
	        	 
	        	 LinksLayerViewgroup.this.postInvalidate();
	        }
	    };
	    
	    fadeAnimation.setAnimationListener(fadeAnimationListener);
	}
	

	  /**
	   * Uses GONE, so the group and its children also stop taking layout space.
	   */
	  public void setInvisible() {
	    
	      for(int i=0; i<getChildCount(); i++) {
	         View child = getChildAt(i);
	         child.setVisibility(View.GONE);
	      }
	      this.setVisibility(View.GONE);
	  }
	
	public void setIconsLayer(LinkIconsLayerView iconsLayer) 
	{
	}

	/**
	 * Only the model area is stored; the scaler is rebuilt from it on the next onLayout.
	 */
	public void setBounds(int width, int height) 
	{
		bounds = new Rect(0,0,width,height);
	}

    public void addLink(LinkActivator link) 
    {
    	Link parentLink = link.getLink();
    	Context context = getContext();
    	
    	if(links == null) {
    		links = new ArrayList<LinkActivator>();
    	} 
    	
    	// An activator already in the list is not added again, but a new child view is still
    	// created and added on every call.
    	if(!links.contains(link)) {
    		links.add(link);
    	}
    	
    	//Create corresponding views
    	View child;
    	// isLeft is read here, so setLeft must be called before addLink for an HTML overlay to get
    	// the right side.
    	if((parentLink.getType() == 19 || parentLink.getType() == 7)
    			&& context instanceof PageActivity) {
			child = new HtmlOverlayView(context, parentLink, isLeft);
		} else if(parentLink.getType() == 2 && !parentLink.isPopup()
				 && (context instanceof PageActivity || context instanceof InterstitialActivity)) {
				child = new VideoSurfaceView(context, parentLink, this);
				Config.formAbsoluteUrl(-1, parentLink.getUrl());
		} else if(parentLink.getType() == 17 && !parentLink.isPopup() 
				&& (context instanceof PageActivity || context instanceof InterstitialActivity)) {
				child = new SlideshowView(context, (CarouselLink)parentLink, false,this);
		} else {
			child = new LinkView(context);
		}
		
		
		LinkviewData data = new LinkviewData(link);
		// Children start with the background on but not visible, so a LinkView draws nothing until
		// the runnable posted by onDraw marks its data visible.
		data.setBackgroundShow(true);
		data.setVisible(false);
		child.setTag(data);
		this.addView(child);
    	
    }
	
	private boolean isLeft;
    public void setLeft(boolean left) {
    	isLeft = left;
    }
    
    public boolean isInitialized() {
    	return this.initialized;
    }


	@Override
	protected void dispatchDraw(Canvas canvas) 
	{
		super.dispatchDraw(canvas);
		onDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) 
	{		
		
		super.onDraw(canvas);
		
		if(!visible) 
		{
			Runnable r = new Runnable() {
		        public void run() {
		        	int c = getChildCount();
		        	// In an InterstitialActivity the flag turns on only once the group has
		        	// children; otherwise a later draw posts the runnable again.
		        	if(getContext() instanceof InterstitialActivity){
		        		if(c != 0){
			        		visible = true;
			        	}
		        	}else{
		        		visible = true;
		        	}
		        	
		        	
		    		for(int i=0; i<c; i++) 
		    		{
		    			final View v = getChildAt(i);
		    			//HTML overlays and a lone video use the single video animation
		    			if(v instanceof HtmlOverlayView || 
		    					(c == 1 && v instanceof VideoSurfaceView)) 
		    			{
		    			    v.startAnimation(singleVideoAnimation);
		    			} 
		    			else if(!(v instanceof VideoSurfaceView || v instanceof SlideshowView)) {
		    				Log.v(LOG_TAG, " !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		    				v.startAnimation(showAnimation);
		    			}
	    				
		    			Object tag = v.getTag();
		    			if(tag != null) {
		    				LinkviewData d = (LinkviewData)tag;
		    				d.setVisible(true);
		    				
		    				d.getLinkActivator().getLink();
		    			}
		    		}
		        }
	     };
	            
	            postDelayed(r, 100);
		} 
	}
	
	/**
	 * Returns the hit flag of the last link checked. A type 19 hit on the last link returns true,
	 * while a type 19 hit followed only by misses returns false.
	 */
	public boolean hit(int x, int y)
	{
    	if(links != null) {
    		boolean hit = false;
    		for(int i=0; i<links.size(); i++) {
    			LinkActivator link = links.get(i);
    			hit = link.hit(scaler.getRealX(x), scaler.getRealY(y));
    			if(hit) {
    				//Type 7 links never take the hit, type 19 links let the search go on
    				if(link.getLink().getType() == 7) {
    					return false;
    				}
    				if(link.getLink().getType() != 19) {
    					return true;
    				}
    			}
    		}
    		return hit;
    	}
    	
    	return false;
	}
	
	
}
