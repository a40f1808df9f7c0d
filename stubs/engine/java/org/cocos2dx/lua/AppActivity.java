/*
 * Stand-in for the game's activity (the Cocos2d-x game is the host program). On create it starts
 * the SDK through the Lua bridge's PlatformShouqu.initPlatform, as the game does, and passes its
 * resume and pause on to the SDK.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dratalix.sdk.DrataLix;
import com.game.platform.PlatformShouqu;

public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        PlatformShouqu.initPlatform(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DrataLix.getInstance(this).onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DrataLix.getInstance(this).onPause(this);
    }
}
