/*
 * A custom toolbar view that draws an icon centered above an optional text label, choosing the
 * image and paint by whether both it and its parent ToolBar are enabled and whether it is marked
 * current. Setting an image reads only its pixel size, which drives measurement together with the
 * label's text metrics. Height measurement caches the font ascent that onDraw uses to place the
 * label baseline, so a measure pass must come before drawing. While a touch is down, an optional
 * pressed background is shown.
 */
package com.galtero.ui.toolbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cydador.landscapearchitectbusiness.R;

public class ToolButton extends View {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "ToolButton";
    protected ToolBar parent;
    protected int enableImage;
    protected int disableImage;
    protected int imageWidth;
    protected int imageHeight;
    protected String text;
    protected Paint enabledPaint;
    protected Paint disablePaint;
    protected Paint selectedPaint;

    private int ascent;
    /**
     * Chooses selectedPaint in onDraw; setCurrent does not invalidate, so the new state shows only
     * at the next redraw.
     */
    private boolean current;
    /**
     * Drawable resource id shown while pressed; 0 means none, and touch handling then leaves the
     * background alone.
     */
    private int downBackground;

    public ToolButton(Context context, AttributeSet attrs, int defStyle, ToolBar parent) {
        super(context, attrs, defStyle);
        this.parent = parent;
        init();
    }

    public ToolButton(Context context, AttributeSet attrs, ToolBar parent) {
        super(context, attrs);
        this.parent = parent;
        init();
    }

    public ToolButton(Context context, ToolBar parent) {
        super(context);
        this.parent = parent;
        init();
    }

    protected void init() {
        setPadding(5, 5, 5, 5);
        Resources res = getContext().getResources();
        downBackground = 0;
        enabledPaint = new Paint();
        // Raw pixel size; the disabled and selected paints are copied from this one, so all three
        // share size and antialiasing.
        enabledPaint.setTextSize(8);
        enabledPaint.setAntiAlias(true);
        enabledPaint.setColor(res.getColor(R.color.enable_btn));
        disablePaint = new Paint(enabledPaint);
        disablePaint.setColor(res.getColor(R.color.disable_btn));
        selectedPaint = new Paint(enabledPaint);
        selectedPaint.setColor(res.getColor(R.color.select_btn));
    }

    public int getEnableImage() {
        return enableImage;
    }

    public void setEnableImage(int enableImage) {
        this.enableImage = enableImage;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes bounds only, so no bitmap is allocated; imageWidth and imageHeight are
        // overwritten by whichever image setter ran last.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(((Activity) getContext()).getResources(), enableImage, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        requestLayout();
        invalidate();
    }

    public int getDisableImage() {
        return disableImage;
    }

    public void setDisableImage(int disableImage) {
        this.disableImage = disableImage;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(((Activity) getContext()).getResources(), disableImage, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;
        requestLayout();
        invalidate();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        requestLayout();
        invalidate();
    }

    public boolean isCurrent() {
        return current;
    }
    public void setCurrent(boolean current) {
        this.current = current;
    }
    
    public int getDownBackground() {
        return downBackground;
    }

    public void setDownBackground(int downBackground) {
        this.downBackground = downBackground;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint currentPaint;
        // A button counts as enabled only when it and its parent ToolBar are both enabled.
        if (isEnabled() && parent.isEnabled()) {
            if (current)
                currentPaint = selectedPaint;
            else
                currentPaint = enabledPaint;
        } else {
            currentPaint = disablePaint;
        }

        int w = getWidth();
        int shiftY = getPaddingTop();
        // The full bitmap is decoded on every draw and recycled right after; the context must be
        // an Activity or the cast throws.
        Bitmap bmp = BitmapFactory.decodeResource(((Activity) getContext()).getResources(),
                (isEnabled() && parent.isEnabled()) ? enableImage : disableImage);
        if (bmp != null) {
            // Centered with the stored width, e.g. w=60, imageWidth=32 gives x=14.
            canvas.drawBitmap(bmp, w / 2 - imageWidth / 2, shiftY, currentPaint);
            bmp.recycle();
        }

        if (text != null) {
            // Measured with enabledPaint; the other paints share its text size, so the width
            // matches.
            int x = (int) (w / 2 - enabledPaint.measureText(text) / 2);
            // ascent is negative, so the baseline sits below the image: imageHeight 32, padding 5,
            // ascent -8 gives y=45.
            int y = imageHeight + shiftY - ascent;
            canvas.drawText(text, x, y, currentPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The pressed background is applied only when the button is effectively enabled.
            if (downBackground != 0 && isEnabled() && parent.isEnabled()) {
                setBackgroundResource(downBackground);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_OUTSIDE:
            // Cleared on release even when disabled, so a background set earlier never sticks.
            if (downBackground != 0) {
                setBackgroundDrawable(null);
            }
            break;
        default:
            break;
        }
        // The superclass still handles clicks and press state.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            float textWidth = text != null ? enabledPaint.measureText(text) : 0;

            // Wider of label and image plus horizontal padding, e.g. text 40, image 32, padding
            // 5+5 gives 50, capped by AT_MOST.
            result = (int) Math.max(textWidth, imageWidth);
            result += getPaddingLeft() + getPaddingRight();

            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Cached here for onDraw, even when the mode is EXACTLY.
        ascent = (int) enabledPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // One text line plus padding and image, e.g. ascent -8, descent 2, padding 10, image
            // 32 gives 52.
            result = (int) (-ascent + enabledPaint.descent());
            result += getPaddingTop() + getPaddingBottom();
            result += imageHeight;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
}
