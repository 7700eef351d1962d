/*
 * Constructors call init, which inflates one layout, keeps its panels, title and content, binds
 * buttons by id to four shared listeners and leaves the deck hidden. A host starts each use with
 * setAction, fills getContent, sets the title and URL, registers change listeners and shows the
 * deck with setVisibility(VISIBLE). The screen buttons swap layout params and tell the listeners.
 * Closing runs clear, which closes and drops every listener, so listeners last one use.
 */
package com.galtero.ui.mediadeck;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Panel over part of the host's screen that shows a web page, an article or a player. The host
 * activity sizes and shows it; it closes from its close buttons or through externalDeckClose.
 * Declared in a layout as this class it takes the landscape or portrait panels by the display's
 * shape, as the activities choose their orientation.
 */
public class MediaDeck extends FrameLayout {
	/**
	 * Only ACTION_WEB changes anything here: it shows the open-in-browser buttons, and every other
	 * value hides them.
	 */
	public static final int ACTION_ARTICLE = 11101;
	public static final int ACTION_AUDIO = 11102;
	public static final int ACTION_VIDEO = 11103;
	public static final int ACTION_WEB = 11111;

	protected LinearLayout content;
	protected TextView title;
	protected View halfScreenPanel;
	protected View fullScreenPanel;
	protected boolean isFullScreen;
	protected Animation showAnimation;
	protected Animation hideAnimation;

	private View brotherView;
	private int brotherVisibility;
	private String url;
	/**
	 * Set only when entering full screen, and put back when leaving it.
	 */
	private ViewGroup.LayoutParams halfScreenParams;
	private List<View> browserButtons = new ArrayList<View>();
	private List<IMediaDeckChangeListener> listeners = new ArrayList<IMediaDeckChangeListener>();

	protected final OnClickListener closeListener = new OnClickListener() {
		public void onClick(View v) {
			externalDeckClose();
		}
	};

	protected final OnClickListener fullScreenListener = new OnClickListener() {
		public void onClick(View v) {
			changeScreen(true);
		}
	};

	protected final OnClickListener halfScreenListener = new OnClickListener() {
		public void onClick(View v) {
			changeScreen(false);
		}
	};

