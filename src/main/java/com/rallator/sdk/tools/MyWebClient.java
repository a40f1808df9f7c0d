/*
 * After each finished load, reports whether the web view can go back. It also holds sendMessage,
 * the routing that both web clients use: the tag picks one page's static instance, and that
 * instance's handler receives the message.
 */
package com.rallator.sdk.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rallator.sdk.fragment.LastMessageFragment;
import com.rallator.sdk.fragment.ServiceCenterFragment;
import com.rallator.sdk.fragment.WebFragment;

/**
 * 页面加载完成后通知所在页面是否可以后退：33 可后退，34 不可后退
 */
public class MyWebClient extends WebViewClient {
    private int tag;

    public MyWebClient(int tag) {
        this.tag = tag;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // canGoBack is checked after the load ends, so the history already includes the new page.
        sendMessage(tag, view.canGoBack() ? 33 : 34, null);
    }

    /**
     * 按tag发消息给对应页面的handler：36 WebFragment，38 ServiceCenterFragment，40 LastMessageFragment
     */
    static void sendMessage(int tag, int what, Bundle data) {
        Handler handler = null;
        // Any other tag, or a page whose static instance is null, leaves handler null and the
        // message is dropped.
        if (tag == 36 && WebFragment.webFragment != null) {
            handler = WebFragment.webFragment.handler;
        } else if (tag == 38 && ServiceCenterFragment.serFragment != null) {
            handler = ServiceCenterFragment.serFragment.handler;
        } else if (tag == 40 && LastMessageFragment.lastFragment != null) {
            handler = LastMessageFragment.lastFragment.handler;
        }
        if (handler == null) {
            return;
        }
        // obtainMessage ties the message to this handler, so it is delivered on that handler's
        // thread.
        Message msg = handler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        handler.sendMessage(msg);
    }
}
