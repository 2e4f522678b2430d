// Part of the UnionPay stand-in (not in the real SDK): finishes at once, returning the
// pay_result it was started with, as the UnionPay plugin would after a payment.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UPPayResultActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("pay_result", getIntent().getStringExtra("pay_result"));
		setResult(RESULT_OK, data);
		finish();
	}
}
