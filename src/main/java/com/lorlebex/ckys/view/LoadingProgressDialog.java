package com.lorlebex.ckys.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.lorlebex.ckys.R;

/**
 * A small centred spinner with a message. Use as new LoadingProgressDialog(ctx).createDialog(),
 * then setMessage and show.
 */
public class LoadingProgressDialog extends Dialog {
	private TextView tv_loadingmsg;

	public LoadingProgressDialog(Context context) {
		super(context, R.style.LoadingProgressDialog);
	}

	public LoadingProgressDialog createDialog() {
		setContentView(R.layout.loading_dialog);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		tv_loadingmsg = findViewById(R.id.tv_loadingmsg);
		return this;
	}

	public void setMessage(String msg) {
		tv_loadingmsg.setText(msg);
	}
}
