/*
 * Drives the shop app's login, main screen, me tab, personal info, settings and offline banner
 * under Robolectric, against a ShopServer that is started once for the class. Each test checks
 * what the screens show, which intents they start and what ends up in shared preferences or on the
 * server. setUp attaches a Recorder to the application's HTTP client and tearDown detaches it.
 * While attached, each request's path and form body go into the static requests list, which
 * requested() searches by regex. Helpers fake WeChat's reply intent, make random mobile numbers,
 * read users back from the server, and find fragments and views.
 */
package com.lorlebex.ckys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorlebex.ckys.activity.AlertActivity;
import com.lorlebex.ckys.activity.BaseFragement;
import com.lorlebex.ckys.activity.FragmentGoodsCart;
import com.lorlebex.ckys.activity.FragmentMain;
import com.lorlebex.ckys.activity.FragmentMyZone;
import com.lorlebex.ckys.activity.LoginActivity;
import com.lorlebex.ckys.activity.MobileLoginActivity;
import com.lorlebex.ckys.activity.MyCollectionsActivity;
import com.lorlebex.ckys.activity.OrderActivity;
import com.lorlebex.ckys.activity.PersonalnfoActivity;
import com.lorlebex.ckys.activity.SelectAddressActivity;
import com.lorlebex.ckys.activity.SettingActivity;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Log in, the main screen and its "me" tab, personal info, settings and logout, offline banner. */
@RunWith(RobolectricTestRunner.class)
public class LoginMainTest {

	/** Paths of the requests the app sent, recorded on its HTTP client. */
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Unseeded, so each run picks different numbers; newMobile is its only user.
	 */
	private static final Random random = new Random();

	/**
	 * Set again in setUp for each test; used for preferences, system services and shadow lookups.
	 */
	private Application app;

	@BeforeClass
	public static void server() throws Exception {
		// Runs once before any test, so every test can reach the server through ShopServer's
		// helpers.
		ShopServer.ensureRunning();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The interceptor goes on the client behind MyApplication.getClient(), so every request
		// the app makes through that client is recorded.
		http().addRequestInterceptor(new Recorder());
		// requests is static, so entries left by an earlier test would otherwise satisfy
		// requested() here.
		requests.clear();
	}

	@After
	public void tearDown() {
		// Removes every Recorder on the client; without this each test would add one more, and
		// each request would be recorded once per earlier test.
		http().removeRequestInterceptorByClass(Recorder.class);
	}

	// ---- jobs ----

	@Test
	public void mobileLoginStoresTokenAndOpensMainScreen() throws Exception {
		// setup() takes the activity through create, start and resume, so its click handlers are
		// live.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.ll_mobile_login).performClick();
		// getNextStartedActivity removes the intent from the queue, so later checks only see newer
		// starts.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MobileLoginActivity.class.getName(), next.getComponent().getClassName());
		// The default is false, so a missing extra fails this assertion.
		assertTrue(next.getBooleanExtra("islogin", false));

		// Building from the captured intent gives the screen the same extras the real flow would.
		Activity m = Robolectric.buildActivity(MobileLoginActivity.class, next).setup().get();
		String mobile = newMobile();
		text(m, R.id.et_mobile).setText(mobile);
		TextView getCode = (TextView) m.findViewById(R.id.tv_validatecode);
		getCode.performClick();
		// Requesting a code is asynchronous, so this waits until the button shows its countdown
		// text and the server has a code recorded for this number.
		assertTrue(ShopServer.waitFor(() -> getCode.getText().toString().endsWith("秒可重发") && !ShopServer.sentCode(mobile).isEmpty()));
		// The code is read from the server side, since the app never receives it in an answer.
		text(m, R.id.et_validatecode).setText(ShopServer.sentCode(mobile));
		m.findViewById(R.id.ll_login).performClick();

		// peek leaves the intent queued, so the next line can still take it.
		assertTrue(ShopServer.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null));
		assertEquals(BaseFragement.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// The login screen must also be finished, so pressing back on the main screen does not
		// return to it.
		assertTrue(m.isFinishing() && login.isFinishing());
		String token = SharedPreferenceUtils.getStringValue(app, "appopenid");
		// The token stored under "appopenid" must belong to the number that was typed in.
		assertEquals(mobile, user(token).getString("mobile"));
	}

