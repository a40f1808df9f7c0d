/*
 * Sends a JSON body by HTTP POST on a new background thread and reports the result through an
 * HttpCallBack. The callback's onstart runs at once on the calling thread, while onSuccess and
 * onError are posted to the main thread through one shared Handler. The public postJson passes to
 * postURL, which opens the connection with getHttpURLConnection, writes the body and reads the
 * reply with commonGetResult. Callers share one instance through getInstance.
 */
package com.rallator.sdk.tools;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTool {
    public static HttpTool instance = null;
    /**
     * Bound to the main looper, so results posted here run on the UI thread whatever thread the
     * request ran on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static HttpTool getInstance() {
        if (instance == null) {
            instance = new HttpTool();
        }
        return instance;
    }

    public void postJson(final String url, final String json,
                         final HttpCallBack callback) {
        postURL(url, json, callback);
    }

    private void postURL(final String url, final String json,
                         final HttpCallBack callback) {
        // Runs on the caller's thread before any network work, so onstart fires even when the url
        // is null.
        onStart(callback);
        if (url == null) {
            // A null url never starts a thread, and the error still reaches the callback later
            // through the main-thread Handler.
            onError(callback, "url is null");
        } else {
            new Thread(new Runnable() {
                public void run() {
                    HttpURLConnection httpURLConnection = null;
                    try {
                        httpURLConnection = getHttpURLConnection(
                                url, "POST");
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setUseCaches(false);
                        OutputStream outputStream = httpURLConnection
                                .getOutputStream();
                        try {
                            outputStream.write(json.getBytes());
                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        // getInputStream throws IOException for HTTP error statuses, so a server
                        // error ends in the catch below rather than in onSuccess.
                        String data = commonGetResult(httpURLConnection);
                        if (data == null) {
                            onError(callback, "data is null");
                        } else {
                            onSuccess(callback, data);
                        }
                    } catch (IOException e) {
                        // Any IOException from opening, writing or reading lands here, and the
                        // callback sees only the fixed text "IOException", not the cause.
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        onError(callback, "IOException");
                    }
                }
            }).start();
        }
    }

    private HttpURLConnection getHttpURLConnection(String url, String requestWay)
            throws IOException {

        URL mUrl = new URL(url);

        HttpURLConnection httpURLConnection = (HttpURLConnection) mUrl
                .openConnection();
        httpURLConnection.setRequestMethod(requestWay);
        httpURLConnection.setRequestProperty("Charset", "UTF-8");
        // Only the connect phase is bounded, at 5000 ms.
        httpURLConnection.setConnectTimeout(5000);
        return httpURLConnection;
    }

    private String commonGetResult(HttpURLConnection httpURLConnection)
            throws IOException {
        if (httpURLConnection != null) {
            // Lines are appended with no separator, so a reply of the two lines a and b becomes
            // ab, and callers parse the joined text as one JSON object.
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    httpURLConnection.getInputStream(), "UTF-8"), 8 * 1024);
            StringBuffer resultBuffer = new StringBuffer("");
            String line = "";
            try {
                while ((line = br.readLine()) != null) {
                    resultBuffer.append(line);
                }
            } finally {
                br.close();
            }
            return resultBuffer.toString();
        }
        // Reached only when the connection passed in is null.
        return null;
    }

    public void onStart(final HttpCallBack callBack) {
        if (callBack != null) {
            callBack.onstart();
        }
    }

    public void onSuccess(final HttpCallBack callBack, final String data) {
        if (callBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onSuccess(data);
                }
            });
        }
    }

    public void onError(final HttpCallBack callBack, final String msg) {
        if (callBack != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onError(msg);
                }
            });
        }
    }

    /**
     * Only onSuccess must be overridden, because onstart and onError do nothing by default, so a
     * subclass that skips onError ignores failures.
     */
    public abstract static class HttpCallBack {
        public void onstart() {
        }

        public abstract void onSuccess(String data);

        public void onError(String msg) {
        }
    }
}
