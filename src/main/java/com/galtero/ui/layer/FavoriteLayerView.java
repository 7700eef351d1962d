/*
 * Draws a page-curl marker with a delete icon over the top corners of a page: index 0 of the
 * favorite flags covers the left corner and index 1 the right. Callers set the page rectangle in
 * page coordinates and the flags. Each draw maps page points to screen through the inherited
 * scaler, which is built on the first draw from this view's size and pageRect. Nothing is drawn
 * until pageRect is set and at least one flag is true.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;

import com.cydador.landscapearchitectbusiness.R;

public class FavoriteLayerView extends LayerView {
	
	private Rect pageRect = null;
	/**
	 * Index 0 is the left corner and index 1 the right; any other index passed to setFavorite(int,
	 * boolean) throws ArrayIndexOutOfBoundsException.
	 */
	private boolean[] isFavorite = new boolean[2];
	
	public FavoriteLayerView(Context context) {
		super(context);
	}
	
	public FavoriteLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FavoriteLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setPageRect(Rect pageRect) {
		this.pageRect = pageRect;
	}
	

	public void setFavorite(boolean isFavorite) {
		this.isFavorite[1] = isFavorite;
	}
	
	public void setFavorite(int idx, boolean isFavorite) {
		this.isFavorite[idx] = isFavorite;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawing after the children keeps the corner markers on top of them.
		onDraw(canvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if(pageRect != null & (isFavorite[0] | isFavorite[1])) {
			
			// Built only once, so a pageRect set after the first draw does not rebuild it.
			if (scaler == null) {
				scaler = new Scaler(this.getWidth(), this.getHeight());
				scaler.init(new RectF(pageRect));
				
				Log.v(LOG_TAG, "About scaler onDrow in FavouriteLayer deeper");	
			}
			
			Paint paint = new Paint();
			paint.setColor(Color.RED);
		
			int pagewidth = pageRect.width();
			// Both resources are decoded on every draw and recycled at its end, so no bitmap
			// outlives one pass.
			Bitmap deleteBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.delete);
			Bitmap curlBmp   = BitmapFactory.decodeResource(this.getResources(), R.drawable.page_curl);
			
			int width = deleteBmp.getWidth();
			Rect curlRect = new Rect(0, 0, curlBmp.getWidth(), curlBmp.getHeight());
			 
			
			if(isFavorite[0]) {
				int x = scaler.getScreenX(0);
				int y = scaler.getScreenY(0);
				// The curl fills a square twice the delete icon's width, e.g. a 40 px icon at
				// screen (10, 5) gives (10, 5)-(90, 85).
				Rect  curlDestRect   = new Rect(x,       y, 
												width*2 + x, width*2 + y);
				
				Matrix m = new Matrix();
                // The matrix negates X, so the copied curl is mirrored to face the left corner.
                m.postConcat( initMirrorMatrix() );
                Bitmap bmp	= Bitmap.createBitmap(curlBmp, 0, 0, curlBmp.getWidth(), curlBmp.getHeight(), m, true);
                
				canvas.drawBitmap(bmp, curlRect, curlDestRect, paint);
				bmp.recycle();
				canvas.drawBitmap(deleteBmp, x, y, paint);
			}
			
			if(isFavorite[1]) {
				// E.g. page width 1000 and icon width 40 map real X 960; the curl then spans from
				// one icon width left of that point to one width right.
				int x = scaler.getScreenX(pagewidth-width);
				int y = scaler.getScreenY(0);
				Rect  curlDestRect   = new Rect(x - width,       y, 
										  	width + x, width*2 + y);
				
				canvas.drawBitmap(curlBmp, curlRect, curlDestRect, paint);
				canvas.drawBitmap(deleteBmp, x, y, paint);
			}
			
			deleteBmp.recycle();			
			curlBmp.recycle();			
		}
		
		super.onDraw(canvas);
	}
	
	private Matrix initMirrorMatrix()
	{
	        Matrix matrixMirror = new Matrix();
	
	        float[] values = 
	        {
	                -1,  0, 0,
	                 0,  1, 0,
	                 0,  0, 1
	        };
	        matrixMirror.setValues(values);
	
	        return matrixMirror;
	}
}
