/*
 * The verified login passed to onLoginSuccess, built from the server's data object rather than
 * from the channel's own values.
 */
package com.dratalix.sdk.bean;

public class SqUser
{
    private int uid ;
    private int tstamp ;
    private String sign ;

    public SqUser(int uid, int tstamp, String sign)
    {
        this.uid = uid ;
        this.tstamp = tstamp ;
        this.sign = sign ;
    }

    public int getUid()
    {
        return uid ;
    }

    public int getTstamp()
    {
        return tstamp ;
    }

    public String getSign()
    {
        return sign ;
    }
}
