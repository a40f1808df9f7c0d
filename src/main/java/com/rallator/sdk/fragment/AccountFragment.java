/*
 * Builds the account page of the user center from the xdsdk_info preferences. onCreateView wires
 * every button to one click handler, caches the red-dot views and calls refresh, and refresh runs
 * again each time the fragment is unhidden. refresh shows the stored name, then either a masked
 * phone with the unbind button or an unbound notice with the bind button, and one dot per stored
 * flag. Clicks switch the host InfoActivity to a numbered page or close it; the bind button first
 * records bind_from as 0.
 */
package com.rallator.sdk.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.Tool;

/**
 * 用户中心帐号页（页面 0）
 */
public class AccountFragment extends Fragment implements View.OnClickListener {

    // 其他页面的按钮及对应的页面编号
    private static final String[] PAGE_IDS = { "xdsy_account_gift",
            "xdsy_account_activity", "xdsy_account_recommend",
            "xdsy_account_bbs", "xdsy_account_message",
            "xdsy_account_last_message", "xdsy_account_service" };
    /**
     * Parallel to PAGE_IDS: entry i is the page opened by the button named PAGE_IDS[i], so
     * xdsy_account_bbs at index 3 opens page 7. Both arrays must keep the same length and order.
     */
    private static final int[] PAGES = { 3, 5, 6, 7, 8, 9, 10 };
    // 红点及对应的标记
    private static final String[] RED_IDS = { "xdsy_account_gift_red",
            "xdsy_account_activity_red", "xdsy_account_recommend_red",
            "xdsy_account_message_red", "xdsy_account_service_red" };
    /**
     * Parallel to RED_IDS: dot i is shown only when the int stored under RED_FLAGS[i] equals 1. A
     * missing key reads as 0 and hides the dot.
     */
    private static final String[] RED_FLAGS = { "isred_peck", "isred_ac",
            "isred", "isred_mes", "isred_kf" };

    private TextView name_txt, phone_txt;
    private Button bind_btn, unbind_btn;
    /**
     * Filled in onCreateView, so refresh must not run before the view exists.
     */
    private View[] reds = new View[RED_IDS.length];
    /**
     * Null until onCreateView opens it.
     */
    public SharedPreferences sharedPreferences;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Re-reads the stored values on each return to view, so changes made to the phone or flags
        // while hidden appear.
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Layout and view ids are looked up by name at runtime. getIdentifier returns 0 when a
        // name is absent from the package.
        View v = inflater.inflate(Helper.getLayoutId(getActivity(),
                "xdsy_fragment_account"), null, false);
        sharedPreferences = getActivity().getSharedPreferences("xdsdk_info",
                Context.MODE_PRIVATE);
        name_txt = (TextView) v.findViewById(Helper.getResId(getActivity(),
                "xdsy_account_name"));
        phone_txt = (TextView) v.findViewById(Helper.getResId(getActivity(),
                "xdsy_account_phone"));
        bind_btn = (Button) v.findViewById(Helper.getResId(getActivity(),
                "xdsy_account_bindphone"));
        unbind_btn = (Button) v.findViewById(Helper.getResId(getActivity(),
                "xdsy_account_unbindphone"));
        bind_btn.setOnClickListener(this);
        unbind_btn.setOnClickListener(this);
        v.findViewById(Helper.getResId(getActivity(), "xdsy_account_changepass"))
                .setOnClickListener(this);
        v.findViewById(Helper.getResId(getActivity(), "xdsy_account_close"))
                .setOnClickListener(this);
        // All page buttons share this listener; onClick tells them apart by view id.
        for (String id : PAGE_IDS) {
            v.findViewById(Helper.getResId(getActivity(), id))
                    .setOnClickListener(this);
        }
        for (int i = 0; i < RED_IDS.length; i++) {
            reds[i] = v.findViewById(Helper.getResId(getActivity(), RED_IDS[i]));
        }
        refresh();
        return v;
    }

    /**
     * 刷新帐号、绑定手机和红点
     */
    private void refresh() {
        // An empty string, which is also the default for a missing key, counts as no bound phone.
        String phone = sharedPreferences.getString("phone", "");
        name_txt.setText("帐号：" + sharedPreferences.getString("name", ""));
        if (phone.equals("")) {
            phone_txt.setText("绑定手机：未绑定");
            bind_btn.setVisibility(View.VISIBLE);
            unbind_btn.setVisibility(View.GONE);
        } else {
            // Masks the middle 4 characters, so 13812345678 gives start (11-4)/2 = 3 and shows
            // 138****5678.
            phone_txt.setText("绑定手机：" + Tool.replaceString(phone, 4));
            bind_btn.setVisibility(View.GONE);
            unbind_btn.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < reds.length; i++) {
            reds[i].setVisibility(sharedPreferences.getInt(RED_FLAGS[i], 0) == 1
                    ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The host must be an InfoActivity, or this cast throws ClassCastException.
        InfoActivity act = (InfoActivity) getActivity();
        if (v.getId() == Helper.getResId(act, "xdsy_account_changepass")) {
            act.setCurFragment(1);
        } else if (v.getId() == Helper.getResId(act, "xdsy_account_bindphone")) {
            // 从用户中心进入绑定手机
            sharedPreferences.edit().putInt("bind_from", 0).commit();
            // The bind_from write above uses commit, which stores it synchronously before page 2
            // is opened.
            act.setCurFragment(2);
        } else if (v.getId() == Helper.getResId(act, "xdsy_account_unbindphone")) {
            act.setCurFragment(4);
        } else if (v.getId() == Helper.getResId(act, "xdsy_account_close")) {
            act.finish();
        } else {
            // Falls back to the page table; an id matching no entry does nothing.
            for (int i = 0; i < PAGE_IDS.length; i++) {
                if (v.getId() == Helper.getResId(act, PAGE_IDS[i])) {
                    act.setCurFragment(PAGES[i]);
                    break;
                }
            }
        }
    }
}
