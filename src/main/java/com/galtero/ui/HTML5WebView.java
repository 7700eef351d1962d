/*
 * A WebView that inflates its own host frame from a layout resource, adds that frame to a
 * caller-supplied LinearLayout and puts itself in the frame's main content area. Its chrome client
 * swaps the page for a full-screen custom view, such as HTML5 video, in a sibling container and
 * back again. It also sets the activity's title and progress and asks the user before sharing
 * location. The context must be an Activity, because init and the callbacks cast it. Back walks
 * the page history only while no custom view is shown.
 */
package com.galtero.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CacheManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.cydador.landscapearchitectbusiness.R;

import java.lang.reflect.Method;

public class HTML5WebView extends WebView {

    private Context mContext;
    private View mCustomView;
    private Handler WebViewHandler; 
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private LinearLayout mLayout;
    private FrameLayout mContentView;
    private FrameLayout mBrowserFrameLayout;
    private WebView parentViewType;
 
    static final String LOG_TAG = "HTML5WebView";
    
    /**
     * A single static params object, reused by every instance when it adds its frame.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                     ViewGroup.LayoutParams.FILL_PARENT);
    public LinearLayout getLayout(){
    	return mLayout;
    }
    
    private MyWebChromeClient mWebChromeClient;

    public HTML5WebView(Context context, LinearLayout layout) {
        super(context);
        
        init(context, layout);
    }
    
    @SuppressWarnings("deprecation")
	private void init(Context context, LinearLayout layout) {
        Log.v(LOG_TAG, " init new HTML5WebView");
        mContext = context;
        // Throws ClassCastException if the context is not an Activity.
        Activity a = (Activity) mContext;
        mLayout = layout;
        
        // Inflated with no parent, so the frame gets its size from COVER_SCREEN_PARAMS in the
        // addView below.
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(a).inflate(
                R.layout.oiuy_custom_screen, null);
        mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.uihk_main_content);
        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(R.id.xgfdg_fullscreen_custom_content);
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        // Configure the webview
        Paint paint = new Paint();
        
        paint.setAntiAlias(false);
        paint.setFilterBitmap(false);
        WebSettings s = getSettings();
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSavePassword(true);
        s.setSaveFormData(true);
        s.setJavaScriptEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setPluginState(WebSettings.PluginState.ON);
        s.setLightTouchEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setAllowFileAccess(true);
        s.setNeedInitialFocus(false);
        
        // disable the WebView cache through the hidden CacheManager method
        try {
            Class[] wArgs = new Class[1];
            wArgs[0] = Boolean.TYPE;
            // If the platform lacks this hidden method, the Throwable is logged and the setup
            // carries on.
            Method method = CacheManager.class.getDeclaredMethod("setCacheDisabled", wArgs);
            method.setAccessible(true);
            Object[] args = new Object[1];
            args[0] = Boolean.valueOf(true);
            method.invoke(null, args);
        } catch (Throwable t) {
            Log.e("myapp", "Reflection failed!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", t);
        }  

        s.setCacheMode(s.LOAD_NO_CACHE);
        s.setAppCacheEnabled(true);
        // Passes the largest int value as the app cache size.
        s.setAppCacheMaxSize(Integer.MAX_VALUE); 
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setDomStorageEnabled(true);
        // The view adds itself to the content frame only after all the settings are applied.
        mContentView.addView(this);
        
    }
    
    /**
     * Hosts can call this to decide whether back should close a custom view rather than go to the
     * page history.
     */
    public boolean inCustomView() {
        return (mCustomView != null);
    }
    
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a custom view is shown, back goes straight to the superclass; otherwise it goes
        // back in history when it can.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView == null) {
            if (canGoBack()){
                goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private class MyWebChromeClient extends WebChromeClient {
        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;

        
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        	Log.v(LOG_TAG, "~!!!!!!!!!!!!!!!!!!!!~~~~~~~~~~~~~~~~~~~~~~~~");
        	setVisibility(View.GONE);
            //If a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
        }
        
        @Override
        public void onHideCustomView() {
            // Returns at once when nothing is shown, so hideCustomView can be called at any time.
            if (mCustomView == null)
                return;        
            
            // Hide the custom view.
            mCustomView.setVisibility(View.GONE);
            // A VideoView is stopped before removal so its playback does not continue off screen.
            if( mCustomView instanceof VideoView){
            	Log.v(LOG_TAG, " 12345678900");
            	((VideoView)mCustomView).stopPlayback();
            }
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            // Hide the custom view container.
            mCustomViewContainer.setVisibility(View.GONE);
            
            // The callback is told after the container is hidden, and then the page is made
            // visible again.
            mCustomViewCallback.onCustomViewHidden();
            setVisibility(View.VISIBLE);
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
        	// Decoded on first request and cached in this client.
        	if (mDefaultVideoPoster == null) {
        		mDefaultVideoPoster = BitmapFactory.decodeResource(
        				getResources(), R.drawable.default_video_poster);
        	}
        	return mDefaultVideoPoster;
        }

        @Override
        public View getVideoLoadingProgressView() {

        	// Inflated once with no parent and reused on later requests.
        	if (mVideoProgressView == null) {
        		LayoutInflater inflater = LayoutInflater.from(mContext);
        		mVideoProgressView = inflater.inflate(R.layout.dfh_video_loading_progress, null);
        	}
        	return mVideoProgressView;

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            ((Activity) mContext).setTitle(title);
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress*100);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // OK, Cancel and dismissing the dialog each answer the callback, always with retain
            // false, so the choice is not remembered for this origin.
            new AlertDialog.Builder(mContext)
                    .setTitle("Share your location?")
                    .setMessage(origin)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

    }
    /**
     * Only logs each child view of this WebView; it changes nothing.
     */
    public void  invoke(){
    	Log.v(LOG_TAG, " +++++++++++++++++++++");
    	for(int i = 0; i < this.getChildCount(); i++){
    		Log.v(LOG_TAG, " child = "+this.getChildAt(i));
    	}
    			
    }
}
