/*
 * Builds every shop-server address from a base URL that is read from the system property
 * "ckys.server" on each call. A change to that property therefore applies from the next call on.
 * Commons.PHOTO_URL is the exception: it copies the base once, when Commons is first loaded. The
 * WeChat app id, secret and web API address come from their own properties, and the API address
 * falls back to a path under the same base.
 */
package com.lorlebex.ckys.common;

/**
 * Addresses of the shop server. The base URL is a setting: the system property "ckys.server"
 * (default http://localhost:8090/, the shop server of stubs/shop-server on this machine).
 * Every call lives at api/ followed by the getter's own name. WeChat's sign-in web API is the setting
 * "ckys.wx_api" (default wx/ on the shop server, whose stand-in answers it).
 */
public class EnvironmentConfig {

	public static String getBaseUrl() {
		// The value is not cached, so every getter below reflects the current property.
		return System.getProperty("ckys.server", "http://localhost:8090/");
	}

	private static String api(String name) {
		return getBaseUrl() + "api/" + name;
	}

	public static String getHtmlUrl() {
		// Like getSHAREURL and getShareDefaultImg, this hangs directly off the base and not under
		// api/.
		return getBaseUrl() + "html/";
	}

	public static String getSHAREURL() {
		return getBaseUrl() + "share";
	}

	public static String getShareDefaultImg() {
		return getBaseUrl() + "images/share.png";
	}

	public static String getWx_appID() {
		// Set through the property "ckys.wx_appid". MyApplication both creates and registers the
		// WeChat API with this value.
		return System.getProperty("ckys.wx_appid", "wxckys0000000000");
	}

	public static String getWx_apiUrl() {
		// The default follows the base URL, so changing "ckys.server" alone also moves this
		// address unless "ckys.wx_api" is set.
		return System.getProperty("ckys.wx_api", getBaseUrl() + "wx/");
	}

	/**
	 * Read from the property "ckys.wx_appsecret" on each call.
	 */
	public static String getWx_appSecret() {
		return System.getProperty("ckys.wx_appsecret", "");
	}

	/**
	 * Each getter below is api() applied to its own name. The path comes from the string literal,
	 * so renaming a getter does not change the URL it returns.
	 */
	public static String getActivityItem() {
		return api("getActivityItem");
	}

	public static String getAddCollection() {
		return api("getAddCollection");
	}

	public static String getAddCommentByOrder() {
		return api("getAddCommentByOrder");
	}

	public static String getAddOrderByActivity() {
		return api("getAddOrderByActivity");
	}

	public static String getAddShoppingCart() {
		return api("getAddShoppingCart");
	}

	public static String getAddress() {
		return api("getAddress");
	}

	public static String getAddressById() {
		return api("getAddressById");
	}

	public static String getAddressList() {
		return api("getAddressList");
	}

	public static String getAdvertisementItem() {
		return api("getAdvertisementItem");
	}

	public static String getAliPayHttpPostUrl() {
		return api("getAliPayHttpPostUrl");
	}

	public static String getAppMallLoginType() {
		return api("getAppMallLoginType");
	}

	public static String getAreaList() {
		return api("getAreaList");
	}

	public static String getCancelOrder() {
		return api("getCancelOrder");
	}

	public static String getConfirmOrderItem() {
		return api("getConfirmOrderItem");
	}

	public static String getDelOrder() {
		return api("getDelOrder");
	}

	public static String getDelShoppingCart() {
		return api("getDelShoppingCart");
	}

	public static String getDeleteAddress() {
		return api("getDeleteAddress");
	}

	public static String getFinalInfo() {
		return api("getFinalInfo");
	}

	public static String getIMToken() {
		return api("getIMToken");
	}

	public static String getItem() {
		return api("getItem");
	}

	public static String getItemById() {
		return api("getItemById");
	}

	public static String getItemCarSubmitOrder() {
		return api("getItemCarSubmitOrder");
	}

	public static String getJustBuySubmitOrder() {
		return api("getJustBuySubmitOrder");
	}

	public static String getMeloveItemListHttpPostUrl() {
		return api("getMeloveItemListHttpPostUrl");
	}

	public static String getOrderList() {
		return api("getOrderList");
	}

	public static String getSaveSentMessageToAppServer() {
		return api("getSaveSentMessageToAppServer");
	}

	public static String getShoppingCart() {
		return api("getShoppingCart");
	}

	public static String getSomePath() {
		return api("getSomePath");
	}

	public static String getSubmitItemShowHttpPostUrl() {
		return api("getSubmitItemShowHttpPostUrl");
	}

	public static String getUnionPayHttpPostUrl() {
		return api("getUnionPayHttpPostUrl");
	}

	public static String getUpdateAddress() {
		return api("getUpdateAddress");
	}

	public static String getUpdateMeInfo() {
		return api("getUpdateMeInfo");
	}

	public static String getUpdateOrderAddress() {
		return api("getUpdateOrderAddress");
	}

	public static String getUpdateShoppingCartInfo() {
		return api("getUpdateShoppingCartInfo");
	}

	public static String getUploadsPhoto() {
		return api("getUploadsPhoto");
	}

	public static String getUserFromOpenid() {
		return api("getUserFromOpenid");
	}

	public static String getUserLogin() {
		return api("getUserLogin");
	}

	public static String getUser_in_shop_notice() {
		return api("getUser_in_shop_notice");
	}

	public static String getValidateCode() {
		return api("getValidateCode");
	}

	public static String getWxPayHttpPostUrl() {
		return api("getWxPayHttpPostUrl");
	}

}
