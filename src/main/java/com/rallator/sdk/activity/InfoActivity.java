/*
 * Hosts the user centre: show() starts the activity with a page index, and setCurFragment shows
 * that page while hiding the others in one container. Pages are created lazily into an 11-slot
 * array, so an opened page keeps its state while the activity lives. The web pages take their URLs
 * from the xdsdk_info preferences, and opening a page clears its red-dot flag there.
 */
package com.rallator.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.rallator.sdk.fragment.AccountFragment;
import com.rallator.sdk.fragment.BindPhoneFragment;
import com.rallator.sdk.fragment.ChangePassFragment;
import com.rallator.sdk.fragment.LastMessageFragment;
import com.rallator.sdk.fragment.ServiceCenterFragment;
import com.rallator.sdk.fragment.UnbindFragment;
import com.rallator.sdk.fragment.WebFragment;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.Tool;

/**
 * 用户中心：0 帐号，1 修改密码，2 绑定手机，3 礼包中心，4 解绑手机，5 活动中心，
 * 6 游戏推荐，7 论坛，8 消息中心，9 最新消息，10 客服中心
 */
public class InfoActivity extends FragmentActivity {

    private static final String EXTRA_INDEX = "index";
    /**
     * One slot per page index; the index must stay within 0..10, or setCurFragment throws on the
     * array access.
     */
    private Fragment[] fragments = new Fragment[11];
    private SharedPreferences sharedPreferences;

    /**
     * 打开用户中心的指定页面
     * @param context
     * @param index
     */
    public static void show(Context context, int index) {
        Intent intent = new Intent(context, InfoActivity.class);
        intent.putExtra(EXTRA_INDEX, index);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, or
        // Android refuses the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sharedPreferences = getSharedPreferences("xdsdk_info",
                Context.MODE_PRIVATE);
        // Orientation follows the value stored in preferences and is applied before the layout is
        // set.
        Tool.setScreenOrientation(this, sharedPreferences);
        setContentView(Helper.getLayoutId(this, "xdsy_activity_info"));
        // Without an index extra, the account page at index 0 opens.
        setCurFragment(getIntent().getIntExtra(EXTRA_INDEX, 0));
    }

    /**
     * 显示指定页面（首次打开时创建），隐藏其他页面
     * @param index
     */
    public void setCurFragment(int index) {
        // The red flag is cleared on every visit, including repeat visits to a page that is
        // already created.
        clearRed(index);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A page is added only the first time it is shown; later calls just switch visibility, so
        // no fragment is added twice.
        if (fragments[index] == null) {
            fragments[index] = createFragment(index);
            ft.add(Helper.getResId(this, "xdsy_info_container"),
                    fragments[index]);
        }
        // Hides every created page except the chosen one in the same transaction, so only one page
        // is visible after commit.
        for (int i = 0; i < fragments.length; i++) {
            if (fragments[i] == null) {
                continue;
            }
            if (i == index) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        ft.commit();
    }

    /**
     * Index 0, and any index not listed, gives the account page; web pages get an empty URL when
     * their preference was never stored.
     */
    private Fragment createFragment(int index) {
        switch (index) {
        case 1:
            return new ChangePassFragment();
        case 2:
            return new BindPhoneFragment();
        case 3:
            return new WebFragment("礼包中心",
                    sharedPreferences.getString("giftUrl", ""));
        case 4:
            return new UnbindFragment();
        case 5:
            return new WebFragment("活动中心",
                    sharedPreferences.getString("activityUrl", ""));
        case 6:
            return new WebFragment("游戏推荐",
                    sharedPreferences.getString("tjUrl", ""));
        case 7:
            return new WebFragment("论坛",
                    sharedPreferences.getString("bbsUrl", ""));
        case 8:
            return new WebFragment("消息中心",
                    sharedPreferences.getString("message_center_url", ""));
        case 9:
            return new LastMessageFragment();
        case 10:
            return new ServiceCenterFragment();
        default:
            return new AccountFragment();
        }
    }

    /**
     * 打开页面时清除其红点标记
     * @param index
     */
    private void clearRed(int index) {
        String key = null;
        switch (index) {
        case 3:
            key = "isred_peck";
            break;
        case 5:
            key = "isred_ac";
            break;
        case 6:
            key = "isred";
            break;
        case 8:
            key = "isred_mes";
            break;
        case 10:
            key = "isred_kf";
            break;
        default:
            break;
        }
        if (key != null) {
            // commit() writes synchronously, so the cleared flag is stored before the page shows.
            sharedPreferences.edit().putInt(key, 0).commit();
        }
    }
}
