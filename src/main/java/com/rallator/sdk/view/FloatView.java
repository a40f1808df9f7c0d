/*
 * Shows a small icon in its own application window over the game. A tap calls InfoActivity.show
 * with 0, a long press hides the icon, and a red dot appears when any of five int flags in
 * "xdsdk_info" is 1. show attaches the view to the WindowManager only once, then makes it visible
 * and re-reads the flags. hide keeps the window attached, and destroy detaches it so that a later
 * show attaches it again.
 */
package com.rallator.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.ToastTool;

/**
 * 悬浮窗：点击打开用户中心，长按隐藏（摇一摇重新显示）
 */
public class FloatView extends FrameLayout {

    // 红点标记：任意一个为 1 时显示红点
    private static final String[] RED_FLAGS = { "isred", "isred_ac",
            "isred_peck", "isred_mes", "isred_kf" };

    private Context context;
    private WindowManager windowManager;
    private SharedPreferences sharedPreferences;
    private View red;
    /**
     * True from addView until removeView. WindowManager rejects adding a view that is already
     * attached, or removing one that is not, so show and destroy both check this first.
     */
    private boolean added;

    public FloatView(Context context) {
        super(context);
        this.context = context;
        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        sharedPreferences = context.getSharedPreferences("xdsdk_info",
                Context.MODE_PRIVATE);
        // Attaching to this FrameLayout makes the inflated views its children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(
                Helper.getLayoutId(context, "xdsy_float_view"), this, true);
        ImageView icon = (ImageView) findViewById(Helper.getResId(context,
                "xdsy_float_icon"));
        red = findViewById(Helper.getResId(context, "xdsy_float_red"));
        icon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                InfoActivity.show(FloatView.this.context, 0);
            }
        });
        icon.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                hide();
                XDSdk.isShake = true;
                ToastTool.showToast(FloatView.this.context,
                        "悬浮窗已隐藏，摇一摇可重新显示", 2500);
                // Returning true consumes the long press, so the tap handler does not also open
                // InfoActivity when the finger lifts.
                return true;
            }
        });
    }

    /**
     * 显示悬浮窗（首次显示时加入窗口）并刷新红点
     */
    public void show() {
        if (!added) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            params.format = PixelFormat.RGBA_8888;
            // The icon window never takes input focus, which also lets touches outside it reach
            // the game window below.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            windowManager.addView(this, params);
            added = true;
        }
        setVisibility(View.VISIBLE);
        refreshRed();
    }

    /**
     * 隐藏悬浮窗
     */
    public void hide() {
        // Only visibility changes: the view stays attached and added stays true, so the next show
        // skips addView.
        setVisibility(View.GONE);
    }

    /**
     * 从窗口移除悬浮窗
     */
    public void destroy() {
        if (added) {
            windowManager.removeView(this);
            added = false;
        }
    }

    private void refreshRed() {
        boolean show = false;
        // Every flag is checked, and a key never written reads as 0. For example, isred_mes = 1
        // with the rest 0 gives VISIBLE, while a stored 2 does not count.
        for (String flag : RED_FLAGS) {
            if (sharedPreferences.getInt(flag, 0) == 1) {
                show = true;
            }
        }
        red.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
