// Stand-in for UnionPay's UPPayAssistEx (com.unionpay): the billing plugin can't be had here, so a
// payment answers unpaid: UPPayResultActivity returns pay_result "cancel" to the calling
// activity's onActivityResult (request code 10).
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UPPayAssistEx {
	public static final String TAG = "UPPayAssistEx";
	public static final int REQUEST_CODE = 10;
	/** startPay's answer when the plugin is there. */
	public static final int PLUGIN_VALID = 0;

	/** Starts the payment from the given Activity, which receives the result. */
	public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
		Log.i(TAG, "startPay tn=" + orderInfo + ", mode=" + mode);
		Intent intent = new Intent(context, UPPayResultActivity.class);
		intent.putExtra("pay_result", "cancel");
		((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		return PLUGIN_VALID;
	}

	public static void installUPPayPlugin(Context context) {
		Log.i(TAG, "installUPPayPlugin");
	}
}
