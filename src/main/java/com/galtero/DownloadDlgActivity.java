/*
 * Shows a pre-download dialog for one issue: it shows the cached name and cover, fetches the
 * issue, and runs three loaders for contents, advertisers and media links. The issue arrives
 * through a Handler. Only after it arrives does contentLoaders enable the buttons and start the
 * loaders. Each loader callback lowers the shared loaderCount, and checkAllLoadersCompletion fills
 * or hides the contents list once the count reaches zero. Pressing download checks free storage
 * before storing a download request in LocalPreferences. Viewing online opens PageActivity
 * instead.
 */
package com.galtero;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtero.db.CurrentPageHelper;
import com.galtero.db.LocalPreferences;
import com.galtero.downloader.AdvertisersDownloader;
import com.galtero.downloader.AuthorizationProcessor;
import com.galtero.downloader.ContentsDownloader;
import com.galtero.downloader.IssueCache;
import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.AuthorizationPreferencesStore;
import com.galtero.helper.BitmapHelper;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.AdvertisersServerPresentation;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.structure.Advertiser;
import com.galtero.structure.Content;
import com.galtero.ui.adapter.ContentAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.List;

/**
 * Implements the three loader listener interfaces so that every success and failure callback feeds
 * the same completion counter.
 */
public class DownloadDlgActivity 
				extends 
					ManagedActivity 
				implements 
					ContentsDownloader.IIssueContentListener, AdvertisersDownloader.IAdvertisersListener, MediaLinksDownloader.IOnMediaDataLoadFinishListener {
	

	public static final String ISSUEID_KEY = "issueId";

	private final String LOG_TAG = getClass().getName().toString();
    /**
     * Each of the three loaders decrements loaderCount exactly once, on either success or failure.
     * checkAllLoadersCompletion acts only when the count hits zero. If the issue itself fails, the
     * loaders never start and the count is set to zero at once.
     */
    private static final int LOADERS_COUNT = 3;
    private static final int ISSUE_THUMB_WIDTH = 120;
    private static final int DIALOG_NOFLASHSTORAGE = 1;
	
    /**
     * Read from the ISSUEID_KEY int extra, so the starting intent must carry extras with that key.
     */
    private int issueId;
    /**
     * Starts at LOADERS_COUNT and is only lowered; the list is built only when it is exactly zero.
     */
    private int loaderCount;
    /**
     * Null until contents load, and stays null on failure, which hides the list.
     */
    private List<Content> mIssueContent;

    private ContentAdapter mContentAdapter;
    
    private ImageView thumb;
    private ListView lv;
    private Button dlButton;
    private Button olButton;
    private MediaLinksDownloader richMediaDetector;
    private TextView issueTextView;
    /**
     * Landscape or portrait, worked out from display size in onCreate rather than from the current
     * configuration.
     */
    private int orientation;
    /**
     * Filled only by MSG_ISSUERECEIVED; the download click reads it, which is why that button
     * stays disabled until then.
     */
    private Issue issue;

    private CheckBox withMediaCheckbox;
    
    /**
     * In megabytes; kept as a field so onCreateDialog can put it into the low-storage message.
     */
    private float currentFreeSize;
    private float estimatedSize;
    
    private int magazineId;
    
    /**
     * Cleared only by the view-online path, so PageActivity keeps the issue id set on the stats
     * collector.
     */
    private boolean mResetIssueIdOnFinish = true;  

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dl_dlg);
		
        
        DisplayHelper dh = DisplayHelper.getInstance();
		dh.init(this);
		// Height greater than width counts as portrait; a square display counts as landscape.
		orientation = (dh.getDisplayHeight() > dh.getDisplayWidth()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        
		
		loaderCount = LOADERS_COUNT;
        thumb = (ImageView)findViewById(R.id.dl_dlg_thumb);
        lv = (ListView)findViewById(R.id.dl_dlg_contents);
        dlButton = (Button)findViewById(R.id.dl_dlg_download_btn);
        olButton = (Button)findViewById(R.id.dl_dlg_view_online_btn);
        if(getResources().getInteger(R.integer.allow_view_online) == 0){
        	olButton.setVisibility(View.GONE);
        }
        
        issueTextView = (TextView)findViewById(R.id.dl_dlg_issue_name);
        
        withMediaCheckbox = (CheckBox)findViewById(R.id.dl_dlg_media_check);

        
        issueId = getIntent().getExtras().getInt(ISSUEID_KEY);
        
		GalteRoApplication.getStatsCollectorInstance().setIssueId(issueId);
		GalteRoApplication.getStatsCollectorInstance().resetCurrentPageId();
		// This local comes from IssueCache and is a different type from the issue field; it only
		// supplies the magazine id, name and cover for the header.
		com.galtero.structure.Issue issue = IssueCache.getInstance().get(issueId);

		magazineId = issue.getMagazineId();
       
        issueTextView.setText(issue.getName());

        Bitmap thumbBitmap = BitmapHelper.loadFromFile(issue.getCover());
        // The bitmap is recycled once the scaled copy from fitWidth is set, so the view holds only
        // the thumbnail-width version.
        if(thumb != null && thumbBitmap != null){
	        thumb.setImageBitmap(BitmapHelper.fitWidth(thumbBitmap,ISSUE_THUMB_WIDTH));
	        thumbBitmap.recycle();
        }
        
        // The IssueDownload result comes back on this Handler, which is built on the UI thread, so
        // its callbacks may touch views and start the loaders.
        new IssueDownload(
			issueId
			, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case IssueDownload.MSG_ISSUERECEIVED: // issue received
							DownloadDlgActivity.this.issue = (Issue)msg.obj;
							contentLoaders();
							break;
						case IssueDownload.MSG_ISSUERECEIVEFAILED: // issue receive failed
	  						Log.v("DonwnloadDLGActivity", "MSG_ISSUERECEIVEFAILED");
							// A failed issue never starts the loaders, so the count is forced to
							// zero to hide the spinner right away; the buttons stay disabled.
							loaderCount = 0;
							DownloadDlgActivity.this.issue = null;
							checkAllLoadersCompletion();
							break;
						default:
							super.handleMessage(msg);
							break;
					}
				}
		}, GalteRoApplication.getInstance().getCookieString());
        
		dlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatFs sfs = new StatFs(GalteRoApplication.getExternalFiles().getAbsolutePath());
				// The block count is stored in a long before it is multiplied by the block size,
				// so the byte total does not overflow int.
				long nFreeBytes = sfs.getAvailableBlocks();
				nFreeBytes*= sfs.getBlockSize();
				
				// Converts bytes to megabytes: for example 100000 blocks of 4096 bytes give
				// 409600000 bytes, about 390.6.
				currentFreeSize =  (float)nFreeBytes / (float)(1024 * 1024);
				// The page size is padded by half and compared against free megabytes, e.g. 200
				// gives 300, which fits in 390.6 and so skips the warning.
				estimatedSize = DownloadDlgActivity.this.issue.getPagesSize() * 1.5f;
				
				if (estimatedSize < currentFreeSize) {
					boolean withMedia = withMediaCheckbox.isChecked();
		            
					LocalPreferences pf = LocalPreferences.getInstance();
		            pf.putDownloadIssueData(issueId, withMedia);
		            // Closing the dialog after storing the issue id and media choice is the whole
		            // download action here; the transfer itself happens elsewhere.
		            finish();
				} else {
					showDialog(DIALOG_NOFLASHSTORAGE);
				}
			}			
		});

		dlButton.setEnabled(false);
        
		olButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocalPreferences pfs = LocalPreferences.getInstance();
 				Intent intent = new Intent(DownloadDlgActivity.this, PageActivity.class);
 				intent.putExtra("issueId", issueId);
				// Resumes at the page CurrentPageHelper recorded for this magazine and issue.
				intent.putExtra("pageNum", CurrentPageHelper.getInstance(DownloadDlgActivity.this).getCurrentPage(magazineId, issueId));

				mResetIssueIdOnFinish = false;
				GalteRoApplication.getInstance().closeInterstitialTable();
				pfs.setGalleryOpenFromIssueList(true);
				DownloadDlgActivity.this.startActivity(intent);				 				
 				DownloadDlgActivity.this.finish();
			}
		});
		
		olButton.setText(R.string.view_online);
		olButton.setEnabled(false);
		
	}
	
	/**
	 * Runs only after the issue arrives. The buttons are enabled first, then all three loaders are
	 * started, and each reports back through this activity's callbacks.
	 */
	private void contentLoaders(){
		dlButton.setEnabled(true);
		olButton.setEnabled(true);
		new ContentsDownloader(issueId, this);
        new AdvertisersDownloader(issueId, this);
        richMediaDetector  = new MediaLinksDownloader(issueId);
        // A null result from checkDB starts the media downloader with this activity as its
        // listener. A non-null list counts as that loader's completion at once, and shows the
        // checkbox only if the list is not empty.
        List<MediaLinksDownloader.MediaDescription> mediaList = richMediaDetector.checkDB(issueId);
        if(mediaList == null){
        	richMediaDetector.addListener(this);
        	richMediaDetector.start();
        }else{
        	if(mediaList.size() > 0){
        		withMediaCheckbox.setVisibility(View.VISIBLE);
        	}
        	loaderCount--;
    		checkAllLoadersCompletion();
        }
	}

	@Override
	protected void onDestroy() {
		if (mResetIssueIdOnFinish)
			GalteRoApplication.getStatsCollectorInstance().resetIssueId();
		
		super.onDestroy();
	}


	
	@Override
	public void onIssueContentFails(int id) {
		loaderCount--;
		mIssueContent = null;
		checkAllLoadersCompletion();
	}

	@Override
	public void onIssueContentLoad(int id, SparseArray<List<Content>> result) {
		if(result != null  ){
			if(result.size() > 0){
				mIssueContent = result.get(0);
				if(orientation == Configuration.ORIENTATION_LANDSCAPE){
					if(result.size() == 2){
						mIssueContent = result.get(1);
					}
				}
			}
		}
		loaderCount--;
		checkAllLoadersCompletion();
	}
	
	public void onAdvertisersLoadFail(){
		loaderCount--;
		checkAllLoadersCompletion();
	}
	
	/**
	 * Advertiser data is not kept here; only completion is counted.
	 */
	public void onAdvertisersLoadCompleted(SparseArray<AdvertisersServerPresentation> advsServerPres, SparseArray<List<Advertiser>> advs){
		loaderCount--;
		checkAllLoadersCompletion();
	}

	
	public void onMediaListReceiveFail(){
		loaderCount--;
		// The media checkbox stays hidden when the media list cannot be fetched, so a download
		// without media is the only choice.
		withMediaCheckbox.setVisibility(View.INVISIBLE);
		checkAllLoadersCompletion();
	}
	
	public void onMediaListReceived(List<MediaLinksDownloader.MediaDescription> media){
		if(media.size() == 0){
			withMediaCheckbox.setVisibility(View.INVISIBLE);
		}else{
			withMediaCheckbox.setVisibility(View.VISIBLE);
		}
		loaderCount--;
		checkAllLoadersCompletion();
	}

	/**
	 * Does nothing until every loader has reported. Then it hides the spinner, and either builds
	 * the contents adapter or hides the list when no contents loaded.
	 */
	private void checkAllLoadersCompletion(){
		if(loaderCount == 0){
	    	ProgressBar wait = (ProgressBar)findViewById(R.id.dl_dlg_wait);
	    	wait.setVisibility(View.GONE);
	    	if(mIssueContent != null){
	    		mContentAdapter = new ContentAdapter(DownloadDlgActivity.this,issueId,mIssueContent,issue);
		    	AuthorizationProcessor.AuthorizationPreferences curPrefs = AuthorizationPreferencesStore.getInstance().getCurrentAuthorizationPreferences(issueId);
		    	// Preview limits apply only when authorization preferences exist and are not
		    	// empty, with neither a coupon nor a reader. For example, a preview beginning at 3
		    	// with 5 pages passes (2, 5) to the adapter.
		    	if(curPrefs != null && !curPrefs.isEmpty() && !curPrefs.hasCoupon() && !curPrefs.hasReader()){
		    		mContentAdapter.setLimits(curPrefs.getPreviewBegin() - 1, curPrefs.getPreviewPages());
		    		mContentAdapter.notifyDataSetChanged();
		    	}
		    	lv.setAdapter(mContentAdapter);
	    	}else{
    			lv.setAdapter(null);
    			lv.setVisibility(View.GONE);
	    	}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (DIALOG_NOFLASHSTORAGE == id) {
			AlertDialog.Builder bld = new AlertDialog.Builder(this);
			String str = getResources().getString(R.string.fullissueloader_warning_lowstorage);
			// The format string gets the estimated size first, then the free size, both in
			// megabytes.
			String str2 = String.format(str, estimatedSize,  currentFreeSize);
			bld.setMessage(str2);
			bld.setCancelable(false);
			bld.setPositiveButton(R.string.storageSelectionOk, new Dialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Confirming stores the same download request as the normal path despite the
					// low-storage warning.
					boolean withMedia = withMediaCheckbox.isChecked();
		            
					LocalPreferences pf = LocalPreferences.getInstance();
		            pf.putDownloadIssueData(issueId, withMedia);
		            DownloadDlgActivity.this.dismissDialog(DIALOG_NOFLASHSTORAGE);
		            DownloadDlgActivity.this.finish();
				}
			});					
			bld.setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadDlgActivity.this.dismissDialog(DIALOG_NOFLASHSTORAGE);
				}
			});
			dialog =  bld.create();
		} else {
			dialog = super.onCreateDialog(id);
		}
	
		return dialog;
	}
}
