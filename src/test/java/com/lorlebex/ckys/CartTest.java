/*
 * Drives the shop app's cart screens under Robolectric against the ShopServer backend and checks
 * both what the screens show and what the server stores. Each test logs in for a fresh openid and
 * seeds cart lines with add. It then opens the main activity's cart tab through cartScreen or
 * openCart, and reads rows through rows, which waits until the list holds the expected count.
 * Server state is read back through cart and line. Any click that opens a confirm screen must be
 * followed by confirm, which feeds the answer back to the cart.
 */
package com.lorlebex.ckys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlebex.ckys.activity.AlertActivity;
import com.lorlebex.ckys.activity.BaseFragement;
import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.activity.MyCollectionsActivity;
import com.lorlebex.ckys.activity.SearchGoodsActvity;
import com.lorlebex.ckys.activity.SubmitOrderActvity;
import com.lorlebex.ckys.entity.OrderGoodsListEntity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Add to cart, the cart tab, deleting, moving to collections, checkout and my collections. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to lay out every cart row
public class CartTest {

	/**
	 * Toast text the app shows after an add to cart; the tests wait for it before reading the
	 * server's count.
	 */
	private static final String TOAST_ADDED = "亲，在购物车等你哦";

	/**
	 * Calls ShopServer.ensureRunning once, before the first test of the class runs.
	 */
	@BeforeClass
	public static void server() throws Exception {
		ShopServer.ensureRunning();
	}

	// ---- jobs ----

	@Test
	public void goodsRowAndDetailAddToCart() throws Exception {
		// Both adds use the same openid, so the second must raise the one line's count from 1 to 2
		// rather than create a second line, as the last assertion checks.
		String openid = ShopServer.login("");
		Activity search = Robolectric.buildActivity(SearchGoodsActvity.class).setup().get();
		((EditText) search.findViewById(R.id.et_keywords)).setText("每日坚果");
		search.findViewById(R.id.bt_search).performClick();
		ListView lv = search.findViewById(R.id.xlv_goods);
		// Search results fill in asynchronously, so the test waits until a visible row holds an
		// add-to-cart control before clicking the first one found.
		assertTrue(ShopServer.waitFor(() -> find(lv, R.id.ll_addcart) != null));
		find(lv, R.id.ll_addcart).performClick();
		assertTrue(ShopServer.waitFor(() -> TOAST_ADDED.equals(ShadowToast.getTextOfLatestToast())));
		// Reads item 2101's line straight from the server: the row's add must have stored count 1.
		assertEquals("1", line(openid, "2101").getString("count"));

		// Clears the earlier toast so the next wait can only pass on the toast from the detail
		// screen's add.
		ShadowToast.reset();
		// The detail screen takes the goods id as the string extra "id".
		Activity detail = Robolectric.buildActivity(DetailActvity.class,
				new Intent().putExtra("id", "2101")).setup().get();
		detail.findViewById(R.id.ll_addtocart).performClick();
		assertTrue(ShopServer.waitFor(() -> TOAST_ADDED.equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("2", line(openid, "2101").getString("count"));
		assertEquals(1, cart(openid).length());
	}

	@Test
	public void cartTabListsLinesAndSavesWhenLeft() throws Exception {
		String openid = ShopServer.login("");
		// Two lines at count 1, ticked by default, so the first total is their sum, 118.90.
		add(openid, "2101", "2103");
		BaseFragement a = openCart();
		List<View> rows = rows(a, 2);
		assertEquals("每日坚果", text(rows.get(0), R.id.tv_goodsname));
		assertEquals("118.90", text(a, R.id.tv_paymoney));
		// Unticking row 0 (2101) and raising row 1 (2103) to 2 leaves only 2103 in the total: 2 x
		// 29.90 = 59.80, which puts 2101 at 118.90 - 29.90 = 89.00.
		rows.get(0).findViewById(R.id.ll_item_cb).performClick();
		rows.get(1).findViewById(R.id.ib_add).performClick();
		assertEquals("59.80", text(a, R.id.tv_paymoney));

		a.findViewById(R.id.ll_main).performClick(); // leaving the tab saves
		// Saving is asynchronous, so the test waits for the raised count, then checks that the
		// unticked line was stored with status "0".
		assertTrue(ShopServer.waitFor(() -> "2".equals(line(openid, "2103").getString("count"))));
		assertEquals("0", line(openid, "2101").getString("status"));

		ListView lv = a.findViewById(R.id.lv_goodscart);
		// Keeps the current adapter so the wait below can tell when the reload has installed a new
		// one.
		Object shown = lv.getAdapter();
		a.findViewById(R.id.ll_shoppingcart).performClick(); // coming back reloads what the server kept
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter() != shown));
		// After the reload, tick, count and total come from what the server stored, not from the
		// old rows.
		rows = rows(a, 2);
		assertFalse(((CheckBox) rows.get(0).findViewById(R.id.item_cb)).isChecked());
		assertEquals("2", text(rows.get(1), R.id.tv_num));
		assertEquals("59.80", text(a, R.id.tv_paymoney));
	}

