/*
 * Lets the user pay one order by WeChat, Alipay or UnionPay. On creation it reads the order id and
 * amount from the intent, then asks the server which payment methods to show. A tap on a method
 * posts the order id to that method's server endpoint and hands the returned payload to the
 * matching SDK. Alipay's result comes back through mHandler and UnionPay's through
 * onActivityResult; on success both open PayFinalActivity and close the order, cart and detail
 * screens through their static instance fields. Back asks for confirmation in AlertActivity with
 * request code 1 before leaving.
 */
package com.lorlebex.ckys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.PayResult;
import com.lorlebex.ckys.entity.WXPayEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity implements View.OnClickListener{

    private Context context;
    /**
     * Set to the newest instance in onCreate and never cleared in this class, so getInstance
     * returns the most recently created PayActivity.
     */
    private static PayActivity payInstance;

    //支付请求
    private static LoadingProgressDialog dialog;
    /**
     * Compared with the return value of UPPayAssistEx.startPay in unionpay; PLUGIN_NOT_INSTALLED
     * or PLUGIN_NEED_UPGRADE triggers the install prompt.
     */
    public final static int PLUGIN_VALID = 0;
    public static final int PLUGIN_NOT_INSTALLED = -1;
    public static final int PLUGIN_NEED_UPGRADE = 2;

    //属性
    private String oid;
    /**
     * Amount string from the "ordermoney" extra; it is shown with a ￥ prefix and passed on
     * unchanged to PayFinalActivity and shared preferences, never parsed as a number.
     */
    private String payfee;
    /**
     * Read from the shared preference key "appopenid"; only the WeChat request sends it.
     */
    private String openid;
    /**
     * When true, confirming abandonment also finishes SubmitOrderActvity; it is false when the
     * extra is missing.
     */
    private boolean ifGoodsCartPay;
    /**
     * Holds the last WeChat payload parsed from the server; being static, it is shared by every
     * instance.
     */
    private static WXPayEntity payEntity;

    //view
    private TextView tv_orderMoney;
    private LinearLayout ll_wxpay,ll_alipay,ll_unionpay,ib_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_order_layout);
        context = this;
        payInstance = this;
        ifGoodsCartPay = getIntent().getBooleanExtra("ifGoodsCartPay",false);
        oid = getIntent().getStringExtra("oid");
        payfee = getIntent().getStringExtra("ordermoney");
        openid = SharedPreferenceUtils.getStringValue(context,"appopenid");
        ib_back = findViewById(R.id.ib_back);
        tv_orderMoney = findViewById(R.id.tv_ordermoney);
        // A missing extra leaves payfee null, which string concatenation renders as "￥ null".
        tv_orderMoney.setText("￥ "+payfee);
        ll_wxpay = findViewById(R.id.ll_wxpay);
        ll_alipay = findViewById(R.id.ll_alipay);
        ll_unionpay = findViewById(R.id.ll_unionpay);
        ll_wxpay.setOnClickListener(this);
        ll_alipay.setOnClickListener(this);
        ll_unionpay.setOnClickListener(this);
        ib_back.setOnClickListener(this);
        // Runs after all views are bound, because its callback toggles the three option layouts.
        getPayPath();
    }

    /**
     * Returns the static payInstance, which is null until the first onCreate.
     */
    public static PayActivity getInstance(){
        return payInstance;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Hides any soft keyboard before acting on the tap; this runs for every clicked view,
        // including back.
        InputMethodManager imm=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        switch (view.getId()){
            // Back does not finish directly: it opens AlertActivity as a confirm dialog with
            // request code 1, and onActivityResult finishes this screen only when that dialog
            // returns RESULT_OK.
            case R.id.ib_back:
                Intent i = new Intent();
                i.setClass(context, AlertActivity.class);
                i.putExtra("type", "dialog");
                i.putExtra("alertMessage", "支付尚未完成，确认放弃支付吗？");
                startActivityForResult(i, 1);
                break;
            case R.id.ll_wxpay:
                wxPayRequest();
                break;
            case R.id.ll_alipay:
                aliPayRequest();
                break;
            case R.id.ll_unionpay:
                unionPayRequest();
                break;
        }
    }

    /**************************************微信支付*******************************************/

    private void wxPayRequest(){
        // Each request method creates a new dialog and stores it in the static field, so a
        // callback dismisses whichever dialog the field holds when it fires; setCancelable(false)
        // stops the user from closing it while the request runs.
        dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
        // The server identifies the order by orderId; the openid and the app version from
        // Utils.getVersion are sent with it.
        RequestParams para = new RequestParams();
        para.put("orderId",oid);
        para.put("openid",openid);
        para.put("ver",Utils.getVersion(context));
        MyApplication.getClient().post(context, EnvironmentConfig.getWxPayHttpPostUrl(),para,new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Any transport failure or non-2xx status ends here: the dialog is closed and a
                // short "request timed out" toast is shown, with no retry.
                dialog.dismiss();
                Toast.makeText(PayActivity.this, "请求超时", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    // The dialog is dismissed before parsing, so a JSONException in the lines
                    // below cannot leave it showing.
                    dialog.dismiss();
                    // Missing keys keep these empty strings; getString also turns a numeric code
                    // such as 200 into "200", so both forms pass the check below.
                    String code = "";
                    String codeinfo = "";
                    JSONObject jo = new JSONObject(responseString);
                    if(jo.has("code")){
                        code = jo.getString("code");
                    }
                    if(jo.has("msg")){
                        codeinfo = jo.getString("msg");
                    }
                    // Example: {"code":"200","res":"{...}"} continues to the WeChat SDK;
                    // {"code":"500","msg":"..."} shows msg in AlertActivity; a 200 without res, or
                    // a failure without msg, does nothing visible beyond closing the dialog.
                    if(Utils.isNotEmptyString(code)&&code.equals("200")) {
                        if(jo.has("res")){
                            // res is read as a string and parsed again, so this works whether the
                            // server sends a nested object or a JSON-encoded string.
                            JSONObject pay = new JSONObject(jo.getString("res"));
                            payEntity = new WXPayEntity(pay);
                            reqWxPay(payEntity);
                        }
                    }else{
                        if(Utils.isNotEmptyString(codeinfo)){
                            Intent i = new Intent();
                            i.setClass(context,AlertActivity.class);
                            i.putExtra("type","message");
                            i.putExtra("alertMessage",codeinfo);
                            startActivity(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 微信支付
     */
    private void reqWxPay(WXPayEntity entity){
        // This class has no WeChat result callback, so the amount and order id are written to
        // shared preferences, where code outside this activity can read them after the WeChat app
        // returns.
        SharedPreferenceUtils.saveStringValue(context,"ordermoney",payfee);
        SharedPreferenceUtils.saveStringValue(context,"oid",oid);
        PayReq req = new PayReq();
        // registerApp runs before sendReq, and the same app id is used for the API, the
        // registration and the request.
        IWXAPI api = WXAPIFactory.createWXAPI(this, EnvironmentConfig.getWx_appID(), false);
        api.registerApp(EnvironmentConfig.getWx_appID());
        req.appId = EnvironmentConfig.getWx_appID();
        req.partnerId = "YOUR_WX_PARTNER_ID";
        // prepayId, nonceStr, timeStamp, packageValue and sign are copied unchanged from the
        // server payload.
        req.prepayId = entity.getPrepayid();
        req.nonceStr = entity.getNoncestr();
        req.timeStamp = entity.getTimestamp();
        req.packageValue = entity.getApackage();
        req.sign = entity.getSign();
        req.extData = "app data"; // optional
        // sendReq only hands the request to the WeChat app; no outcome is reported back to this
        // method.
        api.sendReq(req);
    }

    /**************************************支付宝支付*******************************************/

    private void aliPayRequest(){
        // Same loading-dialog handling as the WeChat request; the Alipay request leaves out
        // openid.
        dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
        RequestParams para = new RequestParams();
        para.put("orderId",oid);
        para.put("ver",Utils.getVersion(context));
        MyApplication.getClient().post(context, EnvironmentConfig.getAliPayHttpPostUrl(),para,new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dialog.dismiss();
                // Failure shows a "request failed" toast and leaves the user on this screen to
                // retry or pick another method.
                Toast.makeText(PayActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    dialog.dismiss();
                    String code = "";
                    String codeinfo = "";
                    JSONObject jo = new JSONObject(responseString);
                    if(jo.has("code")){
                        code = jo.getString("code");
                    }
                    if(jo.has("msg")){
                        codeinfo = jo.getString("msg");
                    }
                    // On code "200" the res string is the Alipay order info and goes straight to
                    // payV2 without parsing; other codes show msg as in the WeChat flow.
                    if(Utils.isNotEmptyString(code)&&code.equals("200")) {
                        if(jo.has("res")){
                            payV2(jo.getString("res"));
                        }
                    }else{
                        if(Utils.isNotEmptyString(codeinfo)){
                            Intent i = new Intent();
                            i.setClass(context,AlertActivity.class);
                            i.putExtra("type","message");
                            i.putExtra("alertMessage",codeinfo);
                            startActivity(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * PayTask.payV2 blocks until the Alipay flow returns, so it runs on a new thread; its result
     * map is posted to mHandler, which handles it on the main thread where views and startActivity
     * can be used.
     */
    public void payV2(final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(PayActivity.this);
                // The true argument lets the SDK show its own loading indicator.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Tags the Alipay result message so handleMessage can recognise it; it is the only case
     * handled.
     */
    private static final int SDK_PAY_FLAG = 1;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    payResult.getResult();// 同步返回需要验证的信息
                    // Only a status of "9000" counts as success; every other status, including a
                    // cancel, just shows a "payment not successful" toast and keeps this screen
                    // open.
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                        // On success, PayFinalActivity opens with method "alipay", the amount and
                        // the order id. The order, cart and detail screens are then finished if
                        // their static instances are set, and this screen last, so none of them
                        // remain under the result screen.
                        Intent i = new Intent();
                        i.putExtra("paymethod","alipay");
                        i.putExtra("ordermoney",payfee);
                        i.putExtra("oid",oid);
                        i.setClass(PayActivity.this, PayFinalActivity.class);
                        startActivity(i);
                        if(SubmitOrderActvity.instance!=null){
                            SubmitOrderActvity.instance.finish();
                        }
                        if(GoodsCartActivity.instance!=null){
                            GoodsCartActivity.instance.finish();
                        }
                        if(DetailActvity.instance!=null){
                            DetailActvity.instance.finish();
                        }
                        finish();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Toast.makeText(PayActivity.this, "支付未成功", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
    };

    /*************************************************银联支付************************************************/

    /**
     * 银联支付
     */
    private void unionPayRequest(){
        // Same dialog handling as the other requests, but this one is sent as a GET, with orderId
        // and the version as query parameters.
        dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
        RequestParams para = new RequestParams();
        para.put("orderId",oid);
        para.put("ver",Utils.getVersion(context));
        MyApplication.getClient().get(context, EnvironmentConfig.getUnionPayHttpPostUrl(),para,new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dialog.dismiss();
                Toast.makeText(PayActivity.this, "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    dialog.dismiss();
                    String code = "";
                    String codeinfo = "";
                    JSONObject jo = new JSONObject(responseString);
                    if(jo.has("code")){
                        code = jo.getString("code");
                    }
                    if(jo.has("msg")){
                        codeinfo = jo.getString("msg");
                    }
                    if(Utils.isNotEmptyString(code)&&code.equals("200")) {
                        // The server returns the transaction number under tn rather than res, and
                        // it is passed to the UnionPay plugin unchanged.
                        if(jo.has("tn")){
                            unionpay(jo.getString("tn"));
                        }
                    }else{
                        if(Utils.isNotEmptyString(codeinfo)){
                            Intent i = new Intent();
                            i.setClass(context,AlertActivity.class);
                            i.putExtra("type","message");
                            i.putExtra("alertMessage",codeinfo);
                            startActivity(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void unionpay(String tn){
        String serverMode = "00";
        // startPay launches the UnionPay plugin; the payment outcome arrives later in
        // onActivityResult, while this return value only reports whether the plugin could be
        // started.
        int ret = UPPayAssistEx.startPay(context, null, null, tn,
                serverMode);
        // Only an upgrade-needed or not-installed return shows the prompt; any other value falls
        // through with no action here.
        if (ret == PLUGIN_NEED_UPGRADE
                || ret == PLUGIN_NOT_INSTALLED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
            // 设置左右按钮文字及功能
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UPPayAssistEx.installUPPayPlugin(context);
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    // 放弃支付确认及银联支付结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 with RESULT_OK is a confirmed abandon from the back button or key. For a
        // cart checkout the submit-order screen is closed too, before this one.
        if(requestCode==1&&resultCode==RESULT_OK){
            if(ifGoodsCartPay){
                if(SubmitOrderActvity.instance!=null){
                    SubmitOrderActvity.instance.finish();
                }
            }
            finish();
            return;
        }else if (data == null) {
            return;
        }
        String msg = "";
        // pay_result is matched ignoring case against success, fail and cancel; any other value
        // leaves msg empty, so the dialog shows no text.
        final String payResult = data.getExtras().getString("pay_result");
        if (payResult.equalsIgnoreCase("success")) {
            msg = "支付成功！";
        } else if (payResult.equalsIgnoreCase("fail")) {
            msg = "支付失败！";
        } else if (payResult.equalsIgnoreCase("cancel")) {
            msg = "用户取消了支付";
        }
        // The result is shown in a dialog, and any navigation waits until the user presses the OK
        // button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("支付结果通知");
        builder.setMessage(msg);
        builder.setInverseBackgroundForced(true);
        builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only success moves on, repeating the Alipay success steps with method
                // "unionpay"; fail and cancel leave this screen open so another method can be
                // chosen.
                if (payResult.equalsIgnoreCase("success")) {
                    Intent i = new Intent();
                    i.putExtra("paymethod", "unionpay");
                    i.putExtra("ordermoney", payfee);
                    i.putExtra("oid", oid);
                    i.setClass(PayActivity.this, PayFinalActivity.class);
                    startActivity(i);
                    if (SubmitOrderActvity.instance != null) {
                        SubmitOrderActvity.instance.finish();
                    }
                    if (GoodsCartActivity.instance != null) {
                        GoodsCartActivity.instance.finish();
                    }
                    if (DetailActvity.instance != null) {
                        DetailActvity.instance.finish();
                    }
                    finish();
                }
            }
        });
        builder.create().show();
    }

    /**
     * 获取所有支付相关的路径
     */
    private void getPayPath(){
        // Runs from onCreate. While it is pending, the non-cancelable dialog covers the options; a
        // failure just closes it and leaves each option as the layout declares it.
        dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("加载中...");
        dialog.setCancelable(false);
        dialog.show();
        MyApplication.getClient().get(context, EnvironmentConfig.getSomePath(),new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    dialog.dismiss();
                    String code = "";
                    JSONObject jo = new JSONObject(responseString);
                    if(jo.has("code")){
                        code = jo.getString("code");
                    }
                    // Each flag hides its option only when it equals "0"; any other value shows
                    // it, and a missing key leaves its visibility as it was. Example:
                    // {"code":"200","alipay":"0","wxpay":"1"} hides Alipay, shows WeChat and
                    // leaves UnionPay as laid out.
                    if(Utils.isNotEmptyString(code)&&code.equals("200")) {
                        if(jo.has("alipay")){
                            if(jo.getString("alipay").equals("0")){
                                ll_alipay.setVisibility(View.GONE);
                            }else{
                                ll_alipay.setVisibility(View.VISIBLE);
                            }
                        }
                        if(jo.has("wxpay")){
                            if(jo.getString("wxpay").equals("0")){
                                ll_wxpay.setVisibility(View.GONE);
                            }else{
                                ll_wxpay.setVisibility(View.VISIBLE);
                            }
                        }
                        if(jo.has("unionpay")){
                            if(jo.getString("unionpay").equals("0")){
                                ll_unionpay.setVisibility(View.GONE);
                            }else{
                                ll_unionpay.setVisibility(View.VISIBLE);
                            }
                        }
                        // Each URL present in the response is stored in shared preferences under a
                        // key of the same name; a missing key keeps any value stored earlier.
                        if(jo.has("mallshareurl")){
                            String mallshareurl = jo.getString("mallshareurl");
                            SharedPreferenceUtils.saveStringValue(context,"mallshareurl",mallshareurl);
                        }
                        if(jo.has("mallmsgrul")){
                            String mallmsgrul = jo.getString("mallmsgrul");
                            SharedPreferenceUtils.saveStringValue(context,"mallmsgrul",mallmsgrul);
                        }
                        if(jo.has("mallregeturl")){
                            String mallregeturl = jo.getString("mallregeturl");
                            SharedPreferenceUtils.saveStringValue(context,"mallregeturl",mallregeturl);
                        }
                        if(jo.has("mallreupurl")){
                            String mallreupurl = jo.getString("mallreupurl");
                            SharedPreferenceUtils.saveStringValue(context,"mallreupurl",mallreupurl);
                        }
                        if(jo.has("mallpayurl")){
                            String mallpayurl = jo.getString("mallpayurl");
                            SharedPreferenceUtils.saveStringValue(context,"mallpayurl",mallpayurl);
                        }
                        if(jo.has("mallunionpayurl")){
                            String mallunionpayurl = jo.getString("mallunionpayurl");
                            SharedPreferenceUtils.saveStringValue(context,"mallunionpayurl",mallunionpayurl);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //按下键盘上返回按钮
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // The hardware back key gets the same confirmation as the back button; returning true
            // consumes the event, so the default back handling does not finish the activity.
            Intent i = new Intent();
            i.setClass(context, AlertActivity.class);
            i.putExtra("type", "dialog");
            i.putExtra("alertMessage", "支付尚未完成，确认放弃支付吗？");
            startActivityForResult(i, 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
