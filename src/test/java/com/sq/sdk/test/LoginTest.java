package com.sq.sdk.test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.game.platform.PlatformShouqu;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.tools.Helper;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String OK = "success\\|10001\\|\\d+\\|[0-9a-f]{32}";  // alice's login
    private static final String NAME = "xdsy_login_account", PASS = "xdsy_login_pass";
    private SdkServer server;
    private AppActivity game;
    private ActivityController<? extends Activity> cur;
    private Activity a;

    private void start() throws Exception {
        server = TestSupport.freshServer();
        server.addAccount("alice", "pass123", "13800000000");
        server.addAccount("bob", "pass456", null);
        game = TestSupport.launch();
        inited();
    }

    private void inited() throws Exception {
        TestSupport.waitFor(() -> XDSdk.hasInit && prefs().contains("userlist"));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("xdsdk_info", 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finished screen is destroyed, as Android does soon after finish(). */
    private void close() {
        if (cur != null && cur.get().isFinishing()) {
            cur.pause().stop().destroy();
            cur = null;
        }
    }

    private Activity next() throws Exception {
        close();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        cur = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
        idle();
        return a = cur.get();
    }

    private Activity openLogin(int h) throws Exception {
        close();
        PlatformShouqu.login(h);
        idle();
        return next();
    }

    private void lua(int h, String value) throws Exception {
        TestSupport.waitFor(() -> String.valueOf(TestSupport.lua()).matches("func:" + h + ":" + value));
        close();
    }

    private View v(String id) {
        return a.findViewById(Helper.getResId(a, id));
    }

    private void click(String id) {
        ShadowToast.reset();  // so each check waits for a new toast
        v(id).performClick();
        idle();
    }

    private void type(String id, String s) {
        ((TextView) v(id)).setText(s);
    }

    private String text(String id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void login(String name, String pw) {
        type(NAME, name);
        type(PASS, pw);
        click("xdsy_login_login");
    }

    private static void toast(String s) throws Exception {
        TestSupport.waitFor(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The saved-account drop-down's rows: {name text, delete button}. */
    private ViewGroup dropDown() {
        click("xdsy_login_account_more");
        return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View cell(ViewGroup rows, int row, int col) {
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(col);
    }

    @Test
    public void loginChecksFormsShowsServerMessageAndAnswersLua() throws Exception {
        start();
        openLogin(7);
        for (String name : new String[] {"ab", "al!ce", "abcdefghij123456789"}) {
            login(name, "pass123");
            toast("用户名格式错误,正确格式:3-18位字母数字或下划线！");
        }
        for (String pw : new String[] {"12345", "pass_12"}) {
            login("alice", pw);
            toast("密码格式错误,正确格式：6-20位字母数字！");
        }
        assertNull("no request (no loading dialog)", ShadowDialog.getLatestDialog());
        login("alice", "wrong99");
        toast("密码错误");
        a.onBackPressed();
        close();
        assertEquals("func:7:LoginFail", TestSupport.lua());
        openLogin(8);  // leaving freed the login lock
        login("alice", "pass123");
        lua(8, OK);
        TestSupport.waitFor(() -> XDSdk.mFloatView != null);
        assertTrue(XDSdk.isLogin);
    }

    @Test
    public void savedAccountsRememberPickRemoveAndDeviceAccounts() throws Exception {
        start();
        openLogin(1);
        assertEquals(View.INVISIBLE, v("xdsy_login_account_more").getVisibility());
        login("alice", "pass123");
        lua(1, OK);
        openLogin(2);
        login("bob", "pass456");
        lua(2, "success.*");
        openLogin(3);
        assertEquals("bob", text(NAME));
        assertEquals("pass456", text(PASS));
        ViewGroup rows = dropDown();
        assertEquals("bob", ((TextView) cell(rows, 0, 0)).getText().toString());
        cell(rows, 1, 0).performClick();
        assertEquals("alice", text(NAME));
        assertEquals("pass123", text(PASS));
        rows = dropDown();
        cell(rows, 1, 1).performClick();  // remove alice, the one shown
        assertEquals(1, rows.getChildCount());
        assertEquals("", text(NAME) + text(PASS));
        assertFalse(prefs().getString("userlist", "").contains("alice"));
        click("xdsy_login_remember");
        assertFalse(prefs().getBoolean("remember", true));
        login("bob", "pass456");
        lua(3, "success.*");
        openLogin(4);
        assertEquals("bob", text(NAME));
        assertEquals("", text(PASS));
        a.onBackPressed();
        close();
        // none stored: the accounts this device used, newest first
        prefs().edit().remove("userlist").remove("name").remove("password").commit();
        PlatformShouqu.initPlatform(game);
        inited();
        openLogin(5);
        assertEquals("bob", text(NAME));
        rows = dropDown();
        assertEquals(2, rows.getChildCount());
        assertEquals("alice", ((TextView) cell(rows, 1, 0)).getText().toString());
    }

    @Test
    public void registerNeedsAgreementQuickFillsAndLogsIn() throws Exception {
        start();
        openLogin(6);
        click("xdsy_login_regist");
        click("xdsy_regist_fast");
        TestSupport.waitFor(() -> text("xdsy_regist_account").length() > 0);
        assertTrue(text("xdsy_regist_account").matches("xd\\d{6}"));
        assertTrue("decrypted", text("xdsy_regist_pass").matches("[0-9a-z]{6,7}"));
        click("xdsy_regist_agreement_check");
        Dialog loading = ShadowDialog.getLatestDialog();
        click("xdsy_regist_confirm");
        toast("是否同意游戏协议？");
        assertSame("no request while unchecked", loading, ShadowDialog.getLatestDialog());
        click("xdsy_regist_agreement_btn");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("http://api.sdk.example/web/agreement_url", shadowOf(web).getLastLoadedUrl());
        d.dismiss();
        click("xdsy_regist_agreement_check");
        click("xdsy_regist_confirm");
        lua(6, "success\\|10003\\|\\d+\\|[0-9a-f]{32}");
        String[] saved = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
        assertTrue("screen saved", saved.length == 1 && saved[0].endsWith(".png"));
    }

    @Test
    public void findPasswordBySmsCodeThenLogin() throws Exception {
        start();
        openLogin(5);
        click("xdsy_login_findpass");
        click("xdsy_to_ser");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        type("xdsy_findpass_mobile", "1380000000");
        click("xdsy_findpass_getcode");
        toast("手机号格式错误,正确格式:11位手机号！");
        type("xdsy_findpass_mobile", "13900000000");
        click("xdsy_findpass_getcode");
        toast("该手机号未绑定帐号");
        type("xdsy_findpass_mobile", "13800000000");
        click("xdsy_findpass_getcode");
        toast("验证码已经发送至手机");
        String code = server.lastSmsCode("13800000000");
        type("xdsy_findpass_newpass", "newpw88");
        type("xdsy_findpass_code", "12ab");
        click("xdsy_findpass_confirm");
        toast("验证码格式错误！");
        type("xdsy_findpass_code", code.equals("123456") ? "654321" : "123456");
        click("xdsy_findpass_confirm");
        toast("验证码错误");
        type("xdsy_findpass_code", code);
        click("xdsy_findpass_confirm");
        toast("重置密码成功，请重新登录");
        assertTrue(v("xdsy_login_login").isShown());
        assertEquals("alice", text(NAME));
        assertEquals("newpw88", text(PASS));
        click("xdsy_login_login");
        lua(5, OK);
    }

    /** Logs alice in while the server asks for real names; the certificate screen opens. */
    private void certificate(int h, int ask) throws Exception {
        server.loginIdentifyAsk = ask;
        openLogin(h);
        login("alice", "pass123");
        TestSupport.waitFor(() -> a.isFinishing());
        assertTrue(next() instanceof CertificateActivity);
        ShadowDialog.getLatestDialog().findViewById(Helper.getResId(a, "xdsy_cer_note_ok")).performClick();
        assertEquals(View.VISIBLE, v("xdsy_cer_line").getVisibility());
    }

    @Test
    public void realNameAtLoginSubmitOrCancel() throws Exception {
        start();
        certificate(1, 2);
        click("xdsy_cer_confirm");
        toast("姓名,身份证号码不能为空！");
        click("xdsy_cer_cancel");
        lua(1, OK);
        certificate(2, 3);
        click("xdsy_cer_cancel");
        lua(2, "LoginFail");
        assertFalse(XDSdk.isLogin);
        certificate(3, 3);
        type("xdsy_cer_name", "张三");
        type("xdsy_cer_num", "11010119900307123X");
        click("xdsy_cer_confirm");
        lua(3, OK);
        openLogin(4);  // certified now: no certificate screen
        click("xdsy_login_login");
        lua(4, OK);
    }

    @Test
    public void logoutTellsLuaAndSwitchAccountTakesTheNextLogin() throws Exception {
        start();
        PlatformShouqu.logout(2);
        idle();
        assertNull("not logged in: nothing", TestSupport.lua());
        openLogin(3);
        login("alice", "pass123");
        lua(3, OK);
        TestSupport.waitFor(() -> XDSdk.mFloatView != null);
        PlatformShouqu.logout(4);
        idle();
        assertEquals("global:floatSwitchAccount:", TestSupport.lua());
        assertFalse(XDSdk.isLogin);
        assertNull(XDSdk.mFloatView);
        openLogin(8);
        PlatformShouqu.switchAccount(9);
        login("alice", "pass123");
        lua(9, OK);
    }
}
