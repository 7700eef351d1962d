/*
 * Shows the help image for one issue, downloaded by a HelpDownloader started in onCreate. The
 * result is handed back through listener callbacks, which are posted to the activity's Handler
 * before touching views. A successful load swaps the spinner for the image and can report a help
 * view; a failed one closes the activity. The checkbox stores the don't-show-again choice in
 * LocalPreferences as soon as it changes.
 */
package com.galtero;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galtero.db.LocalPreferences;
import com.galtero.downloader.HelpDownloader;
import com.galtero.origin.StatsCollector;
import com.cydador.landscapearchitectbusiness.R;

public class HelpActivity extends Activity implements HelpDownloader.IOnHelpDownloadCompleteListener{
	private static final int LOADHELP_DIALOG_ID = 0x3801;

	/**
	 * Created along with the activity, so posts to it run on that thread whatever thread the
	 * loader calls back from.
	 */
	private Handler locHandler = new Handler();
	private HelpDownloader loader;
	private ImageView helpImage;
	private ImageView closeImage;
	private CheckBox  isDontShow;
	private Bitmap helpBm;
	public static final String EXTRA_ISSUE_ID = "issue_id";
	/**
	 * Optional extra; when true, a successful display is reported to StatsCollector.
	 */
	public static final String EXTRA_REPORT = "thermostats_report";
	private boolean reportEventFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);	
		// Set up front so that any way of leaving the screen returns RESULT_OK.
		setResult(RESULT_OK);
		Bundle extras  = getIntent().getExtras();
		
		int issueId = extras.getInt(EXTRA_ISSUE_ID);
		reportEventFlag = extras.getBoolean(EXTRA_REPORT, false);
		
		helpImage = (ImageView)findViewById(R.id.help_image);		
		closeImage = (ImageView)findViewById(R.id.help_close);
		closeImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		// Records in Config that help has been shown for this issue, if it was not already marked.
		if(!Config.getInstance().isShowHelp(issueId)){
			Config.getInstance().setShowHelp(issueId);
		}
		
		isDontShow = (CheckBox)findViewById(R.id.help_show_check);
		isDontShow.setChecked(LocalPreferences.getInstance().getHelpDontNextShow());
		isDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				LocalPreferences.getInstance().putHelpDontNextShow(isChecked);
			}
		});
		
		// The listener is attached before start so the completion callback cannot be missed.
		loader = new HelpDownloader();
		loader.setIssueId(issueId);
		loader.addListener(this);
		loader.start();
	}
	
	@Override
	protected void onDestroy() {
		// The listener is detached before shutdown so that no late callback posts work to a
		// destroyed activity.
		loader.removeListener(this);
		loader.shutdown();
		super.onDestroy();
	}


	@Override
	public void onHelpDownloadComplete(String portraitFN,
			String lanscapeFN, Bitmap currentModeHelpBitmap) {
		final ProgressBar wait = (ProgressBar)findViewById(R.id.help_wait);
		// Stored in a field so the posted Runnable can read the bitmap.
		helpBm = currentModeHelpBitmap;
		locHandler.post(new Runnable() {			
			@Override
			public void run() {
				wait.setVisibility(View.GONE);
				helpImage.setVisibility(View.VISIBLE);
				helpImage.setImageBitmap(helpBm);
				if(reportEventFlag) {
					StatsCollector.getInstance().reportHelpView();
				}
			}
		});
	}

	@Override
	public void onHelpDownloadFail() {
		locHandler.post(new Runnable() {			
			@Override
			public void run() {
				finish();				
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog ret = super.onCreateDialog(id);
		// A spinner dialog that cannot be cancelled; other ids fall back to the default.
		if(id == LOADHELP_DIALOG_ID){
			Resources res = getResources();
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(res.getText(R.string.msg_wait_help));
			progressDialog.setCancelable(false);
			ret = progressDialog;
		}
		return ret;
	}

		
}
