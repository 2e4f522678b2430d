package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lorlebex.ckys.R;

/**
 * First-run guide opened by WebStartActivity while pref guiderun is false. guiderun is set by
 * BaseFragement, so the guide shows only before the first main screen, when no user is stored:
 * "立即体验" opens LoginActivity.
 */
public class GuideActivity extends Activity {

	private Context context;
	private Button bt_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		context = this;
		bt_start = findViewById(R.id.bt_start);
		bt_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, LoginActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
}
