/*
 * Signs the user in, or sets a phone number, using an SMS code. The intent supplies an islogin
 * flag plus social-account fields (unionid, openid, headimgurl, smallname), which are sent with
 * the login request. Tapping the code label validates the number, asks the server to send a code
 * and starts a 60-second countdown; a background scheduler posts ticks to a main-thread Handler
 * that updates the label. Tapping login runs check() and then submit(), whose response decides the
 * next step: code 200 stores appopenid and moves on, 300 with type "wx" stores the mobile and
 * calls MyApplication.authorization(), and anything else shows the server's codeinfo.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileLoginActivity extends Activity implements View.OnClickListener  {
	
	/**
	 * Set in onCreate so other classes can reach the running screen.
	 */
	public static MobileLoginActivity instance;
	
	private String TAG = "SplashActivity";
	
	private Context context;
	/**
	 * Static and reassigned by submit and by the "300" branch; onDestroy dismisses whichever
	 * dialog it holds last.
	 */
	public static LoadingProgressDialog dialog;
	
	private LinearLayout ll_login;
	private LinearLayout ll_back;
	private LinearLayout ll_validatecode;
	
	private TextView tv_title;
	private TextView tv_buttontext;
	private TextView tv_validatecode;
	
	private EditText et_mobile;
	private EditText et_validatecode;
	
	private String unionid = "";
	private String openid = "";
	private String headImgUrl = "";
	private String smallname = "";
	
	private static String validateCode = "";
	private boolean islogin = true;
	/**
	 * Number the last SMS code was requested for; check() compares the typed number against it.
	 */
	private static String mobileUseRequest = "";
	private static String mobile = ""; // 全局变量
	/**
	 * Seconds left before a code can be requested again; the Handler decrements it and resets it
	 * to 60.
	 */
	private int countNum = 60;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.mobile_login);
		
		context = this;
		instance = this;
		
		// Defaults to the login wording when the extra is absent.
		islogin = getIntent().getBooleanExtra("islogin", true);
		unionid = getIntent().getStringExtra("unionid");
		openid = getIntent().getStringExtra("openid");
		headImgUrl = getIntent().getStringExtra("headimgurl");
		smallname = getIntent().getStringExtra("smallname");
		
		ll_login = findViewById(R.id.ll_login);	
		ll_back = findViewById(R.id.ll_back);
		et_mobile = findViewById(R.id.et_mobile);
		et_validatecode = findViewById(R.id.et_validatecode);
		ll_validatecode = findViewById(R.id.ll_validatecode);
		tv_validatecode = findViewById(R.id.tv_validatecode);
		tv_buttontext = findViewById(R.id.tv_buttontext);
		tv_title = findViewById(R.id.tv_title);
		
		ll_login.setOnClickListener(this);
		tv_validatecode.setOnClickListener(this);
		ll_back.setOnClickListener(this);
		
		if(islogin){
			tv_title.setText("登录");
			tv_buttontext.setText("登录");
		} else {
			tv_title.setText("设置手机号");
			tv_buttontext.setText("设置");
		}
	}
	
	/**
	 * Each call makes a new single-thread scheduler that fires immediately and then every second.
	 * With countNum at 60 the label shows "60秒可重发" down to "1秒可重发"; the tick that sees 0 shuts the
	 * scheduler down and sends message 2.
	 */
	private void countDown() {
		ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				if(countNum != 0) {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					service.shutdown();
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		};
		service.scheduleAtFixedRate(runnable, 0, 1, TimeUnit.SECONDS);		
	}
	
	/**
	 * Built during activity construction on the main thread, so messages from the scheduler thread
	 * are handled where views may be touched.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				tv_validatecode.setText(String.valueOf(countNum) + "秒可重发");
				countNum--;
				break;
			case 2:
				countNum = 60;
				tv_validatecode.setText("获取验证码");
				// Re-attaches the listener that requestValidateCode removed, so only one countdown
				// runs at a time.
				tv_validatecode.setOnClickListener(MobileLoginActivity.this);
				break;

			default:
				break;
			}
		}

	};
	
	private void requestValidateCode() {
		// Two forms are accepted, either 11 characters starting with "06" or any number
		// Utils.isChinaPhoneLegal accepts, and both take the same steps.
		if(et_mobile.getText().toString().startsWith("06") && et_mobile.getText().toString().length() == 11){
			// Detaching the click listener blocks repeat requests until the countdown's message 2
			// restores it.
			tv_validatecode.setOnClickListener(null);
			mobileUseRequest = et_mobile.getText().toString();
			requestSMSValidateCode();
			countDown();
		} else if(Utils.isChinaPhoneLegal(et_mobile.getText().toString())) {
			tv_validatecode.setOnClickListener(null);
			mobileUseRequest = et_mobile.getText().toString();
			requestSMSValidateCode();
			countDown();						
		} else {
			Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void requestSMSValidateCode() {
		RequestParams para = new RequestParams();
		para.put("telNo", et_mobile.getText().toString());
		para.put("param", "1");
		
		MyApplication.getClient().post(context, EnvironmentConfig.getValidateCode(), para, new TextHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				Toast.makeText(context, "获取验证码失败，请稍后重试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {	
				try {
					JSONObject jo = new JSONObject(responseString);
					if(jo != null && jo.has("code")) {
						String code = jo.getString("code");
						// On success the code arrives by SMS, so there is nothing to update here.
						if(code != null && code.equals("200")) {
							// the code goes to the phone by SMS; the server alone checks it at login
						} else {
							// A response without "codeinfo" throws JSONException here, which the
							// catch below prints.
							Toast.makeText(context, jo.getString("codeinfo"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	private void submit() {
		mobile = et_mobile.getText().toString();
		validateCode = et_validatecode.getText().toString();
		
		RequestParams para = new RequestParams();
		para.put("mobile", mobile);
		para.put("code", validateCode);
		para.put("openid", openid);
		para.put("unionid", unionid);
		para.put("head", headImgUrl);
		para.put("smallname", smallname);
		para.put("deviceid", Utils.getDeviceId(context));
		para.put("devicetype", "android");
		para.put("ver", Utils.getVersion(context));
		
		// Cannot be cancelled, so it stays until one of the callbacks below dismisses it.
		dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("登录中...");
        dialog.setCancelable(false);
        dialog.show();
		
		MyApplication.getClient().post(context, EnvironmentConfig.getUserLogin(), para, new TextHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				dialog.dismiss();
				Toast.makeText(context, "登录超时，请稍后重试", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					// Dismissed before parsing so that a malformed body still clears the dialog.
					dialog.dismiss();
					JSONObject jo = new JSONObject(responseString);
					if(jo != null && jo.has("code")) {
						String code = jo.getString("code");
						if(code.equals("200")) {
							// A 200 without "appopenid" takes no action and leaves this screen
							// open.
							if(jo.has("appopenid")){
								String appopenid = jo.getString("appopenid");
								SharedPreferenceUtils.saveStringValue(context, "appopenid", appopenid);
								
								Intent i = new Intent();
								i.setClass(context, BaseFragement.class);
								startActivity(i);
								
								// Closes the login screen as well, so leaving BaseFragement does
								// not return to either login step.
								if(LoginActivity.instance != null){
									LoginActivity.instance.finish();
								}
								
								finish();
							}
						} else if(code.equals("300")) {
							if(jo.has("type")){
								String type = jo.getString("type");
								// Only a type of exactly "wx" enters this branch.
								if(!type.equals("mobile") && type.equals("wx")) {
									// request wx
									dialog = new LoadingProgressDialog(context).createDialog();
									dialog.setMessage("加载中...");
									// Unlike the login dialog this one can be cancelled, and
									// nothing here dismisses it except onDestroy.
									dialog.setCancelable(true);
									dialog.show();
									
									SharedPreferenceUtils.saveStringValue(context, "mobile",  mobile); // 保存手机号
									MyApplication.authorization();
								}
							}
						} else {
							if(jo.has("codeinfo")){
								Intent i = new Intent();
								i.setClass(context, AlertActivity.class);
								i.putExtra("type", "message");
								i.putExtra("alertMessage", jo.getString("codeinfo"));
								startActivity(i);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			
		});
	}

	/**
	 * Checks run in order and only the first failure shows a toast. The last check rejects a
	 * number that differs from the one a code was requested for: ask for a code for A, edit the
	 * field to B, and login is refused. If no code was requested yet, it passes.
	 */
	private boolean check() {
		boolean isCheckOK = false;
		if(et_mobile.getText().length() == 0){
			Toast.makeText(context, "请输入您的手机号", Toast.LENGTH_SHORT).show();
		} else if(!Utils.isChinaPhoneLegal(et_mobile.getText().toString())){
			Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		} else if(et_validatecode.getText().length() == 0){
			Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
		} else if(!et_mobile.getText().toString().equals(mobileUseRequest) && Utils.isNotEmptyString(mobileUseRequest)) {
			Toast.makeText(context, "您输入的验证码有误，请重新输入", Toast.LENGTH_SHORT).show();
		} else {
			isCheckOK = true;
		}
		return isCheckOK;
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
		// Null until submit has run at least once.
		if(dialog != null){
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.ll_back :
				finish();
				break;
			case R.id.tv_validatecode :
				requestValidateCode();
				break;
			case R.id.ll_login :
				// submit runs only when every field check passes.
				if(check()){
					submit();
				}
				break;
		}
	}
	
}
