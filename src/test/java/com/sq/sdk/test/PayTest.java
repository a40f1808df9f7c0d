/*
 * Drives the game's pay call from login to Lua's answer through the check screen
 * (CertificateActivity) and the pay screen (PayActivity), with the test server switched between
 * outcomes by setPaid, moneyAsk, payIdentifyAsk and expireTokens. Each flow runs on its own Lua
 * handle and is closed by ended(), which waits for "func:<handle>:<answer>" and checks that
 * XDSdk.isPayLock was released. startPay, payToPayActivity, next and tapNote carry one flow
 * forward by starting each launched activity through TestSupport and tapping the check notice. The
 * last test shows that a pay before login or after logout starts no screen and takes no lock.
 */
package com.sq.sdk.test;

import static com.sq.sdk.test.TestSupport.click;
import static com.sq.sdk.test.TestSupport.text;
import static com.sq.sdk.test.TestSupport.type;
import static com.sq.sdk.test.TestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.game.platform.PlatformShouqu;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.activity.PayActivity;
import com.rallator.sdk.tools.Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Null at the start of each test, since JUnit makes a new instance per test; login() or the
     * test itself fills it.
     */
    private SdkServer server;

    @After
    public void overHttps() {
        // Runs after every test and fails if the server recorded anything in its cleartext list.
        assertEquals("[]", server.cleartext.toString());
    }

    @Test
    public void unpaidThenPaidFromPlatformPay() throws Exception {
        login();
        // Handle 2, so Lua's answer for this order arrives as "func:2:...".
        Activity pay = payToPayActivity(2);
        assertTrue(XDSdk.isPayLock);
        assertEquals("商品：黄金", text(pay, "xdsy_pay_item"));
        // The 6 passed to pay shows as "6.00元".
        assertEquals("金额：6.00元", text(pay, "xdsy_pay_amount"));
        click(pay, "xdsy_pay_pay");
        // The server has not marked the order paid, so tapping pay ends in "faild", spelled as the
        // SDK sends it.
        ended(2, "faild");
        assertTrue(pay.isFinishing());

        server.setPaid(true);
        // A second flow on handle 3 once the server reports payment, ending in success.
        click(payToPayActivity(3), "xdsy_pay_pay");
        ended(3, "success");
    }

    @Test
    public void limitNoticeGoesOnLimitThreeRefusesLeavingFails() throws Exception {
        login();
        // With moneyAsk 2, tapping the notice goes on to PayActivity; with 3 it ends the flow,
        // finishes the check screen and starts nothing.
        server.moneyAsk = 2;
        startPay(2);
        tapNote(server.moneyMsg);
        Activity pay = next(PayActivity.class);
        // Leaving the pay screen by back also answers "faild".
        pay.onBackPressed();
        ended(2, "faild");
        assertTrue(pay.isFinishing());

        server.moneyAsk = 3;
        Activity cer = startPay(3);
        tapNote(server.moneyMsg);
        ended(3, "faild");
        assertTrue(cer.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // failed check requests (token expired) go on to PayActivity, whose order then fails
        server.expireTokens();
        startPay(4);
        click(next(PayActivity.class), "xdsy_pay_pay");
        ended(4, "faild");
    }

    @Test
    public void realNameSkipCancelAndSubmit() throws Exception {
        login();
        // With payIdentifyAsk 2, the name form shows and cancelling still goes on to PayActivity;
        // with 3, cancelling ends the flow with a toast.
        server.payIdentifyAsk = 2;
        Activity cer = startPay(2);
        tapNote(server.identifyMsg);
        assertEquals(View.VISIBLE, view(cer, "xdsy_cer_line").getVisibility());
        click(cer, "xdsy_cer_cancel");
        click(next(PayActivity.class), "xdsy_pay_close");
        ended(2, "faild");

        server.payIdentifyAsk = 3;
        cer = startPay(3);
        tapNote(server.identifyMsg);
        click(cer, "xdsy_cer_cancel");
        ended(3, "faild");
        assertEquals("实名认证失败，无法支付！", ShadowToast.getTextOfLatestToast());
        assertTrue(cer.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // payIdentifyAsk is still 3, so here only submitting a name and id number lets the flow
        // reach PayActivity.
        cer = startPay(4);
        tapNote(server.identifyMsg);
        type(cer, "xdsy_cer_name", "张三");
        type(cer, "xdsy_cer_num", "110101199001011234");
        click(cer, "xdsy_cer_confirm");
        server.setPaid(true);
        click(next(PayActivity.class), "xdsy_pay_pay");
        ended(4, "success");
    }

    @Test
    public void payBeforeLoginOrAfterLogoutIsIgnored() throws Exception {
        // No login, so the server is made here; clearing the started intents drops the launcher's
        // own start.
        server = TestSupport.freshServer();
        TestSupport.launch();
        TestSupport.waitFor(() -> XDSdk.hasInit);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        PlatformShouqu.pay(2, "order2", 6, "黄金", "1");
        // DrataLix's server refuses the order of a user not signed in: XDSdk.pay is never reached
        TestSupport.waitFor(() -> TestSupport.lua() != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(XDSdk.isPayLock);

        login();
        PlatformShouqu.logout(0);
        // Cleared so the wait below sees XDSdk.pay set it again, proving the call arrived; then no
        // screen, no lock and no new Lua answer.
        XDSdk.payListener = null;
        int answers = luaCount();
        PlatformShouqu.pay(3, "order3", 6, "黄金", "1");
        TestSupport.waitFor(() -> XDSdk.payListener != null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(XDSdk.isPayLock);
        assertEquals(answers, luaCount());
    }

    /** Launch, init, and a login through the real login screen. */
    private void login() throws Exception {
        if (server == null) {
            server = TestSupport.freshServer();
        }
        // Login always uses handle 1, so the pay handles 2 to 4 never clash with it.
        TestSupport.login(server, 1, "payer01", "pass1234");
    }

    /** PlatformShouqu.pay with handle h, up to the started CertificateActivity. */
    private Activity startPay(int h) throws Exception {
        // Drops earlier intents so next() can only pick up the one this pay starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        PlatformShouqu.pay(h, "order" + h, 6, "黄金", "1");
        return next(CertificateActivity.class);
    }

    private Activity payToPayActivity(int h) throws Exception {
        startPay(h);
        return next(PayActivity.class);
    }

    private Activity next(Class<?> cls) throws Exception {
        // Waits until an activity has been asked for, starts it as Android would, and asserts it
        // is the expected class.
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Activity a = TestSupport.startNext();
        assertEquals(cls, a.getClass());
        return a;
    }

    /** Waits for the notice dialog of the checks, checks its message and taps its button. */
    private void tapNote(String msg) throws Exception {
        // The wait needs the dialog showing and holding the ok button, so some other latest dialog
        // does not satisfy it.
        int ok = Helper.getResId(RuntimeEnvironment.getApplication(), "xdsy_cer_note_ok");
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(ok) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        int mes = Helper.getResId(RuntimeEnvironment.getApplication(), "xdsy_cer_note_mes");
        assertEquals(msg, ((TextView) d.findViewById(mes)).getText().toString());
        d.findViewById(ok).performClick();
    }

    /** The flow ended with Lua's answer on handle h, and the pay lock is cleared. */
    private void ended(int h, String answer) throws Exception {
        // String.valueOf turns a null lua() into "null", so the wait keeps going until an answer
        // on handle h arrives; the exact answer is then compared.
        TestSupport.waitFor(() -> String.valueOf(TestSupport.lua()).startsWith("func:" + h + ":"));
        assertEquals("func:" + h + ":" + answer, TestSupport.lua());
        assertFalse(XDSdk.isPayLock);
    }

    private static int luaCount() {
        // Counts every message sent to Lua; freshServer empties this list.
        return org.cocos2dx.lib.Cocos2dxLuaJavaBridge.received.size();
    }
}
