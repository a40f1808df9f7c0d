/*
 * Confirms one payment: it shows the PaymentInfo from the payment_info extra and posts the order
 * with the stored token when Pay is pressed. It reports 10 on errno 1, and 11 on failure, cancel,
 * back or closing. Every exit goes through answer(), which the answered flag limits to one
 * callback. answer() also dismisses the loading dialog and releases XDSdk.isPayLock before calling
 * XDSdk.payListener.
 */
package com.rallator.sdk.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rallator.sdk.XDSdk;
import com.rallator.sdk.bean.MyJSONObject;
import com.rallator.sdk.bean.PaymentInfo;
import com.rallator.sdk.tools.DesTool;
import com.rallator.sdk.tools.Helper;
import com.rallator.sdk.tools.HttpTool;
import com.rallator.sdk.tools.LogUtils;
import com.rallator.sdk.tools.StaticVariable;
import com.rallator.sdk.tools.ToastTool;
import com.rallator.sdk.tools.Tool;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付界面：显示物品和金额，提交订单，回调 10 成功 / 11 失败
 */
public class PayActivity extends Activity implements View.OnClickListener {

    private PaymentInfo payInfo;
    private SharedPreferences sharedPreferences;
    /**
     * Loading dialog created when the request starts; answer() cancels and clears it.
     */
    private Dialog dialog;
    private boolean answered; // 每次支付只回调一次

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sharedPreferences = getSharedPreferences("xdsdk_info",
                Context.MODE_PRIVATE);
        Tool.setScreenOrientation(this, sharedPreferences);
        setContentView(Helper.getLayoutId(this, "xdsy_activity_pay"));
        // The extra is required: without it payInfo is null and the text setup below cannot run.
        payInfo = (PaymentInfo) getIntent().getSerializableExtra("payment_info");
        TextView item_txt = (TextView) findViewById(Helper.getResId(this,
                "xdsy_pay_item"));
        TextView amount_txt = (TextView) findViewById(Helper.getResId(this,
                "xdsy_pay_amount"));
        Button pay_btn = (Button) findViewById(Helper.getResId(this,
                "xdsy_pay_pay"));
        Button close_btn = (Button) findViewById(Helper.getResId(this,
                "xdsy_pay_close"));
        item_txt.setText("商品：" + payInfo.getItemName());
        // 金额单位为分，显示为元
        amount_txt.setText("金额：" + String.format(Locale.US, "%.2f",
                payInfo.getAmount() / 100.0) + "元");
        pay_btn.setOnClickListener(this);
        close_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are resolved by name at runtime, so the buttons are told apart by comparing against
        // those resolved ids.
        if (v.getId() == Helper.getResId(this, "xdsy_pay_pay")) {
            doPayTask();
        } else if (v.getId() == Helper.getResId(this, "xdsy_pay_close")) {
            payEnd(11, "取消支付");
        }
    }

    /**
     * 提交订单
     */
    private void doPayTask() {
        try {
            MyJSONObject js = new MyJSONObject();
            // A missing token is sent as an empty string.
            js.put("token", sharedPreferences.getString("token", ""));
            js.put("order_id", payInfo.getOrderId());
            js.put("amount", payInfo.getAmount());
            js.put("item_name", payInfo.getItemName());
            // The sign is made from js.toString(), and the body is js.toString() again; nothing
            // changes js in between, so the signed text and the sent text match.
            String sign = DesTool.getSign(this, js.toString(),
                    sharedPreferences);
            HttpTool.getInstance().postJson(StaticVariable.USER_PAYPOST + sign,
                    js.toString(), new HttpTool.HttpCallBack() {

                        @Override
                        public void onstart() {
                            dialog = Helper.loadingDialog(PayActivity.this,
                                    "正在提交订单...");
                        }

                        @Override
                        public void onError(String meg) {
                            payFail("网络异常,请稍后再试！");
                        }

                        @Override
                        public void onSuccess(String data) {
                            getPayDataSuccess(data);
                        }
                    });
        } catch (JSONException e) {
            // No request is sent and no result is given here; the game still gets 11 from
            // onDestroy when the screen closes.
            e.printStackTrace();
        }
    }

    protected void getPayDataSuccess(String data) {
        LogUtils.i(22, "支付back>>>>>>>>>>" + data);
        try {
            JSONObject jobj = new JSONObject(data);
            // msg is read before errno, so an answer without msg counts as a server data error
            // even when errno is 1; for example, {"errno":1,"msg":"ok"} gives payEnd(10, "ok").
            String msg = jobj.getString("msg");
            if (jobj.getInt("errno") == 1) {
                payEnd(10, msg);
            } else {
                payFail(msg);
            }
        } catch (JSONException e) {
            payFail("服务器数据错误！");
        }
    }

    private void payFail(String msg) {
        // The toast is skipped once a result has already been given, for example when the screen
        // closed before the answer arrived.
        if (!answered) {
            ToastTool.showToast(this, msg, 2500);
        }
        payEnd(11, msg);
    }

    private void payEnd(int code, String msg) {
        // answer runs before finish, so the callback fires while the activity still exists; the
        // later call from onDestroy then does nothing.
        answer(code, msg);
        finish();
    }

    /**
     * 回调支付结果（只回调一次）并解除支付锁定
     */
    private void answer(int code, String msg) {
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        // Dialog cleanup runs before this check, so a late response still dismisses the loading
        // dialog, while the lock release and callback happen only once.
        if (answered) {
            return;
        }
        answered = true;
        XDSdk.isPayLock = false;
        if (XDSdk.payListener != null) {
            XDSdk.payListener.callback(code, msg);
        }
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel and reports 11, like the close button.
        payEnd(11, "取消支付");
    }

    @Override
    protected void onDestroy() {
        // 未支付就离开界面时支付失败
        answer(11, "取消支付");
        super.onDestroy();
    }
}
