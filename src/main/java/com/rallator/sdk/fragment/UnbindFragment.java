/*
 * Lets a logged-in user remove the phone number bound to their account, confirmed by an SMS code.
 * Tapping get-code posts a signed JSON request; on success a Timer ticks every second, lowering
 * count and posting message 1 to the handler, which shows a countdown on the button and re-enables
 * it at zero. Submit checks the code format, hides the keyboard and posts a second signed request;
 * success clears the stored phone and returns to InfoActivity. The timer, task and count are
 * shared state, reset to 60 on back, success and destroy. Each request creates the loading dialog
 * in onstart, and the response handlers cancel it.
 */
package com.rallator.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.HttpTool;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.LoginCheckVild;
import com.rallator.sdk.tools.ToastTool;
import com.rallator.sdk.tools.Tool;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class UnbindFragment extends Fragment implements View.OnClickListener {
	private Button back;
	private TextView num_txt;
	private EditText edit_code;
	private Button getCode, submit;
	public SharedPreferences sharedPreferences;
	private Dialog dialog;

	private Timer timer;
	private TimerTask task;
	private int count = 60;

	/**
	 * Runs on the main thread, so the TimerTask's background ticks can update the button. Because
	 * the task decrements before posting, the first tick shows 59 and the last shows 0.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				getCode.setEnabled(false);
				getCode.setText("可重取(" + count + ")");
				// After 60 ticks (about 60 seconds) both the timer and task are stopped and the
				// button returns to its idle label, ready for another request.
				if (count <= 0) {
					timer.cancel();
					task.cancel();
					count = 60;
					getCode.setEnabled(true);
					getCode.setText("获取验证码");
				}
				break;

			}
		}

	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops tick messages that are still queued, so none reaches the views after the fragment
		// is gone.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count = 60;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				Helper.getLayoutId(getActivity(), "xdsy_fragment_unbind_phone"),
				null, false);
		// This store supplies the token, phone and name that both requests read.
		sharedPreferences = getActivity().getSharedPreferences(
				"xdsdk_info", Activity.MODE_PRIVATE);

		back = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_unbindphone_back"));
		submit = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_unbindphone_submit"));
		edit_code = (EditText) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_unbindphone_code"));

		num_txt = (TextView) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_unbindphone_num"));

		getCode = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_unbindphone_getcode"));
		back.setOnClickListener(this);
		getCode.setOnClickListener(this);
		submit.setOnClickListener(this);
		// The phone comes from the stored preferences and is an empty string when none is saved.
		num_txt.setText("已绑定手机："
				+ Tool.replaceString(sharedPreferences.getString("phone", ""),
						4));

		return v;
	}

	protected void onSubmitClick() {
		// Only a code that passes the format check reaches the network; otherwise the user gets a
		// toast and nothing is sent.
		if (!LoginCheckVild.isCheckNO(edit_code.getText().toString())) {
			ToastTool.showToast(getActivity(), "验证码格式错误!", 2500);
		} else {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_code.getWindowToken(), 0); // 强制隐藏键盘
			doUnbindTask();
		}
	}

	private void doUnbindTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			js.put("token", sharedPreferences.getString("token", ""));
			js.put("phone", sharedPreferences.getString("phone", ""));
			js.put("type", 2);
			js.put("sms_code", edit_code.getText().toString());
			// The signature is computed over the exact JSON string that is then posted as the body
			// and passed as a query parameter. Any change to the body after this point would no
			// longer match it.
			String sign = DesTool.getSign(getActivity(), js.toString(),
					sharedPreferences);
			HttpTool.getInstance().postJson(
					"https://api.example/v3/user/setphone" + "?sign=" + sign,
					js.toString(), new HttpTool.HttpCallBack() {

						@Override
						public void onstart() {
							dialog = Helper.loadingDialog(getActivity(),
									"正在解绑...");
						}

						@Override
						public void onError(String meg) {
							dialog.cancel();
							ToastTool.showToast(getActivity(), "网络连接出错！",
									2500);
						}

						@Override
						public void onSuccess(String data) {
							getUnbindDataSuccess(data);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected void getUnbindDataSuccess(String data) {
		LogUtils.i(22, "解绑手机back>>>>>>>>>>" + data);
		try {
			JSONObject jo = new JSONObject(data);
			// An errno of 1 means success, and loadSuccess cancels the dialog itself. An errno of
			// 2 is a token error handed to Helper.showTokenErro. Any other value shows the
			// server's msg text.
			if (jo.getInt("errno") == 1) {
				loadSuccess();
			} else if (jo.getInt("errno") == 2) {// token错误
				dialog.cancel();
				Helper.showTokenErro(getActivity(), sharedPreferences);
			} else {
				dialog.cancel();
				ToastTool.showToast(getActivity(), jo.getString("msg"),
						2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误!",
					2500);
		}
	}

	/**
	 * Stops the countdown before leaving, so no ticks keep posting to a finished screen.
	 */
	protected void onBackClick() {
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count = 60;
		InfoActivity.show(getActivity(), 0);
		getActivity().finish();
	}

	public void loadSuccess() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Storing an empty phone makes later reads of "phone" see no bound number.
		editor.putString("phone", "");
		editor.commit();
		dialog.cancel();
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count = 60;
		ToastTool.showToast(getActivity(), "手机解绑成功!", 2500);
		InfoActivity.show(getActivity(), 0);
		getActivity().finish();
	}

	/**
	 * Only builds the task; the caller must schedule it. A cancelled TimerTask cannot be scheduled
	 * again, so each countdown needs a new one.
	 */
	private void startTask() {

		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; the handler reads count on the main thread.
				count--;
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
	}

	@Override
	public void onClick(View v) {
		// View ids are looked up by resource name at runtime, so each branch compares against a
		// resolved id.
		if (v.getId() == Helper.getResId(getActivity(), "xdsy_unbindphone_back")) {
			onBackClick();
		}
		if (v.getId() == Helper.getResId(getActivity(),
				"xdsy_unbindphone_getcode")) {
			getCodeTask();
		}
		if (v.getId() == Helper.getResId(getActivity(),
				"xdsy_unbindphone_submit")) {
			onSubmitClick();
		}
	}

	private void getCodeTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			js.put("token", sharedPreferences.getString("token",
					""));
			js.put("username", sharedPreferences.getString(
					"name", ""));
			js.put("type", 3);
			String sign = DesTool.getSign(getActivity(), js.toString(),
					sharedPreferences);
			HttpTool.getInstance().postJson(
					"https://api.example/v3/user/sms" + "?sign=" + sign,
					js.toString(), new HttpTool.HttpCallBack() {

						@Override
						public void onstart() {
							dialog = Helper.loadingDialog(getActivity(),
									"正在获取验证码...");
						}

						@Override
						public void onError(String meg) {
							dialog.cancel();
							ToastTool.showToast(getActivity(), "网络连接出错,请稍后再试!",
									2500);
						}

						@Override
						public void onSuccess(String data) {
							getCodeDataSuccess(data);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void getCodeDataSuccess(String data) {
		LogUtils.i(22, "验证码back>>>>>>>>>>" + data);
		try {
			JSONObject jo = new JSONObject(data);
			if (jo.getInt("errno") == 1) {
				dialog.cancel();
				// A cancelled Timer cannot be reused, so any running countdown is stopped and a
				// new Timer is created.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				startTask();
				// With a delay of 0 and a period of 1000 ms, the first tick fires immediately.
				timer.schedule(task, 0, 1000);
				ToastTool.showToast(getActivity(), "验证码已发送，请注意查收！",
						2500);
			} else if (jo.getInt("errno") == 2) {// token错误
				dialog.cancel();
				Helper.showTokenErro(getActivity(), sharedPreferences);
			} else {
				dialog.cancel();
				ToastTool.showToast(getActivity(), jo.getString("msg"),
						2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误!",
					2500);
		}
	}
}
