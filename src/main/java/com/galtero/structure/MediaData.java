package com.galtero.structure;

/**
 * One audio or video item of the media list.
 */
public class MediaData
{

    private String  title;
    private int     pageIndex;
    private String  url;
    private boolean movie;

    public MediaData( String title, int pageIndex, String url, boolean isMovie )
    {
        this.title = title;
        this.pageIndex = pageIndex;
        this.url = url;
        this.movie = isMovie;
    }

    public String getTitle()
    {
        return title;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public String getUrl()
    {
        return url;
    }

    public boolean isMovie()
    {
        return movie;
    }
}
