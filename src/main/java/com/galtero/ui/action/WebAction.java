/*
 * Decides, when action() runs, whether a link's URL is shown in the app's media deck, opened in an
 * external browser, or first confirmed through a yes/no dialog. A plain http or https URL whose
 * link has no "_safari" target goes straight to the deck on a large screen whose context hosts
 * decks, and to the browser otherwise; any other URL raises the dialog, whose yes button opens the
 * browser. The deck path builds an HTML5WebView and registers this object as a deck change
 * listener, so the deck later re-attaches, refreshes or destroys that view through the callbacks.
 * The dialog and its owning action are static, so one dialog serves all instances.
 */
package com.galtero.ui.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.galtero.IMediaDeckContainer;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.RegularLink;
import com.galtero.ui.HTML5WebView;
import com.galtero.ui.mediadeck.GalleryLandscapeDeck;
import com.galtero.ui.mediadeck.IMediaDeckChangeListener;
import com.galtero.ui.mediadeck.MediaDeck;
import com.cydador.landscapearchitectbusiness.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens pages in a browser or in mediadeck region.
 * 
 */
public class WebAction extends Action implements IMediaDeckChangeListener {
	
	public static final boolean	USE_TEST_LINKS	= false;
	final String LOG_TAG = getClass().getName().toString();
	Handler handler = new Handler();
	/**
	 * Sent with the browser intent so a result reaching the activity can be matched to this
	 * launch.
	 */
	public static final int BROWSER_REQUESTCODE = 2974;
	/**
	 * Rebuilt only when absent or when the context changes, and cleared together with prevParent
	 * by resetOpenInBrowserDialog.
	 */
	private static AlertDialog openLinkInBrowserDialog = null;
	/**
	 * The action whose URL the yes button opens; replaced on every initOpenInBrowserDialog call,
	 * so the latest caller wins.
	 */
	private static WebAction prevParent = null;
	
	/**
	 * Set only in startMediadeck; onPageFinished writes the title to it, so the client must not
	 * run before that.
	 */
	private MediaDeck		md;
	private String target;
	private String WebViewTitle;
	
