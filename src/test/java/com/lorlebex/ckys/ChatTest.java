/*
 * Checks how the app opens customer chat under Robolectric against ShopServer: a user whose stored
 * ckid is "100" gets a RongIM private chat with that shop, and a user with ckid "0" gets the Sobot
 * service desk. Login state lives in the app's shared preferences, which the pref helpers read and
 * write. The main activity or Utils.requestUserInfoByOpenid refills ckid, shopname, meid and token
 * from the server. Outcomes are observed indirectly: intents started on the application shadow,
 * log lines under the RongIM and SobotApi tags, and the messages the server records under
 * state/messages.
 */
package com.lorlebex.ckys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lorlebex.ckys.activity.BaseFragement;
import com.lorlebex.ckys.activity.ConversationActivity;
import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.activity.OrderDetailWebViewActvity;
import com.lorlebex.ckys.entity.OrderEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentMessage;
import io.rong.message.VoiceMessage;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The chat with the shop (RongIM), the service desk (Sobot), and the IM connection on start. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * Openid the tests store directly as appopenid; the server returns ckid "100" for it.
	 */
	private static final String SEED = "tk_seed_13800000001";

	@BeforeClass
	public static void server() throws Exception {
		ShopServer.ensureRunning();
	}

	// ---- jobs ----

	@Test
	public void shopUserChatsWithTheShopAndTextsAreRecorded() throws Exception {
		// Sets the stored openid directly instead of logging in; starting the main activity then
		// loads that user's ckid and shop name.
		pref("appopenid", SEED);
		BaseFragement main = Robolectric.buildActivity(BaseFragement.class).setup().get();
		assertTrue(ShopServer.waitFor(() -> "100".equals(pref("ckid")) && Utils.isNotEmptyString(pref("shopname"))));
		// Empties the start queue so nextChat finds the chat intent from this click, not one from
		// start-up.
		drainStarted();
		main.findViewById(R.id.ll_msg).performClick();
		Intent chat = nextChat();
		assertEquals("100", chat.getData().getQueryParameter("targetId"));
		ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
		assertEquals("晨光小店", ((TextView) conv.findViewById(R.id.tv_title)).getText().toString());

		// nanoTime makes the text unique among all messages the server has recorded.
		String text = "你好，在吗 " + System.nanoTime();
		((EditText) conv.findViewById(ConversationFragment.ID_INPUT)).setText(text);
		conv.findViewById(ConversationFragment.ID_SEND).performClick();
		// The send must be recorded with sender "1", the shop's ckid as receiver, the platform and
		// this device's id.
		JSONObject rec = waitForMessage(text);
		assertEquals("1", rec.getString("senderid"));
		assertEquals("100", rec.getString("rcvid"));
		assertEquals("Android", rec.getString("devicetype"));
		assertEquals(Utils.getDeviceId(conv), rec.getString("deviceid"));

		conv.findViewById(R.id.ll_back).performClick();
		assertTrue(conv.isFinishing());
	}

	@Test
	public void otherUserGetsTheServiceDeskWithNamePhoneAndAvatar() throws Exception {
		// The nickname is URL-encoded in the query while the avatar URL goes as is; the phone
		// number is then read back from the server.
		String openid = ShopServer.login("&smallname=" + URLEncoder.encode("小红", "UTF-8") + "&head=" + ShopServer.URL + "images/avatar_1.png");
		String mobile = new JSONObject(ShopServer.get("api/getUserFromOpenid?openid=" + openid)).getString("mobile");
		BaseFragement main = Robolectric.buildActivity(BaseFragement.class).setup().get();
		assertTrue(ShopServer.waitFor(() -> "0".equals(pref("ckid"))));
		main.findViewById(R.id.ll_me).performClick();
		// Waits for the nickname to reach preferences after the me tab opens, before asking for
		// service.
		assertTrue(ShopServer.waitFor(() -> "小红".equals(pref("smallname"))));
		drainStarted();
		// Clears logs so sobot() reads the entry from this click.
		ShadowLog.clear();
		main.findViewById(R.id.ll_msg).performClick();
		String info = sobot();
		// The service desk's first log line must carry the stored nickname, phone and avatar.
		assertTrue(info, info.contains("realname=小红, tel=" + mobile + ", face=" + ShopServer.URL + "images/avatar_1.png"));
		assertNull(nextChatOrNull());
	}

	@Test
	public void orderContactServiceOpensTheServiceDesk() throws Exception {
		pref("appopenid", SEED);
		// Takes the first order in status 4 from the server, which must be one being returned.
		JSONObject jo = new JSONObject(ShopServer.get("api/getOrderList?openid=" + SEED + "&status=4&startindex=1&endindex=10"));
		OrderEntity returning = new OrderEntity(jo.getJSONArray("orderlist").getJSONObject(0));
		assertEquals("正在退货", returning.getOrderstatus());
		Intent in = new Intent(RuntimeEnvironment.getApplication(), OrderDetailWebViewActvity.class).putExtra("data", returning);
		OrderDetailWebViewActvity detail = Robolectric.buildActivity(OrderDetailWebViewActvity.class, in).setup().get();
		ShadowLog.clear();
		// The first operation button on a returning order opens the service desk.
		detail.findViewById(R.id.tv_operation1).performClick();
		assertTrue(sobot().contains("startSobotChat"));
	}

	@Test
	public void mainScreenConnectsTheImWithAFetchedOrStoredToken() throws Exception {
		String openid = ShopServer.login("");
		// An empty stored token makes the main activity fetch one from the server.
		pref("token", "");
		ShadowLog.clear();
		Robolectric.buildActivity(BaseFragement.class).setup();
		String expected = new JSONObject(ShopServer.get("api/getIMToken?openid=" + openid)).getString("token");
		// The fetched token must be both stored and used for the connect call logged under RongIM.
		assertTrue(ShopServer.waitFor(() -> expected.equals(pref("token")) && connected(expected)));

		// A stored token is used as is: the connect log shows it and the preference keeps it.
		pref("token", "im_stored");
		ShadowLog.clear();
		Robolectric.buildActivity(BaseFragement.class).setup();
		assertTrue(ShopServer.waitFor(() -> connected("im_stored")));
		assertEquals("im_stored", pref("token"));
	}

	// ---- rules ----

	@Test
	public void shopSetDecidesBetweenChatAndServiceDesk() throws Exception {
		// A user without a shop (ckid "0") gets the service desk from the goods detail.
		ShopServer.login("");
		// Refreshes ckid from the server directly, without building the main activity.
		Utils.requestUserInfoByOpenid(RuntimeEnvironment.getApplication());
		assertTrue(ShopServer.waitFor(() -> "0".equals(pref("ckid"))));
		DetailActvity detail = openDetail();
		ShadowLog.clear();
		detail.findViewById(R.id.ib_service).performClick();
		assertTrue(sobot().contains("startSobotChat"));
		assertNull(nextChatOrNull());

		// The shop's user gets the private chat with the shop.
		pref("appopenid", SEED);
		// Switching appopenid and reloading turns ckid to "100" for the same detail-screen flow.
		Utils.requestUserInfoByOpenid(RuntimeEnvironment.getApplication());
		assertTrue(ShopServer.waitFor(() -> "100".equals(pref("ckid"))));
		detail = openDetail();
		ShadowLog.clear();
		detail.findViewById(R.id.ib_service).performClick();
		assertEquals("100", nextChat().getData().getQueryParameter("targetId"));
		// The shop user's path must not reach the service desk at all.
		assertTrue(ShadowLog.getLogsForTag("SobotApi").isEmpty());
	}

	@Test
	public void imageAndVoiceAreRecordedAsPlaceholdersAndRichContentNot() throws Exception {
		ShopServer.login("");
		Utils.requestUserInfoByOpenid(RuntimeEnvironment.getApplication());
		// meid identifies this user as the sender in the server's message record.
		assertTrue(ShopServer.waitFor(() -> Utils.isNotEmptyString(pref("meid")) && "0".equals(pref("ckid"))));
		String meid = pref("meid");
		drainStarted();
		Utils.startIM(RuntimeEnvironment.getApplication());
		ConversationActivity conv = Robolectric.buildActivity(ConversationActivity.class, nextChat()).setup().get();
		RongIM im = RongIM.getInstance();
		// Rich content, image and voice go through the IM directly, followed by one text from the
		// input box.
		im.sendMessage(Message.obtain("0", new RichContentMessage("图文")));
		im.sendMessage(Message.obtain("0", new ImageMessage(Uri.parse(ShopServer.URL + "images/goods_2101.png"))));
		im.sendMessage(Message.obtain("0", new VoiceMessage(Uri.parse("file:///v.amr"))));
		((EditText) conv.findViewById(ConversationFragment.ID_INPUT)).setText("end");
		conv.findViewById(ConversationFragment.ID_SEND).performClick();
		// Waits for at least three records, then requires exactly three: image and voice stored as
		// fixed placeholder texts, the text as typed, and nothing for the rich content.
		assertTrue(ShopServer.waitFor(() -> sentBy(meid).length() >= 3));
		JSONArray mine = sentBy(meid);
		java.util.Set<String> contents = new java.util.HashSet<>();
		for (int i = 0; i < mine.length(); i++) {
			contents.add(mine.getJSONObject(i).getString("content"));
			assertEquals("0", mine.getJSONObject(i).getString("rcvid"));
		}
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("图片消息", "语音消息", "end")), contents);
		assertEquals(3, mine.length());
	}

	// ---- helpers ----

	private static DetailActvity openDetail() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), DetailActvity.class).putExtra("id", "2101");
		return Robolectric.buildActivity(DetailActvity.class, in).setup().get();
	}

	/** The chat intent RongIM started (implicit rong:// VIEW, resolved to ConversationActivity). */
	private static Intent nextChat() throws Exception {
		Intent[] found = new Intent[1];
		// A one-slot array keeps the intent polled inside the lambda.
		assertTrue(ShopServer.waitFor(() -> (found[0] = nextChatOrNull()) != null));
		Intent chat = found[0];
		assertEquals("rong", chat.getData().getScheme());
		// The implicit rong intent must resolve to exactly one activity, ConversationActivity.
		List<?> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(chat, 0);
		assertEquals(1, handlers.size());
		assertEquals(ConversationActivity.class.getName(),
				((android.content.pm.ResolveInfo) handlers.get(0)).activityInfo.name);
		return chat;
	}

	private static Intent nextChatOrNull() {
		Application app = RuntimeEnvironment.getApplication();
		Intent i;
		// Every non-rong intent polled here is consumed and dropped.
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getData() != null && "rong".equals(i.getData().getScheme())) {
				return i;
			}
		}
		return null;
	}

	private static boolean connected(String token) {
		// Counts as connected when RongIM logged a connect line with exactly this token.
		return ShadowLog.getLogsForTag("RongIM").stream().anyMatch(l -> l.msg.equals("connect token=" + token));
	}

	private static void drainStarted() {
		// Consumes every recorded start so later checks see only new ones.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	private static String sobot() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SobotApi");
		// Fails when the service desk logged nothing; otherwise returns its first entry.
		assertNotEquals(0, logs.size());
		return logs.get(0).msg;
	}

	private static JSONObject waitForMessage(String text) throws Exception {
		JSONObject[] found = new JSONObject[1];
		// Polls the full message record and keeps the last record with this content.
		assertTrue(ShopServer.waitFor(() -> {
			JSONArray all = new JSONArray(ShopServer.get("state/messages"));
			for (int i = 0; i < all.length(); i++) {
				if (text.equals(all.getJSONObject(i).getString("content"))) {
					found[0] = all.getJSONObject(i);
				}
			}
			return found[0] != null;
		}));
		return found[0];
	}

	private static JSONArray sentBy(String meid) throws Exception {
		// Keeps, in server order, only the records sent by this user.
		JSONArray all = new JSONArray(ShopServer.get("state/messages")), mine = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (meid.equals(all.getJSONObject(i).getString("senderid"))) {
				mine.put(all.getJSONObject(i));
			}
		}
		return mine;
	}

	/**
	 * Writes and reads the app's own string preferences, the store the code under test reads.
	 */
	private static void pref(String key, String value) {
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), key, value);
	}

	private static String pref(String key) {
		return SharedPreferenceUtils.getStringValue(RuntimeEnvironment.getApplication(), key);
	}
}
