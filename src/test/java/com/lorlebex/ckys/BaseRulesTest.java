package com.lorlebex.ckys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlebex.ckys.utils.NetUtils;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the core classes rest on: preferences, network states, the HTTP client against the shop server. */
@RunWith(RobolectricTestRunner.class)
public class BaseRulesTest {

	@BeforeClass
	public static void server() throws Exception {
		ShopServer.ensureRunning();
	}

	@Test
	public void absentPreferenceReadsEmpty() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("", SharedPreferenceUtils.getStringValue(app, "appopenid"));
		assertFalse(Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(app, "AD_url")));
		assertTrue(SharedPreferenceUtils.getBooleanValue(app, "isvip", true));
		// what one context stores, every other reads (one preferences file); logout's blanking reads as absent
		SharedPreferenceUtils.saveStringValue(MyApplication.getInstance(), "appopenid", "tk_x");
		assertEquals("tk_x", SharedPreferenceUtils.getStringValue(app.getApplicationContext(), "appopenid"));
		SharedPreferenceUtils.saveStringValue(app, "appopenid", "");
		assertFalse(Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(MyApplication.getInstance(), "appopenid")));
	}

	@Test
	public void networkStatesAreNoneMobileWifi() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setActiveNetworkInfo(null);
		assertEquals(-1, NetUtils.getNetWorkState(app));
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, true));
		assertEquals(0, NetUtils.getNetWorkState(app));
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, true));
		assertEquals(1, NetUtils.getNetWorkState(app));
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, false));
		assertEquals(-1, NetUtils.getNetWorkState(app));
	}

	@Test
	public void clientReachesTheShopServerAndItsFailuresAreHandled() throws Exception {
		String mobile = "139" + (10000000 + (int) (Math.random() * 89999999));
		String code = new JSONObject(ShopServer.get("api/getValidateCode?telNo=" + mobile)).getString("validStr");
		String openid = new JSONObject(ShopServer.get("api/getUserLogin?mobile=" + mobile + "&code=" + code)).getString("appopenid");
		MyApplication app = MyApplication.getInstance();
		SharedPreferenceUtils.saveStringValue(app, "appopenid", openid);
		// the server answers the user's IM token; the answer arrives on the main looper, is stored and connects
		app.getIMToken();
		assertTrue(ShopServer.waitFor(() -> Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(app, "token"))));
		String token = SharedPreferenceUtils.getStringValue(app, "token");
		assertTrue(token, token.startsWith("im_"));
		assertTrue(ShadowLog.getLogsForTag("RongIM").stream().anyMatch(l -> l.msg.equals("connect token=" + token)));
		// an HTTP error reaches onFailure: nothing stored, no crash
		SharedPreferenceUtils.saveStringValue(app, "token", "");
		System.setProperty("ckys.server", ShopServer.URL + "nowhere/");
		try {
			app.getIMToken();
			assertTrue(ShopServer.waitFor(() -> ShadowLog.getLogsForTag("MyApplication").stream()
					.anyMatch(l -> l.msg.equals("getIMToken failed: 404"))));
		} finally {
			System.setProperty("ckys.server", ShopServer.URL);
		}
		assertEquals("", SharedPreferenceUtils.getStringValue(app, "token"));
	}

	private static NetworkInfo network(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}
}
