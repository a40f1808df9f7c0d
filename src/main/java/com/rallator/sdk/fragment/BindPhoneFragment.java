/*
 * Runs the phone-binding screen: the user requests an SMS code for a phone number and then submits
 * that code to bind it. Both requests put the stored token and the phone into JSON, sign that
 * exact string with DesTool, and POST it with the signature in the query. Replies branch on errno:
 * 1 is success, 2 is a token error, and anything else toasts the server's msg. A Timer thread
 * decrements count each second and posts to a main-thread Handler, which drives a 60-second resend
 * countdown. The bind_from preference decides whether leaving returns to InfoActivity (0) or
 * reports a login success in onDestroy (1).
 */
package com.rallator.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.HttpTool;
import com.rallator.sdk.tools.HttpTool.HttpCallBack;
import com.rallator.sdk.tools.InterTool;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.LoginCheckVild;
import com.rallator.sdk.tools.ToastTool;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@SuppressLint({ "ValidFragment", "WorldWriteableFiles", "WorldReadableFiles",
		"HandlerLeak" })
public class BindPhoneFragment extends Fragment implements OnClickListener {
	private Button submit, back, getCode;
	private EditText edit_phone, edit_code;
	public SharedPreferences sharedPreferences;
	private Dialog dialog;
	// Seconds left before a code can be re-requested; shared by the timer thread and the handler,
	// and reset to 60 on every exit path.
	private int count = 60;
	private Timer timer;
	private TimerTask task;
	// Built with the no-argument constructor, so it runs on the looper of the thread that creates
	// the fragment; this lets timer ticks touch views there.
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// On each tick the phone field and button stay disabled, so the number cannot change
			// mid-countdown. The first tick fires immediately and shows 59; when count reaches 0
			// the timer stops and the controls are restored.
			case 1:
				edit_phone.setEnabled(false);
				getCode.setEnabled(false);
				getCode.setText("可重取(" + count + ")");
				if (count <= 0) {
					timer.cancel();
					task.cancel();
					count = 60;
					edit_phone.setEnabled(true);
					getCode.setEnabled(true);
					getCode.setText("获取验证码");
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops queued ticks so none run against views after destruction.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count = 60;
		// When bind_from is 1, closing the screen by any path reports login success using the uid,
		// timestamp and sign saved in preferences, then requests float parameters.
		if (sharedPreferences.getInt("bind_from", 0) == 1) {
			XDSdk.userListener.onLoginSuccess(
					sharedPreferences.getInt("uid", 0),
					sharedPreferences.getInt("login_tstamp", 0),
					sharedPreferences.getString("login_sign", ""));
			InterTool.getInstance(getActivity()).getFloatParams(getActivity());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(Helper.getLayoutId(getActivity(),
				"xdsy_fragment_bind_phone"), null, false);
		sharedPreferences = getActivity().getSharedPreferences("xdsdk_info",
				Context.MODE_PRIVATE);
		back = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_bindphone_back"));
		submit = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_bindphone_submit"));
		getCode = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_bindphone_getcode"));
		edit_code = (EditText) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_bindphone_code"));
		edit_phone = (EditText) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_bindphone_phone"));
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		getCode.setOnClickListener(this);
		return v;
	}

	private void onBackClick() {
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count = 60;
		// When bind_from is 0, the info screen is reopened before finishing; otherwise only
		// finishing, which leads to the onDestroy report.
		if (sharedPreferences.getInt("bind_from", 0) == 0) {
			InfoActivity.show(getActivity(), 0);
			getActivity().finish();
		} else {
			getActivity().finish();
		}
	}

	private void onSubmitClick() {
		// The phone is checked first, then the code; the keyboard is hidden only when both pass.
		if (!LoginCheckVild.isMobileNO(edit_phone.getText().toString())) {
			ToastTool.showToast(getActivity(), "电话号码格式错误!", 2500);
		} else if (!LoginCheckVild.isCheckNO(edit_code.getText().toString())) {
			ToastTool.showToast(getActivity(), "验证码格式错误!", 2500);
		} else {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_code.getWindowToken(), 0);
			doBindTask();
		}
	}

