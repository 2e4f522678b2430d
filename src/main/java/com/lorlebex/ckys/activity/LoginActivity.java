/*
 * Login screen offering phone and WeChat sign-in, showing either option according to the stored
 * appmalllogintype each time it resumes. The WeChat option shows a loading dialog kept in a static
 * field and calls MyApplication.authorization(), while the phone option opens MobileLoginActivity
 * with islogin set to true. onDestroy dismisses the static dialog, and instance holds the most
 * recently created activity in a public static field.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;

public class LoginActivity extends  Activity implements View.OnClickListener{

	private String TAG = "SplashActivity";
	private Context context;
	public static LoadingProgressDialog dialog;

	private String savedUnionid ;
	private String savedOpenid ;
	private String savedUnionidWeb ;
	private String savedOpenidWeb ;
	private LinearLayout ll_wx_login,ll_mobile_login;
	public static LoginActivity instance;
	private String logintype = "";//1:手机登录 2:微信登录3:手机和微信
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		context = this;
		instance = this;
		Utils.getAppMallLoginType(context);
		ll_mobile_login = findViewById(R.id.ll_mobile_login);
		ll_wx_login = findViewById(R.id.ll_wx_login);
		ll_mobile_login.setOnClickListener(this);
		ll_wx_login.setOnClickListener(this);

		savedUnionid = SharedPreferenceUtils.getStringValue(context, "unionid");
		savedOpenid= SharedPreferenceUtils.getStringValue(context, "openid");
		Utils.getSplahAD(LoginActivity.this);
	}




	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a type stored after onCreate still applies; an empty value
		// leaves both layouts as inflated, and unknown values show both, like "3".
		logintype = SharedPreferenceUtils.getStringValue(context, "appmalllogintype");
		if(Utils.isNotEmptyString(logintype) ){
			if(logintype.equals("1")){
				//手机登录
				ll_wx_login.setVisibility(View.GONE);
				ll_mobile_login.setVisibility(View.VISIBLE);
			}else if(logintype.equals("2")){
				//微信登录
				ll_mobile_login.setVisibility(View.GONE);
				ll_wx_login.setVisibility(View.VISIBLE);
			}else if(logintype.equals("3")){
				ll_wx_login.setVisibility(View.VISIBLE);
				ll_mobile_login.setVisibility(View.VISIBLE);
			}else{
				ll_wx_login.setVisibility(View.VISIBLE);
				ll_mobile_login.setVisibility(View.VISIBLE);
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onDestroy() {
		if(dialog != null){
			dialog.dismiss();
		}

		super.onDestroy();
	}


	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.ll_wx_login:

			// Each tap creates a new dialog and replaces the static reference, so onDestroy
			// dismisses only the latest one.
			dialog=new LoadingProgressDialog(context).createDialog();
			dialog.setMessage("加载中...");
			dialog.setCancelable(true);
			dialog.show();

			//微信登陆时
			MyApplication.authorization();
			Toast.makeText(context, "微信授权登录中请等待…", Toast.LENGTH_SHORT).show();
			break;
		case R.id.ll_mobile_login:
			Intent i = new Intent();
			i.setClass(context, MobileLoginActivity.class);
			i.putExtra("islogin",true);
			startActivity(i);
			break;
		default:
			break;
		}

	}

}
