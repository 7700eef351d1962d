/*
 * Stacks the layers of one page in a RelativeLayout: the image layer at the bottom, the links
 * layer above it and the favourite layer on top, each filling the parent. Later children draw over
 * earlier ones. An icons layer is created and passed to the links layer but is not added as a
 * child. On a press, the touch point is recorded in the PageAdapter stored as this view's tag.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.galtero.ui.adapter.PageAdapter;
import com.cydador.landscapearchitectbusiness.R;

public class PageViewLayout extends RelativeLayout 
{
	
final String LOG_TAG = getClass().getName().toString();
	
	protected ImageLayerView imageLayer;
	protected LinkIconsLayerView iconsLayer;
	protected LinksLayerViewgroup linksLayer;
	protected FavoriteLayerView favoriteView;
	protected Animation fadeAnimation;

	public PageViewLayout(Context context) 
	{
		super(context);
		init();
	}
	
	public PageViewLayout(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public PageViewLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}		

	private void init() 
	{
		Context context = getContext();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		
		imageLayer = new ImageLayerView(context);
		imageLayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imageLayer.setTag("imageLayer");
		addView(imageLayer);

		iconsLayer = new LinkIconsLayerView(context);
		iconsLayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		iconsLayer.setTag("iconsLayer");
		
		linksLayer = new LinksLayerViewgroup(context);
		linksLayer.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		linksLayer.setIconsLayer(iconsLayer);
		linksLayer.setTag("linksLayer");
		addView(linksLayer);
		
		favoriteView = new FavoriteLayerView(context);
		favoriteView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		favoriteView.setTag("favoriteView");
		addView(favoriteView);
	}

	public ImageLayerView getImageLayer() 
	{
		return imageLayer;
	}
	
	public LinksLayerViewgroup getLinksLayer() 
	{
		return linksLayer;
	}
	
	public FavoriteLayerView getFavoriteView() 
	{
		return favoriteView;
	}

	@Override
	public boolean onTouchEvent (MotionEvent event) 
	{
        int action = event.getAction();

        boolean processed = false;
        
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	
            	int x = (int) event.getX();
            	int y = (int) event.getY();
            	
            	// The tag must be a PageAdapter or null; any other tag makes this cast throw.
            	PageAdapter parentAdapter = (PageAdapter)getTag();
    			if(parentAdapter != null) {
    				parentAdapter.setLastClickPoint(x, y);
    			}
            	
    			//The event is only consumed if the add favorite bar is hit.
            	processed = imageLayer.hitAddFavorite(x, y);
            	
    			break;
            }
        
        // Returning false for a press tells Android not to send the rest of that gesture to this
        // view, so move and up events arrive only after a press on the favourite bar.
        return processed;
	}
}
