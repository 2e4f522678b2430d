// Stand-in for RongCloud's Message (io.rong.imlib.model): one chat message to a target user.
package io.rong.imlib.model;

public class Message {

	public enum SentStatus {
		SENDING, FAILED, SENT
	}

	private String targetId;
	private MessageContent content;
	private SentStatus sentStatus = SentStatus.SENDING;
	private long sentTime;

	/**
	 * Takes no conversation type, unlike RongCloud's Message.obtain(targetId, conversationType,
	 * content).
	 */
	public static Message obtain(String targetId, MessageContent content) {
		Message message = new Message();
		message.targetId = targetId;
		message.content = content;
		return message;
	}

	public String getTargetId() {
		return targetId;
	}

	public MessageContent getContent() {
		return content;
	}

	public SentStatus getSentStatus() {
		return sentStatus;
	}

	public void setSentStatus(SentStatus sentStatus) {
		this.sentStatus = sentStatus;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}
}
