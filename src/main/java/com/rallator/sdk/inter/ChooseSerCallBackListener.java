package com.rallator.sdk.inter;

/**
 * 角色信息上传回调：14 成功，15 失败
 */
public interface ChooseSerCallBackListener {
    void callback(int code);
}
