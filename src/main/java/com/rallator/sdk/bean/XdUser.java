/*
 * Serializable holder for an int uid, an int timestamp and a sign string, the same three values
 * the login-success callback receives; each setter stores its value unchecked.
 */
package com.rallator.sdk.bean;

import java.io.Serializable;

public class XdUser implements Serializable {
    private static final long serialVersionUID = 1L;
    private int uid;
    private int tstamp;
    private String sign;

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getTstamp() {
        return tstamp;
    }

    public void setTstamp(int tstamp) {
        this.tstamp = tstamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
