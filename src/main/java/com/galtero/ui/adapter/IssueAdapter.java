/*
 * Supplies issue cover views for a grid in portrait or a single row of covers otherwise, in
 * left-to-right or right-to-left order. When connected it shows every issue; offline it shows only
 * issues listed in the fullissues table, and translatePositionLeft and translatePositionRight map
 * a shown position to their list index. getItem picks the issue for a position by direction and
 * orientation, and getView scales its cover file to fit the cell and disables placeholder entries.
 * performRefresh redraws a child within the last parent passed to getView. mIsConnected starts
 * false, so setConnectivity must be called to leave offline mode.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.galtero.MagazineActivity;
import com.galtero.GalteRoApplication;
import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.helper.DisplayHelper;
import com.galtero.structure.Issue;
import com.galtero.ui.IssueView;
import com.cydador.landscapearchitectbusiness.R;

import java.util.Arrays;
import java.util.List;

public class IssueAdapter extends BaseAdapter {
    private List<Issue> issues;

    private ViewGroup mParent;

    private static final int LANDSCAPE_COVER_WIDTH = 530;
    private static final int PORTRAIT_COVER_HEIGHT_DECREASE = 130;


    private Context context;
    private int orientation;
    /**
     * Parallel to issues by index, true for issues found in the fullissues table; loadedIssueCount
     * holds how many are true.
     */
    private boolean[]  issueLoadedFlags;
    private int        loadedIssueCount;
    /**
     * Filler with negative ids returned for the padding cell in right-to-left portrait; getView
     * disables it.
     */
    private Issue emptyIssue;
    private boolean mIsConnected;
    private boolean rightToLeftFlag;
    private FullIssueDownloadProcessor mFIDP;
    /**
     * Scales the fixed pixel constants to the screen: height over 800 in landscape, height over
     * 1280 in portrait. A 1280 by 800 landscape screen and a 720 by 1280 portrait one both give
     * 1.0, and a 600 by 1024 portrait screen gives 0.8.
     */
    private float displayCoeff;
    private static DisplayHelper displayHelper = DisplayHelper.getInstance();

    public IssueAdapter( Context context, List<Issue> issues, boolean rightToLeft, int orientation ) {
        rightToLeftFlag = rightToLeft;
        this.orientation = orientation;

        this.context = context;
        this.issues = issues;
        for ( int i=0; i < issues.size(); i++ ) {

        }
        emptyIssue = new Issue(-1, -1, "", "emptycover", null);
        loadIssueLoadedFlags();
        mFIDP = FullIssueDownloadProcessor.getInstance();

        // The context must be a MagazineActivity, which the cast on the next line requires.
        DisplayMetrics metrics = new DisplayMetrics();
        ((MagazineActivity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics.widthPixels > metrics.heightPixels) {
            displayCoeff = (float)metrics.heightPixels / 800;
        } else {
            displayCoeff = (float)metrics.heightPixels / 1280;
        }
    }

    @Override
    public int getCount() {
        int count;

        if ( mIsConnected ) {
            count = issues.size();
        } else {
            count = loadedIssueCount;
        }

        // Right-to-left portrait pads an odd count to even so the last grid row has two cells;
        // five issues give six cells.
        if ( rightToLeftFlag && orientation == Configuration.ORIENTATION_PORTRAIT && (count & 0x1) == 1 ) {
            count++;
        }
        return count;
    }


    /**
     * Returns the list index of the pos-th loaded issue, counting from the start. With loaded
     * flags true, false, true, true, positions 0, 1 and 2 map to 0, 2 and 3.
     */
    private int translatePositionLeft(int pos) {
        int currPos = 0;
        int nextPos;
        int size = issues.size();

        for ( nextPos = 0; nextPos < size; nextPos++ ) {
            if ( issueLoadedFlags[nextPos] == false ) {
                continue;
            }
            if ( currPos == pos ) {
                break;
            }
            currPos++;
        }
        return nextPos;
    }

    /**
     * Counts loaded issues from the end instead; with flags true, false, true, true, positions 0,
     * 1 and 2 map to 3, 2 and 0.
     */
    private int translatePositionRight(int pos) {
        int currPos = 0;
        int nextPos;
        int size = issues.size();

        for ( nextPos = size - 1; nextPos >= 0; nextPos-- ) {
            if ( issueLoadedFlags[nextPos] == false ) {
                continue;
            }
            if ( currPos == pos ) {
                break;
            }
            currPos++;
        }
        return nextPos;
    }

    @Override
    public Object getItem(int position ) {
        Issue ret = null;
        int count = getCount();

        if ( !rightToLeftFlag ) {
            if ( mIsConnected ) {
                ret = issues.get(position);
            } else {
                ret = issues.get(translatePositionLeft(position));
            }
        } else if ( orientation == Configuration.ORIENTATION_PORTRAIT ) {
            int ndx = -1;

            // Swaps the two cells of each grid row. With five issues and six cells, positions 0 to
            // 5 map to 1, 0, 3, 2, the empty issue and 4, so the lone last issue sits in the right
            // cell.
            if ((position & 0x1 )== 1) {
                ndx = position - 1;
            } else {
                int i = mIsConnected ? issues.size() : loadedIssueCount;

                if ( position != --i ) {
                    ndx = position + 1;
                } else {
                    ret = emptyIssue;
                }
            }
            if ( ndx >= 0 ) {
                if ( !mIsConnected ) {
                    ret = issues.get(translatePositionLeft(ndx));
                } else {
                    ret = issues.get(ndx);
                }
            }
        } else if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            if ( mIsConnected ) {
                // Connected landscape reverses the list: with four issues position 0 shows index
                // 3.
                ret = issues.get(count - position - 1);
            } else {
                ret = issues.get(translatePositionRight(position));
            }
        }
        return ret;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    long invalidateTime;
    AbsListView.LayoutParams portraitParams;
    private boolean coverClickable;
    private boolean coverFocusable;
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mParent = parent;
        IssueView issueView;
        if (convertView == null) {
            issueView = new IssueView(context);
            issueView.setParentAdapter(this);
            // Captures the clickable and focusable state of a fresh view so enabled covers can get
            // it back after a placeholder turned it off.
            coverClickable = issueView.isClickable();
            coverFocusable = issueView.isFocusable();
        }else
        {
            issueView = (IssueView)convertView;
            // Padding is set per cover below, so a recycled view starts from zero.
            issueView.setPadding(0, 0, 0, 0);
        }
        Issue issue = (Issue)getItem(position);

        long startTime = System.currentTimeMillis();

        boolean notEmptyMagazine = (issue.getMagazineId() >= 0 && issue.getId() >= 0) ? true : false;

        String url = issue.getCover();
        Bitmap bitmap = BitmapFactory.decodeFile(url);
        if ( bitmap != null ) {
            Bitmap tmp;
            if ( parent instanceof GridView ) {

                int elementWidth = (parent.getWidth() / 2) - 2 * displayHelper.getSmallMargin() - parent.getPaddingLeft();
                int elementHeight = displayHelper.getVisibleFrame().height()/2 - (int)(PORTRAIT_COVER_HEIGHT_DECREASE * displayCoeff);
                float elementCoeff = (float)elementWidth / elementHeight;

                float bitmapCoeff = (float)bitmap.getWidth() / bitmap.getHeight();
                // A cover relatively wider than the cell is fitted to the cell width; otherwise it
                // is fitted to the height and padded evenly on both sides. Example: a 300 by 400
                // cell and a 600 by 1000 cover give a width of 240 and padding of 30 on each side.
                if (bitmapCoeff >= elementCoeff) {
                    int srcScaledHeight = elementWidth * bitmap.getHeight() / bitmap.getWidth();
                    tmp = Bitmap.createScaledBitmap(bitmap, elementWidth, srcScaledHeight, true);
                } else {
                    int width = (int) (elementHeight * bitmapCoeff);
                    tmp = Bitmap.createScaledBitmap(bitmap, width, elementHeight, true);
                    int padding = (elementWidth - width) / 2;
                    issueView.setPadding(padding, 0, padding, 0);
                }

                // Layout params are built at position 0, or at the first bound position if none
                // exist yet, and reused for later positions.
                if ( position == 0 || portraitParams == null ) {
                    portraitParams = new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.WRAP_CONTENT,
                            elementHeight);
                }

                issueView.setLayoutParams(portraitParams);
                issueView.setImageBitmap(tmp);
            } else {
                int targetHeight;
                int doubleMargin = 2 * displayHelper.getSmallMargin();
                // The first cover in reading order can be bound before the parent is laid out,
                // while its height is still 0; the height is then taken from the visible frame,
                // less twice the page navigator height.
                if ( ( position == 0 && !rightToLeftFlag ||
                        position == getCount() - 1 && rightToLeftFlag ) &&
                        parent.getHeight() == 0 ) {
                    targetHeight = Math.min(displayHelper.getVisibleFrame().height(),
                            displayHelper.getVisibleFrame().width() - 2 * doubleMargin ) -
                        displayHelper.getPageNavigatorHeight() * 2;
                } else {
                    targetHeight = parent.getHeight();
                }
                int elementWidth = bitmap.getWidth() * targetHeight / bitmap.getHeight();
                tmp = Bitmap.createScaledBitmap(bitmap, elementWidth, targetHeight, true);
                // Covers narrower than the scaled fixed width are centered by padding; with a
                // coefficient of 1, a 430-pixel cover gets 50 pixels on each side.
                if (LANDSCAPE_COVER_WIDTH * displayCoeff > elementWidth) {
                    int padding = (int) (LANDSCAPE_COVER_WIDTH * displayCoeff - elementWidth) / 2;
                    issueView.setPadding(padding, 0, padding, 0);
                }
                issueView.setImageBitmap(tmp);
            }

            // createScaledBitmap returns the source itself when the size is unchanged, so the
            // source is recycled only when a new bitmap was made.
            if ( tmp != bitmap ) {
                bitmap.recycle();
            }
            issueView.setVisibility(View.VISIBLE);
        } else {
            issueView.setVisibility(View.GONE);
        }
        // Issues with a negative magazine or issue id, such as the empty filler, cannot be clicked
        // or focused.
        if ( !notEmptyMagazine ) {
            issueView.setEnabled(false);
            issueView.setClickable(false);
            issueView.setFocusable(false);
        } else {
            issueView.setEnabled(true);
            issueView.setClickable(coverClickable);
            issueView.setFocusable(coverFocusable);
        }

        issueView.setTextView( -13 );
        if ( mIsConnected ) {
            // Only when connected does a cover queued for full download get an indicator built
            // from the queued start page and page count.
            FullIssueDownloadProcessor.IssueQueueInfo qi = mFIDP.new IssueQueueInfo();
            if ( mFIDP.isAlreadyQueued(issue.getId(), qi) ) {
                issueView.setIndicatorView(qi.startPage, qi.numPages);
            }
        }

        issueView.setTag(issue);
        return issueView;
    }

    public void setConnectivity(boolean connected) {
        // A znook_compatibility resource value of 1 forces connected mode whatever is passed;
        // otherwise going offline rebuilds the loaded flags from the database.
        mIsConnected = context.getResources().getInteger(R.integer.znook_compatibility) == 1 ? true : connected;

        if ( !mIsConnected ) {
            loadIssueLoadedFlags();
        }
    }

    private static final String LOG_TAG = "IssueAdapter";

    private void loadIssueLoadedFlags() {
        // The array is sized once, on the first call, to the issue count at that time, then
        // cleared on each call.
        if ( issueLoadedFlags == null ) {
            issueLoadedFlags = new boolean[issues.size()];
        }
        Arrays.fill(issueLoadedFlags, false);
        loadedIssueCount = 0;
        SQLiteDatabase db = GalteRoApplication.getInstance().getDatabaseHelper().getReadableDB();
        Cursor c = db.query("fullissues", new String[] { "issue_id" },
                null, null, null, null, null);
        int issueCount = issues.size();

        c.moveToFirst();
        if ( c.getCount() > 0 ) {
            do {
                int issueId = c.getInt(0);

                // Each row of the fullissues table marks the first issue whose id matches it; ids
                // with no matching issue are ignored.
                for ( int ndx = 0; ndx < issueCount; ndx++ ) {
                    if ( issues.get(ndx).getId() == issueId ) {
                        issueLoadedFlags[ndx] = true;
                        loadedIssueCount++;
                        break;
                    }
                }
            } while ( c.moveToNext() );
        }

        c.close();
    }

    public void performRefresh(View v, boolean mandatory) {
        Log.v(LOG_TAG, "  Invalidating child from adapter");
        // Redraws at most once every 6000 ms unless mandatory; invalidateTime starts at 0, so the
        // first call always redraws. mParent is set by getView, which must have run before this is
        // called.
        if ( System.currentTimeMillis() - invalidateTime > 6000 || mandatory ) {
            Rect dirty = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());

            mParent.invalidate(dirty);
            invalidateTime = System.currentTimeMillis();
        }
    }

}
