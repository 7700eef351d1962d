/*
 * Callback for network availability changes; isConnected is true while a connection is available.
 */
package com.galtero.origin;

/**
 * Told by ConnectivityMon when the network comes or goes.
 */
public interface IOnConnectivityChangedListener {
	void onConnectivityChanged(boolean isConnected);
}
