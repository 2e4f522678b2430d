package com.lorlebex.ckys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlebex.ckys.activity.GuideActivity;
import com.lorlebex.ckys.activity.WebStartActivity;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its launcher does and prints the screen that opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@BeforeClass
	public static void server() throws Exception {
		ShopServer.ensureRunning();
	}

	@Test
	public void firstRunOpensTheGuide() throws Exception {
		Activity splash = Robolectric.buildActivity(WebStartActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
		Activity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
		StringBuilder texts = new StringBuilder();
		collect(guide.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + guide.getClass().getSimpleName() + texts);
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append("\n  ").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
