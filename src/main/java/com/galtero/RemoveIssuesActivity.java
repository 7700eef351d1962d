/*
 * Lets the user pick downloaded issues and delete them. onCreate loads the list of fully
 * downloaded issues on a worker thread and posts MSG_FULLISSUELISTCREATEFINISHED to a handler on
 * the main thread. That handler fills the list view, allocates mToRemove with one flag per entry
 * and shows the delete button. setRemovableState records each choice. The delete button removes
 * the flagged issues on another thread, marks them not downloaded in IssueCache and posts
 * MSG_REMOVEFINISHED, which finishes the activity.
 */
package com.galtero;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.downloader.IssueCache;
import com.galtero.ui.adapter.FullIssueListAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.Arrays;

public class RemoveIssuesActivity extends ManagedActivity implements Handler.Callback {

	private static int MSG_FULLISSUELISTCREATEFINISHED = 231;
	private static int MSG_REMOVEFINISHED = 232;
	private FullIssueDownloadProcessor mFID;
	private Handler mLocal;
	
	private ListView mRemovableIssuesListView;
	private TextView mLoadingText;
	private TextView mRemovingText;
	private Button mDeleteButton;
	private ArrayList<FullIssueDownloadProcessor.FullIssueInfo> mList;

	private boolean  mToRemove[];
	int[] mIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.removeissues);
		mFID = FullIssueDownloadProcessor.getInstance();
		mLocal = new Handler(this);
		mRemovableIssuesListView = (ListView) findViewById(R.id.removeIssuesListView);
		mLoadingText = (TextView) findViewById(R.id.removeIssuesLoadingText);
		mRemovingText = (TextView) findViewById(R.id.removeIssuesRemovingText);
		mDeleteButton = (Button) findViewById(R.id.removeIssuesButton);
		// Hidden until the list has loaded, so a click always finds mList and mToRemove allocated.
		mDeleteButton.setVisibility(View.GONE);
		mDeleteButton.setOnClickListener(new Button.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final int j = mList.size();
				final IssueCache ic = IssueCache.getInstance();
				boolean stillHasRemovables = false;
				for (int i = 0;i < j; i++) {
					// Once any flag is true the result stays true, so the loop is an any-match
					// test.
					if (stillHasRemovables || mToRemove[i])	{
						stillHasRemovables = true;
					}
				}
				
				// if at least one element left to remove
				if (stillHasRemovables) {
					v.setVisibility(View.GONE);
					mRemovableIssuesListView.setVisibility(View.GONE);
					mRemovingText.setVisibility(View.VISIBLE);
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs off the main thread; j was fixed when the button was clicked.
							for (int i = 0;i < j; i++) {
								if (mToRemove[i]) {
									mFID.removeIssue(mList.get(i).id);
									ic.get(mList.get(i).id).setDownloaded(false);									
								}
							}

							mLocal.obtainMessage(MSG_REMOVEFINISHED).sendToTarget();
						}
					});
					t.start();
				}
			}
		});
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				mList = mFID.getFullIssueIDs();
				mLocal.obtainMessage(MSG_FULLISSUELISTCREATEFINISHED).sendToTarget();
			}
		});
		t.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean rt = false;
		if (msg.what == MSG_FULLISSUELISTCREATEFINISHED) {
			mLoadingText.setVisibility(View.GONE);
			mDeleteButton.setVisibility(View.VISIBLE);
			mRemovableIssuesListView.setAdapter(new FullIssueListAdapter(this, R.layout.delissue,mList));
			// Flags are indexed like mList, so index i in setRemovableState refers to
			// mList.get(i).
			mToRemove = new boolean[mList.size()];
			Arrays.fill(mToRemove, false);
			rt = true;
		} else if (MSG_REMOVEFINISHED == msg.what) {
			finish();
		}
		// Returns true only for the list-ready message; the removal message finishes the activity
		// but returns false.
		return rt;
	}

	public void setRemovableState(int idx, boolean toRemove) {
		mToRemove[idx] = toRemove;
	}
}
