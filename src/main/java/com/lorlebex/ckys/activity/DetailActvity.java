/*
 * Shows a product detail page in a WebView and drives the native buy, cart, share, service and
 * shop buttons around it. onCreate builds the page URL from the item id and stored openid, and
 * init wires the views and loads that page behind a loading dialog. onResume and the error retry
 * call getItemInfo, which fetches the item from the server, replaces the static goods entity, and
 * sets canBuy and the buy button's look. Buying builds a one-item order list from goods and opens
 * SubmitOrderActvity; adding to the cart posts the item id and shows a toast on code "200". The
 * error flag, set when the WebView fails to load, blocks buying and changes what back does.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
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

public class DetailActvity extends Activity implements View.OnClickListener {

	/**
	 * These static fields hold the most recently created instance, until it is destroyed, and its
	 * state. Opening another DetailActvity overwrites them.
	 */
	public static DetailActvity instance;
	private ImageButton ib_shop, ib_service;
	private ImageView iv_error;
	private LinearLayout ll_addtocart, ll_buy, ib_back, ib_share;
	private Context context;
	private RelativeLayout rl_goodscart;
	/**
	 * 商品图片路径
	 */
	private String imgPath;
	private String WEB_URI;
	private WebView webView;
	/**
	 * 是否加载异常
	 */
	private boolean error;
	/**
	 * 商品id
	 */
	private String itemId;
	/**
	 * 商品名字
	 */
	private String name;
	/**
	 * Static, so every instance shares it; each onCreate rewrites it from the "appopenid"
	 * preference, and getItemInfo and addItemToCart send it to the server.
	 */
	private static String openid;

	/**
	 * These three strings are copied from the latest getItemInfo reply; while they hold the empty
	 * default, none of the button-state branches match.
	 */
	private String issale = "";
	private String canbuycnt = "";
	private String islimit = "";
	/**
	 * Starts false, so the buy button does nothing until getItemInfo reports the item on sale, in
	 * stock and with islimit "0".
	 */
	private boolean canBuy;
	private static ArrayList<ShoppingCartGoodsEntity> list;
	private static ShoppingCartGoodsEntity cartgoods;
	private static OrderGoodsListEntity entity;
	private LoadingProgressDialog dialog;
	/**
	 * Replaced by each successful getItemInfo reply; the buy branch reads item id, name, spec,
	 * sale price and image path from it.
	 */
	private static GoodsEntity goods;
	private static final String TAG = "DetailActvity";

	private TextView tv_addtocart, tv_buy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_layout);
		context = this;
		instance = this;
		goods = new GoodsEntity();
		imgPath = getIntent().getStringExtra("imgpath");
		itemId = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("name");
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		WEB_URI = EnvironmentConfig.getHtmlUrl() + "detail.html";
		// With itemId "42" and openid "abc", the URL ends in
		// detail.html?itemid=42&ckys_openid=abc; without an item id it ends in ?ckys_openid=abc;
		// with neither, the bare page is loaded. The separator depends on whether itemid came
		// first.
		if (Utils.isNotEmptyString(itemId)) {
			WEB_URI += "?itemid=" + itemId;
			if (Utils.isNotEmptyString(openid)) {
				WEB_URI += "&ckys_openid=" + openid;
			}
		} else {
			if (Utils.isNotEmptyString(openid)) {
				WEB_URI += "?ckys_openid=" + openid;
			}
		}
		init();
	}

	private void init() {
		ib_back = findViewById(R.id.ib_back);
		ib_share = findViewById(R.id.ib_share);
		ib_back.setOnClickListener(this);
		ib_share.setOnClickListener(this);

		ib_shop = findViewById(R.id.ib_shop);// 店铺
		ib_service = findViewById(R.id.ib_service);// 客服
		ib_service.setOnClickListener(this);
		ib_shop.setOnClickListener(this);

		ll_addtocart = findViewById(R.id.ll_addtocart);
		ll_buy = findViewById(R.id.ll_buy);
		tv_addtocart = findViewById(R.id.tv_addtocart);
		tv_buy = findViewById(R.id.tv_buy);
		rl_goodscart = findViewById(R.id.rl_goodscart);
		iv_error = findViewById(R.id.iv_error);
		iv_error.setOnClickListener(this);
		rl_goodscart.setOnClickListener(this);
		ll_addtocart.setOnClickListener(this);
		ll_buy.setOnClickListener(this);
		findViewById(R.id.tv_show).setOnClickListener(this);
		// The dialog can be cancelled with back or an outside touch, which dismisses it; otherwise
		// the chrome client closes it when progress reaches 100.
		dialog = new LoadingProgressDialog(context).createDialog();
		dialog.setMessage("加载中...");
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				DetailActvity.this.dialog.dismiss();
			}
		});
		dialog.show();
		webView = findViewById(R.id.webView);
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		settings.setDisplayZoomControls(false);

		settings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			// Every link opens inside this same WebView; returning true tells the WebView the app
			// has handled the URL itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

			// On a load error the screen flags error, shows the retry image and replaces the page
			// with an almost empty HTML body; error stays true until iv_error is tapped.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				error = true;
				iv_error.setVisibility(View.VISIBLE);
				String errorHtml = "<html><body><h1></h1></body></html>";
				view.loadData(errorHtml, "text/html", "UTF-8");

			}

		});
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					dialog.dismiss();
				}
			}
		});
		// Setting LOAD_NO_CACHE makes each load, including retries, fetch the page from the
		// network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.loadUrl(WEB_URI);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history while the page loaded without error; after an error,
		// or at the first page, it finishes the screen and then falls through to the default key
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				if (!error) {
					webView.goBack();
					return true;
				} else {
					finish();
				}
			} else {
				finish();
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
		// Item info is fetched again whenever the screen returns to the foreground, so the stock
		// and button state match the server after coming back from another screen.
		getItemInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog in case the page never reached full progress.
		dialog.dismiss();
		// Clears the shared reference only if it still points here, so destroying an older
		// instance does not erase a newer one.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public void onClick(View v) {
		// One intent object is shared by the ib_shop and tv_show cases.
		Intent shopIntent = new Intent();
		switch (v.getId()) {
		// Retry: clears the error flag, reloads the page, hides the retry image and refetches item
		// info.
		case R.id.iv_error:
			error = false;
			webView.loadUrl(WEB_URI);
			iv_error.setVisibility(View.GONE);
			getItemInfo();
			break;
		case R.id.ib_back:
			if (webView.canGoBack()) {
				if (!error) {
					webView.goBack();
				} else {
					finish();
				}
			} else {
				finish();
			}
			break;
		case R.id.ll_buy:
			// Opens order submission only when the last item-info reply allowed purchase and the
			// page loaded without error. It builds a single-item list with count "1", status "1"
			// and the price taken from the sales price, and passes type 0.
			if (canBuy && (!error)) {
				Intent intent = new Intent();
				intent.setClass(context, SubmitOrderActvity.class);
				intent.putExtra("type", 0);
				list = new ArrayList<>();
				cartgoods = new ShoppingCartGoodsEntity();
				cartgoods.setCount("1");
				cartgoods.setItemid(goods.getItemid());
				cartgoods.setName(goods.getName());
				cartgoods.setSpec(goods.getSpec());
				cartgoods.setPrice(goods.getSalesprice());
				cartgoods.setPath(goods.getPath());
				cartgoods.setStatus("1");
				list.add(cartgoods);
				entity = new OrderGoodsListEntity(list);
				intent.putExtra("orderGoodsList", entity);
				startActivity(intent);
			}
			break;
		case R.id.ib_share:
			// The share link uses the "mallshareurl" preference if it is set, otherwise the
			// configured share URL, followed by ?type=detail&ckid=...&itemid=...; name and imgPath
			// may already have been updated by getItemInfo.
			String ckid = SharedPreferenceUtils.getStringValue(context, "ckid");
			String shareurl = SharedPreferenceUtils.getStringValue(context, "mallshareurl");
			if (Utils.isNotEmptyString(shareurl)) {
				Utils.showShare(context, name, "", shareurl + "?type=" + "detail" + "&ckid=" + ckid + "&itemid="
						+ itemId, imgPath);
			} else {
				Utils.showShare(context, name, "", EnvironmentConfig.getSHAREURL() + "?type=" + "detail" + "&ckid="
						+ ckid + "&itemid=" + itemId, imgPath);
			}
			break;
		case R.id.rl_goodscart:
			Intent intent = new Intent();
			// The cart and shop buttons both open BaseFragement with a flag that picks its
			// fragment, then close this screen.
			intent.setClass(context, BaseFragement.class);
			intent.putExtra("gotoFragmentGoodsCart", true);
			startActivity(intent);
			finish();
			break;
		case R.id.ib_service:
			// Defaults to true when the preference is missing, so the service button opens
			// Utils.startIM unless false has been stored.
			boolean isvip = SharedPreferenceUtils.getBooleanValue(this, "isvip", true);
			if (isvip) {
				Utils.startIM(this);
			} else {
				Utils.startZhiChi(this);
			}
			break;
		case R.id.ib_shop:
			// 由detail跳转到shop，设置标志
			shopIntent.setClass(context, BaseFragement.class);
			shopIntent.putExtra("gotoFragmentMain", true);
			startActivity(shopIntent);
			finish();
			break;
		case R.id.ll_addtocart:
			addItemToCart();
			break;
		case R.id.tv_show:
			shopIntent.setClass(context, SubmitShowActivity.class);
			shopIntent.putExtra("id", itemId);
			startActivityForResult(shopIntent, 1);
			break;
		}

	}

	/**
	 * 获取商品详情
	 */
	private void getItemInfo() {
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("itemid", itemId);
		MyApplication.getClient().get(EnvironmentConfig.getItemById(), para, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);
					goods = new GoodsEntity(jo);
					if (goods != null) {
						// 是否可售
						issale = goods.getIsup();
						// 数量
						canbuycnt = goods.getLibcnt();
						// 是否售罄
						islimit = goods.getIslimit();
						name = goods.getName();
						imgPath = goods.getPath();

						// A reply with issale "true" and a stock count above 0 is sorted by
						// islimit: "0" normal and buyable, "1" presale, "2" sold out. A count of 0
						// or less means sold out, and issale "no" means off the shelf. For
						// example, "true", "3", "0" shows add-to-cart and a red button and sets
						// canBuy true. Any other values leave the previous button state and canBuy
						// as they were.
						if (Utils.isNotEmptyString(issale)) {
							if (issale.equals("true")) {
								if (Utils.isNotEmptyString(canbuycnt)) {
									if (Integer.parseInt(canbuycnt) > 0) {
										if (Utils.isNotEmptyString(islimit)) {
											if (islimit.equals("0")) {// 正常
												ll_addtocart.setVisibility(View.VISIBLE);
												ll_buy.setBackgroundColor(Color.parseColor("#F15353"));
												tv_buy.setText("立即购买");
												canBuy = true;
											} else if (islimit.equals("1")) {// 预售
												ll_addtocart.setVisibility(View.GONE);
												ll_buy.setBackgroundColor(Color.parseColor("#999999"));
												tv_buy.setText("待出售");
												canBuy = false;
											} else if (islimit.equals("2")) {// 已售罄
												ll_addtocart.setVisibility(View.GONE);
												ll_buy.setBackgroundColor(Color.parseColor("#999999"));
												tv_buy.setText("已售罄");
												canBuy = false;
											}
										}
									} else {
										ll_addtocart.setVisibility(View.GONE);
										ll_buy.setBackgroundColor(Color.parseColor("#999999"));
										tv_buy.setText("已售罄");
										canBuy = false;
									}
								}
							} else if (issale.equals("no")) { // 下架
								ll_addtocart.setVisibility(View.GONE);
								ll_buy.setBackgroundColor(Color.parseColor("#999999"));
								tv_buy.setText("已下架");
								canBuy = false;
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			}

			@Override
			public void onFinish() {
				super.onFinish();

			}
		});
	}

	/**
	 * 添加商品到购物车
	 */
	private void addItemToCart() {
		// The "itemids" parameter carries only this one item id.
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("itemids", itemId);
		MyApplication.getClient().post(context, EnvironmentConfig.getAddShoppingCart(), para,
				new TextHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						try {
							JSONObject jo = new JSONObject(responseString);
							String code = "";
							if (jo.has("code")) {
								code = jo.getString("code");
							}
							String msg = "";
							if (jo.has("msg")) {
								msg = jo.getString("msg");
							}
							// Only a reply with code "200" is confirmed to the user; any other
							// reply shows nothing.
							if (Utils.isNotEmptyString(code)) {
								if (code.equals("200")) {
									Toast.makeText(context, "亲，在购物车等你哦", Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

}
