package com.galtero.structure;

/**
 * One article of the contents, as stored in the articles table.
 */
public class Content
{

    private int    pageId;
    private int    id;
    private String shareUrl;
    private String title;
    private String author;
    private int    pageNumber;
    private String note;

    public Content( int pageId, int id, String shareUrl, String title, String author, int pageNumber, String note )
    {
        this.pageId = pageId;
        this.id = id;
        this.shareUrl = shareUrl;
        this.title = title;
        this.author = author;
        this.pageNumber = pageNumber;
        this.note = note;
    }

    public int getPageId()
    {
        return pageId;
    }

    /**
     * @return the article id.
     */
    public int getId()
    {
        return id;
    }

    public String getShareUrl()
    {
        return shareUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public String getAuthor()
    {
        return author;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    /**
     * @return the article text.
     */
    public String getNote()
    {
        return note;
    }
}
