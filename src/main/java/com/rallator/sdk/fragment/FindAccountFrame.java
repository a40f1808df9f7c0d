/*
 * Resets a forgotten password by SMS code: the user requests a code for a phone number, then
 * submits the phone, the code and a new password. Both requests carry device identifiers taken
 * from the preferences, falling back to ApkInfo values, plus a sign computed over the JSON body.
 * After a code is sent, a Timer thread decrements count once per second and posts message 1 to the
 * Handler, which updates the button on the UI thread and locks the phone field until the count
 * runs out. On a successful reset the returned username and the new password are stored, and
 * doBack clears the form, stops the countdown and returns LoginActivity to fragment 0; onDestroy
 * also stops the countdown.
 */
package com.rallator.sdk.fragment;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.activity.LoginActivity;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.tools.AESHelper;
import com.rallator.sdk.tools.ApkInfo;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.HttpTool;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.LoginCheckVild;
import com.rallator.sdk.tools.ToastTool;
import com.rallator.sdk.tools.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过手机验证码重置密码
 */
@SuppressLint("HandlerLeak")
public class FindAccountFrame extends Fragment implements View.OnClickListener{
	
	private EditText find_phone,find_code,find_pwd;
	private Button getCode_btn,find_back_btn,find_confirm_btn;
	private TextView to_service;
	private Dialog dialog;
	private TimerTask task;
	private Timer timer;
	private SharedPreferences sharedPreferences;
	/**
	 * Seconds left before a code can be requested again; every path that stops the countdown
	 * resets it to 60.
	 */
	private int count=60;
	private LinearLayout lin;
	
	private ImageView top_logo;
	private TextView top_view_txt;
	private LinearLayout top_view;
	
