/*
 * Abstract base ViewGroup that holds one Scaler and the listeners that callScalerChange passes a
 * scaler to.
 */
package com.galtero.ui.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of a page view that draws in page coordinates through its scaler.
 */
public abstract class LayerView extends ViewGroup {
	/**
	 * This is the runtime class name, so each subclass logs under its own name.
	 */
	protected String LOG_TAG = getClass().getName();

	/**
	 * Null until setScaler or a subclass assigns it.
	 */
	protected Scaler scaler;

	protected List<ILayerScalerListener> listeners = new ArrayList<ILayerScalerListener>();

	public LayerView(Context context) {
		super(context);
	}

	public LayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Scaler getScaler() {
		return scaler;
	}

	/**
	 * Does not notify the listeners, since they call this on a change.
	 */
	public void setScaler(Scaler scaler) {
		this.scaler = scaler;
	}

	protected void callScalerChange(Scaler scaler) {
		// The loop walks the live list, so a listener must not add or remove listeners from inside
		// changeScaler.
		for (ILayerScalerListener l : listeners) {
			l.changeScaler(scaler);
		}
	}
}
