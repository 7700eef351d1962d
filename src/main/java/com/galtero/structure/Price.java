/*
 * Holds one subscription item offered for purchase as a fixed value. The title, description and
 * value are display texts, and subscriptionIndex and itemIndex give the position of the
 * subscription and of its item.
 */
package com.galtero.structure;

/**
 * One buyable subscription item; the indexes select the subscription and its item.
 */
public class Price
{

    private String title;
    private String description;
    /**
     * Kept as a string, so the price stays display text rather than a number.
     */
    private String value;
    private int    subscriptionIndex;
    private int    itemIndex;

    public Price( String title, String description, String value, int subscriptionIndex, int itemIndex )
    {
        this.title = title;
        this.description = description;
        this.value = value;
        this.subscriptionIndex = subscriptionIndex;
        this.itemIndex = itemIndex;
    }

    public String getTitle()
    {
        return title;
    }

    public String getDescription()
    {
        return description;
    }

    public String getValue()
    {
        return value;
    }

    public int getSubscriptionIndex()
    {
        return subscriptionIndex;
    }

    public int getItemIndex()
    {
        return itemIndex;
    }
}