	@Test
	public void weChatLoginRunsFromWeChatsAnswerToTheMainScreen() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Drops any starts made during setup, so the null check below concerns only the WeChat
		// click.
		shadowOf(login).clearNextStartedActivities();
		login.findViewById(R.id.ll_wx_login).performClick();
		assertEquals("微信授权登录中请等待…", ShadowToast.getTextOfLatestToast());
		// LoginActivity.dialog is a static field, checked here while the login waits for WeChat.
		assertTrue(LoginActivity.dialog.isShowing());
		// The SDK finds no WeChat app here, so nothing is started; WeChat answers to the exported entry.
		assertFalse(MyApplication.api.isWXAppInstalled());
		assertNull(shadowOf(login).peekNextStartedActivity());
		// WeChat's reply comes from another app, so the manifest must export the entry activity.
		assertTrue(app.getPackageManager()
				.getActivityInfo(new ComponentName(app, "com.lorlebex.ckys.wxapi.WXEntryActivity"), 0).exported);

		// A user cancel carries no code; the wait dialog must close and only the entry screen
		// finishes, so login stays open for another try.
		Activity cancelled = weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
		assertFalse(LoginActivity.dialog.isShowing());
		assertTrue(cancelled.isFinishing() && !login.isFinishing());
		// A share's answer (no error) reaches the same entry, which just closes.
		assertTrue(weChatAnswers(new SendMessageToWX.Resp()).isFinishing());

		// A WeChat account bound to a phone: code -> token -> user info -> the shop's login.
		login.findViewById(R.id.ll_wx_login).performClick();
		// The server maps "wxcode_1" to a WeChat account already bound to the seeded number, so
		// its token is expected below.
		Activity bound = weChatAnswers(BaseResp.ErrCode.ERR_OK, "wxcode_1");
		assertTrue(ShopServer.waitFor(() -> shadowOf(bound).peekNextStartedActivity() != null));
		assertEquals(BaseFragement.class.getName(), shadowOf(bound).getNextStartedActivity().getComponent().getClassName());
		assertEquals("tk_seed_13800000001", SharedPreferenceUtils.getStringValue(app, "appopenid"));
		assertTrue(bound.isFinishing() && login.isFinishing());