	@Test
	public void editModeDeletesTickedLinesAndSwipeDeletesOne() throws Exception {
		String openid = ShopServer.login("");
		// All three lines start ticked; unticking row 2 (2103) leaves 2101 and 2102 as the lines
		// edit mode deletes.
		add(openid, "2101", "2102", "2103");
		BaseFragement a = openCart();
		rows(a, 3).get(2).findViewById(R.id.ll_item_cb).performClick();
		a.findViewById(R.id.tv_edit).performClick();
		// Edit mode must reveal the delete button before it can be clicked.
		assertEquals(View.VISIBLE, a.findViewById(R.id.bt_delete).getVisibility());
		a.findViewById(R.id.bt_delete).performClick();
		// Deleting goes through a confirm screen, so its result is fed back before the test waits
		// on the server.
		confirm(a);
		assertTrue(ShopServer.waitFor(() -> cart(openid).length() == 1));
		assertEquals("2103", line(openid, "2103").getString("itemid"));

		// The swipe menu is found by its label rather than by an id, and it must exist in the
		// laid-out row.
		View menu = findText(rows(a, 1).get(0), "删除");
		assertNotNull(menu);
		menu.performClick();
		confirm(a);
		assertTrue(ShopServer.waitFor(() -> cart(openid).length() == 0));
		// Once the cart is empty the screen switches to its empty view, which also arrives
		// asynchronously.
		assertTrue(ShopServer.waitFor(() -> a.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE));
	}

	@Test
	public void editModeMovesTickedLinesToCollections() throws Exception {
		String openid = ShopServer.login("");
		add(openid, "2101", "2104");
		BaseFragement a = openCart();
		// Unticking row 1 (2104) leaves 2101 as the only ticked line, so the move must take 2101
		// out of the cart and into the collection while 2104 stays.
		rows(a, 2).get(1).findViewById(R.id.ll_item_cb).performClick();
		a.findViewById(R.id.tv_edit).performClick();
		a.findViewById(R.id.bt_movetocollection).performClick();
		confirm(a);
		assertTrue(ShopServer.waitFor(() -> cart(openid).length() == 1));
		assertNotNull(line(openid, "2104"));
		// The collection is read from the server directly, as a bare JSON array.
		JSONArray col = new JSONArray(ShopServer.get("api/getMeloveItemListHttpPostUrl?openid=" + openid));
		assertEquals(1, col.length());
		assertEquals("2101", col.getJSONObject(0).getString("itemid"));
	}