	private void doBindTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			js.put("token", sharedPreferences.getString("token", ""));
			js.put("phone", edit_phone.getText().toString());
			js.put("type", 1);
			js.put("sms_code", edit_code.getText().toString());
			// The signature covers the exact serialized string that is posted, so the payload must
			// not change after this line.
			String sign = DesTool.getSign(getActivity(), js.toString(),
					sharedPreferences);
			HttpTool.getInstance().postJson(
					"https://api.example/v3/user/setphone?sign=" + sign,
					js.toString(), new HttpCallBack() {
						@Override
						public void onstart() {
							// The loading dialog exists only from onstart onward; every reply path
							// below cancels it.
							dialog = Helper.loadingDialog(getActivity(),
									"正在验证...");
						}

						@Override
						public void onError(String meg) {
							dialog.cancel();
							ToastTool.showToast(getActivity(), "网络连接出错！",
									2500);
						}

						@Override
						public void onSuccess(String data) {
							getBindDataSuccess(data);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void getBindDataSuccess(String data) {
		LogUtils.i(22, "绑定手机>>>>>>>>>>" + data);
		try {
			JSONObject jo = new JSONObject(data);
			// errno 1 saves the phone and leaves the screen, errno 2 triggers re-login handling,
			// and any other value shows the server message.
			if (jo.getInt("errno") == 1) {
				loadSuccess();
			} else if (jo.getInt("errno") == 2) {
				loadTokenErro();
			} else {
				dialog.cancel();
				ToastTool.showToast(getActivity(), jo.getString("msg"), 2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误!", 2500);
		}
	}

	private void onGetCodeClick() {
		if (!LoginCheckVild.isMobileNO(edit_phone.getText().toString())) {
			ToastTool.showToast(getActivity(), "电话号码格式错误!", 2500);
		} else {
			getCodeTask();
		}
	}

	private void getCodeTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			js.put("token", sharedPreferences.getString("token", ""));
			js.put("phone", edit_phone.getText().toString());
			js.put("type", 1);
			String sign = DesTool.getSign(getActivity(), js.toString(),
					sharedPreferences);
			HttpTool.getInstance().postJson(
					"https://api.example/v3/user/sms?sign=" + sign, js.toString(),
					new HttpCallBack() {
						@Override
						public void onstart() {
							dialog = Helper.loadingDialog(getActivity(),
									"正在获取验证码...");
						}

						@Override
						public void onError(String meg) {
							dialog.cancel();
							ToastTool.showToast(getActivity(),
									"网络连接出错,请稍后再试!", 2500);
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
				// Any earlier timer is cancelled first so that two countdowns never run at once.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				// The task must be built before scheduling because schedule uses the task field;
				// it runs with no delay and then every 1000 ms.
				startTask();
				timer.schedule(task, 0, 1000);

				ToastTool.showToast(getActivity(), "验证码已发送，请注意查收！", 2500);
			} else if (jo.getInt("errno") == 2) {
				dialog.cancel();
				Helper.showTokenErro(getActivity(), sharedPreferences);
			} else {
				dialog.cancel();
				ToastTool.showToast(getActivity(), jo.getString("msg"), 2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误!", 2500);
		}
	}

	// A new TimerTask is built for each countdown because a TimerTask that was already scheduled
	// cannot be scheduled again.
	private void startTask() {
		task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's background thread, so it only decrements count and hands UI
				// work to the handler.
				count--;
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
	}

	// Stops the countdown and resets it before handing the expired-token case to the shared
	// helper.
	public void loadTokenErro() {
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count = 60;
		dialog.cancel();
		Helper.showTokenErro(getActivity(), sharedPreferences);
	}

	@SuppressWarnings("deprecation")
	public void loadSuccess() {
		// The bound number is saved to preferences; commit writes synchronously before the screen
		// closes.
		Editor e = sharedPreferences.edit();
		e.putString("phone", edit_phone.getText().toString());
		e.commit();
		dialog.cancel();
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count = 60;
		if (sharedPreferences.getInt("bind_from", 0) == 0) {
			ToastTool.showToast(getActivity(), "绑定手机成功!", 2500);
			InfoActivity.show(getActivity(), 0);
			getActivity().finish();
		} else {
			getActivity().finish();
			ToastTool.showToast(getActivity(), "绑定手机成功，进入游戏", 2500);
		}
	}

	@Override
	public void onClick(View v) {
		// View ids are resolved by resource name at runtime, matching how onCreateView looks up
		// the same views.
		if (v.getId() == Helper.getResId(getActivity(), "xdsy_bindphone_back")) {
			onBackClick();
		} else if (v.getId() == Helper.getResId(getActivity(),
				"xdsy_bindphone_submit")) {
			onSubmitClick();
		} else if (v.getId() == Helper.getResId(getActivity(),
				"xdsy_bindphone_getcode")) {
			onGetCodeClick();
		}
	}
}
