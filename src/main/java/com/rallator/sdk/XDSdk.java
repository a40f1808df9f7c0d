/*
 * Static facade that game code drives. initSdk stores the init listener, resets data, obtains the
 * sensor and vibrator services, and triggers InterTool's init and account-list requests. login,
 * pay, logout, passSerInfo and exitSDK then check the static flags hasInit, isLogin and the two
 * locks before launching LoginActivity or CertificateActivity or calling back. The host activity
 * must forward onResume, onPause and onDestory. They show or hide the floating view and register
 * or unregister the shake sensor.
 */
package com.rallator.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;

import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.activity.LoginActivity;
import com.rallator.sdk.bean.PaymentInfo;
import com.rallator.sdk.bean.SerInfo;
import com.rallator.sdk.inter.ChooseSerCallBackListener;
import com.rallator.sdk.inter.ExitCallBackListener;
import com.rallator.sdk.inter.InitCallBackListener;
import com.rallator.sdk.inter.PayCallBackListener;
import com.rallator.sdk.inter.UserCallBackListener;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.InterTool;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.Tool;
import com.rallator.sdk.view.FloatView;

public class XDSdk {

    public static XDSdk instance;
    public Context context;
    private SensorManager sensorManager;
    private Vibrator vibrator;
    public SharedPreferences sharedPreferences;
    public static InitCallBackListener inListener;
    public static UserCallBackListener userListener;
    public static PayCallBackListener payListener;
    public static ChooseSerCallBackListener serListener;
    public static ExitCallBackListener exitListener;
    public static boolean hasInit; //判断是否调用过初始化函数（登陆等函数时调用前必须先初始化）
    public static boolean isHideLogo; //判断是否隐藏欢迎页
    public static boolean isShake; //判断是否开启摇一摇
    public static boolean isLogin; //判断是否已经登陆
    public static boolean isLoginLock; //登陆锁定
    public static boolean isPayLock; //支付锁定
    public static FloatView mFloatView;
    /**
     * SharedPreferences "xdsdk_info" is bound to the Context given when the singleton is first
     * created.
     */
    XDSdk(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences(
                "xdsdk_info", Context.MODE_PRIVATE);
    }

    /**
     * 单例获取当前XDSdk实例
     * @param context
     * @return
     */
    public static XDSdk getInstance(Context context) {
        // Later calls ignore their context argument; only the instance methods overwrite
        // this.context.
        if (instance == null) {
            instance = new XDSdk(context);
        }
        return instance;
    }

    /**
     * 初始化sdk
     * @param context
     * @param orientation
     * @param listener
     */
    public void initSdk(Context context, int orientation,final InitCallBackListener listener) {
        LogUtils.i(21, "初始化>>>>>>");
        this.context = context;
        inListener = listener;
        // Cleared on every init. This class never sets hasInit or isLogin to true, so login, pay,
        // passSerInfo and exitSDK treat the SDK as uninitialized until those flags are set.
        hasInit = false;
        Tool.resetData();
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        /**
         * 初始化APP在此处
         */

        Helper.getPhoneDev(context,sharedPreferences, orientation);
        // Issues the init request first, then the account-list request.
        InterTool.getInstance(context).doInit(context);
        InterTool.getInstance(context).doGetAccountList(context);

        // The logged defaults, -1 and an empty string, appear when the keys are absent from
        // preferences.
        LogUtils.i(21, "channel_ad_id="+sharedPreferences.getInt("channel_ad_id", -1));
        LogUtils.i(22, "app_key="+sharedPreferences.getString("app_key", ""));
    }

    public void setUserListener(Context context,UserCallBackListener listener){
        LogUtils.i(21, "设置用户监听器>>>>>>");
        this.context = context;
        userListener = listener;
    }
    
    /**
     * 调起登陆
     * @param context
     */
    public void login(Context context) {
        LogUtils.i(21, "调起登录>>>>>>");
        this.context = context;
        // Without init, the failure reaches the caller only if a user listener was already set;
        // otherwise it is just logged.
        if (!hasInit) {
            LogUtils.w(21, "请先初始化sdk>>>>>>");
            if (userListener != null) {
                userListener.onLoginFailed("请先初始化sdk");
            }
            return;
        }
        if (userListener == null) {
            // no listener to report the failure to
            LogUtils.w(21, "请先设置用户监听器>>>>>>");
            return;
        }

        // Logging in again while logged in first clears the session data and the floating view.
        if (isLogin) {
            Tool.resetData();
            closeFloatView();
        }

        // The lock stops a second LoginActivity from opening; this class never clears it.
        if (!isLoginLock) {
            closeFloatView();
            Intent intent = new Intent();
            intent.setClass(context, LoginActivity.class);
            context.startActivity(intent);
            isLoginLock = true;
        }
    }

