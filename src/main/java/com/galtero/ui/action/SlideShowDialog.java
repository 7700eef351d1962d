/*
 * Shows a CarouselLink slideshow in a dialog with no title and a transparent background. The
 * constructor keeps the image's own pixel size when its width fits the display. Otherwise it
 * scales the image to the display's shorter side, keeping the aspect ratio. It then passes that
 * size and the dialog itself to a SlideshowView, which it adds as the dialog's content.
 */
package com.galtero.ui.action;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galtero.helper.DisplayHelper;
import com.galtero.structure.links.CarouselLink;
import com.galtero.ui.SlideshowView;

public class SlideShowDialog extends Dialog {
	
	private final String LOG_TAG = getClass().getName().toString();
	

	public SlideShowDialog(Context context, CarouselLink slideShowLink) {
		super(context);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int dw = DisplayHelper.getInstance().getDisplayWidth();
		int dh = DisplayHelper.getInstance().getDisplayHeight();

		ViewGroup.LayoutParams params;
		int jpgWidth = slideShowLink.getJpgWidth();
		int jpgHeight = slideShowLink.getJpgHeight();
		float k = (float) jpgWidth / jpgHeight;
		// Example: a 1600x900 image on a 1280x800 landscape display is too wide, so k is about
		// 1.78 and the view becomes 800 by 450; a 600x400 image keeps 600x400.
		if (jpgWidth <= dw) {
			params = new ViewGroup.LayoutParams(jpgWidth, jpgHeight);
		} else {
			if (dw > dh) {
				params = new ViewGroup.LayoutParams(dh, (int) (dh / k));
			} else {
				params = new ViewGroup.LayoutParams(dw, (int) (dw / k));
			}

		}
        Log.v(LOG_TAG, " before creating new SlideshowView");
		View slideshow = new SlideshowView( context , slideShowLink, true, 
				params.width, params.height, this);
		addContentView(slideshow, params);

	}
}
