/*
 * Shows a titled WebView page whose URL is extended with signed query parameters built from stored
 * preferences. The constructor keeps the title and base URL and publishes the instance in the
 * static webFragment field. onCreateView chooses the parameter set by title, then loads the page
 * with JavaScript enabled and custom web, chrome and download clients. The public handler reacts
 * to messages 34 and 33 by hiding or showing the back button, and to message 35 by updating the
 * progress bar.
 */
package com.rallator.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.inter.MyDownLoadListener;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.MyChromeClient;
import com.rallator.sdk.tools.MyWebClient;
import com.rallator.sdk.tools.Tool;

import org.json.JSONException;

@SuppressLint({ "ValidFragment", "SetJavaScriptEnabled", "HandlerLeak",
		"WorldReadableFiles", "WorldWriteableFiles" })
public class WebFragment extends Fragment implements View.OnClickListener {
	private Button back;
	private WebView webview;
	private ProgressBar bar;
	String mURL = null;
	String mTitle = null;
	public SharedPreferences sharedPreferences;
	public static WebFragment webFragment;

	@SuppressLint("ValidFragment")
	public WebFragment(String title, String url) {
		webFragment = this;
		mTitle = title;
		mURL = url;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	// The bar is hidden once p exceeds 99, meaning the load is complete; for example, 45 keeps it
	// visible at 45.
	protected void setBar(int p) {
		if (p > 99) {
			bar.setVisibility(View.GONE);
		} else {
			bar.setVisibility(View.VISIBLE);
		}
		bar.setProgress(p);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				Helper.getLayoutId(getActivity(), "xdsy_fragment_web"), null,
				false);
		sharedPreferences = getActivity().getSharedPreferences(
				"xdsdk_info", Activity.MODE_PRIVATE);

		// The call to equals requires a non-null title. The gift centre title adds server_id to
		// both the signature and the query.
		if (mTitle.equals("礼包中心")) {
			setGiftUrl();
		} else {
			setOtherUrl();
		}

		TextView tv = (TextView) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_web_title"));

		back = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_fra_web_back"));

		webview = (WebView) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_web_webview"));

		bar = (ProgressBar) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_web_bar"));

		View btn = v.findViewById(Helper.getResId(getActivity(),
				"xdsy_web_back"));// 返回游戏按钮

		tv.setText(mTitle);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new MyWebClient(36));
		webview.setWebChromeClient(new MyChromeClient(getActivity(), 36));
		webview.setDownloadListener(new MyDownLoadListener(getActivity()));
		webview.loadUrl(mURL);

		btn.setClickable(true);
		btn.setOnClickListener(this);
		back.setOnClickListener(this);
		return v;
	}

	// Signs the JSON of channel_ad_id and token, then appends the encoded signature and the same
	// values as query parameters. This assumes mURL has no query string of its own, because
	// "?sign=" is appended directly. When preferences lack channel_ad_id, the configured
	// "channelAdId" value is used instead.
	private void setOtherUrl() {
		MyJSONObject js = new MyJSONObject();
		try {
			js.put(
					"channel_ad_id",
					String.valueOf(sharedPreferences.getInt("channel_ad_id",
							Tool.getConfigId(getActivity(), "channelAdId"))));
			js.put("token", sharedPreferences.getString("token", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String sign = DesTool
				.getSign(getActivity(), js.toString(), sharedPreferences);
		LogUtils.i(22, sign);
		mURL = mURL
				+ "?sign="
				+ Tool.doEncode(sign)
				+ "&channel_ad_id="
				+ Tool.doEncode(String.valueOf(sharedPreferences.getInt(
						"channel_ad_id",
						Tool.getConfigId(getActivity(), "channelAdId"))))
				+ "&token="
				+ Tool.doEncode(sharedPreferences.getString("token", ""));
	}

	private void setGiftUrl() {
		MyJSONObject js = new MyJSONObject();
		try {
			js.put(
					"channel_ad_id",
					String.valueOf(sharedPreferences.getInt("channel_ad_id",
							Tool.getConfigId(getActivity(), "channelAdId"))));
			// Falls back to 0 when no serverId is stored, and the same fallback is used in the
			// query below.
			js.put("server_id", String.valueOf(sharedPreferences.getInt(
					"serverId", 0)));
			js.put("token", sharedPreferences.getString("token", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String sign = DesTool
				.getSign(getActivity(), js.toString(), sharedPreferences);
		LogUtils.i(22, sign);
		mURL = mURL
				+ "?sign="
				+ Tool.doEncode(sign)
				+ "&channel_ad_id="
				+ Tool.doEncode(String.valueOf(sharedPreferences.getInt(
						"channel_ad_id",
						Tool.getConfigId(getActivity(), "channelAdId"))))
				+ "&server_id="
				+ Tool.doEncode(String.valueOf(sharedPreferences.getInt(
						"serverId", 0)))
				+ "&token="
				+ Tool.doEncode(sharedPreferences.getString("token", ""));
	}

	// Closes the whole host activity rather than stepping back through the web history.
	private void onBackToGameClick() {
		getActivity().finish();
	}

	// Public so that code outside this fragment can post these message codes to it.
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 34:
				back.setVisibility(View.INVISIBLE);
				break;
			case 33:
				back.setVisibility(View.VISIBLE);
				back.setText("上一页");
				break;
			case 35:
				// Uses 1 when the message carries no "pro" value.
				setBar(msg.getData().getInt("pro", 1));
				break;
			}
		}

	};

	@Override
	public void onClick(View v) {
		if (v.getId() == Helper.getResId(getActivity(), "xdsy_web_back")) {
			onBackToGameClick();
		} else if (v.getId() == Helper.getResId(getActivity(),
				"xdsy_fra_web_back")) {
			// Steps back only when the WebView has history; otherwise the tap does nothing.
			if (webview.canGoBack()) {
				webview.goBack();
			}
		}

	}
}
