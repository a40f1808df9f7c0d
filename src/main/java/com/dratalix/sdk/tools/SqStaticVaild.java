/*
 * Constant endpoint URLs for upgrade, login, pay and init, each ending in a sign query parameter
 * whose value is appended later, plus an SDK version.
 */
package com.dratalix.sdk.tools;

public class SqStaticVaild {

    public static final String PASS		= "https://pubapi.sdk.example/api/player/upgrade?sign=";
    public static final String LOGIN	= "https://pubapi.sdk.example/api/login?sign=";
    public static final String PAY	= "https://pubapi.sdk.example/api/pay?sign=";
    public static final String INIT	= "https://pubapi.sdk.example/api/init?sign=";

    public static final String SDK_VERSION = "1.0" ;
}
