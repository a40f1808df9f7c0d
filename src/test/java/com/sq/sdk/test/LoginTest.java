/*
 * Robolectric tests of login, saved accounts, registration, password reset, real-name checks and
 * logout, from the PlatformShouqu call to the string handed back to Lua. start seeds SdkServer
 * with alice and bob and waits for init. openLogin asks for the login screen with handle h and
 * keeps the activity it started in the field a, which the type, click and text helpers then act
 * on. lua(h, regex) waits for the answer "func:h:..." and destroys finished screens. After each
 * test, the server must have seen no cleartext post, and no known password may appear in
 * xdsdk_info.
 */
package com.sq.sdk.test;

import static com.sq.sdk.test.TestSupport.click;
import static com.sq.sdk.test.TestSupport.destroyFinished;
import static com.sq.sdk.test.TestSupport.text;
import static com.sq.sdk.test.TestSupport.toast;
import static com.sq.sdk.test.TestSupport.type;
import static com.sq.sdk.test.TestSupport.view;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The pipes are escaped because a bare | would mean alternation in the regex.
     */
    private static final String OK = "success\\|10001\\|\\d+\\|[0-9a-f]{32}";  // alice's login
    private static final String NAME = "xdsy_login_account", PASS = "xdsy_login_pass";
    private SdkServer server;
    private AppActivity game;
    private Activity a;
    /**
     * The password made by quick registration, so the after-test check can look for it too; it
     * stays null in the other tests and is then skipped.
     */
    private String registered;

    private void start() throws Exception {
        server = TestSupport.freshServer();
        server.addAccount("alice", "pass123", "13800000000");
        server.addAccount("bob", "pass456", null);
        game = TestSupport.launch();
        inited();
    }

    private void inited() throws Exception {
        // Init counts as done only once the saved account list is also in the preferences, since
        // the login screen fills from it.
        TestSupport.waitFor(() -> XDSdk.hasInit && prefs().contains("userlist"));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("xdsdk_info", 0);
    }

    /** Nothing was posted over plain HTTP, and no password is kept readable on the device. */
    @After
    public void overHttpsAndNoPlainPasswords() {
        // An empty list prints as "[]", so any recorded cleartext post fails this.
        assertEquals("[]", server.cleartext.toString());
        for (String pw : new String[] {"pass123", "pass456", "newpw88", registered}) {
            // The whole preference map is printed, so a password stored under any key fails the
            // check.
            assertFalse(pw, pw != null && prefs().getAll().toString().contains(pw));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity next() throws Exception {
        // Assigning a here makes every later helper act on the newest screen.
        return a = TestSupport.startNext();
    }

    private Activity openLogin(int h) throws Exception {
        PlatformShouqu.login(h);
        // Idling runs the queued start, so startNext can find the login activity.
        idle();
        return next();
    }

    private void lua(int h, String value) throws Exception {
        // String.valueOf turns a missing answer into "null", which never matches, so the wait goes
        // on. matches needs the whole string to fit value.
        TestSupport.waitFor(() -> String.valueOf(TestSupport.lua()).matches("func:" + h + ":" + value));
        destroyFinished();
    }

    private void submit(String name, String pw) {
        type(a, NAME, name);
        type(a, PASS, pw);
        click(a, "xdsy_login_login");
    }

    /** The saved-account drop-down's rows: {name text, delete button}. */
    private ViewGroup dropDown() {
        click(a, "xdsy_login_account_more");
        // The drop-down is the latest PopupWindow; each row holds the name at column 0 and the
        // delete button at column 1.
        return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static View cell(ViewGroup rows, int row, int col) {
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(col);
    }

    @Test
    public void loginChecksFormsShowsServerMessageAndAnswersLua() throws Exception {
        start();
        openLogin(7);
        // Too short (2 characters), a disallowed "!", and too long: "abcdefghij123456789" is 10 +
        // 9 = 19 characters, over 18.
        for (String name : new String[] {"ab", "al!ce", "abcdefghij123456789"}) {
            submit(name, "pass123");
            toast("用户名格式错误,正确格式:3-18位字母数字或下划线！");
        }
        // "12345" has 5 characters, below 6, and "pass_12" contains an underscore, which passwords
        // may not have.
        for (String pw : new String[] {"12345", "pass_12"}) {
            submit("alice", pw);
            toast("密码格式错误,正确格式：6-20位字母数字！");
        }
        // With no loading dialog shown, none of the format errors sent a request.
        assertNull("no request (no loading dialog)", ShadowDialog.getLatestDialog());
        submit("alice", "wrong99");
        toast("密码错误");
        a.onBackPressed();
        destroyFinished();
        // Backing out of the login screen answers LoginFail under the same handle, 7.
        assertEquals("func:7:LoginFail", TestSupport.lua());
        TestSupport.login(null, 8, "alice", "pass123");  // leaving freed the login lock
        lua(8, OK);
        assertTrue(XDSdk.isLogin);
    }

    @Test
    public void savedAccountsRememberPickRemoveAndDeviceAccounts() throws Exception {
        start();
        openLogin(1);
        // With no saved accounts yet, the drop-down button stays hidden.
        assertEquals(View.INVISIBLE, view(a, "xdsy_login_account_more").getVisibility());
        submit("alice", "pass123");
        lua(1, OK);
        TestSupport.login(null, 2, "bob", "pass456");
        openLogin(3);
        // bob logged in last, so his name and password are prefilled.
        assertEquals("bob", text(a, NAME));
        assertEquals("pass456", text(a, PASS));
        ViewGroup rows = dropDown();
        assertEquals("bob", ((TextView) cell(rows, 0, 0)).getText().toString());
        // The newest account comes first: row 0 is bob and row 1 is alice, so this picks alice.
        cell(rows, 1, 0).performClick();
        assertEquals("alice", text(a, NAME));
        assertEquals("pass123", text(a, PASS));
        rows = dropDown();
        // Deleting the account currently shown also clears both fields.
        cell(rows, 1, 1).performClick();  // remove alice, the one shown
        assertEquals(1, rows.getChildCount());
        assertEquals("", text(a, NAME) + text(a, PASS));
        assertFalse(prefs().getString("userlist", "").contains("alice"));
        click(a, "xdsy_login_remember");
        // Remember is now off, so after bob's next login only his name comes back and the password
        // field stays empty.
        assertFalse(prefs().getBoolean("remember", true));
        submit("bob", "pass456");
        lua(3, "success.*");
        openLogin(4);
        assertEquals("bob", text(a, NAME));
        assertEquals("", text(a, PASS));
        a.onBackPressed();
        destroyFinished();
        // none stored: the accounts this device used, newest first
        prefs().edit().remove("userlist").remove("name").remove("password").commit();
        PlatformShouqu.initPlatform(game);
        inited();
        openLogin(5);
        assertEquals("bob", text(a, NAME));
        rows = dropDown();
        // The rebuilt list holds both accounts, with bob first and alice second.
        assertEquals(2, rows.getChildCount());
        assertEquals("alice", ((TextView) cell(rows, 1, 0)).getText().toString());
    }

    @Test
    public void registerNeedsAgreementQuickFillsAndLogsIn() throws Exception {
        start();
        openLogin(6);
        click(a, "xdsy_login_regist");
        click(a, "xdsy_regist_fast");
        TestSupport.waitFor(() -> text(a, "xdsy_regist_account").length() > 0);
        // Quick fill gives a name of "xd" plus six digits and a readable password of 6 or 7
        // lowercase letters or digits.
        assertTrue(text(a, "xdsy_regist_account").matches("xd\\d{6}"));
        assertTrue("decrypted", text(a, "xdsy_regist_pass").matches("[0-9a-z]{6,7}"));
        // The agreement starts checked, so this click unchecks it.
        click(a, "xdsy_regist_agreement_check");
        Dialog loading = ShadowDialog.getLatestDialog();
        click(a, "xdsy_regist_confirm");
        toast("是否同意游戏协议？");
        // The same dialog object is still the latest, so confirming while unchecked started no
        // request.
        assertSame("no request while unchecked", loading, ShadowDialog.getLatestDialog());
        click(a, "xdsy_regist_agreement_btn");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The WebView is the second child of the first child of the dialog's content.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals("http://api.sdk.example/web/agreement_url", shadowOf(web).getLastLoadedUrl());
        d.dismiss();
        // Checking the agreement again lets the confirm below go through; the shown password is
        // kept for the after-test check.
        click(a, "xdsy_regist_agreement_check");
        registered = text(a, "xdsy_regist_pass");
        click(a, "xdsy_regist_confirm");
        lua(6, "success\\|10003\\|\\d+\\|[0-9a-f]{32}");
        String[] saved = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
        // Registering saves exactly one .png into the app's external pictures folder.
        assertTrue("screen saved", saved.length == 1 && saved[0].endsWith(".png"));
    }

    @Test
    public void findPasswordBySmsCodeThenLogin() throws Exception {
        start();
        openLogin(5);
        click(a, "xdsy_login_findpass");
        click(a, "xdsy_to_ser");
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=10001",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        // Ten digits fail the 11-digit rule before any request is made.
        type(a, "xdsy_findpass_mobile", "1380000000");
        click(a, "xdsy_findpass_getcode");
        toast("手机号格式错误,正确格式:11位手机号！");
        // A well-formed number with no account bound to it gets the server's message.
        type(a, "xdsy_findpass_mobile", "13900000000");
        click(a, "xdsy_findpass_getcode");
        toast("该手机号未绑定帐号");
        type(a, "xdsy_findpass_mobile", "13800000000");
        click(a, "xdsy_findpass_getcode");
        toast("验证码已经发送至手机");
        // The code the server recorded for alice's number, read directly from the server.
        String code = server.lastSmsCode("13800000000");
        type(a, "xdsy_findpass_newpass", "newpw88");
        // "12ab" fails the code format check.
        type(a, "xdsy_findpass_code", "12ab");
        click(a, "xdsy_findpass_confirm");
        toast("验证码格式错误！");
        // The wrong code is picked so that it always differs from the real one.
        type(a, "xdsy_findpass_code", code.equals("123456") ? "654321" : "123456");
        click(a, "xdsy_findpass_confirm");
        toast("验证码错误");
        type(a, "xdsy_findpass_code", code);
        click(a, "xdsy_findpass_confirm");
        toast("重置密码成功，请重新登录");
        // On success the flow returns to the login page with alice and the new password filled in.
        assertTrue(view(a, "xdsy_login_login").isShown());
        assertEquals("alice", text(a, NAME));
        assertEquals("newpw88", text(a, PASS));
        click(a, "xdsy_login_login");
        lua(5, OK);
    }

    /** Logs alice in while the server asks for real names; the certificate screen opens. */
    private void certificate(int h, int ask) throws Exception {
        // The value sets how the server asks for a real name. Under 2 cancelling still logs in;
        // under 3 cancelling answers LoginFail.
        server.loginIdentifyAsk = ask;
        openLogin(h);
        submit("alice", "pass123");
        // The login screen finishes before the certificate screen is started.
        TestSupport.waitFor(() -> a.isFinishing());
        assertTrue(next() instanceof CertificateActivity);
        // The note dialog must be closed with OK before the form shows.
        ShadowDialog.getLatestDialog().findViewById(Helper.getResId(a, "xdsy_cer_note_ok")).performClick();
        assertEquals(View.VISIBLE, view(a, "xdsy_cer_line").getVisibility());
    }

    @Test
    public void realNameAtLoginSubmitOrCancel() throws Exception {
        start();
        certificate(1, 2);
        click(a, "xdsy_cer_confirm");
        toast("姓名,身份证号码不能为空！");
        click(a, "xdsy_cer_cancel");
        lua(1, OK);
        certificate(2, 3);
        click(a, "xdsy_cer_cancel");
        lua(2, "LoginFail");
        assertFalse(XDSdk.isLogin);
        certificate(3, 3);
        type(a, "xdsy_cer_name", "张三");
        type(a, "xdsy_cer_num", "11010119900307123X");
        click(a, "xdsy_cer_confirm");
        lua(3, OK);
        openLogin(4);  // certified now: no certificate screen
        click(a, "xdsy_login_login");
        lua(4, OK);
    }

    @Test
    public void logoutTellsLuaAndSwitchAccountTakesTheNextLogin() throws Exception {
        start();
        PlatformShouqu.logout(2);
        idle();
        // Logging out without a login sends nothing to Lua.
        assertNull("not logged in: nothing", TestSupport.lua());
        TestSupport.login(null, 3, "alice", "pass123");
        lua(3, OK);
        PlatformShouqu.logout(4);
        idle();
        // After a real login, logout sends the switch-account call and removes the float view.
        assertEquals("global:floatSwitchAccount:", TestSupport.lua());
        assertFalse(XDSdk.isLogin);
        assertNull(XDSdk.mFloatView);
        openLogin(8);
        // The screen was opened for handle 8, but after switchAccount(9) the login answers 9.
        PlatformShouqu.switchAccount(9);
        submit("alice", "pass123");
        lua(9, OK);
    }
}
