/*
 * Settings screen that shows the app version, runs a version check and offers a logout that first
 * asks for confirmation. Logout opens AlertActivity with request code 2. An OK answer clears the
 * stored login and profile values, closes this screen and any instance returned by
 * BaseFragement.getInstance(), and opens LoginActivity. The logout row is shown only while a
 * non-empty "appopenid" is stored, and this is checked on each resume so it reflects changes made
 * on other screens.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;

public class SettingActivity extends Activity implements View.OnClickListener{
	private Context context;
	private String downurl;
	private LinearLayout ll_back;
	private LinearLayout ll_checkversion;
	private TextView tv_versionname;
	private LinearLayout ll_logout;
	private String ckid;
	static String[] list={};
	static String index,tno;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.setting_layout);
		ll_back=findViewById(R.id.ll_back);
		ll_checkversion=findViewById(R.id.ll_checkversion);
		ll_logout=findViewById(R.id.ll_logout);
		tv_versionname=findViewById(R.id.tv_versionname);
		tv_versionname.setText(Utils.getVersion(context));
		ll_checkversion.setOnClickListener(this);
		ll_logout.setOnClickListener(this);
		ll_back.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// "appopenid" serves as the signed-in marker here; logoutConfirm blanks it, which hides
		// this row on the next resume.
		String appopenid=SharedPreferenceUtils.getStringValue(context, "appopenid");
		if(Utils.isNotEmptyString(appopenid)){
			ll_logout.setVisibility(View.VISIBLE);
		}else{
			ll_logout.setVisibility(View.GONE);
		}
	}


	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch(v.getId()){
		case R.id.ll_back:
			finish();
			break;
		case R.id.ll_checkversion:
			Utils.checkVersion(context);
			break;
        case R.id.ll_logout:
        	logout();
	    	break;
		}
	}
	
	  private void logout(){
    	Intent i=new Intent();
    	i.setClass(context, AlertActivity.class);
    	// The alert runs in "dialog" mode; only a RESULT_OK reply from it leads to logoutConfirm.
    	i.putExtra("alertMessage", "确定退出登录？");
    	i.putExtra("type", "dialog");
    	startActivityForResult(i, 2);
    }
	 
	 private void logoutConfirm(){
		 // Each value is overwritten with an empty string rather than removed, so checks such as
		 // the one in onResume treat it as absent.
		 SharedPreferenceUtils.saveStringValue(context, "appopenid", "");
		 SharedPreferenceUtils.saveStringValue(context, "token", "");
		 SharedPreferenceUtils.saveStringValue(context, "ckid", "");
		 SharedPreferenceUtils.saveStringValue(context, "meid", "");
		 SharedPreferenceUtils.saveStringValue(context, "headimgurl", "");
	     SharedPreferenceUtils.saveStringValue(context, "smallname", "");
	     SharedPreferenceUtils.saveStringValue(context, "logopath", "");
	     SharedPreferenceUtils.saveStringValue(context, "shopname", "");
	     SharedPreferenceUtils.saveStringValue(context, "unionid", "");
	     SharedPreferenceUtils.saveStringValue(context, "openid", "");
	     SharedPreferenceUtils.saveStringValue(context, "mobile", "");
	     SharedPreferenceUtils.saveStringValue(context,"mainData", "");
	 }

	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 switch(requestCode){
		 case 1:
			 if(resultCode==RESULT_OK){
				 if(Utils.isNotEmptyString(downurl)){
					 // Request code 1 opens the download link in whichever app handles ACTION_VIEW
					 // for it; an empty link shows a try-again-later toast instead.
					 Uri uri = Uri.parse(downurl);  
					 Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
					 startActivity(intent);
				 }else{
					 Toast.makeText(context, "目前无法下载，请稍后重试", Toast.LENGTH_SHORT).show();
				 }
			 }
			 break;
		 case 2:
			 if(resultCode==RESULT_OK){
				 logoutConfirm();
				 finish();
				 // finish() only marks this screen for closing, so the lines after it still run
				 // and start the login screen.
				 if(BaseFragement.getInstance()!=null){
					 BaseFragement.getInstance().finish();
				 }
				 Intent i=new Intent();
				 i.setClass(context, LoginActivity.class);
				 startActivity(i);
			 }
			 break;
		 }
	 }
}
