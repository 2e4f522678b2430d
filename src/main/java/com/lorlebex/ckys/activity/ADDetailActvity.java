/*
 * Shows an ad's web page in a WebView, with a buy bar below it whose state comes from an item
 * lookup on the server. onCreate reads either an ADEntity or plain id and link extras from the
 * intent. init then wires the views, decides whether the bar shows and starts loading the page
 * behind a progress dialog. Each onResume re-queries the item, so the bar's label, colour and
 * canBuy flag follow its sale state. A page load error flags error and shows a retry image that
 * reloads both page and item, and a bar tap with no error and canBuy set packs the fetched item as
 * a one-unit cart line and opens order submission.
 */
package com.lorlebex.ckys.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.ADEntity;
import com.lorlebex.ckys.entity.GoodsEntity;
import com.lorlebex.ckys.entity.OrderGoodsListEntity;
import com.lorlebex.ckys.entity.ShoppingCartGoodsEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.LoadingProgressDialog;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告详情
 */
public class ADDetailActvity extends Activity implements View.OnClickListener {

	private final static String TAG = "ADDetailActvity";
	
	private String WEB_URI;
	private ImageButton ib_back;
	private WebView webView;
	private Context context;
	/**
	 * Static reference to the most recently created instance, assigned in onCreate.
	 */
	public static ADDetailActvity instance;
	/**
	 * One static dialog shared by init and the retry click; each replaces it, and the cancel and
	 * progress callbacks dismiss whichever dialog is current when they run.
	 */
	private static LoadingProgressDialog dialog;
	/**
	 * Set by onReceivedError and cleared only by the retry tap; while it is true a tap on the buy
	 * bar does nothing.
	 */
	private boolean error;
	private static String openid;
	/**
	 * Starts as an empty GoodsEntity in onCreate and is replaced by the server item on a 200
	 * response, so its item id stays empty until a lookup succeeds.
	 */
	private static GoodsEntity goods;
	private static ShoppingCartGoodsEntity cartgoods;
	private static OrderGoodsListEntity entity;
	private static ArrayList<ShoppingCartGoodsEntity> list;
	private ImageView iv_error;
	private LinearLayout ll_buy;
	private String itemId;
	/**
	 * Starts true; getItemInfo clears it for pending, sold-out or delisted items and sets it again
	 * only for an on-sale, in-stock item with islimit "0".
	 */
	private boolean canBuy = true;
	/**
	 * Raw flags copied from the fetched item: issale is compared with "true" and "no", canbuycnt
	 * is parsed as an integer count, and islimit is matched against "0", "1" and "2".
	 */
	private String issale = "",canbuycnt = "",islimit = "";
	private String activityId = "";
	private TextView tv_buy;
	private ADEntity data;
	/**
	 * Forwarded unchanged to the order screen under the same extra name.
	 */
	private String limitnum = "";//限购最大值

