/*
 * Starts the game from its splash on a fresh server and checks what SDK init leaves behind: the
 * values stored in the "xdsdk_info" preferences and the first log line of the platform's init
 * callback.
 */
package com.sq.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.rallator.sdk.XDSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherPlaysSplashIntoGameAndInitSucceeds() throws Exception {
        // The returned server is not needed here, only its reset state.
        TestSupport.freshServer();
        TestSupport.launch();
        TestSupport.waitFor(() -> XDSdk.hasInit);
        assertTrue(XDSdk.hasInit);
        // What init stored for the requests: channel config, game version, orientation of dratalix_config.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("xdsdk_info", 0);
        // The 0 defaults make a missing key fail rather than match.
        assertEquals(1001, prefs.getInt("channel_ad_id", 0));
        assertEquals("xdsy-test-app-key", prefs.getString("app_key", null));
        assertEquals("1.0", prefs.getString("game_version", null));
        // The key is spelled "sreen" in the preferences, so it is read under that name.
        assertEquals(4, prefs.getInt("sreen", 0));
        // PlatformShouqu's onInitSuccess only logs.
        assertEquals("初始化成功", ShadowLog.getLogsForTag("JNI_GameSdk").get(0).msg);
    }
}
