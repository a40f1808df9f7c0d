/*
 * Checks the floating icon and user centre after a real login as player1: red dots, web pages
 * opened with signed URLs, hiding by long press and showing again by shake, password change, phone
 * binding and the expired-token relogin. loggedIn gives every test a fresh server whose five news
 * counters are set, then logs in and keeps the game activity for pause, resume and system
 * services. centre() opens InfoActivity from the float, and each following step taps a view and
 * reads the result back from toasts, preferences, the WebView's last URL or what Lua received.
 * overHttps then checks that the server recorded nothing in cleartext.
 */
package com.sq.sdk.test;

import static com.sq.sdk.test.TestSupport.click;
import static com.sq.sdk.test.TestSupport.lua;
import static com.sq.sdk.test.TestSupport.text;
import static com.sq.sdk.test.TestSupport.toast;
import static com.sq.sdk.test.TestSupport.type;
import static com.sq.sdk.test.TestSupport.view;
import static com.sq.sdk.test.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * KEY is the app key that init stores and that sign() appends before hashing.
     */
    static final String PHONE = "13800138000", WEB = "http://api.sdk.example/web/", KEY = "xdsy-test-app-key";
    SdkServer server;
    Activity game;

    @Before
    public void loggedIn() throws Exception {
        server = TestSupport.freshServer();
        // With all five counters set to the same nonzero value, the float and all five centre
        // entries show a red dot.
        server.recommandTime = server.lastNews = server.lastGift = server.lastMessage = server.lastServiceMessage = 5;
        // Handle 1; game is the AppActivity that is paused, resumed and asked for the vibrator and
        // the sensor manager.
        game = TestSupport.login(server, 1, "player1", "abc123");
    }

    @After
    public void overHttps() {
        assertEquals("[]", server.cleartext.toString());
    }

    @Test
    public void floatShowsDotsAndOpensCentrePagesWithSignedUrls() throws Exception {
        View f = XDSdk.mFloatView;
        assertTrue(f.isAttachedToWindow());
        assertEquals(View.VISIBLE, f.getVisibility());
        assertEquals(View.VISIBLE, v(f, "xdsy_float_red").getVisibility());
        InfoActivity c = centre();
        assertEquals("帐号：player1", text(c, "xdsy_account_name"));
        String[] reds = {"gift", "activity", "recommend", "message", "service"};
        for (String r : reds) assertEquals(r, View.VISIBLE, view(c, "xdsy_account_" + r + "_red").getVisibility());
        click(c, "xdsy_account_gift");
        String token = prefs().getString("token", "");
        // Gift pages include server_id, so the signed text is
        // {"channel_ad_id":"1001","server_id":"0","token":"<token>"} followed by KEY.
        assertEquals(WEB + "gift_url?sign=" + sign("\"server_id\":\"0\",", token) + "&channel_ad_id=1001&server_id=0&token="
                + token, url(c));
        click(c, "xdsy_web_back");
        assertTrue(c.isFinishing());
        c = centre();
        // Visiting the gift page clears only its own dot; the other four stay visible.
        assertEquals(View.GONE, view(c, "xdsy_account_gift_red").getVisibility());
        for (int i = 1; i < reds.length; i++) assertEquals(View.VISIBLE, view(c, "xdsy_account_" + reds[i] + "_red").getVisibility());
        click(c, "xdsy_account_activity");
        // The default of 1 makes a missing key fail; opening the page stores 0.
        assertEquals(0, prefs().getInt("isred_ac", 1));
        // The activity page has no server_id, so it is left out of both the signed text and the
        // query.
        assertEquals(WEB + "activity_url?sign=" + sign("", token) + "&channel_ad_id=1001&token=" + token, url(c));
    }

    @Test
    public void pauseResumeLongPressAndShake() throws Exception {
        View f = XDSdk.mFloatView;
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
        assertEquals(View.GONE, f.getVisibility());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(game);
        assertEquals(View.VISIBLE, f.getVisibility());
        // The long press is consumed, hides the float and turns shake mode on.
        assertTrue(v(f, "xdsy_float_icon").performLongClick());
        assertEquals(View.GONE, f.getVisibility());
        assertTrue(XDSdk.isShake);
        assertEquals("悬浮窗已隐藏，摇一摇可重新显示", ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE);
        // 9.8 on x neither shows the float nor vibrates; 18 vibrates for 500 ms, shows it and
        // turns shake mode off.
        shake(9.8f);
        assertEquals(View.GONE, f.getVisibility());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        shake(18f);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertEquals(View.VISIBLE, f.getVisibility());
        assertFalse(XDSdk.isShake);
    }

    @Test
    public void changePasswordThenLoginWithNewOne() throws Exception {
        prefs().edit().remove("userlist").commit();  // as when the account was removed from the login screen's list
        InfoActivity c = centre();
        click(c, "xdsy_account_changepass");
        assertEquals("当前帐号:player1", text(c, "xdsy_changepass_name"));
        type(c, "xdsy_changepass_curpass", "wrong1");
        type(c, "xdsy_changepass_newpass", "new456");
        click(c, "xdsy_changepass_submit");
        // Each wrong case is turned down with a toast; the accepted change is seen when the
        // current-password field is cleared.
        toast("当前密码错误！");
        type(c, "xdsy_changepass_curpass", "abc123");
        type(c, "xdsy_changepass_newpass", "abc123");
        click(c, "xdsy_changepass_submit");
        toast("新旧密码不能相同！");
        type(c, "xdsy_changepass_newpass", "new456");
        click(c, "xdsy_changepass_submit");
        waitFor(() -> text(c, "xdsy_changepass_curpass").isEmpty());
        // The account goes back into the login list, while no stored preference holds the text of
        // the new password.
        assertTrue(prefs().getString("userlist", "").contains("player1"));
        assertFalse(prefs().getAll().toString().contains("new456"));
        // A null server adds no account, so this login succeeds only if the server took the new
        // password.
        TestSupport.login(null, 2, "player1", "new456");
    }

    @Test
    public void bindAndUnbindPhoneWithSmsCode() throws Exception {
        InfoActivity c = centre();
        assertEquals("绑定手机：未绑定", text(c, "xdsy_account_phone"));
        click(c, "xdsy_account_bindphone");
        // The default of -1 tells a missing key apart from the 0 stored when binding is opened
        // from the centre.
        assertEquals(0, prefs().getInt("bind_from", -1));
        type(c, "xdsy_bindphone_phone", PHONE);
        click(c, "xdsy_bindphone_getcode");
        toast("验证码已发送，请注意查收！");
        type(c, "xdsy_bindphone_code", "000000");
        click(c, "xdsy_bindphone_submit");
        toast("验证码错误");
        // The right code is read back from the server for this phone.
        type(c, "xdsy_bindphone_code", server.lastSmsCode(PHONE));
        click(c, "xdsy_bindphone_submit");
        toast("绑定手机成功!");
        assertTrue(c.isFinishing());
        // Binding finishes this centre; the next started one shows the number masked as
        // 138****8000, keeping the first three and last four digits.
        c = TestSupport.startNext();
        assertEquals("绑定手机：138****8000", text(c, "xdsy_account_phone"));
        click(c, "xdsy_account_unbindphone");
        assertEquals("已绑定手机：138****8000", text(c, "xdsy_unbindphone_num"));
        click(c, "xdsy_unbindphone_getcode");
        toast("验证码已发送，请注意查收！");
        type(c, "xdsy_unbindphone_code", "000000");
        click(c, "xdsy_unbindphone_submit");
        toast("验证码错误");
        type(c, "xdsy_unbindphone_code", server.lastSmsCode(PHONE));
        click(c, "xdsy_unbindphone_submit");
        toast("手机解绑成功!");
        c = TestSupport.startNext();
        assertEquals("绑定手机：未绑定", text(c, "xdsy_account_phone"));
    }

    @Test
    public void expiredTokenAsksReloginAndSwitchesAccount() throws Exception {
        View f = XDSdk.mFloatView;
        InfoActivity c = centre();
        click(c, "xdsy_account_bindphone");
        type(c, "xdsy_bindphone_phone", PHONE);
        // Expiring the token just before the code request makes that request the one that fails
        // and raises the relogin alert.
        server.expireTokens();
        click(c, "xdsy_bindphone_getcode");
        waitFor(() -> "登录凭证已过期，请重新登录游戏！".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !f.isAttachedToWindow());
        // Confirming detaches the float and tells Lua to switch accounts with an empty value.
        assertEquals("global:floatSwitchAccount:", lua());
        assertFalse(XDSdk.isLogin);
        assertNull(XDSdk.mFloatView);
    }

    private InfoActivity centre() throws Exception {
        // Tapping the float icon asks for InfoActivity; startNext first destroys any finished
        // centre.
        v(XDSdk.mFloatView, "xdsy_float_icon").performClick();
        return TestSupport.startNext();
    }

    private void shake(float x) {
        SensorManager sm = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        // One accelerometer reading with all its force on x.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setValues(new float[] {x, 0, 0})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).build());
    }

    private static String sign(String serverId, String token) {
        // The signature is the MD5 of the JSON text with KEY appended.
        return DesTool.md5("{\"channel_ad_id\":\"1001\"," + serverId + "\"token\":\"" + token + "\"}" + KEY);
    }

    private static String url(Activity a) {
        return shadowOf((WebView) view(a, "xdsy_web_webview")).getLastLoadedUrl();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
    }

    private static View v(View root, String name) {
        // Looks up inside any view tree, which the float needs because it is not the content of an
        // activity.
        return root.findViewById(Helper.getResId(root.getContext(), name));
    }
}
