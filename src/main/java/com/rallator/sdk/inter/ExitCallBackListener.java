package com.rallator.sdk.inter;

/**
 * 退出回调：6 退出游戏，7 继续游戏
 */
public interface ExitCallBackListener {
    void callback(int code, String msg);
}
