// Stand-in for RongCloud's UserInfo (io.rong.imlib.model): the name and picture shown for a user;
// the stand-in RongIM shows none.
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {

	public UserInfo(String userId, String name, Uri portraitUri) {
	}
}
