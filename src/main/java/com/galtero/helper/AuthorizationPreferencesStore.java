/*
 * Keeps one process-wide map from issue id to AuthorizationPreferences, reached through a lazily
 * created single instance. Putting a second value for the same id replaces the first, and asking
 * for an id never set returns null.
 */
package com.galtero.helper;

import android.util.SparseArray;

import com.galtero.downloader.AuthorizationProcessor.AuthorizationPreferences;

public class AuthorizationPreferencesStore {
	
	private static AuthorizationPreferencesStore instance = null;
	private SparseArray<AuthorizationPreferences> prefs = new SparseArray<AuthorizationPreferences>();
	
	private AuthorizationPreferencesStore() {
		
	}
	
	public static AuthorizationPreferencesStore getInstance() {
		if (instance == null) {
			instance = new AuthorizationPreferencesStore();
		}
		return instance;
	}
	
	public void setCurrentAuthorizationPreferences(int issueId, AuthorizationPreferences prefs) {
		this.prefs.put(issueId, prefs);
	}
	
	public AuthorizationPreferences getCurrentAuthorizationPreferences(int issueId) {
		return this.prefs.get(issueId);
	}

}
