/*
 * Handles the payment result that the WeChat SDK delivers to this screen. Both onCreate and
 * onNewIntent pass the incoming intent to the shared MyApplication.api, which calls back onResp.
 * On a successful pay response it opens PayFinalActivity with the order id and amount read from
 * preferences, then finishes every purchase screen that is still open. Any other pay outcome only
 * shows a toast. The activity finishes itself at the end of every onResp call, so it never stays
 * on the back stack.
 */
package com.lorlebex.ckys.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.activity.GoodsCartActivity;
import com.lorlebex.ckys.activity.PayActivity;
import com.lorlebex.ckys.activity.PayFinalActivity;
import com.lorlebex.ckys.activity.SubmitOrderActvity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat Pay's answer. The order id and amount come from the prefs PayActivity.reqWxPay
 * stored before sending the request.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication.api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the latest delivery, so a reused instance does
		// not keep the earlier intent.
		setIntent(intent);
		MyApplication.api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses of any other command type skip the toasts and go straight to finish.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
				Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
				Intent i = new Intent();
				i.putExtra("paymethod", "wxpay");
				// Both extras come from preferences, not from resp, so they depend on what was
				// stored before the request was sent.
				i.putExtra("ordermoney", SharedPreferenceUtils.getStringValue(this, "ordermoney"));
				i.putExtra("oid", SharedPreferenceUtils.getStringValue(this, "oid"));
				i.setClass(this, PayFinalActivity.class);
				startActivity(i);
				// Closes the purchase screens, as PayActivity's Alipay success does.
				if (SubmitOrderActvity.instance != null) {
					SubmitOrderActvity.instance.finish();
				}
				if (GoodsCartActivity.instance != null) {
					GoodsCartActivity.instance.finish();
				}
				if (DetailActvity.instance != null) {
					DetailActvity.instance.finish();
				}
				if (PayActivity.getInstance() != null) {
					PayActivity.getInstance().finish();
				}
			} else {
				Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
			}
		}
		// This runs for every response, paid or not, so the screen closes after each answer.
		finish();
	}
}
