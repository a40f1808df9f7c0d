package com.rallator.sdk.inter;

/**
 * 支付回调：10 支付成功，11 支付失败
 */
public interface PayCallBackListener {
    void callback(int code, String msg);
}
