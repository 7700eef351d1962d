package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.galtero.structure.links.Link;

import java.util.ArrayList;
import java.util.List;

/**
 * This positions child views over the page. Child i uses arrRectsTemporary and arrRectsInitial at
 * index i, so both lists must match the child order and count.
 */
public abstract class LayerViewZoom extends ViewGroup{
	
	private final String LOG_TAG = this.getClass().getName().toString();
	
	/** the coefficient of scaling zoom*/
	protected  float scale;	
	
	/** the value of scale after which border not decrease*/
	protected float persistentScale;
	
	protected float persistentHeigth;
	
	/** 			false - page is 'portrait'
	 *  will be true if  wide  horizontally 
	 * */
	protected boolean isWider;
	
	/** coeff helps determine the shape of the rectangle*/
	protected float rectangleCoeff;
	
	/** rectangles are arranged of all elements of different kinds on the page */
	protected ArrayList <RectF> arrRectsTemporary; //after transformation
	protected ArrayList <RectangleHelper> arrRectsInitial; //before transformation 
	
	protected List <ILayerScalerListener> listeners;
	
	/** represents matrix of transformations (scaling) */
	protected  Scaler scaler = null;
	
	/** 1 page or 2 page should be displayed (0 - one page; 1 - double page) */
	protected int   doublePage;
	
	/** an orientation of page*/
	protected boolean isPortrait;
	
	/** this is width of the first page */
	protected int   largePageWidth;
	
	/** equals a width of Canvas of page*/
	protected int   narrowScreenDimension;
	
	/** !!! flag indicating the need to decrease the size of borders of current scale  */
	protected boolean isAbortScalingNeeded;
	
	
	/**
	 * Holds a rect in page coordinates. It is never changed after construction.
	 */
	protected class RectangleHelper {
		
		private float left;
		private float top;
		private float right;
		private float bottom;
		
		public RectangleHelper( float l, float t, float r, float b )
		{
			left 	= l;
			top 	= t;
			right   = r;
			bottom  = b;
		}
		public float getLeft()   { return left;  }
		public float getTop()    { return top;   }
		public float getRight()  { return right; }
		public float getBottom() { return bottom;}	
	}; //RectangleHelper
	
	public LayerViewZoom(Context context) {
		super(context);		
		scale = 1;
		persistentScale = 5;
		isWider = false;
		rectangleCoeff = 0;
		isAbortScalingNeeded = true;
		
		scaler = null;
		init();
	}

	public LayerViewZoom(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		scale = 1;
		persistentScale = 5;
		isWider = false;
		rectangleCoeff = 0;
		isAbortScalingNeeded = true;
		
		scaler = null;
		init();
	}

	public LayerViewZoom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		scale = 1;
		persistentScale = 5;
		isWider = false;
		rectangleCoeff = 0;
		isAbortScalingNeeded = true;
		
		scaler = null;
		init();
		
	}
	
	private void init(){
		arrRectsTemporary = new ArrayList<RectF>();
		arrRectsInitial   = new ArrayList<RectangleHelper>();
	}
	
	/**
	 * Coordinates are cut to int before scaling. For example, left 100.7 at scale 2 with p.x 30
	 * gives 230.
	 */
	public void setNewCoords(PointF p)
	{
		for(int i = 0; i < arrRectsTemporary.size(); i++){
			RectF r_temporary = arrRectsTemporary.get(i);
			RectangleHelper r_initial   = arrRectsInitial.get(i);
			int x1_p = (int)r_initial.getLeft();
			int x2_p = (int)r_initial.getRight();
			int y1_p = (int)r_initial.getTop();
			int y2_p = (int)r_initial.getBottom();
			
			r_temporary.left = (int)(x1_p * scale + p.x);
			r_temporary.right= (int)(x2_p * scale + p.x);
			r_temporary.top  = (int)(y1_p * scale + p.y);
			r_temporary.bottom = (int)(y2_p * scale + p.y);
			
			// The entry was mutated in place, so it stays the same object the list already held.
			arrRectsTemporary.set(i, r_temporary);
			
			requestLayout();	
		}
	}
	
	// Save current scale
	public void setScale(Matrix m)
	{
		// Only the X scale is read. This assumes the matrix scales uniformly, with no rotation or
		// skew.
		float[] values = new float[9];
		m.getValues(values);
		scale = values[0]; // takes a scale factor on 'X'
	}
	
	/**
	 * Method sets values of a variables which are useful to manipulate scalability 
	 * relatively proportions of the page
	 * @param doublePage - indicates whether two pages appear portrayed (0 - one page; 1 - double page)
	 * @param isPortrait - true - page in the narrow dimension is taken by vertical
	 * @param largePageWidth - the width of the first page in case of a two-page mode
	 */
	public void setDoubleView(int doublePage, boolean isPortrait, int largePageWidth)
	{
		this.doublePage   = doublePage;
		this.isPortrait   = isPortrait;
		this.largePageWidth = largePageWidth;
	}
	
	/** sets the narrow screen dimension */
	public void setNarrowScreenDimension(int d)
	{
		this.narrowScreenDimension = d;
	}
	
	/** !!! flag indicating the need to decrease the size of borders of current scale  */
	public void setAbortScaleNeeded(boolean abortPermission)
	{
		this.isAbortScalingNeeded = abortPermission;
	}
	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// arrRectsTemporary needs at least getChildCount() entries, or get(i) throws.
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			float abortScaleX = 0;
			float abortScaleY = 0;
			View child = getChildAt(i);
			int x1 = (int)arrRectsTemporary.get(i).left;
			int x2 = (int)arrRectsTemporary.get(i).right;
			int y1 = (int)arrRectsTemporary.get(i).top;
			int y2 = (int)arrRectsTemporary.get(i).bottom;
			
			// shrink borders once the element gets wider than the narrow screen dimension
			if (isAbortScalingNeeded) {
				// The first time a child grows wider than narrowScreenDimension, the current scale
				// becomes the threshold and the width/height ratio is stored. Nothing here resets
				// isWider, so this latches once per view.
				if (x2 - x1 > narrowScreenDimension && !isWider) {
					isWider = true;
					persistentScale = scale;
					rectangleCoeff = (float)(x2 - x1) / (float)(y2 - y1);
				}
				// Shrinking starts only once the threshold and ratio have latched.
				if (isWider && scale >= persistentScale) {
					// Integer division happens before adding 2. For example, width 1000 with
					// narrow 800 gives 102 per side, leaving 796 px. With ratio 1.6, Y shrinks by
					// 63.75 per side.
					abortScaleX = (x2 - x1 - narrowScreenDimension) / 2 + 2;
					abortScaleY = abortScaleX / rectangleCoeff;
					Log.v("VideoViewLayer", "FIRST");
				} else {
					Log.v("VideoViewLayer", "SECOND");
					abortScaleX = 0;
					abortScaleY = 0;
				}
			}
			
			// The child is inset equally on opposite sides, which keeps it centred in its rect.
			child.layout((int)(x1 + abortScaleX), (int)(y1 + abortScaleY),
						 (int)(x2 - abortScaleX), (int)(y2 - abortScaleY));
			Log.v("VideoViewLayer_Constructor", "x1=" + (int)(x1 + abortScaleX) + "  y1 =" + (int)(y1 + abortScaleY)
					+ "  x2 = " + (int)(x2 - abortScaleX) + "  y2 =" + (int)(y2 - abortScaleY));
		}
	}

	
	/**
	 * dynamically adds a view of object on page
	 * @param link - object of element on page
	 */
	public abstract void addView(Link link);

}
