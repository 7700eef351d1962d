/*
 * Shows an interstitial page image with tappable links for one issue and can host a media deck.
 * onCreate reads the Page parcelable from the extras and queues its large image on the app-wide
 * ParallelDownloader. The returned group id is kept in imageLoadGroup, so only that download's
 * callbacks act here. When the image arrives it is decoded and set, and its links are laid over it
 * as activators. The result stays RESULT_CANCELED unless the page was shown, in which case it
 * carries the page index back.
 */
package com.galtero;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.IOnDownloadCompleteListener;
import com.galtero.origin.ParallelDownloader;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.Page;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.PageLink;
import com.galtero.ui.action.Action;
import com.galtero.ui.action.GotoPageAction;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.layer.LinkActivator;
import com.galtero.ui.layer.LinksLayerViewgroup;
import com.galtero.ui.layer.PageViewLayout;
import com.galtero.ui.mediadeck.MediaDeck;
import com.cydador.landscapearchitectbusiness.R;

import java.util.List;

public class InterstitialActivity extends ManagedActivity implements IMediaDeckContainer, IOnDownloadCompleteListener {

	public final static String EXTRAS_KEY_ISSUEID = "InterstitialActivity_key_Issue_Id";
	public final static String EXTRAS_KEY_PAGE = "InterstitialActivity_key_Interstitial";
	public final static String EXTRAS_KEY_PAGEINDEX = "InterstitialActivity_key_pageIndex";
	public final static String EXTRAS_KEY_SETCOVERINTERSTITIALFLAG = "InterstitialActivity_key_setCoverInterstitialFlagOnExit";
	
