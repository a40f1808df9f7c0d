/*
 * Runs the account login screen. It prefills the name and password from preferences, checks their
 * format, posts a signed JSON login request, and on success stores the session and a list of
 * recent accounts. It then routes the user to certification, to phone binding, or back to the
 * game. Control runs doLogin → doLoginTask → getLoginDataSuccess → saveData (which calls
 * getCerType) → checkToCer → toCer or checkToBind → toGame. The fields cer_type, cer_msg and
 * has_cer are set during saveData and read by the routing methods, so saveData must finish before
 * checkToCer runs.
 */
package com.rallator.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.activity.CertificateActivity;
import com.rallator.sdk.activity.InfoActivity;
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

@SuppressLint("HandlerLeak")
public class LoginFrame extends Fragment implements View.OnClickListener{
	private ImageView top_logo;
	private TextView top_view_txt;
	private Button remember_btn;
	private Button toregist_btn;
	private Button login_btn;
	private ImageButton see_btn;
	private ImageButton more_btn;
	private TextView to_find_txt;
	/**
	 * These are static so the static findAccount can reach them. They hold the views and
	 * preferences of the most recently created instance.
	 */
	private static EditText edit_name;
	private static EditText edit_pwd;
	private static SharedPreferences sharedPreferences;
	private boolean see = false;
	/**
	 * Dropdown icon state. Because it is static, it keeps its value across instances.
	 */
	public static boolean more = true;
	private PopupWindow popupWindow;
	/**
	 * Recent accounts, newest first. Each map holds "username" and a locally encrypted "userpass",
	 * and saveData caps the list at 10.
	 */
	private List<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
	private LinearLayout top_view;
	private LinearLayout lin;
	private Dialog dialog;
	private String user_name;
	private String user_pwd;
	private RelativeLayout name_line;
	private RelativeLayout pwd_line;
	
