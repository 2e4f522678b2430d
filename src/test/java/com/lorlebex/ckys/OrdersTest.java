/*
 * Robolectric tests that drive the app's order screens against a local ShopServer: status tabs,
 * paging, search, row buttons, the web detail page with its JavaScript bridge, logistics, and
 * which buttons each order state shows. Each test builds its data through the server's HTTP API
 * (api, freshUser, buy) and then opens OrderActivity or the detail activity. It reads the tab
 * fragments by their "page:" tag and the list adapter inside XListView's header wrapper. The
 * "appopenid" preference decides whose orders the app fetches, so open and detail save it before
 * building an activity. confirm has to follow the click that started AlertActivity, because it
 * takes the next started intent.
 */
package com.lorlebex.ckys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlebex.ckys.activity.AlertActivity;
import com.lorlebex.ckys.activity.BaseFragement;
import com.lorlebex.ckys.activity.LogisticDetailActvity;
import com.lorlebex.ckys.activity.OrderActivity;
import com.lorlebex.ckys.activity.OrderDetailWebViewActvity;
import com.lorlebex.ckys.activity.OrderListFragment;
import com.lorlebex.ckys.activity.PayActivity;
import com.lorlebex.ckys.activity.SelectAddressActivity;
import com.lorlebex.ckys.activity.SubmitCommentActivity;
import com.lorlebex.ckys.adapter.MyOrderListAdapter;
import com.lorlebex.ckys.adapter.MyOrderSheetListAdapter;
import com.lorlebex.ckys.entity.MyOrderListEntity;
import com.lorlebex.ckys.entity.OrderEntity;
import com.lorlebex.ckys.entity.OrderSheetEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.view.XListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** My orders: orders by status, search, order actions, order detail and logistics. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	/**
	 * openid of the seeded user whose fixed orders the tests look up by id, such as 1002, 1004 and
	 * 1010.
	 */
	private static final String SEED = "tk_seed_13800000001";

	/**
	 * Runs once for the class; every test talks to this server, both through api here and through
	 * the app's own requests.
	 */
	@BeforeClass
	public static void server() throws Exception {
		ShopServer.ensureRunning();
	}

	// ---- jobs ----

	@Test
	public void meTabEntryOpensOrdersAtItsTab() throws Exception {
		// The openid is saved before the home activity is built so that the Me page works for the
		// seeded user.
		save("appopenid", SEED);
		BaseFragement home = Robolectric.buildActivity(BaseFragement.class).setup().get();
		home.findViewById(R.id.ll_me).performClick();
		// tv_waitreceive is looked up only after waitFor sees it, since it may not exist right
		// after the Me tab is clicked.
		ShopServer.waitFor(() -> home.findViewById(R.id.tv_waitreceive) != null);
		home.findViewById(R.id.tv_waitreceive).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
		// Index 1 is the second tab, which the label loop below shows is 待收货 in the order 待付款,
		// 待收货, 待评价, 退货, 全部.
		assertEquals(1, next.getIntExtra("index", -1));

		OrderActivity a = Robolectric.buildActivity(OrderActivity.class, next).setup().get();
		for (String t : new String[] { "待付款", "待收货", "待评价", "退货", "全部" }) {
			assertTrue(t, findText(a.findViewById(R.id.magic_indicator), t) != null);
		}
		OrderListFragment f = tab(a, 1);
		assertTrue(ShopServer.waitFor(() -> rows(f).getCount() > 0));
		ArrayList<String> ids = ids(f);
		assertTrue(ids.toString(), ids.contains("1002"));
		// The 待收货 tab covers two server states, so every row must be either 已付款 or 已发货.
		for (int i = 0; i < rows(f).getCount(); i++) {
			String st = rows(f).getItem(i).getOrderstatus();
			assertTrue(st, st.equals("已付款") || st.equals("已发货"));
		}
	}

	/**
	 * A fresh user shows the empty view. Eleven new orders then fill one page of 10 plus one more
	 * row, which the list footer loads, and the second footer click marks the end.
	 */
	@Test
	public void pagingNoDataAndPullToRefresh() throws Exception {
		String[] user = freshUser();
		OrderActivity a = open(0, user[0]);
		OrderListFragment f = tab(a, 0);
		TextView nodata = f.getView().findViewById(R.id.tv_nodata);
		assertTrue("no data", ShopServer.waitFor(() -> nodata.getVisibility() == View.VISIBLE));

		String last = null;
		// Eleven is one more than the page size of 10, so the second page holds exactly one order.
		for (int i = 0; i < 11; i++) {
			last = buy(user, "2101");
		}
		// The orders are created after the list has loaded, so a pull-to-refresh is what brings
		// them in.
		pull(xlv(f));
		assertTrue(ShopServer.waitFor(() -> rows(f).getCount() == 10));
		assertEquals(View.GONE, nodata.getVisibility());
		// The order bought last must be row 0, so the list is sorted newest first.
		assertEquals("newest first", last, rows(f).getItem(0).getId());

		xlv(f).findViewById(R.id.xlistview_footer_content).performClick();
		assertTrue(ShopServer.waitFor(() -> rows(f).getCount() == 11));
		// This footer click finds nothing more, so the eleventh row is flagged as the last one and
		// shows tv_islastdata.
		xlv(f).findViewById(R.id.xlistview_footer_content).performClick();
		assertTrue("end of list", ShopServer.waitFor(() -> rows(f).getItem(10).islastData()));
		// Eleven distinct ids among the 11 rows shows that the second page repeated nothing from
		// the first.
		assertEquals(11, new java.util.HashSet<>(ids(f)).size());
		View end = rowView(f, 10).findViewById(R.id.tv_islastdata);
		assertEquals(View.VISIBLE, end.getVisibility());
	}

	/**
	 * The search keyword carries across tabs. 1001 shows in 全部 and 待付款, 待收货 shows its empty view,
	 * and an order number works with the keyboard search action. Emptying the box alone reloads
	 * the full lists.
	 */
	@Test
	public void searchListsMatchingOrdersInEachTabAndClearingListsAll() throws Exception {
		OrderActivity a = open(4, SEED);
		OrderListFragment all = tab(a, 4);
		assertTrue(ShopServer.waitFor(() -> rows(all).getCount() == 10));
		EditText box = a.findViewById(R.id.et_search);

		box.setText("牛肉干");
		a.findViewById(R.id.ll_search).performClick();
		assertTrue(ShopServer.waitFor(() -> ids(all).equals(Arrays.asList("1001"))));
		findText(a.findViewById(R.id.magic_indicator), "待付款").performClick();
		// tab(a, 0) and its view can still be null just after the click, so the lambda checks both
		// before reading ids.
		assertTrue("待付款 tab", ShopServer.waitFor(() -> tab(a, 0) != null && tab(a, 0).getView() != null
				&& ids(tab(a, 0)).equals(Arrays.asList("1001"))));
		findText(a.findViewById(R.id.magic_indicator), "待收货").performClick();
		assertTrue("待收货 tab", ShopServer.waitFor(() -> tab(a, 1) != null && tab(a, 1).getView() != null
				&& tab(a, 1).getView().findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE));

		box.setText("CK202405181002");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(ShopServer.waitFor(() -> ids(tab(a, 1)).equals(Arrays.asList("1002"))));

		// There is no search click here, so clearing the text must trigger the reload of both the
		// 待收货 tab and the 全部 tab.
		box.setText("");
		assertTrue(ShopServer.waitFor(() -> rows(tab(a, 1)).getCount() >= 2 && rows(all).getCount() == 10));
	}

	/**
	 * On a 待付款 row, operation2 starts PayActivity with the order id and amount. operation1 cancels
	 * the order once the alert is confirmed.
	 */
	@Test
	public void cancelFromTheListAfterConfirmationAndPay() throws Exception {
		String[] user = freshUser();
		String oid = buy(user, "2102");
		OrderActivity a = open(0, user[0]);
		OrderListFragment f = tab(a, 0);
		assertTrue(ShopServer.waitFor(() -> ids(f).equals(Arrays.asList(oid))));

		View row = rowView(f, 0);
		row.findViewById(R.id.tv_operation2).performClick();
		// getNextStartedActivity takes the PayActivity intent off the queue, so confirm later sees
		// only the alert.
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(oid, pay.getStringExtra("oid"));
		assertEquals(rows(f).getItem(0).getOrdermoney(), pay.getStringExtra("ordermoney"));

		row.findViewById(R.id.tv_operation1).performClick();
		confirm(a);
		TextView nodata = f.getView().findViewById(R.id.tv_nodata);
		// The user's only order leaves the 待付款 tab, so the reloaded list falls back to tv_nodata.
		assertTrue("list reloads", ShopServer.waitFor(() -> nodata.getVisibility() == View.VISIBLE));
		assertEquals("该订单已取消", ShadowToast.getTextOfLatestToast());
		assertEquals("已取消", status(user[0], oid));
	}

	/**
	 * Confirming receipt of seeded order 1003 moves it to 已收货 and out of the 待收货 tab. Deleting
	 * 1010, found in 全部 by its number, removes it from the server listing altogether.
	 */
	@Test
	public void confirmReceiptAndDeleteMoveSeededOrders() throws Exception {
		OrderActivity a = open(1, SEED);
		OrderListFragment f = tab(a, 1);
		assertTrue(ShopServer.waitFor(() -> ids(f).contains("1003")));
		// The row is located by id, not by a fixed position.
		View row = rowView(f, ids(f).indexOf("1003"));
		assertEquals("确认收货", ((TextView) row.findViewById(R.id.tv_operation2)).getText().toString());
		row.findViewById(R.id.tv_operation2).performClick();
		confirm(a);
		assertTrue("list reloads", ShopServer.waitFor(() -> !ids(f).contains("1003")));
		assertEquals("已收货", status(SEED, "1003"));

		OrderActivity b = open(4, SEED);
		OrderListFragment all = tab(b, 4);
		((EditText) b.findViewById(R.id.et_search)).setText("CK202404051010");
		b.findViewById(R.id.ll_search).performClick();
		assertTrue(ShopServer.waitFor(() -> ids(all).equals(Arrays.asList("1010"))));
		rowView(all, 0).findViewById(R.id.tv_operation1).performClick();
		confirm(b);
		assertTrue(ShopServer.waitFor(() -> all.getView().findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE));
		assertEquals("该订单已删除", ShadowToast.getTextOfLatestToast());
		// status returns null because the deleted order is no longer in the user's order listing.
		assertEquals(null, status(SEED, "1010"));
	}

	/**
	 * Checks where the other row buttons lead: logistics and the detail page for 1004, customer
	 * service for 1005, and buy-again for 1007.
	 */
	@Test
	public void otherListButtonsOpenTheirScreens() throws Exception {
		OrderActivity a = open(2, SEED);
		// The lambdas read these fragments directly, so tabs 2, 3 and 4 must all exist once
		// open(2, ...) returns.
		OrderListFragment rated = tab(a, 2), returns = tab(a, 3), all = tab(a, 4);
		assertTrue(ShopServer.waitFor(() -> ids(rated).contains("1004") && ids(returns).contains("1005")));

		rowView(rated, ids(rated).indexOf("1004")).findViewById(R.id.tv_operation1).performClick();
		Intent logistics = shadowOf(a).getNextStartedActivity();
		assertEquals(LogisticDetailActvity.class.getName(), logistics.getComponent().getClassName());
		assertEquals("1004", logistics.getStringExtra("oid"));
		// 1004 has two lines, so "去评价" opens the detail to pick one
		rowView(rated, ids(rated).indexOf("1004")).findViewById(R.id.tv_operation2).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailWebViewActvity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1004", ((OrderEntity) detail.getSerializableExtra("data")).getId());

		// The log is cleared so that only lines written by this click count toward the SobotApi
		// check.
		ShadowLog.clear();
		rowView(returns, ids(returns).indexOf("1005")).findViewById(R.id.tv_operation1).performClick();
		assertFalse("contact service", ShadowLog.getLogsForTag("SobotApi").isEmpty());

		((EditText) a.findViewById(R.id.et_search)).setText("CK202404201007");
		a.findViewById(R.id.ll_search).performClick();
		assertTrue(ShopServer.waitFor(() -> ids(all).equals(Arrays.asList("1007"))));
		rowView(all, 0).findViewById(R.id.tv_operation2).performClick();
		// Buy-again goes to the home activity with gotoFragmentMain set and finishes the orders
		// screen.
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(BaseFragement.class.getName(), again.getComponent().getClassName());
		assertTrue(again.getBooleanExtra("gotoFragmentMain", false));
		assertTrue(a.isFinishing());
	}

	/**
	 * A row click opens the detail activity, whose WebView loads order_detail.html for that order.
	 * Its native pay and cancel buttons behave like the list row's buttons.
	 */
	@Test
	public void rowOpensDetailWhoseButtonsActAsTheListDoes() throws Exception {
		String[] user = freshUser();
		String oid = buy(user, "2103");
		OrderActivity a = open(0, user[0]);
		OrderListFragment f = tab(a, 0);
		assertTrue(ShopServer.waitFor(() -> ids(f).equals(Arrays.asList(oid))));
		rowView(f, 0).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(OrderDetailWebViewActvity.class.getName(), next.getComponent().getClassName());

		OrderDetailWebViewActvity d = Robolectric.buildActivity(OrderDetailWebViewActvity.class, next).setup().get();
		WebView web = d.findViewById(R.id.webView);
		assertEquals(ShopServer.URL + "html/order_detail.html?orderid=" + oid, shadowOf(web).getLastLoadedUrl());
		// The server-rendered detail page must contain the order number that the list row holds.
		assertTrue(ShopServer.get("html/order_detail.html?orderid=" + oid).contains(rows(f).getItem(0).getNo()));
		assertEquals("取消订单", text(d, R.id.tv_operation1));
		assertEquals("去付款", text(d, R.id.tv_operation2));
		// Opening a second detail activity for a new order must not change the order that d acts
		// on, which the pay and cancel asserts below check.
		detail(user[0], buy(user, "2101")); // a second detail opened on top keeps its own order

		d.findViewById(R.id.tv_operation2).performClick();
		Intent pay = shadowOf(d).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(oid, pay.getStringExtra("oid"));
		d.findViewById(R.id.tv_operation1).performClick();
		confirm(d);
		View bar = d.findViewById(R.id.ll_operation);
		// After the cancel, the order is 已取消, which shows no buttons, so the whole action bar goes
		// away.
		assertTrue(ShopServer.waitFor(() -> bar.getVisibility() == View.GONE));
		assertEquals("已取消", status(user[0], oid));
	}

	/**
	 * Calls the page's "app" JavaScript interface directly. Type "1" changes the delivery address,
	 * "2" opens the comment screen for one item, and "3" opens all orders.
	 */
	@Test
	public void pageBridgeChangesAddressOpensCommentAndAllOrders() throws Exception {
		String[] user = freshUser();
		String oid = buy(user, "2101");
		// A second address is added, so the address picker lists exactly two entries.
		api("getAddress", "openid", user[0], "name", "赵六", "mobile", "13700000006", "area", "北京市 北京市 东城区",
				"address", "王府井1号");
		OrderDetailWebViewActvity d = detail(user[0], oid);
		Object bridge = shadowOf((WebView) d.findViewById(R.id.webView)).getJavascriptInterface("app");
		// The bridge is reached by reflection, and setAccessible lets the call work even if the
		// bridge class is not public.
		java.lang.reflect.Method op = bridge.getClass().getMethod("operateOrder", String.class, String.class, String.class);
		op.setAccessible(true);

		op.invoke(bridge, "1", oid, "");
		// Idling the main looper runs whatever the bridge queued on the main thread before the
		// started intent is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent pick = shadowOf(d).getNextStartedActivity();
		assertEquals(SelectAddressActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(oid, pick.getStringExtra("oid"));
		assertTrue(pick.getBooleanExtra("modaddress", false) && pick.getBooleanExtra("operation", false));
		SelectAddressActivity s = Robolectric.buildActivity(SelectAddressActivity.class, pick).setup().get();
		ListView lv = s.findViewById(R.id.lv_myaddress);
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter().getCount() == 2));
		// The two addresses have no fixed order, so the row holding 赵六 is found by its text.
		int pos = findText(lv.getAdapter().getView(0, null, lv), "赵六") != null ? 0 : 1;
		lv.getAdapter().getView(pos, null, lv).findViewById(R.id.ll_item).performClick();
		assertTrue(ShopServer.waitFor(s::isFinishing));
		// Robolectric does not deliver activity results by itself, so the picker's result is
		// passed to the detail activity by hand.
		shadowOf(d).receiveResult(pick, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		// Exactly one reload shows that the address result refreshes the page once.
		assertEquals(1, shadowOf((WebView) d.findViewById(R.id.webView)).getReloadInvocations());
		assertTrue(ShopServer.get("html/order_detail.html?orderid=" + oid).contains("王府井1号"));

		op.invoke(bridge, "2", oid, "2101");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent comment = shadowOf(d).getNextStartedActivity();
		assertEquals(SubmitCommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("2101", comment.getStringExtra("itemid"));
		assertEquals(oid, comment.getStringExtra("oid"));

		op.invoke(bridge, "3", oid, "");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent orders = shadowOf(d).getNextStartedActivity();
		assertEquals(OrderActivity.class.getName(), orders.getComponent().getClassName());
		assertEquals(4, orders.getIntExtra("index", -1));
		assertTrue(d.isFinishing());
	}

	/**
	 * The logistics page for seeded order 1004 must be loaded without cache and show the carrier
	 * and tracking number.
	 */
	@Test
	public void logisticsFromTheDetailShowsCarrierAndNumber() throws Exception {
		OrderDetailWebViewActvity d = detail(SEED, "1004");
		d.findViewById(R.id.tv_operation1).performClick();
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(LogisticDetailActvity.class.getName(), next.getComponent().getClassName());
		Activity l = Robolectric.buildActivity(LogisticDetailActvity.class, next).setup().get();
		String url = shadowOf((WebView) l.findViewById(R.id.webView)).getLastLoadedUrl();
		assertEquals(ShopServer.URL + "html/logistics.html?orderid=1004", url);
		assertEquals("fresh, not cached", WebSettings.LOAD_NO_CACHE, ((WebView) l.findViewById(R.id.webView)).getSettings().getCacheMode());
		// The base URL is stripped because ShopServer.get takes a path relative to it.
		String page = ShopServer.get(url.substring(ShopServer.URL.length()));
		assertTrue(page, page.contains("中通快递") && page.contains("ZT7788990011"));
	}

	// ---- rules ----

	@Test
	public void buttonsEachStateShowsInListAndDetail() throws Exception {
		// state, list buttons, detail buttons ("" = hidden)
		String[][] rules = {
				{ "待付款", "取消订单", "去付款", "取消订单", "去付款" },
				{ "已付款", "", "", "", "" },
				{ "已发货", "查看物流", "确认收货", "查看物流", "确认收货" },
				{ "已收货", "查看物流", "去评价", "查看物流", "联系客服" },
				{ "正在退货", "联系客服", "", "联系客服", "" },
				{ "退货成功", "", "", "", "" },
				{ "已完成", "删除订单", "再次购买", "删除订单", "再次购买" },
				{ "已取消", "", "", "", "" } };
		// Each state is rendered twice from the same entity, as a list row and in the detail
		// activity, and the visible button texts are compared with the table. For example, 已收货
		// shows 去评价 in the list but 联系客服 in the detail.
		for (String[] r : rules) {
			// Only the state and the comment flag vary; id, number and an empty item list are
			// fixed.
			OrderEntity o = entity(r[0], "false");
			View row = new MyOrderListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(o)))
					.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
			assertEquals(r[0], r[1], shown(row, R.id.tv_operation1));
			assertEquals(r[0], r[2], shown(row, R.id.tv_operation2));
			// The detail activity gets the entity through the "data" extra alone, with no server
			// lookup of the order.
			Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderDetailWebViewActvity.class).putExtra("data", o);
			Activity d = Robolectric.buildActivity(OrderDetailWebViewActvity.class, i).setup().get();
			assertEquals(r[0], r[3], shown(d.getWindow().getDecorView(), R.id.tv_operation1));
			assertEquals(r[0], r[4], shown(d.getWindow().getDecorView(), R.id.tv_operation2));
		}
		// An order in 已收货 that is already commented must hide the 去评价 button.
		View rated = new MyOrderListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(entity("已收货", "true"))))
				.getView(0, null, new FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("commented", "", shown(rated, R.id.tv_operation2));

		// a recycled row bound to an order in no listed state keeps nothing of the last order
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		for (String st : new String[] { "", "已关闭" }) {
			MyOrderListAdapter two = new MyOrderListAdapter(RuntimeEnvironment.getApplication(),
					new ArrayList<>(Arrays.asList(entity("待付款", "false"), entity(st, "false"))));
			// The row view built for 待付款 is passed back as convertView, so any button left visible
			// from it would show through.
			View row = two.getView(1, two.getView(0, null, parent), parent);
			assertEquals(st, ((TextView) row.findViewById(R.id.tv_orderstatus)).getText().toString());
			// Joining the two texts gives "" only when both buttons are hidden.
			assertEquals(st, "", shown(row, R.id.tv_operation1) + shown(row, R.id.tv_operation2));
		}
		// goods lines listed with a non-zero type show their comment button
		OrderSheetEntity line = new OrderSheetEntity(new JSONObject().put("iscomment", "0").put("status", "已收货"));
		// An uncommented line (iscomment "0") in state 已收货, given type 1, must show both its
		// action bar and its comment button.
		View l = new MyOrderSheetListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(Arrays.asList(line)), 1)
				.getView(0, null, parent);
		assertEquals(View.VISIBLE, l.findViewById(R.id.ll_operation).getVisibility());
		assertEquals(View.VISIBLE, l.findViewById(R.id.ll_comment).getVisibility());
	}

	/**
	 * When the server refuses a move, its message appears as a toast and the row stays.
	 */
	@Test
	public void refusedMoveShowsTheServersReasonAndKeepsTheRow() throws Exception {
		String[] user = freshUser();
		String oid = buy(user, "2105");
		OrderActivity a = open(0, user[0]);
		OrderListFragment f = tab(a, 0);
		assertTrue(ShopServer.waitFor(() -> ids(f).equals(Arrays.asList(oid))));
		// The order is cancelled straight through the API, while the list still shows it as 待付款.
		api("getCancelOrder", "orderid", oid); // cancelled elsewhere meanwhile
		rowView(f, 0).findViewById(R.id.tv_operation1).performClick();
		confirm(a);
		assertTrue(ShopServer.waitFor(() -> "订单状态为已取消，不能取消".equals(ShadowToast.getTextOfLatestToast())));
		// A reload of 待付款 would now drop the order, so the unchanged ids show that the list was
		// not reloaded.
		assertEquals(Arrays.asList(oid), ids(f));
	}

	// ---- helpers ----

	private static JSONObject api(String name, String... kv) throws Exception {
		// Builds a GET path such as "api/getCancelOrder?orderid=1001&" from key-value pairs.
		// Values are UTF-8 URL-encoded, keys are not, and the trailing '&' stays. An odd number of
		// arguments runs past the end of kv. The reply is parsed as one JSON object.
		StringBuilder q = new StringBuilder("api/" + name + "?");
		for (int i = 0; i < kv.length; i += 2) {
			q.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8")).append('&');
		}
		return new JSONObject(ShopServer.get(q.toString()));
	}

	/** A new user with one address: {appopenid, addressid}. */
	private static String[] freshUser() throws Exception {
		// Logs in as a new user, adds one address, then reads back that address's id for use in
		// orders.
		String openid = ShopServer.login("");
		api("getAddress", "openid", openid, "name", "张三", "mobile", "13900000000", "area", "广东省 广州市 天河区",
				"address", "体育西路1号");
		String aid = api("getAddressById", "openid", openid).getString("id");
		return new String[] { openid, aid };
	}

	private static String buy(String[] user, String itemid) throws Exception {
		// Buys one unit of a single item, with itemids and itemid both set to it, and returns the
		// id of the new order.
		return api("getJustBuySubmitOrder", "openid", user[0], "addressid", user[1], "itemids", itemid, "itemid", itemid,
				"buynum", "1").getString("orderid");
	}

	/** The order's state as the server lists it for the user, or null when it is not listed. */
	private static String status(String openid, String oid) throws Exception {
		// Scans the user's listing with status 99 over indexes 1 to 1000 and returns the state of
		// the first row whose id matches.
		JSONArray list = api("getOrderList", "openid", openid, "status", "99", "keywords", "", "startindex", "1",
				"endindex", "1000").getJSONArray("orderlist");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("id").equals(oid)) {
				return list.getJSONObject(i).getString("orderstatus");
			}
		}
		return null;
	}

	private static OrderEntity entity(String state, String iscomment) throws Exception {
		// Minimal order JSON: fixed id "1" and number "CK1", the given state and comment flag, and
		// an empty item list.
		return new OrderEntity(new JSONObject().put("id", "1").put("no", "CK1").put("orderstatus", state)
				.put("iscomment", iscomment).put("itemlist", new JSONArray()));
	}

	private static void save(String key, String value) {
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), key, value);
	}

	private static OrderActivity open(int index, String openid) {
		// The openid is saved before the activity is built, so the screen fetches that user's
		// orders from the start.
		save("appopenid", openid);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("index", index);
		return Robolectric.buildActivity(OrderActivity.class, i).setup().get();
	}

	private static OrderDetailWebViewActvity detail(String openid, String oid) throws Exception {
		save("appopenid", openid);
		// The listing is scanned for the id. When nothing matches, o stays null and the activity
		// receives a null "data" extra.
		JSONObject reply = api("getOrderList", "openid", openid, "status", "99", "startindex", "1", "endindex", "1000");
		OrderEntity o = null;
		for (OrderEntity e : new MyOrderListEntity(reply).getOrderList()) {
			if (e.getId().equals(oid)) {
				o = e;
			}
		}
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderDetailWebViewActvity.class).putExtra("data", o);
		return Robolectric.buildActivity(OrderDetailWebViewActvity.class, i).setup().get();
	}

	/** Confirms the AlertActivity the host just started and hands its result back. */
	private static void confirm(Activity host) {
		// The intent must be the AlertActivity the last click started; any other activity started
		// in between fails this check.
		Intent alert = shadowOf(host).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		Activity dlg = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		dlg.findViewById(R.id.ll_confirm).performClick();
		// Passing the dialog's result code and intent back is what makes the host go ahead with
		// its cancel, receipt or delete.
		shadowOf(host).receiveResult(alert, shadowOf(dlg).getResultCode(), shadowOf(dlg).getResultIntent());
	}

	private static OrderListFragment tab(Activity a, int i) {
		// Each tab's fragment carries the tag "page:" plus its index; the result is null until
		// that fragment has been added.
		return (OrderListFragment) a.getFragmentManager().findFragmentByTag("page:" + i);
	}

	private static XListView xlv(OrderListFragment f) {
		return f.getView().findViewById(R.id.xlv_orders);
	}

	private static MyOrderListAdapter rows(OrderListFragment f) {
		// XListView wraps the list adapter in a HeaderViewListAdapter for its header and footer,
		// so the wrapper is removed to reach MyOrderListAdapter.
		return (MyOrderListAdapter) ((HeaderViewListAdapter) xlv(f).getAdapter()).getWrappedAdapter();
	}

	private static ArrayList<String> ids(OrderListFragment f) {
		ArrayList<String> ids = new ArrayList<>();
		for (int i = 0; i < rows(f).getCount(); i++) {
			ids.add(rows(f).getItem(i).getId());
		}
		return ids;
	}

	private static View rowView(OrderListFragment f, int pos) {
		// A fresh row is built with no convertView, so clicks on it run the adapter's own
		// listeners for that position.
		return rows(f).getView(pos, null, xlv(f));
	}

	/** Drags the list down past its header and lets go. */
	private static void pull(XListView xlv) {
		// Presses at y 10, moves from 60 to 610 in steps of 50 (12 moves), then lifts at 610.
		// Event times rise with y so that the drag reads as one gesture.
		long t = SystemClock.uptimeMillis();
		xlv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 60; y <= 610; y += 50) {
			xlv.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		xlv.onTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 610, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The button's text when it shows, else "". */
	private static String shown(View root, int id) {
		// A button counts as shown only when both the button and its ll_operation bar are visible.
		TextView v = root.findViewById(id);
		View bar = root.findViewById(R.id.ll_operation);
		return v.getVisibility() == View.VISIBLE && bar.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	/**
	 * Depth-first search that returns the first TextView whose whole text equals the given text,
	 * or null.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View hit = findText(((ViewGroup) v).getChildAt(i), text);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}
}
