/*
 * Represents one favorite page. Its identifying data is fixed at construction, and two mutable
 * fields are filled in later: the decoded thumbnail bitmap once it is loaded, and the check flag
 * that a list row toggles to mark the favorite for deletion.
 */
package com.galtero.structure;

import android.graphics.Bitmap;

/**
 * One favorite page. The thumbnail is loaded later; check marks the favorite for deletion.
 */
public class MyFavorite
{

    private int     issueId;
    private String  issueName;
    private int     pageNumber;
    private String  pageName;
    private String  thumb;
    private String  comment;
    /**
     * Null until setThumbImage is called, so drawing code must handle a missing bitmap; thumb
     * holds the URL the bitmap is loaded from.
     */
    private Bitmap  thumbImage;
    /**
     * Starts false for every new instance; the check box listener in MyFavoriteViewHolder writes
     * it through setCheck.
     */
    private boolean check;

    public MyFavorite( int issueId, String issueName, int pageNumber, String pageName, String thumb, String comment )
    {
        this.issueId = issueId;
        this.issueName = issueName;
        this.pageNumber = pageNumber;
        this.pageName = pageName;
        this.thumb = thumb;
        this.comment = comment;
    }

    public int getIssueId()
    {
        return issueId;
    }

    public String getIssueName()
    {
        return issueName;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public String getPageName()
    {
        return pageName;
    }

    /**
     * @return the thumbnail URL.
     */
    public String getThumb()
    {
        return thumb;
    }

    public String getComment()
    {
        return comment;
    }

    public Bitmap getThumbImage()
    {
        return thumbImage;
    }

    public void setThumbImage( Bitmap thumbImage )
    {
        this.thumbImage = thumbImage;
    }

    public boolean isCheck()
    {
        return check;
    }

    public void setCheck( boolean check )
    {
        this.check = check;
    }
}
