/*
 * Holds mixed helpers: reading meta-config ints, clearing session flags, turning the saved account
 * list into a JSON array string and back, screen width and orientation, screenshots, URL encoding
 * and string masking. userListToString and stringToUserList form a pair, and their formats must
 * stay in step.
 */
package com.rallator.sdk.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.bean.MetaConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tool {

    /**
     * 读取渠道配置（META-INF/package_config）中的整数值
     */
    public static int getConfigId(Context context, String key) {
        return MetaConfig.instance(context).getInt(key);
    }

    /**
     * 清除会话状态（登录、摇一摇）
     */
    public static void resetData() {
        // Only these two static flags are cleared; stored preferences stay as they are.
        XDSdk.isLogin = false;
        XDSdk.isShake = false;
    }

    /**
     * 账号列表转为JSON数组字符串
     */
    public static String userListToString(List<HashMap<String, String>> list) {
        JSONArray array = new JSONArray();
        for (HashMap<String, String> map : list) {
            // Each map becomes one JSON object, and array order follows the list.
            array.put(new JSONObject(map));
        }
        return array.toString();
    }

    /**
     * JSON数组字符串转为账号列表（保持顺序）
     */
    public static List<HashMap<String, String>> stringToUserList(String string) {
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        try {
            // On malformed input, parsing stops and the error is printed. Entries read before the
            // error stay in the list, and a string that is not an array gives an empty list.
            JSONArray array = new JSONArray(string);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jo = array.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                Iterator<String> keys = jo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns non-string values into text, so numbers come back as
                    // strings.
                    map.put(key, jo.getString(key));
                }
                list.add(map);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * 按初始化时记录的方向设置界面方向：5 横屏，其他竖屏
     */
    public static void setScreenOrientation(Activity activity,
                                            SharedPreferences sharedPreferences) {
        // A missing sreen key reads as 4, which differs from SCREEN_LAND and so gives portrait.
        if (sharedPreferences.getInt("sreen", 4) == CertificateActivity.SCREEN_LAND) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * 截取当前界面并保存为PNG（注册成功后保存帐号密码截图）
     */
    public static void GetandSaveCurrentImage(Activity activity) {
        try {
            View decor = activity.getWindow().getDecorView();
            // The decor view must already be laid out. A width or height of 0 makes createBitmap
            // throw, and the catch logs it.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(),
                    decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // Uses the app's external pictures directory, or internal files when that is
            // unavailable.
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                dir = activity.getFilesDir();
            }
            dir.mkdirs();
            File file = new File(dir, "xdsy_account_"
                    + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            LogUtils.i(21, "截图已保存>>>>" + file.getPath());
        } catch (Exception e) {
            LogUtils.e(21, "截图保存失败>>>>" + e);
        }
    }

    public static String doEncode(String string) {
        try {
            // UTF-8 is a required charset in Java, so the fallback of returning the raw string is
            // not reached.
            return URLEncoder.encode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return string;
        }
    }

    /**
     * 将中间的n个字符替换为*，如手机号 138****5678
     */
    public static String replaceString(String string, int n) {
        // Null, or a string shorter than n, is returned unchanged.
        if (string == null || string.length() < n) {
            return string;
        }
        // Centres the mask: 11 characters with n 4 gives start 3, keeping 3 leading and 4 trailing
        // characters. When the kept count is odd, the extra character stays at the end.
        int start = (string.length() - n) / 2;
        StringBuilder sb = new StringBuilder(string.substring(0, start));
        for (int i = 0; i < n; i++) {
            sb.append('*');
        }
        sb.append(string.substring(start + n));
        return sb.toString();
    }
}
