/*
 * Shows one order's details in a WebView, with a native bar of up to two buttons whose visibility
 * and text depend on the order's status string. onCreate reads the order from the "data" extra and
 * builds the page address from its id. init then wires the views, picks the buttons, configures
 * the WebView and loads the page. A button tap either opens another screen directly or opens a
 * confirmation screen through startActivityForResult. onActivityResult maps request codes 1–3 to
 * cancel, delete and confirm-receipt posts to the server, and codes 4–5 to a page reload. The
 * page's script can reach OperateOrder through the "app" object, but its calls only act while the
 * WebView shows a page with the order page's scheme, host and port.
 */
package com.lorlebex.ckys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.OrderEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences the lint warnings raised by enabling JavaScript and by addJavascriptInterface in init.
 */
@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class OrderDetailWebViewActvity extends Activity implements View.OnClickListener{

	private static final String TAG = OrderDetailWebViewActvity.class.getSimpleName() ;
	private WebView webView;
	private LinearLayout ib_back ;
	private TextView tv_title;
	//错误图片
	private ImageView iv_error;
	//是否显示错误图片表示
	private boolean error;
	private OrderEntity orderEntity;
	private TextView tv_operation1;
	private TextView tv_operation2;
	private LinearLayout ll_operation;
	// Built once in onCreate. It is used for the first load, for the retry from the error image,
	// and as the origin reference in isOrderPage.
	private String WEB_URI ;
	private Context context ;
	//定义Handler对象 
    private Handler mHandler = new Handler(); 
    // Replaced each time a loading dialog is created. Callbacks read whatever dialog the field
    // holds when they run, not the one that existed when they were registered.
    private LoadingProgressDialog dialog ;
    private String openid ;//用户openid值
    private String oid ;//订单号
	// Compared against fixed status strings throughout; it changes locally after a successful
	// cancel or confirm, and those changes drive the button refresh in init.
	private String status;//订单状态
	private String ordermoney;//订单价格
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_detail_web_layout);
		context = this ;
		openid = SharedPreferenceUtils.getStringValue(context,
				"appopenid");
		WEB_URI = EnvironmentConfig.getHtmlUrl()+"order_detail.html" ;
		// The caller must pass an OrderEntity under "data"; without it the next line throws a
		// NullPointerException. Its status must also be non-null, because init calls equals on it.
		orderEntity = (OrderEntity) getIntent().getSerializableExtra("data");
		oid = orderEntity.getId() ;
		status = orderEntity.getOrderstatus() ;
		ordermoney = orderEntity.getOrdermoney() ;
		if(Utils.isNotEmptyString(oid)){
			// For an id of 123 the address ends in "order_detail.html?orderid=123"; an id that
			// fails the non-empty check leaves the page without a query string.
			WEB_URI += "?orderid=" + oid ;
		}
		init() ;
		
	}
	/**
	 * 初始化
	 * @return void
	 */
	private void init(){
		//加载条对话框
		dialog = new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("加载中...");
		// 设置返回键是否能让对话框退出
        dialog.setCancelable(true);
        // 设置点击外部退出
        dialog.setCanceledOnTouchOutside(true);
        // Cancelling dismisses whatever dialog the field holds at that moment, which may be a newer
        // one.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface di) {
				dialog.dismiss();
			}
		});
        dialog.show();
        //标题栏返回按钮
		ib_back = findViewById(R.id.ib_back) ;
		ib_back.setOnClickListener(this);
		//标题
		tv_title = findViewById(R.id.tv_title);
		tv_title.setText("订单详情");
		//加载页面视图
		webView = findViewById(R.id.webView);
		//错误图片   
		iv_error = findViewById(R.id.iv_error) ;
		iv_error.setOnClickListener(this);
		//操作订单的按钮布局
		ll_operation = findViewById(R.id.ll_operation);
		//操作订单的按钮
		tv_operation1 = findViewById(R.id.tv_operation1);
		tv_operation2 = findViewById(R.id.tv_operation2);
		tv_operation1.setOnClickListener(this);
		tv_operation2.setOnClickListener(this);
		//如果订单状态为待付款，已发货，已收货，已完成则按钮栏的两个按钮都有
		if (status.equals("待付款") || status.equals("已发货") || status.equals("已收货")|| status.equals("已完成")) {
			tv_operation1.setVisibility(View.VISIBLE);
			tv_operation2.setVisibility(View.VISIBLE);
			ll_operation.setVisibility(View.VISIBLE);
		} else if(status.equals("已付款")||status.equals("退货成功")||status.equals("已取消")){//如果为已付款、退货成功、已取消则按钮栏隐藏
			tv_operation1.setVisibility(View.GONE);
			tv_operation2.setVisibility(View.GONE);
			ll_operation.setVisibility(View.GONE);
		}else if(status.equals("正在退货")){//如果为退货中则只显示联系客服
			tv_operation1.setVisibility(View.VISIBLE);
			tv_operation2.setVisibility(View.GONE);
			ll_operation.setVisibility(View.VISIBLE);
		}
		//根据不同的订单状态显示不同的按钮文字
		if (status.equals("待付款")) {
			tv_operation1.setText("取消订单");
			tv_operation2.setText("去付款");
		} else if (status.equals("已发货")) {
			tv_operation1.setText("查看物流");
			tv_operation2.setText("确认收货");
		} else if (status.equals("已收货")) {
			tv_operation1.setText("查看物流");
			tv_operation2.setText("联系客服");
		} else if (status.equals("已完成")) {
			tv_operation1.setText("删除订单");
			tv_operation2.setText("再次购买");
		} else if(status.equals("正在退货")){
			tv_operation1.setText("联系客服");
		}
		WebSettings webSettings = webView.getSettings();
		//允许执行JS
		webSettings.setJavaScriptEnabled(true);
		//支持viewport
		webSettings.setUseWideViewPort(true); 
		//缩放至屏幕大小
		webSettings.setLoadWithOverviewMode(true);
		//不使用内置缩放控件
		webSettings.setBuiltInZoomControls(false);
		//不支持缩放
		webSettings.setSupportZoom(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		//设置是否显示缩放按钮，false代表不显示   
		webSettings.setDisplayZoomControls(false);
		//不使用缓存
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
        // 设置WebViewClient对象
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//在当前WebView中加载链接
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				error  = true ;
				iv_error.setVisibility(View.VISIBLE);
				String errorHtml = "<html><body><h1></h1></body></html>";
			    view.loadData(errorHtml,  
			            "text/html", "UTF-8");
			}
		});
        // 定义JavaScript函数---操作订单的js调用接口
        webView.addJavascriptInterface(new OperateOrder(), "app");
        webView.setWebChromeClient(new WebChromeClient() {
        	@Override
            public void onProgressChanged(WebView view, int newProgress) {
        		// Reaching 100 dismisses whichever dialog the field holds, including the one shown
        		// before a reload from onActivityResult. It also fires for the blank error
        		// document.
        		if(newProgress==100){
        			dialog.dismiss();
        		}
            }
        });
		webView.loadUrl(WEB_URI);
	}
	
	/**
	 * 返回键控制
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 监控/拦截/屏蔽返回键
			if (webView.canGoBack()) { // 表示按返回键 时的操作
				if(error){
					this.finish();
				}else{
					webView.goBack(); // 后退
				}
				return true;
			}else{
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * 点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		Intent i = new Intent() ;
		switch (v.getId()) {
		//错误图片
		case R.id.iv_error:
			error = false ;
			// The retry reloads the original order page, not the page that failed, and hides the
			// image.
			webView.loadUrl(WEB_URI);
			iv_error.setVisibility(View.GONE);
			break;
		case R.id.ib_back:
			if (webView.canGoBack()) { // 表示按返回键 时的操作
				if(error){
					this.finish();
				}else{
					webView.goBack(); // 后退
				}
			}else{
				this.finish();
			}
			break;
		//按钮1
		case R.id.tv_operation1:
			if(!error){
				if (status.equals("待付款")) {
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage","确认取消该订单吗？");
					// Request codes 1, 2 and 3 return to onActivityResult, which sends the
					// matching server request only on RESULT_OK.
					startActivityForResult(i, 1);
				} else if (status.equals("已发货") || status.equals("已收货")) {
					i.setClass(context, LogisticDetailActvity.class);
					i.putExtra("oid", oid);
					i.putExtra("type", "logistics");
					context.startActivity(i);
				} else if (status.equals("正在退货")) {
					Utils.startZhiChi(this);
				} else if (status.equals("已完成")) {
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage","确认删除该订单吗？");
					startActivityForResult(i, 2);
				}
			}
			break;
		case R.id.tv_operation2:
			if(!error){
				if (status.equals("待付款")) {
					pay(oid,ordermoney);
				} else if (status.equals("已发货")) {
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage","确认收货吗？");
					startActivityForResult(i, 3);
				} else if (status.equals("已完成")) {
					// Reorder opens the main screen, closes this screen and also closes the order
					// list if OrderActivity reports a live instance.
					i.setClass(context, BaseFragement.class);
					i.putExtra("gotoFragmentMain", true);
					startActivity(i);
					finish();
					if(OrderActivity.getInstance()!=null){
						OrderActivity.getInstance().finish();
					}
				} else if (status.equals("已收货")) {
					Utils.startZhiChi(this);
				}
			}
			break;
		}
	}
	
	/**
	 * 回调方法接收数据
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		//取消订单
		case 1:
			if(resultCode== Activity.RESULT_OK){
				cancelOrder(oid);
			}
			break;
		//删除
		case 2:
			if(resultCode== Activity.RESULT_OK){
				delOrder(oid);
			}
			break;
		//确认收货
		case 3:
			if(resultCode== Activity.RESULT_OK){
				confirmOrder(oid);
			}
			break;
		//更改收货地址
		case 4:
			if(resultCode== Activity.RESULT_OK){
				//加载条对话框
				dialog = new LoadingProgressDialog(context).createDialog();
				dialog.setMessage("加载中...");
				// 设置返回键是否能让对话框退出
		        dialog.setCancelable(true);
		        // 设置点击外部退出
		        dialog.setCanceledOnTouchOutside(true);
		        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface di) {
						dialog.dismiss();
					}
				});
		        dialog.show();
				webView.reload();
			}
			break;
		case 5:
			if(resultCode== Activity.RESULT_OK){
				//加载条对话框
				dialog = new LoadingProgressDialog(context).createDialog();
				dialog.setMessage("加载中...");
				// 设置返回键是否能让对话框退出
		        dialog.setCancelable(true);
		        // 设置点击外部退出
		        dialog.setCanceledOnTouchOutside(true);
		        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface di) {
						dialog.dismiss();
					}
				});
		        dialog.show();
				webView.reload();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * 去付款
	 * @param oid 订单编号
	 * @param payfee 支付金额
	 */
	private void pay(final String oid,final String payfee){
		Intent intent = new Intent();
		intent.setClass(context, PayActivity.class);
		intent.putExtra("oid", oid);
		intent.putExtra("ordermoney", payfee);
		context.startActivity(intent);
	}
	/**
	 * 查看物流
	 * @param oid
	 */
	private void requestLogistic(final String oid){
		Intent i = new Intent() ;
		i.putExtra("oid", oid) ;
		i.setClass(context, LogisticDetailActvity.class) ;
		context.startActivity(i);
	}
	/**
	 * 取消订单
	 * @param oid
	 */
	private void cancelOrder(final String oid){
		dialog = new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("取消中...");
		// 设置返回键是否能让对话框退出
        dialog.setCancelable(false);
        // 设置点击外部不退出
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
		RequestParams para = new RequestParams();
		// The parameter is "orderid" here, while delOrder sends "orderids".
		para.put("orderid", oid);
		MyApplication.getClient().post(context, EnvironmentConfig.getCancelOrder(), para,new TextHttpResponseHandler() {

			@Override
			public void onFinish() {
				super.onFinish();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,
					Throwable throwable) {
				dialog.dismiss();
				Toast.makeText(context, "取消订单失败，请重试", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					dialog.dismiss();
					JSONObject jo = new JSONObject(responseString);
					if (jo.has("code")) {
						if (jo.getString("code") != null
								&& jo.getString("code").equals("200")) {
							Toast.makeText(context, "该订单已取消",
									Toast.LENGTH_SHORT).show();
							status = "已取消" ;
							init() ;
						} else {
							Toast.makeText(context, jo.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					Toast.makeText(context, "取消订单失败，请重试",Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

		});
	} 
	
	/***
	 * 确认收货
	 * @param oid
	 */
	private void confirmOrder(final String oid){
		dialog = new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("确认中...");
		// 设置返回键是否能让对话框退出
        dialog.setCancelable(false);
        // 设置点击外部不退出
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
		RequestParams para = new RequestParams();
		para.put("orderid", oid);
		MyApplication.getClient().post(context,
				EnvironmentConfig.getConfirmOrderItem(), para,
				new TextHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						dialog.dismiss();
						Toast.makeText(context, "确认收货提交失败，请重试",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						try {
							dialog.dismiss();
							JSONObject jo = new JSONObject(responseString);
							if (jo.has("code")) {
								if (jo.getString("code") != null
										&& jo.getString("code").equals("200")) {
									Toast.makeText(context, "成功确认收货",
											Toast.LENGTH_SHORT).show();
									status = "已收货" ;
									init() ;
								} else {
									Toast.makeText(context, jo.getString("msg"),
											Toast.LENGTH_SHORT).show();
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
	 * @param oid
	 */
	private void delOrder(final String oid){
		dialog = new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("删除中...");
		// 设置返回键是否能让对话框退出
        dialog.setCancelable(false);
        // 设置点击外部不退出
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
		RequestParams para = new RequestParams();
		para.put("orderids", oid);
		MyApplication.getClient().post(context, EnvironmentConfig.getDelOrder(), para,
				new TextHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						dialog.dismiss();
						Toast.makeText(context, "删除订单失败，请重试",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						try {
							dialog.dismiss();
							JSONObject jo = new JSONObject(responseString);
							if (jo.has("code")) {
								if (jo.getString("code") != null
										&& jo.getString("code").equals("200")) {
									Toast.makeText(context, "该订单已删除",
											Toast.LENGTH_SHORT).show();
									OrderDetailWebViewActvity.this.finish();
								} else {
									Toast.makeText(context, jo.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							Toast.makeText(context, "删除订单失败，请重试",Toast.LENGTH_SHORT).show();
							e.printStackTrace();
						}
					}

				});
	}
	
	/**
	 * 评论的js调用接口
	 */
	private final class addComment {
		@JavascriptInterface
		public void comment(final int orderid,final int itemid) {
			mHandler.post(new Runnable() {
				public void run() {
					Intent i = new Intent();
					i.putExtra("oid", orderid);
					i.putExtra("itemid", itemid);
					i.setClass(context, DetailActvity.class);
				}
			});
		}
	} 
	/**
	 * 当前页面是否与订单详情页同源
	 * @param url 当前页面地址
	 */
	private boolean isOrderPage(String url) {
		if (url == null || WEB_URI == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		Uri base = Uri.parse(WEB_URI);
		String baseScheme = base.getScheme();
		String baseHost = base.getHost();
		if (baseScheme == null || !baseScheme.equalsIgnoreCase(page.getScheme())) {
			return false;
		}
		// Both hosts null counts as a match; a null base host against a non-null page host does
		// not.
		if (baseHost == null ? page.getHost() != null : !baseHost.equalsIgnoreCase(page.getHost())) {
			return false;
		}
		return base.getPort() == page.getPort();
	}
	/**
	 * 操作订单的js调用接口
	 */
	private final class OperateOrder {
		@JavascriptInterface
		public void operateOrder(final String type,final String orderid,final String id) {
			mHandler.post(new Runnable() {
				public void run() {
					if (webView == null || !isOrderPage(webView.getUrl())) {
						return;
					}
					Intent i = new Intent();
					//更改收货地址
					if(type.equals("1")){
						i.putExtra("oid", orderid);
						i.putExtra("modaddress", true);
						i.putExtra("operation", true);
						i.setClass(context, SelectAddressActivity.class);
						startActivityForResult(i, 4);
					}else if(type.equals("2")){//跳转到评论页面
						i.setClass(context,SubmitCommentActivity.class);
						i.putExtra("itemid", id);
						i.putExtra("oid", orderid);
						i.putExtra("data", orderEntity);
						startActivityForResult(i, 5);
					}else if(type.equals("3")){//跳转到订单列表
						i.putExtra("index", 4);
						i.setClass(context, OrderActivity.class);
						startActivity(i);
						finish();
					}
				}
			});
		}
	}  
}
