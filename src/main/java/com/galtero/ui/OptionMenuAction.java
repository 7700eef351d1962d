/*
 * Runs the option-menu choice picked in an activity, using the issue id kept in ToolBarState,
 * which becomes 0 when none is stored. Most items start another screen with that id: favorites and
 * search expect a result, the media list opens filtered to audio or video, and help opens with
 * reporting on. Share, email and publisher website look up issue data, and the email and website
 * helpers do nothing unless the id is positive. action returns true for every item, handled or
 * not.
 */
package com.galtero.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MenuItem;

import com.galtero.HelpActivity;
import com.galtero.MediaListActivity;
import com.galtero.GalteRoApplication;
import com.galtero.MyFavoritesActivity;
import com.galtero.PageActivity;
import com.galtero.SearchActivity;
import com.galtero.downloader.IssueCache;
import com.galtero.origin.Issue;
import com.galtero.origin.IssueDownload;
import com.galtero.ui.action.WishlistDialog;
import com.galtero.ui.toolbar.ToolBarState;
import com.cydador.landscapearchitectbusiness.R;

public class OptionMenuAction
{

    public static boolean action(Activity parentActivity, MenuItem item)
    {
        ToolBarState state = ToolBarState.getInstance();
        Object oIssueId = state.get("issueId");
        state.get("pageNum");
        
        // A stored value that is not an Integer makes this cast throw.
        int issueId = (oIssueId == null?0:(Integer)oIssueId);

        switch (item.getItemId())
        {
        case R.id.mi_my_favorites:

            Intent goToFavorites = new Intent(parentActivity, MyFavoritesActivity.class);
            goToFavorites.putExtra("issueId", issueId);

            // Request codes REQUESTISSUE_CODE and RESUESTSEARCH_CODE tell the calling activity which
            // result it is receiving.
            parentActivity.startActivityForResult(goToFavorites, PageActivity.REQUESTISSUE_CODE);

            break;
        case R.id.mi_search:

            Intent searchIntent = new Intent(parentActivity, SearchActivity.class);
            searchIntent.putExtra(SearchActivity.BUNDLE_KEY_ISSUEID, issueId);
            // Search names and URL parts pass through from the toolbar state as stored; a missing
            // entry passes null.
            searchIntent.putExtra(
                    SearchActivity.BUNDLE_KEY_SEARCH_NAMES,
                    (String[])state.get(SearchActivity.BUNDLE_KEY_SEARCH_NAMES));
            searchIntent.putExtra(
                    SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS,
                    (String[])state.get(SearchActivity.BUNDLE_KEY_SEARCH_URLPARTS));
            parentActivity.startActivityForResult(searchIntent, PageActivity.RESUESTSEARCH_CODE);

            break;

        case R.id.mi_share:

            // The subject comes from the issue read from the database, and the text is the app's
            // market link from resources.
            Issue issue = IssueDownload.loadIssueFromDB(issueId);
            final Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT,
                    parentActivity.getString(R.string.APP_MARKET_URL));
            share.putExtra(Intent.EXTRA_SUBJECT, issue.getPublicationName() + " Android App");
            parentActivity.startActivityForResult(share, 1);

            // The share is reported as soon as the share screen is started, whether or not the
            // user finishes it.
            GalteRoApplication.getStatsCollectorInstance().reportShareEvent();

            break;

        case R.id.mi_publisher_website:
            openPublisherSite(parentActivity, issueId);

            break;

        case R.id.mi_contacts_us:
            openEmailClient(parentActivity, issueId);
            break;

        case R.id.mi_audio:

            Intent audioListIntent = new Intent(parentActivity, MediaListActivity.class);
            // Audio and video both open MediaListActivity; only the boolean flag key differs.
            audioListIntent.putExtra("MediaListActivity_issueid_key", issueId);
            audioListIntent.putExtra("MediaListActivity_viewonlyaudio_key", true);
            parentActivity.startActivity(audioListIntent);
            break;
            
        case R.id.mi_video:

            Intent videoListIntent = new Intent(parentActivity, MediaListActivity.class);
            videoListIntent.putExtra("MediaListActivity_issueid_key", issueId);
            videoListIntent.putExtra("MediaListActivity_viewonlyvideo_key", true);
            parentActivity.startActivity(videoListIntent);
            break;
            
        case R.id.mi_help:
            Intent helpIntent = new Intent(parentActivity, HelpActivity.class);
            helpIntent.putExtra(HelpActivity.EXTRA_ISSUE_ID, issueId);
            // EXTRA_REPORT is always true from this menu.
            helpIntent.putExtra(HelpActivity.EXTRA_REPORT, true);
            parentActivity.startActivity(helpIntent);
            break;
            
        case R.id.global_wishlist:
            // Shown in place as a dialog, without starting another activity.
            final WishlistDialog dlg = new WishlistDialog(parentActivity, issueId, 10);
            dlg.show();
            break;
        }
        
        // Returns true even when the item id matched no case.
        return true;
    }
    
    private static void openEmailClient(Activity activity, int issueId)
    {
        // An id of 0 or less, including the default when no id is stored, makes this do nothing.
        if (issueId > 0)
        {
            Issue issue = IssueDownload.loadIssueFromDB(issueId);
            // Publisher mail may hold several addresses separated by ", "
            String mailString = issue.getPublisherMail();
            // Splits on a comma followed by whitespace, so "a, b" gives two recipients; with one
            // element the whole string becomes the single recipient.
            String[] mails = mailString.split("\\,\\s");
            if(mails == null || mails.length == 1)
            {
                mails = new String[]{mailString};
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type asks for apps that handle mail messages, offered through a
            // chooser.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL  , mails);
            i.putExtra(Intent.EXTRA_SUBJECT, "");
            i.putExtra(Intent.EXTRA_TEXT   , "");
            activity.startActivityForResult(Intent.createChooser(i, "Select email application."), 1);
        }
    }
    
    private static void openPublisherSite(Activity activity, int issueId)
    {
        if (issueId > 0)
        {
            // Reads the cached structure Issue, not the database Issue used by share and email.
            com.galtero.structure.Issue localIssue = IssueCache.getInstance().get(issueId);
            final String publisherSite = localIssue.getPublicationUrl();
            String urlString = publisherSite;
            if (!(urlString.startsWith("http://")) && !(urlString.startsWith("https://")))
            {
                urlString = "http://" + urlString;
            }
            try
            {
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivityForResult(webIntent, 1);
            }
            catch (Exception e)
            {
                // Any failure to start the browser, such as no app for the intent, is only logged.
                Log.e(activity.getClass().getName(), "Can't load page: \"" + urlString + "\"");
            }
        }
    }    

}
