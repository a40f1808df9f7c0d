/*
 * Holds what the game asks to buy. DrataLix.pay sends all five fields to the server but passes
 * only amount and itemName on to the channel's PaymentInfo.
 */
package com.dratalix.sdk.bean;

/**
 * amount in fen; count of game currency at ratio per yuan.
 */
public class SqPayParams
{
    /**
     * Amount in fen; PayActivity shows it as amount / 100 yuan, so 600 displays as 6.00.
     */
    private int amount ;
    private int count ;
    private String itemName ;
    private int ratio ;
    private String customParam ;

    public int getAmount()
    {
        return amount ;
    }

    public void setAmount(int amount)
    {
        this.amount = amount ;
    }

    public int getCount()
    {
        return count ;
    }

    public void setCount(int count)
    {
        this.count = count ;
    }

    public String getItemName()
    {
        return itemName ;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName ;
    }

    public int getRatio()
    {
        return ratio ;
    }

    public void setRatio(int ratio)
    {
        this.ratio = ratio ;
    }

    public String getCustomParam()
    {
        return customParam ;
    }

    public void setCustomParam(String customParam)
    {
        this.customParam = customParam ;
    }
}
