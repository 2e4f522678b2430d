/*
 * Base for screens that track the device's network state. onCreate stores the current code from
 * NetUtils and onNetChange replaces it; each goes through isNetConnect, which copies the result
 * into the "NetStatus" preference.
 */
package com.lorlebex.ckys.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lorlebex.ckys.receiver.NetBroadcastReceiver;
import com.lorlebex.ckys.utils.NetUtils;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;

public class BaseActivity extends FragmentActivity implements NetBroadcastReceiver.NetEvevt {

	private String crashMsg;

	private boolean crashMsgUpload;

	private int netState;

	private boolean uploadVer;

	/**
	 * Static and overwritten by every onCreate, so it refers to the most recently created instance
	 * of any subclass.
	 */
	public static NetBroadcastReceiver.NetEvevt evevt;

	private static Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		evevt = this;
		context = this;
		inspectNet();
	}

	/**
	 * Reads the state fresh and also refreshes NetStatus. BaseFragement.initViews reads
	 * isNetConnect only after this has run in onCreate.
	 */
	public boolean inspectNet() {
		netState = NetUtils.getNetWorkState(this);
		return isNetConnect();
	}

	@Override
	public void onNetChange(int netState) {
		this.netState = netState;
		isNetConnect();
	}

	/**
	 * NETWORK_WIFI and NETWORK_MOBILE count as connected and NETWORK_NONE as disconnected. Any
	 * other code returns false and leaves NetStatus unchanged.
	 */
	public boolean isNetConnect() {
		if (netState == NetUtils.NETWORK_WIFI) {

			SharedPreferenceUtils.saveBooleanValue(this, "NetStatus", true);

			return true;

		} else if (netState == NetUtils.NETWORK_MOBILE) {

			SharedPreferenceUtils.saveBooleanValue(this, "NetStatus", true);

			return true;

		} else if (netState == NetUtils.NETWORK_NONE) {
			SharedPreferenceUtils.saveBooleanValue(this, "NetStatus", false);

			return false;
		}
		return false;
	}
}
