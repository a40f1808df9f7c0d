/*
 * Bridges a game to two back ends: each operation first posts a signed JSON request to the
 * DrataLix server through post(), and only when that answer carries errno 1 does it drive the
 * channel SDK XDSdk. Both results are turned into calls on the game's Sq listeners. State is
 * shared through the singleton: login() and logout() store customParams and logoutInfo, and the
 * listener installed by setUserListener hands them back when the channel reports later. Login
 * results reach the game only through that listener, so setUserListener has to run before login().
 * pay and setUserInfo read the channel's uid from the xdsdk_info preferences.
 */
package com.dratalix.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dratalix.sdk.bean.SqConfig;
import com.dratalix.sdk.bean.SqPayParams;
import com.dratalix.sdk.bean.SqUser;
import com.dratalix.sdk.inter.SqExitCallBackListener;
import com.dratalix.sdk.inter.SqInitCallBackListener;
import com.dratalix.sdk.inter.SqPayCallBackListener;
import com.dratalix.sdk.inter.SqUserCallBackListener;
import com.dratalix.sdk.tools.SqStaticVaild;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.PaymentInfo;
import com.rallator.sdk.bean.SerInfo;
import com.rallator.sdk.inter.ChooseSerCallBackListener;
import com.rallator.sdk.inter.ExitCallBackListener;
import com.rallator.sdk.inter.InitCallBackListener;
import com.rallator.sdk.inter.PayCallBackListener;
import com.rallator.sdk.inter.UserCallBackListener;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.HttpTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The aggregator SDK called by the game bridge. Each call checks in with the DrataLix server
 * (SqStaticVaild, signed with the app_key of dratalix_config) and drives the channel SDK XDSdk.
 */
public class DrataLix
{
    private static final String TAG = "DrataLix" ;

    /**
     * Single shared instance, created by the first getInstance call and never reset in this class;
     * it is public, so it can also be read directly.
     */
    public static DrataLix instance ;

    /** The customParams of the last login, given back with its result. */
    private Object customParams ;
    /** The info of the last logout, given back with onLogout. */
    private Object logoutInfo ;

    /**
     * Returns the singleton, creating it on the first call; later calls return the same object
     * whatever activity is passed.
     */
    public static DrataLix getInstance(Activity activity)
    {
        if (instance == null)
            instance = new DrataLix() ;
        return instance ;
    }

    /**
     * Calls SqConfig.instance once at creation; initSDK and post later use the same accessor to
     * read orientation, app_id and app_key.
     */
    public void onCreate(Activity activity)
    {
        Log.i(TAG, "onCreate") ;
        SqConfig.instance(activity) ;
    }

    /**
     * Installs one channel user listener that turns XDSdk login, failure and logout events into
     * SqUserCallBackListener calls. A channel login success is not passed on directly: it is first
     * verified with the LOGIN request. As a result, the game's onLoginSuccess gets the server's
     * uid, tstamp and sign, not the channel's.
     */
    public void setUserListener(final Activity activity, final SqUserCallBackListener listener)
    {
        XDSdk.getInstance(activity).setUserListener(activity, new UserCallBackListener() {
            @Override
            public void onLoginSuccess(int uid, int tstamp, String sign) {
                // The channel's login is checked with the DrataLix server, whose answer makes
                // the SqUser.
                final Object params = customParams ;
                // params was captured before the asynchronous post, so a second login() call made
                // while this answer is pending cannot change which params this result reports.
                try
                {
                    JSONObject body = new JSONObject() ;
                    body.put("uid", uid) ;
                    body.put("tstamp", tstamp) ;
                    body.put("sign", sign) ;
                    post(activity, SqStaticVaild.LOGIN, body, new HttpTool.HttpCallBack() {
                        @Override
                        public void onSuccess(String data) {
                            Log.i(TAG, "login back: " + data) ;
                            try
                            {
                                JSONObject js = new JSONObject(data) ;
                                // Only errno 1 counts as a verified login; any other value passes
                                // the server's msg to onLoginFailed, and optString gives an empty
                                // string when msg is absent.
                                if (js.getInt("errno") == 1)
                                {
                                    JSONObject jo = js.getJSONObject("data") ;
                                    // The user is built from the server's data object, so a
                                    // missing data, uid, tstamp or sign throws JSONException and
                                    // ends in the generic failure below.
                                    SqUser user = new SqUser(jo.getInt("uid"), jo.getInt("tstamp"), jo.getString("sign")) ;
                                    listener.onLoginSuccess(user, params) ;
                                }
                                else
                                    listener.onLoginFailed(js.optString("msg"), params) ;
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                listener.onLoginFailed("登录验证失败", params) ;
                            }
                        }

                        @Override
                        public void onError(String msg) {
                            Log.e(TAG, "login error: " + msg) ;
                            // Transport errors reach the game as a fixed message; the error text
                            // itself is only logged.
                            listener.onLoginFailed("网络连接失败", params) ;
                        }
                    });
                }
                catch (JSONException e)
                {
                    // Reached when building or signing the request throws before anything is sent,
                    // so the game still gets a failure for this login.
                    e.printStackTrace();
                    listener.onLoginFailed("登录验证失败", params) ;
                }
            }

            @Override
            public void onLoginFailed(String msg) {
                Log.i(TAG, "login failed: " + msg) ;
                // Channel failures read the current customParams field, unlike the success path,
                // which uses the value captured when the channel reported.
                listener.onLoginFailed(msg, customParams) ;
            }

            @Override
            public void onLogout() {
                Log.i(TAG, "logout") ;
                // logoutInfo holds whatever the last logout() stored; a logout the channel starts
                // on its own reports that earlier value, or null if logout() was never called.
                listener.onLogout(logoutInfo) ;
            }
        });
    }

