/*
 * Keeps the news texts, links and icons in one process-wide singleton. getInstance creates the
 * instance lazily under the class lock, callers fill the magazine part and the issue part through
 * the setters, and resetNews drops the whole set. The icons are stored as decoded bitmaps,
 * separately from their URLs.
 */
package com.galtero.structure;

import android.graphics.Bitmap;

/**
 * Magazine news (from the issue list) and news of the open issue (from the issue XML). One
 * instance per process; the icons are downloaded by the callers.
 */
public class News
{

    /**
     * Guarded by the class monitor through the two synchronized static methods; the instance's own
     * setters are not synchronized.
     */
    private static News instance;

    private String magazineNewsName;
    private String magazineNewsUrl;
    private String magazineNewsIconUrl;
    private Bitmap magazineNewsIcon;
    private String issueNewsText;
    private String issueNewsUrl;
    private String issueNewsIconUrl;
    private Bitmap issueNewsIcon;

    private News()
    {
    }

    public static synchronized News getInstance()
    {
        if ( instance == null )
        {
            instance = new News();
        }
        return instance;
    }

    /**
     * Drops all news; the next getInstance() starts empty.
     */
    public static synchronized void resetNews()
    {
        // Only the static reference is cleared: code that still holds the old instance keeps
        // reading its values, while later getInstance calls get a new, empty one.
        instance = null;
    }

    public void setMagazineNewsName( String name )
    {
        this.magazineNewsName = name;
    }

    public String getMagazineNewsUrl()
    {
        return magazineNewsUrl;
    }

    public void setMagazineNewsUrl( String url )
    {
        this.magazineNewsUrl = url;
    }

    public void setMagazineNewsIconUrl( String url )
    {
        this.magazineNewsIconUrl = url;
    }

    public void setMagazineNewsIcon( Bitmap icon )
    {
        this.magazineNewsIcon = icon;
    }

    public String getIssueNewsText()
    {
        return issueNewsText;
    }

    public void setIssueNewsText( String text )
    {
        this.issueNewsText = text;
    }

    public String getIssueNewsUrl()
    {
        return issueNewsUrl;
    }

    public void setIssueNewsUrl( String url )
    {
        this.issueNewsUrl = url;
    }

    public void setIssueNewsIconUrl( String url )
    {
        this.issueNewsIconUrl = url;
    }

    public Bitmap getIssueNewsIcon()
    {
        return issueNewsIcon;
    }

    public void setIssueNewsIcon( Bitmap icon )
    {
        this.issueNewsIcon = icon;
    }
}
