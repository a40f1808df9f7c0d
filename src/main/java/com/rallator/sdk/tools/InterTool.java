/*
 * Runs the SDK's server calls for init, float-window red-dot state, the device account list and
 * role/server reporting, and shows the exit and expired-login dialogs. Each task builds a
 * MyJSONObject from values cached in the xdsdk_info SharedPreferences and asks DesTool for a sign,
 * which is appended to the endpoint URL. It then posts the body through HttpTool, and the matching
 * ...Success method parses the reply, writes results back to the same preferences and reports to
 * listeners held on XDSdk. The singleton's public entry points swap in the caller's context first,
 * so each task uses the latest context.
 */
package com.rallator.sdk.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.bean.SerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterTool {
    public static InterTool instance = null;
    public Context context;
    /**
     * Static, so account entries outlive a single call, and getAccount appends to it without
     * clearing it first.
     */
    public static List<HashMap<String, String>> list = new ArrayList<>();
    public static List<HashMap<String, String>> slist = new ArrayList<>();
    /**
     * Holds the raw userlist preference as doGetAccountList last read it, or null when none was
     * stored.
     */
    public static String stringlist = null;
    public String pUrl, cUrl, eUrl;

    public SharedPreferences sharedPreferences;

    /**
     * The preferences are opened once here from the first context, even though later entry points
     * replace the context field.
     */
    InterTool(Context context) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("xdsdk_info",
                Context.MODE_PRIVATE);
    }

    /**
     * The context matters only on the first call, because later calls return the existing instance
     * and ignore their argument.
     */
    public static InterTool getInstance(Context context) {
        if (instance == null) {
            instance = new InterTool(context);
        }
        return instance;
    }

    public void doInit(Context context) {
        this.context = context;
        doInitTask();
    }

    /**
     * Sdk初始化任务
     */
    private void doInitTask() {
        try {
            MyJSONObject js = new MyJSONObject();
            // A stored value wins over the live lookup, but Java evaluates the default argument
            // first, so Tool.getConfigId and the ApkInfo calls here run on every init even when a
            // stored value exists.
            js.put("channel_ad_id",
                    sharedPreferences.getInt("channel_ad_id",
                            Tool.getConfigId(context, "channelAdId")));
            js.put("random_id",
                    sharedPreferences.getString("random_id",
                            ApkInfo.getRandomId(context, sharedPreferences)));
            js.put("imei", sharedPreferences.getString("imei",
                    ApkInfo.getImei(context)));
            js.put("mac", sharedPreferences.getString("mac",
                    ApkInfo.getMac(context)));
            js.put("brand", sharedPreferences.getString("brand", null));
            js.put("model", sharedPreferences.getString("model", null));
            js.put("net_type", sharedPreferences.getString("net_type", null));
            js.put("game_version", sharedPreferences.getString("game_version",
                    ApkInfo.getGameVersion(context)));
            // The SDK version is a fixed string, the same one used in the LogUtils tag.
            js.put("sdk_version", "3.3.0");
            js.put("os_version", sharedPreferences.getString("os_version", null));
            // The same js.toString() text is both signed and sent as the POST body.
            String sign = DesTool.getSign(context, js.toString(),
                    sharedPreferences);
            HttpTool.getInstance().postJson(StaticVariable.INIT_SDK + sign,
                    js.toString(), new HttpTool.HttpCallBack() {

                        @Override
                        public void onError(String meg) {
                            // Runs on the main thread through HttpTool's Handler, and a transport
                            // failure marks the SDK as not initialised and reports code 0.
                            XDSdk.hasInit = false;
                            XDSdk.inListener.callback(0, "获取数据失败！");
                        }

                        @Override
                        public void onSuccess(String data) {
                            getInitDataSuccess(data);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void getInitDataSuccess(String data) {
        LogUtils.i(22, "InitTask back>>>>>" + data);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            JSONObject js = new JSONObject(data);
            // errno 1 is the only success value; any other value reports code 0 with the server's
            // msg text.
            if (js.getInt("errno") == 1) {
                JSONObject jo = js.getJSONObject("data");
                editor.putInt("update", jo.getInt("update"));
                // update_version arrives as a string and is parsed to int, and a non-numeric value
                // throws NumberFormatException, which falls to the generic catch below.
                editor.putInt("versionCode",
                        Integer.parseInt(jo.getString("update_version")));
                editor.putString("updateUrl", jo.getString("update_url"));
                editor.putString("explain", jo.getString("update_notice"));
                editor.putString("tjUrl", jo.getString("recommend_game_url"));
                editor.putString("tel", jo.getString("tel"));
                editor.putString("qq", jo.getString("qq"));
                editor.putString("platform_qq",
                        jo.getString("platform_service_qq"));
                editor.putString("giftUrl", jo.getString("gift_url"));
                editor.putString("activityUrl", jo.getString("activity_url"));
                editor.putString("bbsUrl", jo.getString("bbs_url"));
                editor.putString("service_center_url",
                        jo.getString("service_center_url"));
                editor.putString("agreement_url", jo.getString("agreement_url"));
                editor.putString("message_center_url",
                        jo.getString("message_center_url"));
                editor.putString("last_message_url",
                        jo.getString("last_message_url"));
                // Committed before the update check, so the getInt("update") read below sees the
                // value just stored.
                editor.commit();
                XDSdk.isHideLogo = jo.getInt("hide_ltd") == 1;
                // While an update is pending, this method neither sets hasInit nor sends the
                // success callback.
                if (Helper.checkUpdate(context, sharedPreferences)) {
                    Helper.update(context, sharedPreferences.getInt("update", 0),
                            sharedPreferences);
                } else {
                    XDSdk.hasInit = true;
                    XDSdk.inListener.callback(1, "初始化成功");
                }
            } else {
                XDSdk.hasInit = false;
                XDSdk.inListener.callback(0, js.getString("msg"));
            }
        } catch (JSONException e) {
            // The commit in each catch saves whatever puts ran before the failure, so if tel is
            // missing, update, versionCode, updateUrl, explain and tjUrl are still stored.
            XDSdk.hasInit = false;
            editor.commit();
            XDSdk.inListener.callback(0, "未知错误1");
        } catch (Exception e) {
            XDSdk.hasInit = false;
            editor.commit();
            XDSdk.inListener.callback(0, "未知错误2");
        }
    }

    /**
     * 获取悬浮窗参数
     */
    public void getFloatParams(Context context) {
        LogUtils.i(21, "获取悬浮窗信息>>>>>>>");
        this.context = context;
        getFloatParamsTask();
    }

    private void getFloatParamsTask() {
        try {
            MyJSONObject js = new MyJSONObject();
            // An empty token is sent when none is stored.
            js.put("token", sharedPreferences.getString("token", ""));
            String sign = DesTool.getSign(context, js.toString(),
                    sharedPreferences);
            HttpTool.getInstance().postJson(StaticVariable.FLOAT_PARAMS + sign,
                    js.toString(), new HttpTool.HttpCallBack() {

                        @Override
                        public void onError(String meg) {
                            // After a transport failure the float view is shown anyway, with the
                            // red-dot flags left as they were.
                            XDSdk.getInstance(context).showFloatView();
                        }

                        @Override
                        public void onSuccess(String data) {
                            getFloatDataSuccess(data);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void getFloatDataSuccess(String data) {
        LogUtils.i(22, "FloatParamsTask back>>>>>" + data);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            JSONObject js = new JSONObject(data);
            if (js.getInt("errno") == 1) {
                JSONObject jo = js.getJSONObject("data");
                // Stored times are kept as strings and parsed back to int for comparison. For
                // example, stored "100" against recommand_time 120 sets isred to 1, and the stored
                // time then becomes "120", so a later identical reply changes nothing. This method
                // only ever writes 1 to a flag, so a flag once set stays set.
                if (Integer.parseInt(sharedPreferences.getString(
                        "recommend_update_time", "0")) < jo
                        .getInt("recommand_time")) {
                    editor.putInt("isred", 1);
                }
                if (Integer.parseInt(sharedPreferences.getString(
                        "ac_update_time", "0")) < jo.getInt("last_news")) {
                    editor.putInt("isred_ac", 1);
                }
                if (Integer.parseInt(sharedPreferences.getString(
                        "peck_update_time", "0")) < jo.getInt("last_gift")) {
                    editor.putInt("isred_peck", 1);
                }
                // Unlike the other checks, this one uses !=, so any change in last_message,
                // including a smaller value, raises the message flag.
                if (sharedPreferences.getInt("message_update_time", 0) != jo
                        .getInt("last_message"))
                    editor.putInt("isred_mes", 1);
                if (sharedPreferences.getInt("service_update_time", 0) < jo
                        .getInt("last_service_message"))
                    editor.putInt("isred_kf", 1);
                // All five times are stored only after the comparisons, so each comparison runs
                // against the values from the previous reply.
                editor.putInt("message_update_time", jo.getInt("last_message"));
                editor.putInt("service_update_time",
                        jo.getInt("last_service_message"));
                editor.putString("recommend_update_time",
                        String.valueOf(jo.getInt("recommand_time")));
                editor.putString("ac_update_time",
                        String.valueOf(jo.getInt("last_news")));
                editor.putString("peck_update_time",
                        String.valueOf(jo.getInt("last_gift")));
                editor.commit();
                // The float view is shown whether errno is 1 or another value, and also when the
                // JSON fails to parse.
                XDSdk.getInstance(context).showFloatView();
            } else {
                LogUtils.i(21,
                        "FloatParamsTask:" + js.getString("msg"));
                XDSdk.getInstance(context).showFloatView();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            XDSdk.getInstance(context).showFloatView();
        }
    }

    public void doGetAccountList(Context ctx) {

        // The server is asked only when no userlist preference exists, and once getAccount stores
        // one, later calls make no request.
        stringlist = sharedPreferences.getString("userlist", null);
        if (stringlist == null) {
            getAccountTask();
        }
    }

    /**
     * 获取终端记录的账号信息
     */
    private void getAccountTask() {
        try {
            MyJSONObject js = new MyJSONObject();
            js.put("channel_ad_id",
                    sharedPreferences.getInt("channel_ad_id",
                            Tool.getConfigId(context, "channelAdId")));
            js.put("random_id",
                    sharedPreferences.getString("random_id",
                            ApkInfo.getRandomId(context, sharedPreferences)));
            js.put("imei", sharedPreferences.getString("imei",
                    ApkInfo.getImei(context)));
            js.put("mac", sharedPreferences.getString("mac",
                    ApkInfo.getMac(context)));
            String sign = DesTool.getSign(context, js.toString(),
                    sharedPreferences);
            HttpTool.getInstance().postJson(
                    StaticVariable.GET_ACCOUNTS + sign, js.toString(),
                    new HttpTool.HttpCallBack() {
                        @Override
                        public void onError(String meg) {
                            // Failures are dropped, since the base onError does nothing.
                            super.onError(meg);
                        }

                        @Override
                        public void onSuccess(String data) {
                            getAccountDataSuccess(data);
                        }
                    });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void getAccountDataSuccess(String data) {
        LogUtils.i(22, "GetAccountTask back>>>>>>>" + data);
        try {
            JSONObject js = new JSONObject(data);
            if (js.getInt("errno") == 1) {
                JSONObject jo = js.getJSONObject("data");
                getAccount(jo.getJSONArray("accounts_list"));
            } else {
                LogUtils.w(22, "get accounts erro:"
                        + js.getString("msg"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each account name becomes a map with an empty userpass. The whole static list, including
     * entries from earlier calls, is serialised into userlist. Its first entry becomes the saved
     * name with an empty password, and an empty array with an empty list leaves name and password
     * unchanged.
     */
    private void getAccount(JSONArray jsonArray) throws JSONException {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int i = 0; i < jsonArray.length(); i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("username", jsonArray.getString(i));
            map.put("userpass", "");
            list.add(map);
        }
        editor.putString("userlist", Tool.userListToString(list));
        if (list.size() > 0) {
            editor.putString("name", list.get(0).get("username"));
            editor.putString("password", list.get(0).get("userpass"));
        }
        editor.commit();
    }

    /**
     * 显示退出弹窗
     */
    public void showExitDialog(final Context context) {
        this.context = context;
        // The dialog is shown before its window is faded, sized and given content, and the steps
        // below work on the window of the shown dialog.
        final Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        // 设置透明度为0.8
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.8f;
        window.setAttributes(lp);
        WindowManager m = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
        int w = d.getWidth();
        // The width depends on the stored orientation. When sreen equals
        // CertificateActivity.SCREEN_LAND the dialog takes 5/6 of the screen width, otherwise
        // 7/15, which for a 1080-pixel width is 900 or 504.
        if (sharedPreferences.getInt("sreen", 4) == CertificateActivity.SCREEN_LAND)
            dialog.getWindow().setLayout((w * 5) / 6,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        else
            dialog.getWindow().setLayout((w * 7) / 15,
                    LinearLayout.LayoutParams.WRAP_CONTENT); // 设置窗口的大小
        // Only the back key can cancel it, not a touch outside, and a cancel reports code 7
        // through the listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(Helper.getLayoutId(context, "xdsy_dialog_exit"));
        // 顶部
        LinearLayout top_view = (LinearLayout) dialog.findViewById(Helper
                .getResId(context, "xdsy_common_exit_top_view"));
        ImageView top_logo = (ImageView) top_view.findViewById(Helper.getResId(
                context, "xdsy_top_logo"));
        TextView top_view_txt = (TextView) top_view.findViewById(Helper
                .getResId(context, "xdsy_top_name"));
        // 中间
        Button exit = (Button) dialog.findViewById(Helper.getResId(context,
                "xdsy_exit_exit"));
        Button continueButton = (Button) dialog.findViewById(Helper.getResId(context,
                "xdsy_exit_continue"));
        RelativeLayout to_recomand = (RelativeLayout) dialog.findViewById(Helper
                .getResId(context, "xdsy_exit_recommand"));
        RelativeLayout e_gift = (RelativeLayout) dialog.findViewById(Helper
                .getResId(context, "xdsy_exit_gift"));
        // When the init reply asked to hide the logo, the header shows a text title instead.
        if (XDSdk.isHideLogo) {
            top_logo.setVisibility(View.GONE);
            top_view_txt.setVisibility(View.VISIBLE);
            top_view_txt.setText("退出游戏");
        }
        // 按键监听
        e_gift.setClickable(true);
        to_recomand.setClickable(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                XDSdk.exitListener.callback(7, "continue game");
            }
        });
        e_gift.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The gift entry needs a logged-in user; otherwise a toast is shown and the dialog
                // stays open.
                if (!XDSdk.isLogin) {
                    ToastTool.showToast(context, "请先登录帐号！", 2500);
                    return;
                }
                InfoActivity.show(context, 3);
                XDSdk.exitListener.callback(7, "continue game");
                dialog.dismiss();
            }
        });
        to_recomand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InfoActivity.show(context, 6);
                XDSdk.exitListener.callback(7, "continue game");
                dialog.dismiss();
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // exitGame reports code 6 before the dialog is dismissed.
                exitGame(context);
                dialog.dismiss();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                XDSdk.exitListener.callback(7, "continue game");
                dialog.dismiss();
            }
        });

    }

    /**
     * Clears the SDK data, pauses the SDK and closes the float view, and only then tells the game
     * to exit with code 6.
     */
    private void exitGame(Context context) {
        Tool.resetData();
        XDSdk.getInstance(context).onPause();
        XDSdk.getInstance(context).closeFloatView();
        XDSdk.exitListener.callback(6, "exit game");
    }

    /**
     * The role and server data are committed first because doPassTask reads them back from the
     * preferences, not from info.
     */
    public void passSer(SerInfo info) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("roleId", info.getRoleId());
        edit.putInt("serverId", info.getServerId());
        edit.putString("serverName", info.getServerName());
        edit.putString("gameRole", info.getGameRole());
        edit.putInt("roleLevel", info.getRoleLevel());
        edit.commit();
        doPassTask();
    }

    /**
     * 上传角色及服务器信息
     */
    private void doPassTask() {
        try {
            MyJSONObject js = new MyJSONObject();
            js.put("token", sharedPreferences.getString("token", ""));
            js.put("role_id", sharedPreferences.getString("roleId", ""));
            js.put("role_name", sharedPreferences.getString("gameRole", ""));
            // When nothing is stored, the defaults are level 1 and server id 1, with the id sent
            // as the string "1".
            js.put("role_level", sharedPreferences.getInt("roleLevel", 1));
            js.put("server_id",
                    String.valueOf(sharedPreferences.getInt("serverId", 1)));
            js.put("server_name", sharedPreferences.getString("serverName", ""));
            String sign = DesTool.getSign(context, js.toString(),
                    sharedPreferences);
            HttpTool.getInstance().postJson(StaticVariable.PASS_SER + sign,
                    js.toString(), new HttpTool.HttpCallBack() {

                        @Override
                        public void onError(String meg) {
                            // A transport failure reports the same code 15 as a rejected reply.
                            XDSdk.serListener.callback(15);
                        }

                        @Override
                        public void onSuccess(String data) {
                            getPassDataSuccess(data);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * errno 1 reports 14, errno 2 reports 15 and also opens the expired-login dialog, and any
     * other value or an unparseable reply reports 15.
     */
    protected void getPassDataSuccess(String data) {
        LogUtils.i(22, "上传游戏信息back>>>>>>>>>>" + data);
        try {
            JSONObject jobj = new JSONObject(data);
            if (jobj.getInt("errno") == 1) {
                XDSdk.serListener.callback(14);
            } else if (jobj.getInt("errno") == 2) {
                XDSdk.serListener.callback(15);
                showTokenErro(context, sharedPreferences);
            } else {
                XDSdk.serListener.callback(15);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            XDSdk.serListener.callback(15);
        }
    }

    // 登录凭证过期时，提示重新登录弹窗
    public void showTokenErro(final Context context,
                               SharedPreferences sharedPreferences) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so the re-login button is the only way out.
        builder.setCancelable(false);
        builder.setTitle("提示");
        builder.setMessage("登录凭证已过期，请重新登录游戏！");
        builder.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The data is reset before onLogout is called, and then the SDK is paused and the
                // float view closed.
                Tool.resetData();
                dialog.dismiss();
                XDSdk.userListener.onLogout();
                XDSdk.getInstance(context).onPause();
                XDSdk.getInstance(context).closeFloatView();
            }
        });
        builder.create().show();
    }
}
