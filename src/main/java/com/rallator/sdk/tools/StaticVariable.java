/*
 * Holds the SDK's server endpoints as constant URLs. Every endpoint except BASE_URL ends in a sign
 * query parameter with an empty value, so callers such as InterTool append the computed sign
 * directly and send the JSON payload as the POST body.
 */
package com.rallator.sdk.tools;

public class StaticVariable {

    /**
     * Each endpoint below repeats this prefix as literal text instead of building on this
     * constant, so moving the server means editing every line.
     */
    public static final String BASE_URL = "https://api.sdk.example/v3";
    /**
     * InterTool.doInitTask posts to this one, and its reply fills the update, contact and page
     * URLs in preferences.
     */
    public static final String INIT_SDK = "https://api.sdk.example/v3/game/init?sign=";// 初始化接口
    public static final String REGISTER_URL = "https://api.sdk.example/v3/user/register?sign=";// 注册接口
    public static final String MODIFY = "https://api.sdk.example/v3/user/resetpass?sign=";// 修改接口
    public static final String LOGIN_URL = "https://api.sdk.example/v3/user/login?sign=";// 登陆接口
    /**
     * Fetched only while no userlist preference is stored.
     */
    public static final String GET_ACCOUNTS = "https://api.sdk.example/v3/user/deviceuser?sign=";// 获取本机登陆过的账号信息接口
    /**
     * Its reply drives the red-dot flags read by the float view.
     */
    public static final String FLOAT_PARAMS = "https://api.sdk.example/v3/user/checkdatastate?sign=";// 悬浮窗参数信息
    public static final String GET_CHECKCODE = "https://api.sdk.example/v3/user/sms?sign=";// 短信验证码接口
    public static final String GET_CHECKCODE_NOLOGIN = "https://api.sdk.example/v3/user/smsnologin?sign=";// 短信验证码接口
    public static final String UNBIND_PHONE = "https://api.sdk.example/v3/user/unbind_mobile?sign=";// 解绑手机接口
    public static final String BANG_PHONE = "https://api.sdk.example/v3/user/setphone?sign=";// 绑定手机接口
    public static final String CER_URL = "https://api.sdk.example/v3/user/setidcard?sign=";// 绑定身份证接口
    public static final String USER_PAYPOST = "https://api.sdk.example/v3/pay/payinit?sign=";// 提交订单调用接口
    /**
     * Like the rest, this URL expects the sign value to be appended to its end.
     */
    public static final String USER_PAYLIST = "https://api.sdk.example/v3/pay/paylist?sign=";
    public static final String FIND_PASSWORD = "https://api.sdk.example/v3/user/resetpassnologin?sign=";// 未登录时找回密码接口
    public static final String BANG_QQ = "https://api.sdk.example/v3/user/setinfo?sign=";// 绑定QQ接口
    /**
     * InterTool.doPassTask posts the role and server data here after passSer has stored it.
     */
    public static final String PASS_SER = "https://api.sdk.example/v3/user/playerinfo?sign=";// 上传角色信息接口
    public static final String FASTRE_URL = "https://api.sdk.example/v3/user/quickreg?sign=";// 快速注册接口
    public static final String PAY_CHECK_LIMIT_URL = "https://api.sdk.example/v3/pay/fcm/money?sign=";// 限额充值接口
    public static final String PAY_CHECK_CER_URL = "https://api.sdk.example/v3/pay/fcm/identify?sign=";// 身份验证充值接口
    public static final String SDK_EXSIT = "https://api.sdk.example/v3/user/user_logout?sign=";// sdk退出
    public static final String FIND_PHONE_ACCOUNTS = "https://api.sdk.example/v3/user/phoneuser?sign=";
}
