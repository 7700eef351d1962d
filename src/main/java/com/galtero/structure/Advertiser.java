/*
 * Holds one advertiser entry as a fixed value: the constructor stores every field as given and the
 * class has only getters, so nothing here checks or normalizes the values.
 */
package com.galtero.structure;

/**
 * One advertiser of the issue as the advertisers list shows it. Id and page number are -1 when
 * the advertiser has no links.
 */
public class Advertiser
{

    private int    id;
    private String title;
    private int    pageNumber;
    private String url;
    private String email;
    private String call;

    /**
     * No validation happens here, so an id or page number of -1 and any null texts pass unchanged
     * to the getters.
     */
    public Advertiser( int id, String title, int pageNumber, String url, String email, String call )
    {
        this.id = id;
        this.title = title;
        this.pageNumber = pageNumber;
        this.url = url;
        this.email = email;
        this.call = call;
    }

    public int getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public String getUrl()
    {
        return url;
    }

    public String getEmail()
    {
        return email;
    }

    /**
     * @return the phone number.
     */
    public String getCall()
    {
        return call;
    }
}
