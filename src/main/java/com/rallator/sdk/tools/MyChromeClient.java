/*
 * Forwards page progress and titles from a web view to the page chosen by tag through
 * MyWebClient.sendMessage, with the value packed in a Bundle.
 */
package com.rallator.sdk.tools;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 通知所在页面加载进度（35，"pro"）和网页标题（39，"title"）
 */
public class MyChromeClient extends WebChromeClient {
    private int tag;

    public MyChromeClient(Activity activity, int tag) {
        this.tag = tag;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        Bundle bundle = new Bundle();
        // Sent on every progress change from 0 to 100; if no live page matches the tag, the
        // message is dropped.
        bundle.putInt("pro", newProgress);
        MyWebClient.sendMessage(tag, 35, bundle);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        MyWebClient.sendMessage(tag, 39, bundle);
    }
}
