package com.galtero.ui.layer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.helper.DisplayHelper;
import com.cydador.landscapearchitectbusiness.R;

/**
 * Использует Canvas.
 */
public class ImageLayerView extends LayerView {
	private final String LOG_TAG = this.getClass().getName().toString();
	private BitmapDrawable[] drawable;
	private Paint paint;
	private Rect bounds;
	/**
	 * This is set only when setSrc receives null. The previous drawable and bounds are left in
	 * place.
	 */
	private boolean previousDrawingFailed = false;
	private Rect[] favoriteRect;
	private int[] pageIndex;
	
	public ImageLayerView(Context context) {
		super(context);
		init();
	}
	
	public ImageLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ImageLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	
	public Rect getBounds() {
		return bounds;
	}
	
	public void setSrc(Bitmap bitmap) {
		if (bitmap == null) previousDrawingFailed = true;
		else {
			
			// A single page replaces any two-page state, including both favorite rects.
			drawable = new BitmapDrawable[1];
			drawable[0] = new BitmapDrawable(getContext().getResources(), bitmap);
			drawable[0].setFilterBitmap(true);
			
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			bounds = new Rect(0, 0, width, height);
			
			// Adding rect for favorites actions
			int favoriteWidth = width / 8;
			int favoriteHeight = height / 8;
	
			// The favorite area is the top-right eighth of the page. For example, an 800x1000
			// bitmap gives the rect (700,0,800,125). Here pageIndex needs at least one entry.
			favoriteRect = new Rect[1];
			favoriteRect[0] = new Rect(width - favoriteWidth, 0, width, favoriteHeight);
			
			invalidate();
		}
	}

	// Set 2 pages with corrections		
	public void setSrc(Bitmap[] bitmaps) {
		
		// width is the sum of the non-null pages' widths, and height is the tallest page. A null
		// entry leaves its drawable slot null and adds no width.
		int width = 0, height = 0;
		int count = bitmaps.length;
		drawable = new BitmapDrawable[count];
		
		Resources res = getContext().getResources();
		// The alignment may replace one bitmap with a new one sized to the other page.
		Bitmap[] correctedBmp = alignTwoBitmapsByWidth(bitmaps);
		
		for (int i = 0; i < count; i++) {
			if (correctedBmp[i] != null) {
				drawable[i] = new BitmapDrawable(res, correctedBmp[i]);
				
				width += correctedBmp[i].getWidth();
				height = Math.max(height, correctedBmp[i].getHeight());
			}	
		}
		
		bounds = new Rect(0, 0, width, height);
		
		// Adding rect for favorites actions
		int favoriteWidth = width / (bitmaps.length * 8);
		int favoriteHeight = height / 8;

		// favoriteRect[i] is paired with pageIndex[i]. With two 600 px pages, 1200 / 16 = 75,
		// which is one eighth of a single page.
		favoriteRect = new Rect[2];
		favoriteRect[0] = new Rect(0, 0, favoriteWidth, favoriteHeight);
		favoriteRect[1] = new Rect(width - favoriteWidth, 0, width, favoriteHeight);
	}
	

