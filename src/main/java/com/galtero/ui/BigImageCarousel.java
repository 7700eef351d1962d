/*
 * Shows one image at a time from a rollover's SKU list, with a shadow strip and a row of
 * checkbox-style indicators beneath it. setParentRollover loads the list, putting an element built
 * from the rollover itself first, sizes the image and calls showBitmap. showBitmap decodes the
 * current element's file, copies its url, price and description into the rollover, and builds the
 * indicator row once per rollover id. A tap on an indicator or a horizontal swipe changes the
 * position, and changeImageData redraws and then runs the attached RolloverAction. Both paths move
 * the mark through the shared lastSelected field.
 */
package com.galtero.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverAction;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;

public class BigImageCarousel extends LinearLayout{
	
	private final String LOG_TAG = getClass().getName().toString();
	private int density = 1;
	
	/**
	 * Indicator image for one list position. It keeps its own selected flag and swaps its drawable
	 * only when initialize is called, so every flag change here is followed by initialize.
	 */
	private class CheckBoxItem extends ImageView{
		
		public CheckBoxItem(Context context){
			super(context);
			
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					17.f);
			
			
			param.gravity = 0x00000011;
			this.setLayoutParams(param);
			this.setOnClickListener(listener);
		}
		
		private boolean selected;
		private int position;
		
