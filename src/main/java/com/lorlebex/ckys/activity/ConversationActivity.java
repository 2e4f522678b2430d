/*
 * Shows a RongIM chat screen with the peer named by the launching intent's data URI, and copies
 * each successfully sent message to the app's own server. onCreate reads the user's own id from
 * shared preferences and the peer id and title from the query parameters "targetId" and "title",
 * then registers a send listener on the RongIM singleton; onDestroy clears it to null. For
 * messages whose status is SENT, the listener's onSent passes the text, or a fixed label for
 * images and voice, to saveSentMessageToAppServer. That method posts sender, receiver, content and
 * device fields through the shared HTTP client and only parses the reply.
 */
package com.lorlebex.ckys.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationActivity extends FragmentActivity {
	private String TAG = "ConversationActivity";
	private Context context;
	private LinearLayout ll_back;
	private TextView tv_title;
	/**
	 * 对方id
	 */
	private String rcvid;
	/**
	 * 自己id
	 */
	private String meid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);

		context = this;
		// Read once at creation; saveSentMessageToAppServer sends this value as "senderid", so a
		// later change to the stored preference is not seen by an open screen.
		meid = SharedPreferenceUtils.getStringValue(context, "meid");
		// The peer id comes from the data URI's query, e.g. a URI ending in ?targetId=X gives
		// rcvid "X"; the listener below reads this field, so every copied message is addressed to
		// this peer.
		rcvid = getIntent().getData().getQueryParameter("targetId").toString();
		tv_title = findViewById(R.id.tv_title);

		ll_back = findViewById(R.id.ll_back);
		ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title.setText(getIntent().getData()
				.getQueryParameter("title").toString());
		// The listener is set on the RongIM singleton, so it replaces any listener registered
		// earlier and stays active until onDestroy sets it to null.
		RongIM.getInstance().setSendMessageListener(new RongIM.OnSendMessageListener() {
			
			@Override
			public boolean onSent(Message message, RongIM.SentMessageErrorCode sentMessageErrorCode) {
				// Failed sends are only sorted by error code here; none of the branches acts and
				// nothing is copied to the app server.
				if (message.getSentStatus() == Message.SentStatus.FAILED) {
                    if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_CHATROOM) {
                        //不在聊天室
                    } else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_DISCUSSION) {
                        //不在讨论组
                    } else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.NOT_IN_GROUP) {
                        //不在群组
                    } else if (sentMessageErrorCode == RongIM.SentMessageErrorCode.REJECTED_BY_BLACKLIST) {
                        //你在他的黑名单中
                    }
                }
				if (message.getSentStatus() == Message.SentStatus.SENT) {
                    //消息对象属性。
                    MessageContent messageContent = message.getContent();
                    // Text messages send their own text; image and voice messages send fixed
                    // labels instead of content; rich content and any other type are only logged.
                    if (messageContent instanceof TextMessage) {//文本消息
                       TextMessage textMessage = (TextMessage) messageContent;
                        SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                        dateformat1.format(new Date(message.getSentTime()));
                        String msg = textMessage.getContent();
                        saveSentMessageToAppServer(rcvid,msg);
                        Log.d(TAG, "onSent-TextMessage:" + textMessage.getContent());
                    } else if (messageContent instanceof ImageMessage) {//图片消息
                        ImageMessage imageMessage = (ImageMessage) messageContent;
                        saveSentMessageToAppServer(rcvid,"图片消息");
                        Log.d(TAG, "onSent-ImageMessage:" + imageMessage.getRemoteUri());
                    } else if (messageContent instanceof VoiceMessage) {//语音消息
                        VoiceMessage voiceMessage = (VoiceMessage) messageContent;
                        saveSentMessageToAppServer(rcvid,"语音消息");
                        Log.d(TAG, "onSent-voiceMessage:" + voiceMessage.getUri().toString());
                    } else if (messageContent instanceof RichContentMessage) {//图文消息
                        RichContentMessage richContentMessage = (RichContentMessage) messageContent;
                        Log.d(TAG, "onSent-RichContentMessage:" + richContentMessage.getContent());
                    } else {
                        Log.d(TAG, "onSent-其他消息，自己来判断处理");
                    }
                }
                return false;
			}

			@Override
			public Message onSend(Message msg) {
				// Outgoing messages are passed on unchanged.
				return msg;
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the global listener keeps a destroyed screen from receiving later send
		// callbacks and posting them with its old rcvid.
		RongIM.getInstance().setSendMessageListener(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Sends "senderid", "rcvid", "content", the device id and the fixed device type "Android". The
	 * failure handler is empty and the success handler only checks for code "200", so the user
	 * never sees the outcome and nothing is retried.
	 */
	private void saveSentMessageToAppServer(String rcvid, String content) {
		RequestParams para = new RequestParams();
		para.put("senderid", meid);
		para.put("rcvid", rcvid);
		para.put("content", content);
		para.put("deviceid", Utils.getDeviceId(context));
		para.put("devicetype", "Android");
		MyApplication.getClient().post(context, EnvironmentConfig.getSaveSentMessageToAppServer(), para,
						new TextHttpResponseHandler() {

							@Override
							public void onFinish() {
								super.onFinish();
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString,
									Throwable throwable) {
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, String responseString) {
								try {
									// A reply body that is not JSON throws JSONException, which is
									// caught below and only printed.
									JSONObject jo = new JSONObject(responseString);
									if (jo != null) {
										if (jo.has("code")) {
											String code = jo.getString("code");
											if (code != null) {
												if (code.equals("200")) {
													// TODO成功
												}
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
	}
}
