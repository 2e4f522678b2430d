/*
 * Lists the goods the user has saved, using the openid that login stored under the "appopenid"
 * preference. Every onResume posts that openid and rebuilds the list from the response, so the
 * list is fetched again each time this screen comes back into view. An empty or missing result
 * shows a placeholder message and hides the list. Tapping a row opens DetailActvity with that
 * item's id.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.MyCollectionListAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.GoodsEntity;
import com.lorlebex.ckys.entity.GoodsListEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectionsActivity extends Activity implements View.OnClickListener{

    private final static String TAG = "MyCollectionsActivity";
	private ImageButton ib_back;
	private ListView lv_myCollections;
	private LinearLayout ll_empty;
	private TextView tv_empty;
	private String openid;
    /**
     * Static and shared between the request callback, which replaces it, and the row click
     * listener, which indexes it. Positions line up because the adapter is built from this same
     * list.
     */
    private static List<GoodsEntity> mGoodsList;//商品列表
    private MyCollectionListAdapter adapter;
	
	private Context context;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.my_collections);
        init();        
    }

	private void init() {
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		
		ib_back = findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		
		tv_empty = findViewById(R.id.tv_empty);
		ll_empty = findViewById(R.id.ll_empty);
		lv_myCollections = findViewById(R.id.lv_mycollection);
		lv_myCollections.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent i = new Intent();
				i.setClass(context, DetailActvity.class);
				i.putExtra("id", mGoodsList.get(position).getItemid());
				startActivity(i);
			}
		});
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	@Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();        
        // Fetching on resume, not in onCreate, picks up changes made on screens opened from here.
        requestData();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ib_back :
			finish();
			break;
		}		
	}
	
	private void requestData() {
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		
		MyApplication.getClient().post(context, EnvironmentConfig.getMeloveItemListHttpPostUrl(), para, new TextHttpResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				// Shows the raw response text of the failed request.
				Toast.makeText(context, responseString, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					// The body is wrapped so GoodsListEntity can read it from a JSONObject:
					// "[...]" becomes {"goodslist":[...]}. A body that is not valid JSON throws
					// JSONException, which the catch prints, leaving the screen unchanged.
					String strJson = "{\"goodslist\":" + responseString + "}";
					mGoodsList = new GoodsListEntity(new JSONObject(strJson)).getGoodsEntityArrayList();
					if(mGoodsList == null || mGoodsList.size() == 0){
						ll_empty.setVisibility(View.VISIBLE);
						tv_empty.setText("您还没有收藏任何宝贝哦，快去寻宝吧");
						lv_myCollections.setVisibility(View.GONE);
					} else {
						generateSalesList();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
			
		});
	}
	
	private void generateSalesList() {
		// A new adapter is built on every successful load rather than updating the old one.
		adapter = new MyCollectionListAdapter(context, mGoodsList);
		lv_myCollections.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}