    /**
     * 调起登出
     * @param context
     */
    public void logout(Context context) {
        LogUtils.i(21, "调起登出>>>>>>");
        this.context = context;
        // If any check fails, the method returns with only a warning, and the listener is not
        // called.
        if (!hasInit || userListener == null || !isLogin) {
            LogUtils.w(21, "请先登录帐号>>>>>>");
            return;
        }
        // Data is cleared before onLogout is called, so the listener already sees a reset state.
        Tool.resetData();
        userListener.onLogout();
        closeFloatView();
    }

    /**
     * 调起支付
     * @param context
     * @param paymentInfo
     * @param listener
     */
    public void pay(Context context, PaymentInfo paymentInfo,
            PayCallBackListener listener) {
        LogUtils.i(21, "调起支付>>>>>>");
        // paymentInfo.toString() runs before any check, so a null paymentInfo throws
        // NullPointerException.
        LogUtils.i(22, "支付信息>>>>>>" + paymentInfo.toString());
        // The listener is stored even when the request is then refused; refused calls never invoke
        // it.
        payListener = listener;
        this.context = context;
        if (!hasInit || !isLogin || isPayLock) {
            return;
        }
        // The lock is set before the activity starts, so later pay calls return silently; this
        // class never clears it.
        isPayLock = true;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // cer_from set to FROM_PAY tells CertificateActivity it was opened for a payment, with the
        // order in payment_info.
        bundle.putInt("cer_from", CertificateActivity.FROM_PAY);
        bundle.putSerializable("payment_info", paymentInfo);
        intent.putExtras(bundle);
        intent.setClass(context, CertificateActivity.class);
        context.startActivity(intent);
    }

    /**
     * 显示悬浮窗 
     */
    public void showFloatView(){
        LogUtils.i(21, "显示悬浮窗>>>>>>>>>");
        // Uses whichever context was stored last by initSdk, login, pay, logout, exitSDK or
        // setUserListener.
        mFloatView = new FloatView(context);
        mFloatView.show();
    }
    
    /**
     * 销毁悬浮窗
     */
    public void closeFloatView(){
        LogUtils.i(21, "销毁悬浮窗>>>>>>>>>");
        if(mFloatView != null){
            mFloatView.destroy();
        }
        // Nulling the field stops onResume from showing a destroyed view again.
        mFloatView = null;
    }
    
    /**
     * 生命周期函数onResume
     */
    public void onResume() {
        LogUtils.i(21, "生命周期onResume>>>>>>>>>");
        if(mFloatView != null){
            mFloatView.show();
        }
        // sensorManager is null until initSdk runs, so shake detection starts only after init.
        if (sensorManager != null) {

            sensorManager.registerListener(
                    sensorEventListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * 生命周期函数   onPause
     */
    public void onPause() {
        LogUtils.i(21, "生命周期onPause>>>>>>>>>");
        if(mFloatView != null){
            mFloatView.hide();
        }
        if (sensorManager != null) {
            // Unregistering stops shake detection while the host activity is paused.
            sensorManager.unregisterListener(sensorEventListener);
        }
    }

    /**
     * 生命周期函数  onDestory
     */
    public void onDestory() {
        LogUtils.i(21, "生命周期onDestory>>>>>>>>>");
        Tool.resetData();
        closeFloatView();
    }

    /**
     * 游戏信息上传
     * @param context
     * @param serInfo
     * @param listener
     */
    public void passSerInfo(Context context ,SerInfo serInfo,final ChooseSerCallBackListener listener){
        LogUtils.i(21, "上传游戏信息>>>>>>" + serInfo.toString());
        // The listener is stored regardless, but the upload happens only after init.
        serListener = listener;
        if(hasInit){
            InterTool.getInstance(context).passSer(serInfo);
        }
    }
    
    /**
     * 退出对话框
     * @param context
     * @param listener
     */
    public void exitSDK(Context context, ExitCallBackListener listener) {
        LogUtils.i(21, "调用退出对话框>>>>>>");
        this.context = context;
        exitListener= listener;
        if(hasInit){
            InterTool.getInstance(context).showExitDialog(context);
        }else{
            closeFloatView();
            exitListener.callback(6, "exit game");
        }
       
    }

    /**
     * 摇一摇事件
     */
    private SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Accelerometer values are in m/s² and include gravity, so a phone at rest reads about
            // 9.8 on one axis, below 17. A shake reading x = -18.2 exceeds it because the absolute
            // value is compared. Every reading over the threshold triggers the call again.
            int shakeThreshold = 17;
            float[] values = event.values;
            float x = values[0];
            float y = values[1];
            float z = values[2];
            if (Math.abs(x) > shakeThreshold || Math.abs(y) > shakeThreshold
                    || Math.abs(z) > shakeThreshold) {
                // Shake handling also requires isShake; otherwise readings are ignored.
                if (isShake) {
                    Helper.openShakeFloat(context, sharedPreferences, vibrator);
                }
            }
        }
    };

}
