package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;

/**
 * First-run guide opened by WebStartActivity while pref guiderun is false. "立即体验" leads on the
 * way WebStartActivity's default branch does. guiderun itself is set by BaseFragement.
 */
public class GuideActivity extends Activity {

	private String TAG = "GuideActivity";
	private Context context;
	private Button bt_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		context = this;
		bt_start = (Button) findViewById(R.id.bt_start);
		bt_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				if (Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(context, "appopenid"))) {
					// 有广告地址-》广告页，没有-》主页面
					if (Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(context, "AD_url"))) {
						i.setClass(context, AdvertisementActivity.class);
					} else {
						i.setClass(context, BaseFragement.class);
					}
				} else {
					// 未登录，跳转到登录页
					i.setClass(context, LoginActivity.class);
				}
				startActivity(i);
				finish();
			}
		});
	}
}
