// Stand-in for Sobot's SobotApi (com.sobot.chat): the customer-service service can't be had here,
// so these only log (tag "SobotApi") what they were given and open nothing.
package com.sobot.chat;

import android.content.Context;
import android.util.Log;

import com.sobot.chat.api.model.Information;

public class SobotApi {
	public static final String TAG = "SobotApi";

	public static void startSobotChat(Context context, Information info) {
		Log.i(TAG, "startSobotChat " + info);
	}

	public static void setNotificationFlag(Context context, boolean flag, int smallIcon, int largeIcon) {
		Log.i(TAG, "setNotificationFlag flag=" + flag + ", smallIcon=" + smallIcon + ", largeIcon=" + largeIcon);
	}
}
