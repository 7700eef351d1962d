/*
 * Shows a rollover link's dialog, creating the RolloverDialog on first use and reusing it later.
 * Each call passes the dialog the current link, density and this action before rendering, so
 * setParentLink can retarget the same dialog.
 */
package com.galtero.ui.action;

import android.content.Context;
import android.util.Log;

import com.galtero.structure.links.Link;
import com.galtero.structure.links.RolloverLink;

public class RolloverAction extends Action {
	private final String LOG_TAG = getClass().getName().toString();
	
	private Context mContext;
	private RolloverDialog dlg;
	private float density = 1; 
	
	public RolloverAction(Context context, Link link) {
			super(context, link);
			mContext = context;
	}
	
	@Override
	public void action() {
		if (dlg == null) {
			dlg = new RolloverDialog(context);
		}
		Log.v(LOG_TAG, " parent lin = "+parentLink);
		// parentLink must be a RolloverLink or this cast throws ClassCastException.
		dlg.setRolloverLink((RolloverLink)parentLink);
		dlg.setDensity(density);
		dlg.setParentAction( this );
		dlg.renderDialog();
	}
	
	public void setParentLink( Link parentLink ){
		this.parentLink = parentLink;
	}

}
