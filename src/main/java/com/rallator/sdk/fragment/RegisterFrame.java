/*
 * Registration screen shown inside LoginActivity. It sizes its panel from a stored screen mode,
 * checks the typed name, password and agreement state, and posts a signed JSON request either to
 * fetch a generated account, which only fills the two fields, or to register the typed one. On a
 * successful register reply, saveData writes the session and a newest-first account list to the
 * "xdsdk_info" preferences, getCerType sets cer_type, and checkToCer then reports the login to
 * XDSdk.userListener or opens CertificateActivity. Each request's onstart callback creates the
 * shared dialog field, and the reply handlers cancel it.
 */
package com.rallator.sdk.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.activity.LoginActivity;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.bean.XdUser;
import com.rallator.sdk.tools.AESHelper;
import com.rallator.sdk.tools.ApkInfo;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.HttpTool;
import com.rallator.sdk.tools.InterTool;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.LoginCheckVild;
import com.rallator.sdk.tools.ToastTool;
import com.rallator.sdk.tools.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterFrame extends Fragment implements View.OnClickListener,
		TextWatcher {

	/**
	 * Starts true, so the agreement counts as accepted until the check button toggles it off.
	 */
	private boolean has_read = true;
	private Dialog dialog;
	private Button regist_btn, read_btn, name_clear, pass_clear, regist_fast_btn,goback;
	private TextView to_service_txt, top_view_txt;
	private EditText edit_re_name, edit_re_pwd;
	private String user_name, user_pwd, fe_name, fe_pass;
	/**
	 * Saved accounts, newest first; replaced from the "userlist" preference in initView and capped
	 * at ten entries in saveData.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private SharedPreferences sharedPreferences;
	/**
	 * cer_type stays 26 unless getCerType changes it, and checkToCer goes straight to the game
	 * only while it equals 26; has_cer receives identify_status from the register reply.
	 */
	private int cer_type = 26,has_cer = 2;
	/**
	 * Message from the register reply, passed on to CertificateActivity.
	 */
	private String cer_msg = "";
	private LinearLayout lin,top_view;
	private ImageView top_logo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(Helper.getLayoutId(getActivity(),
				"xdsy_view_regist"), null, false);
		sharedPreferences = getActivity().getSharedPreferences("xdsdk_info",
				Context.MODE_PRIVATE);
		lin = (LinearLayout) v
				.findViewById(Helper.getResId(getActivity(), "xdsy_register_line"));
		WindowManager wm = this.getActivity().getWindowManager();
		Display display = wm.getDefaultDisplay();
		int widthSize ;
		// the stored landscape mode uses the wider layout
		if (sharedPreferences.getInt("sreen", 4) == CertificateActivity.SCREEN_LAND) {
			// With a 1920-pixel display this branch gives 1632; the other branch gives 921,
			// because the int cast drops the fraction of 921.6.
			widthSize = (int) (display.getWidth() * 0.85);
		} else {
			widthSize = (int) (display.getWidth() * 0.48);
		}
		
		// Only the width is changed; the height keeps whatever the layout file set.
		ViewGroup.LayoutParams layoutParams = lin.getLayoutParams();
		layoutParams.width = widthSize;
		lin.setLayoutParams(layoutParams);
		// Must run after sharedPreferences is assigned, because initView reads the saved account
		// list from it.
		initView(v);
		return v;
	}

	private void initView(View v) {
		top_view = (LinearLayout) v
				.findViewById(Helper.getResId(getActivity(), "xdsy_common_register_top_view"));
		top_logo = (ImageView) top_view.findViewById(Helper.getResId(getActivity(), "xdsy_top_logo"));
		top_view_txt = (TextView) top_view.findViewById(Helper.getResId(getActivity(), "xdsy_top_name"));
		edit_re_name = (EditText) v
				.findViewById(Helper.getResId(getActivity(), "xdsy_regist_account"));
		edit_re_pwd = (EditText) v
				.findViewById(Helper.getResId(getActivity(), "xdsy_regist_pass"));
		regist_btn = (Button) v
				.findViewById(Helper.getResId(getActivity(), "xdsy_regist_confirm"));
		read_btn = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_regist_agreement_check"));
		regist_fast_btn = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_regist_fast"));
		to_service_txt = (TextView) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_regist_agreement_btn"));
		name_clear = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_regist_account_clear"));
		pass_clear = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_regist_pass_clear"));
		goback = (Button) v.findViewById(Helper.getResId(getActivity(),
				"xdsy_goback_login"));
		// With the logo hidden, a text title takes its place in the header.
		if (XDSdk.isHideLogo) {
			top_logo.setVisibility(View.GONE);
			top_view_txt.setVisibility(View.VISIBLE);
			top_view_txt.setText("注册帐号");
		}
		read_btn.setOnClickListener(this);
		name_clear.setOnClickListener(this);
		pass_clear.setOnClickListener(this);
		regist_btn.setOnClickListener(this);
		to_service_txt.setClickable(true);
		to_service_txt.setOnClickListener(this);
		regist_fast_btn.setOnClickListener(this);
		goback.setOnClickListener(this);
        // Both fields share this fragment as watcher, so an edit in either one refreshes both
        // clear buttons.
        edit_re_name.addTextChangedListener(this);
        edit_re_pwd.addTextChangedListener(this);
        // When the key is missing, list stays the empty list created with the field.
        String stringlist = sharedPreferences.getString("userlist", null);
        if(stringlist != null){
        	list = Tool.stringToUserList(stringlist);
        }
	}

	@Override
	public void onClick(View v) {
		// Ids are resolved by name on each click and checked in order; only the first matching
		// branch runs.
		if (v.getId() == Helper.getResId(getActivity(), "xdsy_regist_agreement_check")) {
			doAgree(v);

		} else if (v.getId() == Helper.getResId(getActivity(),
				"xdsy_regist_account_clear")) {
			edit_re_name.setText("");

		} else if (v.getId() == Helper.getResId(getActivity(),
				"xdsy_regist_pass_clear")) {
			edit_re_pwd.setText("");

		} else if (v.getId() == Helper.getResId(getActivity(), "xdsy_regist_confirm")) {
			// Copied into fields so that regist, the request body and saveData all use the same
			// text.
			user_name = edit_re_name.getText().toString();
			user_pwd = edit_re_pwd.getText().toString();
			regist();
		} else if (v.getId() == Helper.getResId(getActivity(),
				"xdsy_regist_agreement_btn")) {
			Helper.createServiceDialog(getActivity(),sharedPreferences);
		}else if (v.getId() == Helper.getResId(getActivity(), "xdsy_regist_fast")) {
			doFastRegisterTask();
		}else if (v.getId() == Helper.getResId(getActivity(), "xdsy_goback_login")) {
			// The fields are cleared before LoginActivity switches to its fragment index 0.
			edit_re_name.setText("");
			edit_re_pwd.setText("");
			((LoginActivity)getActivity()).setCurFragment(0);
		}
	}

	/**
	 * Sends only channel_ad_id, signed; a successful reply just fills the name and password
	 * fields, so the user still has to press confirm to register.
	 */
	private void doFastRegisterTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			// The stored value wins; the config value is only the default, although Java evaluates
			// that argument on every call.
			int channel_ad_id = sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId"));
			js.put("channel_ad_id", channel_ad_id);	
			// The sign is computed over the exact JSON text that is posted, so the body must not
			// change after this line.
			String sign = DesTool.getSign(getActivity(), js.toString(),sharedPreferences);
			String fastRegisterUrl = "https://api.gamesdk.example/v3/user/quickreg?sign="
					+  sign;
			HttpTool.getInstance().postJson(fastRegisterUrl, js.toString(), new HttpTool.HttpCallBack() {
				
				@Override
				public void onstart() {
					dialog = Helper.loadingDialog(getActivity(), "正在获取数据...");
				}
				
				@Override
				public void onError(String meg) {
					// Relies on onstart having already run to create the dialog.
					dialog.cancel();
					ToastTool.showToast(getActivity(), "网络异常,请稍后再试！",2500);
				}
				
				@Override
				public void onSuccess(String data) {
					getFastRegisterDataSuccess(data);
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * errno 1 means success: data.username and the decrypted data.password go into the fields; any
	 * other errno shows the server's msg. JSON parsing failures and other failures, such as
	 * decryption, show different toasts, and all three branches cancel the dialog.
	 */
	protected void getFastRegisterDataSuccess(String data) {
		LogUtils.i(22, "一键注册back>>>>>>>>>>"+data);
		try {
			JSONObject jobj = new JSONObject(data);
			int errno = jobj.getInt("errno");
			String msg = jobj.getString("msg");
			if (errno == 1) {
				JSONObject jo = jobj.getJSONObject("data");
				fe_name = jo.getString("username");
				// The password arrives encrypted and is decrypted with the stored settings before
				// it is shown.
				fe_pass = AESHelper.decrypt(jo.getString("password"),getActivity(),sharedPreferences);
				dialog.cancel();
				edit_re_name.setText(fe_name);
				edit_re_pwd.setText(fe_pass);
			} else {
				dialog.cancel();
				ToastTool.showToast(getActivity(), msg, 2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误1！", 2500);
			e.printStackTrace();
		}catch(Exception e){
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误2！", 2500);
			e.printStackTrace();
		}
	}

	/**
	 * Flips has_read and swaps the button's drawable to match, so the picture always reflects the
	 * flag.
	 */
	private void doAgree(View v) {
		if (!has_read) {
			has_read = true;
			v.setBackgroundResource(Helper.getResDraw(getActivity(), "xdsy_re_checked"));
		} else {
			has_read = false;
			v.setBackgroundResource(Helper.getResDraw(getActivity(), "xdsy_re_check"));
		}
	}

	/**
	 * Checks run in order (name, password, agreement); only the first failure is shown, and the
	 * request is sent only when all three pass.
	 */
	protected void regist() {
		if (!LoginCheckVild.checkValid(user_name, 8)) {
			ToastTool.showToast(getActivity(), "用户名格式错误,正确格式:3-18位字母数字或下划线！", 2500);
		} else if (!LoginCheckVild.checkValid(user_pwd, 9)) {
			ToastTool.showToast(getActivity(), "密码格式错误,正确格式：6-20位字母数字！", 2500);
		} else if (!has_read) {
			ToastTool.showToast(getActivity(), "是否同意游戏协议？", 2500);
		} else {
			doRegisterTask();
		}
	}

	/**
	 * Builds the body from the channel id, device identifiers, name, encrypted password and SDK
	 * version, signs it, and posts it; any exception while building it only shows a generic toast.
	 */
	private void doRegisterTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			int channel_ad_id = sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId"));
			// As with channel_ad_id, each stored value is preferred and the ApkInfo value serves
			// only as its default.
			String random_id = sharedPreferences.getString("random_id", ApkInfo.getRandomId(getActivity(), sharedPreferences));
			String imei = sharedPreferences.getString("imei", ApkInfo.getImei(getActivity()));
			String mac = sharedPreferences.getString("mac", ApkInfo.getMac(getActivity()));
			js.put("channel_ad_id", channel_ad_id);
			js.put("random_id", random_id);
			js.put("imei", imei);
			js.put("mac", mac);
			js.put("username", user_name);
			// This request copy uses AESHelper.encrypt; saveData stores a different copy made with
			// encryptLocal.
			js.put("password",AESHelper.encrypt(user_pwd, getActivity(), sharedPreferences));
			js.put("sdk_version", "3.3.0");	
			String sign = DesTool.getSign(getActivity(), js.toString(),sharedPreferences);
			String reqUrl = "https://api.gamesdk.example/v3/user/register?sign="
					+  sign;
			HttpTool.getInstance().postJson(reqUrl, js.toString(), new HttpTool.HttpCallBack() {
				
				@Override
				public void onstart() {
					dialog = Helper.loadingDialog(getActivity(), "正在注册...");
				}
				
				@Override
				public void onError(String meg) {
					dialog.cancel();
					ToastTool.showToast(getActivity(), "网络异常,请稍后再试！",2500);
				}
				
				@Override
				public void onSuccess(String data) {
					getRegisterDataSuccess(data);
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
			ToastTool.showToast(getActivity(), "注册失败,请稍后再试！", 2500);
		}catch(Exception e){
			e.printStackTrace();
			ToastTool.showToast(getActivity(), "注册失败,请稍后再试！", 2500);
		}	
	}
	
	/**
	 * On errno 1, saveData must run before checkToCer, because it sets has_cer and cer_type, which
	 * checkToCer reads. A JSONException from either call is caught below, which cancels the dialog
	 * and shows a toast.
	 */
	protected void getRegisterDataSuccess(String data) {
		try {
			JSONObject jobj = new JSONObject(data);
			int errno = jobj.getInt("errno");
			String msg = jobj.getString("msg");
			if (errno == 1) {
				JSONObject jo = jobj.getJSONObject("data");
				saveData(jo);
				 dialog.cancel();
				checkToCer(jo);
			} else {
				dialog.cancel();
        		ToastTool.showToast(getActivity(), msg, 2500);		
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误！", 2500);
			e.printStackTrace();
		}
	}

	/**
	 * Prepends the account, trims the list, writes the session fields, resets counters and update
	 * times, records the identify state and commits. Then it sets cer_type and marks XDSdk as
	 * logged in.
	 */
	public void saveData(JSONObject jo) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", user_name);
		map.put("userpass", AESHelper.encryptLocal(user_pwd));
		// A new entry is prepended without removing older entries for the same name, so a name can
		// appear more than once.
		list.add(0,map);
		// Example: with ten saved accounts, the insert makes eleven and one pass removes index 10,
		// the oldest.
		while (list.size() > 10) {
			list.remove(10);
		}
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("name", user_name);
		// Same encryptLocal value as the list entry.
		editor.putString("password", map.get("userpass"));
		editor.putInt("uid", jo.getInt("userid"));
		editor.putString("phone", jo.getString("phone"));
		editor.putBoolean("hasCount", true);
		editor.putBoolean("remember", true);
		editor.putString("token", jo.getString("token"));
		editor.putInt("isF", 1);
		editor.putString("bind_qq", jo.getString("qq"));
		editor.putInt("is_pay_user",jo.getInt("is_pay_user"));
		editor.putInt("login_tstamp", jo.getInt("tstamp"));	
		editor.putString("login_sign", jo.getString("sign"));
		// Flags and update times are reset to zero for the newly registered account.
		editor.putInt("isred_mes", 0);
		editor.putInt("isred_kf", 0);
		editor.putInt("isred_ac", 0);
		editor.putInt("isred", 0);
		editor.putInt("isred_peck", 0);	
		editor.putString("recommend_update_time", "0");
		editor.putString("ac_update_time", "0");
		editor.putString("peck_update_time", "0");
		editor.putInt("message_update_time", 0);
		editor.putInt("service_update_time", 0);	
		String userListString = Tool.userListToString(list);
		editor.putString("userlist", userListString);	
		// identify_status 1 sets is_cer_user true; any other value sets it false.
		has_cer = jo.getInt("identify_status");
		if (has_cer == 1) {
			editor.putBoolean("is_cer_user", true);
		}else{
			editor.putBoolean("is_cer_user", false);
		}
		// If any earlier jo read throws, nothing is committed and the exception reaches
		// getRegisterDataSuccess.
		editor.commit();
		getCerType(jo);
		XDSdk.isLogin = true;
		Tool.GetandSaveCurrentImage(getActivity());
	}
	
	/**
	 * identify_ask 1 resets cer_type to 26; 2 and 3 set UNCERTIFIED or LOGINAGAIN only while
	 * has_cer is not 1; other values leave it unchanged. Example: ask 3 with status 1 keeps 26, so
	 * checkToCer goes to the game.
	 */
	private void getCerType(JSONObject jo) throws JSONException{
		cer_msg = jo.getString("identify_msg");
		int cerT = jo.getInt("identify_ask");
		switch (cerT) {
		case 1:
			cer_type = 26;
			break;
		case 2:
			if (has_cer != 1) {
				cer_type = CertificateActivity.UNCERTIFIED;
			}
			break;
		case 3:
			if (has_cer != 1) {
				cer_type = CertificateActivity.LOGINAGAIN;
			}		
			break;	
		}		
	}
	/**
	 * 26 goes to the game; any other value opens the certificate screen.
	 */
	public void checkToCer(JSONObject jo) throws JSONException{		
		if (cer_type == 26) {
			toGame(jo);				
		}else{
			toCer(jo);			
		}		
	}

	/**
	 * Hands CertificateActivity the sign, uid and tstamp as an XdUser, plus cer_type, the
	 * FROM_LOGIN origin and cer_msg, then finishes the login activity.
	 */
	private void toCer(JSONObject jo) throws JSONException {
		XdUser user = new XdUser();	
		user.setSign(jo.getString("sign"));
		user.setUid(jo.getInt("userid"));
		user.setTstamp(jo.getInt("tstamp"));
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("cer_type", cer_type);
		bundle.putInt("cer_from", CertificateActivity.FROM_LOGIN);
		bundle.putString("cer_msg", cer_msg);
		bundle.putSerializable("user", user);
		intent.putExtras(bundle);
		intent.setClass(getActivity(), CertificateActivity.class);
		getActivity().startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * With a listener set, reports userid, tstamp and sign, finishes the activity and then
	 * requests the float parameters; without one, it only shows a toast and the activity stays
	 * open.
	 */
	public void toGame(JSONObject jo) throws JSONException{
		if (XDSdk.userListener != null) {
			XDSdk.userListener.onLoginSuccess(jo.getInt("userid"), jo.getInt("tstamp"), jo.getString("sign"));
			getActivity().finish();
			InterTool.getInstance(getActivity()).getFloatParams(getActivity());
		}else{
			ToastTool.showToast(getActivity(), "程序发生未知错误，请退出游戏重新登录！", 2500);
		}	
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Reads both fields whatever changed, so each clear button is visible exactly when its field
	 * holds text.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (edit_re_name.getText().length() > 0) {
			name_clear.setVisibility(View.VISIBLE);
		}
		if (edit_re_name.getText().length() == 0) {
			name_clear.setVisibility(View.INVISIBLE);
		}
		if (edit_re_pwd.getText().length() > 0) {
			pass_clear.setVisibility(View.VISIBLE);
		}
		if (edit_re_pwd.getText().length() == 0) {
			pass_clear.setVisibility(View.INVISIBLE);
		}
	}

}
