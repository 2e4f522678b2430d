/*
 * Shows the districts under the city code passed in the "code" extra and returns the tapped one to
 * its caller. The list is fetched from the area-list endpoint on every resume. A tap puts the
 * district's name in "address2" and its id in "addresscode" and finishes with RESULT_OK, while
 * back finishes with no result set.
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

public class SelectAreaActivity extends Activity {

	private LinearLayout ib_back;
	private ArrayList<AreaItemEntity> list;
	private AreaListEntity areaList;
	private AreaListAdapter adapter;
	private ListView lv_areas;
	private String cityCode;
	private TextView tv_title;
	private String address2, addresscode;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.select_area_layout);
		
		ib_back = findViewById(R.id.ib_back);
		cityCode = getIntent().getStringExtra("code");
		lv_areas = findViewById(R.id.lv_areas);
		tv_title = findViewById(R.id.tv_title);
		tv_title.setText("请选择区县");
		
		list = new ArrayList<AreaItemEntity>();
		
		ib_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lv_areas.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// list is the object from the latest successful load, so position lines up with
				// the rows the current adapter was built on.
				address2 = list.get(position).getName();
				addresscode = list.get(position).getId();

				Intent intent = new Intent();
				intent.putExtra("address2", address2);
				intent.putExtra("addresscode", addresscode);
				SelectAreaActivity.this.setResult(RESULT_OK, intent);
				SelectAreaActivity.this.finish();
			}});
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
	 * Each successful response builds a new list and a new adapter, replacing the previous ones
	 * rather than adding to them, so repeated resumes show no duplicate rows. A failure toasts the
	 * raw response text, and malformed JSON leaves the current list in place.
	 */
	private void requestData(){
        
        RequestParams para = new RequestParams();
        para.put("areaCode", cityCode);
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