	/**
	 * A value of 26 sends the user through checkToBind after login. Any other value, set by
	 * getCerType from CertificateActivity constants, sends the user to certification instead.
	 */
	private int cer_type = 26;
	private String cer_msg = "";
	/**
	 * Filled from the server's identify_status. A value of 1 is stored as is_cer_user true.
	 */
	private int has_cer = 2;
	
	
	/**
	 * Each time the fragment is shown again, both input rows are reset to the xdsy_edit_bg
	 * background.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			name_line.setBackgroundDrawable(getActivity().getResources().getDrawable(Helper.getResDraw(getActivity(), "xdsy_edit_bg")));
			pwd_line.setBackgroundDrawable(getActivity().getResources().getDrawable(Helper.getResDraw(getActivity(), "xdsy_edit_bg")));
		}
	}
	/**
	 * Requires onCreateView to have run at least once, because the static fields are null before
	 * that. The stored password is locally encrypted and is decrypted before it is shown.
	 */
	public static void findAccount(){
		edit_name.setText(sharedPreferences.getString("name", ""));
		edit_pwd.setText(AESHelper.decryptLocal(sharedPreferences.getString("password", "")));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(Helper.getLayoutId(getActivity(), "xdsy_view_login"),null,false);
		sharedPreferences = getActivity().getSharedPreferences("xdsdk_info", Activity.MODE_PRIVATE);
		lin = (LinearLayout) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_manual_line"));

		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		
		int widthSize = 0;
		// The "sreen" key defaults to 4. When it equals SCREEN_LAND, the form takes 85% of the
		// display width, otherwise 48%. For example, a 1920 px display gives 1632 in the first
		// case and 921 in the second (921.6 truncated).
		if(sharedPreferences.getInt("sreen", 4)==CertificateActivity.SCREEN_LAND){
			widthSize = (int)(display.getWidth() * 0.85);
		}else{
			widthSize = (int)(display.getWidth() * 0.48);
		}
		ViewGroup.LayoutParams layoutParams = lin.getLayoutParams();
		layoutParams.width = widthSize;
		lin.setLayoutParams(layoutParams);
		initView(v);

		return v;
	}
	private void initView(View v) {
		top_view = (LinearLayout) v.findViewById(Helper.getResId(getActivity(), "xdsy_common_login_top_view"));
		top_logo = (ImageView) top_view.findViewById(Helper.getResId(getActivity(), "xdsy_top_logo"));
		top_view_txt = (TextView) top_view.findViewById(Helper.getResId(getActivity(), "xdsy_top_name"));
		
		name_line = (RelativeLayout) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_manual_name_line"));
		pwd_line = (RelativeLayout) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_manual_pwd_line"));
		
		edit_name = (EditText) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_account"));
		edit_pwd = (EditText) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_pass"));
		
		remember_btn = (Button) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_remember"));
		login_btn = (Button) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_login"));
		toregist_btn = (Button) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_regist"));
		to_find_txt = (TextView) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_findpass"));
		see_btn = (ImageButton) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_pass_see"));
		more_btn = (ImageButton) v.findViewById(Helper.getResId(getActivity(), "xdsy_login_account_more"));
		
		
		if(XDSdk.isHideLogo){
			top_logo.setVisibility(View.GONE);
			top_view_txt.setVisibility(View.VISIBLE);
			top_view_txt.setText("帐号登录");
		}
		
		to_find_txt.setClickable(true);
		
		
		to_find_txt.setOnClickListener(this);
		remember_btn.setOnClickListener(this);
		toregist_btn.setOnClickListener(this);
		see_btn.setOnClickListener(this);
		more_btn.setOnClickListener(this);
		login_btn.setOnClickListener(this);

		// 获取列表
		String stringlist = sharedPreferences.getString("userlist", null);
		// The value is null when no account has been saved, so the list stays empty. INVISIBLE
		// then hides the dropdown button but keeps its space in the layout.
		if (stringlist != null) {
			list = Tool.stringToUserList(stringlist);
		}
		if(list.size()==0){
			more_btn.setVisibility(View.INVISIBLE);
		}
		edit_name.setText(sharedPreferences.getString("name", ""));
		// 设置光标
		edit_name.setSelection(sharedPreferences.getString("name", "").length());
		
		// "remember" defaults to true, so the saved password is prefilled unless the user has
		// turned the option off.
		if (!sharedPreferences.getBoolean("remember",true)) {
			edit_pwd.setText("");
			remember_btn.setBackgroundResource(Helper.getResDraw(getActivity(), "xdsy_re_check"));
		} else {
			edit_pwd.setText(AESHelper.decryptLocal(sharedPreferences.getString("password", "")));
			remember_btn.setBackgroundResource(Helper.getResDraw(getActivity(), "xdsy_re_checked"));
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == Helper.getResId(getActivity(), "xdsy_login_remember")) {
			// 设置记住密码
			doRemember();
		} else if (v.getId() == Helper.getResId(getActivity(), "xdsy_login_login")) {
			// 设置登录
			doLogin();
		} else if (v.getId() == Helper.getResId(getActivity(), "xdsy_login_regist")) {
			// 去注册
			((LoginActivity)getActivity()).setCurFragment(1);
		} else if (v.getId() == Helper.getResId(getActivity(), "xdsy_login_pass_see")) {
			// 密码明文暗文显示
			doPwdSee();
		} else if (v.getId() == Helper.getResId(getActivity(), "xdsy_login_account_more") ) {
			// 账号下拉菜单
			doAccountMore();
		} else if (v.getId() == Helper.getResId(getActivity(), "xdsy_login_findpass") ) {
			// 找回密码
			((LoginActivity)getActivity()).setCurFragment(2);
		}
	}
	private void doLogin(){
		user_name = edit_name.getText().toString();// 获取用户名
		user_pwd = edit_pwd.getText().toString();// 获取密码
		// The name is checked first, and the password only when the name passes, so at most one
		// toast appears. The request starts only when both checks pass.
		if (!LoginCheckVild.checkValid(user_name, 8)){
			ToastTool.showToast(getActivity(), "用户名格式错误,正确格式:3-18位字母数字或下划线！", 2500);
		}else{
			if((!LoginCheckVild.checkValid(user_pwd, 9))){
				ToastTool.showToast(getActivity(), "密码格式错误,正确格式：6-20位字母数字！", 2500);
			}else{
				doLoginTask();
			}
		}
	}
	private void doLoginTask(){
		try {
			MyJSONObject js = new MyJSONObject();
			// Each device field prefers the stored value. Java evaluates arguments eagerly, so the
			// ApkInfo fallback call runs even when a stored value exists.
			js.put("channel_ad_id", sharedPreferences.getInt("channel_ad_id", Tool.getConfigId(getActivity(), "channelAdId")));
			js.put("random_id", sharedPreferences.getString("random_id", ApkInfo.getRandomId(getActivity(), sharedPreferences)));
			js.put("imei", sharedPreferences.getString("imei", ApkInfo.getImei(getActivity())));
			js.put("mac", sharedPreferences.getString("mac", ApkInfo.getMac(getActivity())));
			js.put("username", user_name);
			// The password is sent with AESHelper.encrypt, while local storage uses encryptLocal.
			js.put("password", AESHelper.encrypt(user_pwd, getActivity(), sharedPreferences));
			js.put("sdk_version", "3.3.0");
			// The sign is computed over the exact JSON text that is posted, so the body must not
			// change after signing.
			String sign = DesTool.getSign(getActivity(), js.toString(),sharedPreferences);
			HttpTool.getInstance().postJson("https://api.sdk.example/v3/user/login"+"?sign="+sign, js.toString(), new HttpTool.HttpCallBack() {
				
				@Override
				public void onstart() {
					// The dialog is created only in onstart, and both onSuccess and onError cancel
					// it, so onstart must run first.
					dialog = Helper.loadingDialog(getActivity(), "正在登录...");
				}
				
				@Override
				public void onSuccess(String data) {
					 getLoginDataSuccess(data);
				}
				
				@Override
				public void onError(String meg) {
					dialog.cancel();
					ToastTool.showToast(getActivity(), "网络异常,请稍后再试！", 2500);
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * errno 1 means success. Any other value shows the server's msg. A JSONException here,
	 * including one from a field missing in saveData or the routing methods, cancels the dialog
	 * and shows a generic data-error toast.
	 */
	protected void getLoginDataSuccess(String data) {
		// 返回数据含令牌和签名，只记录长度
		LogUtils.i(22, "登录back>>>>>>>>>>"+(data == null ? 0 : data.length()));
		try {
			JSONObject jobj = new JSONObject(data);
			int errno = jobj.getInt("errno");
			String msg = jobj.getString("msg");
			if(errno==1){
				JSONObject jo = jobj.getJSONObject("data");
				// saveData must come first because it sets has_cer and cer_type, which checkToCer
				// reads.
				saveData(jo);
				dialog.cancel();
				checkToCer(jo);
			}else{
				dialog.cancel();
				ToastTool.showToast(getActivity(), msg, 2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误！", 2500);
		}
		
	}
	/**
	 * Flips the icon and the static flag, then builds and shows a new popup on every call. The
	 * popup is anchored under the name field, shifted 20 px left and 1 px down.
	 */
	private void doAccountMore() {
		// 显示下拉列表
		if (more) {
			more_btn.setImageResource(Helper.getResDraw(getActivity(), "xdsy_more_pressed"));
			more = false;
		} else {
			more_btn.setImageResource(Helper.getResDraw(getActivity(), "xdsy_more_press"));
			more = true;
		}
		popupWindow = Helper.getAccountPopupWindow(getActivity(), sharedPreferences,edit_name, edit_pwd, more_btn, list);
		popupWindow.showAsDropDown(edit_name, -20, 1);
	}
	/**
	 * Switches the password field between plain and masked text and swaps the icon to match.
	 */
	private void doPwdSee() {
		// 显示明文密码
		if (!see) {
			see_btn.setImageResource(Helper.getResDraw(getActivity(), "xdsy_pwd_see"));
			edit_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			see = true;
		} else {
			see_btn.setImageResource(Helper.getResDraw(getActivity(), "xdsy_pwd_nosee"));
			edit_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			see = false;
		}
	}
	/**
	 * Flips the stored "remember" flag (default true) and commits it at once. The new value
	 * decides whether the password is prefilled the next time the view is created.
	 */
	private void doRemember() {
		// 切换并存储记住密码状态
		
		boolean rem = sharedPreferences.getBoolean("remember", true);
		if (!rem) {
			remember_btn.setBackgroundResource(Helper.getResDraw(getActivity(), "xdsy_re_checked"));
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("remember", true);
			editor.commit();
		} else {
			remember_btn.setBackgroundResource(Helper.getResDraw(getActivity(), "xdsy_re_check"));
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("remember", false);
			editor.commit();
		}
	}
	/**
	 * Builds the new entry, removes earlier entries with the same username, trims the list to 9,
	 * then inserts the entry at the head. For example, with 10 saved accounts and a new name, the
	 * last one is dropped and the list stays at 10.
	 */
	public void saveData(JSONObject jo) throws JSONException{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", user_name);
		map.put("userpass", AESHelper.encryptLocal(user_pwd));
		// 账号存储
		if(list.size() > 0){
			for(int i = 0;i<list.size();i++){
				HashMap<String, String> map1 = list.get(i);
				String oldname = map1.get("username");
				if (user_name.equals(oldname)) {
					list.remove(i);
				}
			}
		}
		while(list.size()>=10){  //限制保存的账号数量，加上本帐号不超过10个
			list.remove(list.size()-1);
		}
		list.add(0, map);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("name", user_name);
		editor.putString("password", map.get("userpass"));
		editor.putInt("uid", jo.getInt("userid"));
		editor.putString("phone", jo.getString("phone"));
		editor.putBoolean("hasCount", true);
		editor.putString("bind_qq", jo.getString("qq"));
		editor.putString("token", jo.getString("token"));
		editor.putInt("is_pay_user", jo.getInt("is_pay_user"));
		
		editor.putInt("login_tstamp", jo.getInt("tstamp"));
		editor.putString("login_sign", jo.getString("sign"));

		// The editor's changes are not applied until commit, so getInt still reads the previous
		// uid here. When the uid differs, the red-dot flags and the update times are reset.
		if(sharedPreferences.getInt("uid", 0) != jo.getInt("userid")){
			//换号就清除信息中心的缓存数据
			editor.putInt("isred_mes",0);
			editor.putInt("isred_kf",0);
			editor.putInt("isred_ac",0);
			editor.putInt("isred",0);
			editor.putInt("isred_peck",0);
			editor.putString("recommend_update_time", "0");
			editor.putString("ac_update_time", "0");
			editor.putString("peck_update_time", "0");
			editor.putInt("message_update_time", 0);
			editor.putInt("service_update_time", 0);
		}
		String userListJson = Tool.userListToString(list);
		editor.putString("userlist", userListJson);
		
		has_cer = jo.getInt("identify_status");
		if(has_cer ==1){
			editor.putBoolean("is_cer_user", true);
		}else{
			editor.putBoolean("is_cer_user", false);
		}
		editor.commit();
		
		// getCerType reads has_cer, so it must run after has_cer is assigned above.
		getCerType(jo);
		XDSdk.isLogin = true;
		
	}
	/**
	 * identify_ask 1 sets 26. A value of 2 or 3 sets UNCERTIFIED or LOGINAGAIN, but only when
	 * has_cer is not 1. Otherwise, and for any other value, cer_type keeps its current value.
	 * identify_msg must be present, or a JSONException is thrown.
	 */
	private void getCerType(JSONObject jo) throws JSONException{
		//根据服务器数据和当前实名状态，判断实名认证的分类
		cer_msg = jo.getString("identify_msg");
		switch(jo.getInt("identify_ask")){
		case 1:
			cer_type = 26;
			break;
		case 2:
			if(has_cer==1){
				//已实名认证
			}else{
				//未实名认证
				cer_type = CertificateActivity.UNCERTIFIED;
			}
			break;
		case 3:
			if(has_cer==1){
				//已实名认证
			}else{
				//未实名认证
				cer_type = CertificateActivity.LOGINAGAIN;
			}
			break;
		}
		
	}
	/**
	 * 26 leads to the bind-or-game path, and every other value leads to certification.
	 */
	public void checkToCer(JSONObject jo) throws JSONException {
		if(cer_type ==26){
			checkToBind(jo);
		}else{
			toCer(jo);
		}
	}

	/**
	 * Each branch hands CertificateActivity the cer_type, cer_msg and a user carrying sign, uid
	 * and tstamp, then finishes this activity. With isF set to 1 and an empty phone, isF is
	 * cleared and bind_from is set. A paying user with an empty phone only sets bind_from. Both of
	 * these use FROM_LOGIN_TO_BIND, and the remaining case uses FROM_LOGIN.
	 */
	private void toCer(JSONObject jo) throws JSONException {
		XdUser user = new XdUser();
		user.setSign(jo.getString("sign"));
		user.setUid(jo.getInt("userid"));
		user.setTstamp(jo.getInt("tstamp"));
		if(sharedPreferences.getInt("isF", 0)==1&&jo.getString("phone").equals("")){
			SharedPreferences.Editor editor1 = sharedPreferences.edit();
			editor1.putInt("isF", 0);
			editor1.putInt("bind_from", 1);
			editor1.commit();
			
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("cer_type", cer_type);
			bundle.putInt("cer_from", CertificateActivity.FROM_LOGIN_TO_BIND);
			bundle.putString("cer_msg", cer_msg);
			bundle.putSerializable("user", user);
			intent.putExtras(bundle);
			intent.setClass(getActivity(), CertificateActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		}else if (sharedPreferences.getInt("is_pay_user", 0)==1&& jo.getString("phone").equals("")){
			//付费用户，且无手机信息
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("bind_from", 1);
			editor.commit();

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("cer_type", cer_type);
			bundle.putInt("cer_from", CertificateActivity.FROM_LOGIN_TO_BIND);
			bundle.putString("cer_msg", cer_msg);
			bundle.putSerializable("user", user);
			intent.putExtras(bundle);
			intent.setClass(getActivity(), CertificateActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		}else{
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("cer_type", cer_type);
			bundle.putInt("cer_from", CertificateActivity.FROM_LOGIN);
			bundle.putSerializable("user", user);
			bundle.putString("cer_msg", cer_msg);
			intent.putExtras(bundle);
			intent.setClass(getActivity(), CertificateActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		}
		
	}
	
	/**
	 * The listener receives userid, tstamp and sign. Without a listener, only a toast is shown and
	 * the activity stays open.
	 */
	private void toGame(JSONObject jo) throws JSONException {
		if (XDSdk.userListener != null) {
			XDSdk.userListener.onLoginSuccess(jo.getInt("userid"), jo.getInt("tstamp"),jo.getString("sign"));
			getActivity().finish();
			//获取浮标参数
			InterTool.getInstance(getActivity()).getFloatParams(getActivity());
		}else{
			ToastTool.showToast(getActivity(), "程序发生未知错误，请退出游戏重新登录！", 2500);
		}
	}

	/**
	 * Uses the same two empty-phone conditions as toCer, but opens InfoActivity page 2 instead of
	 * certification. Every other case goes straight to toGame.
	 */
	private void checkToBind(JSONObject jo) throws JSONException{
		if(sharedPreferences.getInt("isF", 0)==1&&jo.getString("phone").equals("")){
			SharedPreferences.Editor editor1 = sharedPreferences.edit();
			editor1.putInt("isF", 0);
			editor1.putInt("bind_from", 1);
			editor1.commit();
			
			InfoActivity.show(getActivity(), 2);
			getActivity().finish();
		}else if (sharedPreferences.getInt("is_pay_user", 0)==1&& jo.getString("phone").equals("")){
			//付费用户，且无手机信息
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("bind_from", 1);
			editor.commit();

			InfoActivity.show(getActivity(), 2);
			getActivity().finish();
		}else{
			toGame(jo);
		}
	}
	
	
	
}