	/**
	 * Corrects two bitmaps images on the screen of a single device.
	 * The image whose aspect ratio fits the screen better is redrawn with the
	 * width and height of the other one, from the top of the page.
	 * @param src - source array of images.
	 * @return array of images, corrected if needed.
	 */
	public static Bitmap[] alignTwoBitmapsByWidth(Bitmap[] src) {
		// The returned array always has src's length. It differs from src only when there are
		// exactly two non-null bitmaps of unequal widths. Source bitmaps are not recycled.
		DisplayHelper dh = DisplayHelper.getInstance();
		Bitmap[] ret = new Bitmap[src.length];
		int[] width = new int[src.length];
		int[] height = new int[src.length];
		
		Rect dstRect = new Rect();
		
		GalteRoApplication app = GalteRoApplication.getInstance();
		Resources res = app.getResources();
		int bgColor = res.getColor(R.color.bg_default);
		
		// The copy comes first so that the early return still yields every input bitmap.
		System.arraycopy(src, 0, ret, 0, src.length);
		if (	src.length != 2
			 || src[0] == null
			 || src[1] == null)
			return ret;
		
		for (int i = 0; i < src.length; ++i) {
			width[i] = src[i].getWidth();
			height[i] = src[i].getHeight();	
		}
		
		if (width[0] != width[1]) { // if widths is equal then this image is bad for correction
		
			// This is the target height/width for one of two pages side by side. For example, a
			// 1280x800 display gives 1600 / 1280 = 1.25.
			float viewAr = (float)(dh.getDisplayHeight() * 2) / (float)dh.getDisplayWidth();
			float ar[] = new float[2]; //aspect ratio
			
			for (int i = 0; i < ar.length; ++i) {
				ar[i] = (float)height[i]/(float)width[i];
			}
			
			int ndx1 = -1, ndx2 = -1;
			// ndx1 - index of better ar, ndx2 - index of bad ar
			float s = Math.abs(ar[1] - viewAr) - Math.abs(ar[0] - viewAr);
			if (s < 0) {
				ndx1 = 0;
				ndx2 = 1;			
			} else
				if (s >= 0) {
					ndx1 = 1;
					ndx2 = 0;
				}
			
			// This keeps the better page's ratio at the other page's width. For example, width 600
			// and ratio 1.3 give 780.
			int correctedHeight = (int)(width[ndx2] * ar[ndx1]);
			
			// The new bitmap takes the other page's full size. Anything below correctedHeight
			// keeps the background colour.
			ret[ndx1] = Bitmap.createBitmap(width[ndx2], height[ndx2], Bitmap.Config.ARGB_8888);
			ret[ndx1].eraseColor(bgColor);
			
			Canvas retCanvas = new Canvas(ret[ndx1]);		
			dstRect.set(0, 0, width[ndx2], correctedHeight);
			retCanvas.drawBitmap(src[ndx1], null, dstRect, null);
			
		} //if (width[0] != width[1])
		
		return ret;
		
	}
	

	@Override
	protected void dispatchDraw(Canvas canvas) {		
		super.dispatchDraw(canvas);		
		onDraw(canvas);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// если нет информации, чем рисовать, то уже ничего не сделаешь :)
		if (bounds == null || drawable == null) return;
		
		// The scaler is built once, from the bounds present at the first draw, and listeners are
		// told about it.
		if (scaler == null) {
			scaler = new Scaler(getWidth(), getHeight());
			scaler.init(new RectF(bounds));
			callScalerChange(scaler);
		}
		
		int count = drawable.length;
		int shift = 0;
		// Pages are laid left to right in bounds space. Each chunk is shifted by the widths of the
		// pages before it, and null slots add no shift.
		for (int i = 0; i < count; ++i) {
			if (drawable[i] == null) continue;
			Bitmap chunk = drawable[i].getBitmap();
			Rect chunkRect = new Rect(0, 0, chunk.getWidth(), bounds.height());
			Rect realRect = new Rect(shift, 0, chunk.getWidth() + shift, bounds.height()); 
			Rect drawRect = scaler.getScreenRect(realRect);
			canvas.drawBitmap(chunk, chunkRect, drawRect, paint);
			shift += chunk.getWidth();				
		}
	}
	
	/**
	 * Handle favorite's action
	 * @param x coordinate
	 * @param y coordinate
	 * @return true if a favorite area was hit
	 */
	public boolean hitAddFavorite(int x, int y) {
		
		boolean isFavorite = false;
		
		// A touch can arrive before any draw or image. Without bounds no scaler is built, and after
		// an init exception it is cleared, so a later draw builds it again.
		if (scaler == null && bounds != null) {
			scaler = new Scaler(getWidth(), getHeight());
			try {
				scaler.init(new RectF(bounds));
				callScalerChange(scaler);
			} catch (Exception e) {
				e.printStackTrace();
				scaler = null;
			}
		}
		
		if (favoriteRect != null && scaler != null) {
			for (int i = 0; i < favoriteRect.length; i++) {
				// The touch is converted from screen to page coordinates before testing. pageIndex
				// must have an entry for every favorite rect.
				isFavorite = favoriteRect[i].contains((int) scaler.getRealX(x), (int) scaler.getRealY(y));
				if (isFavorite) {
					Context context = getContext();
					// The favorite action only runs when the view is hosted by a PageActivity.
					if (context instanceof PageActivity) {
						PageActivity parent = (PageActivity) context;
						parent.favoriteActionOnPage(pageIndex[i]);
					}
					break;
				}
			}
		}
		
		return isFavorite; 
		
	}

	public void setPageIndex(int[] pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	
}
