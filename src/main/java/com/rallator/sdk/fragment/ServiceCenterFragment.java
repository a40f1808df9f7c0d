/*
 * Shows the service-center web page in a WebView. It signs a JSON object holding channel_ad_id and
 * token, appends the URL-encoded sign, channel id and token to the stored service_center_url, and
 * loads the result. The handler updates the back button, title and progress bar from messages with
 * what codes 33, 34, 39 and 35. The web clients are created with 38, and the static serFragment
 * points at the instance whose view was created last.
 */
package com.rallator.sdk.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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

@SuppressLint({"SetJavaScriptEnabled", "HandlerLeak"})
public class ServiceCenterFragment extends Fragment implements View.OnClickListener{

	private WebView webview;
	private Button back, close;
	private TextView title_name;
	public SharedPreferences sharedPreferences;
	private ProgressBar bar;
	public static ServiceCenterFragment serFragment;

	// 33 shows the back button as "上一页", 34 hides it, 39 sets the title from the "title" extra and
	// 35 passes "pro" to setBar; other codes are ignored.
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 33:
				back.setVisibility(View.VISIBLE);
				back.setText("上一页");
				break;
			case 34:
				back.setVisibility(View.INVISIBLE);
				break;
			case 39:
				title_name.setText(msg.getData().getString("title"));
				break;
			case 35:
				// A message without "pro" counts as progress 1.
				setBar(msg.getData().getInt("pro", 1));
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Drops pending messages so that no queued update touches the views after the fragment is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	// Progress of 100 or more hides the bar; for example, 99 leaves it visible at 99.
	protected void setBar(int i) {
		if (i > 99) {
			bar.setVisibility(View.GONE);
		} else {
			bar.setVisibility(View.VISIBLE);
		}
		bar.setProgress(i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Assigned on each view creation, so it tracks the newest instance.
		serFragment = this;
		View v = inflater.inflate(Helper.getLayoutId(getActivity(),
				"xdsy_fragment_service_center"), null, false);
		sharedPreferences = getActivity().getSharedPreferences("xdsdk_info",
				Context.MODE_PRIVATE);
		MyJSONObject js = new MyJSONObject();
		try {
			// The channel id goes into the signed JSON as a string, with the config value as its
			// fallback default.
			js.put("channel_ad_id", String.valueOf(sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId"))));
			js.put("token", sharedPreferences.getString("token", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Signed even if a put above failed, in which case the sign covers whatever the object
		// holds.
		String sign = DesTool.getSign(getActivity(), js.toString(),sharedPreferences);
		title_name = (TextView) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_service_center_title"));
		back = (Button) v.findViewById(Helper.getResId(getActivity(), "xdsy_service_center_back"));
		close = (Button) v.findViewById(Helper.getResId(getActivity(), "xdsy_service_center_colse"));
	
		webview = (WebView) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_service_center_webview"));
		bar = (ProgressBar) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_service_center_bar"));
		back.setOnClickListener(this);
		close.setOnClickListener(this);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new MyWebClient(38));
		webview.setWebChromeClient(new MyChromeClient(getActivity(), 38));
		webview.setDownloadListener(new MyDownLoadListener(getActivity()));
		// Each query value goes through Tool.doEncode; the channel id uses the same
		// stored-or-config fallback as the signed JSON.
		String url = sharedPreferences.getString("service_center_url", "") + "?sign=" + Tool.doEncode(sign) + 
				"&channel_ad_id=" + Tool.doEncode(String.valueOf(sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId")))) + 
				"&token=" + Tool.doEncode(sharedPreferences.getString("token", ""));
		LogUtils.i(22,"客服中心跳转url>>>>"+sharedPreferences.getString("service_center_url", ""));
		webview.loadUrl(url);	
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == Helper.getResId(getActivity(), "xdsy_service_center_back")) {
			// With no page history, the back button does nothing.
			if (webview.canGoBack()) {
				webview.goBack();
			}
		}	
		if (v.getId() == Helper.getResId(getActivity(), "xdsy_service_center_colse")) {
			getActivity().finish();
		}
	}
}
