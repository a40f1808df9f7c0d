/*
 * Result of DrataLix.initSDK; onInitFail carries a server, channel or network message.
 */
package com.dratalix.sdk.inter;

public interface SqInitCallBackListener
{
    void onInitSuccess() ;

    void onInitFail(String msg) ;
}
