package com.lorlebex.ckys;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts stubs/shop-server once when it isn't running on the port of the app's
 * server setting (-Dckys.server=http://localhost:PORT/), pumps the main looper, and logs fresh users in.
 */
public class ShopServer {

	public static final String URL = EnvironmentConfig.getBaseUrl();

	private static final int PORT = java.net.URI.create(URL).getPort();

	private static final Random RANDOM = new Random();

	private static Process process;

	public static synchronized void ensureRunning() throws Exception {
		if (isUp()) {
			return;
		}
		ProcessBuilder builder = new ProcessBuilder("node", "stubs/shop-server/server.js")
				.directory(new File(System.getProperty("user.dir"))).inheritIO();
		builder.environment().put("PORT", String.valueOf(PORT));
		process = builder.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
		for (int i = 0; i < 100 && !isUp(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean isUp() {
		try (Socket s = new Socket("localhost", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the main looper until the condition holds (the loopj answers arrive on it), 10 s at most. */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** A plain GET on the shop server, for checking what it keeps. */
	public static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
		try (java.io.InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The last code the server "sent" by SMS to the number (a line in its outbox file), or "". */
	public static String sentCode(String mobile) throws Exception {
		String code = "";
		for (String line : java.nio.file.Files.readAllLines(new File("stubs/shop-server/sms-outbox.txt").toPath())) {
			code = line.startsWith(mobile + " ") ? line.substring(12) : code;
		}
		return code;
	}

	/**
	 * Logs a fresh user in through the server (extra: more login params, as "&head=…") and stores
	 * the appopenid as the app does; answers it.
	 */
	public static String login(String extra) throws Exception {
		String mobile = "139" + String.format("%08d", RANDOM.nextInt(100000000));
		get("api/getValidateCode?telNo=" + mobile);
		String openid = new JSONObject(get("api/getUserLogin?mobile=" + mobile + "&code=" + sentCode(mobile) + extra)).getString("appopenid");
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), "appopenid", openid);
		return openid;
	}
}