		private OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// lastSelected must be non-null by the time of a click; the row-building loop in
				// showBitmap sets it to item 0 when it is still null.
				setSelected(true);
				int pos = getPosition();
				initialize();
				lastSelected.setSelected(false);
				lastSelected.initialize();
				lastSelected = CheckBoxItem.this;
				changeImageData(pos);
				
			}
		};
		
		/**
		 * Stores the flag only and does not call the superclass, so the view's own selected state
		 * stays as it was.
		 */
		@Override
		public void setSelected(boolean selected) {
			
			this.selected = selected;
			
		}
		
		public void setPosition(int position){
			this.position = position;
		}
		
		public int getPosition(){
			return this.position;
		}
		
		public void initialize(){
			if(selected)
				setImageDrawable(checkBoxSelect);
			else
				setImageDrawable(checkBoxNoSelect);
		}
		
	}
	/**
	 * Index into list of the element on screen; 0 is the element built from the rollover itself.
	 */
	private int position = 0;
	/**
	 * X of the last ACTION_DOWN, compared with the ACTION_UP x to detect a swipe.
	 */
	private float actionDownCoordinate;
	/**
	 * Set by a swipe so showBitmap also moves the indicator mark and fires changeImageData;
	 * changeImageData clears it.
	 */
	private boolean fling;
	private ArrayList<CheckBoxItem> checkBoxList = new ArrayList<CheckBoxItem>();
	private ArrayList<RolloverLink.SKUElement> list;
	private ImageView image;
	private ImageView shadow;
	private Context context;
	private boolean bigScreenMode;
	private RolloverAction action;
	private RolloverLink rollover;
	/**
	 * The indicator row is built once per rollover id; setParentRollover clears this when the id
	 * changes.
	 */
	private boolean checkBoxInitialized = false;
	private float scaleWhenZoom = 1.f;
	/**
	 * Starts at -1 so the first rollover passed in always resets the row and the position.
	 */
	private int lastRolloverId = -1;
	private final int MARGINS_COLORS_FOR_IMAGES = 0xFF909296;
	private final int REALSHADOWWIDTH = 400,
					REALSHADOWHEIGHT = 15;
	
	
	public BigImageCarousel(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public BigImageCarousel(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public BigImageCarousel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private Drawable checkBoxSelect;
	private Drawable checkBoxNoSelect;
	private LinearLayout checkBoxLayout;
	
	/**
	 * Children are stacked vertically as image, shadow, indicator row. The two indicator drawables
	 * are loaded once and shared by all items.
	 */
	private void init(){
		this.setOrientation(VERTICAL);
		checkBoxSelect = context.getResources().getDrawable(R.drawable.check_box_select);
		checkBoxNoSelect = context.getResources().getDrawable(R.drawable.check_box_no_select);
		
		checkBoxLayout = new LinearLayout(context);
		
		image = new ImageView(context);
		image.setPadding(1, 1, 1, 1);
		image.setBackgroundColor(MARGINS_COLORS_FOR_IMAGES);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		shadow = new ImageView(context);
		shadow.setImageDrawable(context.getResources().getDrawable(R.drawable.rollover_shadow));
		shadow.setScaleType(ImageView.ScaleType.FIT_XY);
		
		addView(image);
		addView(shadow);
		addView(checkBoxLayout);
		
	}
	
	/**
	 * Set from the rollover's jpg size in setParentRollover. showBitmap falls back to the bitmap
	 * size plus 2 only when either value is 0; for example, 300x200 at scale 1.5 gives
	 * (302*1.5)=453 by (202*1.5)=303, and the 2 covers the 1px padding on each side.
	 */
	int imageWidth,
				imageHeight;
	
	/**
	 * Does nothing when position is past the end of list.
	 */
	private void showBitmap(){
		if( position < list.size()){
			RolloverLink.SKUElement link = list.get(position);
			int i;
			for( i = 0; i < list.size(); i++)
				Log.v(LOG_TAG, "skuUrl ="+list.get(i).getImageUrl());
			Log.v(LOG_TAG, "url = "+link.getImageUrl());
			
			// The element's image url is read as a local file path; if decoding gives null, a
			// placeholder drawable is shown at the size already set.
			Bitmap bmp = BitmapFactory.decodeFile(link.getImageUrl());
			LinearLayout.LayoutParams image_params = (LinearLayout.LayoutParams)image.getLayoutParams();
			
			// The rollover is overwritten with the current element's data, so the action run by
			// changeImageData sees the selected element.
			rollover.setImageUrl(link.getImageUrl());
			rollover.setPrice(link.getPrice());
			rollover.setRolloverDescription(link.getRolloverDescription());
			
			if(bmp != null){
				image.setImageBitmap(bmp);
				if( imageWidth == 0 || imageHeight == 0)
				{
					imageWidth = (int)((bmp.getWidth() + 2) * scaleWhenZoom);
					imageHeight = (int)((bmp.getHeight() + 2) * scaleWhenZoom);
				}
			}
			else{
				image.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image_available));
			}
			
			image_params.width = imageWidth;
			image_params.height = imageHeight;
			
			image.setLayoutParams(image_params);
			
			Log.v(LOG_TAG,"image.getMeasuredHeight() = "+image.getMeasuredHeight() + " ****************************  "+ image.getHeight());
			// Item 0 starts selected only if nothing is selected yet. The row takes the image
			// width at the time it is built.
			if (!checkBoxInitialized)
			{
				for(i = 0; i < list.size(); i++){
					Log.v(LOG_TAG, "adding new checkbox item_____________");
					CheckBoxItem item = new CheckBoxItem(context);
					item.setSelected(false);
					item.setPosition(i);
					if(i == 0 && lastSelected == null){
						item.setSelected(true);
						lastSelected = item;
					}
					item.initialize();
					checkBoxLayout.addView(item);
					checkBoxList.add(item);
					
				}
				
				LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(
						imageWidth,
						LinearLayout.LayoutParams.WRAP_CONTENT,
						1);
	    	
				item_params.gravity =  0x00000001;	
				item_params.setMargins(0, 5, 0, 0);
				checkBoxLayout.setLayoutParams(item_params);
				checkBoxInitialized = true;
			}
			
			// after a swipe, move the selection mark to the checkbox of the new position
			if(fling){
				for(i = 0; i < checkBoxList.size(); i++){
					if(checkBoxList.get(i).getPosition() == position){
						CheckBoxItem item =  checkBoxList.get(i);
						item.setSelected(true);
						item.initialize();
						lastSelected.setSelected(false);
						lastSelected.initialize();
						lastSelected = item;
						Log.v(LOG_TAG, "position = "+position+"    ///////////////////////");
						changeImageData(position);
						
						// changeImageData re-enters showBitmap with fling already false, so the
						// nested call skips this block.
						fling = false;
					}
				}
				
			}
		}
	}
	
	public ImageView getImage(){
		return image;
	}
	private CheckBoxItem lastSelected;
	/**
	 * A new rollover id tears down the indicators and returns to position 0. The same id keeps the
	 * position and the indicators but reads the list again.
	 */
	public void setParentRollover(final RolloverLink rollover){
		if( rollover.getRolloverId() != lastRolloverId){
			checkBoxLayout.removeAllViewsInLayout();
			checkBoxList.clear();
			checkBoxInitialized = false;
			lastSelected = null;
			position = 0;
			lastRolloverId = rollover.getRolloverId();
		}
		this.rollover = rollover;
		list = rollover.getSkuAsList();
		if( list == null ){
			list = new ArrayList<RolloverLink.SKUElement>();
		RolloverLink.SKUElement link = new RolloverLink.SKUElement(rollover);
		list.add(0,link);
		}
		// the rollover itself is shown as the first element
		if( list.get(0).getSkuId()!= -1){
			RolloverLink.SKUElement link = new RolloverLink.SKUElement(rollover);
			list.add(0,link);
		}
			
		// density is 1 here, so the size is the jpg size times the scale; for example, 400x300 at
		// scale 2 gives 800x600.
		imageWidth = (int)(rollover.getJpgWidth() * density * scaleWhenZoom);
		imageHeight = (int)(rollover.getJpgHeight() * density * scaleWhenZoom);
			
		LayoutParams shadow_params = (LayoutParams)shadow.getLayoutParams();
		shadow_params.gravity = 0x00000001;
		shadow_params.height = 6;
		showBitmap();
			
	}
	
	/**
	 * fling is cleared before showBitmap so the nested call skips the swipe block. The action runs
	 * after the redraw, once the rollover already holds the new element's data.
	 */
	public void changeImageData( int position){
		this.position =  position;
		fling = false;
		showBitmap();
		Log.v(LOG_TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		if( action != null){
			action.setParentLink(rollover);
			action.action();
		}
	}
	
	public void setParentAction( RolloverAction action){
		this.action = action;
	}

	public void setBigScreenMode(boolean bigScreenMode) {
		this.bigScreenMode = bigScreenMode;
	}

	public void setScale(float scale) {
		this.scaleWhenZoom = scale;
		
	}

	/**
	 * The swipe threshold is 25px. A rightward swipe steps back and a leftward one steps forward,
	 * both within the list bounds; for example, down at x=100 and up at x=160 gives 60>25, so
	 * position 2 becomes 1. Any move past 25px returns true even at an end, so the indicators get
	 * no click. setParentRollover must have run before a leftward swipe, since list is read there.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = super.onInterceptTouchEvent(ev);
		Log.v(LOG_TAG, " ret = " +ret );
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
                actionDownCoordinate = ev.getX();
                Log.v(LOG_TAG, " Action down");
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE){
                Log.v(LOG_TAG, "Action Move");
        }
        if (ev.getAction() == MotionEvent.ACTION_UP){
        	Log.v(LOG_TAG, " Action UP");
                if( (ev.getX() - actionDownCoordinate) > 25.f && (position > 0)){
                	Log.v(LOG_TAG, " flinging");
                	position--;
                	fling = true;
                	showBitmap();
                    return true;
                }else if (((ev.getX() - actionDownCoordinate) < -25.f) && (position < list.size() -1 )){
                	position++;
                	fling = true;
                	showBitmap();
                    return true;
                }
                else if( Math.abs(ev.getX() - actionDownCoordinate) > 25){
            		return true;
            }
        }
        return ret;
	}

}
