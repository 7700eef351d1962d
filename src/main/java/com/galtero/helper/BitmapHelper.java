package com.galtero.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

public class BitmapHelper {

	final private static String LOG_TAG = "BitmapHelper";

	public static Bitmap fitWidth(Bitmap ebm, int rWidth) {
		float h, w;
		h = ebm.getHeight();
		w = ebm.getWidth();
		float aspect = h / w;
		int dstHeight = (int) (rWidth * aspect);
		return Bitmap.createScaledBitmap(ebm, rWidth, dstHeight, true);
	}

	public static Bitmap fitHeight(Bitmap ebm, int rHeight) {
		float h, w;
		h = ebm.getHeight();
		w = ebm.getWidth();
		float aspect = w / h;
		int dstWidth = (int) (rHeight * aspect);
		return Bitmap.createScaledBitmap(ebm, dstWidth, rHeight, true);
	}

	public static Bitmap loadFromFile(String filename) {
		Bitmap bitmap;

		BitmapFactory.Options options = new BitmapFactory.Options();
		bitmap = BitmapFactory.decodeFile(filename);
		if (bitmap == null) return null;
		Log.v(LOG_TAG, " bitmap initial height = " +  bitmap.getHeight());
		options.inPurgeable = true;
		options.inInputShareable = true;
		bitmap = BitmapFactory.decodeFile(filename, options);

		return bitmap;
	}
	
	/*
	 * Decodes the file subsampled by a power of two so that it is not much larger
	 * than the requested size. Pass -1 as width or height to keep the aspect ratio.
	 */
	public static Bitmap loadFromFile(String filename, int defWidth,
			int defHeight, boolean lowQuality) {
		int newWidth = defWidth, newHeight = defHeight;
		int originalHeight, originalWidth;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		originalWidth = options.outWidth;
		originalHeight = options.outHeight;
				
		// A file that is missing or cannot be decoded reports 0x0. Forcing 1 keeps the divisions
		// below from dividing by zero.
		if(originalWidth == 0) originalWidth = 1;
		if(originalHeight == 0) originalHeight = 1;
		
		if(defWidth == -1) {
			// Example: original 1200x900 with defHeight 300 gives newWidth = 300*1200/900 = 400.
			// Integer division truncates.
			newWidth = defHeight * originalWidth/originalHeight;
		}
		else if(defHeight == -1) {
			newHeight = defWidth * originalHeight/originalWidth;
		}
		
		int c = 0, scaleSample = 1;
		// Integer ratios truncate. For example, 1200/400 = 3, and a target larger than the source
		// gives 0.
		int scaleH = originalHeight/newHeight;
		int scaleW = originalWidth/newWidth;

		scaleSample = Math.max(scaleH, scaleW);
		
		// round the scale down to a power of two
		if(scaleSample != 0) {
			c = scaleSample;
			scaleSample = 1;
			while(c!=0) {
				scaleSample <<= 1;
				c /= 2;
			};
			scaleSample >>= 1;
		} else c = scaleSample = 1;
		
		// bounds are known, now decode the actual content
		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleSample;		
		// RGB_565 takes 2 bytes per pixel and has no alpha. ARGB_8888 takes 4.
		options.inPreferredConfig = lowQuality?Bitmap.Config.RGB_565:Bitmap.Config.ARGB_8888;
		
		return BitmapFactory.decodeFile(filename, options);
	}
	
	/*
	 * Fits two source rectangles into one destination area.
	 * If both sources are non-empty, src1 is placed into the left half (dst1) and
	 * src2 into the right half (dst2). If only one source is non-empty, it is fitted
	 * into the whole area. Results are written to dst1 and dst2.
	 */
	
	public static void scaleTwoBitmapsIntoOne(Rect src1, Rect src2, Rect dstF, Rect dst1, Rect dst2) {

		int dstWidth, dstHeight;
		dstWidth = dstF.width();
		dstHeight = dstF.height();
		int dst1Width = dstWidth/2, dst1Height = dstHeight;
		
		// if both are empty there is nothing to do
		if( ((src1 == null) || (src1.isEmpty())) &&
			((src2 == null) || (src2.isEmpty()))	
		) return;
		
		if(	((src1 != null) && (!src1.isEmpty())) &&
			 ((src2 != null) && (!src2.isEmpty()))
		) {
			// Both halves start at 0,0, so dstF's own left and top are not applied.
			dst1.set(0, 0, dst1Width, dst1Height);
			// true aligns the left image to the right edge of its half, so the two images meet at
			// the middle.
			scaleRectToRect(src1, dst1, true);
			dst2.set(dst1Width, 0, dstWidth, dstHeight);
			scaleRectToRect(src2, dst2, false);
			return;
		}
		
		if( (( (src1 == null) || (src1.isEmpty())) && ((src2 != null) && (!src2.isEmpty()))) ) {
			
			dst2.set(0, 0, dstWidth, dstHeight);
			scaleRectToRect(src2, dst2, false);
			return;
			
		}
		
		if( (((src1 != null) && (!src1.isEmpty())) && ((src2 == null) || (src2.isEmpty()))) ) {
			
			dst1.set(0, 0, dstWidth, dstHeight);
			scaleRectToRect(src1, dst1, false);
			return;
			
		}	
		
	}
	
	/**
	 * Overwrites dst with the largest rectangle of s1's aspect ratio that fits inside it.
	 * Letterboxed results are centred vertically; pillarboxed ones go to one side. s1 must have
	 * non-zero width and height.
	 */
	private static void scaleRectToRect(Rect s1, Rect dst, boolean forceLeftMargin) {
		int left, right, top, bottom; 
		int w = s1.width(), h = s1.height();
		int dw = dst.width(), dh = dst.height();
		int k;
		
		// size <dw*h/w >
		k = dw*h/w;
		
		// if a new height <k> is lower than actual <dh> 
		// then keep top and bottom margins outside image (frame it)
		if(k < dh) {
			left = 0;
			right = dw;
			// Example: dst 300x300 and s1 200x100 give k = 150, top = 75 and bottom = 225.
			top = (dh - k)/2;
			bottom = dh-top;
		}
		// if <k> is bigger than <dh> then
		// new height is equal to <dh> so
		// we need to adjust new width <dh*w/h>
		else if(k > dh) {
			top = 0;
			bottom = dh;
			// Example: s1 100x200 in dst 300x300 gives k = 600, above 300, so the width becomes
			// 300*100/200 = 150.
			k = dh*w/h;
			// align to the right edge when a left margin is forced, otherwise to the left edge
			if(forceLeftMargin) { 
				right = dw;
				left = right - k;
			} else { 	
				left = 0;
				right = k;
			}		
		}	
		else {
			top = left = 0; right = dw; bottom = dh;
		}

		// offset to the original dst coordinates
		left += dst.left;
		right += dst.left;
		top += dst.top;
		bottom += dst.top;
		
		dst.set(left, top, right, bottom);
		
	}
}
