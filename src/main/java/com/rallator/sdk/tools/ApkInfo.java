/*
 * Gathers device and app details for other code to store: a random id kept in the given
 * preferences, the IMEI, the Wi-Fi MAC and the app's version name. The IMEI and MAC readers return
 * an empty string instead of null or an exception.
 */
package com.rallator.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class ApkInfo {

    /**
     * 终端随机标识：已存储的random_id，没有则生成UUID并存储
     */
    public static String getRandomId(Context context,
                                     SharedPreferences sharedPreferences) {
        // The null default separates a missing id from a stored one. Only a missing key creates a
        // new UUID, so later calls return the same id.
        String randomId = sharedPreferences.getString("random_id", null);
        if (randomId == null) {
            randomId = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("random_id", randomId).commit();
        }
        return randomId;
    }

    /**
     * 获取IMEI，无权限或失败时返回空字符串
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 获取MAC地址，无权限或失败时返回空字符串
     */
    public static String getMac(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            String mac = wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getGameVersion(Context context) {
        try {
            // Returns versionName as the manifest gives it; an unknown package gives an empty
            // string.
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
