package com.lorlebex.ckys.utils;

import android.util.Log;

public class LogUtils {

	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static String getThreadName() {
		return Thread.currentThread().getName();
	}
}
