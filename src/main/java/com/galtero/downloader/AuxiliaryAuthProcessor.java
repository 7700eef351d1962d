/*
 * Resolves authorization preferences for one issue through AuthorizationPreferencesStore, the auth
 * table and an AuthorizationProcessor. checkLoadedPreferences answers synchronously from what is
 * already known. authorize starts a processor whose callbacks unregister it, cache successful
 * preferences in the store and forward the outcome to the listener. proc is set only by authorize,
 * so the callbacks rely on authorize having run first.
 */
package com.galtero.downloader;

import com.galtero.helper.AuthorizationPreferencesStore;

/**
 * Loads authorization preferences for an issue, using the stored magazine
 * credentials when they are present.
 */
public class AuxiliaryAuthProcessor implements AuthorizationProcessor.IOnAuthPreferencesLoadListener {

    private int issueId;
    private IOnAuxiliaryAuthProcessorCompleteListener listener;
    private AuthorizationProcessor proc;

    public static interface IOnAuxiliaryAuthProcessorCompleteListener {
        void onAuxiliaryAuthProcessorComplete(AuthorizationProcessor.AuthorizationPreferences prefs);

        void onAuxiliaryAuthProcessorFail();
    }

    public AuxiliaryAuthProcessor(int issueId, IOnAuxiliaryAuthProcessorCompleteListener l) {
        this.issueId = issueId;
        listener = l;
    }

    /**
     * Returns the preferences held in the store for this issue. Failing that, it returns an empty
     * AuthorizationPreferences when the auth table marks the issue free, and otherwise null,
     * including when the issue's row still requires authorization.
     */
    public AuthorizationProcessor.AuthorizationPreferences checkLoadedPreferences() {
        AuthorizationProcessor.AuthorizationPreferences ret = AuthorizationPreferencesStore.getInstance()
                .getCurrentAuthorizationPreferences(issueId);
        if (ret == null) { // check database
            AuthorizationDB.AuthorizationData authData = AuthorizationDB.checkAuthDB(0, issueId);
            if (authData != null && !authData.isAuthorizationRequired()) {
                ret = new AuthorizationProcessor.AuthorizationPreferences();
            }
        }
        return ret;
    }

    /**
     * Passes the login and password from the magazine-wide row when that row exists and requires
     * authorization; when the row is absent or marked free, the processor runs without
     * credentials.
     */
    public void authorize() {
        AuthorizationDB.AuthorizationData authData = AuthorizationDB
                .checkAuthDBForMagazineAuthData(AuthorizationDB.CURRENT_MAGAZINE_AUTHDATA);
        if (authData != null && authData.isAuthorizationRequired()) {
            proc = new AuthorizationProcessor(issueId, authData.getLogin(), authData.getPassword());
        } else {
            proc = new AuthorizationProcessor(issueId);
        }
        proc.addListener(this);
        proc.start();
    }

    @Override
    public void onAuthPreferencesLoad(int issueId, AuthorizationProcessor.AuthorizationPreferences prefs) {
        proc.removeListener(this);
        AuthorizationPreferencesStore.getInstance().setCurrentAuthorizationPreferences(issueId,
                prefs);
        if (listener != null) {
            listener.onAuxiliaryAuthProcessorComplete(prefs);
        }
    }

    @Override
    public void onAuthPreferencesLoadFails(int issueId) {
        proc.removeListener(this);
        if (listener != null) {
            listener.onAuxiliaryAuthProcessorFail();
        }
    }
}
