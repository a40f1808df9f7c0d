/*
 * Result of DrataLix.pay: onSuccess for channel code 10, otherwise onFail.
 */
package com.dratalix.sdk.inter;

public interface SqPayCallBackListener
{
    void onSuccess(String info) ;

    void onFail(String info) ;
}
