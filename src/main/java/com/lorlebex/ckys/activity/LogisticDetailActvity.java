/*
 * Shows an order's logistics web page inside a WebView, adding the "oid" intent extra to the page
 * URL as the orderid query parameter. onCreate builds the URL and then init wires up the views. A
 * loading dialog that cannot be cancelled stays up until the WebView reports full progress. The
 * back key first walks the WebView's history and only closes the screen when there is none left.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.view.LoadingProgressDialog;

public class LogisticDetailActvity extends Activity {	
	
	private static final String TAG = "LogisticDetailActvity";
	/**
	 * Instance field, so it starts from the base HTML URL on each creation and onCreate appends
	 * the query once: an oid of "123" gives "...logistics.html?orderid=123", and a missing extra
	 * gives "orderid=null".
	 */
	private String WEB_URI = EnvironmentConfig.getHtmlUrl() + "logistics.html"; 
	
	private TextView tv_title;
	private LinearLayout ib_back;
	private WebView webView;
	
	private String oid;
	private Context context;
	private LoadingProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.comment_layout);
		
		oid = getIntent().getStringExtra("oid");
		WEB_URI = WEB_URI + "?orderid=" + oid;
		context = this;
		
		init();
	}
		
	private void init() {
		dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("加载中...");
        // Only the progress callback below dismisses this dialog.
        dialog.setCancelable(false);
        dialog.show(); 
        
		tv_title = findViewById(R.id.tv_title);
		tv_title.setText("物流详情");
		
		ib_back = findViewById(R.id.ib_back);
		ib_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}						
		});
		
		webView = findViewById(R.id.webView);
		webView.loadUrl(WEB_URI);//加载物流详情页面
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading each link in this same WebView keeps navigation in-app and adds it to
				// the history that onKeyDown walks back through.
				view.loadUrl(url);
				return true;//返回true，当前情况下是由我们自己的程序来加载该url;false的话交给系统处理
			}
		});		
		//使webview能够启用支持js
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		webView.setWebChromeClient(new WebChromeClient() {
		    @Override
		    public void onProgressChanged(WebView view, int progress) {
		        // Fires for every page load that completes, including later in-page navigation.
		        if(progress==100){
		        	dialog.dismiss();
		        }
		    }
		});

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); // 不使用缓存
	}		
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       //当按下的是后退键 并且WebView有回退历史时
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns true only when a history step was taken, which consumes the key.
            if (webView.canGoBack()) {
                //后退回退历史记录
               webView.goBack();
               return true;
            }else {
               finish();
            }
       }
      return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