	/**
	 * Extras and openid are read before init, because init chooses between the ADEntity and the id
	 * and link extras, and getItemInfo later sends openid.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_detail_layout);
		context = this;
		instance = this;
		goods = new GoodsEntity();
		activityId = getIntent().getStringExtra("activityid");
		limitnum = getIntent().getStringExtra("limitnum");
		data = (ADEntity) getIntent().getSerializableExtra("data");
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		init();
	}

	@SuppressLint("SetJavaScriptEnabled") 
	@SuppressWarnings("deprecation")
    private void init(){
		ib_back = findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		iv_error = findViewById(R.id.iv_error);
		iv_error.setOnClickListener(this);
		ll_buy = findViewById(R.id.ll_buy);
		tv_buy = findViewById(R.id.tv_buy);
		ll_buy.setOnClickListener(this);
		// With an ad entity, the item id and URL come from it and the bar shows only when its join
		// flag is "1"; otherwise the id and link extras are used and the bar shows whenever the id
		// is non-empty.
		if(data!=null){
			itemId = data.getItemid();
			WEB_URI = data.getLink();
			if(data.getJoin().equals("1")){
				ll_buy.setVisibility(View.VISIBLE);
			}else{
				ll_buy.setVisibility(View.GONE);
			}
		}else{
			itemId = getIntent().getStringExtra("id");
			WEB_URI = getIntent().getStringExtra("link");
			if(Utils.isNotEmptyString(itemId)){
				ll_buy.setVisibility(View.VISIBLE);
			}else{
				ll_buy.setVisibility(View.GONE);
			}
		}
		webView = findViewById(R.id.webView);
        // Returning true after loading the URL keeps every followed link inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                    
                    // On a load failure the page is replaced by a near-empty HTML body, the retry
                    // image appears, and the bar is hidden so no order can start from a failed
                    // page.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        error = true;
                        iv_error.setVisibility(View.VISIBLE);
                        ll_buy.setVisibility(View.GONE);
                        final String errorHtml = "<html><body><h1></h1></body></html>";
                        view.loadData(errorHtml, "text/html", "UTF-8");
                    }
                });
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 设置支持javascript脚本
        webSettings.setUseWideViewPort(true);//设置加载进来的页面自适应手机屏幕
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);//设置是否出现缩放工具
        webSettings.setSupportZoom(false);//设置是否支持变焦
        webSettings.setLoadsImagesAutomatically(true);// 加载图片
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setDisplayZoomControls(false);// 是否显示缩放工具
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不缓存
        // The dialog stays up until the page reports 100% progress or the user cancels it by
        // touching outside it.
        dialog = new LoadingProgressDialog(context).createDialog();
        dialog.setMessage("加载中...");
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                dialog.dismiss();
            }
        });
        dialog.show();
        webView.setWebChromeClient(new WebChromeClient(){
            // Only a progress of exactly 100 dismisses the dialog; intermediate values such as 60
            // leave it showing.
            public void onProgressChanged(WebView view, int progress) {
                if(progress==100){
                    dialog.dismiss();
                }
            };
        });
        webView.loadUrl(WEB_URI);
	}
	
	@Override
	public void onPause(){
	    super.onPause();
	}
	
	/**
	 * Item info is fetched on every resume, which follows onCreate and also each return from the
	 * order screen, so the bar reflects current stock.
	 */
	@SuppressLint("NewApi") @Override
	public void onResume(){
	    super.onResume();
	    getItemInfo();
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	@SuppressWarnings("deprecation")
    @Override
	public void onClick(View v) {
		Intent i = new Intent();
		switch (v.getId()) {
		// Retry clears the error flag, shows a fresh dialog, reloads the page and the item, then
		// hides the retry image; a second failure sets everything back through onReceivedError.
		case R.id.iv_error:
			error = false;
            dialog = new LoadingProgressDialog(context).createDialog();
            dialog.setMessage("加载中...");
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            webView.loadUrl(WEB_URI);
            getItemInfo();
            iv_error.setVisibility(View.GONE);
			break;
		case R.id.ib_back:
			this.finish();
			break;
		// Builds a single cart line with count "1" and status "1" from the fetched goods, and
		// sends it as an OrderGoodsListEntity to SubmitOrderActvity with type 0, the activity id
		// and the limit.
		case R.id.ll_buy:
			if(!error && canBuy){
				i.setClass(context, SubmitOrderActvity.class);
	        	i.putExtra("type", 0);
	        	i.putExtra("activityid", activityId);
				i.putExtra("limitnum", limitnum);//限购值
	        	list = new ArrayList<ShoppingCartGoodsEntity>();
	        	cartgoods = new ShoppingCartGoodsEntity();
	        	cartgoods.setCount("1");
				// Keeps the tap inert until getItemInfo has replaced the empty goods created in
				// onCreate.
				if(Utils.isNotEmptyString(goods.getItemid())){
					cartgoods.setItemid(goods.getItemid());
					cartgoods.setName(goods.getName());
					cartgoods.setSpec(goods.getSpec());
					cartgoods.setPrice(goods.getSalesprice());
					cartgoods.setPath(goods.getPath());
					cartgoods.setStatus("1");
					list.add(cartgoods);
					entity = new OrderGoodsListEntity(list);
					i.putExtra("orderGoodsList", entity);
					startActivity(i);
				}
			}
			break;
		default:
			break;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            finish();
            break;

        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }
	/**
	 * Queries the item by openid and itemid; a failed request hides the bar, and a 200 code
	 * rebuilds goods and restyles the bar, while other codes or a missing code change nothing.
	 */
	private void getItemInfo(){
    	RequestParams para = new RequestParams();
    	para.put("openid", openid);
    	para.put("itemid", itemId);
    	MyApplication.getClient().get(EnvironmentConfig.getItemById(), para, new TextHttpResponseHandler() {
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				ll_buy.setVisibility(View.GONE);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);
					if (jo.has("code")) {
						String code = jo.getString("code");
						if (Utils.isNotEmptyString(code) && code.equals("200")) {
							goods = new GoodsEntity(jo);
							if(goods!=null){
								// An ad entity whose join flag isn't "1" keeps the bar hidden, as init set it.
								ll_buy.setVisibility(data == null || data.getJoin().equals("1") ? View.VISIBLE : View.GONE);
								issale = goods.getIsup();
								canbuycnt = goods.getLibcnt();
								islimit = goods.getIslimit();
								// The nested checks map sale state to the bar. If issale is "true"
								// and the count is above 0, islimit "0" gives a red 立即购买 bar with
								// canBuy set, "1" gives a grey 待售 bar and "2" a grey 已售罄 bar. A
								// count of 0 or less gives a grey 已售罄 bar, for example issale
								// "true" with libcnt "0". issale "no" gives a grey 已下架 bar, and an
								// empty field or any other value leaves the bar as it was.
								if(Utils.isNotEmptyString(issale)){
									if(issale.equals("true")){
										if(Utils.isNotEmptyString(canbuycnt)){
											if(Integer.parseInt(canbuycnt)>0){
												if(Utils.isNotEmptyString(islimit)){
													if(islimit.equals("0")){
														ll_buy.setBackgroundColor(Color.parseColor("#CB182D"));
														tv_buy.setText("立即购买");
														canBuy = true;
													}else if(islimit.equals("1")){
														ll_buy.setBackgroundColor(Color.parseColor("#4f4f4f"));
														tv_buy.setText("待售");
														canBuy = false;
													}else if(islimit.equals("2")){
														ll_buy.setBackgroundColor(Color.parseColor("#4f4f4f"));
														tv_buy.setText("已售罄");
														canBuy = false;
													}
												}
											}else{
												ll_buy.setBackgroundColor(Color.parseColor("#4f4f4f"));
												tv_buy.setText("已售罄");
												canBuy = false;
											}
										}
									}else if(issale.equals("no")){
										ll_buy.setBackgroundColor(Color.parseColor("#4f4f4f"));
										tv_buy.setText("已下架");
										canBuy = false;
									}
								}
							}else{
								ll_buy.setVisibility(View.GONE);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    }
	
    /**
     * Posts the item id as itemids together with openid to the cart endpoint; only a 200 code
     * shows a toast, and a failed request shows nothing.
     */
    private void addItemToCart(){
    	RequestParams para = new RequestParams();
    	para.put("openid", openid);
    	para.put("itemids", itemId);
    	MyApplication.getClient().post(context, EnvironmentConfig.getAddShoppingCart(), para, new TextHttpResponseHandler() {
			
			@Override
			public void onFinish() {
				super.onFinish();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				String code = "",msg = "";
				try {
					JSONObject jo = new JSONObject(responseString);
					if(jo.has("code")){
						code = jo.getString("code");
					}
					if(jo.has("msg")){
						msg = jo.getString("msg");
					}
					if(Utils.isNotEmptyString(code) && code.equals("200")){
						Toast.makeText(context, "亲，在购物车等你哦", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
    }
}