	protected final OnClickListener browserListener = new OnClickListener() {
		public void onClick(View v) {
			if (url != null) {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		}
	};

	public MediaDeck(Context context) {
		super(context);
		// MediaDeck's own field initializers, the lists and button listeners, have already run
		// here, so init can use them.
		init();
	}

	public MediaDeck(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs inside the constructor: subclasses must not give their own fields initializers that
	 * this would need.
	 */
	protected void init() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The choice is made by pixel size: 1280x800 takes the landscape panels, while a square
		// screen, being no wider than tall, takes the portrait ones.
		if (dm.widthPixels > dm.heightPixels) {
			initLandscape();
		} else {
			initPortrait();
		}
	}

	protected void initPortrait() {
		inflateDeck(R.layout.portrait_mediadeck, R.id.mdp_halfscreen_panel, R.id.mdp_fullscreen_panel,
				R.id.mdp_title, R.id.mdp_content);
		bindButtons(closeListener, R.id.mdp_closeButton, R.id.mdpf_closeButton);
		bindButtons(fullScreenListener, R.id.mdp_fullScreenButton);
		bindButtons(halfScreenListener, R.id.mdpf_media_deck_down);
		bindButtons(browserListener, R.id.mdp_media_deck_in_browser, R.id.mdpf_media_deck_in_browser);
	}

	protected void initLandscape() {
		inflateDeck(R.layout.landscape_mediadeck, R.id.mdl_halfscreen_panel, R.id.mdl_fullscreen_panel,
				R.id.mdl_title, R.id.mdl_content);
		bindButtons(closeListener, R.id.mdl_closeButton, R.id.mdlf_closeButton);
		bindButtons(fullScreenListener, R.id.mdlr_media_deck_up);
		bindButtons(halfScreenListener, R.id.mdlf_media_deck_down);
		bindButtons(browserListener, R.id.mdl_media_deck_in_browser, R.id.mdlf_media_deck_in_browser);
	}

	/**
	 * Inflates the panels into the deck, which starts closed.
	 */
	protected void inflateDeck(int layoutId, int halfPanelId, int fullPanelId, int titleId, int contentId) {
		// Attaching to this deck is what lets the findViewById calls below find the panels.
		LayoutInflater.from(getContext()).inflate(layoutId, this, true);
		halfScreenPanel = findViewById(halfPanelId);
		fullScreenPanel = findViewById(fullPanelId);
		title = (TextView) findViewById(titleId);
		content = (LinearLayout) findViewById(contentId);
		showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.xslide_in);
		hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.xslide_out);
		// super.setVisibility skips the override, so the deck starts hidden without playing the
		// show animation.
		super.setVisibility(GONE);
	}

	protected void bindButtons(OnClickListener listener, int... ids) {
		for (int id : ids) {
			// Every id must exist in the layout just inflated; a missing one leaves button null,
			// and setOnClickListener then throws NullPointerException.
			View button = findViewById(id);
			button.setOnClickListener(listener);
			// Compared by identity with the field, so only buttons bound to browserListener are
			// recorded for setAction.
			if (listener == browserListener) {
				browserButtons.add(button);
			}
		}
	}

	/**
	 * @return the container that actions put their views in
	 */
	public LinearLayout getContent() {
		return content;
	}

	/**
	 * Starts a new use of the deck: what it showed before is closed, and the open-in-browser
	 * buttons are offered only for web pages (ACTION_WEB).
	 */
	public void setAction(int action) {
		// clear runs first, so the previous listeners get closeMediaDeck and the deck is back at
		// half screen before the buttons change.
		clear();
		for (View button : browserButtons) {
			button.setVisibility(action == ACTION_WEB ? VISIBLE : GONE);
		}
	}

	public void setTitle(String text) {
		title.setText(text);
	}

	/**
	 * The address the open-in-browser buttons open.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	public void addChangeListener(IMediaDeckChangeListener listener) {
		// contains uses equals, so adding a listener twice has no effect and it is told only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * The host's view beside the deck. It is hidden while the deck fills the screen; may be null.
	 */
	public void setBrotherView(View brother) {
		brotherView = brother;
	}

	/**
	 * Closes the deck: its content is closed and cleared and the deck hides.
	 */
	public void externalDeckClose() {
		// Clears even when the deck is already hidden; the hide animation plays only when the deck
		// was visible.
		clear();
		if (getVisibility() == VISIBLE) {
			startAnimation(hideAnimation);
			super.setVisibility(GONE);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		// The show animation plays only on a change to visible, not on a repeated VISIBLE.
		if (visibility == VISIBLE && getVisibility() != VISIBLE) {
			startAnimation(showAnimation);
		}
		super.setVisibility(visibility);
	}

	/**
	 * Full screen fills the parent (a RelativeLayout) and hides the brother view; leaving it
	 * restores both.
	 */
	protected void changeScreen(boolean fullScreen) {
		// This guard also keeps clear from restoring halfScreenParams, still null, on a deck never
		// made full screen.
		if (fullScreen == isFullScreen) {
			return;
		}
		isFullScreen = fullScreen;
		if (fullScreen) {
			halfScreenParams = getLayoutParams();
			setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));
			if (brotherView != null) {
				// INVISIBLE keeps the brother's space in the layout, and its earlier visibility is
				// saved for the return.
				brotherVisibility = brotherView.getVisibility();
				brotherView.setVisibility(INVISIBLE);
			}
		} else {
			setLayoutParams(halfScreenParams);
			if (brotherView != null) {
				brotherView.setVisibility(brotherVisibility);
			}
		}
		showPanels();
		// A copy is iterated, so a listener may register listeners during the call.
		for (IMediaDeckChangeListener listener : new ArrayList<IMediaDeckChangeListener>(listeners)) {
			listener.changeScreen(fullScreen);
		}
	}

	protected void showPanels() {
		halfScreenPanel.setVisibility(isFullScreen ? GONE : VISIBLE);
		fullScreenPanel.setVisibility(isFullScreen ? VISIBLE : GONE);
	}

	private void clear() {
		// Leaving full screen first means the listeners still registered hear changeScreen(false)
		// before closeMediaDeck.
		changeScreen(false);
		List<IMediaDeckChangeListener> old = new ArrayList<IMediaDeckChangeListener>(listeners);
		// The list is emptied before the calls, so a clear nested in closeMediaDeck finds no
		// listeners and closes none twice.
		listeners.clear();
		for (IMediaDeckChangeListener listener : old) {
			listener.closeMediaDeck();
		}
		content.removeAllViews();
		title.setText("");
		url = null;
	}
}
