// Stand-in for Sobot's Information (com.sobot.chat.api.model): who starts a customer-service chat.
package com.sobot.chat.api.model;

public class Information {
	private String appkey;
	private String realname;
	private String tel;
	private String face;
	private boolean showSatisfaction;

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setFace(String face) {
		this.face = face;
	}

	public void setShowSatisfaction(boolean showSatisfaction) {
		this.showSatisfaction = showSatisfaction;
	}

	@Override
	public String toString() {
		return "Information{appkey=" + appkey + ", realname=" + realname + ", tel=" + tel + ", face=" + face
				+ ", showSatisfaction=" + showSatisfaction + "}";
	}
}
