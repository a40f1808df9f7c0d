package com.sq.sdk.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dratalix.sdk.DrataLix;
import com.rallator.sdk.XDSdk;
import com.rallator.sdk.tools.InterTool;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/** The host's part: the stand-in servers, waiting on the main looper, starting what was started. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Servers up with fresh state, and the SDK's process-wide state as in a new process. */
    public static SdkServer freshServer() throws Exception {
        SdkServer server = SdkServer.start();
        server.reset();
        XDSdk.instance = null;
        InterTool.instance = null;
        InterTool.list.clear();
        DrataLix.instance = null;
        XDSdk.hasInit = XDSdk.isLogin = XDSdk.isLoginLock = XDSdk.isPayLock = XDSdk.isShake = false;
        XDSdk.mFloatView = null;
        Cocos2dxLuaJavaBridge.received.clear();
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

    /** Starts the activity that was last asked for, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity was started", intent != null);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The launcher activity, its splash played into the game, whose start inits the SDK. */
    public static AppActivity launch() throws Exception {
        Robolectric.buildActivity(SqTestSplash.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return startNext();
    }

    /** What Lua received last. */
    public static String lua() {
        return Cocos2dxLuaJavaBridge.received.isEmpty() ? null
                : Cocos2dxLuaJavaBridge.received.get(Cocos2dxLuaJavaBridge.received.size() - 1);
    }
}
