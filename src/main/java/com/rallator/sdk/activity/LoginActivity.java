/*
 * Shows the login, register and find-account fragments in one container, and setCurFragment
 * switches between them as pages 0, 1 and 2. When the screen is destroyed, it releases XDSdk's
 * login lock. If no login happened by then, it also reports a cancelled login to the channel's
 * user listener.
 */
package com.rallator.sdk.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.fragment.FindAccountFrame;
import com.rallator.sdk.fragment.LoginFrame;
import com.rallator.sdk.fragment.RegisterFrame;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.Tool;

/**
 * 登录界面：登录(0)、注册(1)、找回密码(2)
 */
public class LoginActivity extends FragmentActivity {

    private Fragment[] fragments;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sharedPreferences = getSharedPreferences("xdsdk_info",
                Context.MODE_PRIVATE);
        Tool.setScreenOrientation(this, sharedPreferences);
        setContentView(Helper.getLayoutId(this, "xdsy_activity_login"));
        // All three fragments are created and added once here, so switching pages hides and shows
        // them and keeps each fragment's state instead of recreating it.
        fragments = new Fragment[] { new LoginFrame(), new RegisterFrame(),
                new FindAccountFrame() };
        int container = Helper.getResId(this, "xdsy_login_container");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            ft.add(container, fragment);
        }
        ft.commit();
        // Runs after the add transaction is committed, so this second transaction leaves only the
        // login page visible.
        setCurFragment(0);
    }

    /**
     * 显示指定页面，隐藏其他页面
     * @param index 0 登录，1 注册，2 找回密码
     */
    public void setCurFragment(int index) {
        // An index outside 0..2 hides every page.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // XDSdk sets the lock and never clears it: the login screen does when it closes.
        XDSdk.isLoginLock = false;
        // Closed without a login (back key, finish): the game is told the login was cancelled.
        if (!XDSdk.isLogin && XDSdk.userListener != null) {
            XDSdk.userListener.onLoginFailed("取消登录");
        }
    }
}
