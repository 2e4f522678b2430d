// Stand-in for RongCloud's UserInfo (io.rong.imlib.model): the name and picture shown for a user.
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
	private String userId;
	private String name;
	private Uri portraitUri;

	public UserInfo(String userId, String name, Uri portraitUri) {
		this.userId = userId;
		this.name = name;
		this.portraitUri = portraitUri;
	}

	public String getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public Uri getPortraitUri() {
		return portraitUri;
	}

	@Override
	public String toString() {
		return "UserInfo{userId=" + userId + ", name=" + name + ", portraitUri=" + portraitUri + "}";
	}
}
