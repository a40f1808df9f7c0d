/*
 * Lets a logged-in user change their password: submit checks the typed current password against
 * the one stored locally, validates the new one, and posts both encrypted with a sign. The
 * HttpTool callbacks drive the outcome: onstart opens a loading dialog that every later branch
 * cancels. On errno 1, loadSuccess rewrites the stored password, moves the account to the front of
 * the saved user list and returns to fragment 0 of the host InfoActivity. The preferences, the
 * cached list and the oldpwd/newpwd fields are shared; onSubmitClick must set the two passwords
 * before doModifyTask and loadSuccess read them.
 */
package com.rallator.sdk.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallator.sdk.activity.InfoActivity;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.tools.AESHelper;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.HttpTool;
import com.rallator.sdk.tools.LoginCheckVild;
import com.rallator.sdk.tools.ToastTool;
import com.rallator.sdk.tools.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码页面
 */
@SuppressLint({ "WorldWriteableFiles", "WorldReadableFiles" })
public class ChangePassFragment extends Fragment implements View.OnClickListener{

	private EditText m_oldpwd,m_newpwd;
	private TextView name_txt;
	private String oldpwd,newpwd;
	private Dialog dialog;
	public SharedPreferences sharedPreferences;
	private TextView notice_txt;
	// Cached copy of the saved accounts. It starts empty, is replaced in onCreateView when a
	// "userlist" preference exists, and is edited and written back by loadSuccess.
	private List<HashMap<String,String>> list=new ArrayList<HashMap<String,String>>();
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The view is not rebuilt on show/hide, so the phone notice is re-evaluated from the
		// preferences each time the fragment becomes visible.
		if(!hidden){
			checkHideView();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(Helper.getLayoutId(getActivity(), "xdsy_fragment_change_pass"), null, false);
		// Loaded before anything else because the name label, checkHideView and both request paths
		// all read these preferences.
		sharedPreferences=getActivity().getSharedPreferences("xdsdk_info", Context.MODE_PRIVATE);
		String stringlist = sharedPreferences.getString("userlist", null);
		if(stringlist!=null) {
			list=Tool.stringToUserList(stringlist);
		}
		Button back=(Button)v.findViewById(Helper.getResId(getActivity(),"xdsy_changepass_back"));
		Button submit=(Button)v.findViewById(Helper.getResId(getActivity(),"xdsy_changepass_submit"));
		m_oldpwd=(EditText)v.findViewById(Helper.getResId(getActivity(),"xdsy_changepass_curpass"));
		m_newpwd=(EditText)v.findViewById(Helper.getResId(getActivity(),"xdsy_changepass_newpass"));
		
		name_txt=(TextView)v.findViewById(Helper.getResId(getActivity(),"xdsy_changepass_name"));
		notice_txt=(TextView)v.findViewById(Helper.getResId(getActivity(),"xdsy_changepass_notice"));
		name_txt.setText("当前帐号:"+sharedPreferences.getString("name", ""));
		
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		checkHideView();
		return v;
	}
	/**
	 * 未绑定手机时显示提示
	 */
	private void checkHideView(){
		// A missing "phone" entry defaults to "", so it is treated the same as an unbound phone
		// and the notice is shown.
		if(sharedPreferences.getString("phone", "").equals("")){
			notice_txt.setVisibility(View.VISIBLE);
		}else{
			notice_txt.setVisibility(View.GONE);
		}
	}
	/**
	 * 清空输入并返回上一页
	 */
	private void onBackClick(){
		InfoActivity act=(InfoActivity)getActivity();
		m_oldpwd.setText("");
		m_newpwd.setText("");
		// Inputs are cleared before switching, so a later return to this page starts with empty
		// fields.
		act.setCurFragment(0);
	}
	/**
	 * 校验输入后提交修改
	 */
	private void onSubmitClick(){
		oldpwd=m_oldpwd.getText().toString();
		newpwd=m_newpwd.getText().toString();
		// The checks run in order and stop at the first failure, so at most one toast appears and
		// no request is sent unless all three pass.
		if(!oldpwd.equals(AESHelper.decryptLocal(sharedPreferences.getString("password", "")))){
			ToastTool.showToast(getActivity(), "当前密码错误！", 2500);
		}else if(!LoginCheckVild.checkValid(newpwd,9)){
			ToastTool.showToast(getActivity(), "新密码格式错误,正确格式：6-20位字母数字！", 2500);
		}else if(oldpwd.equals(newpwd)){
			ToastTool.showToast(getActivity(), "新旧密码不能相同！", 2500);
		}else{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
			// Closes the keyboard before the loading dialog appears.
			imm.hideSoftInputFromWindow(m_newpwd .getWindowToken(), 0);
			doModifyTask();
		}
	}
	/**
	 * 修改密码请求
	 */
	private void doModifyTask() {
		try {
			MyJSONObject js=new MyJSONObject();
			js.put("token", sharedPreferences.getString("token", ""));
			// For the request the passwords are encrypted with AESHelper.encrypt, while local
			// storage uses encryptLocal, so the two forms are not interchangeable.
			js.put("old_password",AESHelper.encrypt(oldpwd, getActivity(), sharedPreferences));
			js.put("new_password",AESHelper.encrypt(newpwd, getActivity(), sharedPreferences));
			@SuppressWarnings("static-access")
			String sign=DesTool.getSign(getActivity(),js.toString(),sharedPreferences);
			HttpTool.getInstance().postJson("https://apix.sdk.example/v3/user/resetpass?sign="+sign, js.toString(),new HttpTool.HttpCallBack() {
				public void onstart() {
					dialog=Helper.loadingDialog(getActivity(),"正在提交请求...");
				}
				@Override
				public void onError(String meg) {
					dialog.cancel();
					ToastTool.showToast(getActivity(), "网络异常，请稍后再试！", 2500);
				}
				@Override
				public void onSuccess(String data) {
					getModifyDataSuccess(data);
					
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	protected void getModifyDataSuccess(String data) {
		try {
			JSONObject jobj=new JSONObject(data);
			int errno = jobj.getInt("errno");
			String msg = jobj.getString("msg");
			// errno 1 is success, 2 goes to Helper.showTokenErro, and any other value shows the
			// server's msg; each branch cancels the dialog, the success path doing so inside
			// loadSuccess.
			if (errno==1) {
				loadSuccess();
			}else if(errno==2){
				dialog.cancel();
				Helper.showTokenErro(getActivity(), sharedPreferences);
			}else{
				dialog.cancel();
				ToastTool.showToast(getActivity(), msg, 2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(getActivity(), "服务器数据错误！", 2500);
			e.printStackTrace();
		}
		
	}
	public void loadSuccess() {
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("username",sharedPreferences.getString("name", ""));
		map.put("userpass", AESHelper.encryptLocal(newpwd));
		// Removes only the first entry with this username, then inserts the updated entry at index
		// 0. For example, [a, b, c] with user b becomes [b', a, c], so the account appears once,
		// at the front.
		for (int i = 0; i < list.size(); i++) {
			if (map.get("username").equals(list.get(i).get("username"))) {
				list.remove(i);
				break;
			}
		}
		list.add(0, map);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("password", map.get("userpass"));
		String listString = Tool.userListToString(list);
		editor.putString("userlist", listString);
		// commit writes synchronously, so the new password and list are stored before the page is
		// left.
		editor.commit();
		dialog.cancel();
		showToast();
		onBackClick();
	}
	private void showToast(){
		View toastRoot=LayoutInflater.from(getActivity()).inflate(Helper.getLayoutId(getActivity(), "xdsy_toast_modify"), null);
		Toast toast=new Toast(getActivity());
		toast.setView(toastRoot);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	@Override
	public void onClick(View v) {
		// The ids are resolved by resource name at runtime, so they are compared through
		// Helper.getResId rather than as constants.
		if(v.getId()==Helper.getResId(getActivity(),"xdsy_changepass_back")){
			onBackClick();
		}else if(v.getId()==Helper.getResId(getActivity(),"xdsy_changepass_submit")){
			onSubmitClick();
		}
	}
}