	private final String LOG_TAG = InterstitialActivity.class.getSimpleName();
	private Button continueButton;
	private Page interstitial;
	private PageViewLayout interstitialLayout;
	private ParallelDownloader pd;
	private MediaDeck deck;
	private int orientation;
	/**
	 * -1 means no download pending; otherwise it is the group id the shared downloader reports in
	 * its callbacks.
	 */
	private int imageLoadGroup = -1;
	private int pageIndex;
	/**
	 * Set only after the image and links are in place; it decides whether leaving returns
	 * RESULT_OK.
	 */
	private boolean interstitialView = false;
	private int issueId;
	/**
	 * When true, onDestroy marks the cover interstitial as shown for issueId.
	 */
	private boolean setCoverInterstitialFlagOnExit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.interstitial);
		// The default result, kept if the image never appears or fails to load.
		setResult(RESULT_CANCELED);
		
		DisplayHelper.getInstance().init(this);
		DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
				
		
		// Width greater than height counts as landscape; a square display counts as portrait.
		orientation = (dm.widthPixels > dm.heightPixels)? Configuration.ORIENTATION_LANDSCAPE: Configuration.ORIENTATION_PORTRAIT;

		initDeck();
		
		pd = GalteRoApplication.getParallelDownloaderInstance();
		pd.addListener(this);
		
		Bundle extras = getIntent().getExtras();
		pageIndex = extras.getInt(EXTRAS_KEY_PAGEINDEX);
		setCoverInterstitialFlagOnExit = (extras.containsKey(EXTRAS_KEY_SETCOVERINTERSTITIALFLAG) ? extras.getBoolean(EXTRAS_KEY_SETCOVERINTERSTITIALFLAG) : false); 
		// A missing issue id becomes 0 and is passed on to the downloader and the cover flag.
		issueId = (extras.containsKey(EXTRAS_KEY_ISSUEID) ? extras.getInt(EXTRAS_KEY_ISSUEID) : 0);
		if (extras.containsKey(EXTRAS_KEY_PAGE)) {
			interstitial = (Page) extras.getParcelable(EXTRAS_KEY_PAGE);
			continueButton = (Button)findViewById(R.id.interstitialCloseButton);

			continueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(interstitialView){
						Intent result = new Intent();
						result.putExtra(EXTRAS_KEY_PAGEINDEX, pageIndex);
						setResult(RESULT_OK, result);
					}
					finish();
				}
			});
			interstitialLayout = (PageViewLayout) findViewById(R.id.interstitialLayout);
			// The boolean and issue id go to the shared downloader; the returned group id filters
			// later callbacks.
			imageLoadGroup = pd.download(interstitial.getLargeUrl(), true, issueId);
		}else{
			// Without a page there is nothing to show, so the activity closes with
			// RESULT_CANCELED.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		WebAction.resetOpenInBrowserDialog();
		
		// Drops a still-pending image download so the shared downloader does not finish it for a
		// closed screen.
		if(imageLoadGroup != -1){
			pd.removeGroup(imageLoadGroup);
			imageLoadGroup = -1;
		}
		
		pd.removeListener(this);
		
		if (setCoverInterstitialFlagOnExit) {
			FullIssueDownloadProcessor.getInstance().setCoverInterstitialShownFlag(issueId);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if(interstitialView){
			Intent result = new Intent();
			result.putExtra(EXTRAS_KEY_PAGEINDEX, pageIndex);
			setResult(RESULT_OK, result);
		}
		
		super.onBackPressed();
	}
	
	@Override
	public MediaDeck getDeck() {
		return deck;
	}

	@Override
	public void showMediaDeck() {
		deck.setVisibility(View.VISIBLE);
	}

	@Override
	public void showMediaDeck(float screenSize) {
		// screenSize is a fraction of the screen: in landscape the deck takes that share of the
		// width on the right, otherwise that share of the height at the bottom. For example, 0.4
		// on a 1280-pixel-wide landscape screen gives a 512-pixel deck.
		RelativeLayout.LayoutParams deckLayoutParams;		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			deckLayoutParams =  new RelativeLayout.LayoutParams((int)(DisplayHelper.getInstance().getDisplayWidth()*screenSize), RelativeLayout.LayoutParams.FILL_PARENT);
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}else{
			deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(DisplayHelper.getInstance().getDisplayHeight()*screenSize));
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		deck.setLayoutParams(deckLayoutParams);
		deck.setVisibility(View.VISIBLE);
	}

	/**
	 * By default the deck takes half the screen, on the right in landscape or at the bottom in
	 * portrait. The sibling view is passed so the deck can work alongside the page layout.
	 */
	private void initDeck() {
		deck = (MediaDeck)findViewById(R.id.interstitialdeck);
		RelativeLayout.LayoutParams deckLayoutParams;		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE){
			deckLayoutParams =  new RelativeLayout.LayoutParams(DisplayHelper.getInstance().getDisplayWidth()/2, RelativeLayout.LayoutParams.FILL_PARENT);
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			
		}else{
			deckLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, DisplayHelper.getInstance().getDisplayHeight()/2);
			deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		deck.setLayoutParams(deckLayoutParams);
		deck.setBrotherView(findViewById(R.id.interstitialInnerLayout));
	}
	
	@Override
	public void onDownloadCompleteListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// The downloader is shared, so completions for other groups are ignored. Matching clears
		// the id and detaches, so this runs once.
		if( imageLoadGroup == dsi.groupId){
			imageLoadGroup = -1;
			pd.removeListener(this);
			
			Bitmap intImage = BitmapFactory.decodeFile(dsi.local);
			interstitialLayout.getImageLayer().setSrc(intImage);
			List<Link>intLinks = interstitial.getLinksAsList();
			if(intLinks != null && intLinks.size() > 0){
				LinksLayerViewgroup linkView = interstitialLayout.getLinksLayer();
				// If the image layer has no bounds, the error is only logged and the links are
				// still added.
				try{
					linkView.setBounds(interstitialLayout.getImageLayer().getBounds().width(), interstitialLayout.getImageLayer().getBounds().height());
				}catch(NullPointerException ex){
					Log.e("InterstitialActivity", " interstitial can't be shown");
				}
				for(int i = 0; i < intLinks.size(); i++){
					Link link = intLinks.get(i);
					RectF linkRect = new RectF(link.getX1(), link.getY1(), link.getX2(), link.getY2());
					// a zero-sized link covers the whole interstitial
					if(Math.abs(linkRect.right) < Float.MIN_VALUE && Math.abs(linkRect.bottom) < Float.MIN_VALUE){
						linkRect.right = interstitial.getLargeViewWidth(); 
						linkRect.bottom = interstitial.getLargeViewHeight();
			 		}	

					LinkActivator linkActivator;
					Action action;
					// Type 4 links are cast to PageLink and get a GotoPageAction set to their page
					// number; every other type uses the link's own default action.
					if (link.getType() == 4) { // page link
						GotoPageAction newAction = new GotoPageAction(this, link);
						int pageNumber = ((PageLink)link).getPageNumber();
						newAction.setPageNumber(pageNumber);
						
						action = (Action)newAction;
					} else {
						action = link.getDefaultAction(this);
					}
					
					linkActivator = new LinkActivator(action, link, linkRect);
					
					linkView.addLink(linkActivator);
				}
			}
			interstitialLayout.invalidate();
			interstitialView = true;
			// Reported only after the image and links are in place, once per successful load.
			StatsCollector.getInstance().reportInterstitial(interstitial);
		}
	}

	@Override
	public void onNoSDCardListener() {

	}

	@Override
	public void onErrorDownloadListener(ParallelDownloader.DownloadStreamInfo dsi) {
		// A failed image load for this group closes the activity with the default RESULT_CANCELED.
		if (imageLoadGroup == dsi.groupId) {
			imageLoadGroup = -1;
			finish();
		}
	}

}
