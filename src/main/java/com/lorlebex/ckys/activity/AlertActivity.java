/*
 * Shows a titleless dialog-style screen whose message comes from the "alertMessage" extra and
 * whose buttons and texts depend on the "type" extra. onCreate adjusts the title, the cancel
 * button and the labels for each type, and onClick acts on that same type. The plain confirmations
 * return RESULT_OK, "copywx" copies the "content" extra, and the two update types open the
 * download address kept in preferences. Every cancel area closes the screen except under
 * "forceupdate", where the cancel areas do nothing.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.utils.LogUtils;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;

/**
 * 警告或提示页面
 */
public class AlertActivity extends Activity implements View.OnClickListener {

	protected static final String TAG = "AlertActivity";

	// 警告或提示页面显示的文本信息
	private TextView tv_message;

	private String alertMsg = "";

	/**
	 * Read from the intent's "type" extra. It selects both the layout changes in onCreate and the
	 * confirm action in onClick. An unmatched value leaves the inflated layout as it is and makes
	 * confirm do nothing.
	 */
	private String type = "";

	private Context context;

	/**
	 * onClick handles ll_1 and ll_2 exactly like ll_cancle.
	 */
	private LinearLayout ll_confirm, ll_cancle, ll_1, ll_2;

	private TextView tv_title, tv_confirm, tv_cancle;

	private String title = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context = this;

		type = getIntent().getStringExtra("type");
		setContentView(R.layout.alert_dialog);

		tv_title = findViewById(R.id.tv_top);
		tv_message = findViewById(R.id.tv_message);

		ll_confirm = findViewById(R.id.ll_confirm);
		ll_cancle = findViewById(R.id.ll_cancle);
		ll_1 = findViewById(R.id.ll_1);
		ll_2 = findViewById(R.id.ll_2);

		tv_confirm = findViewById(R.id.tv_confirm);
		tv_cancle = findViewById(R.id.tv_cancle);

		ll_confirm.setOnClickListener(this);
		ll_cancle.setOnClickListener(this);
		ll_1.setOnClickListener(this);
		ll_2.setOnClickListener(this);

		alertMsg = getIntent().getStringExtra("alertMessage");
		title = getIntent().getStringExtra("title");
		tv_message.setText(alertMsg);

		// The type checks are separate ifs on distinct strings, so at most one of them applies.
		if (Utils.isNotEmptyString(type)) {
			if (type.equals("login")) {
				ll_cancle.setVisibility(View.GONE);
			}

			// Only "dial" uses the "title" extra; "update" and "forceupdate" set a fixed title
			// instead.
			if (type.equals("dial")) {
				tv_title.setVisibility(View.VISIBLE);
				tv_title.setText(title);
				ll_cancle.setVisibility(View.VISIBLE);
			}

			if (type.equals("dialog")) {
				ll_cancle.setVisibility(View.VISIBLE);
			}

			if (type.equals("message")) {
				ll_cancle.setVisibility(View.GONE);
			}

			if (type.equals("update")) {
				ll_cancle.setVisibility(View.VISIBLE);
				tv_title.setText("更新提示");
				tv_title.setVisibility(View.VISIBLE);
				tv_confirm.setText("立即更新");
				tv_cancle.setText("取消");
			}

			// Cancel is hidden, and onClick also ignores ll_1 and ll_2 for this type, so none of
			// the dialog's buttons dismiss it.
			if (type.equals("forceupdate")) {
				ll_cancle.setVisibility(View.GONE);
				tv_title.setText("更新提示");
				tv_title.setVisibility(View.VISIBLE);
				tv_confirm.setText("立即更新");
			}

			if (type.equals("copywx")) {
				tv_confirm.setText("复制");
				tv_cancle.setText("取消");
				ll_cancle.setVisibility(View.VISIBLE);

			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtils.logd("AlertActivity", LogUtils.getThreadName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtils.logd("AlertActivity", LogUtils.getThreadName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.logd("AlertActivity", LogUtils.getThreadName());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so Activity's own handling of key presses is
		// skipped.
		return false;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_confirm:
			// 确定
			if (Utils.isNotEmptyString(type)) {
				if (type.equals("login") || type.equals("dial") || type.equals("dialog") || type.equals("message")) {
					// The caller receives RESULT_OK only for these four types. "copywx" finishes
					// without calling setResult, which reports RESULT_CANCELED.
					setResult(RESULT_OK);
					finish();
				}

				if (type.equals("copywx")) {
					// 复制微信
					String wxaccount = getIntent().getStringExtra("content");
					Utils.copy(context, wxaccount);
					finish();
				}

				if (type.equals("forceupdate")) {
					// 更新app
					String downurl = SharedPreferenceUtils.getStringValue(context, "malldownloadurl");
					if (Utils.isNotEmptyString(downurl)) {
						if (downurl.startsWith("http")) {
							Uri uri = Uri.parse(downurl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} else {
							Uri uri = Uri.parse("http://" + downurl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					} else {
						// 目前无法下载，请稍后重试
						Toast.makeText(context, "目前无法下载，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}

				if (type.equals("update")) {
					// 更新app
					String downurl = SharedPreferenceUtils.getStringValue(context, "malldownloadurl");
					if (Utils.isNotEmptyString(downurl)) {
						if (downurl.startsWith("http")) {
							Uri uri = Uri.parse(downurl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} else {
							Uri uri = Uri.parse("http://" + downurl);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					} else {
						// 目前无法下载，请稍后重试
						Toast.makeText(context, "目前无法下载，请稍后重试", Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;

		case R.id.ll_1:
		case R.id.ll_cancle:
		case R.id.ll_2:
			// 取消
			if (!"forceupdate".equals(type)) {
				finish();
			}
			break;
		}
	}

}
