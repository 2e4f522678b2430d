/*
 * Lists provinces from the area-list service and, when one is tapped, opens SelectCityActivity to
 * pick a city inside it. The tapped province's name and id are held in fields. When the city
 * screen returns OK, its name and code are appended to them, and the pair goes back to this
 * screen's caller as "address2" and "addresscode" before this screen closes. The list is requested
 * again on every resume, so coming back from the city screen without a pick reloads it.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.AreaListAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.AreaItemEntity;
import com.lorlebex.ckys.entity.AreaListEntity;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectProvinceActivity extends Activity {
	private Context context;
	private LinearLayout ib_back;
	private ListView lv_areas;
	private AreaListAdapter adapter;
	/**
	 * Static, so the last loaded province list is shared by every instance of this screen; the
	 * item click reads rows from it by position.
	 */
	private static ArrayList<AreaItemEntity> list;
	private String address2;
	private String addresscode;
	private AreaListEntity areaList;
	private TextView tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.select_area_layout);
		ib_back=findViewById(R.id.ib_back);
		lv_areas=findViewById(R.id.lv_areas);
		tv_title=findViewById(R.id.tv_title);
		tv_title.setText("请选择省份");
		ib_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		lv_areas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent=new Intent();
				intent.setClass(context, SelectCityActivity.class);
				// The province id goes to the city screen as "code"; request code 2 is what
				// onActivityResult matches to take the answer.
				intent.putExtra("code", list.get(position).getId());
				startActivityForResult(intent, 2);
				// Storing these after the launch call is enough, because the result only arrives
				// later through onActivityResult on the same thread.
				address2=list.get(position).getName();
				addresscode=list.get(position).getId();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==2&&resultCode==RESULT_OK&&data!=null){
			String strAddress=data.getStringExtra("address2");
			String strcode=data.getStringExtra("addresscode");
			// Example: province "A" with id "11" and city "B" with code "1101" give "A B" and
			// "11,1101".
			address2=address2+" "+strAddress;
			addresscode=addresscode+","+strcode;
			Intent intent=new Intent();
			intent.putExtra("address2", address2);
			intent.putExtra("addresscode", addresscode);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		requestData();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	private void requestData() {
		RequestParams para = new RequestParams();
		// areaCode is always sent empty, so every call to requestData asks for the same list.
		para.put("areaCode", "");
		MyApplication.getClient()
				.post(context, EnvironmentConfig.getAreaList(), para,
						new TextHttpResponseHandler() {

							@Override
							public void onFinish() {
								super.onFinish();
								
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								
									// The raw response body is shown as the toast text.
									Toast.makeText(context, responseString, Toast.LENGTH_LONG)
											.show();
								
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String responseString) {
								try {
									JSONObject jo=new JSONObject(responseString);
									// A reply that is not valid JSON is only logged, and the list
									// already on screen stays.
									areaList=new AreaListEntity(jo);
									list=areaList.getAreaList();
									adapter=new AreaListAdapter(context, list);
									// Each successful load builds a new adapter rather than
									// updating the old one.
									lv_areas.setAdapter(adapter);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
	}
}
