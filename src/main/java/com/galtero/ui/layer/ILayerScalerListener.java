/*
 * The single callback that LayerView.callScalerChange invokes once per listener.
 */
package com.galtero.ui.layer;

/**
 * Told when a layer builds a new scaler, so that other layers can share it.
 */
public interface ILayerScalerListener {
	void changeScaler(Scaler scaler);
}
