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

	private int netMobile;

	private boolean uploadVer;

	/**
	 * Both statics point at the most recently created BaseActivity, and each onCreate replaces
	 * them.
	 */
	public static NetBroadcastReceiver.NetEvevt evevt;

	private static Context context;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		evevt = this;
		context = this;
		inspectNet();
	}

	public boolean inspectNet() {
		netMobile = NetUtils.getNetWorkState(this);
		return isNetConnect();
	}

	@Override
	public void onNetChange(int netMobile) {
		this.netMobile = netMobile;
		isNetConnect();
	}

	/**
	 * The codes 1 and 0 both count as connected and -1 as disconnected. Any other code returns
	 * false and leaves NetStatus unchanged.
	 */
	public boolean isNetConnect() {
		if (netMobile == 1) {

			SharedPreferenceUtils.saveBooleanValue(this, "NetStatus", true);

			return true;

		} else if (netMobile == 0) {

			SharedPreferenceUtils.saveBooleanValue(this, "NetStatus", true);

			return true;

		} else if (netMobile == -1) {
			SharedPreferenceUtils.saveBooleanValue(this, "NetStatus", false);

			return false;
		}
		return false;
	}
}