	@Test
	public void submitOrderOpensOrderWithTickedLinesOnly() throws Exception {
		String openid = ShopServer.login("");
		add(openid, "2101", "2103");
		BaseFragement a = openCart();
		// Unticks row 1 (2103) so only 2101 should reach the order.
		rows(a, 2).get(1).findViewById(R.id.ll_item_cb).performClick();
		// Clears earlier starts so the next started activity is the one the submit opens.
		shadowOf(a).clearNextStartedActivities();
		a.findViewById(R.id.bt_submitorder).performClick();
		// A one-slot array lets the lambda keep the intent it polled, since getNextStartedActivity
		// consumes it.
		Intent[] next = new Intent[1];
		assertTrue(ShopServer.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
		assertEquals(SubmitOrderActvity.class.getName(), next[0].getComponent().getClassName());
		// The order screen gets type 1 and a serializable OrderGoodsListEntity holding the ticked
		// lines only.
		assertEquals(1, next[0].getIntExtra("type", 0));
		OrderGoodsListEntity order = (OrderGoodsListEntity) next[0].getSerializableExtra("orderGoodsList");
		assertEquals(1, order.getOrderItemList().size());
		assertEquals("2101", order.getOrderItemList().get(0).getItemid());
		assertEquals("0", line(openid, "2103").getString("status")); // saved before opening

		a.findViewById(R.id.cb_checkAll).performClick(); // all ticked
		a.findViewById(R.id.cb_checkAll).performClick(); // none ticked
		a.findViewById(R.id.bt_submitorder).performClick();
		// With nothing ticked, submit shows a toast and starts no activity; this check runs with
		// no wait.
		assertEquals("请选择要购买的商品哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void myCollectionsListsGoodsAndOpensDetail() throws Exception {
		String openid = ShopServer.login("");
		BaseFragement base = Robolectric.buildActivity(BaseFragement.class).setup().get();
		// The main activity opens without the cart tab; the me tab is opened and the looper idled
		// so its fragment and the collection entry exist.
		base.findViewById(R.id.ll_me).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(base).clearNextStartedActivities();
		base.findViewById(R.id.tv_collection).performClick();
		// Starts are recorded, not run, so the test builds the collections screen itself from the
		// captured intent, twice: first to see it empty, then filled.
		Intent start = shadowOf(base).getNextStartedActivity();
		assertEquals(MyCollectionsActivity.class.getName(), start.getComponent().getClassName());

		Activity empty = Robolectric.buildActivity(MyCollectionsActivity.class, start).setup().get();
		assertTrue(ShopServer.waitFor(() -> empty.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE));
		assertEquals("您还没有收藏任何宝贝哦，快去寻宝吧", text(empty, R.id.tv_empty));

		// Adds two collected goods on the server between the two builds; the second screen must
		// load them fresh.
		ShopServer.get("api/getAddCollection?openid=" + openid + "&itemids=2102,2201");
		Activity mine = Robolectric.buildActivity(MyCollectionsActivity.class, start).setup().get();
		ListView lv = mine.findViewById(R.id.lv_mycollection);
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2));
		assertEquals(View.GONE, mine.findViewById(R.id.ll_empty).getVisibility());
		// getView builds row 0 on demand, and its logo loads asynchronously.
		ImageView logo = lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_item_logo);
		assertTrue(ShopServer.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 64)); // the server's image, not the placeholder
		// Clicking position 1 must open the detail for the second collected id, 2201, passed as
		// the string extra "id".
		lv.performItemClick(null, 1, 1);
		Intent detail = shadowOf(mine).getNextStartedActivity();
		assertEquals(DetailActvity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2201", detail.getStringExtra("id"));
	}

	// ---- rules ----

	@Test
	public void totalAddsTickedLinesOnly() throws Exception {
		String openid = ShopServer.login("");
		// Adding 2107 three times gives one line at count 3, so the cart holds two rows: 2107 x 3,
		// then 2105.
		add(openid, "2107", "2107", "2107", "2105");
		BaseFragement a = openCart();
		rows(a, 2);
		CheckBox all = a.findViewById(R.id.cb_checkAll);
		assertEquals("98.20", text(a, R.id.tv_paymoney)); // 3 x 19.90 + 38.50, exact
		assertTrue(all.isChecked());
		// Unticking row 1 (2105) drops 38.50, so 98.20 - 38.50 = 59.70, and the all box clears
		// once any line is unticked.
		rows(a, 2).get(1).findViewById(R.id.ll_item_cb).performClick();
		assertEquals("59.70", text(a, R.id.tv_paymoney));
		assertFalse(all.isChecked());
		a.findViewById(R.id.tv_checkall).performClick(); // the label ticks all
		assertEquals("98.20", text(a, R.id.tv_paymoney));
		assertTrue(all.isChecked());
		// Ticking all also ticks each row's own box, not just the total.
		assertTrue(((CheckBox) rows(a, 2).get(1).findViewById(R.id.item_cb)).isChecked());
		all.performClick(); // the box unticks all
		assertEquals("0.00", text(a, R.id.tv_paymoney));
		assertFalse(((CheckBox) rows(a, 2).get(0).findViewById(R.id.item_cb)).isChecked());
		rows(a, 2).get(0).findViewById(R.id.ib_add).performClick(); // unticked count changes add nothing
		assertEquals("0.00", text(a, R.id.tv_paymoney));
	}

	@Test
	public void countNeverDropsBelowOne() throws Exception {
		String openid = ShopServer.login("");
		// Two adds of 2104 give one line at count 2, priced 32.00 each.
		add(openid, "2104", "2104");
		BaseFragement a = openCart();
		View row = rows(a, 1).get(0);
		// The first minus goes from 2 to 1 (32.00); the second is held at 1, leaving count and
		// total unchanged.
		row.findViewById(R.id.ib_minus).performClick();
		assertEquals("1", text(row, R.id.tv_num));
		assertEquals("32.00", text(a, R.id.tv_paymoney));
		row.findViewById(R.id.ib_minus).performClick();
		assertEquals("1", text(row, R.id.tv_num));
		assertEquals("32.00", text(a, R.id.tv_paymoney));
		row.findViewById(R.id.ib_add).performClick();
		assertEquals("2", text(row, R.id.tv_num));
		assertEquals("64.00", text(a, R.id.tv_paymoney));
	}

	@Test
	public void swipeDeleteDropsItsOwnLineAfterAReload() throws Exception {
		String openid = ShopServer.login("");
		add(openid, "2101", "2102", "2103");
		// Keeps the controller so the activity can be paused and resumed to start a reload.
		ActivityController<BaseFragement> c = cartScreen();
		BaseFragement a = c.get();
		// Captures the swipe menu of the third row (2103) before the list changes.
		View menu = findText(rows(a, 3).get(2), "删除");
		ShopServer.get("api/getDelShoppingCart?openid=" + openid + "&itemids=2101"); // bought meanwhile
		c.pause().resume(); // back on the tab, the reload is on its way
		// The click lands before the reload, and the confirm comes after the list has shrunk to
		// two rows. The delete must therefore act on the line the menu belonged to, not on a
		// position.
		menu.performClick();
		ListView lv = a.findViewById(R.id.lv_goodscart);
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter().getCount() == 2)); // it lands before the confirm
		confirm(a);
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter().getCount() == 1));
		// Only 2102 may remain: 2101 was removed on the server and 2103 by the swipe.
		assertEquals("手撕牛肉干", text(rows(a, 1).get(0), R.id.tv_goodsname));
		assertEquals("2102", cart(openid).getJSONObject(0).getString("itemid"));
	}

	@Test
	public void leavingTheScreenSavesEveryLineWithCountAndTick() throws Exception {
		String openid = ShopServer.login("");
		add(openid, "2101", "2102", "2103");
		ActivityController<BaseFragement> c = cartScreen();
		BaseFragement a = c.get();
		// Row 0 (2101) goes to 3 and stays ticked, row 1 (2102) is unticked at 1, and row 2 (2103)
		// is unticked, then raised to 2.
		List<View> rows = rows(a, 3);
		rows.get(0).findViewById(R.id.ib_add).performClick();
		rows.get(0).findViewById(R.id.ib_add).performClick();
		rows.get(1).findViewById(R.id.ll_item_cb).performClick();
		rows.get(2).findViewById(R.id.ll_item_cb).performClick();
		rows.get(2).findViewById(R.id.ib_add).performClick();
		// Pausing alone must push every line, ticked or not, to the server with its count and a
		// status of "1" when ticked or "0" when unticked.
		c.pause();
		assertTrue(ShopServer.waitFor(() -> "3".equals(line(openid, "2101").getString("count"))));
		assertEquals("1", line(openid, "2101").getString("status"));
		assertEquals("1", line(openid, "2102").getString("count"));
		assertEquals("0", line(openid, "2102").getString("status"));
		assertEquals("2", line(openid, "2103").getString("count")); // unticked lines keep their counts
		assertEquals("0", line(openid, "2103").getString("status"));
	}

	// ---- helpers ----

	private static void add(String openid, String... itemids) throws Exception {
		// Sends one request per id; repeated ids raise the same line's count instead of adding
		// lines.
		for (String id : itemids) {
			ShopServer.get("api/getAddShoppingCart?openid=" + openid + "&itemids=" + id);
		}
	}

	private static JSONArray cart(String openid) throws Exception {
		// The server's cart comes back as an object whose "cartlist" array holds one object per
		// line.
		return new JSONObject(ShopServer.get("api/getShoppingCart?openid=" + openid)).getJSONArray("cartlist");
	}

	/**
	 * Returns the first line with this item id, or null when the cart has none.
	 */
	private static JSONObject line(String openid, String itemid) throws Exception {
		JSONArray list = cart(openid);
		for (int i = 0; i < list.length(); i++) {
			if (itemid.equals(list.getJSONObject(i).getString("itemid"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static BaseFragement openCart() throws Exception {
		return cartScreen().get();
	}

	private static ActivityController<BaseFragement> cartScreen() {
		// Builds and sets up the main activity, then clicks the cart tab; returning the controller
		// lets tests drive pause and resume.
		ActivityController<BaseFragement> c = Robolectric.buildActivity(BaseFragement.class).setup();
		c.get().findViewById(R.id.ll_shoppingcart).performClick();
		return c;
	}

	/** The cart's rows once the list holds n lines. */
	private static List<View> rows(Activity a, int n) throws Exception {
		shadowOf(Looper.getMainLooper()).idle(); // the tab's fragment is added on the looper
		ListView lv = a.findViewById(R.id.lv_goodscart);
		// Waits for a loaded adapter of exactly n lines, then idles 100 ms more so the list lays
		// out its children.
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == n));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			rows.add(lv.getChildAt(i));
		}
		// Only laid-out children are collected, so this count holds only if every row fits on
		// screen.
		assertEquals(n, rows.size());
		return rows;
	}

	private static void confirm(BaseFragement a) {
		// Must follow the click that asked for confirmation: it takes the next activity started
		// for result, runs AlertActivity from that intent, clicks confirm, and delivers the
		// alert's result code and intent back to the cart activity.
		Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AlertActivity.class.getName(), ask.getComponent().getClassName());
		Activity alert = Robolectric.buildActivity(AlertActivity.class, ask).setup().get();
		alert.findViewById(R.id.ll_confirm).performClick();
		assertTrue(alert.isFinishing());
		shadowOf(a).receiveResult(ask, shadowOf(alert).getResultCode(), shadowOf(alert).getResultIntent());
	}

	private static View find(ListView lv, int id) {
		// Idles the main looper 50 ms so newly loaded rows are laid out, then returns the first
		// visible row's view with this id, or null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		for (int i = 0; i < lv.getChildCount(); i++) {
			View v = lv.getChildAt(i).findViewById(id);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	private static View findText(View v, String text) {
		// Searches depth first; contentEquals compares the label as any CharSequence, so styled
		// text matches too.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
