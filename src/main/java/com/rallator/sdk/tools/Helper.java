/*
 * Shared UI and setup helpers for the SDK. Resource ids are looked up by name at runtime, so
 * layouts, views and drawables only need to exist under those names in the host package.
 * getPhoneDev and checkUpdate read and write the same preferences the rest of the code uses.
 * update and initSuccess finish initialisation by setting XDSdk.hasInit and calling the stored
 * init listener. The dialog and popup builders create their views in code and attach their own
 * listeners.
 */
package com.rallator.sdk.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.MetaConfig;
import com.rallator.sdk.fragment.LoginFrame;

import java.util.HashMap;
import java.util.List;

public class Helper {

    /**
     * getIdentifier returns 0 when the name is absent, so callers get 0 rather than an exception.
     */
    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout",
                context.getPackageName());
    }

    public static int getResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id",
                context.getPackageName());
    }

    public static int getResDraw(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    /**
     * 记录渠道配置、设备信息和屏幕方向
     */
    public static void getPhoneDev(Context context,
                                   SharedPreferences sharedPreferences, int orientation) {
        // All values go into one editor and are written together by the final commit.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("channel_ad_id", Tool.getConfigId(context, "channelAdId"));
        // Overwrites any stored app_key with the meta-config value, which DesTool.getAppKey then
        // prefers.
        editor.putString("app_key", MetaConfig.instance(context).getString("appKey"));
        // getRandomId commits a new id on its own, so putting it here stores the same value again.
        editor.putString("random_id", ApkInfo.getRandomId(context, sharedPreferences));
        editor.putString("imei", ApkInfo.getImei(context));
        editor.putString("mac", ApkInfo.getMac(context));
        editor.putString("brand", Build.BRAND);
        editor.putString("model", Build.MODEL);
        editor.putString("net_type", getNetType(context));
        editor.putString("os_version", Build.VERSION.RELEASE);
        editor.putString("game_version", ApkInfo.getGameVersion(context));
        // The key is spelled sreen, and Tool.setScreenOrientation reads the same spelling, so both
        // must change together.
        editor.putInt("sreen", orientation);
        editor.commit();
    }

    private static String getNetType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // Both no active network and one that is not connected report none.
            if (info == null || !info.isConnected()) {
                return "none";
            }
            return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        } catch (SecurityException e) {
            return "none";
        }
    }

    /**
     * 是否需要更新：服务器要求更新，且服务器版本号大于当前版本号
     */
    public static boolean checkUpdate(Context context,
                                      SharedPreferences sharedPreferences) {
        // If the package lookup fails, versionCode stays 0, so any positive server versionCode
        // counts as newer.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // With update 1, a stored versionCode of 12 and an installed 10, this returns true. With
        // update 0 it returns false whatever the versions.
        return sharedPreferences.getInt("update", 0) != 0
                && sharedPreferences.getInt("versionCode", 0) > versionCode;
    }

    /**
     * 更新弹窗：1 可选更新（任一选择后初始化成功），2 强制更新（初始化不完成）
     */
    public static void update(final Context context, final int update,
                              final SharedPreferences sharedPreferences) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("版本更新");
        builder.setMessage(sharedPreferences.getString("explain", ""));
        builder.setCancelable(false);
        // A null listener still adds the button. Its real click handler is attached after show,
        // because the default handler would dismiss the dialog.
        builder.setPositiveButton("立即更新", null);
        if (update == 1) {
            // Only optional updates get a second button. Because the dialog is also not
            // cancelable, a forced update leaves no way to close it.
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    initSuccess();
                }
            });
        }
        // getButton returns null until the dialog is shown, so the listener must be attached after
        // show.
        final AlertDialog dialog = builder.create();
        dialog.show();
        // 自行处理点击，强制更新时弹窗不关闭
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Runs on every click. With update 2 nothing else happens, so
                        // initialisation never completes from this dialog.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(sharedPreferences.getString("updateUrl", ""))));
                        if (update == 1) {
                            dialog.dismiss();
                            initSuccess();
                        }
                    }
                });
    }

    private static void initSuccess() {
        // hasInit is set before the callback, so code run from the callback already sees the SDK
        // as initialised. XDSdk.inListener must be set before this runs.
        XDSdk.hasInit = true;
        XDSdk.inListener.callback(1, "初始化成功");
    }

    public static Dialog loadingDialog(Context context, String msg) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        // Only outside touches are blocked; the back key can still cancel the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * 已保存账号的下拉列表：点击账号填入输入框，点击删除移除该账号
     */
    public static PopupWindow getAccountPopupWindow(final Activity activity,
                                                    final SharedPreferences sharedPreferences,
                                                    final EditText name, final EditText pwd,
                                                    final ImageButton more,
                                                    final List<HashMap<String, String>> list) {
        // Rows are added in list order, and a delete removes both the row view and the map.
        final LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The width copies the name field's current width, so the field must already be laid out
        // or the popup is 0 wide.
        final PopupWindow popupWindow = new PopupWindow(layout, name.getWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        for (final HashMap<String, String> map : list) {
            final LinearLayout row = new LinearLayout(activity);
            TextView account = new TextView(activity);
            account.setText(map.get("username"));
            account.setTextColor(Color.BLACK);
            account.setPadding(20, 20, 20, 20);
            row.addView(account, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button delete = new Button(activity);
            delete.setText("删除");
            row.addView(delete);
            layout.addView(row);

            account.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    name.setText(map.get("username"));
                    // Saved passwords are stored encrypted, and one that cannot be decrypted fills
                    // an empty password.
                    pwd.setText(AESHelper.decryptLocal(map.get("userpass")));
                    popupWindow.dismiss();
                }
            });
            delete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This is the caller's list, changed in place, so the caller sees the removal.
                    list.remove(map);
                    layout.removeView(row);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The whole remaining list is serialised again and replaces userlist.
                    editor.putString("userlist", Tool.userListToString(list));
                    // Fields and the stored name and password are cleared only when the deleted
                    // account is the one shown in the name field.
                    if (name.getText().toString().equals(map.get("username"))) {
                        name.setText("");
                        pwd.setText("");
                        editor.remove("name");
                        editor.remove("password");
                    }
                    editor.commit();
                    // The popup closes itself once the last account is deleted.
                    if (list.isEmpty()) {
                        popupWindow.dismiss();
                    }
                }
            });
        }
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Every dismissal, by row click, last delete or outside tap, resets the toggle
                // icon and sets LoginFrame.more to true.
                more.setImageResource(getResDraw(activity, "xdsy_more_press"));
                LoginFrame.more = true;
            }
        });
        return popupWindow;
    }

    /**
     * 用户协议弹窗
     */
    public static void createServiceDialog(Activity activity,
                                           SharedPreferences sharedPreferences) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        Button close = new Button(activity);
        close.setText("关闭");
        layout.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        WebView webView = new WebView(activity);
        // A plain WebViewClient keeps link navigation inside this view.
        webView.setWebViewClient(new WebViewClient());
        layout.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // A missing agreement_url loads the empty-string default.
        webView.loadUrl(sharedPreferences.getString("agreement_url", ""));
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(layout);
        dialog.show();
        // The full-screen size is set after show so it applies to the created window.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 打开QQ客服会话
     */
    public static void startQQ(Activity activity, String qq,
                               SharedPreferences sharedPreferences) {
        try {
            // The number is appended to the URI without encoding. If no installed app handles the
            // scheme, a toast is shown instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qq)));
        } catch (ActivityNotFoundException e) {
            // At 2500 ms ToastTool picks the long duration.
            ToastTool.showToast(activity, "请先安装QQ", 2500);
        }
    }

    public static void showTokenErro(Context context,
                                     SharedPreferences sharedPreferences) {
        InterTool.getInstance(context).showTokenErro(context, sharedPreferences);
    }

    /**
     * 摇一摇后震动并重新显示悬浮窗
     */
    public static void openShakeFloat(Context context,
                                      SharedPreferences sharedPreferences, Vibrator vibrator) {
        // Vibrates for 500 ms, which needs the VIBRATE permission.
        vibrator.vibrate(500);
        // The float view may be null. isShake is cleared in either case.
        if (XDSdk.mFloatView != null) {
            XDSdk.mFloatView.show();
        }
        XDSdk.isShake = false;
    }
}
