// Stand-in for RongCloud IMKit's RongIM (io.rong.imkit): the IM service can't be had here. It keeps
// the token it was given (logged, tag "RongIM"), a user-info cache that the provider fills, hands
// messages sent from ConversationFragment to the send listener, and opens the app's own
// conversation screen through the rong:// VIEW intent.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.HashMap;

public class RongIM {
	public static final String TAG = "RongIM";

	private static RongIM instance;
	private static String token;
	private static UserInfoProvider userInfoProvider;
	private static boolean cacheUserInfo;

	private HashMap<String, UserInfo> userInfoCache = new HashMap<String, UserInfo>();
	private OnSendMessageListener sendMessageListener;

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface OnSendMessageListener {
		/** Called before sending; the returned message is sent, or nothing when it is null. */
		Message onSend(Message message);

		/** Called after sending; the code is null when the message was sent. */
		boolean onSent(Message message, SentMessageErrorCode sentMessageErrorCode);
	}

	public enum SentMessageErrorCode {
		NOT_IN_DISCUSSION, NOT_IN_GROUP, NOT_IN_CHATROOM, REJECTED_BY_BLACKLIST
	}

	private RongIM() {
	}

	public static RongIM getInstance() {
		if (instance == null) {
			instance = new RongIM();
		}
		return instance;
	}

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void connect(String token) {
		RongIM.token = token;
		Log.i(TAG, "connect token=" + token);
	}

	/** The token of the last connect, or null. */
	public static String getToken() {
		return token;
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		userInfoProvider = provider;
		cacheUserInfo = isCacheUserInfo;
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
		userInfoCache.put(userInfo.getUserId(), userInfo);
	}

	/** From the cache, or else asked of the provider (and cached when the provider was set so). */
	public UserInfo getUserInfo(String userId) {
		UserInfo info = userInfoCache.get(userId);
		if (info == null && userInfoProvider != null) {
			info = userInfoProvider.getUserInfo(userId);
			if (info != null && cacheUserInfo) {
				userInfoCache.put(userId, info);
			}
		}
		return info;
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		sendMessageListener = listener;
	}

	/**
	 * Passes the message through the listener's onSend, marks it sent and reports it to onSent.
	 * Returns the message sent, or null when onSend dropped it.
	 */
	public Message sendMessage(Message message) {
		if (sendMessageListener != null) {
			message = sendMessageListener.onSend(message);
			if (message == null) {
				return null;
			}
		}
		message.setSentTime(System.currentTimeMillis());
		message.setSentStatus(Message.SentStatus.SENT);
		Log.i(TAG, "sent to " + message.getTargetId() + ": " + message.getContent());
		if (sendMessageListener != null) {
			sendMessageListener.onSent(message, null);
		}
		return message;
	}

	/** Opens rong://<package>/conversation/private?targetId=..&title=.. with a VIEW intent. */
	public void startPrivateChat(Context context, String targetId, String title) {
		Uri uri = new Uri.Builder().scheme("rong").authority(context.getPackageName())
				.appendPath("conversation").appendPath("private")
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(context.getPackageName());
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
