/*
 * Runs an identity-verification screen that collects a real name and ID number, reached from login
 * (plain or followed by binding) or from payment. The login entries first show a server message in
 * a blocking dialog, and its OK button reveals the form. The payment entry hides the form and
 * chains server checks: an identity check when no verified flag is stored, then a payment-limit
 * check, each answered by a status that either moves on or shows a dialog. The shared `from` field
 * picks what success and cancel do, `cer_type` records which dialog was shown and so what cancel
 * or Back does, and `dialog` holds the loading dialog. Each request creates that dialog in its
 * start callback, and the result handlers close it.
 */
package com.rallator.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.bean.PaymentInfo;
import com.rallator.sdk.bean.XdUser;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.HttpTool;
import com.rallator.sdk.tools.InterTool;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.ToastTool;
import com.rallator.sdk.tools.Tool;

import org.json.JSONException;
import org.json.JSONObject;

public class CertificateActivity extends Activity implements
		View.OnClickListener, TextWatcher {

	
	/**
	 * Snapshot of both fields taken in doConfirm, just before doCerTask sends them.
	 */
	private String name,num;
	private EditText edit_name,edit_num;
	/**
	 * Loading dialog assigned in each request's onstart; the success, error and fallback handlers
	 * cancel it, so they assume onstart ran first.
	 */
	private Dialog dialog;
	private Button confirm_btn,cancel_btn,num_clear,name_clear;
	/**
	 * `from` is the entry source read from the "cer_from" extra; `cer_type` starts as the login
	 * extra and is overwritten by checkLimitState or checkCerState before their dialogs appear.
	 */
	private int from,cer_type;
	private LinearLayout lin;
	private XdUser user;
	private String cer_msg;
	private PaymentInfo payInfo;
	/**
	 * Sent as the "type" field of the verification request: "login" for both login entries, "pay"
	 * for payment.
	 */
	private String cer_from;//doCerTask
	private SharedPreferences sharedPreferences;
	
	// 进入实名认证界面的来源
	public static final int FROM_LOGIN = 23;
	public static final int FROM_LOGIN_TO_BIND = 24;
	public static final int FROM_PAY = 25;
	// 横屏标记
	public static final int SCREEN_LAND = 5;
	
    // 对话框类型，决定点击按钮后执行的操作
    public static final int LOGINAGAIN = 27; // 重新登录
    public static final int UNCERTIFIED = 28; // 暂不认证
    private static final int UNCERFAIL = 31; // 无法支付
    private static final int PAYAGAIN = 32; // 继续支付
	private static final int CERFAILLOGIN = 29; // 可暂不认证，继续检查支付额度
    private static final int CERFAILCANCEL = 30;// 实名认证失败，无法支付
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(Helper.getLayoutId(this,
				"xdsy_activity_certification"));
		sharedPreferences=getSharedPreferences("xdsdk_info",
				Context.MODE_PRIVATE);
		initView();
	}

	private void initView() {
		Tool.setScreenOrientation(CertificateActivity.this,sharedPreferences);
		lin=(LinearLayout) findViewById(Helper.getResId(this,
				"xdsy_cer_line"));
		WindowManager windowManager = getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
	 	int viewWidth=0;
	 	// The form width is a share of the display width, truncated by the int cast: on a 1000 px
	 	// display, landscape gives 850 and any other value gives 480.
	 	if(sharedPreferences.getInt("sreen", 4)== SCREEN_LAND){
			viewWidth = (int)(display.getWidth()*0.85);
		}else {
	 	     viewWidth = (int)(display.getWidth()*0.48);
		}
 	    ViewGroup.LayoutParams layoutParams = lin.getLayoutParams();
        layoutParams.width=viewWidth;
 	    lin.setLayoutParams(layoutParams);
 	    confirm_btn=(Button) findViewById(Helper.getResId(this,
 	    		"xdsy_cer_confirm"));
 	    cancel_btn=(Button) findViewById(Helper.getResId(this,
 	    		"xdsy_cer_cancel"));
 	    name_clear=(Button) findViewById(Helper.getResId(this,
 	    		"xdsy_cer_name_clear"));
 	    num_clear=(Button) findViewById(Helper.getResId(this,
 	    		"xdsy_cer_num_clear"));
 	    edit_name=(EditText) findViewById(Helper.getResId(this,
 	    		"xdsy_cer_name"));
 	    edit_num=(EditText) findViewById(Helper.getResId(this,
 	    		"xdsy_cer_num"));
 		confirm_btn.setOnClickListener(this);
 		cancel_btn.setOnClickListener(this);
 		name_clear.setOnClickListener(this);
 		num_clear.setOnClickListener(this);
 		edit_name.addTextChangedListener(this);
 		edit_num.addTextChangedListener(this);
 		// The entry source must be present in the extras; a value that matches none of the three
 		// constants leaves the form unwired to any flow.
 		from=getIntent().getExtras().getInt("cer_from");
 		// The login entries show the server's note at once; the form becomes visible only when
 		// check() handles the note's OK.
 		if(from==FROM_LOGIN||from==FROM_LOGIN_TO_BIND){
 			cer_from="login";
 			cer_type = getIntent().getExtras().getInt("cer_type");
 			cer_msg = getIntent().getExtras().getString("cer_msg");
            user = (XdUser) getIntent().getSerializableExtra("user");
 			showNote(cer_msg,cer_type);
 		}
 		// The payment entry hides the form while the checks run; it is shown again only if a check
 		// asks for verification.
 		if(from==FROM_PAY){
 			cer_from="pay";
 			payInfo=(PaymentInfo) getIntent().getSerializableExtra("payment_info");
 			lin.setVisibility(View.GONE);
 			isCerUser();
 		}
	}

	
	
	/**
	 * 根据是否已实名认证选择要执行的检测任务
	 */
	private void isCerUser() {
		// A missing flag defaults to false, so a user with no stored state gets the identity check
		// first.
		if(!sharedPreferences.getBoolean("is_cer_user", false)){
			doPayCheckCerTask();
		}else {
			doPayCheckLimitTask();
		}
	}
	/**
	 * 执行检查支付额度任务
	 */
	private void doPayCheckLimitTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			// The body holds only the stored token, with an empty string when none is saved.
			js.put("token",sharedPreferences.getString("token", ""));
			// The signature is computed over the same JSON string posted below, so the body must
			// not change between signing and sending.
			String sign = DesTool.getSign(this,js.toString(),sharedPreferences);
			HttpTool.getInstance().postJson("https://api.sdk.example/v3/pay/fcm/money?sign=" + sign, js.toString(),
					new HttpTool.HttpCallBack() {

						@Override
						public void onstart() {
							dialog = Helper.loadingDialog(CertificateActivity.this,"正在连接服务器....");
						}

						@Override
						public void onError(String meg) {
							// A network error on the limit check still opens the payment screen
							// through loadErroCheckLimit.
							loadErroCheckLimit("网络异常,请稍后再试！");
						}

						@Override
						public void onSuccess(String data) {
							getPayCheckLimitData(data);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void getPayCheckLimitData(String data) {
		LogUtils.i(22, "支付前防沉迷检测back>>>>>>>>>>" + data);
		
		try {
			JSONObject jobj = new JSONObject(data);
			int errno = jobj.getInt("errno");
			String msg = jobj.getString("msg");
			// errno 1 means success; any other value passes the server's msg to
			// loadErroCheckLimit, which only logs it.
			if (errno == 1) {
				dialog.cancel();
				// money_ask drives checkLimitState; money_msg becomes the dialog text for statuses
				// 2 and 3.
				checkLimitState(jobj.getJSONObject("data").getInt("money_ask"),
						jobj.getJSONObject("data").getString("money_msg"));
			}else {
				loadErroCheckLimit(msg);
			}
		} catch (JSONException e) {
			loadErroCheckLimit("服务器数据错误1！");
		}catch (Exception e) {
			loadErroCheckLimit("服务器数据错误2！");
		}

	}

	private void doPayCheckCerTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			js.put("token",sharedPreferences.getString("token", ""));
			String sign = DesTool.getSign(this,js.toString(),sharedPreferences);
			HttpTool.getInstance().postJson("https://api.sdk.example/v3/pay/fcm/identify?sign=" + sign, js.toString(),
					new HttpTool.HttpCallBack() {

						@Override
						public void onstart() {
							dialog = Helper.loadingDialog(CertificateActivity.this,"正在连接服务器....");
						}

						@Override
						public void onError(String meg) {
							// If the identity check fails, the flow falls back to the limit check
							// instead of stopping the payment.
							loadErroCheckCer("网络异常,请稍后再试！");
						}

						@Override
						public void onSuccess(String data) {
							getPayCheckCerDataSuccess(data);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected void getPayCheckCerDataSuccess(String data) {
		LogUtils.i(22, "支付前实名认证检测back>>>>>>>>>>" + data);
		
		try {
			JSONObject jobj = new JSONObject(data);
			int errno = jobj.getInt("errno");
			String msg = jobj.getString("msg");
			if (errno == 1) {
				dialog.cancel();
				// identify_ask selects the branch in checkCerState, and identify_msg is the text
				// shown in its dialog.
				checkCerState(jobj.getJSONObject("data").getInt("identify_ask"),
						jobj.getJSONObject("data").getString("identify_msg"));
			}else {
				loadErroCheckCer(msg);
			}
		} catch (JSONException e) {
			loadErroCheckCer("服务器数据错误1！");
		}catch (Exception e) {
			loadErroCheckCer("服务器数据错误2！");
		}

	}

	@Override
	public void onClick(View v) {
		// 确定
		if (v.getId() == Helper.getResId(this,
				"xdsy_cer_confirm")) {
			doConfirm();
			// 取消
		} else if (v.getId() == Helper.getResId(this,
				"xdsy_cer_cancel")) {
			doCancel();
		} else if (v.getId() == Helper.getResId(this,
				"xdsy_cer_name_clear")) {
			edit_name.setText("");
		} else if (v.getId() == Helper.getResId(this,
				"xdsy_cer_num_clear")) {
			edit_num.setText("");
		}

	}

	public void showNote(String msg, final int tag) {
		// The dialog is shown before its size and content layout are applied.
		final Dialog sDialog = new AlertDialog.Builder(this).create();
		sDialog.show();
		WindowManager windowManager = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int w = display.getWidth();
		// Only landscape sets an explicit width, three quarters of the display: 1280 px gives 960.
		if(sharedPreferences.getInt("sreen", 4)== SCREEN_LAND){
			sDialog.getWindow().setLayout(w * 3 / 4,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// With cancel and outside taps disabled, the OK button is the only way out, so check(tag)
		// always runs when the dialog closes.
		sDialog.setCancelable(false);
		sDialog.setCanceledOnTouchOutside(false);
		sDialog.setContentView(Helper.getLayoutId(this,
				"xdsy_cer_dialog_view"));
		Button ok = (Button) sDialog.findViewById(Helper.getResId(this,
				"xdsy_cer_note_ok"));
		TextView title = (TextView) sDialog.findViewById(Helper.getResId(this,
				"xdsy_cer_note_mes"));
		title.setText(msg);
		ok.setText("确定");
		ok.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sDialog.dismiss();
				check(tag);
			}
		});
	}

	private void doConfirm() {
		// Both fields must be non-empty; TextUtils.isEmpty tests length only, so a value made only
		// of spaces passes.
		if (!TextUtils.isEmpty(edit_name.getText().toString())
				&& !TextUtils.isEmpty(edit_num.getText().toString())) {
			name = edit_name.getText().toString();
			num = edit_num.getText().toString();
			doCerTask();

		} else {
			ToastTool.showToast(this, "姓名,身份证号码不能为空！",2500);
		}

	}

	private void doCerTask() {
		try {
			MyJSONObject js = new MyJSONObject();
			js.put("token",sharedPreferences.getString("token", ""));
			js.put("true_name", name);
			js.put("id_card", num);
			js.put("type", cer_from);//login or pay
			String sign = DesTool.getSign(this, js.toString(),sharedPreferences);
			HttpTool.getInstance().postJson("https://api.sdk.example/v3/user/setidcard?sign=" + sign, js.toString(),
					new HttpTool.HttpCallBack() {
						@Override
						public void onstart() {
							dialog = Helper.loadingDialog(CertificateActivity.this,
									"正在申请认证....");
						}

						@Override
						public void onError(String meg) {
							// A network failure only closes the loader and shows a toast; the form
							// stays filled for another try.
							dialog.cancel();
							ToastTool.showToast(CertificateActivity.this, "网络异常,请稍后再试！",2500);
						}

						@Override
						public void onSuccess(String data) {
							getCerDataSuccess(data);
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void getCerDataSuccess(String data) {
		LogUtils.i(22, "实名认证back>>>>>>>>>>" + data);
	
		try {
			JSONObject jobj = new JSONObject(data);
			int errno = jobj.getInt("errno");
			String msg = jobj.getString("msg");
			if (errno == 1) {
				// The verified flag is saved before doCerSuccess, so later payment entries skip
				// the identity check and go straight to the limit check.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("is_cer_user", true);
				editor.commit();
                dialog.cancel();
                doCerSuccess();
			} else {
				// A rejected verification shows the server's message and leaves the form open.
				dialog.cancel();
				ToastTool.showToast(this, msg,2500);
			}
		} catch (JSONException e) {
			dialog.cancel();
			ToastTool.showToast(this, "服务器数据错误1！",2500);
			e.printStackTrace();
		}catch (Exception e) {
			dialog.cancel();
			ToastTool.showToast(this, "服务器数据错误2！",2500);
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 通过实名认证后执行对应的操作
	 */
	public void doCerSuccess(){
		switch (from) {
		case FROM_LOGIN:
			toGameSuccess();
			break;
		case FROM_LOGIN_TO_BIND:
			toBind();
			break;
		case FROM_PAY:
			// After verifying during payment, the form is hidden again and the limit check decides
			// whether payment may go ahead.
			lin.setVisibility(View.GONE);
			doPayCheckLimitTask();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Every limit-check failure, whether network, errno or parse, ends on the payment screen.
	 */
	public void loadErroCheckLimit(String msg){
		LogUtils.i(21, "loadErroCheckLimit>>>" + msg);
		dialog.cancel();
		toPayActivity();
	}
	
	public void loadErroCheckCer(String msg){
		LogUtils.i(21, "loadErroCheckCer>>>" + msg);
		dialog.cancel();
		doPayCheckLimitTask();
	}
	
	/**
	 * 防沉迷支付力度检查结果
	 * @param status
	 * @param msg
	 */
	public void checkLimitState(int status,String msg){
		// Status 1 goes straight to payment; 2 and 3 show a dialog whose OK leads to payment or
		// payment failure; any other value does nothing further.
		switch (status) {
		case 1://可以支付
			toPayActivity();
			break;
		case 2://提示后继续支付
			// No cancel branch handles PAYAGAIN or UNCERFAIL, so while these tags are set, Back
			// and cancel take no action.
			cer_type=PAYAGAIN;
			showNote(msg, PAYAGAIN);
			break;
		case 3://不允许支付
			cer_type=UNCERFAIL;
			showNote(msg, UNCERFAIL);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 防沉迷实名认证检查结果
	 * @param status
	 * @param msg
	 */
	public void checkCerState(int status,String msg){
		// Status 2 lets the user later cancel past verification to the limit check; status 3 turns
		// a cancel into payment failure; both reveal the form once OK is pressed.
		switch (status) {
		case 1://已经检查认证过，继续检查支付力度
			doPayCheckLimitTask();
			break;
		case 2://需实名认证，可暂不认证
			cer_type=CERFAILLOGIN;
			showNote(msg, CERFAILLOGIN);
			break;
		case 3://需实名认证，否则无法支付
			cer_type=CERFAILCANCEL;
			showNote(msg, CERFAILCANCEL);
			break;

		default:
			break;
		}
	}
	
	private void toBind() {
		InfoActivity.show(this, 2);
		finish();
	}
	
	private void toGameSuccess() {
		// With no login listener registered, only a toast appears and the activity stays open.
		if (XDSdk.userListener != null) {
			// `user` is read from the intent only in the login branch, so this path depends on the
			// login extras.
			XDSdk.userListener.onLoginSuccess(
					user.getUid(),
					user.getTstamp(), user.getSign());
			finish();
			InterTool.getInstance(CertificateActivity.this).getFloatParams(
					CertificateActivity.this);
		} else {
			ToastTool.showToast(this, "程序发生未知错误，请退出游戏重新登录！",2500);
		}
	}

	private void toGameFail() {
		if (XDSdk.userListener != null) {
			// The login flag is cleared before the failure is reported to the listener.
			XDSdk.isLogin = false;
			ToastTool.showToast(this, "实名认证失败，无法登录游戏！", 5*1000);
			XDSdk.userListener.onLoginFailed("实名认证失败，无法登录游戏!");
			finish();
		} else {
			ToastTool.showToast(this, "程序发生未知错误，请退出游戏重新登录！",2500);
		}
	}
	
	public void toPayActivity(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The payment info received from the intent is passed on to PayActivity as it was
		// received.
		bundle.putSerializable("payment_info", payInfo);
		intent.putExtras(bundle);
		intent.setClass(this, PayActivity.class);
        this.startActivity(intent);
        finish();
	}
	
	public void toPayFail(){
		// Releases the payment lock and reports the failure through the payment listener before
		// closing.
		XDSdk.isPayLock = false;
		XDSdk.payListener.callback(11, null);
		finish();
	}
	/**
	 * 对话框条目点击事件
	 * @param tag
	 */
	protected void check(int tag){
		// PAYAGAIN and UNCERFAIL end the screen; every other listed tag only reveals the form for
		// input.
		switch (tag) {
		case PAYAGAIN://继续支付
			toPayActivity();
			break;
		case UNCERFAIL://不允许支付，支付失败
			toPayFail();
			break;
		case UNCERTIFIED://显示实名认证布局
		case LOGINAGAIN:
		case CERFAILCANCEL:
        case CERFAILLOGIN:
        	lin.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A single watcher serves both fields, so each change re-evaluates both clear buttons:
		// each is visible exactly when its field has text.
		if(edit_name.getText().length() > 0){
			name_clear.setVisibility(View.VISIBLE);
		}
		if(edit_name.getText().length() == 0){
			name_clear.setVisibility(View.INVISIBLE);
		}
		if(edit_num.getText().length() > 0){
			num_clear.setVisibility(View.VISIBLE);
		}
		if(edit_num.getText().length() == 0){
			num_clear.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		// Back is consumed and sent to doCancel; when no cancel branch matches, the screen stays
		// open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doCancel(); 
		} else {
			flag = super.onKeyDown(keyCode, event); 
		}
		return flag; 
	}
	
	/**
	 * 点击取消时根据进入实名认证界面的方式执行对应的操作
	 */
	private void doCancel(){
		switch (from) {
		case FROM_LOGIN:
			closeFromLoginCommon();
			break;
		case FROM_LOGIN_TO_BIND:
			closeFromLoginToBind();
			break;
		case FROM_PAY:
			closeFromPay();
			break;

		default:
			break;
		}
	}
	/**
	 * 从支付点击取消时
	 */
	private void closeFromPay(){
		// Cancelling a skippable verification hides the form and continues to the limit check;
		// cancelling a required one fails the payment.
		switch (cer_type) {
		case CERFAILLOGIN:
			lin.setVisibility(View.INVISIBLE);
			doPayCheckLimitTask();
			break;
		case CERFAILCANCEL:
			ToastTool.showToast(this,"实名认证失败，无法支付！", 2500);
			toPayFail();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * 从登陆点击取消时
	 */
	private void closeFromLoginCommon(){
		// From login, cancelling a required verification fails the login, while an optional one
		// completes the login unverified.
		switch (cer_type) {
		case LOGINAGAIN:
			toGameFail();
			break;
		case UNCERTIFIED:
			toGameSuccess();
			break;
		default:
			break;
		}
	}
	private void closeFromLoginToBind(){
		// Same choices as a plain login, except that the optional case goes to the binding screen
		// instead of finishing the login.
		switch (cer_type) {
		case LOGINAGAIN:
			toGameFail();
			break;
		case UNCERTIFIED:
			toBind();
			break;
		default:
			break;
		}
	}
			
}
