package com.lorlebex.ckys.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorlebex.ckys.activity.BaseActivity;
import com.lorlebex.ckys.utils.NetUtils;

/**
 * Hands every network change on to the newest BaseActivity.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

	public interface NetEvevt {
		void onNetChange(int netState);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
				&& BaseActivity.evevt != null) {
			BaseActivity.evevt.onNetChange(NetUtils.getNetWorkState(context));
		}
	}
}
