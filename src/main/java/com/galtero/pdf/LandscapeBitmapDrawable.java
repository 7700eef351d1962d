/*
 * Draws an array of page bitmaps side by side as one horizontal strip, scaled as a whole so that
 * the first bitmap's width matches a requested page width. The constructor works out the shared
 * scale factor, each bitmap's x offset and the strip's bounds. draw applies that scale to the
 * canvas and then paints every bitmap at its offset. getOpacity, setAlpha and setColorFilter all
 * act through one shared Paint.
 */
package com.galtero.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class LandscapeBitmapDrawable extends Drawable
{

    private final String        LOG_TAG             = this.getClass().getName().toString();
    private static final int    DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;

    private Bitmap[]            sourceBitmap;
    /**
     * One rectangle per bitmap, at the same index; left is the x offset in unscaled source pixels
     * and top is always 0.
     */
    private RectF[]             sourceRect;
    private Rect                bounds;
    private float               sourceScaling       = 1.0f;
    private Paint               paint               = new Paint( DEFAULT_PAINT_FLAGS );
    /**
     * True only when the first bitmap's width differs from the requested page width; draw checks
     * it before scaling the canvas.
     */
    private boolean             scalingNeed;
    private int                 scaledWidth;
    private int                 scaledHeight;

    /**
     * A non-null src must hold at least one bitmap, because element 0 alone sets the scale for the
     * whole strip.
     */
    public LandscapeBitmapDrawable( Bitmap[] src, int scaledPageWidth, int scaledPageHeight )
    {
        sourceBitmap = src;
        scalingNeed = false;
        if( sourceBitmap != null )
        {
            if( scaledPageWidth != sourceBitmap[ 0 ].getWidth() )
            {
                // For example, a first bitmap 600 pixels wide with scaledPageWidth 300 gives a
                // factor of 0.5, so an 800-pixel height becomes 400.
                sourceScaling = scaledPageWidth / ( float )sourceBitmap[ 0 ].getWidth();
                scalingNeed = true;
                Log.v( LOG_TAG, "  scaledPageWidth = " + scaledPageWidth + "    (float)sourceBitmap[0].getWidth() = " + ( float )sourceBitmap[ 0 ].getWidth() );
                Log.v( LOG_TAG, " setScaling need to true with sourceScaling = " + sourceScaling );
            }
            bounds = new Rect( 0, 0, 0, 0 );
            sourceRect = new RectF[ sourceBitmap.length ];
            for( int i = 0; i < sourceBitmap.length; i++ )
            {
                int w = sourceBitmap[ i ].getWidth();
                // Heights are scaled here; x offsets and widths stay in source pixels, and the bounds width
                // is scaled after the loop.
                int h = Math.round( sourceBitmap[ i ].getHeight() * sourceScaling );
                sourceRect[ i ] = new RectF( bounds.right, 0, bounds.right + w, h );
                bounds.right += w;
                bounds.bottom = Math.max( bounds.bottom, h );
            }
            // Continuing the example, two 600-pixel bitmaps sum to 1200 and become 600, in line
            // with the 400 already in bounds.bottom.
            bounds.right = Math.round( bounds.right * sourceScaling );
            setBounds( bounds );
            // This width assumes every page is scaledPageWidth wide; two pages of 300 give 600.
            scaledWidth = sourceRect.length * scaledPageWidth;
            scaledHeight = scaledPageHeight;
        }
    }

    public int getScaledWidth()
    {
        return scaledWidth;
    }

    public int getScaledHeight()
    {
        return scaledHeight;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return bounds.height();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return bounds.width();
    }

    @Override
    public void draw( Canvas canvas )
    {
        if( scalingNeed == true )
        {
            // Scaling the canvas rather than the bitmaps also scales the unscaled x offsets used
            // below, so the pages stay adjacent.
            canvas.scale( sourceScaling, sourceScaling );

        }
        if( sourceBitmap != null )
        {
            for( int i = 0; i < sourceBitmap.length; i++ )
                canvas.drawBitmap( sourceBitmap[ i ], sourceRect[ i ].left, sourceRect[ i ].top, paint );
        }

    }

    @Override
    public int getOpacity()
    {
        // -3 and -1 are the platform's PixelFormat TRANSLUCENT and OPAQUE; opaque is reported only
        // when the paint is fully opaque and no bitmap has an alpha channel.
        int res = -3;

        if( ( sourceBitmap != null ) && ( paint.getAlpha() >= 255 ) )
        {
            for( int i = 0; i < sourceBitmap.length; i++ )
                if( sourceBitmap[ i ].hasAlpha() )
                    return res;
            res = -1;
        }

        return res;
    }

    @Override
    public void setAlpha( int alpha )
    {

        paint.setAlpha( alpha );

    }

    @Override
    public void setColorFilter( ColorFilter cf )
    {
        paint.setColorFilter( cf );

    }

}
