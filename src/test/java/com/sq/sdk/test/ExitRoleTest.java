/*
 * Robolectric tests of what the game asks of the SDK through PlatformShouqu: the exit dialog, role
 * info, clipboard and the re-login tip. exitDialog wraps XDSdk.exitListener so that each exit code
 * the channel answers is recorded before it is passed on. Code 6 must end the activity and the
 * process, and code 7 must leave both alive. Results the SDK only logs are awaited by tag and
 * substring through ShadowLog.
 */
package com.sq.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Process;

import com.game.platform.AppUtils;
import com.game.platform.PlatformShouqu;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.inter.ExitCallBackListener;
import com.rallator.sdk.tools.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lua.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class ExitRoleTest {
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<Integer> exitCodes = new ArrayList<>();

    @Test
    public void exitDialogExitEndsTheGameAndClosesTheFloat() throws Exception {
        // Logging in first creates the float view, so the exit path has a float and a session to
        // tear down.
        AppActivity game = TestSupport.login(TestSupport.freshServer(), 3, "hero01", "pass123");
        assertNotNull(XDSdk.mFloatView);
        click(exitDialog(), "xdsy_exit_exit");
        assertEquals(Arrays.asList(6), exitCodes);
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(XDSdk.mFloatView);
        assertFalse(XDSdk.isLogin);
    }

    @Test
    public void exitDialogGiftRecommendContinueAndBack() throws Exception {
        TestSupport.freshServer();
        AppActivity game = TestSupport.launch();
        TestSupport.waitFor(() -> XDSdk.hasInit);
        Dialog dialog = exitDialog();
        // Without a login the gift button only toasts; the dialog stays open and no exit code is
        // sent.
        click(dialog, "xdsy_exit_gift");
        assertEquals("请先登录帐号！", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertTrue(exitCodes.isEmpty());

        click(dialog, "xdsy_exit_recommand");
        assertFalse(dialog.isShowing());
        Activity info = TestSupport.startNext();
        assertTrue(info instanceof InfoActivity);
        assertEquals("游戏推荐", TestSupport.text(info, "xdsy_web_title"));

        // The recommend, continue and back actions each answer 7, so three codes are expected: [7,
        // 7, 7]. The wait is there because the codes may arrive after the clicks return.
        click(exitDialog(), "xdsy_exit_continue");
        exitDialog().onBackPressed();
        TestSupport.waitFor(() -> exitCodes.size() == 3);
        assertEquals(Arrays.asList(7, 7, 7), exitCodes);
        assertFalse(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void beforeInitRoleInfoIsOnlyKeptAndTheGameAsksToExit() throws Exception {
        SdkServer server = TestSupport.freshServer();
        server.initFailMsg = "渠道未开放";
        AppActivity game = TestSupport.launch();
        // Init fails here, so the calls below run before the SDK is initialised.
        TestSupport.waitFor(() -> logged("JNI_GameSdk", "初始化失败:渠道未开放"));
        assertFalse(XDSdk.hasInit);

        // The listener is set, but the asserts check that no role info is sent ("role info 1" is
        // absent) and that no roleId is saved.
        PlatformShouqu.submitLoginInfo("loginSuccess", "1001", "勇者", "3", "三区", 12, "2", "enter");
        assertNotNull(XDSdk.serListener);
        TestSupport.waitFor(() -> log("DrataLix", "role info back") != null);
        assertFalse(logged("DrataLix", "role info 1"));
        assertFalse(game.getSharedPreferences("xdsdk_info", 0).contains("roleId"));

        // Before init, exit uses a plain AlertDialog. The negative button keeps the game running;
        // the second call shows a new dialog, and its positive button finishes the game and kills
        // the process.
        PlatformShouqu.exitGame(5);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定要退出游戏么？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> !ask.isShowing());
        assertFalse(game.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        PlatformShouqu.exitGame(5);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(game::isFinishing);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void roleInfoAcceptedThenRefusedWithExpiredToken() throws Exception {
        SdkServer server = TestSupport.freshServer();
        TestSupport.login(server, 3, "hero01", "pass123");
        PlatformShouqu.submitLoginInfo("loginSuccess", "1001", "勇者", "3", "三区", 12, "2", "enter");
        // Both log lines are awaited: the accepted submission and the server's reply, which must
        // carry errno 1.
        TestSupport.waitFor(() -> logged("DrataLix", "role info 14 ok") && log("DrataLix", "role info back") != null);
        assertTrue(log("DrataLix", "role info back").contains("\"errno\":1"));

        // Tokens expire, so the levelUp submission below is refused, and the refusal surfaces as
        // the expired-login alert.
        server.expireTokens();
        PlatformShouqu.submitLoginInfo("levelUp", "1001", "勇者", "3", "三区", 13, "2", "up");
        TestSupport.waitFor(() -> logged("DrataLix", "role info 15 failed"));
        assertEquals("登录凭证已过期，请重新登录游戏！",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void clipboardRoundTripAndChangeAccountTipReachLua() throws Exception {
        TestSupport.freshServer();
        AppActivity game = TestSupport.launch();
        TestSupport.waitFor(() -> XDSdk.hasInit);
        assertSame(game, PlatformShouqu.getGameActivity());
        // The clipboard starts empty, and text set through AppUtils reads back unchanged.
        assertEquals("", AppUtils.getClipText());
        AppUtils.setClipText("礼包码 XD-2024");
        assertEquals("礼包码 XD-2024", AppUtils.getClipText());

        PlatformShouqu.changeAccountTip();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请重新登录游戏！", shadowOf(tip).getMessage().toString());
        // The tip cannot be cancelled; only its OK button closes it, and that is what sends the
        // switch-account call to Lua.
        assertFalse(shadowOf(tip).isCancelable());
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> !tip.isShowing());
        assertEquals("global:floatSwitchAccount:", TestSupport.lua());
    }

    /** Lua's exitGame; the channel's answers are recorded on their way to DrataLix. */
    private Dialog exitDialog() {
        PlatformShouqu.exitGame(5);
        // Read after exitGame(5), so the wrapper sits around whichever listener that call left in
        // place.
        final ExitCallBackListener channel = XDSdk.exitListener;
        XDSdk.exitListener = (code, msg) -> {
            exitCodes.add(code);
            channel.callback(code, msg);
        };
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(Dialog dialog, String name) {
        // Ids are resolved by name against the dialog's own context.
        dialog.findViewById(Helper.getResId(dialog.getContext(), name)).performClick();
    }

    private static boolean logged(String tag, String text) {
        return log(tag, text) != null;
    }

    /** The first message logged under tag that contains text, or null. */
    private static String log(String tag, String text) {
        // Messages are scanned in logged order and matched by substring. So "role info 1" also
        // matches "role info 14 ok", which means the check in the before-init test rules out every
        // such line.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return item.msg;
            }
        }
        return null;
    }
}
