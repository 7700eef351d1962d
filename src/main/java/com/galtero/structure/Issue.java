/*
 * Holds one issue's identifiers, display name, cover and publication address, plus two mutable
 * flags: whether it is downloaded and whether it is still marked new.
 */
package com.galtero.structure;

public class Issue
{

    private int     magazineId;
    private int     id;
    private String  name;
    private String  cover;
    private boolean downloaded;
    private boolean newIssue;
    private String  publicationUrl;

    /**
     * Every issue starts as not downloaded and flagged new; only the setters change these
     * afterwards.
     */
    public Issue( int magazinedid, int issueid, String name, String cover, String publicationurl )
    {
        this.magazineId = magazinedid;
        this.id = issueid;
        this.name = name;
        this.cover = cover;
        this.downloaded = false;
        this.newIssue = true;
        this.publicationUrl = publicationurl;
    }

    public int getMagazineId()
    {
        return magazineId;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getCover()
    {
        return cover;
    }

    public boolean isDownloaded()
    {
        return downloaded;
    }

    public void setDownloaded( boolean dowloaded )
    {
        this.downloaded = dowloaded;
    }

    public void setNewIssueFlag( boolean flag )
    {
        newIssue = flag;
    }

    public boolean isNewIssue()
    {
        return newIssue;
    }

    public String getPublicationUrl()
    {
        return publicationUrl;
    }

}
