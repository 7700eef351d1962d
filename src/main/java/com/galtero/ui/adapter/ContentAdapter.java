/*
 * Lists one issue's content entries sorted by page number and limits them to a page window set by
 * setLimits. getCount counts entries whose page lies from the start page up to but not including
 * start plus page count. getItem and getView turn a row position into a list index by adding
 * getWindowOffset, the number of entries before the window start. Row icons depend on whether a
 * resource flag allows online viewing or the full issue is already downloaded; when neither holds,
 * the page icon is hidden and the note icon cleared.
 */
package com.galtero.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtero.downloader.FullIssueDownloadProcessor;
import com.galtero.origin.Issue;
import com.galtero.structure.Content;
import com.galtero.ui.holder.ContentViewHolder;
import com.cydador.landscapearchitectbusiness.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContentAdapter extends BaseAdapter {
    private List<Content> contents;
    private LayoutInflater inflater;
    private Context context;
    private int issueId;
    private int allowViewOnline;
    private boolean issueLoaded;
    private Issue issue;
    private int mStartPage;
    private int mNumPages;
    private static final String LOG_TAG = "ContentAdapter";

    /**
     * The issue must be non-null, since its id is read at once to ask FullIssueDownloadProcessor
     * whether the whole issue is already downloaded.
     */
    public ContentAdapter( Context context, int issueId, List<Content> contents, Issue issue) {
        allowViewOnline = context.getResources().getInteger(R.integer.allow_view_online);
        FullIssueDownloadProcessor dp = FullIssueDownloadProcessor.getInstance();
        if ( dp.isAlreadyLoaded(issue.getIssueId())) {
            issueLoaded = true;
        }
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.issueId = issueId;
        this.issue = issue;
        if ( contents != null ) {
            this.contents = contents;
        } else {
            this.contents = new ArrayList<Content>();
        }
        mStartPage = 0;
        // Sorts the caller's list in place. getCount and getWindowOffset rely on this ascending
        // page order to stop at the first entry past a window edge.
        Collections.sort( this.contents, new Comparator<Content>() {
            @Override
            public int compare(Content first, Content second) {
                return first.getPageNumber() - second.getPageNumber();
            }
        });

        if ( this.contents.size() > 0 ) {
            // The default window starts at page 0 and reaches one page past the last entry; for
            // pages 2, 5 and 9 it is 10 pages wide, so every entry with a page number of 0 or more
            // is counted.
            mNumPages = (this.contents.get(this.contents.size() - 1).getPageNumber() + 1);
        } else {
            mNumPages = 0;
        }
    }

    @Override
    public int getCount() {
        int ret = contents.size();

        if ( ret > 0 ) {
            int cnt = 0;
            for ( Content content : contents ) {
                // Example: pages 1, 3, 5 and 8 with setLimits(3, 4) give a window of pages 3 to 6;
                // the loop counts 3 and 5, stops at 8 and returns 2.
                if ( content.getPageNumber() >= mStartPage + mNumPages ) {
                    break;
                }
                if ( content.getPageNumber() >= mStartPage ) {
                    cnt++;
                }
            }
            ret = cnt;
        }
        return ret;
    }

    @Override
    public Object getItem(int position ) {
        // Positions are relative to the first entry inside the page window.
        int resPos = position + getWindowOffset();
        return contents.get(resPos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContentViewHolder holder;
        if (convertView == null) {
			/* There is no view at this position, we create a new one.
			 * we will use a predefined xml layout
			 */
            convertView = inflater.inflate(R.layout.content_item, parent, false);
            holder = new ContentViewHolder(context, issueId);
            holder.setTitle((TextView)convertView.findViewById(R.id.content_title));
            holder.setPageImage((ImageView)convertView.findViewById(R.id.content_page));
            holder.setNoteImage((ImageView)convertView.findViewById(R.id.content_note));
            convertView.setTag(holder);
        }
        else
        {
            holder = (ContentViewHolder)convertView.getTag();
        }

        Content content = contents.get(position + getWindowOffset());
        String author = content.getAuthor();

        holder.setIssueData(issue);

        // A null or empty author adds nothing; otherwise the title is followed by a dash and the
        // author.
        holder.getTitle().setText(content.getTitle() + ((author != null && !author.equalsIgnoreCase("")) ? " - "+author : ""));
        holder.getTitle().setTag(content.getPageNumber());

        if ( allowViewOnline == 0 && !issueLoaded ) {
            holder.getPageImage().setImageResource(R.drawable.page);
            holder.getPageImage().setTag(content.getPageNumber());
            holder.getPageImage().setVisibility(View.INVISIBLE);
        } else {
            holder.getPageImage().setImageResource(R.drawable.page);
            holder.getPageImage().setTag(content.getPageNumber());

        }

        if ( content.getNote() != null && content.getNote().trim().length() > 0 && (allowViewOnline != 0 || issueLoaded) ) {
            holder.getNoteImage().setImageResource(R.drawable.article);
            holder.getNoteImage().setTag(content);
        } else {
            holder.getNoteImage().setImageBitmap(null);
        }

        return convertView;
    }

    /**
     * Only stores the bounds; counts and positions change the next time getCount, getItem or
     * getView is called.
     */
    public void setLimits( int startPage, int numPages ) {
        mStartPage = startPage;
        mNumPages = numPages;
    }

    /**
     * With pages 1, 3, 5 and 8 and a start page of 3 this returns 1, so row 0 maps to list index
     * 1, the entry on page 3.
     */
    private int getWindowOffset() {
        int offset = 0;
        for ( Content content : contents ) {
            if ( content.getPageNumber() >= mStartPage ) {
                break;
            }
            offset++;
        }
        return offset;
    }
}
