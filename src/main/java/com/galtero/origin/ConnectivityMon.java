/*
 * Tracks whether the device has network connectivity and tells registered listeners when it
 * changes. The single instance is built on the first getInstance call. It reads the active network
 * state from ConnectivityManager and registers a connectivity broadcast receiver on the
 * application context. Each broadcast that carries network info notifies every listener and then
 * stores the new state. shutdown clears the listeners, unregisters the receiver and drops the
 * instance, so the next getInstance registers afresh.
 */
package com.galtero.origin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.util.ArrayList;

public class ConnectivityMon {
	
	private static ConnectivityMon mInstance = null;
	private BroadcastReceiver mConnEventsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Broadcasts without network info are ignored. Any state other than CONNECTED,
			// including CONNECTING, counts as disconnected.
			if(intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO)) {
				NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				NetworkInfo.State niState = ni.getState();
				boolean isConnected = false;
				int i, s = mListeners.size();
				if(niState == NetworkInfo.State.CONNECTED) {
					Log.i(LOG_TAG, "CONNECTED");
					isConnected = true;
				} else Log.i(LOG_TAG, "DISCONNECTED");
				// notify listeners
				for(i = 0; i < s; i++) {
					mListeners.get(i).onConnectivityChanged(isConnected);
				}
				// Stored after notifying, so a listener calling isConnected inside its callback
				// still sees the previous state.
				mIsConnected = isConnected;
				
			}

		}
	};

	private final String LOG_TAG =  "ConnectivityMon";
	private ArrayList<IOnConnectivityChangedListener> mListeners = new ArrayList<IOnConnectivityChangedListener>();
	private Context mFirstCaller = null;
	private ConnectivityManager mConnMan = null;
	private boolean mIsConnected;
	
	public static ConnectivityMon getInstance() {
		return mInstance!=null?mInstance:(mInstance = new ConnectivityMon());
	}
	
	private ConnectivityMon() {	
		mFirstCaller = GalteRoApplication.getInstance();
		mConnMan = (ConnectivityManager) mFirstCaller.getSystemService(Context.CONNECTIVITY_SERVICE);
		// register for intent broadcast
		mFirstCaller.registerReceiver(mConnEventsReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// test active connectivity
		NetworkInfo ni = mConnMan.getActiveNetworkInfo();
		mIsConnected = false;
		// With no active network, the flag stays false.
		if(ni!=null) mIsConnected = ni.isConnected();
	}
	
	
	public void shutdown() {
		mListeners.clear();
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered. Swallowing it means a repeated shutdown does not throw.
			mFirstCaller.unregisterReceiver(mConnEventsReceiver);
		} catch(IllegalArgumentException e) {}
		mInstance = null;
	}
	
	public void addListener(IOnConnectivityChangedListener lst) {
		mListeners.add(lst);
	}
	
	public void removeListener(IOnConnectivityChangedListener lst) {
		mListeners.remove(lst);
	}
	
	public boolean isConnected() {
		return mIsConnected;
	}
}
