/*
 * Login outcome callbacks: success with uid, timestamp and sign, failure, logout.
 */
package com.rallator.sdk.inter;

public interface UserCallBackListener {
    void onLoginSuccess(int uid, int tstamp, String sign);

    void onLoginFailed(String msg);

    void onLogout();
}
