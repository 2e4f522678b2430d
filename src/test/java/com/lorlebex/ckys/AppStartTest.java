/*
 * Runs the app's start-up path under Robolectric. It covers the splash screen's timed hand-off to
 * the guide, the ad page, the main screen or login; the ad page's countdown; and the version check
 * that can open an update prompt. Before each screen is built, state is set through
 * SharedPreferenceUtils keys such as guiderun, appopenid, AD_url and AD_data. The main looper is
 * advanced by fixed durations to fire the splash timer. Steps that need the network use the
 * ShopServer test server and wait on ShopServer.waitFor, and screen texts are gathered by walking
 * the visible views.
 */
package com.lorlebex.ckys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlebex.ckys.activity.AdvertisementActivity;
import com.lorlebex.ckys.activity.AlertActivity;
import com.lorlebex.ckys.activity.BaseFragement;
import com.lorlebex.ckys.activity.GuideActivity;
import com.lorlebex.ckys.activity.LoginActivity;
import com.lorlebex.ckys.activity.WebStartActivity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as its launcher does and prints the screen that opens; the start-up jobs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Tests put this token in appopenid to count as logged in; no login call is made for it.
	 */
	private static final String SEED_TOKEN = "tk_seed_13800000001";

	@BeforeClass
	public static void server() throws Exception {
		ShopServer.ensureRunning();
	}

	@Test
	public void firstRunOpensTheGuide() throws Exception {
		Activity splash = Robolectric.buildActivity(WebStartActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// At 2900 ms the splash has started nothing. The extra 100 ms, reaching 3000 ms, triggers
		// the hand-off, which pins the delay at 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent next = shadowOf(splash).getNextStartedActivity();
		// With no guiderun flag stored, this first run goes to the guide, and the splash finishes
		// itself.
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		Activity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		String texts = texts(guide);
		System.out.println("Screen: " + guide.getClass().getSimpleName() + texts);
		assertTrue(texts, texts.contains("立即体验"));
		guide.findViewById(R.id.bt_start).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void laterRunsOpenTheAdPageTheMainScreenOrLogin() {
		Application app = RuntimeEnvironment.getApplication();
		// Three cases in order: logged in with an ad URL opens the ad page; logged in without one
		// opens the main screen; not logged in opens login even with an ad URL set.
		SharedPreferenceUtils.saveBooleanValue(app, "guiderun", true);
		SharedPreferenceUtils.saveStringValue(app, "appopenid", SEED_TOKEN);
		SharedPreferenceUtils.saveStringValue(app, "AD_url", ShopServer.URL + "images/splash.png");
		assertEquals(AdvertisementActivity.class.getName(), launch());
		SharedPreferenceUtils.saveStringValue(app, "AD_url", "");
		assertEquals(BaseFragement.class.getName(), launch());
		SharedPreferenceUtils.saveStringValue(app, "appopenid", "");
		SharedPreferenceUtils.saveStringValue(app, "AD_url", ShopServer.URL + "images/splash.png");
		assertEquals(LoginActivity.class.getName(), launch());
	}

	@Test
	public void loginScreenShowsTheServersOptionsAndFetchesTheSplashAd() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		org.robolectric.android.controller.ActivityController<LoginActivity> c =
				Robolectric.buildActivity(LoginActivity.class).setup();
		// The login screen fetches the login options and the splash ad by itself. The wait covers
		// both prefs being written, with "3" being the type value the server sends.
		assertTrue(ShopServer.waitFor(() -> "3".equals(SharedPreferenceUtils.getStringValue(app, "appmalllogintype"))
				&& Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(app, "AD_url"))));
		assertEquals(ShopServer.URL + "images/splash.png", SharedPreferenceUtils.getStringValue(app, "AD_url"));
		assertEquals("2001", new JSONObject(SharedPreferenceUtils.getStringValue(app, "AD_data")).getString("itemid"));
		// The visibility checks come after a pause and resume, once the options are stored.
		c.pause().resume();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.ll_mobile_login).getVisibility());
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.ll_wx_login).getVisibility());
	}

	@Test
	public void adPageShowsTheStoredAdAndCountsDownToTheMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferenceUtils.saveStringValue(app, "appopenid", SEED_TOKEN);
		// Fetches the ad and waits until its image is in the image loader's disk cache, so the ad
		// page can show it as soon as it is built.
		Utils.getSplahAD(app);
		assertTrue(ShopServer.waitFor(() -> DiskCacheUtils.findInCache(SharedPreferenceUtils.getStringValue(app, "AD_url"),
				ImageLoader.getInstance().getDiskCache()) != null));
		Activity ad = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
		ImageView image = ad.findViewById(R.id.iv_ad);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // the server's image, not the placeholder
		assertEquals(BaseFragement.class.getName(), next(ad));
		// progress ends at 100 when the countdown runs out, but at 101 after a skip or an ad tap,
		// as the next test checks.
		assertEquals(100, (int) ReflectionHelpers.getField(ad, "progress"));
		assertFalse(SharedPreferenceUtils.getBooleanValue(app, "gotoADDetail", false));
	}

	@Test
	public void adPageBarSkipsAndAdTapMarksTheDetailUnlessNothingToOpen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// not logged in: tapping the bar skips the countdown to login
		Activity ad = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
		// Tapping the progress bar ends the countdown early; without appopenid it hands over to
		// login.
		ad.findViewById(R.id.rp_progress).performClick();
		assertEquals(LoginActivity.class.getName(), next(ad));
		assertEquals(101, (int) ReflectionHelpers.getField(ad, "progress"));
		assertFalse(SharedPreferenceUtils.getBooleanValue(app, "gotoADDetail", false));
		// an ad with nothing to open: the tap is ignored and the countdown runs on
		SharedPreferenceUtils.saveStringValue(app, "appopenid", SEED_TOKEN);
		// itemid and activityid 0 with an empty link give the tap nothing to open, so it is
		// ignored.
		SharedPreferenceUtils.saveStringValue(app, "AD_data",
				"{\"code\":\"200\",\"id\":\"5\",\"itemid\":\"0\",\"link\":\"\",\"activityid\":\"0\"}");
		ad = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
		ad.findViewById(R.id.iv_ad).performClick();
		assertFalse(SharedPreferenceUtils.getBooleanValue(app, "gotoADDetail", false));
		assertEquals(BaseFragement.class.getName(), next(ad));
		assertEquals(100, (int) ReflectionHelpers.getField(ad, "progress"));
		// the server's ad (goods 2001): the tap marks gotoADDetail and ends the countdown
		Utils.getSplahAD(app);
		assertTrue(ShopServer.waitFor(() -> SharedPreferenceUtils.getStringValue(app, "AD_data").contains("2001")));
		ad = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
		ad.findViewById(R.id.iv_ad).performClick();
		assertTrue(SharedPreferenceUtils.getBooleanValue(app, "gotoADDetail", false));
		assertEquals(BaseFragement.class.getName(), next(ad));
		assertEquals(101, (int) ReflectionHelpers.getField(ad, "progress"));
	}

	@Test
	public void backDuringTheSplashOrTheAdCountdownOpensNothingLater() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferenceUtils.saveBooleanValue(app, "guiderun", true);
		SharedPreferenceUtils.saveStringValue(app, "appopenid", SEED_TOKEN);
		ActivityController<WebStartActivity> splash = Robolectric.buildActivity(WebStartActivity.class).setup();
		// Back is pressed and the splash destroyed before its 3 s pass. Idling 4 s then proves the
		// timer starts nothing afterwards.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(shadowOf(app).getNextStartedActivity());

		ActivityController<AdvertisementActivity> ad = Robolectric.buildActivity(AdvertisementActivity.class).setup();
		ad.get().onBackPressed();
		ad.pause().stop().destroy();
		((Thread) ReflectionHelpers.getField(ad.get(), "t")).join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newerServerVersionOpensTheUpdatePrompt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// an older install: the server announces 1.0
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		Utils.requestVersion(app);
		Intent[] prompt = new Intent[1];
		// The prompt is started from the application context, so it is taken from the
		// application's shadow.
		assertTrue(ShopServer.waitFor(() -> (prompt[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals(AlertActivity.class.getName(), prompt[0].getComponent().getClassName());
		assertEquals("update", prompt[0].getStringExtra("type"));
		assertEquals("1.0", SharedPreferenceUtils.getStringValue(app, "ver"));
		Activity alert = Robolectric.buildActivity(AlertActivity.class, prompt[0]).setup().get();
		String texts = texts(alert);
		assertTrue(texts, texts.contains("更新提示") && texts.contains("立即更新") && texts.contains("取消"));
		// Confirm opens the download page with ACTION_VIEW, and cancel then closes the prompt.
		alert.findViewById(R.id.ll_confirm).performClick();
		Intent browser = shadowOf(alert).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(ShopServer.URL + "share?type=index", browser.getDataString());
		alert.findViewById(R.id.ll_cancle).performClick();
		assertTrue(alert.isFinishing());
	}

	@Test
	public void versionRulesSameVersionNoPromptAndForcedPromptStays() throws Exception {
		// compareVersion answers true only when the second version is newer, comparing numeric
		// parts one at a time: for 1.2.3 against 1.2.10, 3 < 10. Equal versions give false.
		// Against 1.2.1 the shorter 1.2 also gives false, so an extra trailing part does not count
		// as newer.
		assertTrue(Utils.compareVersion("1.2.3", "1.2.10"));
		assertTrue(Utils.compareVersion("1.9", "2.0"));
		assertTrue(Utils.compareVersion("1.0.0.1", "1.0.0.2"));
		assertFalse(Utils.compareVersion("1.0", "1.0"));
		assertFalse(Utils.compareVersion("2.0", "1.10"));
		assertFalse(Utils.compareVersion("1.2", "1.2.1"));
		// the installed 1.0 is what the server announces: no prompt, the download address is kept
		Application app = RuntimeEnvironment.getApplication();
		Utils.requestVersion(app);
		assertTrue(ShopServer.waitFor(() -> Utils.isNotEmptyString(SharedPreferenceUtils.getStringValue(app, "malldownloadurl"))));
		assertNull(shadowOf(app).getNextStartedActivity());
		// a forced prompt: no cancel, Back and the outer areas don't close it, "update" opens the download
		SharedPreferenceUtils.saveBooleanValue(app, "mallandroidforce", true);
		Utils.notifyUpdateVersion();
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals("forceupdate", prompt.getStringExtra("type"));
		Activity alert = Robolectric.buildActivity(AlertActivity.class, prompt).setup().get();
		assertEquals(View.GONE, alert.findViewById(R.id.ll_cancle).getVisibility());
		// Neither the tap on ll_1 nor Back finishes the forced prompt, and confirm opens the
		// download while leaving it open.
		alert.findViewById(R.id.ll_1).performClick();
		alert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(alert.isFinishing());
		alert.findViewById(R.id.ll_confirm).performClick();
		assertEquals(ShopServer.URL + "share?type=index", shadowOf(alert).getNextStartedActivity().getDataString());
		assertFalse(alert.isFinishing());
	}

	/** Launches the splash on a later run and answers the screen it opens after its 3 s. */
	private static String launch() {
		Activity splash = Robolectric.buildActivity(WebStartActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The main looper is advanced exactly 3 s to fire the splash timer. If nothing was
		// started, the chained call throws NullPointerException.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	/** Waits for the ad page's countdown to hand over, and answers the screen it opens. */
	private static String next(Activity ad) throws Exception {
		Intent[] next = new Intent[1];
		// The start is polled with waitFor until the countdown hands over; the ad page must then
		// be finishing.
		assertTrue(ShopServer.waitFor(() -> (next[0] = shadowOf(ad).getNextStartedActivity()) != null));
		assertTrue(ad.isFinishing());
		return next[0].getComponent().getClassName();
	}

	private static String texts(Activity a) {
		// Gathers the texts of all visible views under the content root, each on its own indented
		// line.
		StringBuilder out = new StringBuilder();
		collect(a.findViewById(android.R.id.content), out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		// A view that is not VISIBLE cuts off its whole subtree, so hidden texts never reach the
		// output.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Line breaks inside a text become spaces, so each view gives exactly one output line.
			out.append("\n  ").append(((TextView) v).getText().toString().replace('\n', ' '));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
