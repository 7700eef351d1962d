/*
 * Provides a sliding navigation toolbar for a magazine reader, with buttons that switch between
 * the issue list, page view, thumbnails, contents, advertisers and the options menu. Navigation
 * reads issueId, pageId and pageNum from the shared ToolBarState and passes them as Intent extras
 * to the target activity, then usually finishes the current one. When animation is on, showing the
 * bar plays a slide-in animation and starts a one-shot timer that hides it after a delay read from
 * resources for the current orientation. The isShown flag set during these transitions gates most
 * button clicks.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.galtero.AdvertisersActivity;
import com.galtero.ContentsActivity;
import com.galtero.MagazineActivity;
import com.galtero.GalteRoApplication;
import com.galtero.PageActivity;
import com.galtero.ThumbPageActivity;
import com.galtero.db.LocalPreferences;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.toolbar.ToolBar;
import com.galtero.ui.toolbar.ToolBarState;
import com.galtero.ui.toolbar.ToolButton;
import com.cydador.landscapearchitectbusiness.R;

import java.util.Timer;
import java.util.TimerTask;

public class PageNavigator extends ToolBar {
    private static final String LOG_TAG = "PageNavigator";
    
    private ToolButton issuesButton;
    private ToolButton pagesButton;
    private ToolButton thumbsButton;
    private ToolButton menuButton;
    private ToolButton contentsButton;
    private ToolButton advertiserssButton;

    /**
     * Both animations load from the view's context while the instance is built, so the resources
     * must exist before any constructor body runs.
     */
    private Animation showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in);
    private Animation hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out);
    
    private boolean isAnimated = true;
    /**
     * Tracks the logical shown state separately from getVisibility(); most click handlers ignore
     * taps while it is false.
     */
    private boolean isShown = true;
    
    /**
     * Stays 0, which is Configuration.ORIENTATION_UNDEFINED, until setAnimated runs, so setTimers
     * then takes the portrait branch.
     */
    private int orientation;
    
    public PageNavigator(Context context) {
        super(context);
    }
    
    public PageNavigator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * @see android.view.View#setVisibility(int)
     */
    @Override
    public void setVisibility(int visibility) {
        // Without animation the call passes straight through. With animation only a real change
        // between hidden and VISIBLE has any effect, so repeated calls with the same value do
        // nothing.
        if (!isAnimated) {
            super.setVisibility(visibility);
        } else {
            if ((visibility == GONE || visibility==INVISIBLE)
                    && (getVisibility() != GONE && getVisibility() != INVISIBLE)) {
                super.setVisibility(visibility);
                startAnimation(hideAnimation);
                isShown = false;
            }

            if (visibility == VISIBLE && getVisibility() != VISIBLE) {
                super.setVisibility(visibility);
                // Bringing the bar to the front and focusing it keeps it above the page content
                // while it slides in; each show also starts a fresh auto-hide timer.
                bringToFront();
                requestFocus();
                startAnimation(showAnimation);
                isShown = true;
                setTimers();
            }
        }
    }
    
    public void setAnimated(int orientation, boolean isAnimated) {
        this.isAnimated = isAnimated;
        this.orientation = orientation;
        // Turning animation on starts an auto-hide countdown at once, even if the bar is already
        // visible.
        if (isAnimated) {
            setTimers();
        } 
    }

    private void setTimers() {
        try{
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                long delay = getResources().getInteger(R.integer.landscape_menu_autohide);
                // A delay of 100 ms or less turns auto-hide off for this orientation; for example
                // 3000 schedules one hide after three seconds.
                if(delay>100l){
                    // The daemon timer runs off the UI thread, so the hide is posted back to the
                    // view; the timer cancels itself after firing once.
                    final Timer timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    setVisibility(GONE);   
                                }
                            });
                            timer.cancel();
                        }
                    }, delay);
                }
            } else {
                long delay = getResources().getInteger(R.integer.portrait_menu_autohide);
                if(delay>100l){
                    final Timer timer = new Timer(true);
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            post(new Runnable() {    
                                @Override
                                public void run() {
                                    setVisibility(GONE);
                                }
                            });
                            timer.cancel();
                        }
                    }, delay);
                } 
            }
        } catch (Resources.NotFoundException e) {
            // A missing integer resource only disables auto-hide and is logged instead of crashing
            // the bar.
            Log.e(LOG_TAG, "Resource was not found, it is absent or have duplicate value");
        }
    }

    @Override
    protected void init() {
        super.init();
        final Context context = getContext();
        // Most handlers act on the last activity on the application's stack, captured once here,
        // rather than on the view's own context.
        final Activity a = GalteRoApplication.getInstance().getLastActivityOnStack();
        // add the Issues button
        issuesButton = addButton(context.getString(R.string.issues),
                R.drawable.issues_e, R.drawable.issues);
        issuesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((ToolButton) v).isCurrent()) {
                    // Finishing the current activity drops back to the issue list beneath it on
                    // the stack.
                    a.finish();
                }
            }
        });
        // add the Pages button
        pagesButton = addButton(context.getString(R.string.pages),
                R.drawable.pages_e, R.drawable.pages);
        pagesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShown && !((ToolButton) v).isCurrent()) {
                    // Passes reportPageJump true with source "menu", so the page activity is told
                    // the jump report was sent unless the caller is MagazineActivity.
                    backToPages(a, state,true,"menu");
                }
            }
        });
        // add the Thumbnails button
        thumbsButton = addButton(context.getString(R.string.thumbs),
                R.drawable.thumbs_e, R.drawable.thumbs);
        thumbsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShown && !((ToolButton) v).isCurrent()) {
                    startActivity(ThumbPageActivity.class);
                }
            }
        });
        // add the Menu button
        menuButton = addButton(context.getString(R.string.menu), R.drawable.menu_e,
                R.drawable.menu);
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(LOG_TAG, " menu button click");
                if (!isShown) {
                    Log.e(LOG_TAG, " menu button is shown");
                } else {
                    // The menu button uses the view's own context, which must be an Activity, to
                    // open its options menu.
                    Activity activity = (Activity)v.getContext();
                    activity.openOptionsMenu();
                }
            }
        });
        // add the Contents button
        contentsButton = addButton(context.getString(R.string.contents),
                R.drawable.contents_e, R.drawable.contents);
        contentsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShown && !((ToolButton) v).isCurrent()) {
                    startActivity(ContentsActivity.class);
                }
            }
        });
        // add the Advertisers button
        advertiserssButton = addButton(context.getString(R.string.advertisers),
                R.drawable.advertisers_e, R.drawable.advertisers);
        advertiserssButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShown && !((ToolButton) v).isCurrent()) {
                    startActivity(AdvertisersActivity.class);
                }
            }
        });

        // set the background
        setDownBackground(R.drawable.tool_down);

        // set the current item
        if (a instanceof MagazineActivity) {
            issuesButton.setCurrent(true);
        } else if (a instanceof PageActivity) {
            pagesButton.setCurrent(true);
        } else if (a instanceof ThumbPageActivity) {
            thumbsButton.setCurrent(true);
        } else if (a instanceof ContentsActivity) {
            contentsButton.setCurrent(true);
        } else if (a instanceof AdvertisersActivity) {
            advertiserssButton.setCurrent(true);
        }
        
        // Runs last because it reads the state flags to decide whether Contents and Advertisers
        // are shown.
        reInitButton();
    }

    public void reInitButton() {
        int visibility;
        // The null check comes before the cast, so a missing flag hides the button; for example
        // isContentsPresent true with isAdvertisersPresent absent shows Contents and hides
        // Advertisers.
        if (state.get("isContentsPresent") != null && (Boolean) state.get("isContentsPresent")) {
            visibility = VISIBLE;
        } else {
            visibility = GONE;
        }
        contentsButton.setVisibility(visibility);

        if (state.get("isAdvertisersPresent") != null && (Boolean) state.get("isAdvertisersPresent")) {
            visibility = VISIBLE;
        } else {
            visibility = GONE;
        }
        advertiserssButton.setVisibility(visibility);
        
        // Refreshes the bar's drawable state after button visibility may have changed.
        refreshDrawableState();
    }

    /**
     * Go to an activity
     * 
     * @param clazz The class to start
     */
    private void startActivity(Class<?> clazz) {
        Object oIssueIndex = state.get("issueId");
        Object oPageId = state.get("pageId");
        Object oPageNum = state.get("pageNum");
        // Needs an issue plus either a page id or a page number; otherwise the click does nothing.
        if (oIssueIndex == null || (oPageId == null && oPageNum == null)) {
            return;
        }

        // Requires the view to be hosted directly in an Activity context, or this cast fails.
        final Activity a = (Activity) getContext();

        int issueId = (Integer)oIssueIndex;
        
        Intent intent = new Intent(a, clazz);
        
        int pageId;
        
        // A stored pageId wins; otherwise pageNum is converted, e.g. pageNum 3 becomes
        // IssueDownload.getIdByIndex(issueId, 3).
        if (oPageId != null) {
            pageId = ((Integer) oPageId).intValue();
        } else {
            int pageNum = ((Integer) oPageNum).intValue();
            pageId = IssueDownload.getIdByIndex(issueId, pageNum);
        }
        
        intent.putExtra("pageId", pageId);
        intent.putExtra("issueId", issueId);

        a.startActivity(intent);
        // MagazineActivity stays on the back stack so the issue list remains reachable; any other
        // activity is replaced.
        if (!(a instanceof MagazineActivity)) {
            a.finish();
        }
    }
    
    /**
     * Opens PageActivity at the state's pageNum, and does nothing when issueId or pageNum is absent.
     */
    public static void backToPages(Activity activity, ToolBarState state, boolean reportPageJump, String source) {
        Object oIssueIndex = state.get("issueId");
        Object oPageIndex = state.get("pageNum");
        
        if (oIssueIndex == null || oPageIndex == null) {
            return;
        }
        
        int issueId = ((Integer)oIssueIndex).intValue();
        int pageIndex = ((Integer)oPageIndex).intValue();
        // The caller's type decides both the report flag and whether the caller is finished
        // afterwards.
        boolean isBackFromMagazineActivity = activity instanceof MagazineActivity;
        Intent intent = new Intent(activity, PageActivity.class);
        intent.putExtra("issueId", issueId);
        // Unlike startActivity, this sends the page number rather than a page id.
        intent.putExtra("pageNum", pageIndex);
        // isPageJumpReportSent is true only when reportPageJump is true and the caller is not
        // MagazineActivity; the source extra is added only in that case, so other combinations
        // give false with no source.
        if(reportPageJump) {
            // the page jump is reported here only when not coming from the magazine activity
            if (!(isBackFromMagazineActivity)) {
                intent.putExtra("isPageJumpReportSent", true);
                // put page jump source in Intent.extra
                intent.putExtra("PageJumpSource", source);        
            } else {  
                intent.putExtra("isPageJumpReportSent", false);
            }
        } else {
            intent.putExtra("isPageJumpReportSent", false);
        }            
        activity.startActivity(intent);
        // The issue list is kept and a preference flag records that the gallery was opened from
        // it; any other caller is finished.
        if (!isBackFromMagazineActivity) {
            activity.finish();
        } else {
            LocalPreferences pfs = LocalPreferences.getInstance();
            // set flag that the gallery was opened from the issue list
            pfs.setGalleryOpenFromIssueList(true);
        }
    }

    /**
     * @return the issuesButton
     */
    public ToolButton getIssuesButton() {
        // The button getters return null until init has created the buttons.
        return issuesButton;
    }

    /**
     * @return the pagesButton
     */
    public ToolButton getPagesButton() {
        return pagesButton;
    }

    /**
     * @return the thumbsButton
     */
    public ToolButton getThumbsButton() {
        return thumbsButton;
    }

    /**
     * @return the menuButton
     */
    public ToolButton getMenuButton() {
        return menuButton;
    }

    /**
     * @return the contentsButton
     */
    public ToolButton getContentsButton() {
        return contentsButton;
    }

    /**
     * @return the advertiserssButton
     */
    public ToolButton getAdvertiserssButton() {
        return advertiserssButton;
    }
    
    /**
     * Each button is null-checked because this may run before init has created them.
     */
    public void invalidateChildren() {
        if (issuesButton != null) issuesButton.invalidate();
        if (pagesButton != null) pagesButton.invalidate();
        if (thumbsButton != null) thumbsButton.invalidate();
        if (thumbsButton != null) menuButton.invalidate();
    }
    
}
