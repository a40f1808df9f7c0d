/*
 * Starts the app from the launcher or the game activity and checks, against SdkServer's configured
 * answers, what init posts, how it fails and how update answers hold it back. Outcomes are read
 * from the JNI_GameSdk log and from Robolectric's shadows of the looper, the dialogs and the
 * started intents. Some tests replace process-wide hooks: HttpTool.instance to watch posts, the
 * default ProxySelector to silence a host, and MetaConfig's cached config through reflection.
 * restore and a finally block undo these so that later tests run normally.
 */
package com.sq.sdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.MetaConfig;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.HttpTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import sdkserver.SdkServer;

/** The launcher's splash, init through PlatformShouqu, its failures and the update check. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {
    /**
     * Captured once when the class loads, before any test replaces it, so restore can put it back.
     */
    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    @After
    public void restore() {
        // Clears the HttpTool override installed by the signing test.
        HttpTool.instance = null;
        ProxySelector.setDefault(DIRECT);
    }

    @Test
    public void launcherPaintsWhitePlaysSplashThenOpensGameAndFinishes() throws Exception {
        SqTestSplash splash = Robolectric.buildActivity(SqTestSplash.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The content holds two children: a white background view first, then the splash image.
        assertEquals(Color.WHITE, ((ColorDrawable) content.getChildAt(0).getBackground()).getColor());
        ImageView image = (ImageView) content.getChildAt(1);
        assertEquals(Helper.getResDraw(splash, "dratalix_splash"), shadowOf(image.getDrawable()).getCreatedFromResId());

        // Nothing has started after 1900 ms, but something has after a further 200 ms. The switch
        // to the game therefore happens between 1900 and 2100 ms after setup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // After the switch the image is removed, leaving only the white background.
        assertEquals(1, content.getChildCount());
    }

    /** Each server checks the sign of the body it got with its own key: the channel's, or DrataLix's. */
    @Test
    public void everyInitRequestIsSignedOverItsExactBodyWithItsServersKey() throws Exception {
        TestSupport.freshServer();
        // Synchronized because posts may be recorded from network threads while the test thread
        // reads the list.
        final List<String[]> posts = Collections.synchronizedList(new ArrayList<String[]>());
        HttpTool.instance = new HttpTool() {
            @Override
            public void postJson(String url, String json, HttpCallBack callback) {
                posts.add(new String[] {url, json});
                // Calling super keeps the real sending, so init still runs to completion while
                // each post is recorded.
                super.postJson(url, json, callback);
            }
        };
        startGame();
        TestSupport.waitFor(() -> XDSdk.hasInit && posts.size() == 3);

        List<String> paths = new ArrayList<>();
        for (String[] post : posts) {
            Uri url = Uri.parse(post[0]);
            // The key is chosen by host: pubapi.sdk.example uses the DrataLix key, and every other
            // host uses the app key. The sign is md5(body + key) in lowercase hex, so a body "{}"
            // with key "k" must carry md5("{}k").
            String key = "pubapi.sdk.example".equals(url.getHost()) ? "dratalix-test-key" : "xdsy-test-app-key";
            // The URL is passed as the message, so a failure names the post that was signed
            // wrongly.
            assertEquals(post[0], md5(post[1] + key), url.getQueryParameter("sign"));
            paths.add(url.getPath());
            JSONObject body = new JSONObject(post[1]);
            if (url.getPath().equals("/api/init")) assertEquals("10001", body.getString("app_id"));
            if (url.getPath().equals("/v3/game/init")) {
                assertEquals(1001, body.getInt("channel_ad_id"));
                assertEquals("1.0", body.getString("game_version"));
                // random_id must be the value init stored in xdsdk_info, not a new one.
                assertEquals(prefs().getString("random_id", null), body.getString("random_id"));
            }
        }
        // containsAll lets the posts arrive in any order; the message lists the paths that were
        // actually seen.
        assertTrue(paths.toString(), paths.containsAll(Arrays.asList("/api/init", "/v3/game/init", "/v3/user/deviceuser")));
    }

    @Test
    public void initFailsOnAServerErrorOrWhenAServerDoesNotAnswer() throws Exception {
        SdkServer server = TestSupport.freshServer();
        server.initFailMsg = "该游戏已停服";
        startGame();
        TestSupport.waitFor(() -> initResult() != null);
        assertEquals("初始化失败:该游戏已停服", initResult());
        assertFalse(XDSdk.hasInit);

        // Each host is silenced in turn. A fresh server and a cleared log keep initResult from
        // seeing the previous run's line.
        for (String silent : new String[] {"pubapi.sdk.example", "api.sdk.example"}) {
            TestSupport.freshServer();
            ShadowLog.clear();
            unreachable(silent);
            startGame();
            TestSupport.waitFor(() -> initResult() != null);
            assertTrue(silent + ": " + initResult(), initResult().startsWith("初始化失败:"));
            assertFalse(XDSdk.hasInit);
        }
    }

    @Test
    public void optionalUpdateShowsTheNoticeAndPuttingItOffCompletesInit() throws Exception {
        SdkServer server = TestSupport.freshServer();
        server.update = 1;
        server.updateVersion = "2";
        server.updateNotice = "2.0版本：新增跨服战场";
        AlertDialog dialog = startGameToUpdateDialog();
        assertEquals("2.0版本：新增跨服战场", shadowOf(dialog).getMessage().toString());
        assertFalse(XDSdk.hasInit);
        assertNull(initResult());

        // The negative button puts the update off: the dialog closes, init finishes successfully
        // and no page is opened.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(XDSdk.hasInit);
        assertEquals("初始化成功", initResult());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateOffersOnlyTheUpdateWhichOpensTheUrlAndInitStaysOpen() throws Exception {
        // Not newer than the app's versionCode 1: no dialog, init succeeds.
        SdkServer server = TestSupport.freshServer();
        server.update = 2;
        assertNull(startGameToInitOrDialog());
        assertEquals("初始化成功", initResult());

        server = TestSupport.freshServer();
        ShadowLog.clear();
        server.update = 2;
        // Version "3" is newer than versionCode 1, so this time the forced update dialog appears.
        server.updateVersion = "3";
        AlertDialog dialog = startGameToUpdateDialog();
        assertEquals("发现新版本，请更新", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // Only the positive button stays visible and the dialog cannot be cancelled, so updating
        // is the only way out.
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertNotEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://api.sdk.example/web/update_url", view.getDataString());
        // After the URL opens, the dialog stays up and init never completes.
        assertTrue(dialog.isShowing());
        assertFalse(XDSdk.hasInit);
        assertNull(initResult());
    }

    /** The channel file is read whole: Chinese text across the reader's 1024-byte chunks stays intact. */
    @Test
    public void channelConfigKeepsMultiByteTextAcrossReadChunks() throws Exception {
        // 1000 characters of 3 UTF-8 bytes each give 3000 bytes after a 12-byte prefix. Character
        // 337 spans bytes 1023 to 1025, so the 1024-byte chunk boundary falls inside it.
        StringBuilder notice = new StringBuilder();
        for (int i = 0; i < 1000; i++) notice.append('渠');
        File apk = File.createTempFile("channel", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("META-INF/package_config"));
            zip.write(("{\"notice\": \"" + notice + "\", \"channelAdId\": 1001}").getBytes(StandardCharsets.UTF_8));
        }
        // The temp zip is given to the reader by pointing sourceDir at it; the installed path is
        // kept so it can be restored.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        String installed = info.sourceDir;
        Field config = MetaConfig.class.getDeclaredField("xdConfig");
        config.setAccessible(true);
        try {
            info.sourceDir = apk.getPath();
            // Clearing the static xdConfig cache makes instance read the file again rather than
            // return the cached config.
            config.set(null, null);
            assertEquals(notice.toString(), MetaConfig.instance(RuntimeEnvironment.getApplication()).getString("notice"));
        } finally {
            info.sourceDir = installed;
            // Restoring the path and clearing the cache again leaves later tests to load the
            // installed config afresh.
            config.set(null, null);
        }
    }

    /** The game activity, whose start runs PlatformShouqu.initPlatform. */
    private static void startGame() {
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Starts the game; waits for init's result or a dialog, and returns the dialog (or null). */
    private static AlertDialog startGameToInitOrDialog() throws Exception {
        startGame();
        // Returns as soon as either a dialog or an init result appears, so both the update case
        // and the no-update case can use this.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || initResult() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog startGameToUpdateDialog() throws Exception {
        AlertDialog dialog = startGameToInitOrDialog();
        // The message carries the init result, so a missing dialog shows what init did instead.
        assertTrue("no update dialog, init: " + initResult(), dialog != null && dialog.isShowing());
        return dialog;
    }

    /** What PlatformShouqu's init listener logged last (onInitSuccess / onInitFail), or null. */
    private static String initResult() {
        String result = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JNI_GameSdk")) {
            // Success and failure lines both start with "初始化"; the last one logged wins, since
            // every item is scanned.
            if (item.msg.startsWith("初始化")) result = item.msg;
        }
        return result;
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("xdsdk_info", 0);
    }

    /** Posts to host get no answer: they go through a proxy where nothing listens. */
    private static void unreachable(final String host) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the named host goes through the dead proxy; every other URI goes direct, so
                // only one server goes silent.
                return host.equals(uri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            // %02x prints each byte as two lowercase hex digits, and a negative byte prints as its
            // unsigned value (-1 gives "ff"). The 16 digest bytes therefore make the 32 characters
            // that the sign carries.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
