/*
 * Login results from DrataLix, each handing back the customParams or logout info the game stored.
 */
package com.dratalix.sdk.inter;

import com.dratalix.sdk.bean.SqUser;

public interface SqUserCallBackListener
{
    void onLoginSuccess(SqUser user, Object customParams) ;

    void onLoginFailed(String msg, Object customParams) ;

    void onLogout(Object info) ;
}
