/*
 * Shows the list of magazine issues, keeps it current, and lets the user search, open or download
 * issues. onCreate registers the activity with the issue-list downloader and the connectivity
 * monitor, then starts a timer that reloads the list. Each load reports progress through
 * onLoadIssueListCompleted; on the final step it refills the shared issue cache with the issues
 * whose covers are cached, builds the adapter and releases coverListLatch. Tapping an issue opens
 * the reader or a login screen. Results from those screens are handled on a worker thread that
 * waits on the latch, then starts the full download on the UI thread, whose callbacks update the
 * matching visible issue view.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.FullIssueDownload;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IOnLoadingFullIssueListener;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.IssuesListTimerDownloader;
import com.galtero.downloader.OrientationMonitor;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.ConnectivityMon;
import com.galtero.origin.FileCache;
import com.galtero.origin.IOnConnectivityChangedListener;
import com.galtero.origin.IssueList;
import com.galtero.structure.Issue;
import com.galtero.structure.News;
import com.galtero.ui.IssueView;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.action.WebAction;
import com.galtero.ui.adapter.IssueAdapter;
import com.galtero.ui.mediadeck.MediaDeck;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class MagazineActivity extends ManagedActivity
implements IssuesListTimerDownloader.IOnIssuesListDownloadCompleteListener, 
		   IOnLoadingFullIssueListener, IOnConnectivityChangedListener,
		   IMediaDeckContainer {

	private final String LOG_TAG = getClass().getName().toString();
	/**
	 * IDs for the managed dialogs built in onCreateDialog: the non-cancelable progress bar shown
	 * while the list loads, and the alert shown when the list cannot be read.
	 */
	private final static int DIALOG_WAIT = 1;
	private final static int DIALOG_NOLIST = 2;
	/**
	 * True from onCreate until the first complete list is applied. While it is false, list updates
	 * that did not come from the server are ignored. Its change to false is what restarts the
	 * queued full-issue downloads.
	 */
	private boolean progressDialogShown = false;
	private Timer timer;
    
    private IssuesListTimerDownloader downloader;
    
    private OnActivityResultProcessor asyncActivityResultThread;
    
	private PageNavigator pageNavigator;
	private AdapterView<IssueAdapter> issueListView;
    
	private int magazineId;
	private int orientation;
	
	/**
	 * Makes the progress dialog get shown and sized only on the first progress report; it is
	 * cleared on the UI thread inside the posted runnable.
	 */
	private boolean firstProgressUpdate = true;
	
	private IssueAdapter adapter;
    
	private ProgressDialog progressDialog = null;
	
	private EditText searchTitlesText;
	/**
	 * Placeholder text the search field shows when empty; filterIssuesByName treats it the same as
	 * no search.
	 */
	private String emptyFieldString;
	/**
	 * Search text most recently applied to the adapter, compared with the field to decide whether
	 * the list must be rebuilt.
	 */
	private String currentSearchTitlesString;
	
	private MenuItem wishlistItem;
	
    private FileCache fileCache;
    /**
     * Count of one, released by createViews once the adapter exists. OnActivityResultProcessor
     * threads block on it, so they never touch the adapter before it is built.
     */
    private CountDownLatch coverListLatch;
    private ImageView bgImage;

	private IssueList issueList;
	
	private FullIssueDownloadProcessor mFullIssueLoadProcessor = null;
	
	ConnectivityMon mCMon = null;
	
	/**
	 * Stores the tapped position in the application so onResume can restore it, then reads the
	 * Issue from the view's tag. The issue is opened only when both its magazine ID and issue ID
	 * are non-negative. The magazineId field set here is the one result processing later uses to
	 * start downloads.
	 */
	private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			GalteRoApplication app = GalteRoApplication.getInstance();
			app.setIssueGalleryPosition(pos);
            Issue issue = (Issue)view.getTag();

            Log.v(LOG_TAG, " issue with id = " + issue.getId() + "  was clicked");
	           
            if (issue != null) {
                magazineId = issue.getMagazineId();
                
               if (magazineId >= 0 && issue.getId() >= 0) {
            	   createDlgActivity(issue);
               }
            }		
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		Log.d("MagazineActivity", "onCreate (" + Integer.toHexString(hashCode()) + ")");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		GalteRoApplication appInst = GalteRoApplication.getInstance();
		appInst.createDatabase();
		appInst.createDownloaders();
		mFullIssueLoadProcessor = FullIssueDownloadProcessor.getInstance();
		GalteRoApplication.getStatsCollectorInstance().setSinglePageOrSpreadByCurrentActivity(this);

		pageNavigator = (PageNavigator)findViewById(R.id.main_buttons);
		searchTitlesText = (EditText)findViewById(R.id.search_titles);
		searchTitlesText.setVisibility(View.GONE);
		emptyFieldString = getResources().getString(R.string.search_titles);

		issueListView = (AdapterView<IssueAdapter>)findViewById(R.id.main_issues);
		
		mCMon = ConnectivityMon.getInstance();
		mCMon.addListener(this);
		
		GalteRoApplication.getInstance().getFileCacheInstance().clearTemporaries();
		
		DisplayHelper.getInstance().init(this);
		DisplayMetrics dm = DisplayHelper.getInstance().getDisplayMetrics();
		// Wider than tall means landscape, and a square display counts as portrait. The result
		// sizes the media deck and is passed to each adapter.
		orientation = dm.widthPixels > dm.heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		OrientationMonitor.getInstance().setCurrentOrientation(orientation);
		setLayout();
		initDeck();
		
		bgImage = (ImageView)findViewById(R.id.main_bg);
				
		// Set before any list arrives, so the first load is accepted by onLoadIssueListCompleted
		// even when it is served from local data.
		progressDialogShown = true;

		fileCache = appInst.getFileCacheInstance();
		coverListLatch = new CountDownLatch(1);
		downloader = appInst.getIssuesListLoader();
		downloader.addListener(this);
		// The resource value is in hours: 1 becomes 1*60*60*1000 = 3600000 ms. A value of 0 gives
		// a period of 0, which skips the timer and loads the list once.
		long period = getResources().getInteger(R.integer.issues_list_update_interval) * 60 * 60 * 1000;
		if (period > 100) {
			try { 
				// Daemon timer that first runs after 100 ms and then every period. Its thread is
				// not the UI thread, so the list view is refreshed through postInvalidate.
				timer = new Timer(true);
				timer.schedule(new TimerTask() { 
					public void run() { 
								MagazineActivity.this.issueListView.postInvalidate();
								MagazineActivity.this.downloader.load();		
					}
				}, 100, period);
			} catch(Resources.NotFoundException e) {
				// If scheduling fails this way, the list is still loaded once, without repeating.
				Log.e(LOG_TAG, "Resource was not found, it is absent or have duplicate value");
				issueListView.postInvalidate();
				downloader.load();								
			} 
		} else {
			downloader.load();
		}
		
		issueListView.setOnItemClickListener(clickListener);
		
		GalteRoApplication.getInstance().closeInterstitialTable();
		Config.getInstance().resetShowHelpTable();

	}
	
	/**
	 * Rebuilds the adapter from the cached issues filtered by the search field, but only when the
	 * text differs from the last applied search. If the filter matches nothing, the field is set
	 * back to the previous search and the list stays as it was. Returns true, consuming the key or
	 * editor event, whenever the text changed, including the no-match case.
	 */
	private boolean requestUpdateIssueListView () {
		String text = searchTitlesText.getText().toString();
		boolean changeAdapter = (currentSearchTitlesString == null || !currentSearchTitlesString.equals(text));
		if (changeAdapter) {
			List<Issue> issues = filterIssuesByName(text);
			if (issues.size() == 0) {
				searchTitlesText.setText(currentSearchTitlesString);
				return true;
			}
			adapter = new IssueAdapter(MagazineActivity.this, issues, issueList.mRightToLeft, orientation);				  
				adapter.setConnectivity(mCMon.isConnected());
				issueListView.setAdapter(adapter);
			issueListView.requestLayout();  
		}
		currentSearchTitlesString = text;
		
		return changeAdapter;
	}
	/**
	 * The search field is hidden on stop; onStart shows it again only once an issue list exists.
	 */
	protected void onStop () {
		searchTitlesText.setVisibility(View.INVISIBLE);
		super.onStop();		
	}
	/**
	 * Resets the field to its placeholder and attaches the search listeners. When an issue list is
	 * already loaded, the adapter is rebuilt using the placeholder text, so the full unfiltered
	 * list is shown.
	 */
	protected void onStart () {
		super.onStart();
		searchTitlesText.setText(R.string.search_titles);
        searchTitlesText.setOnFocusChangeListener(new OnFocusChangeListener() {

			 @SuppressWarnings("null")
			@Override
             public void onFocusChange(View v, boolean hasFocus) {
				 // On gaining focus, the placeholder is cleared so the user types into an empty
				 // field. On losing focus, an empty or whitespace-only field gets the placeholder
				 // back. Both cases also overwrite the last applied search.
				 currentSearchTitlesString = ((EditText)v).getText().toString();
                 if (hasFocus) 
                 {
                	 if ( currentSearchTitlesString.equals(emptyFieldString))
                     {
                  	    currentSearchTitlesString = "";
                 	    searchTitlesText.setText("");
                     }
                 } else if (!hasFocus)
                 {
                	 if ( currentSearchTitlesString.trim().length() == 0)
                     {
                 	    searchTitlesText.setText(emptyFieldString);
                     }
                 }
             }
         });

        searchTitlesText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masks off the IME flags so only the action code remains. Unspecified, next and
				// done all apply the search; other actions fall through to default handling.
				int action = actionId & EditorInfo.IME_MASK_ACTION;
				switch (action) {
	                case EditorInfo.IME_ACTION_UNSPECIFIED:
	                case EditorInfo.IME_ACTION_NEXT:
	                case EditorInfo.IME_ACTION_DONE:
	                {
	                    return requestUpdateIssueListView();
	                }
	            }
				return false;
			}

        });

        // Runs on every key event, so typing applies the filter as soon as the text differs from
        // the last applied search.
        searchTitlesText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return requestUpdateIssueListView();
			}
        	
        });
        // issueList is null until the first load completes. On the first start this branch is
        // skipped, and createViews builds the adapter instead.
        if ( searchTitlesText != null && issueList != null )
        {
			adapter = new IssueAdapter(this,
					filterIssuesByName(searchTitlesText.getText().toString()),
					issueList.mRightToLeft, orientation);
			adapter.setConnectivity(mCMon.isConnected());
			issueListView.setAdapter(adapter);
            searchTitlesText.setVisibility(View.VISIBLE);
            issueListView.requestFocus(); 
            
        }		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Navigator buttons are re-initialised each time the window regains focus.
		if (hasFocus)
			pageNavigator.reInitButton();
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Detaches from the downloader and the connectivity monitor, stops the refresh timer and the
	 * full-issue downloader, and interrupts a waiting result thread, which then returns from its
	 * latch wait. The application-wide downloaders and the database are shut down only when the
	 * activity is left through the back key; any other destroy keeps them running.
	 */
	public void onDestroy() {
		// Records the orientation with the orientation monitor before the activity goes away.
		OrientationMonitor.getInstance().setLastOrientation(orientation);
		Log.d("MagazineActivity", "onDestroy (" + Integer.toHexString(hashCode()) + ")");
		if (asyncActivityResultThread != null) try {
			asyncActivityResultThread.interrupt();
		} catch (Throwable t) {}
		if (downloader != null) {
			downloader.removeListener(this);
		}
        downloader = null;

		removeDialog(DIALOG_WAIT);
		
		progressDialog = null;
		
		if (mCMon != null) {
			mCMon.removeListener(this);
			mCMon.shutdown();
			mCMon = null;
		}
		
	    if (timer != null) {
	    	timer.cancel();
	    }
	    	    
	    if (mFullIssueLoadProcessor != null) {
	    	mFullIssueLoadProcessor.stopFullDownloader();
	    }
	    
	    if (isBackKeyExit) {
	    	News.resetNews();
	    	GalteRoApplication appInst = GalteRoApplication.getInstance();
	    	appInst.shutdownDownloaders();
	    	appInst.shutdownDatabase();
	    }
		
		super.onDestroy();
	}	

	/**
	 * Marks the exit as user-initiated before the default handling finishes the activity, so
	 * onDestroy performs the full shutdown.
	 */
	@Override
	public void onBackPressed() {
		isBackKeyExit = true;
		super.onBackPressed();
	}

	/**
	 * Before the first layout pass the navigator's height is usually 0. onLoadIssueListCompleted
	 * reads it again when the stored value is still 0.
	 */
	private void setLayout()
    {
		DisplayHelper.getInstance().init(this);
		DisplayHelper.getInstance().setPageNavigatorHeight(pageNavigator.getHeight());
		
	}
	
    /**
     * An issue that is already loaded opens in PageActivity at the page saved for that magazine
     * and issue, with request code 0. An issue that is neither loaded nor queued goes to
     * LoginActivity with its IDs, with request code 1. An issue that is queued but not yet loaded
     * does nothing on tap.
     */
    public void createDlgActivity( Issue issue ) {
        int issueId = issue.getId();
        int magazineId = issue.getMagazineId();
        
			if (mFullIssueLoadProcessor != null) {
				if (mFullIssueLoadProcessor.isAlreadyLoaded(issueId)) {
					LocalPreferences pfs = LocalPreferences.getInstance();
					Intent intent = new Intent(MagazineActivity.this, PageActivity.class);
					intent.putExtra("issueId", issueId);
					intent.putExtra("pageNum", CurrentPageHelper.getInstance(
							this).getCurrentPage(issue.getMagazineId(),
							issue.getId()));
					GalteRoApplication.getInstance()
							.closeInterstitialTable();
					pfs.setGalleryOpenFromIssueList(true);
					startActivityForResult(intent, 0);
				} else if (!mFullIssueLoadProcessor.isAlreadyQueued(issueId, null)) {
					Intent intent = new Intent(MagazineActivity.this, LoginActivity.class);
					intent.putExtra("issueIdKey", issueId);
					intent.putExtra("magazineIdKey", magazineId);
					startActivityForResult (intent, 1);
				}
			}
    }
    
	/**
	 * Handles an activity result off the UI thread. The Handler is built in the constructor, which
	 * runs on the UI thread inside onActivityResult, so work posted to it runs there too. The
	 * issue to download comes from LocalPreferences rather than from the result intent; resultCode
	 * and data are not kept.
	 */
	private class OnActivityResultProcessor extends Thread {
		private int requestCode;
		private Handler postHandler;
		
		@SuppressWarnings("unused")
		public OnActivityResultProcessor (int requestCode, final int resultCode, Intent data) {
			this.requestCode = requestCode;
			postHandler = new Handler();
		}
		
		@Override
		public void run () {
			// wait until the issue list has been built
			try { coverListLatch.await(); } catch (InterruptedException e) { return; }
			
			final LocalPreferences pf = LocalPreferences.getInstance();
			final int issueIdToLoad = pf.getDownloadIssueId();
			final boolean withMedia = pf.getDownloadIssueWithMedia();
			// Only a positive stored ID starts a download.
			if (issueIdToLoad > 0) {
			postHandler.post(new Runnable() {
				
				
				public void run() {
					Issue e = null;
		            // Linear search through the adapter. If no item matches, e is left on the last
		            // item, or null for an empty adapter, so the ID is checked again before
		            // marking the issue downloaded.
		            int j = adapter.getCount();
		            for (int i=0; i < j; i++) {
		             	 e  = (Issue) adapter.getItem(i);
		             	 if (e.getId() == issueIdToLoad) break;
		            }
		            if (e != null && e.getId() == issueIdToLoad) e.setDownloaded(true);
		            adapter.notifyDataSetChanged();
						
						// Starts the full download and registers this activity for its progress
						// callbacks; magazineId is the value last set by a tap on an issue.
						new FullIssueDownload(magazineId, issueIdToLoad, withMedia)
							.registerListener(issueIdToLoad, MagazineActivity.this);
						asyncActivityResultThread = null;						
					} 
				});
			}
				// Every request code but BROWSER_REQUESTCODE also tries to open the news.
				if (requestCode != WebAction.BROWSER_REQUESTCODE)
					setupNews();
		}
	}


	/**
	 * Every result, whatever its code, starts a new processor thread. The field keeps only the
	 * latest thread, which is the one onDestroy interrupts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			asyncActivityResultThread = 
				new OnActivityResultProcessor(requestCode, resultCode, data);
			asyncActivityResultThread.start();
	}

	
	/**
	 * Reached through showDialog. DIALOG_WAIT also stores the dialog in progressDialog so that
	 * progress updates can reach it. Unknown IDs return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Resources res = getResources();
		AlertDialog.Builder builder;
		
		switch(id) {
		case DIALOG_WAIT:
	        progressDialog = new ProgressDialog(this);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setMessage(res.getText(R.string.msg_wait));
	        progressDialog.setCancelable(false);
			dialog = progressDialog;		
	        progressDialogShown = true;
			break;
		case DIALOG_NOLIST:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(true);
			// Cancelling the error alert closes the whole activity.
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					removeDialog(DIALOG_NOLIST);
					MagazineActivity.this.finish();
				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.issueListErrorString);
			dialog = builder.create();
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Builds the adapter from the issue cache, filtered by the current search text, and attaches
	 * it. For right-to-left lists in landscape the last item is selected. Counting down the latch
	 * lets pending result threads proceed.
	 */
	private void createViews(IssueCache ic) {
        List<Issue> issues = new ArrayList<Issue>();
        ic.reset();
        while (ic.hasNext()) {
        	Issue is = ic.next();
            issues.add(is);
        }
 
		adapter = new IssueAdapter(this,
				filterIssuesByName(searchTitlesText.getText().toString()),
				issueList.mRightToLeft, orientation);
        adapter.setConnectivity(mCMon.isConnected());
		issueListView.setAdapter(adapter);
        if ( issueList.mRightToLeft && this.orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
    		int last = adapter.getCount() - 1;
        	issueListView.setSelection(last);
        }
        coverListLatch.countDown();
    }
	
	
	/**
	 * Called once per loading step; the list is complete when currentStep equals mItems.length.
	 * For a 10-item list, step 10 rebuilds the cache and views, steps 0 to 8 set the dialog's
	 * progress, and step 9 does not.
	 */
	public void onLoadIssueListCompleted(boolean isIssuesListFromServer, final IssueList issueList, final int currentStep) {
		
		// After the first complete list, updates that come from local data instead of the server
		// are ignored.
		if (!isIssuesListFromServer && !progressDialogShown) return;
		
		this.issueList = issueList;
		
		
		try {
			if (progressDialogShown) {
		        final int st = currentStep;
		        // Only the first report decides whether to show the dialog. It is skipped when
		        // that first step is already the last index, unless that index is 0. For 10 items,
		        // a first report of step 9 shows nothing, while a first report of step 3 shows the
		        // dialog with a maximum of 10.
		        if ( firstProgressUpdate ) {
			        final int len = issueList.mItems.length;
			        
			        issueListView.post(new Runnable() { public void run() {
		        	 	firstProgressUpdate = false;
				        Log.v(LOG_TAG, " st = " + st);
				        if (st != issueList.mItems.length - 1 || st == 0) {
				        	Log.v(LOG_TAG, "  showing progress dialog");
				        	showDialog(DIALOG_WAIT);
				    
				        	progressDialog.setMax(len);
				        }	   			        	   
			       }});
		        }
		        // Progress is set on the UI thread. If the dialog does not exist yet, one is
		        // created here without showDialog so that setProgress has a target.
		        if (st != issueList.mItems.length - 1) {
			        issueListView.post(new Runnable() {
			          public void run() { 
			        	  if (progressDialog == null) {
					          progressDialog = new ProgressDialog(MagazineActivity.this);
					          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					          progressDialog.setMessage(getResources().getText(R.string.msg_wait));
					          progressDialog.setCancelable(false);
					    
					          progressDialogShown = true;	 
			        	  }
				      progressDialog.setProgress(st);
			       }
			      });
		        }
			}
		} catch (NullPointerException npe) {
			// Reached when the list or its item array is null; the error alert is shown instead.
			npe.printStackTrace();
			showDialog(DIALOG_NOLIST);
			return;
		}
		
        // On completion the shared issue cache is cleared and refilled with one Issue per item
        // whose cover image is already in the file cache. Items without a cached cover are left
        // out of the list.
        if (issueList.mItems != null && currentStep == issueList.mItems.length) {
    
            IssueCache cache = IssueCache.getInstance();
            CurrentPageHelper cph = CurrentPageHelper.getInstance(GalteRoApplication.getInstance());
            
     		cache.remove();
        	    			
    	    for(int i = 0; i < issueList.mItems.length; i++) {

    	    	IssueList.IssueListItem item = issueList.mItems[i];
    	    	if ( item != null ) {
    	  			FileCache.CachedFileInfo coverInfo = fileCache.checkFile(item.mImg320);
    	  			if(coverInfo != null) {
    	  				Issue issue = new Issue(issueList.mMagazineId, item.mIssueId, item.mIssueName, coverInfo.getFileName(), item.mPubUrl);
    	   			  	// An issue counts as downloaded when it is either queued or fully loaded.
    	   			  	if((mFullIssueLoadProcessor.isAlreadyQueued(item.mIssueId, null)) || 
    	      				(mFullIssueLoadProcessor.isAlreadyLoaded(item.mIssueId)) ) {
    	   			  		issue.setDownloaded(true);
    	   			  	} else {
    	   			  		issue.setDownloaded(false);
    	   			  	}
    	   			  	
    	   			  	// The new-issue flag comes from the page helper's record for this magazine
    	   			  	// and issue.
    	   			  	issue.setNewIssueFlag(cph.isNewIssue(issueList.mMagazineId, item.mIssueId));
    	   			  	cache.put(issue);

    	  			}
    	    	}
    	    }
        	 		
    		createViews(cache);
    	 	
          	// Once the list is shown, the background image's bitmap is released, the view is
          	// hidden, and a garbage collection is requested.
          	bgImage.setImageBitmap(null);
       		bgImage.setVisibility(View.GONE);
       		System.gc();
       	    
       		setupNews();

       		searchTitlesText.setVisibility(View.VISIBLE);
            issueListView.requestFocus(); 
       		if (DisplayHelper.getInstance().getPageNavigatorHeight() == 0) {
    			DisplayHelper.getInstance().init(this);
    			DisplayHelper.getInstance().setPageNavigatorHeight(pageNavigator.getHeight());	
       		}
       		
       		// Only the first completed list restarts the queued full-issue downloads. Later timer
       		// reloads find progressDialogShown false and skip this.
       		if (progressDialogShown) {
    		       progressDialogShown = false;
    		     
      		       // start loading issues after cover load
      		    FullIssueDownload.restart (MagazineActivity.this);				        

       		}
       		
       		// Dismissal is posted so it runs after the show posted earlier. Errors, such as the
       		// dialog never having been shown, are ignored.
       		issueListView.post(new Runnable() {
			
	   			@Override
	   			public void run() {
	   				try { dismissDialog(DIALOG_WAIT); } catch(Throwable e) {}
	   			}
	   		});
        }      			
	}
	
	
	/**
	 * Scans only the child views the list currently has attached, matching the Issue ID in each
	 * tag. Issues scrolled out of view return null, so their progress callbacks change nothing on
	 * screen.
	 */
	private IssueView findIssueView(int id) {
		IssueView rt = null;
		
		int j = issueListView.getChildCount();
		
		for (int i = 0; i < j; i++) {
			View v = issueListView.getChildAt(i);

			Issue e = (Issue)v.getTag();
			if ( e != null ) {
				int k = e.getId();
				if ( k == id) {
	             	 rt = (IssueView)v;
	             	 break;
				}
			}
		}
		
		return rt;		
		
	}

	
	// OnLoadingFullIssueListener
	@Override
	public void onIssueLoadingStart(int issueId, int numPages) {
		// Marks the shown issue downloaded and sets its indicator to page 0 of numPages.
		IssueView iv = findIssueView(issueId);
		if (iv != null) {
			((Issue)iv.getTag()).setDownloaded(true);
			iv.setIndicatorView(0, numPages);
		}
	}


	@Override
	public void onIssuePageLoad(int issueId, int pageIndex) {
		IssueView iv = findIssueView(issueId);
		// Advances the visible issue's indicator to the loaded page index.
		if (iv != null)
			iv.updateIndicator(pageIndex, orientation);
	}


	@Override
	public void onIssueLoadingComplete(int issueId) {
		// Keeps the issue marked downloaded and refreshes its view through setTextView for the
		// current orientation.
		IssueView iv = findIssueView(issueId);
		if (iv != null)	{
			((Issue)iv.getTag()).setDownloaded(true);
			iv.setTextView(orientation);
		}
	}
	
	@Override
	public void onConnectivityChanged(boolean isConnected) {
		// The adapter is null until the first list is built; the list view is invalidated either
		// way.
		if (adapter != null) {
			adapter.setConnectivity(isConnected);
			adapter.notifyDataSetChanged();
		}
		issueListView.invalidate();
		
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// Item ID 0 is the edit entry; onOptionsItemSelected maps it to RemoveIssuesActivity.
		menu.add(0,0,0, getString(R.string.edit));

		return result;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = super.onPrepareOptionsMenu (menu);
		// The first menu item is visible and enabled only when hasFullIssues reports full issues.
		MenuItem it = menu.getItem(0); 
        if (!mFullIssueLoadProcessor.hasFullIssues()) {
        	it.setVisible(false);
        	it.setEnabled(false);
        } else {
        	it.setVisible(true);
        	it.setEnabled(true);
        }
        
        // findItem returns null when the menu has no wishlist entry, hence the checks. The entry
        // is hidden when checkWishlistPresence returns 0.
        wishlistItem = menu.findItem(R.id.global_wishlist);
        if (checkWishlistPresence() == 0) {
        	if (wishlistItem != null) wishlistItem.setVisible(false);
        } else {
        	if (wishlistItem != null) wishlistItem.setVisible(true);
        }
        
		return ret;
	}
	
	/**
	 * Records the requested visibility in wishlistVisible. When the menu item is known, it also
	 * applies the visibility and rebuilds the options menu.
	 */
	@Override 
	public void setWishListVisibility (boolean isVisible) {
		wishlistVisible = isVisible;
		if (wishlistItem != null) {
			wishlistItem.setVisible(isVisible);
			invalidateOptionsMenu();
		}
	}

	public boolean onOptionsItemSelected(MenuItem it) {
		boolean result = super.onOptionsItemSelected(it);
		
        switch (it.getItemId()) {
        	 case 0: {
                 Intent intent = new Intent(this, RemoveIssuesActivity.class);
                 // Request code 2; its result also goes through OnActivityResultProcessor.
                 startActivityForResult (intent, 2);
                 break;
        	 }
        }
		
		return result;
	}
	

	protected void onResume() {
		// Position 0 needs no restore. If selecting the stored position throws, the list falls
		// back to the first item.
		int currentPosition = GalteRoApplication.getInstance().getIssueGalleryPosition();
		if ( currentPosition != 0 )
		{
			try
			{
				issueListView.setSelection(currentPosition);
			} catch ( Exception e ) {
				issueListView.setSelection(0);
			}
		}
		pageNavigator.invalidateChildren();
		// The navigator is enabled only when its state holds an issue ID.
		pageNavigator.setEnabled(pageNavigator.getState().get("issueId") != null);
		super.onResume();
	}	
	
	/************************************************************************************
	 * News functionality
	 ************************************************************************************/
	private static final int MSG_SHOWNEWS_IN_MEDIADECK = 1;
	/**
	 * Opens the news only when a non-empty URL is set. It sends a message instead of acting
	 * directly because it is also called from OnActivityResultProcessor's worker thread.
	 */
	private void setupNews() {
		News nn = News.getInstance();
		String newsUrl = nn.getMagazineNewsUrl();
		if (newsUrl != null && !newsUrl.equals("")) {
			newsOpenHandler.sendEmptyMessage(MSG_SHOWNEWS_IN_MEDIADECK);
		}   		
	}
	
	/**
	 * Created with the activity on the UI thread, so its messages are handled there. It opens the
	 * current news URL through WebAction and reports the click to the stats collector.
	 */
	private Handler newsOpenHandler = new Handler() {
		public void handleMessage (Message msg) {
			if (msg.what == MSG_SHOWNEWS_IN_MEDIADECK ) {
				News nn = News.getInstance();
				String newsUrl = nn.getMagazineNewsUrl();
				WebAction action = new WebAction(MagazineActivity.this, null);
				action.setUrl(newsUrl);
				action.action();
				GalteRoApplication.getStatsCollectorInstance().reportNewsClick(newsUrl);				
			} else
				super.handleMessage(msg);
		}
	};
    private MediaDeck deck = null;
    /**
     * Set by onBackPressed; onDestroy uses it to choose a full shutdown.
     */
    private boolean isBackKeyExit = false;
    
    /**
     * In landscape the deck takes half the display width on the right; in portrait, half the
     * display height at the bottom. A 1280 by 800 landscape display gives a deck 640 px wide.
     */
    private void initDeck() {
        deck = (MediaDeck)findViewById(R.id.maindeck);
            
        LayoutParams deckLayoutParams;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deckLayoutParams = new LayoutParams(DisplayHelper.getInstance().getDisplayWidth() / 2, LayoutParams.FILL_PARENT);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            deckLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, DisplayHelper.getInstance().getDisplayHeight()/2);
            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        deck.setLayoutParams(deckLayoutParams);
        deck.setBrotherView(findViewById(R.id.main_frame));
    }
    
	@Override
	public MediaDeck getDeck() {
		return this.deck;
	}
	
	@Override
	public void showMediaDeck() {
		deck.setVisibility(View.VISIBLE);
	}
	
	/**
	 * screenSize is a fraction of the display. In landscape, 0.4 on a 1280 px wide display gives a
	 * deck 512 px wide; in portrait the same fraction applies to the height.
	 */
	@Override
	public void showMediaDeck(float screenSize) {
		LayoutParams deckLayoutParams;
		
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			deckLayoutParams = new LayoutParams(
					(int) (DisplayHelper.getInstance().getDisplayWidth() * screenSize),
					LayoutParams.FILL_PARENT);
	            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        } else {
	            deckLayoutParams = new LayoutParams(
	                    LayoutParams.FILL_PARENT, (int) (DisplayHelper
	                            .getInstance().getDisplayHeight() * screenSize));
	            deckLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        }
	        deck.setLayoutParams(deckLayoutParams);
			deck.setVisibility(View.VISIBLE);
	}
	
    /**
     * Copies every cached issue. Unless the text is null, blank or the placeholder, it then keeps
     * only the issues whose lowercased name contains every search word, with each word starting at
     * or after the previous one. For "garden city", "Urban Garden City" is kept (6, then 13), and
     * "City Garden" is removed (garden at 5, city at 0).
     */
    private List<Issue> filterIssuesByName(String findString) {
    	IssueCache cache = IssueCache.getInstance();
    	ArrayList<Issue> ret = new ArrayList<Issue>();
	    if ( cache != null ) {
	    	cache.reset();
			while( cache.hasNext() ) {
			    	ret.add(cache.next());	    	
		    } 
			
			if ( findString != null && findString.trim().length() != 0 && !findString.equals(emptyFieldString) ) {
	            String searchWords[] = new String(findString.toLowerCase()).split("\\s+");
				ArrayList<String> tmp = new ArrayList <String> (Arrays.asList(searchWords));
				Iterator<String> tmpIt = tmp.iterator();
				// Leading whitespace makes split produce an empty first word. Empty words are
				// dropped here, since an empty string would match every name.
				while (tmpIt.hasNext()) {
					String w = tmpIt.next();
					if (w.length() == 0) tmpIt.remove();
				}
				searchWords = new String[tmp.size()];
				tmp.toArray(searchWords);
	            
	            int j = ret.size();
				int foundPos [] = new int [searchWords.length];
				for (int i = 0; i < j; ++i) {
					String issueName = ret.get(i).getName().toLowerCase();
					boolean isFound = true;
					Arrays.fill(foundPos, -1);
					for (int k = 0; k < foundPos.length; ++k) {
							if (!searchWords[k].equals("")) { 
							foundPos[k] = issueName.indexOf(searchWords[k]);
							 // Only starting positions are compared, so words may overlap: "gar
							 // garden" keeps a name containing "garden", with both words at the
							 // same index.
							 if (foundPos[k] < 0 || ((k >= 1) && foundPos[k] < foundPos[k - 1])) {
								isFound = false;
							 	break;
							 }
						}
					}
					if (!isFound) {
						// Removing shifts later items down, so the index and the bound are both
						// stepped back to recheck the same position.
						ret.remove(i);
						--i; --j;
					}
				}			 
			}
	    }
		return ret;
	}
}
