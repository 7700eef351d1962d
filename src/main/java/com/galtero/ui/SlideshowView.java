/*
 * Shows a carousel link's slide images one after another in an ImageView, either embedded on a
 * page or inside a dialog. A Timer posts renderSlide to the UI thread each period; renderSlide
 * decodes the current slide file, scales it to fit, records its bounds in x1..y2 and starts a fade
 * that swaps the new image in. onDraw paints that bitmap plus a slide-number bar, the slide-text
 * band and, once a real slide has loaded, a fullscreen icon (embedded) or arrow and close buttons
 * (dialog). The draw methods store hit rectangles that onTouchEvent later reads for navigation,
 * closing, fullscreen and opening a slide's URL.
 */
package com.galtero.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.CarouselLink;
import com.galtero.structure.links.RegularLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.SlideShowDialog;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SlideshowView extends ImageView{
	
	private final String 				LOG_TAG = getClass().getName().toString();
	private Context						mContext;
	
	/**
	 * Source of slide list, icons, delay and ids; onDraw does nothing while it is null.
	 */
	private volatile CarouselLink       link;    
	/**
	 * Index of the next slide to render; the timer increments it after each render, so between
	 * ticks it is one ahead of positionControl.
	 */
	private int							position = 0;
    private Timer                       timer;
    
    /**
     * empty is a black placeholder with a wait message, used until a slide file decodes and
     * whenever decoding fails.
     */
    private Bitmap                      mainBitmap, empty;    
    /**
     * Hit rectangles filled in during drawing; they stay null until the matching element has been
     * drawn once.
     */
    private Rect                        fullScreenRect,slideUrlRect, rightRect, leftRect;      
    private final int                   SLIDE_NUMBER_FIELD_HEIGHT = 12;  
    private final int 					CONTROLS_OFFSET = 5;
    private final int					CLOSE_BUTTON_OFFSET = 7;
    private Rect						closeRect;
    private final float SLIDE_URLAREA_RELATIVE_SIZE = 0.18F;
    
    private Animation 					fadeAnimation, showAnimation;
    
    
    /**
     * Bounds of the scaled slide inside the view, recomputed by every renderSlide and used to
     * place all overlays.
     */
    private int                         x1 = 0, y1 = 0;
    private int                         x2 = getWidth(), y2 = getHeight() - SLIDE_NUMBER_FIELD_HEIGHT;
    private boolean                     isDialog = false, scaledEmptyBitmapCreated = false;
    /**
     * Index of the slide last rendered; touch handlers resync position to it before stepping.
     */
    private volatile int				positionControl = 0;
    private int							dialogWidth = 0, dialogHeight = 0;
    private Dialog						parent = null;
    private final long					INITIAL_START_LATCH = 3000;
    	
    /**
     * Dialog constructor: a non-zero width or height overrides the link's own size when building
     * the placeholder, and dialog is cancelled by the close button.
     */
    public SlideshowView(Context context, CarouselLink link, boolean isDialog, int width, int height, Dialog dialog) {
        super(context);
        dialogWidth = width;
        dialogHeight = height;
        mContext = context;
        this.link = link;
        this.isDialog = isDialog;
        parent = dialog;
        init();      
    }
    
    /**
     * Embedded constructor: dialog size stays 0, so the placeholder takes the link's rectangle,
     * and parent stays null, so the close branch does nothing.
     */
    public SlideshowView(Context context, CarouselLink link, boolean isDialog,Object caller) {
    	super(context);
    	mContext = context;
    	this.link = link;
    	this.isDialog = isDialog;
    	init();
    }
    
    private void init(){
    
        setBackgroundColor(Color.TRANSPARENT);       
        fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fadeslide);
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.showslide);
       
        fadeAnimation.setAnimationListener(fadeAnimationListener);        
        float             width, height;
        // Example: a link spanning x 10 to 310 with dialogWidth 0 gives a placeholder 300 pixels
        // wide.
        width = (dialogWidth == 0) ? link.getX2() - link.getX1() : dialogWidth;
        height = (dialogHeight == 0) ? link.getY2() - link.getY1() : dialogHeight;
        
        empty = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(empty);
        String text = mContext.getString(R.string.msg_wait);
        Paint textPaint = new Paint(Paint.FILTER_BITMAP_FLAG),backGroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        backGroundPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(24);
        Rect bounds = new Rect();        
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        textPaint.setColor(Color.WHITE);    
        // Fills the placeholder black and draws the wait text centred horizontally with its
        // baseline at mid-height.
        canvas.drawRect(new Rect(0,0, (int)width,(int)height), backGroundPaint);
        canvas.drawText(text, (width - bounds.width())/2, height/2, textPaint);
        // Starts auto-advance right away, so the first slide appears shortly after construction.
        initTimer();
    }
    
    /**
     * Runs when the fade-out finishes: only then is the freshly scaled mainBitmap shown, followed
     * by the fade-in animation.
     */
    private Animation.AnimationListener fadeAnimationListener = new Animation.AnimationListener(){
		@Override
		public void onAnimationEnd(Animation animation) {
			setImageBitmap(mainBitmap);
			startAnimation(showAnimation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
    	
    };
           
    /* Returns false when the slideshow wrapped around to the first slide */
    private boolean renderSlide(){  
       
        boolean result = true, shouldUseStubBitmap = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
         
        Bitmap bitmap = null;
        
        ArrayList<CarouselLink.Slide> slideList = link.getSlideList();
        if (slideList != null){
        	try{
        		// Past the last slide: with the "stop" option the index is clamped to the last
        		// slide and auto-advance ends without re-rendering; otherwise it wraps to 0 and
        		// the method reports false.
        		if (position > slideList.size() - 1){
        			if (link.getLastPageOption().equals("stop")){
        				position = slideList.size() - 1;
        				timer.cancel(); 
        				return true;
        			}else{       				
        				position = 0;
        				result = false;
        			}
        		}
        		String fileFullPath = slideList.get(position).getSlideImage(); 
        		bitmap = BitmapFactory.decodeFile(fileFullPath, options);
        	}catch (IndexOutOfBoundsException e){
        		timer.cancel();
        		Log.v(LOG_TAG," 4");        	
        		bitmap = null;
        	}
        }else{
        	Log.v(LOG_TAG," 5");
        	bitmap = null;
        }
        
        
        // A failed decode falls back to the placeholder, which is set at once; a real slide
        // instead starts the fade, and the listener shows it when the fade ends.
        if (bitmap == null){
        	bitmap = empty;
        	shouldUseStubBitmap = true;
        }else{
        	startAnimation(fadeAnimation);
        }

        float             bwidth,bheight;
        float             width = (float)getWidth();
        float             height = (float)getHeight();
        float             decodeWidth,decodeHeight;
        decodeWidth = (float)bitmap.getWidth();
        decodeHeight = (float)bitmap.getHeight();

        float this_ratio = width/height;
        float bitmap_decode_ratio = decodeWidth/decodeHeight;
        
        // Fits the image inside the view leaving room for the number bar. Example: view 300x200
        // (ratio 1.5) and image 400x200 (ratio 2) give width (int)(300-12*2)=276 and height 138; a
        // square image gives height 188 and width 188.
        if (bitmap_decode_ratio > this_ratio){
        	bwidth = (int)(width - SLIDE_NUMBER_FIELD_HEIGHT*bitmap_decode_ratio);
        	bheight = (int)(bwidth/bitmap_decode_ratio);
        }else{
        	bheight = height - SLIDE_NUMBER_FIELD_HEIGHT;
        	bwidth = bitmap_decode_ratio*bheight;
        }
       
        mainBitmap = Bitmap.createScaledBitmap(bitmap, (int)(bwidth), (int)(bheight), true);
        // Centres the scaled slide horizontally and pins it to the top.
        x1 = (getWidth() - mainBitmap.getWidth()) / 2;
        x2 = x1 + mainBitmap.getWidth();
        y1 = 0;
        y2 = y1 + mainBitmap.getHeight();
        positionControl = position;
        
        // After the first real slide, the placeholder is rescaled once to that slide's size so
        // later fallbacks occupy the same area; the flag also enables the overlays in onDraw.
        if (!bitmap.equals(empty) && !scaledEmptyBitmapCreated){
        	empty = Bitmap.createScaledBitmap(empty, mainBitmap.getWidth(), mainBitmap.getHeight(), false);
        	scaledEmptyBitmapCreated = true;
        }
        
        if (shouldUseStubBitmap){
        	setImageBitmap(mainBitmap);
        }
        
        return result;
    }
   
    /**
     * Schedules renderSlide every period milliseconds, first after 200 ms; a delay of 0 in the
     * link means 3000 ms.
     */
    private void initTimer(){
    	
    	long startDelay = 200;
   
    	if (isDialog){
    		startDelay = 0;
    	}
    	
        long period = (link.getDelay() == 0) ? 3000 : link.getDelay();             
        timer = new Timer(false);
        
        // TimerTask runs on the timer's own thread, so the render is posted to the view's UI
        // thread, which owns the bitmaps and animations.
        timer.schedule(new TimerTask(){
        
            public void run(){
                
                Runnable runnable = new Runnable(){
                    public void run(){
                       renderSlide();
                       position++;
                    }
                };
                post(runnable);
            }
        }, 200, period);
    }
    
    @Override
    protected void onDraw(Canvas canvas){
    	
        // Overlay order matters: drawSlideUrl sets slideUrlRect, which drawSlideControls reads to
        // place the arrows.
        if (link == null) return;
        ArrayList<CarouselLink.Slide> slides = link.getSlideList();
        drawMainBitmap(canvas);
        drawSlideNumber(canvas,slides);  
        if (scaledEmptyBitmapCreated){
        	drawSlideUrl(canvas,slides);
        }
        if (!isDialog && scaledEmptyBitmapCreated){
        	drawSlideFullScreen(canvas, slides);        	
        }
        
        if (isDialog && scaledEmptyBitmapCreated){
        	drawSlideControls(canvas,slides);
        }
        if (isDialog && scaledEmptyBitmapCreated){
        	drawCloseButton(canvas);
        }
    }
    
   
    /**
     * Before the first render mainBitmap is null, so the unscaled placeholder is drawn at the
     * origin.
     */
    private void drawMainBitmap(Canvas canvas){    	
        if (mainBitmap != null){
        	Paint paint = new Paint();
        	paint.setAntiAlias(true);
        	paint.setDither(true);
        	paint.setFilterBitmap(true);
        	canvas.drawBitmap(mainBitmap, x1, y1, paint);
        }else{
        	Paint paint = new Paint();        	
            canvas.drawBitmap(empty, 0,0,paint);
        }
       
    }
    
    /**
     * The close icon is drawn inset by CLOSE_BUTTON_OFFSET from the slide's top-right corner; its
     * hit rectangle runs from the icon's left edge to x2 and from y1 to below the icon, covering
     * the offset margins.
     */
    private void drawCloseButton(Canvas canvas){
    	Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.delete);
    	int leftField,topField;
    	leftField = x2 - bitmap.getWidth() - CLOSE_BUTTON_OFFSET;
    	topField = y1 + bitmap.getHeight() + CLOSE_BUTTON_OFFSET;
    	canvas.drawBitmap(bitmap, leftField, y1 + CLOSE_BUTTON_OFFSET, new Paint());
    	closeRect = new Rect(leftField,y1,x2,topField);
    }
    
    private void drawSlideNumber(Canvas canvas,ArrayList<CarouselLink.Slide> slides){
        if (slides != null){
            int                                 nSlides = slides.size();
            String                              positionNumber = null;
            // Labels the slide last rendered, 1-based. Example: after rendering index 2 the timer
            // moves position to 3, giving "3 of N"; after a touch step position equals
            // positionControl, so position+1 is used.
            if (position == positionControl){
            	positionNumber = ""+(position+1)+" of "+nSlides;
            }else{
            	positionNumber = ""+position+" of "+nSlides;
            }
            Rect                                r = new Rect();
            // The black bar sits directly under the slide, SLIDE_NUMBER_FIELD_HEIGHT pixels tall;
            // the text is centred on the whole view width, baseline one pixel above the bar's
            // bottom.
            Rect												                  applyRect = new Rect(x1,y2,x2,y2+SLIDE_NUMBER_FIELD_HEIGHT);
            Paint                               numberRectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            numberRectPaint.setColor(Color.BLACK);
            Paint  										 	numberTextPaint = new Paint(Paint.FILTER_BITMAP_FLAG);          
    	    numberTextPaint.setColor(Color.WHITE);
    	    numberTextPaint.setAntiAlias(true);
            numberTextPaint.getTextBounds(positionNumber, 0, positionNumber.length(), r);
            numberTextPaint.setTextSize(10); 
            int  	leftRect = (getWidth()/2) - r.width()/2, layoutH = (y2 - y1) + SLIDE_NUMBER_FIELD_HEIGHT;
            
            r.offset(leftRect, layoutH);
            RectF background = new RectF(applyRect);
			canvas.drawRect(background, numberRectPaint);
            canvas.drawText(positionNumber, leftRect, layoutH-1, numberTextPaint); 
        }
    }
    private void drawSlideUrl(Canvas canvas,ArrayList<CarouselLink.Slide> slides){
    	if(slides != null && position <= slides.size()){
    		
    		// Always resolves to positionControl, the slide currently shown.
    		int  positionToVisualise = position == positionControl ? position : positionControl;
   
    		Rect               r = new Rect();
    		String             slideText = null;
    		if (link.getSlide(positionToVisualise) != null)
    			slideText = link.getSlide(positionToVisualise).getSlideText();
    		
    		int 											 textLeftRect,heightShift;    	
    		int     								     height = (y2-y1);
            // The text band covers the bottom 18 percent of the slide. Example: slide height 138
            // gives topRect (int)(138-24.84)=113.
            int  								         topRect = (int)(height - height*SLIDE_URLAREA_RELATIVE_SIZE);
            
            Rect  								     applyRect = new Rect(x1,topRect ,x2, height);
            // Stored for drawSlideControls and for the URL hit test in onTouchEvent.
            slideUrlRect = applyRect;
            
            // Only the dialog view shades the band with half-transparent black.
            if (isDialog){
                Paint                       numberRectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
                numberRectPaint.setColor(0x80000000);
                RectF background = new RectF(applyRect);
    			canvas.drawRect(background, numberRectPaint);
            }
            
            if (slideText != null){
            	int 									     slideTextSize = isDialog ? 18 : 10;
	            Paint  										 numberTextPaint = new Paint(Paint.FILTER_BITMAP_FLAG);          
	    	    numberTextPaint.setColor(Color.WHITE);
	    	    numberTextPaint.setAntiAlias(true);
	            numberTextPaint.getTextBounds(slideText, 0, slideText.length(), r);
	            numberTextPaint.setTextSize(slideTextSize); 
	            textLeftRect = (getWidth()/2) - r.width()/2;
	            // Puts the baseline half the band's height above the slide's bottom: 138 - 25/2 =
	            // 126.
	            heightShift = height - applyRect.height()/2;
	            
	            r.offset(textLeftRect, heightShift);
	            canvas.drawText(slideText, textLeftRect, heightShift, numberTextPaint);
            }
            
    	}       	
    }
    
    /**
     * Re-decodes the icon file on every draw; if it cannot be read the exception is swallowed, no
     * icon is drawn and fullScreenRect keeps its earlier value.
     */
    private void drawSlideFullScreen(Canvas canvas,ArrayList<CarouselLink.Slide> slides){
    	Paint fullScreenPaint;
    	try{
    		fullScreenPaint = new Paint(Paint.FILTER_BITMAP_FLAG);    		
    		Bitmap fullScreenBitmap = BitmapFactory.decodeFile(link.getFullScreeenIcon());
    		fullScreenRect = new Rect(x1, y1, x1 + fullScreenBitmap.getWidth(), y1 + fullScreenBitmap.getHeight());
    		canvas.drawBitmap(fullScreenBitmap, x1, 0, fullScreenPaint);
    	}catch(Exception e){
    		
    	}
    }   
    
    /**
     * Places the arrows vertically centred in the slide-text band, inset CONTROLS_OFFSET from the
     * slide's edges; both hit rectangles use the right icon's size.
     */
    private void drawSlideControls(Canvas canvas,ArrayList<CarouselLink.Slide> slides){
    	Paint controlsPaint;
    	try{
    		controlsPaint= new Paint(Paint.FILTER_BITMAP_FLAG);    		
    		
    		Bitmap rightButton = BitmapFactory.decodeFile(link.getRightIcon());
    		Bitmap leftButton = BitmapFactory.decodeFile(link.getLeftIcon());
    		int rightLeft,buttonTop,buttonWidth,buttonHeight;
    		
    		buttonWidth = rightButton.getWidth();
    		buttonHeight = rightButton.getHeight();    	
    		buttonTop = slideUrlRect.top + ((slideUrlRect.height() - buttonHeight)/2);
    		rightLeft = x2 - buttonWidth - CONTROLS_OFFSET;    		
    		canvas.drawBitmap(rightButton, rightLeft, buttonTop, controlsPaint);
    		
    		int leftLeft = x1 + CONTROLS_OFFSET;  		
    		canvas.drawBitmap(leftButton, leftLeft, buttonTop, controlsPaint);
    		
    		rightRect = new Rect(rightLeft, buttonTop, rightLeft+buttonWidth,buttonTop+buttonHeight);
    		leftRect = new Rect(leftLeft, buttonTop, leftLeft+buttonWidth,buttonTop+buttonHeight);
    		
    	}catch(Exception e){
    		
    	}
    }
      
    @Override
    public boolean onTouchEvent(MotionEvent event){
       
    	Log.v(LOG_TAG," x = "+event.getX()+"y = "+event.getY()+ "   when = " + System.currentTimeMillis());
    	
        // Hit tests run in order: fullscreen icon, next, previous, close, then the rest of the
        // view as a slide-URL tap.
        if ((fullScreenRect != null) && fullScreenRect.contains((int)event.getX(), (int)event.getY())){
        	// Stops animations and auto-advance and hides this view before opening the slideshow
        	// dialog for the same link.
        	showAnimation.cancel();
        	fadeAnimation.cancel();
        	timer.cancel();
        	this.setVisibility(View.GONE);
        	destroyDrawingCache();
        	clearAnimation();
        	clearFocus();
        	finalize();
        	/* Start fullscreen dialog*/
        	new SlideShowDialog(mContext, this.link).show();
        }else if ((rightRect != null) && rightRect.contains((int)event.getX(), (int)event.getY())){
        	// Manual navigation ends auto-advance; the index is resynced to the shown slide,
        	// stepped and clamped to the list bounds, then rendered.
        	timer.cancel();
        	position = (position == positionControl) ? position : positionControl;
        	position++;
        	if (position >= link.getSlideList().size()){
        		position--;
        	}
        	renderSlide();
        }else if ((leftRect != null) && leftRect.contains((int)event.getX(), (int)event.getY())){
        	timer.cancel();
        	position = (position == positionControl) ? position : positionControl;
        	position--;
        	if (position < 0){
        		position = 0;
        	}
        	renderSlide();
        }else if ((closeRect != null) && closeRect.contains((int)event.getX(), (int)event.getY())){        	
        	if (parent != null){
        		parent.cancel();
        		Log.v(LOG_TAG," cancel parent with close rect");
        	}
        }else{
        	
    		// Any other touch acts on the slide currently shown.
    		int  positionToVisualise = position == positionControl ? position : positionControl;
    		
    		CarouselLink.Slide slide = link.getSlide(positionToVisualise);
    		String link1= slide != null ? slide.getSlideUrl() : null;
            if (link1 != null){
            	
            	// In the dialog, any such touch on a slide with a URL stops the timer and cancels
            	// the dialog, but the URL opens only when the touch falls inside the text band.
            	if (isDialog){
            		timer.cancel();
            		if (parent != null){
            			parent.cancel();
            		}
            		
            		if (slideUrlRect != null && slideUrlRect.contains((int)event.getX(), (int)event.getY())){
            			RegularLink regularLink = new RegularLink(link.getIssueId(),link.getPageId());
            			regularLink.setUrl(link1);            			
                        Action               action = regularLink.getDefaultAction(mContext);
                        action.action();
                        StatsCollector.getInstance().reportSlideUrlClick(link.getPageId(), link.getId(), link.getSlide(positionToVisualise).getSlideId(), link1);
            		}
            	}else{
            		// Embedded, a touch anywhere else on a slide with a URL opens it and reports
            		// the click.
            		RegularLink regularLink = new RegularLink(link.getIssueId(),link.getPageId());
        			regularLink.setUrl(link1);            			
                    Action               action = regularLink.getDefaultAction(mContext);
                    action.action();
                    StatsCollector.getInstance().reportSlideUrlClick(link.getPageId(), link.getId(), link.getSlide(positionToVisualise).getSlideId(), link1);
            	}
                
            }else{
            	// A dialog touch on a slide without a URL only stops auto-advance.
            	if (isDialog){
            		timer.cancel();            		
            	}
            }
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * Stops the timer so no more renders are posted once the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        timer.cancel();
        destroyDrawingCache();
    	clearAnimation();
    	clearFocus();
    }
    
    @Override
	protected void finalize()
    {
        try{
			super.finalize();
		}catch (Throwable e){			
			e.printStackTrace();
		}       
    }
}
