/*
 * Builds the order confirmation screen from the goods passed in the starting intent, shows their
 * total price and count, loads the user's default delivery address, and posts the order to one of
 * three endpoints. The endpoint depends on the "type" extra and on whether an activity id is
 * present. onCreate must run init before generateData, because generateData writes into the footer
 * views that init inflates. The address comes either from getMeAddress or from
 * SelectAddressActivity through onActivityResult, and onClick checks the address layouts'
 * visibility before calling submitOrder. When the server returns an order id, the screen opens
 * PayActivity with that id and the displayed total.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.GoodsCartListAdapter;
import com.lorlebex.ckys.adapter.OrderGoodsListAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.AddressEntity;
import com.lorlebex.ckys.entity.OrderGoodsListEntity;
import com.lorlebex.ckys.entity.ShoppingCartGoodsEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitOrderActvity extends Activity implements View.OnClickListener{

	private Context context;
	private LinearLayout ib_back;
	private View footerView;						// 订单列表显示订单地址、总计、支付等
	private TextView tv_address,tv_tel,tv_total,tv_name;
	private TextView tv_paymoney;
	private ImageView iv_default;
	private Button bt_submitorder;
	private TextView tv_totalnum;
	/**
	 * 0 sends the selected item ids and their count to the direct-buy or activity endpoint, and
	 * any other value submits through the cart endpoint; it also picks the branch in
	 * calOrderPayMoney.
	 */
	private int type;
	
	/**
	 * These static fields are shared by every instance of this screen, so they hold whatever the
	 * latest onCreate, address response or submission wrote, whichever instance did it.
	 */
	private static OrderGoodsListEntity listEntity;
	private static ArrayList<ShoppingCartGoodsEntity> mOrderGoodsList;
	private static AddressEntity addressEntity;
	private OrderGoodsListAdapter adapter;
	private LoadingProgressDialog dialog;
	private static String selectedIds = "",savedOpenid,savedOpenidWeb,openid;			// 商品ID
	private ListView lv_ordergoods;
	private String isDefault = "",addressid = "";
	private String activityid = "";
	private String limitnum = "";
	private LinearLayout ll_noaddress,ll_hasaddress;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still refers to the instance being
	 * destroyed.
	 */
	public static SubmitOrderActvity instance;
	private static final String TAG = "OrderActvity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		instance = this;
		setContentView(R.layout.submit_order_layout);
	
		// When the intent carries no goods entity, this empty list is what the calculations and
		// submission see.
		mOrderGoodsList = new ArrayList<ShoppingCartGoodsEntity>();
		type = getIntent().getIntExtra("type", 0);
		activityid = getIntent().getStringExtra("activityid");
		limitnum = getIntent().getStringExtra("limitnum");
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");

		init();
	
		// Totals and the adapter are built only when the extra holds a non-null item list.
		listEntity = (OrderGoodsListEntity) getIntent().getSerializableExtra("orderGoodsList");
		if(listEntity != null){
			mOrderGoodsList = listEntity.getOrderItemList();
			if(mOrderGoodsList != null){
				generateData();
			}
		}
		// The address request runs whether or not goods arrived, and its response decides which of
		// the two address layouts is visible.
		getMeAddress();
	}
	
	private void init(){
		ib_back = findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		ll_hasaddress = findViewById(R.id.ll_hasaddress);
		ll_noaddress = findViewById(R.id.ll_noaddress);
		ll_hasaddress.setOnClickListener(this);
		ll_noaddress.setOnClickListener(this);
		iv_default = findViewById(R.id.iv_default);
		lv_ordergoods = findViewById(R.id.lv_ordergoods);
		tv_paymoney = findViewById(R.id.tv_paymoney);
		
		bt_submitorder = findViewById(R.id.bt_submitorder);
		bt_submitorder.setOnClickListener(this);
		
		tv_name = findViewById(R.id.tv_name);
		tv_address = findViewById(R.id.tv_address);
		tv_tel = findViewById(R.id.tv_tel);

		// The footer has to exist before addFooterView, and ListView on older platform versions
		// accepts footers only before setAdapter, which generateData calls later.
		initFooterView();
		lv_ordergoods.addFooterView(footerView);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer instance that has already replaced the static reference keeps it.
		if(instance == this){
			instance = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ib_back:
			finish();
			break;
		case R.id.bt_submitorder:
			// 提交订单，检测地址存在不存在，为选择则弹出Toast提示。
			if(ll_noaddress.getVisibility() == View.VISIBLE){
				Toast.makeText(SubmitOrderActvity.this, "请添加您的收货地址", Toast.LENGTH_SHORT).show();
			} else {
				submitOrder();
			}
			break;
		// Both address layouts open the same picker with request code 1, and onActivityResult
		// handles its result.
		case R.id.ll_hasaddress:
			Intent intent = new Intent();
			intent.setClass(context, SelectAddressActivity.class);
			intent.putExtra("operation", true);
			startActivityForResult(intent, 1);
			break;
		case R.id.ll_noaddress:
			Intent i = new Intent();
			i.setClass(context, SelectAddressActivity.class);
			i.putExtra("operation", true);
			startActivityForResult(i, 1);
			break;
		default:
			break;		
		}
	}

	/**
	 * 提交订单
	 */
	private void submitOrder(){
		// The dialog cannot be cancelled, so the screen stays blocked until onFinish dismisses it.
		dialog = new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("加载中...");
		dialog.setCancelable(false);
		dialog.show();
		RequestParams para = new RequestParams();	
		para.put("openid", openid);

		para.put("addressid", addressEntity.getId());
		
		String url = "";
		// For type 0, the same comma-joined ids go out as both "itemids" and "itemid", and buynum
		// is the summed count of selected items. A non-empty activityid adds that id and switches
		// to the activity endpoint. Other types send only openid and addressid.
		if(type == 0){
			getSelectIds();
			para.put("itemids", selectedIds);
			para.put("buynum", getSelectNum());
			para.put("itemid", selectedIds);
			if(Utils.isNotEmptyString(activityid)){
				para.put("activityid", activityid);
				url = EnvironmentConfig.getAddOrderByActivity();
			}else{
				url = EnvironmentConfig.getJustBuySubmitOrder();
			}
		}else{
			url = EnvironmentConfig.getItemCarSubmitOrder();
		}
		MyApplication.getClient().post(url, para,new TextHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);
					
					// Only code "200" with a non-empty orderid opens PayActivity; a 200 without an
					// order id shows nothing, and any other code shows the server's "msg".
					if(jo.has("code") && jo.getString("code").equals("200")){
						String oid = jo.getString("orderid");
						if (Utils.isNotEmptyString(oid)) {
							Intent intent = new Intent();
							intent.setClass(context, PayActivity.class);
							// 购物车支付要传递这个
							if(type != 0){
								intent.putExtra("ifGoodsCartPay", true);
							}
							intent.putExtra("oid", oid);
							// 把订单的总钱数传过去，方便获取
							intent.putExtra("ordermoney", tv_total.getText().toString());
							startActivity(intent);
						}
					}else{
						Toast.makeText(SubmitOrderActvity.this, jo.getString("msg"), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Toast.makeText(SubmitOrderActvity.this, "提交订单失败，请重试…", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish follows both success and failure, so the dialog always closes.
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Adds up the counts of all items, selected or not; for example, counts "2" and "3" give "5".
	 * A count that is not an integer makes parseInt throw.
	 */
	private String calOrderItemNum(){
	  	// 购物车中商品总数
		int num = 0;
		for(int i=0;i<mOrderGoodsList.size();i++){
			num += Integer.parseInt(mOrderGoodsList.get(i).getCount());
		}
		return String.valueOf(num);
	}
	
	/**
	 * Types 0 and 1 both sum price times count over all items in BigDecimal, and any other type
	 * yields 0. transFee is always zero, so hasTransFee does not change the result. For example,
	 * "12.5"×"2" plus "3.333"×"1" gives 28.333, which is formatted as "28.33".
	 */
	private String calOrderPayMoney(boolean hasTransFee){
	    BigDecimal payMoney;
	    String s;
	    payMoney = new BigDecimal("0");
	    BigDecimal transFee = new BigDecimal("0");

	    switch (type) {
		case 0:
			// 购物车中商品总价
			for (int i = 0; i < mOrderGoodsList.size(); i++) {
				payMoney = payMoney.add((new BigDecimal(mOrderGoodsList.get(i).getPrice())).multiply(new BigDecimal(mOrderGoodsList.get(i).getCount())));
			}
			break;
		case 1:
			for (int i = 0; i < mOrderGoodsList.size(); i++) {
				payMoney = payMoney.add((new BigDecimal(mOrderGoodsList.get(i).getPrice())).multiply(new BigDecimal(mOrderGoodsList.get(i).getCount())));
			}
			break;
		default:
			break;
		}
		// 注意不足两位小数，后面要补零
		if(hasTransFee){
			payMoney = payMoney.add(transFee);
			s = String.format("%.2f", payMoney);
	    } else {
	    	s = String.format("%.2f", payMoney);
	    }
	    return s;
	}
	
	private void initFooterView(){
		footerView = getLayoutInflater().inflate(R.layout.list_order_footer, null);
		tv_total = footerView.findViewById(R.id.tv_total);
		tv_totalnum = footerView.findViewById(R.id.tv_totalnum);
	}
	
	/**
	 * 获取默认收货地址
	 */
	private void getMeAddress() {

		RequestParams para = new RequestParams();
		para.put("openid", openid);
		
		MyApplication.getClient().get(EnvironmentConfig.getAddressById(), para, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);

					String code = null;
					// A reply without "code" changes neither layout. A "200" whose address id is
					// empty still shows the no-address prompt.
					if (jo.has("code")) {
						code = jo.getString("code");
						if (code != null&& code.equals("200")) {
							addressEntity = new AddressEntity(jo);
							if(Utils.isNotEmptyString(addressEntity.getId())){
								ll_noaddress.setVisibility(View.GONE);
								ll_hasaddress.setVisibility(View.VISIBLE);
								setAddress(addressEntity);
							}else{
								ll_noaddress.setVisibility(View.VISIBLE);
								ll_hasaddress.setVisibility(View.GONE);								
							}
						} else {
							ll_noaddress.setVisibility(View.VISIBLE);
							ll_hasaddress.setVisibility(View.GONE);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,Throwable throwable) {
				// When the request fails, the no-address layout is shown, so a submit attempt
				// stops at the add-address toast.
				ll_noaddress.setVisibility(View.VISIBLE);	
				ll_hasaddress.setVisibility(View.GONE);
			}

			@Override
			public void onFinish() {
				super.onFinish();

			}

		});
	}
	
	private void setAddress(AddressEntity data){
    	addressid = data.getId();
    	tv_name.setText(data.getName());
    	// Area and street are joined here without a separator, while onActivityResult puts a space
    	// between them.
    	tv_address.setText(data.getArea()+data.getAddress());
    	tv_tel.setText(data.getMobile());
    	isDefault = data.getIsdefault();
    	// Only the exact string "true" shows the default marker.
    	if(isDefault.equals("true")){
    		iv_default.setVisibility(View.VISIBLE);
    	}else{
    		iv_default.setVisibility(View.INVISIBLE);
    	}
	}
	
	/**
	 * Called once from onCreate. The listener reruns the same three calculations whenever the
	 * adapter reports a change, which keeps the footer and the pay amount in step with the list.
	 */
	private void generateData(){
		tv_total.setText(calOrderPayMoney(false));
		tv_paymoney.setText(calOrderPayMoney(true));
		tv_totalnum.setText(calOrderItemNum());
		adapter = new OrderGoodsListAdapter(context, mOrderGoodsList,type,limitnum);
		adapter.setCalTotalMoneyListener(new GoodsCartListAdapter.CalTotalMoneyListener() {
			
			@Override
			public void calTotalMoney(List<ShoppingCartGoodsEntity> mGoodsCartList) {
				tv_total.setText(calOrderPayMoney(false));
				tv_paymoney.setText(calOrderPayMoney(true));
				tv_totalnum.setText(calOrderItemNum());
			}
		});
		lv_ordergoods.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	// 获取购物车中被选中了的商品，ID之间用逗号分隔
	private void getSelectIds(){
		// Reset first so a repeated submission does not append to the previous ids. For example,
		// items 11 (status "1"), 12 (status "0") and 13 (status "1") give "11,13".
		selectedIds = "";
		for(int k = 0;k < mOrderGoodsList.size();k++){
			if(mOrderGoodsList.get(k).getStatus().equals("1")){						// "1"代表已被选中,	
				if(selectedIds.length() == 0){
					selectedIds = mOrderGoodsList.get(k).getItemid();
				} else {
					selectedIds += "," + mOrderGoodsList.get(k).getItemid();		
				}
			}						
		}
	}

	/**
	 * Unlike calOrderItemNum, only items with status "1" count; for example, selected counts 2 and
	 * 1 plus an unselected 4 give 3.
	 */
	private int getSelectNum(){
		int num = 0;
		for(int k = 0;k < mOrderGoodsList.size();k++){
			if(mOrderGoodsList.get(k).getStatus().equals("1")){						// "1"代表已被选中,	
				num += Integer.parseInt(mOrderGoodsList.get(k).getCount());
			}						
		}
		return num;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if( requestCode == 1 && resultCode == RESULT_OK){
			ll_hasaddress.setVisibility(View.VISIBLE);
			ll_noaddress.setVisibility(View.GONE);
			// Without data, the layout still switches to the address view, but the shown fields,
			// addressEntity and isDefault keep their earlier values.
			if(data != null){
				addressEntity = (AddressEntity) data.getSerializableExtra("address");
				tv_name.setText(addressEntity.getName());
				tv_tel.setText(addressEntity.getMobile());
				tv_address.setText(addressEntity.getArea()+" "+addressEntity.getAddress());
				addressid = addressEntity.getId();
				isDefault = addressEntity.getIsdefault();
			}
			
			if(isDefault.equals("true")){
	    		iv_default.setVisibility(View.VISIBLE);
	    	}else{
	    		iv_default.setVisibility(View.INVISIBLE);
	    	}
			
			
		}
		
		// Whether the server returns an address or not, its answer sets both layouts again.
		if( requestCode == 1 && resultCode == RESULT_CANCELED){
			// 这里只能再次从服务端获取地址数据。
			getMeAddress();
		}
		
	}
	
	
}