	/**
	 * 验证码重取倒计时
	 */
	private Handler handler = new Handler(){
		// Runs on the UI thread for each tick. With schedule(task, 0, 1000), the first tick fires
		// at once, so the button first shows 59; on the 60th tick count reaches 0 and the same
		// message restores the button, so "(0)" is replaced immediately.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 1:
				getCode_btn.setEnabled(false);
				find_phone.setEnabled(false);
				getCode_btn.setText("可重取("+count+")");
                if(count<=0){
					timer.cancel();
					task.cancel();
					count=60;
					getCode_btn.setEnabled(true);
					getCode_btn.setText("获取验证码");
					find_phone.setEnabled(true);
				}
				break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(Helper.getLayoutId(getActivity(), "xdsy_view_findpass"), null, false);
		sharedPreferences=getActivity().getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
		
		lin=(LinearLayout)v.findViewById(Helper.getResId(getActivity(),"xdsy_findaccount_line"));
		int width;
		// A missing "sreen" entry defaults to 4. Landscape uses 85% of the screen width and any
		// other value uses 48%; for example, 1280 px gives 1088 or 614 (614.4 truncated).
		if(sharedPreferences.getInt("sreen", 4)==CertificateActivity.SCREEN_LAND){
			width=(int)(Tool.getScreenWidth(getActivity())*0.85);
		}else{
			width=(int)(Tool.getScreenWidth(getActivity())*0.48);
		}
		ViewGroup.LayoutParams layoutParams=lin.getLayoutParams();
		layoutParams.width=width;
		lin.setLayoutParams(layoutParams);
		initView(v);
		return v;
	}
	/**
	 * 获取控件
	 * @param v
	 */
	private void initView(View v) {
		top_view=(LinearLayout)v.findViewById(Helper.getResId(getActivity(),"xdsy_common_findpass_top_view"));
		top_logo=(ImageView)top_view.findViewById(Helper.getResId(getActivity(),"xdsy_top_logo"));
		top_view_txt=(TextView)top_view.findViewById(Helper.getResId(getActivity(),"xdsy_top_name"));
		find_phone=(EditText)v.findViewById(Helper.getResId(getActivity(),"xdsy_findpass_mobile"));
		find_code=(EditText)v.findViewById(Helper.getResId(getActivity(),"xdsy_findpass_code"));
		find_pwd=(EditText)v.findViewById(Helper.getResId(getActivity(),"xdsy_findpass_newpass"));
		getCode_btn=(Button)v.findViewById(Helper.getResId(getActivity(),"xdsy_findpass_getcode"));
		find_back_btn=(Button)v.findViewById(Helper.getResId(getActivity(),"xdsy_findpass_back"));
		find_confirm_btn=(Button)v.findViewById(Helper.getResId(getActivity(),"xdsy_findpass_confirm"));
		to_service=(TextView)v.findViewById(Helper.getResId(getActivity(),"xdsy_to_ser"));
		// When isHideLogo is set, a text title is shown in place of the logo.
		if(XDSdk.isHideLogo){
			top_logo.setVisibility(View.GONE);
			top_view_txt.setVisibility(View.VISIBLE);
			top_view_txt.setText("找回帐号");
		}
		 getCode_btn.setOnClickListener(this);
		find_confirm_btn.setOnClickListener(this);
		to_service.setClickable(true);	
		to_service.setOnClickListener(this);
		 
		find_back_btn.setOnClickListener(this);
	}
	/**
	 * OnClick事件
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()==Helper.getResId(getActivity(),"xdsy_findpass_getcode")){
			doGetCode();
		}else if(v.getId()==Helper.getResId(getActivity(),"xdsy_findpass_confirm")){
			doConfirmCheck();
		}else if(v.getId()==Helper.getResId(getActivity(),"xdsy_to_ser")){
			// "0" is passed when no platform_qq value is stored.
			Helper.startQQ(getActivity(), sharedPreferences.getString("platform_qq", "0"),sharedPreferences);
		}else if(v.getId()==Helper.getResId(getActivity(),"xdsy_findpass_back")){
			doBack();
		}
	}
	/**
	 * 发送验证码
	 */
	private void doGetCode() {
		// An invalid number is rejected here, so it never reaches the server or starts the
		// countdown.
		if (!LoginCheckVild.isMobileNO(find_phone.getText().toString())) {
			ToastTool.showToast(getActivity(),
					"手机号格式错误,正确格式:11位手机号！", 2500);
		} else {
			getCodeTask();
		}

	}
	/**
	 * 获取手机验证码Task
	 */
	@SuppressWarnings("static-access")
	private void getCodeTask() {
		try {
			MyJSONObject js=new MyJSONObject();
			// Java evaluates each fallback argument (the config id and the ApkInfo calls) even
			// when a stored value exists, because arguments are computed before getInt or
			// getString runs.
			js.put("channel_ad_id", sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId")));
			js.put("random_id",sharedPreferences.getString("random_id", ApkInfo.getRandomId(getActivity(),sharedPreferences)));
			js.put("imei",sharedPreferences.getString("imei",ApkInfo.getImei(getActivity())));
			js.put("mac",sharedPreferences.getString("mac",ApkInfo.getMac(getActivity())));
			js.put("type", 2);
			js.put("phone", find_phone.getText().toString());
			String sign=DesTool.getSign(getActivity(),js.toString(),sharedPreferences);
			HttpTool.getInstance().postJson("https://apix.sdk.example/v3/user/smsnologin?sign="+sign, js.toString(),new HttpTool.HttpCallBack() {
				public void onstart() {
					dialog=Helper.loadingDialog(getActivity(), "正在获取验证码...");
				}
				@Override
				public void onError(String meg) {
					dialog.cancel();
					ToastTool.showToast(getActivity(), "网络连接出错!", 2500);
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
	/**
	 * 处理获取验证返回数据
	 * @param data
	 */
	protected void getCodeDataSuccess(String data) {
		try {
			JSONObject jo=new JSONObject(data);
			if(jo.getInt("errno")==1){
				dialog.cancel();
				// A cancelled Timer cannot schedule again, and a TimerTask can be scheduled only
				// once, so a new Timer is made and startTask must create a fresh task before
				// schedule.
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
				startTask();
				timer.schedule(task, 0, 1000);
				ToastTool.showToast(getActivity(), "验证码已经发送至手机", 2500);
			}else{
				dialog.cancel();
				ToastTool.showToast(getActivity(), jo.getString("msg"), 2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误!", 2500);
		}
		
		
	}
	/**
	 * 返回登陆页面
	 */
	private void doBack(){
		// Used both by the back button and after a successful reset, so it fully restores the form
		// and stops any running countdown before switching fragments.
		find_phone.setEnabled(true);
		getCode_btn.setEnabled(true);
		getCode_btn.setText("获取验证码");
		find_pwd.setText("");
		find_phone.setText("");
		find_code.setText("");
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count=60;
		((LoginActivity)getActivity()).setCurFragment(0);
		LoginFrame.findAccount();
		
	}
	/**
	 * 检查提交的信息
	 */
	private void doConfirmCheck(){
		// Phone, code and password are checked in that order; only the first failure is reported,
		// and the request is sent only when all three pass.
		if(!LoginCheckVild.isMobileNO(find_phone.getText().toString())){
			ToastTool.showToast(getActivity(), "手机号格式错误,正确格式:11位数字", 2500);
		}
		else if(!LoginCheckVild.isCheckNO(find_code.getText().toString())){
			ToastTool.showToast(getActivity(), "验证码格式错误！", 2500);
		}else if(!LoginCheckVild.checkValid(find_pwd.getText().toString(),9)){
			ToastTool.showToast(getActivity(), "密码格式错误！", 2500);
		}else{
			doFindTask();
		}
	}
	/**
	 * 找回密码Task
	 */
	@SuppressWarnings("static-access")
	private void doFindTask(){
		try {
			MyJSONObject js = new MyJSONObject();
			js.put("channel_ad_id", sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId")));
			js.put("random_id", sharedPreferences.getString("random_id", ApkInfo.getRandomId(getActivity(),sharedPreferences)));
			js.put("imei", sharedPreferences.getString("imei", ApkInfo.getImei(getActivity())));
			js.put("mac", sharedPreferences.getString("mac", ApkInfo.getMac(getActivity())));
			js.put("phone", find_phone.getText().toString());
			js.put("sms_code", find_code.getText().toString());
			// Encrypted with the transport scheme; loadSuccess separately stores the same text
			// with encryptLocal.
			js.put("new_password", AESHelper.encrypt(find_pwd.getText().toString(), getActivity(), sharedPreferences));
			String sign = DesTool.getSign(getActivity(), js.toString(),sharedPreferences);
			HttpTool.getInstance().postJson("https://apix.sdk.example/v3/user/resetpassnologin?sign=" + sign, js.toString(),
					new HttpTool.HttpCallBack() {

						@Override
						public void onstart() {
							dialog = Helper.loadingDialog(getActivity(), "正在验证...");
						}

						@Override
						public void onError(String meg) {
							dialog.cancel();
							ToastTool.showToast(getActivity(), "网络连接出错！", 2500);
						}

						@Override
						public void onSuccess(String data) {
							getFindDataSuccess(data);
						}

					});
		} catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		

	}
	/**
	 * 处理找回密码返回数据
	 * @param data
	 */
	protected void getFindDataSuccess(String data) {
		LogUtils.i(22, "确定找回密码back>>>>>>>>"+ data);
		try {
			JSONObject jo = new JSONObject(data);
			if (jo.getInt("errno")==1) {
				// If the data object or its username is missing, loadSuccess throws before
				// cancelling the dialog, and the catch below cancels it and shows the server-data
				// error.
				loadSuccess(jo.getJSONObject("data"));
			} else {
				dialog.cancel();
				ToastTool.showToast(getActivity(), jo.getString("msg"), 2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误!", 2500);
		}
	
	}
	/**
	 * 开始计时
	 */
	private void startTask(){
		task=new TimerTask() {
			@Override
			public void run() {
				count--;
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
	}
	
	/*
	 * 解析账号
	 */
	public List<HashMap<String, String>> getFindLst(JSONArray jsonArray) throws JSONException {

		// Wraps each string element into a map under "username", the same shape as the saved user
		// list; for example, ["a","b"] becomes [{username=a}, {username=b}].
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("username", jsonArray.getString(i));
			list.add(map);
		}
		return list;
	}

	/*
	 * 验证成功
	 */

	public void loadSuccess(JSONObject js) throws JSONException {
		// The username returned by the server overwrites "name", and the remember flags are set so
		// the login page can use the stored credentials; commit is synchronous, so the values are
		// saved before doBack runs.
		sharedPreferences.edit().putString("name",js.getString("username"))
				.putString("password", AESHelper.encryptLocal(find_pwd.getText().toString()))
				.putBoolean("hasCount", true)
				.putBoolean("remember", true).commit();

		dialog.cancel();
		ToastTool.showToast(getActivity(), "重置密码成功，请重新登录", 2500);
		doBack();
	}
	/*
	 * 移除Handler
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending tick messages so the Handler does not touch views after destruction, then
		// stops the timer and resets count.
		handler.removeCallbacksAndMessages(null);
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		count=60;
	}
}
