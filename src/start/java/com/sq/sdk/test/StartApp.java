package com.sq.sdk.test;

import com.game.platform.PlatformShouqu;
import com.rallator.sdk.XDSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the test app under Robolectric, its host here: the stand-in servers run, the
 * launcher activity starts, its splash plays into the game, whose start inits the SDK; then, as the
 * game's Lua does next, it asks for the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        TestSupport.freshServer();
        TestSupport.launch();
        TestSupport.waitFor(() -> XDSdk.hasInit);
        System.out.println("[start] SDK init succeeded");
        PlatformShouqu.login(1);
        System.out.println("[start] opened " + TestSupport.startNext().getClass().getName());
    }
}
