// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): the share service can't be had
// here, so show() only logs (tag "OnekeyShare") what it was given and shares nothing.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {
	public static final String TAG = "OnekeyShare";

	private OnekeyShareTheme theme;
	private boolean ssoDisabled;
	private String title;
	private String titleUrl;
	private String text;
	private String imageUrl;
	private String url;
	private String site;
	private String siteUrl;
	private ShareContentCustomizeCallback customizeCallback;
	private PlatformActionListener callback;

	public void setTheme(OnekeyShareTheme theme) {
		this.theme = theme;
	}

	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		this.customizeCallback = callback;
	}

	/**
	 * Kept but never called in this stub: the share listener never hears of completion, error or
	 * cancel, unlike OnekeyShare, which reports the outcome to it.
	 */
	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void show(Context context) {
		Log.i(TAG, "share title=" + title + ", text=" + text + ", url=" + url + ", titleUrl=" + titleUrl
				+ ", imageUrl=" + imageUrl + ", site=" + site + ", siteUrl=" + siteUrl + ", theme=" + theme
				+ ", ssoDisabled=" + ssoDisabled);
	}
}
