// Stand-in for ShareSDK's Platform (cn.sharesdk.framework): a share target. None is reachable here.
package cn.sharesdk.framework;

public class Platform {

	/** No share client is installed here. */
	public boolean isClientValid() {
		return false;
	}

	/** What is shared to a platform. */
	public static class ShareParams {
	}
}