    /**
     * Initialises in two stages: the INIT request with SDK_VERSION must answer errno 1 before
     * XDSdk.initSdk runs. onInitSuccess comes only when the channel then reports code 1, and a
     * failure at any earlier step calls onInitFail.
     */
    public void initSDK(final Activity activity, final SqInitCallBackListener listener)
    {
        final SqConfig config = SqConfig.instance(activity) ;
        // Read before the request and captured by the callback, so XDSdk.initSdk gets the
        // orientation configured when initSDK was called.
        final int orientation = config.getInt("orientation") ;
        try
        {
            JSONObject body = new JSONObject() ;
            body.put("sdk_version", SqStaticVaild.SDK_VERSION) ;
            post(activity, SqStaticVaild.INIT, body, new HttpTool.HttpCallBack() {
                @Override
                public void onSuccess(String data) {
                    Log.i(TAG, "init back: " + data) ;
                    try
                    {
                        JSONObject js = new JSONObject(data) ;
                        // A non-1 errno or an unreadable answer returns here, so XDSdk is never
                        // initialised after a failed server check.
                        if (js.getInt("errno") != 1)
                        {
                            listener.onInitFail(js.optString("msg")) ;
                            return ;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        listener.onInitFail("初始化失败") ;
                        return ;
                    }
                    XDSdk.getInstance(activity).initSdk(activity, orientation, new InitCallBackListener() {
                        @Override
                        public void callback(int code, String msg) {
                            Log.i(TAG, "XDSdk init: " + code + " " + msg) ;
                            if (code == 1)
                                listener.onInitSuccess() ;
                            else
                                listener.onInitFail(msg) ;
                        }
                    });
                }

                @Override
                public void onError(String msg) {
                    Log.e(TAG, "init error: " + msg) ;
                    // As with login, the network error text is only logged and the game gets a
                    // fixed message.
                    listener.onInitFail("网络连接失败") ;
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            listener.onInitFail("初始化失败") ;
        }
    }

    /**
     * Stores customParams for the user listener and then asks the channel to show its login; the
     * value reaches the game with the login result, not from this call.
     */
    public void login(Activity activity, String customParams)
    {
        this.customParams = customParams ;
        XDSdk.getInstance(activity).login(activity) ;
    }

    /**
     * Stores info so the channel's onLogout callback can hand it back to the game.
     */
    public void logout(Activity activity, String info)
    {
        this.logoutInfo = info ;
        XDSdk.getInstance(activity).logout(activity) ;
    }

    /**
     * Orders in two stages: the PAY request creates an order on the DrataLix server, then the
     * returned order_id, the amount and the item name go to XDSdk.pay. Channel code 10 then means
     * success and any other code means failure.
     */
    public void pay(final Activity activity, final SqPayParams params, final SqPayCallBackListener listener)
    {
        try
        {
            JSONObject body = new JSONObject() ;
            // The uid is the one the channel stored under xdsdk_info, and 0 when none has been
            // stored yet.
            body.put("uid", activity.getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE).getInt("uid", 0)) ;
            body.put("amount", params.getAmount()) ;
            body.put("count", params.getCount()) ;
            body.put("item_name", params.getItemName()) ;
            body.put("ratio", params.getRatio()) ;
            body.put("custom_param", params.getCustomParam()) ;
            post(activity, SqStaticVaild.PAY, body, new HttpTool.HttpCallBack() {
                @Override
                public void onSuccess(String data) {
                    Log.i(TAG, "pay back: " + data) ;
                    PaymentInfo info = new PaymentInfo() ;
                    try
                    {
                        JSONObject js = new JSONObject(data) ;
                        if (js.getInt("errno") != 1)
                        {
                            listener.onFail(js.optString("msg")) ;
                            return ;
                        }
                        // Without data.order_id the JSONException path below reports failure, and
                        // the channel is never called.
                        info.setOrderId(js.getJSONObject("data").getString("order_id")) ;
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        listener.onFail("下单失败") ;
                        return ;
                    }
                    // Only amount and item name travel to the channel; count, ratio and
                    // custom_param go to the server alone.
                    info.setAmount(params.getAmount()) ;
                    info.setItemName(params.getItemName()) ;
                    XDSdk.getInstance(activity).pay(activity, info, new PayCallBackListener() {
                        @Override
                        public void callback(int code, String msg) {
                            Log.i(TAG, "XDSdk pay: " + code + " " + msg) ;
                            // PayActivity reports 10 for an accepted order; 11 for a cancel or
                            // error, and any other code, goes to onFail.
                            if (code == 10)
                                listener.onSuccess(msg) ;
                            else
                                listener.onFail(msg) ;
                        }
                    });
                }

                @Override
                public void onError(String msg) {
                    Log.e(TAG, "pay error: " + msg) ;
                    listener.onFail("网络连接失败") ;
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            listener.onFail("下单失败") ;
        }
    }

    /**
     * Without init the channel shows no dialog and answers 6 at once: the game asks itself
     * (onGameExit). Otherwise 6 is the channel dialog's exit and 7 lets the game go on.
     */
    public void exit(Activity activity, final SqExitCallBackListener listener)
    {
        // Read before exitSDK runs, so the branch below uses the init state at the moment exit was
        // requested.
        final boolean hasInit = XDSdk.hasInit ;
        XDSdk.getInstance(activity).exitSDK(activity, new ExitCallBackListener() {
            @Override
            public void callback(int code, String msg) {
                Log.i(TAG, "exit: " + code + " " + msg) ;
                // With init done, codes other than 6, such as 7, call neither listener, and the
                // game simply carries on.
                if (!hasInit)
                    listener.onGameExit() ;
                else if (code == 6)
                    listener.onChannelExit() ;
            }
        });
    }

    /**
     * Forwards the application teardown to the channel SDK.
     */
    public void applicationDestory(Activity activity)
    {
        XDSdk.getInstance(activity).onDestory() ;
    }

    /**
     * json: the role info of PlatformShouqu.submitLoginInfo (_id, roleId, roleName, roleLevel,
     * zoneId, zoneName, balance, vip, partyName).
     */
    public void setUserInfo(Activity activity, String json)
    {
        try
        {
            // The game's role JSON becomes the request body; a string that is not a JSON object
            // throws here, and the error is only logged.
            JSONObject body = new JSONObject(json) ;
            body.put("uid", activity.getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE).getInt("uid", 0)) ;
            // The PASS answer is only logged; nothing is retried or passed back to the game.
            post(activity, SqStaticVaild.PASS, body, new HttpTool.HttpCallBack() {
                @Override
                public void onSuccess(String data) {
                    Log.i(TAG, "role info back: " + data) ;
                }

                @Override
                public void onError(String msg) {
                    Log.e(TAG, "role info error: " + msg) ;
                }
            });

            // SerInfo is read from the same body after post has added uid and app_id. Missing
            // string fields become empty strings, and missing numbers become 0.
            SerInfo info = new SerInfo() ;
            info.setRoleId(body.optString("roleId")) ;
            // optInt gives 0 when zoneId is not a number.
            info.setServerId(body.optInt("zoneId")) ;
            info.setServerName(body.optString("zoneName")) ;
            info.setGameRole(body.optString("roleName")) ;
            info.setRoleLevel(body.optInt("roleLevel")) ;
            XDSdk.getInstance(activity).passSerInfo(activity, info, new ChooseSerCallBackListener() {
                @Override
                public void callback(int code) {
                    // Only code 14 is logged as success; no code reaches the game.
                    if (code == 14)
                        Log.i(TAG, "role info 14 ok") ;
                    else
                        Log.i(TAG, "role info " + code + " failed") ;
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "role info: " + e.getMessage()) ;
        }
    }

    /**
     * Posts the body with the app_id to a DrataLix URL, signed with the app_key of dratalix_config.
     */
    private void post(Activity activity, String url, JSONObject body, HttpTool.HttpCallBack callBack) throws JSONException
    {
        SqConfig config = SqConfig.instance(activity) ;
        // app_id is added before toString, so it is inside the text that is signed and sent.
        // Adding fields after that point would send values the signature does not cover.
        body.put("app_id", config.getString("app_id")) ;
        String json = body.toString() ;
        // The signature is md5 of the exact body text plus app_key, appended to the URL. For
        // example, with body text B the request goes to url + md5(B + app_key), and B is sent
        // unchanged as the body.
        HttpTool.getInstance().postJson(url + DesTool.md5(json + config.getString("app_key")), json, callBack) ;
    }

    /**
     * onResume and onPause only forward the activity's lifecycle events to the channel SDK.
     */
    public void onResume(Activity activity)
    {
        XDSdk.getInstance(activity).onResume() ;
    }

    public void onPause(Activity activity)
    {
        XDSdk.getInstance(activity).onPause() ;
    }
}
