// Stand-in for RongCloud IMKit's RongIM (io.rong.imkit): the IM service can't be had here. It logs
// the token it was given (tag "RongIM"), takes user info and shows none, hands messages sent from
// ConversationFragment to the send listener, and opens the app's own conversation screen through
// the rong:// VIEW intent.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class RongIM {
	public static final String TAG = "RongIM";

	private static RongIM instance;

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

	public static void connect(String token) {
		Log.i(TAG, "connect token=" + token);
	}

	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
	}

	public void refreshUserInfoCache(UserInfo userInfo) {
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
