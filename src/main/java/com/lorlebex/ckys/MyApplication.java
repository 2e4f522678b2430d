/*
 * Sets up process-wide state once, when the app process starts: the universal image loader, the
 * WeChat API registration, and a bridge that lets the image picker draw through that loader.
 * Screens share one HTTP client and the application instance through static getters. authorization
 * and getIMToken depend on onCreate having run first, because api and the image loader are only
 * set there. getIMToken reads the stored openid, asks the shop server for an IM token, saves it
 * under "token" and then passes it to IMConnect.
 */
package com.lorlebex.ckys;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.ImageView;

import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.LogUtils;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.loader.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.rong.imkit.RongIM;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {

	private static final String TAG = "MyApplication";

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static MyApplication instance;

	/**
	 * One client for the whole app. Each request runs in an HttpContext of its own over the shared
	 * one: httpclient 4.5 keeps a request's connection in its context, so concurrent requests in one
	 * context would use each other's connections.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient() {
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
			// The new BasicHttpContext takes the shared context as its parent. Lookups fall
			// through to the shared context, while anything the request writes stays in its own
			// context.
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};

	/** WeChat, registered with the shop's app id. */
	public static IWXAPI api;

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so that anything started later can already reach the instance through
		// getInstance.
		instance = this;
		// The loader has to be initialised before any displayImage call, and that includes calls
		// from the picker bridge below.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance()
				.init(ImageLoaderConfiguration.createDefault(this));
		// The third argument asks the SDK to check the app signature. The same app id is passed
		// again to registerApp.
		api = WXAPIFactory.createWXAPI(this, EnvironmentConfig.getWx_appID(), true);
		api.registerApp(EnvironmentConfig.getWx_appID());
		ImagePicker.getInstance().setImageLoader(new ImageLoader() {
			@Override
			public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
				com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
						"file://" + path, new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView),
						null, new ImageSize(width, height), null, null);
			}
		});
	}

	public static MyApplication getInstance() {
		return instance;
	}

	public static AsyncHttpClient getClient() {
		return client;
	}

	/** Asks WeChat to sign the user in; its answer reaches wxapi.WXEntryActivity. */
	public static void authorization() {
		SendAuth.Req req = new SendAuth.Req();
		// snsapi_userinfo asks for the user's profile. WeChat returns the state string unchanged,
		// so the receiver can tell this login request apart from others.
		req.scope = "snsapi_userinfo";
		req.state = "ckys_login";
		api.sendReq(req);
	}

	public void IMConnect(String token) {
		RongIM.connect(token);
	}

	/** Fetches the user's IM token from the shop server, stores it as "token" and connects. */
	public void getIMToken() {
		RequestParams params = new RequestParams();
		params.put("openid", SharedPreferenceUtils.getStringValue(this, "appopenid"));
		client.get(this, EnvironmentConfig.getIMToken(), params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);
					// getString throws when "code" or "token" is missing, and the catch below
					// absorbs that. Any code other than "200" stores nothing and does not connect.
					if (jo.getString("code").equals("200")) {
						String token = jo.getString("token");
						// The token is saved before connecting, so it stays stored even if the
						// connection fails.
						SharedPreferenceUtils.saveStringValue(MyApplication.this, "token", token);
						IMConnect(token);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// A failure is only logged and is not retried.
				LogUtils.logd(TAG, "getIMToken failed: " + statusCode);
			}
		});
	}
}
