/*
 * Checks one link's media URL with a HEAD request on a new background thread and reports success
 * or failure to a listener on the thread that created the verifier. The worker logs the status,
 * content type and length, then sends a message whose arg1 is 1 only for status 200. handleMessage
 * reads it on the creator's looper and calls the matching listener method. Work begins in the
 * constructor, so each instance verifies one link.
 */
package com.galtero.downloader;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtero.Config;
import com.galtero.structure.links.Link;

import java.net.HttpURLConnection;
import java.net.URL;

class MediaLinksVerifier implements Handler.Callback {
    /**
     * Built on the creating thread's looper, so the constructor must run on a thread that has one;
     * results are delivered there.
     */
    private final Handler mediaLinksVerifierHandler = new Handler(this);
    private OnMediaLinkVerifyCompleteListener listener;

    /**
     * Verifies given media link in background and reports the result to the listener
     * @param link media link to verify
     */
    public MediaLinksVerifier(int issueId, final Link link, OnMediaLinkVerifyCompleteListener listener) {
        final String url = Config.formAbsoluteUrl(issueId, link.getUrl());
        this.listener = listener;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn;
                String testUrlStr = url;
                int respCode = -1;
                int respLength = -1;
                String respType = "";
                URL testUrl;

                StringBuilder debugOutput = new StringBuilder("Media link verify complete (linkId ");

                Message msg = mediaLinksVerifierHandler.obtainMessage(MSG_VERIFY_COMPLETED);
                msg.obj = link;

                debugOutput.append(link.getId());
                debugOutput.append(")\n");

                try {
                    testUrl = new URL(testUrlStr);
                    conn = (HttpURLConnection) testUrl.openConnection();
                    conn.setRequestMethod("HEAD");
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(false);
                    conn.connect();
                    respCode = conn.getResponseCode();
                    respLength = conn.getContentLength();
                    respType = conn.getContentType();
                    conn.disconnect();
                } catch (Throwable t) {}

                debugOutput.append("Response code ");
                debugOutput.append(respCode);
                debugOutput.append(", content type is ");
                debugOutput.append(respType);
                debugOutput.append(", content length ");
                debugOutput.append(respLength);
                debugOutput.append('\n');

                Log.i(TAG, debugOutput.toString());

                // Any exception leaves respCode at -1, so network errors and non-200 answers both
                // map to 0 and reach onMediaLinkVerifyFail.
                msg.arg1 = respCode==200?1:0;

                mediaLinksVerifierHandler.sendMessage(msg);
            }

        }).start();
    }

    private static final int MSG_VERIFY_COMPLETED = 1;

    private static final String TAG = "MediaLinksVerifier";

    @Override
    public boolean handleMessage(Message m) {
        boolean ret = false;

        if (m.what == MSG_VERIFY_COMPLETED) {
            ret = true;
            // With a null listener the message is still marked handled but nobody is told.
            if (listener != null) {
                if (m.arg1==0)
                    listener.onMediaLinkVerifyFail((Link) m.obj);
                else
                    listener.onMediaLinkVerifySuccess((Link) m.obj);
            }
        }

        return ret;
    }
}
