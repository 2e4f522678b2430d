/*
 * Splash screen that waits three seconds, then opens the guide on first run, or otherwise the
 * advertisement, main or login screen, depending on saved preferences.
 */
package com.lorlebex.ckys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;

public class WebStartActivity  extends Activity{

	private String TAG = "WebStartActivity";
	private Context context;
	private String appopenid = "";
	private Handler handler = new Handler() {	
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 9：首次运行，进入引导页；其他：进入广告页、主页面或登录页
			switch (msg.what) {
			case 9:
				Intent i = new Intent(context, GuideActivity.class);
				startActivity(i);
				finish();
				break;
			default:
				// appopenid is read once in onCreate. A non-empty value leads to the advertisement
				// screen when "AD_url" is saved and to BaseFragement otherwise, and an empty value
				// leads to login. Every branch finishes the splash afterwards.
				if(Utils.isNotEmptyString(appopenid)){
					// 如果有图片-》广告页，没有-》主页面
					Intent i1 ;
					if(Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(context, "AD_url"))){// 如果广告地址存在
						 i1 = new Intent(context, AdvertisementActivity.class);
					}else{
						 i1 = new Intent(context,BaseFragement.class);
					}
					startActivity(i1);
					finish();
				}else{
					// appopenid为空，跳转到登录页
					Intent i2 = new Intent(context,LoginActivity.class);
					startActivity(i2);
					finish();
				}
				
				
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		context = this;
		appopenid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		// 稍等3秒再启动
		if (!SharedPreferenceUtils.getBooleanValue(context, "guiderun", false)) {
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(9, 3000);
		}else {
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(0, 3000);
		}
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
		// Dropping all pending messages keeps a splash that was closed during the delay from still
		// opening the next screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
