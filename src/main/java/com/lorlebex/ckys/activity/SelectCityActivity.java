/*
 * First step of a two-level place picker: lists the cities under the province code in the "code"
 * extra, and a tap opens SelectAreaActivity for that city's districts. When the district screen
 * answers RESULT_OK, the city and district are joined and returned to this screen's caller with
 * RESULT_OK. Backing out of the district screen leaves this list open, and back here finishes with
 * no result.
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

public class SelectCityActivity extends Activity {

	private LinearLayout ib_back;
	private ArrayList<AreaItemEntity> list;
	private AreaListEntity areaList;
	private AreaListAdapter adapter;
	private ListView lv_areas;
	private String provinceCode;
	private TextView tv_title;
	private String address2, addresscode;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.select_area_layout);
		
		ib_back = findViewById(R.id.ib_back);
		provinceCode = getIntent().getStringExtra("code");
		lv_areas = findViewById(R.id.lv_areas);
		tv_title = findViewById(R.id.tv_title);
		tv_title.setText("请选择市");
		
		list = new ArrayList<AreaItemEntity>();
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lv_areas.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent=new Intent();
				intent.setClass(context, SelectAreaActivity.class);
				// The city name and id are stored after the launch, which is still in time because
				// onActivityResult runs only once the district screen has returned.
				intent.putExtra("code", list.get(position).getId());
				startActivityForResult(intent, 3);
				address2 = list.get(position).getName();
				addresscode = list.get(position).getId();
			}});
	}
	
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        // Request code 3 marks the district screen; a null data intent or any other result is
        // ignored.
        if (requestCode == 3 && resultCode == RESULT_OK && data!=null) {  
        	String strAddress=data.getStringExtra("address2");
			String strcode=data.getStringExtra("addresscode");

			// Names join with a space and ids with a comma, so city "A" with id "10" plus district
			// "B" with id "1001" gives "A B" and "10,1001".
			address2 = address2 + " " + strAddress;
			addresscode = addresscode + "," + strcode;
			Intent intent = new Intent();
			intent.putExtra("address2", address2);
			intent.putExtra("addresscode", addresscode);
			SelectCityActivity.this.setResult(RESULT_OK, intent);
			SelectCityActivity.this.finish();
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

	/**
	 * Loads like the district screen but keyed by provinceCode: each success replaces list and
	 * adapter with fresh ones, and a failure toasts the raw response text.
	 */
	private void requestData(){

        RequestParams para = new RequestParams();
        para.put("areaCode", provinceCode);
        MyApplication.getClient().get(context, EnvironmentConfig.getAreaList(), para, new TextHttpResponseHandler() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Toast.makeText(context, responseString, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONObject jo = new JSONObject(responseString);
                    areaList = new AreaListEntity(jo);
                    list = areaList.getAreaList();
                    adapter = new AreaListAdapter(context, list);
                    lv_areas.setAdapter(adapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
	}
}
