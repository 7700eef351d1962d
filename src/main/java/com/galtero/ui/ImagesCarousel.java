/*
 * Shows a list of links two images at a time, with a row of check-box markers below, one marker
 * per pair. setLinks stores the list and shows the pair starting at index 0. Swipes caught in
 * onInterceptTouchEvent and taps on a marker change the shared position and call showBitmaps,
 * which decodes both image files and builds the marker row on its first run. Tapping either image
 * finds the link whose image path matches the one on screen and hands it to the RolloverAction.
 * The marker row's width is computed once, from the scaler in effect when it is first built, so
 * calling setBigScreenMode after setLinks resizes only the images.
 */
package com.galtero.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galtero.structure.links.RolloverLink;
import com.galtero.ui.action.RolloverAction;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;

public class ImagesCarousel extends LinearLayout
{

    private final String LOG_TAG = getClass().getName().toString();

    private Context context;
    
    /**
     * Multiplies IMAGE_DIMENSION in both size formulas; nothing in this class changes it from 1.
     */
    private int density = 1;
    
    /**
     * Index in list of the left-hand image; the right one is position + 1. Swipes change it by
     * two, and markers set it to the even index they were built with.
     */
    private int position = 0;
    
    private LinearLayout images;
    private LinearLayout checkBoxLayout;
    private ImageView leftImage;
    private ImageView rightImage;

    /**
     * Set once the first showBitmaps builds the marker row, so later calls reuse the same markers
     * instead of adding more.
     */
    private boolean checkBoxInitialized = false;
    
    private final int IMAGE_DIMENSION = 80;
    private final int IMAGE_MARGINS = 15;
    
    private Drawable checkBoxSelect;
    private Drawable checkBoxNoSelect;

    /**
     * The marker currently drawn as selected; tap and swipe handling deselect it before replacing
     * it. It starts as the first marker built.
     */
    private CheckBoxItem lastSelected;
    
    /**
     * Path of the decoded left image, kept so the click handler can find the matching link.
     */
    private String leftImageUrl;
    /**
     * Empty when there is no link at position + 1, in which case the placeholder image is shown.
     */
    private String rightImageUrl;
    
    private ArrayList<RolloverLink> list;
    private ArrayList<CheckBoxItem> checkBoxList = new ArrayList<CheckBoxItem>();
    
    private RolloverAction action;
    
    /**
     * Pixels taken off each image side: 20 in normal mode, 0 in big-screen mode, and 0 until
     * setBigScreenMode is called.
     */
    private int scaler;
    
    /**
     * Raised by a swipe just before showBitmaps so that call moves the marker highlight; cleared
     * once the matching marker is found.
     */
    private boolean fling;
    private boolean bigScreenMode;
    
    public ImagesCarousel(Context context)
    {
        super(context);
        this.context = context;
        init();
    }
    
    public ImagesCarousel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    public ImagesCarousel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    private void init()
    {        
        checkBoxSelect = context.getResources().getDrawable(R.drawable.check_box_select);
        checkBoxNoSelect = context.getResources().getDrawable(R.drawable.check_box_no_select);
        
        checkBoxLayout = new LinearLayout(context);
        
        images = new LinearLayout(context);
        LayoutParams imagesParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        images.setLayoutParams(imagesParams);
        
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 17f);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(params);
        
        addView(images);
        addView(checkBoxLayout);
        
