/*
 * Shows the signed-in user's name and avatar and routes taps on nine entries to the order,
 * address, collection, personal-info and settings screens. requestUserInfo loads the user by the
 * stored openid when the view is created. It loads again when the tab becomes visible after being
 * hidden, and again when the personal-info screen returns RESULT_OK. Each successful load
 * refreshes the six profile fields, which are then passed as extras to the personal-info screen.
 * Only smallname, headimgurl and mobile are also written to shared preferences.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.LogUtils;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "我的" tab: the user's name and avatar from getUserFromOpenid, and the entries to the orders,
 * addresses, collections, personal info and settings. The user is fetched again whenever the tab
 * is shown and after the personal info was saved.
 */
public class FragmentMyZone extends Fragment implements View.OnClickListener {

	private String TAG = "FragmentMyZone";
	/**
	 * Request code for the personal-info screen, checked again in onActivityResult.
	 */
	private static final int REQ_PERSONALINFO = 1;

	/**
	 * Taken from getActivity in onCreateView, so it is null until the view has been created.
	 */
	private Context context;
	private ImageView civ_photo;
	private TextView tv_smallname;

	// 用户资料，传给个人资料页
	private String smallname = "";
	private String headimgurl = "";
	private String sex = "";
	private String realname = "";
	private String birthdate = "";
	private String mobile = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		// With a null root, the layout_* attributes of the layout's root element are not applied.
		View view = inflater.inflate(R.layout.fragment_my_zone, null);
		civ_photo = view.findViewById(R.id.civ_photo);
		tv_smallname = view.findViewById(R.id.tv_smallname);
		// Each of these ids is routed to onClick. A new entry needs both an id here and a case in
		// the switch there.
		int[] entries = { R.id.tv_waitpay, R.id.tv_waitreceive, R.id.tv_waitcomment, R.id.tv_returns,
				R.id.tv_allorders, R.id.tv_address, R.id.tv_collection, R.id.tv_personalinfo, R.id.tv_setting };
		for (int id : entries) {
			view.findViewById(id).setOnClickListener(this);
		}
		// onHiddenChanged does not fire when the fragment is first shown, so the first load has to
		// happen here.
		requestUserInfo();
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		//再切回tab时刷新用户信息
		if (!hidden) {
			requestUserInfo();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled edit keeps the data already shown, with no new request.
		if (requestCode == REQ_PERSONALINFO && resultCode == Activity.RESULT_OK) {
			requestUserInfo();
		}
	}

	@Override
	public void onClick(View v) {
		// Only the address, collection, personal-info and settings cases use this Intent;
		// openOrders builds its own.
		Intent i = new Intent();
		switch (v.getId()) {
		// The five order entries pass indexes 0 to 4, in the order waitpay, waitreceive,
		// waitcomment, returns and allorders, as the "index" extra.
		case R.id.tv_waitpay:
			openOrders(0);
			break;
		case R.id.tv_waitreceive:
			openOrders(1);
			break;
		case R.id.tv_waitcomment:
			openOrders(2);
			break;
		case R.id.tv_returns:
			openOrders(3);
			break;
		case R.id.tv_allorders:
			openOrders(4);
			break;
		case R.id.tv_address:
			// 无参数：管理收货地址
			i.setClass(context, SelectAddressActivity.class);
			startActivity(i);
			break;
		case R.id.tv_collection:
			i.setClass(context, MyCollectionsActivity.class);
			startActivity(i);
			break;
		case R.id.tv_personalinfo:
			i.setClass(context, PersonalnfoActivity.class);
			i.putExtra("smallname", smallname);
			i.putExtra("sex", sex);
			i.putExtra("mobile", mobile);
			i.putExtra("realname", realname);
			i.putExtra("headimgurl", headimgurl);
			i.putExtra("birthdate", birthdate);
			// Starting the activity from the fragment sends its result back to this fragment's
			// onActivityResult. The extras carry the values from the last successful load, or
			// empty strings if none has succeeded.
			startActivityForResult(i, REQ_PERSONALINFO);
			break;
		case R.id.tv_setting:
			i.setClass(context, SettingActivity.class);
			startActivity(i);
			break;
		}
	}

	private void openOrders(int index) {
		Intent i = new Intent(context, OrderActivity.class);
		i.putExtra("index", index);
		startActivity(i);
	}

	/**
	 * Shows the user and saves smallname, headimgurl and mobile, which the chat, the shop notice and
	 * the service desk read.
	 * Failures keep what is shown.
	 */
	private void requestUserInfo() {
		String openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		// Without a stored openid nothing is requested, and the shown data and fields stay as they
		// were.
		if (!Utils.isNotEmptyString(openid)) {
			return;
		}
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		MyApplication.getClient().get(context, EnvironmentConfig.getUserFromOpenid(), para, new TextHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtils.logd(TAG, "getUserFromOpenid failed: " + statusCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				try {
					JSONObject jo = new JSONObject(responseString);
					// optString returns "" for a missing key. A missing "code" therefore fails the
					// check without throwing, and a missing profile field overwrites the old value
					// with an empty string.
					if ("200".equals(jo.optString("code"))) {
						smallname = jo.optString("smallname");
						headimgurl = jo.optString("headimgurl");
						sex = jo.optString("sex");
						realname = jo.optString("realname");
						birthdate = jo.optString("birthdate");
						mobile = jo.optString("mobile");
						// Only these three fields are persisted; sex, realname and birthdate live
						// only in this fragment.
						SharedPreferenceUtils.saveStringValue(context, "smallname", smallname);
						SharedPreferenceUtils.saveStringValue(context, "headimgurl", headimgurl);
						SharedPreferenceUtils.saveStringValue(context, "mobile", mobile);
						tv_smallname.setText(smallname);
						ImageLoader.getInstance().displayImage(headimgurl, civ_photo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
