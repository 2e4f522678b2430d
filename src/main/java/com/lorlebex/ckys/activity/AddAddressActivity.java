/*
 * Lets the user enter a new delivery address or edit an existing one, then posts it to the server.
 * The mode extra sets the flow: "editmode" fills the fields from intent extras and posts to the
 * update endpoint with the address id, and "addmode" posts to the add endpoint. The region is
 * chosen in SelectProvinceActivity, whose result fills the area text and the addresscode sent on
 * submit. The submit button checks the fields in a fixed order before calling submit, which closes
 * the screen on a 200 response.
 */
package com.lorlebex.ckys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class AddAddressActivity extends Activity {

    private Context context;
    private LinearLayout ib_back;
    private EditText et_name,et_tel,et_exactaddress;
    private TextView tv_address;
    private Button bt_add;
    private CheckBox cb_default;
    /**
     * addressCode stays empty until a region is picked, so an edit that keeps the old region sends
     * an empty code.
     */
    private String openid = "",addressCode = "";
	/**
	 * isdefault is only filled in edit mode; in add mode it stays empty, so the default check box
	 * stays enabled.
	 */
	private String mode = "",id = "",isdefault = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
		mode = getIntent().getStringExtra("mode");
		id = getIntent().getStringExtra("addressid");
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
        setContentView(R.layout.add_address_layout);
        ib_back = findViewById(R.id.ib_back);
        et_name = findViewById(R.id.et_name);
        et_tel = findViewById(R.id.et_tel);
        tv_address = findViewById(R.id.tv_address);
        et_exactaddress = findViewById(R.id.et_exactaddress);
        bt_add = findViewById(R.id.bt_add);
        cb_default = findViewById(R.id.cb_default);
        ib_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddAddressActivity.this.finish();
            }
        });
		// Hides the hint while the detail field has focus by storing it in the view tag, and
		// restores it from that tag on focus loss, so restoring depends on the tag saved when
		// focus was gained.
		et_exactaddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText et = (EditText) v;
				if(et.getId() == et_exactaddress.getId()){
					if(hasFocus == false){
						// 失去焦点,设置提示文字为输入之前的提示文字
						String hint = et.getTag().toString();
						et.setHint(hint);
					}else{
						// 得到焦点的时候清除提示文字
						//强制显示软键盘
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						inputMethodManager.showSoftInput(et, 0);
						et.requestFocus();
						String hint = et.getHint().toString();
						et.setTag(hint);
						et.setHint("");
					}
				}
			}
		});
		// Edit mode fills the fields from the gettername, gettermobile, area, address and
		// isdefault extras; the box is ticked only when isdefault is exactly the string "true".
		if(mode.equals("editmode")){
			et_name.setText(getIntent().getStringExtra("gettername"));
			et_tel.setText(getIntent().getStringExtra("gettermobile"));
			tv_address.setText(getIntent().getStringExtra("area"));
			et_exactaddress.setText(getIntent().getStringExtra("address"));
			isdefault = getIntent().getStringExtra("isdefault");
			if(isdefault.equals("true")){
				cb_default.setChecked(true);
			}else{
				cb_default.setChecked(false);
			}
		}
		cb_default.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		//如果该地址已经是默认地址，则不能再取消默认
		if(isdefault.equals("true")){
			cb_default.setEnabled(false);
		}
        // Request code 1 links the region picker to the matching branch in onActivityResult.
        tv_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(context, SelectProvinceActivity.class);
                startActivityForResult(i,1);
            }
        });
        bt_add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks stop at the first failure, in this order: name, phone present, phone
                // format by Utils.isChinaPhoneLegal, region, detail address. For example, a filled
                // name with an empty phone shows only the phone prompt and never reaches submit.
                if(et_name.getText().toString().equals("")){
                    Toast.makeText(context, "请输入联系人姓名", Toast.LENGTH_SHORT).show();
                }else if(et_tel.getText().toString().equals("")){
                    Toast.makeText(context, "请输入联系人手机号码", Toast.LENGTH_SHORT).show();
                }else if(!Utils.isChinaPhoneLegal(et_tel.getText().toString())){
                    Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                }else if(tv_address.getText().toString().equals("")){
                    Toast.makeText(context, "请选择所在地区", Toast.LENGTH_SHORT).show();
                }else if(et_exactaddress.getText().toString().equals("")){
                    Toast.makeText(context, "请填写详细地址", Toast.LENGTH_SHORT).show();
                }else{
                    submit();
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 1 that carries data updates the area text from address2
        // and the code from addresscode; a cancelled picker keeps the previous region and code.
        if(requestCode==1){
            if(resultCode== Activity.RESULT_OK){
                if(data!=null){
                    String address = data.getStringExtra("address2");
                    addressCode = data.getStringExtra("addresscode");
                    tv_address.setText(address);
                }
            }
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
        super.onDestroy();
    }
    /**
     * Sends the field texts, addressCode and the check box state as isdefault; the target URL, and
     * whether an id is added, depend on mode.
     */
    private void submit(){
        String reqUrl = "";
        RequestParams para = new RequestParams();
        para.put("openid",openid);
        para.put("address",et_exactaddress.getText());
        para.put("area",tv_address.getText());
        para.put("name",et_name.getText());
        para.put("mobile",et_tel.getText());
        para.put("addresscode",addressCode);
        para.put("isdefault",Boolean.valueOf(cb_default.isChecked()));
        // A mode other than addmode or editmode leaves reqUrl empty.
        if(mode.equals("addmode")){
        	reqUrl = EnvironmentConfig.getAddress();
        }else if(mode.equals("editmode")){
        	reqUrl = EnvironmentConfig.getUpdateAddress();
        	para.put("id",id);
        }
        MyApplication.getClient().post(context, reqUrl, para, new TextHttpResponseHandler() {
            
            @Override
            public void onFinish() {
                super.onFinish();
            }
            
            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable) {
                // A network failure shows a retry toast and keeps the screen open with the entered
                // data.
                Toast.makeText(AddAddressActivity.this.context, "网络超时，请重试", Toast.LENGTH_SHORT).show();
            }
            
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jo = new JSONObject(responseString);
                    // Only code "200" counts as success: the toast matching the mode shows and the
                    // screen finishes, while any other code leaves the screen open with no
                    // message.
                    if(jo.has("code") && jo.getString("code")!=null && jo.getString("code").equals("200")){
                    	if(AddAddressActivity.this.mode.equals("addmode")){
                    		Toast.makeText(AddAddressActivity.this.context, "地址添加成功", Toast.LENGTH_SHORT).show();
                    	}else if(AddAddressActivity.this.mode.equals("editmode")){
                    		Toast.makeText(AddAddressActivity.this.context, "地址修改成功", Toast.LENGTH_SHORT).show();
                    	}
                        AddAddressActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
