// Stand-in for Alipay's PayTask (com.alipay.sdk.app): the billing service can't be had here, so
// every payment answers unpaid: resultStatus "6001" (the user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	public static final String TAG = "PayTask";

	private Activity mActivity;

	public PayTask(Activity activity) {
		mActivity = activity;
	}

	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
		Log.i(TAG, "payV2 orderInfo=" + orderInfo);
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", "6001");
		result.put("result", "");
		result.put("memo", "用户取消");
		return result;
	}
}
