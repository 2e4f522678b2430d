/*
 * Shows one tab of the user's orders, filtered by a status label passed as an argument, and pages
 * them from the server into an XListView through MyOrderListAdapter. Loads start from onResume,
 * pull gestures or broadcasts and go through requestData; generateOrderData then replaces or
 * appends rows in orderList and advances startIndex, and onFinish resets the list gestures through
 * onLoad. Row buttons act on each order's status: some open other screens directly, while others
 * first ask for confirmation in AlertActivity. The pending order id is kept in fields so that
 * onActivityResult can run cancel, delete or confirm, and each of these reloads from index 1 on
 * success. Each non-empty successful page is cached in shared preferences under a per-status key.
 */
package com.lorlebex.ckys.activity;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.MyOrderListAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.MyOrderListEntity;
import com.lorlebex.ckys.entity.OrderEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.lorlebex.ckys.view.XListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends Fragment implements XListView.IXListViewListener{
	private String TAG="OrderListFragment";
	/**
	 * Row index of the order awaiting confirmation, set together with oid.
	 */
	private int position;
	private View rootView ;
	private TextView tv_nodata;
	private ArrayList<OrderEntity> orderList;
	private Context context;
	private XListView xlv_order;
	private MyOrderListAdapter adapter;
	private String openid;
	/**
	 * 1-based index of the next row to request; the value 1 also means the next response replaces
	 * the list.
	 */
	private int startIndex;
	private String keywords;
	private String orderstatus;
	private MyOrderListEntity data;
	/**
	 * Set once a later page comes back empty; onLoadMore then stops requesting until refresh or a
	 * search broadcast clears it.
	 */
	private boolean islast;
	/**
	 * Blocks refresh from starting a second request; onLoad clears it.
	 */
	private boolean isrefresh;
	/**
	 * Id of the order waiting on AlertActivity, read back in onActivityResult; being a single
	 * field, the latest button press decides it.
	 */
	private String oid;

	/**
	 * Static, so shared by all instances; each onCreate resets it to the initial label, and
	 * refresh overwrites it with the current time.
	 */
	private static String refreshTime;
    private LoadingProgressDialog dialog;
    /**
     * Set true in onCreate and cleared at the end of every onResume.
     */
    private boolean oncreated;
    /**
     * Raw JSON read in onCreate; onResume checks only whether it is non-empty.
     */
    private String cacheOrderData;
    
    /**
     * onCreate reads the "orderstatus" argument, so instances must carry it, as this factory
     * ensures.
     */
    public static OrderListFragment newInstance(String orderStatus) {
		Bundle args = new Bundle();
		args.putString("orderstatus", orderStatus);
		OrderListFragment fragment = new OrderListFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		refreshTime = "从未更新";
		startIndex=1;
		orderstatus=getArguments().getString("orderstatus");
		orderList=new ArrayList<OrderEntity>();
		// The adapter holds this same list object, which is changed in place and followed by
		// notifyDataSetChanged, so the field must never be reassigned.
		adapter=new MyOrderListAdapter(context, orderList);
		
		// The first button acts on the status string: cancel confirmation with request code 1, a
		// logistics screen for the two shipped/received statuses, the support screen for returns,
		// and delete confirmation with request code 2; any other status does nothing.
		adapter.setOnOperationButton1ClickListener(new MyOrderListAdapter.OnOperationButton1ClickListener() {
			
			@Override
			public void onClick(OrderEntity orderEntity, int pos) {
				Intent i=new Intent();
				if (orderEntity.getOrderstatus().equals("待付款")) {
					position = pos;
					oid = orderEntity.getId();
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage","确认取消该订单吗？");
					// Launching from the fragment sends the result to this fragment's
					// onActivityResult with the same request code.
					startActivityForResult(i, 1);
				} else if (orderEntity.getOrderstatus().equals("已发货")||orderEntity.getOrderstatus().equals("已收货")) {
					i.setClass(context, LogisticDetailActvity.class);
					i.putExtra("type", "logistics");
					i.putExtra("oid", orderEntity.getId());
					context.startActivity(i);
				}
				else if (orderEntity.getOrderstatus().equals("正在退货")) {
					Utils.startZhiChi(getActivity());
				}
				else if (orderEntity.getOrderstatus().equals("已完成")) {
					position = pos;
					oid = orderEntity.getId();
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage","确认删除该订单吗？");
					startActivityForResult(i, 2);
				}
			}
		});
		
		// The second button either opens payment, asks to confirm receipt with request code 3,
		// returns to the main screen and finishes this activity, or, for a received order, opens
		// commenting.
		adapter.setOnOperationButton2ClickListener(new MyOrderListAdapter.OnOperationButton2ClickListener() {
			
			@Override
			public void onClick(OrderEntity orderEntity, int pos) {
				Intent i=new Intent();
				if (orderEntity.getOrderstatus().equals("待付款")) {
					pay(orderEntity.getId(), orderEntity.getOrdermoney());
				} else if (orderEntity.getOrderstatus().equals("已发货")) {
					position = pos;
					oid = orderEntity.getId();
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage","确认收货吗？");
					startActivityForResult(i, 3);
				}else if(orderEntity.getOrderstatus().equals("已完成")){
					i.setClass(context, BaseFragement.class);
					i.putExtra("gotoFragmentMain", true);
					startActivity(i);
					getActivity().finish();
				}else if (orderEntity.getOrderstatus().equals("已收货")) {
					// An order with several sheets opens the detail page; otherwise the comment
					// screen reads sheet 0, so that branch expects at least one sheet.
					if (orderEntity.getOrderSheetList().getOrderSheetList().size()>1) {
						i.setClass(context, OrderDetailWebViewActvity.class);
						i.putExtra("data", orderEntity);
						context.startActivity(i);
					}else {
						i.setClass(context, SubmitCommentActivity.class);
						i.putExtra("itemid", orderEntity.getOrderSheetList().getOrderSheetList().get(0).getItemid());
						i.putExtra("oid", orderEntity.getId());
						i.putExtra("data", orderEntity);
						context.startActivity(i);
					}
				}
			}
		});
		oncreated=true;
		// The key includes the status, so each tab keeps its own cache.
		cacheOrderData=SharedPreferenceUtils.getStringValue(context, "CACHEORDER_LIST"+orderstatus);
		
		// Both receivers are registered on the activity here and unregistered in onDestroy, so
		// they follow the fragment's lifetime rather than its view's.
		receiver=new OrderSearchReceiver();
		IntentFilter filter=new IntentFilter("com.lorlebex.ckys.ordersearch");
		context.registerReceiver(receiver, filter);
		keywordsReceiver = new OrderSearchKeywordsChangedReceiver();
		IntentFilter filter1=new IntentFilter("com.lorlebex.ckys.ordersearchkeywords");
		context.registerReceiver(keywordsReceiver, filter1);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is kept and returned again when the view is recreated, so the list and
		// adapter binding survive.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.order_list_fragment, null);
			tv_nodata=rootView.findViewById(R.id.tv_nodata);
			xlv_order=rootView.findViewById(R.id.xlv_orders);
			xlv_order.setAdapter(adapter);
			xlv_order.setXListViewListener(this);
		}
		
	
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// With a cache, the current orderList is shown and page 1 reloads in the background; the
		// cached string itself is not parsed here. Without a cache, loading is left to
		// xlv_order.startLoadMore.
		if(Utils.isNotEmptyString(cacheOrderData)){
			onLoad();
			refreshListView();
			startIndex=1;
			requestData();
		}else{
			startIndex=1;
			xlv_order.startLoadMore();
		}
		oncreated=false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		context.unregisterReceiver(receiver);
		context.unregisterReceiver(keywordsReceiver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
		
	/**
	 * Maps the tab label to server status codes; a label matching none of these sends no status
	 * parameter.
	 */
	private void requestData(){
		RequestParams para=new RequestParams();
		if(orderstatus.equals("待付款")){
			para.put("status", "1");
		}else if(orderstatus.equals("待收货")){
			para.put("status", "2,7");
		}else if (orderstatus.equals("待评价")) {
			para.put("status", "3");
		}else if (orderstatus.equals("退货")) {
			para.put("status", "4,5");
		}else if(orderstatus.equals("全部")){
			para.put("status", "99");
		}

		// Re-read on each request; onHiddenChanged also relies on this field having been set here.
		openid=SharedPreferenceUtils.getStringValue(context, "appopenid");
		para.put("openid",openid);
		// Null until a search broadcast arrives, and an empty string after a keywords-changed
		// broadcast.
		para.put("keywords",keywords);
		// Pages are 10 rows and the indexes are 1-based and inclusive. For example, the first call
		// asks for 1 to 10. After 10 rows arrive startIndex becomes 11, so the next call asks for 11 to
		// 20.
		para.put("startindex",startIndex);
		para.put("endindex",startIndex+9);
		// onFinish follows onSuccess or onFailure, so gestures are reset and the adapter notified
		// whatever the outcome.
		MyApplication.getClient().get(context, EnvironmentConfig.getOrderList(), para, new TextHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
				onLoad();
				refreshListView();
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				Toast.makeText(context, "加载失败，请重试",Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				generateOrderData(responseString);
			}
		});
	}
	
	private void refreshListView(){
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Example: with 10 rows loaded and startIndex 11, a page of 5 is appended, the selection moves
	 * to row 10, and startIndex becomes 16. An empty page at index 1 clears the list and shows the
	 * no-data text, while an empty later page marks the end.
	 */
	private void generateOrderData(String datas){
		try {
			JSONObject jo=new JSONObject(datas);
			// A missing or non-200 code leaves the list, startIndex and islast unchanged.
			if(jo!=null&&jo.has("code")){
				String code=jo.getString("code");
				if(code!=null&&code.equals("200")){
					data=new MyOrderListEntity(jo);
					if(data.getOrderList()!=null&&data.getOrderList().size()>0){
						// Only successful responses that contain orders are cached, and the cached
						// page may be any page, not only the first.
						SharedPreferenceUtils.saveStringValue(context,"CACHEORDER_LIST"+orderstatus, datas);
						// A request made with startIndex 1 replaces the list rather than appending to it.
						// Refresh, search and order actions all rely on this.
						if(startIndex==1){
							orderList.clear();
						}
						int index=orderList.size();
						orderList.addAll(data.getOrderList());
						// Scrolls to the first newly added row; after a replace this is row 0.
						xlv_order.setSelection(index);
						if(orderList.size()>0){
							// false marks that more rows may follow; the empty-page branch passes
							// true instead.
							adapter.setLastDataNotify(orderList.size()-1, false);//底部加载显示“正在加载”或“没有更多数据”
						}
						// Derived from the list size rather than startIndex+10, so a short page of
						// 7 after 10 rows gives 18.
						startIndex=orderList.size()+1;
					}else{
						if(startIndex==1){
							orderList.clear();
							// This is the only place the no-data text is shown; onLoadMore and
							// refresh hide it.
							tv_nodata.setVisibility(View.VISIBLE);
						}else{
							islast=true;
							if(orderList.size()>0){
								adapter.setLastDataNotify(orderList.size()-1, true);//底部加载显示“正在加载”或“没有更多数据”
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			// A malformed body leaves everything unchanged, and onFinish still resets the list.
			e.printStackTrace();
		}
	}
	

	@Override
	public void onRefresh() {
		refresh();
	}
	
	@Override
	public void onLoadMore() {
		if(!islast){
			tv_nodata.setVisibility(View.GONE);
			// Pull refresh is disabled while a page loads, and onLoad turns it back on.
			xlv_order.setPullRefreshEnable(false);
			requestData();
		}else{
			onLoad();
		}
	}
	
	/**
	 * Called from the request's onFinish and when no more pages remain; it ends both indicators
	 * and clears isrefresh so that a new refresh can start.
	 */
	private void onLoad() {
		isrefresh=false;
		xlv_order.setPullLoadEnable(true);
		xlv_order.setPullRefreshEnable(true);
		xlv_order.stopRefresh();
		xlv_order.stopLoadMore();
		xlv_order.setRefreshTime(refreshTime);
	}
	
	private void refresh() {
		// A refresh arriving while one is pending is dropped entirely, including one triggered by
		// a search broadcast.
		if (!isrefresh) {
			isrefresh = true;
			islast=false;
			startIndex = 1;
			tv_nodata.setVisibility(View.GONE);
			// Load-more is disabled until onLoad, so a page append cannot race the page-1 replace.
			xlv_order.setPullLoadEnable(false);
			refreshTime = Utils.getCurrentTime("M月d日 HH:mm");
			requestData();
		}
	}

	/**
	 * 取消订单
	 */
	private void cancelOrder(String oid){
		// Each order action replaces the dialog field before showing a new one.
		dialog=new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("取消中...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		RequestParams para = new RequestParams();
		para.put("orderid", oid);
		MyApplication.getClient().post(context, EnvironmentConfig.getCancelOrder(), para, new TextHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				// The dialog is dismissed in both callbacks, so the non-cancelable dialog never
				// stays up.
				dialog.dismiss();
				Toast.makeText(context, "取消订单失败，请重试",Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					dialog.dismiss();
					JSONObject jo=new JSONObject(responseString);
					if (jo.has("code")) {
						// On success the list reloads from index 1 so the order's new state shows.
						// Another code shows the server's codeinfo, and a body without a code only
						// dismisses the dialog.
						if (jo.getString("code")!=null&&jo.getString("code").equals("200")) {
							Toast.makeText(context, "该订单已取消",Toast.LENGTH_SHORT).show();
							startIndex=1;
							requestData();
						}else {
							Toast.makeText(context, jo.getString("codeinfo"),Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					// This is also reached when codeinfo is missing, since getString throws
					// JSONException.
					Toast.makeText(context, "取消订单失败，请重试",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 确认收货
	 */
	private void confirmOrder(String oid){
		dialog=new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("确认中...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		RequestParams para = new RequestParams();
		para.put("orderid", oid);
		// Follows the same dismiss, toast and reload-from-1 pattern as cancelOrder, against the
		// confirm endpoint.
		MyApplication.getClient().post(context, EnvironmentConfig.getConfirmOrderItem(), para, new TextHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				dialog.dismiss();
				Toast.makeText(context, "确认收货提交失败，请重试",Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					dialog.dismiss();
					JSONObject jo=new JSONObject(responseString);
					if (jo.has("code")) {
						if (jo.getString("code")!=null&&jo.getString("code").equals("200")) {
							Toast.makeText(context, "成功确认收货",Toast.LENGTH_SHORT).show();
							startIndex=1;
							requestData();
						}else {
							Toast.makeText(context, jo.getString("codeinfo"),Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					Toast.makeText(context, "确认收货提交失败，请重试",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * 删除订单
	 */
	private void delOrder(String oid){
		dialog=new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("删除中...");
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		RequestParams para = new RequestParams();
		// This endpoint takes the id under "orderids", unlike "orderid" in the cancel and confirm
		// calls.
		para.put("orderids", oid);
		MyApplication.getClient().post(context, EnvironmentConfig.getDelOrder(), para, new TextHttpResponseHandler() {
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				dialog.dismiss();
				Toast.makeText(context, "删除订单失败，请重试",Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					dialog.dismiss();
					JSONObject jo=new JSONObject(responseString);
					if (jo.has("code")) {
						if (jo.getString("code")!=null&&jo.getString("code").equals("200")) {
							Toast.makeText(context, "该订单已删除",Toast.LENGTH_SHORT).show();
							startIndex=1;
							requestData();
						}else {
							Toast.makeText(context, jo.getString("codeinfo"),Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					Toast.makeText(context, "删除订单失败，请重试",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 1, 2 and 3 map to cancel, delete and confirm, each using the oid stored
		// before AlertActivity opened; any result other than OK does nothing.
		switch (requestCode) {
			case 1:
				if (resultCode==AlertActivity.RESULT_OK) {
					cancelOrder(oid);
				}
				break;
			case 2:
				if (resultCode==AlertActivity.RESULT_OK) {
					delOrder(oid);
				}
				break;
			case 3:
				if (resultCode==AlertActivity.RESULT_OK) {
					confirmOrder(oid);
				}
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * 物流
	 */
	private void requestLogistic(String oid) {

		// Opens the logistics screen with only the order id and no "type" extra.
		Intent i=new Intent();
		i.putExtra("oid", oid);
		i.setClass(context, LogisticDetailActvity.class);
		context.startActivity(i);
	}

	private void pay(String oid,String payfee) {
		Intent intent=new Intent();
		intent.setClass(context, PayActivity.class);
		intent.putExtra("oid", oid);
		// The amount is passed on as the entity's string.
		intent.putExtra("ordermoney", payfee);
		context.startActivity(intent);
	}

	
	class OrderSearchReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			// Absent extras make keywords null. If a refresh is already pending, the new keywords
			// are stored but no request is made for them.
			keywords=intent.getStringExtra("keywords");
			startIndex=1;
			islast=false;
			refresh();
		}
	}
	
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// When the tab becomes visible, user info is re-requested and the IM connection restored:
		// a saved token connects directly, and otherwise a token is fetched, but only when openid
		// was set by an earlier requestData.
		if(!hidden){
			Utils.requestUserInfoByOpenid(MyApplication.getInstance().getApplicationContext());
			String token = SharedPreferenceUtils.getStringValue(context, "token");
			if (Utils.isNotEmptyString(token)){
				MyApplication.getInstance().IMConnect(token);
			}else if (Utils.isNotEmptyString(openid)){
					MyApplication.getInstance().getIMToken();
			}
		}
	}
	
	private OrderSearchKeywordsChangedReceiver keywordsReceiver;
	class OrderSearchKeywordsChangedReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			// Clears the keywords to an empty string rather than null before reloading from page
			// 1.
			keywords="";
			startIndex=1;
			islast=false;
			refresh();
		}
	}
	
	private OrderSearchReceiver receiver;
}