	private Pattern urlPrefixPattern = Pattern.compile("^\\w{3,5}://");
	
	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading in this same view and returning true keeps link clicks inside the deck
			// instead of handing them to another app.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// CookieSyncManager.getInstance throws unless createInstance was called earlier in the
			// process.
			CookieSyncManager.getInstance().resetSync();
			view.setNetworkAvailable(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			WebViewTitle = view.getTitle();
			Log.v(LOG_TAG,"  onPageFinished with url = " + url);
			md.setTitle(WebViewTitle);
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			if (url != null && url.length() > 0) {
				Log.v(LOG_TAG," load resource " + url);
			}
			super.onLoadResource(view, url);
		}

	};

	private String	mUrl	= null;

	/**
	 * Non-null only between startMediadeck and closeMediaDeck; the listener callbacks do nothing
	 * while it is null.
	 */
	private HTML5WebView webView = null;

	/**
	 * @param c
	 *            is the context
	 * @param par
	 *            is the parent link
	 */
	public WebAction(Context c, Link par) {
		super(c, par);
	}

	
	public static void initOpenInBrowserDialog(WebAction parent) {
		// A dialog is tied to the context it was built with, so a different activity gets a new
		// one; prevParent is non-null whenever the dialog is, since both are set and cleared
		// together.
		if (openLinkInBrowserDialog == null || prevParent.context != parent.context) {
			AlertDialog.Builder bld = new AlertDialog.Builder(parent.context);
			bld.setMessage(R.string.OPEN_LINK_IN_BROWSER);
			bld.setCancelable(false);
			bld.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() { 
	            public void onClick(DialogInterface dialog, int which){
	            	// The listeners read the static fields at click time, so they act on the
	            	// action that called this method last, not the one that built the dialog.
	            	openLinkInBrowserDialog.dismiss();
	            	prevParent.startBrowser();
	            }
			}); 
			bld.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which){
	            	openLinkInBrowserDialog.dismiss();
	            }
			});  
			openLinkInBrowserDialog = bld.create();
		}
		prevParent = parent;
	}
	
	public static AlertDialog getOpenInBrowserDialog() {
		return openLinkInBrowserDialog;
	}
	
	public static void resetOpenInBrowserDialog() {
		if (openLinkInBrowserDialog != null) {
			try {
				// A failure here is ignored because both fields are cleared anyway, which forces a
				// rebuild on the next init.
				openLinkInBrowserDialog.dismiss();
			} catch (Throwable t) {
				// nothing
			}
		}
		openLinkInBrowserDialog = null;
		prevParent = null;
	}
	
	
	private void startMediadeck() {
		md = getParentMediaDeck();
		md.setAction(MediaDeck.ACTION_WEB);
		md.setURL(mUrl);
		// Makes the deck call changeContent, changeScreen and closeMediaDeck on this object.
		md.addChangeListener(this);
		LinearLayout content = md.getContent();

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		webView = new HTML5WebView(context,content);

		webView.setScrollbarFadingEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Trackball movements are not mapped to arrow keys
		webView.setMapTrackballToArrowKeys(false);
		webView.setNetworkAvailable(true);
		webView.setWebViewClient(mWebViewClient);

		webView.loadUrl(mUrl);
		if(md instanceof GalleryLandscapeDeck) {
			((GalleryLandscapeDeck)md).setDeckAppearsFromLeft(rightPageAction);
		}
		if (context instanceof IMediaDeckContainer) {
			((IMediaDeckContainer)context).showMediaDeck();
		}
	}

	private void startBrowser() {
		try {
			Log.v(LOG_TAG, mUrl);
			String localMUrl = mUrl;
			if(mUrl.startsWith("feed")) {
				localMUrl = mUrl.replaceFirst("feed", "http");
			}
			Intent website = new Intent(Intent.ACTION_VIEW, Uri.parse(localMUrl));
			website.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Activity) context).startActivityForResult(website,BROWSER_REQUESTCODE);
						// Every browser open is counted here, also those confirmed through the dialog.
						if(parentLink != null) {
						StatsCollector.getInstance().reportExternalLinkClick(parentLink, "page");
					}
			
		} catch (Exception ex) {
			// A non-Activity context or a missing handler ends here, and no click is then reported
			// because reporting follows the launch.
			ex.printStackTrace();
			Log.e(this.getClass().getName(),
					"Can't load page: \"" + mUrl + "\"");
		}
	}
	
	@Override
	public void action() {
		Log.v(LOG_TAG, " urlPrefixPattern = " + urlPrefixPattern + " mUrl = " + mUrl);
		// mUrl must be set through setUrl first, as it is trimmed here; parentLink must be null or
		// a RegularLink because of the cast below.
		Matcher m = urlPrefixPattern.matcher(mUrl.trim());
		boolean isHttpLink = false;
		RegularLink link = ((RegularLink)parentLink);
		if (m.find()) {
			String prefix = m.group(0);
			if (prefix.equals("http://") || prefix.equals("https://")) {
				isHttpLink = true;
			}
		}
		
		boolean showOpenInBrowserDialog = (isHttpLink && (link == null || link.getTarget() == null || !link.getTarget().equalsIgnoreCase("_safari"))) 
		? false : true;
				

		if (!showOpenInBrowserDialog) {
			// Only a large screen with a container context shows the page in the media deck;
			// everything else goes to the external browser.
			if (screenType == Configuration.SCREENLAYOUT_SIZE_LARGE && context instanceof IMediaDeckContainer) {
				startMediadeck();
				if(parentLink != null) {
					// The browser path reports inside startBrowser, so each path counts once.
					StatsCollector.getInstance().reportExternalLinkClick(parentLink, "page");
				}
			} else {
				startBrowser();
			}
		} else {
			initOpenInBrowserDialog(this);
			AlertDialog alr = getOpenInBrowserDialog();
			alr.show();
		}
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}


	@Override
	public void changeContent(LinearLayout content) {
		if (webView != null) {
			// Removing first lets the view be added to this layout again, since addView rejects a
			// child that still has a parent; it ends up last in content.
			content.removeView(webView);
			content.addView(webView);
		}
	}


	@Override
	public void changeScreen(boolean fullScreen) {
		if (webView != null) {
			// The fullScreen flag is not passed on; the same call runs for both modes.
			webView.invoke();
		}
		
	}

	@Override
	public void closeMediaDeck() {
		// This local md hides the field and is taken fresh from getParentMediaDeck.
		MediaDeck md = getParentMediaDeck();

		LinearLayout content = md.getContent();
		// Detached before destroy, as WebView expects destroy on a view no longer in the
		// hierarchy.
		content.removeView(webView);
		
		Log.v(LOG_TAG, " webView = " + webView + " in closeMediaDeck method");
		
		if (webView != null) {
			webView.hideCustomView();
			webView.clearView();
			webView.destroy();
		}
		// Makes the change callbacks no-ops until a later startMediadeck builds a new view.
		webView = null;
	}

	public void setLinkTarget(String target) {
		// Stored only; action() decides by the link's own target, not by this value.
		this.target = target;
		
	}

	public String getLinkTarget() {
		return this.target;
	}
	
}
