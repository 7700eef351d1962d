/*
 * Lists an issue's audio and video links. onCreate reads the issue id and filter flags from the
 * intent, then starts a MediaLinksDownloader and registers for its callback. Received descriptions
 * are filtered into MediaData rows. A click opens a player on a cached local copy or on the web
 * URL and reports the play to StatsCollector, and the player's return reports a pause. A
 * PageNavigator bar, animated by orientation and autohide setting, reappears on taps and handles
 * back navigation.
 */
package com.galtero;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galtero.downloader.MediaLinksDownloader;
import com.galtero.helper.DisplayHelper;
import com.galtero.origin.FileCache;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.MediaData;
import com.galtero.structure.links.AudioLink;
import com.galtero.structure.links.Link;
import com.galtero.structure.links.VideoMP4Link;
import com.galtero.ui.PageNavigator;
import com.galtero.ui.adapter.MediaAdapter;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaListActivity extends Activity implements MediaLinksDownloader.IOnMediaDataLoadFinishListener {

    /**
     * Intent extras: onCreate needs the issue id plus at least one of the two filter keys, and
     * shows an error otherwise.
     */
    public final static String EXTRAS_ISSUEID = "MediaListActivity_issueid_key";
    public final static String EXTRAS_ONLYVIDEO = "MediaListActivity_viewonlyvideo_key";
    public final static String EXTRAS_ONLYAUDIO = "MediaListActivity_viewonlyaudio_key";

    /**
     * Request codes tell onActivityResult which player type returned, so the matching pause is
     * reported.
     */
    public final static int REQUESTCODE_PLAY_VIDEO = 411;
    public final static int REQUESTCODE_PLAY_AUDIO = 412;
    private ListView mediaListView;
    private TextView errorView;
    private MediaLinksDownloader mediaLoader;
    private PageNavigator pageNavigator;

    private int issueId;
    private boolean selectOnlyVideo;
    private boolean selectOnlyAudio;
    /**
     * Link of the last started player, read back in onActivityResult to report the pause for the
     * same page and id.
     */
    private Link forReporting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_list);
        mediaListView = (ListView)findViewById(R.id.media_list);
        errorView = (TextView)findViewById(R.id.mediaListErrorView);

        // Navigator animation depends on orientation and autohide settings.
        int orientation;
        DisplayHelper displayHelper = DisplayHelper.getInstance();
        // Orientation is inferred from the display dimensions, so a square display counts as
        // landscape.
        if( displayHelper.getDisplayHeight() > displayHelper.getDisplayWidth() )
            orientation = Configuration.ORIENTATION_PORTRAIT;
        else
            orientation = Configuration.ORIENTATION_LANDSCAPE;

        // The navigator animates when the current orientation's autohide value exceeds 100; for
        // example, portrait with 150 animates and portrait with 100 does not.
        boolean isAnimated = (orientation == Configuration.ORIENTATION_PORTRAIT && getResources().getInteger(R.integer.portrait_menu_autohide)>100)
                || (orientation == Configuration.ORIENTATION_LANDSCAPE && getResources().getInteger(R.integer.landscape_menu_autohide)>100);

        pageNavigator = (PageNavigator)findViewById(R.id.medialist_buttons);
        pageNavigator.setAnimated(orientation, isAnimated);

        // Get parameters from Intent
        Bundle extras = getIntent().getExtras();
        if( extras.containsKey(EXTRAS_ISSUEID) && (extras.containsKey(EXTRAS_ONLYAUDIO) || extras.containsKey(EXTRAS_ONLYVIDEO))) {
            issueId = extras.getInt(EXTRAS_ISSUEID);
            // A missing flag reads as false, and when both are false every media item is listed.
            selectOnlyVideo = extras.getBoolean(EXTRAS_ONLYVIDEO);
            selectOnlyAudio = extras.getBoolean(EXTRAS_ONLYAUDIO);

            mediaLoader = new MediaLinksDownloader(issueId);
            mediaLoader.addListener(this);
            mediaLoader.start();
        }
        else {
            showError("Internal application error");
        }
    }

    public int getIssueId() { return issueId; }

    @Override
    protected void onDestroy() {
        // The loader is detached and shut down before the list and error views are released.
        if(mediaLoader!=null) {
            mediaLoader.removeListener(this);
            mediaLoader.shutdown();
            mediaLoader = null;
        }
        mediaListView.setAdapter(null);
        mediaListView = null;
        errorView = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back returns to the pages only when the navigator state holds an issueId; otherwise the
        // default back handling applies.
        Object oIssueId = pageNavigator.getState().get("issueId");
        if( oIssueId != null)
            PageNavigator.backToPages( this, pageNavigator.getState(), false, null );
        else
            super.onBackPressed();
    }

    public PageNavigator getPageNavigator() {
        return pageNavigator;
    }

    private void showError( String err ) {
        mediaListView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(err);
    }

    public void onMediaListReceiveFail() {
        showError("Getting media list failed");
    }
    
    public void onMediaListReceived(List<MediaLinksDownloader.MediaDescription> media) {
        // An empty list shows a message instead of the list.
        if(media.size() != 0) {
            Iterator<MediaLinksDownloader.MediaDescription> it = media.iterator();
            List<MediaData> mediaDates = new ArrayList<MediaData>();
            while(it.hasNext()) {
                MediaLinksDownloader.MediaDescription src = it.next();
                // Video rows pass only with the video flag and audio rows only with the audio
                // flag, while with neither flag set every description passes. Videos use their MP4
                // URL, everything else the plain URL.
                if( (selectOnlyVideo && src.isVideo())
                        || (src.isAudio() && selectOnlyAudio)
                        || (!selectOnlyVideo && !selectOnlyAudio)) {
                    MediaData dst = new MediaData(src.getName(), src.getSequentialPage(), src.isVideo() ? src.getMp4Url() : src.getUrl(), src.isVideo());
                    mediaDates.add(dst);
                }
            }
            mediaListView.setAdapter( new MediaAdapter( this, mediaDates, new View.OnClickListener() {
                public void onClick(View view) {
                    final MediaData mediaData = (MediaData)view.getTag();
                    String webUrl = mediaData.getUrl();
                    Intent viewIntent = new Intent( android.content.Intent.ACTION_VIEW );
                    FileCache fileCache = GalteRoApplication.getInstance().getFileCacheInstance();
                    FileCache.CachedFileInfo cachedFileInfo = fileCache.checkFile(webUrl);
                    Uri targetUri;
                    if(cachedFileInfo==null)
                        targetUri = Uri.parse( webUrl );
                    else targetUri = Uri.parse( "file://"+cachedFileInfo.getFileName() );
                    viewIntent.setDataAndType( targetUri, mediaData.isMovie() ? "video/*" : "audio/*");
                    startActivityForResult(viewIntent, mediaData.isMovie() ? REQUESTCODE_PLAY_VIDEO : REQUESTCODE_PLAY_AUDIO);
                    // Built with page -1 and the web URL rather than the local path, and kept in
                    // forReporting for the later pause report.
                    if(mediaData.isMovie()) forReporting = new VideoMP4Link(issueId, -1);
                    else forReporting = new AudioLink(issueId, -1);
                    forReporting.setUrl(webUrl);
                    if(mediaData.isMovie()) StatsCollector.getInstance().reportVideoPlay(forReporting.getPageId(), forReporting.getId()); // Reporting video played...
                    else StatsCollector.getInstance().reportAudioPlay(forReporting.getPageId(), forReporting.getId()); // Reporting audio played...
                }
            }));
        }
        else showError("There's no audio/video data for this issue");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only the two play request codes report a pause, and the result code is not checked.
        switch(requestCode) {
            case REQUESTCODE_PLAY_VIDEO:
                StatsCollector.getInstance().reportVideoPaused(forReporting.getPageId(), forReporting.getId());
                break;
            case REQUESTCODE_PLAY_AUDIO:
                StatsCollector.getInstance().reportAudioPaused(forReporting.getPageId(), forReporting.getId());
                break;
        }
    }

    /**
     * Number of move events since the last ACTION_DOWN, used to tell a tap from a drag.
     */
    private int motionCounter;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = super.dispatchTouchEvent(ev);

        if( ev.getAction() == MotionEvent.ACTION_DOWN)
            motionCounter = 0;

        if(ev.getAction() == MotionEvent.ACTION_MOVE)
            motionCounter++;

        // A tap, for example down, three moves, up, reveals the navigator, while a drag of five or
        // more moves does not. Children receive the event first through super.
        if( ev.getAction() ==  MotionEvent.ACTION_UP && motionCounter < 5)
            pageNavigator.setVisibility(View.VISIBLE);

        return ret;
    }
}