        leftImage = new ImageView(context);
        leftImage.setPadding(1, 1, 1, 1);
        leftImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Fires the action with the first link whose image path equals the path now shown on the
        // left; list and action must both be set before the first tap.
        leftImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for(int i = 0; i < list.size(); i++)
                {
                    if(leftImageUrl.equals(list.get(i).getImageUrl()))
                    {
                        action.setParentLink(list.get(i));
                        action.action();
                        break;
                    }
                }
            }
        });
        images.addView(leftImage);
        
        rightImage = new ImageView(context);
        rightImage.setPadding(1, 1, 1, 1);
        rightImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Same lookup for the right image; while the placeholder is shown the path is empty, so
        // only a link with an empty image path would match.
        rightImage.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for(int i = 0; i < list.size(); i++)
                {
                    if(rightImageUrl.equals(list.get(i).getImageUrl()))
                    {
                        action.setParentLink(list.get(i));
                        action.action();
                        break;
                    }
                }
            }
        });
        images.addView(rightImage);
    }
    
    private void showBitmaps()
    {
        Bitmap bmpLeft;
        Bitmap bmpRight;
        
        // list.get throws when position is out of range, so an empty list fails here on the first
        // call from setLinks.
        leftImageUrl = list.get(position).getImageUrl();

        try
        {
            // With an odd count the last pair has no right partner: for 5 links at position 4,
            // index 5 throws and the catch shows the no-image resource.
            rightImageUrl = list.get(position + 1).getImageUrl();
            bmpRight = BitmapFactory.decodeFile(rightImageUrl);
        }
        catch (IndexOutOfBoundsException e)
        {
            rightImageUrl = "";
            bmpRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image_available);
        }
        
        if(!checkBoxInitialized)
        {
            // One check box per pair of images
            for(int i = 0; i < list.size(); i += 2)
            {
                // Each marker remembers the left index of its pair, 0, 2, 4 and so on, so 5 links
                // give three markers.
                CheckBoxItem item = new CheckBoxItem(context);
                item.setSelected(false);
                item.setPosition(i);
                // Only the first marker starts selected, and only when no marker was selected
                // before.
                if(i == 0 && lastSelected == null)
                {
                    item.setSelected(true);
                    lastSelected = item;
                }
                // initialize applies the drawable that matches the selected flag; setting the flag
                // alone changes nothing on screen.
                item.initialize();
                checkBoxLayout.addView(item);
                checkBoxList.add(item);
            }
            
            // Width of two images plus their side margins: in normal mode (80 - 20) * 2 + 15 * 4 =
            // 180, in big-screen mode 80 * 2 + 60 = 220.
            LayoutParams checkBoxParams = new LayoutParams(((IMAGE_DIMENSION * density) - scaler) * 2 + IMAGE_MARGINS * 4, LayoutParams.WRAP_CONTENT, 17f);
            checkBoxParams.setMargins(0, 8, 0, 0);
            checkBoxLayout.setLayoutParams(checkBoxParams);
            checkBoxInitialized = true;
        }
        
        // Only swipes move the highlight here; a marker tap has already updated it before calling
        // changeImageData.
        if(fling)
        {
            for(int i = 0; i < checkBoxList.size(); i++)
            {
                if(checkBoxList.get(i).getPosition() == position)
                {
                    CheckBoxItem item = checkBoxList.get(i);
                    item.setSelected(true);
                    item.initialize();
                    // The old marker is cleared after the new one is drawn selected, and the new
                    // one then becomes lastSelected.
                    lastSelected.setSelected(false);
                    lastSelected.initialize();
                    lastSelected = item;
                    fling = false;
                }
            }
        }
        
        bmpLeft = BitmapFactory.decodeFile(leftImageUrl);
        leftImage.setImageBitmap(bmpLeft);
        rightImage.setImageBitmap(bmpRight);
    }

    public void setLinks(ArrayList<RolloverLink> list)
    {        
        this.list = list;
        
        // Always restarts at the first pair; markers are built on this first call and are not
        // rebuilt for a later list.
        changeImageData(0);
    }

    /**
     * Public entry for jumping to a pair; it leaves the markers as they are, so a caller other
     * than a marker tap keeps the old highlight.
     */
    public void changeImageData(int position)
    {
        this.position = position;
        showBitmaps();
    }
    
    public void setParentAction(RolloverAction action)
    {
        this.action = action;
    }
    
    public void setImagesMarginsColor(int color)
    {
        leftImage.setBackgroundColor(color);
        rightImage.setBackgroundColor(color);
    }
    
    public void setBigScreenMode(boolean mode)
    {
        bigScreenMode = mode;
        
        // Outside big-screen mode each image loses 20 px per side: 80 x 80 becomes 60 x 60.
        scaler = mode ? 0 :  20;
        
        // One params object is shared by both images, each with 15 px margins left and right and
        // none above or below.
        LayoutParams imageParams = new LayoutParams((IMAGE_DIMENSION * density) - scaler, (IMAGE_DIMENSION * density) - scaler);
        imageParams.setMargins(IMAGE_MARGINS, 0, IMAGE_MARGINS, 0);
        leftImage.setLayoutParams(imageParams);
        rightImage.setLayoutParams(imageParams);
    }
    
    /**
     * X of the last ACTION_DOWN, compared with the ACTION_UP X to detect a horizontal swipe.
     */
    private float actionDownCoordinate;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The result comes from the base class, so the carousel only watches the gesture and does
        // not take the touch from its children on its own.
        boolean ret = super.onInterceptTouchEvent(ev);
        
        if(ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            actionDownCoordinate = ev.getX();
        }
        
        if(ev.getAction() == MotionEvent.ACTION_UP)
        {            
            // Dragging right more than 20 px goes back one pair; position > 1 stops it at 0.
            if(ev.getX() - actionDownCoordinate > 20 && position > 1)
            {
                position -= 2;
                
                fling = true;
                
                showBitmaps();
            }
            else if(ev.getX() - actionDownCoordinate < -20 && position < list.size() - 2)
            {
                // Dragging left more than 20 px moves on only if another pair starts after this
                // one: with 5 links 2 moves to 4 but 4 stays; with 4 links 2 stays.
                position += 2;
                
                fling = true;
                
                showBitmaps();
            }
        }
        
        return ret;
    }

    /**
     * Marker image for one pair, holding its own selected flag and pair index and drawing the
     * outer carousel's select or no-select drawable.
     */
    private class CheckBoxItem extends ImageView
    {

        private int position;
        private boolean selected;
        
        public CheckBoxItem(Context context)
        {
            super(context);
            
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 17f);
            params.gravity = Gravity.CENTER;
            setLayoutParams(params);
            setOnClickListener(listener);
        }
        
        /**
         * Only stores the flag that initialize reads; the View's own selected state is left
         * unchanged.
         */
        @Override
        public void setSelected(boolean selected)
        {
            this.selected = selected;
        }
        
        public void setPosition(int position)
        {
            this.position = position;
        }
        
        public int getPosition()
        {
            return position;
        }
        
        public void initialize()
        {
            if(selected)
            {
                setImageDrawable(checkBoxSelect);
            }
            else
            {
                setImageDrawable(checkBoxNoSelect);
            }
        }

        /**
         * A tap selects this marker, clears the previous one and shows the pair starting at this
         * marker's index.
         */
        private OnClickListener listener = new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                setSelected(true);
                
                int position = getPosition();
                
                initialize();
                
                lastSelected.setSelected(false);
                lastSelected.initialize();
                lastSelected = CheckBoxItem.this;
                ImagesCarousel.this.changeImageData(position);
            }
        };

    }
}