		// A new WeChat account binds a new number first.
		Activity fresh = weChatAnswers(BaseResp.ErrCode.ERR_OK, "wxcode_2");
		// This code's account has no phone yet, so the entry screen sends the user to bind a
		// number instead of the main screen.
		assertTrue(ShopServer.waitFor(() -> shadowOf(fresh).peekNextStartedActivity() != null));
		Intent bind = shadowOf(fresh).getNextStartedActivity();
		assertEquals(MobileLoginActivity.class.getName(), bind.getComponent().getClassName());
		// Joining the three extras with "|" compares them in one assertion; a missing extra shows
		// as "null" in the failure text.
		assertEquals("wxu_2|小新|" + ShopServer.URL + "images/avatar_2.png", bind.getStringExtra("unionid") + "|"
				+ bind.getStringExtra("smallname") + "|" + bind.getStringExtra("headimgurl"));
		// Only the prefix of the openid is checked.
		assertTrue(bind.getStringExtra("openid").startsWith("o"));
		// The bind intent carries the WeChat identity, so after login the new user has both the
		// typed mobile and WeChat's nickname.
		Activity m = Robolectric.buildActivity(MobileLoginActivity.class, bind).setup().get();
		String mobile = newMobile();
		text(m, R.id.et_mobile).setText(mobile);
		m.findViewById(R.id.tv_validatecode).performClick();
		assertTrue(ShopServer.waitFor(() -> !ShopServer.sentCode(mobile).isEmpty()));
		text(m, R.id.et_validatecode).setText(ShopServer.sentCode(mobile));
		m.findViewById(R.id.ll_login).performClick();
		assertTrue(ShopServer.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null));
		assertEquals(BaseFragement.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		JSONObject user = user(SharedPreferenceUtils.getStringValue(app, "appopenid"));
		assertEquals(mobile + "|小新", user.getString("mobile") + "|" + user.getString("smallname"));
	}

	@Test
	public void mainScreenRefreshesUserSwitchesTabsAndExits() throws Exception {
		// ShopServer.login gives the token of the user the main screen is expected to load.
		String token = ShopServer.login("");
		BaseFragement base = Robolectric.buildActivity(BaseFragement.class).setup().get();
		// The home fragment is the one shown first.
		assertTrue(shown(base) instanceof FragmentMain);

		String id = user(token).getString("id");
		// The user is loaded asynchronously; its id lands in "meid".
		assertTrue(ShopServer.waitFor(() -> id.equals(SharedPreferenceUtils.getStringValue(app, "meid"))));
		assertEquals("0", SharedPreferenceUtils.getStringValue(app, "ckid"));
		// The default passed is true, so a false result proves the flag was written as false.
		assertFalse(SharedPreferenceUtils.getBooleanValue(app, "isvip", true));
		// Recorder puts the body after a space, so this pattern matches only when the token is
		// sent in the form body of getUser_in_shop_notice.
		assertTrue(ShopServer.waitFor(() -> requested("getUser_in_shop_notice .*openid=" + token)));

		base.findViewById(R.id.ll_shoppingcart).performClick();
		// Fragment transactions commit on the main looper, so it must run before the shown
		// fragment is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(base) instanceof FragmentGoodsCart);
		base.findViewById(R.id.ll_me).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown(base) instanceof FragmentMyZone);

		// A full back press is sent as key down followed by key up.
		base.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		base.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要退出应用吗？", shadowOf(exit).getMessage().toString());
		assertTrue(exit.isShowing() && !base.isFinishing()); // Back asks first
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(base.isFinishing());
		// ShadowProcess records the kill of this process's own pid, which exiting performs.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void meTabShowsUserAndOpensItsScreens() throws Exception {
		// Stores the seeded token directly, so the me tab loads the seeded user 13800000001
		// without a login.
		SharedPreferenceUtils.saveStringValue(app, "appopenid", "tk_seed_13800000001");
		BaseFragement base = Robolectric.buildActivity(BaseFragement.class).setup().get();
		base.findViewById(R.id.ll_me).performClick();
		Fragment me = shownAfterIdle(base);
		// The nickname is filled in after the server answers, so the test polls the view.
		assertTrue(ShopServer.waitFor(() -> "小明".equals(((TextView) me.getView().findViewById(R.id.tv_smallname)).getText().toString())));
		assertEquals("小明", SharedPreferenceUtils.getStringValue(app, "smallname"));
		assertEquals(ShopServer.URL + "images/avatar_1.png", SharedPreferenceUtils.getStringValue(app, "headimgurl"));

		// Order matters: each view's position is the expected "index" extra, from waiting payment
		// at 0 to all orders at 4.
		int[] orders = { R.id.tv_waitpay, R.id.tv_waitreceive, R.id.tv_waitcomment, R.id.tv_returns, R.id.tv_allorders };
		for (int i = 0; i < orders.length; i++) {
			// click pops each intent, so every iteration sees only its own start.
			Intent o = click(base, me, orders[i]);
			assertEquals(OrderActivity.class.getName(), o.getComponent().getClassName());
			assertEquals(i, o.getIntExtra("index", -1));
		}
		Intent address = click(base, me, R.id.tv_address);
		assertEquals(SelectAddressActivity.class.getName(), address.getComponent().getClassName());
		// The address screen is opened with no extras at all.
		assertNull(address.getExtras());
		assertEquals(MyCollectionsActivity.class.getName(), click(base, me, R.id.tv_collection).getComponent().getClassName());
		assertEquals(SettingActivity.class.getName(), click(base, me, R.id.tv_setting).getComponent().getClassName());

		me.getView().findViewById(R.id.tv_personalinfo).performClick();
		// Personal info is opened for a result, so the intent comes from the for-result queue and
		// is used later to deliver the result.
		Intent info = shadowOf(base).getNextStartedActivityForResult().intent;
		assertEquals(PersonalnfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("13800000001", info.getStringExtra("mobile"));
		assertEquals("王小明", info.getStringExtra("realname"));
		assertEquals("男", info.getStringExtra("sex"));
		assertEquals("1990-01-01", info.getStringExtra("birthdate"));
	}

	@Test
	public void personalInfoIsSavedAndShownOnTheMeTab() throws Exception {
		String token = ShopServer.login("");
		// Sets an old nickname on the server before the screen loads, so a later change can be
		// told apart.
		ShopServer.get("api/getUpdateMeInfo?openid=" + token + "&smallname=" + URLEncoder.encode("旧名", "UTF-8"));
		BaseFragement base = Robolectric.buildActivity(BaseFragement.class).setup().get();
		base.findViewById(R.id.ll_me).performClick();
		Fragment me = shownAfterIdle(base);
		TextView name = (TextView) me.getView().findViewById(R.id.tv_smallname);
		assertTrue(ShopServer.waitFor(() -> "旧名".equals(name.getText().toString())));
		me.getView().findViewById(R.id.tv_personalinfo).performClick();
		Intent info = shadowOf(base).getNextStartedActivityForResult().intent;

		// Built from the me tab's intent, so its fields start from the user's current data.
		Activity p = Robolectric.buildActivity(PersonalnfoActivity.class, info).setup().get();
		assertEquals("旧名", text(p, R.id.et_smallname).getText().toString());
		text(p, R.id.et_smallname).setText("新名");
		p.findViewById(R.id.tv_sex).performClick();
		// The sex choice opens as a popup window, the latest one the app has shown.
		PopupWindow sex = shadowOf(app).getLatestPopupWindow();
		sex.getContentView().findViewById(R.id.tv_female).performClick();
		assertEquals("女", ((TextView) p.findViewById(R.id.tv_sex)).getText().toString());
		p.findViewById(R.id.tv_birthday).performClick();
		AlertDialog date = (AlertDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so 1995, 4, 6 is May 6 and shows as "1995-05-06".
		find(date.getWindow().getDecorView(), DatePicker.class).updateDate(1995, 4, 6);
		date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The date is written back through the main looper, so it runs before the label is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1995-05-06", ((TextView) p.findViewById(R.id.tv_birthday)).getText().toString());
		p.findViewById(R.id.bt_submit).performClick();

		// Saving is asynchronous; the screen finishes once the server has answered.
		assertTrue(ShopServer.waitFor(p::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		JSONObject u = user(token);
		assertEquals("新名", u.getString("smallname"));
		assertEquals("女", u.getString("sex"));
		assertEquals("1995-05-06", u.getString("birthdate"));
		// Hands RESULT_OK back to the main screen for the same intent, after which the me tab must
		// show the new name.
		shadowOf(base).receiveResult(info, Activity.RESULT_OK, null);
		assertTrue(ShopServer.waitFor(() -> "新名".equals(name.getText().toString())));
	}

	@Test
	public void settingsShowVersionCheckForUpdateAndLogOut() throws Exception {
		ShopServer.login("");
		BaseFragement base = Robolectric.buildActivity(BaseFragement.class).setup().get();
		base.findViewById(R.id.ll_me).performClick();
		// The settings intent comes from the me tab's own click, as in the app.
		Intent settingIntent = click(base, shownAfterIdle(base), R.id.tv_setting);
		Activity s = Robolectric.buildActivity(SettingActivity.class, settingIntent).setup().get();
		// The version label must equal what Utils.getVersion reports.
		assertEquals(Utils.getVersion(app), ((TextView) s.findViewById(R.id.tv_versionname)).getText().toString());
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_logout).getVisibility());

		// Empties the stored download URL so the wait below can see it filled again by the check.
		SharedPreferenceUtils.saveStringValue(app, "malldownloadurl", "");
		// Clears earlier traffic, so the getSomePath match below comes from this click only.
		requests.clear();
		s.findViewById(R.id.ll_checkversion).performClick();
		assertTrue(ShopServer.waitFor(() -> requested("getSomePath")
				&& !SharedPreferenceUtils.getStringValue(app, "malldownloadurl").isEmpty()));

		s.findViewById(R.id.ll_logout).performClick();
		// Logout first asks through AlertActivity, started for a result.
		Intent ask = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(AlertActivity.class.getName(), ask.getComponent().getClassName());
		assertEquals("确定退出登录？", ask.getStringExtra("alertMessage"));
		// The alert is built from the intent the settings screen made, so its confirm button acts
		// on that request.
		Activity alert = Robolectric.buildActivity(AlertActivity.class, ask).setup().get();
		alert.findViewById(R.id.ll_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
		// The alert's result code is delivered to the settings screen by hand, as the system
		// would.
		shadowOf(s).receiveResult(ask, shadowOf(alert).getResultCode(), null);

		// Logout leaves the token and nickname as empty strings.
		assertEquals("", SharedPreferenceUtils.getStringValue(app, "appopenid"));
		assertEquals("", SharedPreferenceUtils.getStringValue(app, "smallname"));
		assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// Both settings and the main screen close, so only the login screen remains.
		assertTrue(s.isFinishing() && base.isFinishing());
	}

	@Test
	public void offlineBannerFollowsTheNetwork() throws Exception {
		// No login is needed; the banner starts hidden while the network is up.
		BaseFragement base = Robolectric.buildActivity(BaseFragement.class).setup().get();
		View banner = base.findViewById(R.id.ll_networktips);
		assertEquals(View.GONE, banner.getVisibility());

		// setNetwork changes the active network and sends the connectivity broadcast.
		setNetwork(NetworkInfo.State.DISCONNECTED);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The default is true, so false proves the app stored the offline state.
		assertFalse(SharedPreferenceUtils.getBooleanValue(app, "NetStatus", true));
		setNetwork(NetworkInfo.State.CONNECTED);
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void recreatedMainScreenKeepsOneFragmentPerTab() throws Exception {
		// The controller is kept so the activity can be recreated later.
		ActivityController<BaseFragement> c = Robolectric.buildActivity(BaseFragement.class).setup();
		c.get().findViewById(R.id.ll_me).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Recreate destroys the activity and builds a new one from its saved state, restoring the
		// fragments already added.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> added = added(c.get());
		// Home and me were shown, so exactly two fragments must be added; a third would mean
		// restored ones were added again. The message lists them on failure.
		assertEquals(added.toString(), 2, added.size());
		// Only one of them may be visible at a time.
		assertEquals(1, added.stream().filter(f -> !f.isHidden()).count());
	}

	// ---- rules ----

	@Test
	public void codeCheckBeforeLoginAndServerRefusal() throws Exception {
		// Built without an intent, so no extras are present.
		Activity m = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
		View login = m.findViewById(R.id.ll_login);
		EditText mobile = text(m, R.id.et_mobile);
		EditText code = text(m, R.id.et_validatecode);

		// With nothing typed, the mobile check fails first.
		login.performClick();
		assertEquals("请输入您的手机号", ShadowToast.getTextOfLatestToast());
		// The number has the 12 prefix, which isChinaPhoneLegal rejects.
		mobile.setText("12345678901");
		login.performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		String number = newMobile();
		mobile.setText(number);
		// A valid number with an empty code fails on the code.
		login.performClick();
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());

		m.findViewById(R.id.tv_validatecode).performClick();
		assertTrue(ShopServer.waitFor(() -> !ShopServer.sentCode(number).isEmpty()));
		code.setText(ShopServer.sentCode(number));
		mobile.setText(newMobile()); // the code was sent to another number
		// Resets the toast record, so the message read next comes from this click only.
		ShadowToast.reset();
		login.performClick();
		assertEquals("您输入的验证码有误，请重新输入", ShadowToast.getTextOfLatestToast());
		// The mismatch is caught on the device, before any getUserLogin request is sent.
		assertTrue(requested("getValidateCode") && !requested("getUserLogin"));
		// The code goes by SMS only, never in the server's answer.
		assertFalse(ShopServer.get("api/getValidateCode?telNo=" + number).contains(ShopServer.sentCode(number)));

		// A wrong code: the server refuses it and the app shows its message.
		mobile.setText(number);
		// A code other than the one sent passes the local check but is refused by the server.
		code.setText("000000");
		login.performClick();
		// The refusal arrives asynchronously as an AlertActivity start.
		assertTrue(ShopServer.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null));
		Intent alert = shadowOf(m).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals("message", alert.getStringExtra("type"));
		assertEquals("验证码错误", alert.getStringExtra("alertMessage"));
		// A refused login stores no token.
		assertEquals("", SharedPreferenceUtils.getStringValue(app, "appopenid"));
	}

	@Test
	public void emptyPersonalInfoFieldsAreNotSent() throws Exception {
		String token = ShopServer.login("");
		ShopServer.get("api/getUpdateMeInfo?openid=" + token + "&smallname=" + URLEncoder.encode("老名", "UTF-8"));
		// The intent carries only a nickname, so the other fields start empty.
		Intent info = new Intent(app, PersonalnfoActivity.class).putExtra("smallname", "老名");
		Activity p = Robolectric.buildActivity(PersonalnfoActivity.class, info).setup().get();
		text(p, R.id.et_smallname).setText("");
		text(p, R.id.et_realname).setText("李四");
		p.findViewById(R.id.bt_submit).performClick();

		assertTrue(ShopServer.waitFor(p::isFinishing));
		// The pattern needs a space right after the name, so it looks for smallname in the form
		// body of a request whose path has no query string.
		assertTrue(requested("getUpdateMeInfo") && !requested("getUpdateMeInfo .*smallname="));
		JSONObject u = user(token);
		// The emptied nickname is not sent, so the old one stays; the realname is saved and the
		// unset sex and birthdate stay empty.
		assertEquals("老名", u.getString("smallname"));
		assertEquals("李四", u.getString("realname"));
		assertEquals("", u.getString("sex"));
		assertEquals("", u.getString("birthdate"));
	}

	@Test
	public void chinaPhoneNumbers() {
		// Accepted prefixes here are 130, 139, 145, 147, 150, 159, 170, 178, 180 and 189, each
		// followed by eight digits.
		for (String ok : new String[] { "13012345678", "13912345678", "14512345678", "14712345678", "15012345678",
				"15912345678", "17012345678", "17812345678", "18012345678", "18912345678" }) {
			assertTrue(ok, Utils.isChinaPhoneLegal(ok));
		}
		// Rejected: empty, prefixes 154, 179, 146 and 120, a comma or letter inside, ten or twelve
		// digits, a trailing letter, and a leading space.
		for (String bad : new String[] { "", "15412345678", "17912345678", "14612345678", "14,12345678", "15a12345678", "12012345678",
				"1301234567", "130123456789", "1301234567a", " 13012345678" }) {
			assertFalse(bad, Utils.isChinaPhoneLegal(bad));
		}
	}

	@Test
	public void loginOptionsFollowTheShopsLoginType() throws Exception {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		// The server's login type is stored asynchronously under "appmalllogintype"; it starts at
		// "3".
		assertTrue(ShopServer.waitFor(() -> "3".equals(SharedPreferenceUtils.getStringValue(app, "appmalllogintype"))));
		View mobile = c.get().findViewById(R.id.ll_mobile_login);
		View wx = c.get().findViewById(R.id.ll_wx_login);
		// type -> {mobile shown, WeChat shown}; each is read again on resume
		String[][] cases = { { "1", "true", "false" }, { "2", "false", "true" }, { "3", "true", "true" },
				{ "2", "false", "true" }, { "1", "true", "false" }, { "9", "true", "true" } };
		for (String[] t : cases) {
			SharedPreferenceUtils.saveStringValue(app, "appmalllogintype", t[0]);
			// Pause then resume makes the screen read the stored type again; the unknown type "9"
			// shows both options.
			c.pause().resume();
			assertEquals("mobile, type " + t[0], Boolean.parseBoolean(t[1]), mobile.getVisibility() == View.VISIBLE);
			assertEquals("wx, type " + t[0], Boolean.parseBoolean(t[2]), wx.getVisibility() == View.VISIBLE);
		}
	}

	// ---- helpers ----

	private static AbstractHttpClient http() {
		// The cast gives access to the interceptor add and remove methods used in setUp and
		// tearDown.
		return (AbstractHttpClient) MyApplication.getClient().getHttpClient();
	}

	/** Records each request's path and its form body. */
	private static class Recorder implements HttpRequestInterceptor {
		@Override
		public void process(HttpRequest request, HttpContext context) {
			String line = request.getRequestLine().getUri();
			// Only requests that carry a body get it appended.
			if (request instanceof HttpEntityEnclosingRequest) {
				HttpEntity body = ((HttpEntityEnclosingRequest) request).getEntity();
				try {
					// Only repeatable entities are read, since a non-repeatable body's content can
					// be read just once and would then be consumed before sending.
					line += body != null && body.isRepeatable() ? " " + EntityUtils.toString(body) : "";
				} catch (Exception e) {
					// "?" marks a body that could not be read.
					line += " ?";
				}
			}
			// The list is synchronized because requests may run on worker threads.
			requests.add(line);
		}
	}

	/** WeChat's part: hands WXEntryActivity its SendAuth answer through the SDK's own intent, as WeChat does. */
	private Activity weChatAnswers(int errCode, String code) {
		// Builds an auth answer with the given result and code and sends it through the general
		// overload.
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		return weChatAnswers(resp);
	}

	private Activity weChatAnswers(BaseResp resp) {
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		// The content names this app's WeChat appid, as a reply from WeChat carries it.
		args.content = "weixin://sendresp?appid=" + EnvironmentConfig.getWx_appID();
		args.bundle = new Bundle();
		// The answer is written into the bundle the same way the SDK writes it.
		resp.toBundle(args.bundle);
		// send must start an activity in this app for the test to go on.
		assertTrue(MMessageActV2.send(app, args));
		// The shadow application captures the started intent instead of launching it; the token
		// key extra is added before delivering it to the entry activity.
		Intent answer = shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
		return Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
	}

	private static String newMobile() {
		// "139" plus eight zero-padded digits always gives 11 digits; nextInt returning 4521 gives
		// "13900004521", which isChinaPhoneLegal accepts.
		return "139" + String.format("%08d", random.nextInt(100000000));
	}

	private static JSONObject user(String token) throws Exception {
		// Reads the user's record from the server by token, as JSON.
		return new JSONObject(ShopServer.get("api/getUserFromOpenid?openid=" + token));
	}

	private static boolean requested(String getter) {
		// Iterating a synchronized list needs its lock, or a worker thread could add entries
		// during the scan.
		synchronized (requests) {
			// getter is a regex; "getValidateCode" matches an entry such as
			// "/api/getValidateCode?telNo=...".
			return requests.stream().anyMatch(u -> u.matches(".*/api/" + getter + ".*"));
		}
	}

	private static EditText text(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	private static List<Fragment> added(FragmentActivity a) throws Exception {
		// Reads the support FragmentManager's private mAdded field by reflection and returns the
		// list held there.
		Field added = a.getSupportFragmentManager().getClass().getDeclaredField("mAdded");
		added.setAccessible(true);
		return (List<Fragment>) added.get(a.getSupportFragmentManager());
	}

	private static Fragment shown(FragmentActivity a) throws Exception {
		for (Fragment f : added(a)) {
			// Returns the first added, visible fragment in list order, or null if there is none.
			if (f != null && f.isAdded() && !f.isHidden()) {
				return f;
			}
		}
		return null;
	}

	private static Fragment shownAfterIdle(FragmentActivity a) throws Exception {
		// Lets pending fragment transactions commit before looking.
		shadowOf(Looper.getMainLooper()).idle();
		return shown(a);
	}

	private static Intent click(Activity host, Fragment f, int id) {
		f.getView().findViewById(id).performClick();
		// Pops the started intent and fails if the click started nothing.
		Intent next = shadowOf(host).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Searches depth first, checking a view before its children, and returns the first match
		// or null.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void setNetwork(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only CONNECTED maps to a connected detailed state; any other state counts as
		// disconnected.
		NetworkInfo.DetailedState detail = state == NetworkInfo.State.CONNECTED
				? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		// The fake network is wifi, subtype 0, marked available.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
		// The broadcast makes the app's receivers react; idling the looper delivers it before the
		// method returns.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
