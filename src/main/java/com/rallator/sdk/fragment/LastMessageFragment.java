/*
 * Shows a web page of the latest messages inside the SDK's info screen. When the view is created
 * it builds a signed URL from values in the "xdsdk_info" preferences and loads it in a WebView
 * with JavaScript enabled. The back button steps back through the web history, and only when that
 * history is used up does it return to the info screen. While its view exists, the static
 * lastFragment points at the instance, and the handler's messages update the progress bar and the
 * back button label.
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

import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.inter.MyDownLoadListener;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.MyChromeClient;
import com.rallator.sdk.tools.MyWebClient;
import com.rallator.sdk.tools.Tool;

import org.json.JSONException;

@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
public class LastMessageFragment extends Fragment implements View.OnClickListener{
	private WebView webview;
	private Button back;
	private Button close;
	private ProgressBar bar;
	public static LastMessageFragment lastFragment = null;
	public SharedPreferences sharedPreferences;
	// The handler is bound to the Looper of the thread that constructs the fragment. Message 35
	// carries a progress value under "pro", which defaults to 1 when absent. Messages 33 and 34
	// switch the back button label between "上一页" and "消息列表". Any other code is ignored.
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 35:
				setBar(msg.getData().getInt("pro", 1));
				break;
			case 33:
				back.setText("上一页");
				break;
			case 34:
				back.setText("消息列表");
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending messages are dropped before teardown so handleMessage does not touch views of a
		// destroyed fragment.
		handler.removeCallbacksAndMessages(null); 
		// The static reference is cleared only if it still points at this instance, so a newer
		// instance that has already registered itself keeps its entry.
		if (lastFragment == this) {
			lastFragment = null;
		}
		if (webview != null) {
			webview.destroy();
		}
	}
	// The bar hides at 100 or more and shows below that. For example, pro=100 gives GONE and
	// pro=40 gives a visible bar at 40. The progress value is set in both cases.
	protected void setBar(int pro) {
		if(pro>99){
			bar.setVisibility(View.GONE);
		}else{
			bar.setVisibility(View.VISIBLE);
		}
		bar.setProgress(pro);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lastFragment = this;
		View v = inflater.inflate(Helper.getLayoutId(getActivity(), "xdsy_fragment_last_message"),null,false);
		sharedPreferences = getActivity().getSharedPreferences("xdsdk_info", Activity.MODE_PRIVATE);
		//签名
		MyJSONObject js = new MyJSONObject();
		try {
			// The signature covers channel_ad_id as a string and the token. The stored channel id
			// wins, and the config value is used only when nothing is stored.
			js.put("channel_ad_id", String.valueOf(sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId"))));
			js.put("token", sharedPreferences.getString("token", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String sign = DesTool.getSign(getActivity(), js.toString(), sharedPreferences);
		
		// The URL is the stored base, then the encoded message_update_time (0 when absent), then a
		// query carrying sign, channel_ad_id and token, each encoded. These are the same channel
		// and token values that were signed above.
		String url = sharedPreferences.getString("last_message_url", "") + Tool.doEncode(String.valueOf(sharedPreferences.getInt("message_update_time",0))) + "?sign=" + 
				Tool.doEncode(sign) + "&channel_ad_id=" + Tool.doEncode(String.valueOf(sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId")))) + "&token=" + Tool.doEncode(sharedPreferences.getString("token", ""));
		// 只记录不含签名和令牌的部分
		LogUtils.i(22, "最新消息跳转url>>>>" + url.substring(0, url.indexOf("?sign=")));
		
		back = (Button) v.findViewById(Helper.getResId(getActivity(), "xdsy_last_mes_back"));
		close = (Button) v.findViewById(Helper.getResId(getActivity(), "xdsy_last_mes_colse"));
		webview = (WebView) v.findViewById(Helper.getResId(getActivity(), "xdsy_last_mes_webview"));
		bar = (ProgressBar) v.findViewById(Helper.getResId(getActivity(), "xdsy_last_mes_bar"));
		
		back.setOnClickListener(this);
		close.setOnClickListener(this);
		
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setJavaScriptEnabled(true);
		
		webview.setWebViewClient(new MyWebClient(40));
		webview.setWebChromeClient(new MyChromeClient(getActivity(), 40));
		webview.setDownloadListener(new MyDownLoadListener(getActivity()));

		webview.loadUrl(url);
		return v;
	}
	// Called once the web history is used up. It casts the host to InfoActivity and switches it to
	// fragment 8, so the fragment must be hosted by an InfoActivity.
	protected void onBackClick() {
		((InfoActivity)getActivity()).setCurFragment(8);
	}

	@Override
	public void onClick(View v) {
		// View ids are resolved by resource name at runtime through Helper and compared with the
		// clicked view's id.
		if(v.getId()==Helper.getResId(getActivity(), "xdsy_last_mes_back")){
			if(webview.canGoBack())
				webview.goBack();
			else
				onBackClick();
			
		}
		if(v.getId()==Helper.getResId(getActivity(), "xdsy_last_mes_colse")){
			getActivity().finish();
		}
	}
}
