package com.sq.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dratalix.sdk.DrataLix;
import com.game.platform.PlatformShouqu;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.InterTool;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import keystore.AndroidKeyStoreProvider;
import sdkserver.SdkServer;

/** The host's part: the stand-in servers, waiting on the main looper, starting what was started; the screens' views. */
public final class TestSupport {
    /** The activities startNext started, kept until they finish. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    private TestSupport() {
    }

    /** Servers up with fresh state, the device's keystore, and the SDK's process-wide state as in a new process. */
    public static SdkServer freshServer() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        SdkServer server = SdkServer.start();
        server.reset();
        XDSdk.instance = null;
        InterTool.instance = null;
        InterTool.list.clear();
        DrataLix.instance = null;
        XDSdk.hasInit = XDSdk.isLogin = XDSdk.isLoginLock = XDSdk.isPayLock = XDSdk.isShake = false;
        XDSdk.mFloatView = null;
        Cocos2dxLuaJavaBridge.received.clear();
        started.clear();
        return server;
    }

    /** Idles the main looper until the condition holds (HttpTool answers there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that was last asked for, as Android would, once the finished ones are destroyed. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext() throws Exception {
        destroyFinished();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Destroys the started activities that are finishing, as Android does soon after finish(). */
    public static void destroyFinished() {
        for (Iterator<ActivityController<? extends Activity>> i = started.iterator(); i.hasNext(); ) {
            ActivityController<? extends Activity> controller = i.next();
            if (controller.get().isFinishing()) {
                i.remove();
                controller.pause().stop().destroy();
            }
        }
    }

    /** The launcher activity, its splash played into the game, whose start inits the SDK. */
    public static AppActivity launch() throws Exception {
        Robolectric.buildActivity(SqTestSplash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return startNext();
    }

    /**
     * Logs name in as the game's Lua does, through the real login screen (the game paused meanwhile), and waits for
     * Lua's success. The game is launched first unless it is up, and the account added to server unless that is null.
     */
    public static AppActivity login(SdkServer server, int handle, String name, String pass) throws Exception {
        if (!XDSdk.hasInit) {
            launch();
            waitFor(() -> XDSdk.hasInit);
        }
        if (server != null) {
            server.addAccount(name, pass, null);
        }
        AppActivity game = (AppActivity) PlatformShouqu.getGameActivity();
        PlatformShouqu.login(handle);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
        Activity screen = startNext();
        type(screen, "xdsy_login_account", name);
        type(screen, "xdsy_login_pass", pass);
        click(screen, "xdsy_login_login");
        waitFor(() -> XDSdk.mFloatView != null && String.valueOf(lua()).startsWith("func:" + handle + ":success|"));
        assertTrue(screen.isFinishing());
        destroyFinished();
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(game);
        return game;
    }

    /** The view of a whose id is named name. */
    public static View view(Activity a, String name) {
        return a.findViewById(Helper.getResId(a, name));
    }

    public static String text(Activity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    public static void type(Activity a, String name, String s) {
        ((TextView) view(a, name)).setText(s);
    }

    /** Clicks and runs what the click posted; toasts shown before are forgotten, so toast() sees this click's. */
    public static void click(Activity a, String name) {
        ShadowToast.reset();
        view(a, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the first toast since the last click, and checks its text. */
    public static void toast(String expected) throws Exception {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    /** What Lua received last. */
    public static String lua() {
        return Cocos2dxLuaJavaBridge.received.isEmpty() ? null
                : Cocos2dxLuaJavaBridge.received.get(Cocos2dxLuaJavaBridge.received.size() - 1);
    }
}
