/*
 * Drives the pay screen, the WeChat pay answer screen, the after-payment screen and the order
 * detail screen under Robolectric against the shop server that ShopServer starts, and checks both
 * the views and what the server recorded. Each job test logs in a fresh user and makes an unpaid
 * order through newOrder, which answers {order id, amount}. openPay then starts PayActivity with
 * those as extras. The app's server answers arrive on the main looper, so waits go through
 * ShopServer.waitFor, which idles that looper between checks. Server state is read back from
 * state/payments and state/orders, filtered by payments and orderStatus.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorlebex.ckys.activity.AlertActivity;
import com.lorlebex.ckys.activity.OrderDetailWebViewActvity;
import com.lorlebex.ckys.activity.PayActivity;
import com.lorlebex.ckys.activity.PayFinalActivity;
import com.lorlebex.ckys.activity.SubmitOrderActvity;
import com.lorlebex.ckys.entity.OrderEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Choosing a way to pay, paying with the three services, leaving payment, and after paying. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	/**
	 * Runs once for the class, so all tests share one server and the orders and payments it keeps;
	 * the job tests each use a new user and order so they don't read one another's records.
	 */
	@BeforeClass
	public static void server() throws Exception {
		ShopServer.ensureRunning();
	}

	// ---- jobs ----

	@Test
	public void payScreenShowsAmountAndTheWaysSwitchedOn() throws Exception {
		String[] order = newOrder(ShopServer.login(""));
		PayActivity pay = openPay(order, false);
		// The amount is shown with a "￥ " prefix, and this test expects the shop server to switch
		// all three ways of paying on.
		assertEquals("￥ " + order[1], text(pay, R.id.tv_ordermoney));
		for (int id : new int[] { R.id.ll_wxpay, R.id.ll_alipay, R.id.ll_unionpay }) {
			assertEquals(View.VISIBLE, pay.findViewById(id).getVisibility());
		}
	}

	@Test
	public void alipayUnpaidStaysAndPaidOpensPayFinal() throws Exception {
		String[] order = newOrder(ShopServer.login(""));
		PayActivity pay = openPay(order, false);
		pay.findViewById(R.id.ll_alipay).performClick();
		// Clicking the row first asks the server for an order string, which records a payment,
		// then the Alipay PayTask answers 6001 and the app toasts; waitFor pumps the looper until
		// that toast appears.
		assertTrue(ShopServer.waitFor(() -> "支付未成功".equals(ShadowToast.getTextOfLatestToast())));
		JSONObject rec = payments(order[0]).getJSONObject(0);
		assertEquals("alipay", rec.getString("method"));
		assertEquals(order[1], rec.getString("amount"));
		// The stand-in was handed the server's order string, which carries the order's number and amount.
		String handed = ShadowLog.getLogsForTag("PayTask").get(0).msg;
		assertTrue(handed, handed.contains(rec.getString("no")) && handed.contains(order[1]));
		assertFalse(pay.isFinishing());
		assertNull(shadowOf(pay).getNextStartedActivity());
		// A recorded payment attempt alone leaves the order in its unpaid status.
		assertEquals("待付款", orderStatus(order[0]));

		// Paid: the SDK's answer reaches the pay screen's handler as the pay thread hands it on.
		Field flag = PayActivity.class.getDeclaredField("SDK_PAY_FLAG"), handler = PayActivity.class.getDeclaredField("mHandler");
		flag.setAccessible(true);
		handler.setAccessible(true);
		Message paid = new Message();
		paid.what = flag.getInt(null);
		// Unlike the 6001 that PayTask gave above, resultStatus 9000 is what the handler takes as
		// paid.
		paid.obj = result("9000");
		((Handler) handler.get(pay)).sendMessage(paid);
		// The message is only handled when the main looper runs, so nextStarted pumps it until the
		// start shows up.
		Intent fin = nextStarted(pay);
		assertEquals(PayFinalActivity.class.getName(), fin.getComponent().getClassName());
		assertTrue(pay.isFinishing());
		// Building PayFinalActivity from the very intent checks how its extras are shown:
		// paymethod "alipay" becomes the Alipay label, and the amount is shown as is.
		PayFinalActivity done = Robolectric.buildActivity(PayFinalActivity.class, fin).setup().get();
		assertEquals("支付宝支付", text(done, R.id.tv_paymethod));
		assertEquals(order[1], text(done, R.id.tv_paymoney));
	}

	@Test
	public void unionPayUnpaidStaysAndPaidOpensPayFinal() throws Exception {
		String[] order = newOrder(ShopServer.login(""));
		PayActivity pay = openPay(order, false);
		// First attempt with pay_result "cancel": the dialog's negative button only closes it,
		// with no navigation and no change to the order.
		AlertDialog shown = unionPay(pay, "cancel");
		assertEquals("unionpay", payments(order[0]).getJSONObject(0).getString("method"));
		assertEquals("用户取消了支付", shadowOf(shown).getMessage().toString());
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(shadowOf(pay).getNextStartedActivity());
		assertFalse(pay.isFinishing());
		assertEquals("待付款", orderStatus(order[0]));

		// Second attempt with "success": the same negative button now opens PayFinalActivity with
		// the method and amount as extras.
		unionPay(pay, "success").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent fin = nextStarted(pay);
		assertEquals(PayFinalActivity.class.getName(), fin.getComponent().getClassName());
		assertEquals("unionpay", fin.getStringExtra("paymethod"));
		assertEquals(order[1], fin.getStringExtra("ordermoney"));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void wechatPayGoesToWeChatAndItsAnswerDecides() throws Exception {
		String openid = ShopServer.login("");
		String[] order = newOrder(openid);
		PayActivity pay = openPay(order, false);
		pay.findViewById(R.id.ll_wxpay).performClick();
		// The payment request is asynchronous, so this polls until exactly one record exists for
		// the order.
		assertTrue(ShopServer.waitFor(() -> payments(order[0]).length() == 1));
		JSONObject rec = payments(order[0]).getJSONObject(0);
		assertEquals("wxpay", rec.getString("method"));
		assertEquals(openid, rec.getString("openid"));
		// The answer reached the WeChat request: its order and amount are kept for the callback.
		assertTrue(ShopServer.waitFor(() -> order[0].equals(pref("oid"))));
		assertEquals(order[1], pref("ordermoney"));
		// The real WeChat SDK got the pay request (type 5); with no WeChat app here nothing answers.
		assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.equals("sendReq, req type = 5")));
		assertFalse(pay.isFinishing());

		// The answer screen is built with an empty intent and onResp is called directly, as WeChat
		// would after paying; a user cancel only toasts.
		WXPayEntryActivity cancelled = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
		cancelled.onResp(payResp(BaseResp.ErrCode.ERR_USER_CANCEL));
		assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(cancelled).getNextStartedActivity());
		assertFalse(pay.isFinishing());
		assertEquals("待付款", orderStatus(order[0]));

		WXPayEntryActivity paid = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).setup().get();
		paid.onResp(payResp(BaseResp.ErrCode.ERR_OK));
		// On ERR_OK it is the answer screen, not the pay screen, that starts PayFinalActivity, and
		// the pay screen is finished as well.
		Intent fin = shadowOf(paid).getNextStartedActivity();
		assertEquals(PayFinalActivity.class.getName(), fin.getComponent().getClassName());
		assertEquals("wxpay", fin.getStringExtra("paymethod"));
		assertEquals(order[0], fin.getStringExtra("oid"));
		assertEquals(order[1], fin.getStringExtra("ordermoney"));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void backAsksAndConfirmingLeavesPayment() throws Exception {
		String[] order = newOrder(ShopServer.login(""));
		// The submit screen is started first because, with ifGoodsCartPay true, confirming the
		// leave is expected to finish it too.
		SubmitOrderActvity submit = Robolectric.buildActivity(SubmitOrderActvity.class).setup().get();
		PayActivity pay = openPay(order, true);
		// A full back press, down then up, opens AlertActivity for a result instead of finishing.
		pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(pay.isFinishing());
		ShadowActivity.IntentForResult ask = shadowOf(pay).getNextStartedActivityForResult();
		assertEquals(AlertActivity.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals("支付尚未完成，确认放弃支付吗？", ask.intent.getStringExtra("alertMessage"));

		// Cancelling keeps the user on the pay screen.
		shadowOf(pay).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
		assertFalse(pay.isFinishing());

		// The toolbar back button asks the same; this time a real AlertActivity is built from the
		// request, its confirm row clicked and its result code passed back.
		pay.findViewById(R.id.ib_back).performClick();
		ask = shadowOf(pay).getNextStartedActivityForResult();
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, ask.intent).setup().get();
		alert.findViewById(R.id.ll_confirm).performClick();
		shadowOf(pay).receiveResult(ask.intent, shadowOf(alert).getResultCode(), null);
		assertTrue(pay.isFinishing());
		assertTrue(submit.isFinishing());
	}

	@Test
	public void viewOrderAfterPayingOpensTheOrderDetail() throws Exception {
		String[] order = newOrder(ShopServer.login(""));
		// Builds the after-payment screen straight from the extras the pay flows pass, without
		// paying.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PayFinalActivity.class)
				.putExtra("paymethod", "alipay").putExtra("oid", order[0]).putExtra("ordermoney", order[1]);
		PayFinalActivity done = Robolectric.buildActivity(PayFinalActivity.class, in).setup().get();
		done.findViewById(R.id.ll_order).performClick();
		Intent next = shadowOf(done).getNextStartedActivity();
		assertEquals(OrderDetailWebViewActvity.class.getName(), next.getComponent().getClassName());
		// The order reaches the detail screen as an OrderEntity in the "data" extra, checked by
		// its id.
		assertEquals(order[0], ((OrderEntity) next.getSerializableExtra("data")).getId());
		OrderDetailWebViewActvity detail = Robolectric.buildActivity(OrderDetailWebViewActvity.class, next).setup().get();
		String url = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl();
		// endsWith keeps the check independent of the server's base URL.
		assertTrue(url, url.endsWith("order_detail.html?orderid=" + order[0]));
		assertTrue(done.isFinishing());
	}

	// ---- rules ----

	@Test
	public void onlySwitchedOnRowsShow() throws Exception {
		// A one-slot array lets the handler lambda read whichever answer is set later; port 0
		// takes any free port.
		String[] answer = new String[1];
		HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		fake.createContext("/api/getSomePath", ex -> {
			byte[] b = answer[0].getBytes("UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		// The app takes its server from ckys.server, so it is pointed at the fake here and put
		// back in finally.
		String base = System.getProperty("ckys.server");
		System.setProperty("ckys.server", "http://localhost:" + fake.getAddress().getPort() + "/");
		try {
			// wxpay "1" shows its row and alipay and unionpay "0" hide theirs, so the expected
			// rows are (wx, ali, union) = (true, false, false).
			answer[0] = "{\"code\":\"200\",\"alipay\":\"0\",\"wxpay\":\"1\",\"unionpay\":\"0\"}";
			assertRows(true, false, false);
			// Here alipay "2" and unionpay "" both show, and only wxpay "0" hides: (false, true,
			// true).
			answer[0] = "{\"code\":\"200\",\"alipay\":\"2\",\"wxpay\":\"0\",\"unionpay\":\"\"}";
			assertRows(false, true, true);
			// Without code 200 the switches are not applied.
			answer[0] = "{\"code\":\"500\",\"alipay\":\"0\",\"wxpay\":\"0\",\"unionpay\":\"0\"}";
			assertRows(true, true, true);
		} finally {
			System.setProperty("ckys.server", base);
			fake.stop(0);
		}
	}

	@Test
	public void serverRefusesOrdersNotWaitingForPayment() throws Exception {
		// Uses a fixed openid and fixed order ids instead of a fresh login and order, each id
		// tried through a different pay row.
		String seed = "tk_seed_13800000001";
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), "appopenid", seed);
		assertRefused("1002", R.id.ll_alipay, "该订单已支付，请勿重复支付");
		assertRefused("1008", R.id.ll_wxpay, "该订单已取消，不能支付");
		assertRefused("999999", R.id.ll_unionpay, "订单不存在");
		// None of the refused orders may have gained a payment record, and 1002 keeps its paid
		// status.
		String[] paid = { "1002", "1008", "999999" };
		JSONArray all = new JSONArray(ShopServer.get("state/payments"));
		for (int i = 0; i < all.length(); i++) {
			assertFalse(java.util.Arrays.asList(paid).contains(all.getJSONObject(i).getString("orderid")));
		}
		assertEquals("已付款", orderStatus("1002"));
	}

	// ---- helpers ----

	private void assertRefused(String oid, int row, String msg) throws Exception {
		// The amount is not part of these checks; only the order id and the chosen row are.
		PayActivity pay = openPay(new String[] { oid, "1.00" }, false);
		pay.findViewById(row).performClick();
		// The refusal comes back as an AlertActivity carrying the server's message, and the pay
		// screen stays open.
		Intent alert = nextStarted(pay);
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(msg, alert.getStringExtra("alertMessage"));
		assertFalse(pay.isFinishing());
	}

	private void assertRows(boolean wx, boolean ali, boolean union) throws Exception {
		PayActivity pay = openPay(new String[] { "1", "1.00" }, false);
		// Unlike openPay, this wait's outcome is asserted, so a dialog that never closes fails the
		// test.
		assertTrue(ShopServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertEquals(wx, pay.findViewById(R.id.ll_wxpay).getVisibility() == View.VISIBLE);
		assertEquals(ali, pay.findViewById(R.id.ll_alipay).getVisibility() == View.VISIBLE);
		assertEquals(union, pay.findViewById(R.id.ll_unionpay).getVisibility() == View.VISIBLE);
	}

	/** Pays with UnionPay: the plugin's pay_result goes back to the pay screen, which shows it in a dialog. */
	private AlertDialog unionPay(PayActivity pay, String payResult) throws Exception {
		pay.findViewById(R.id.ll_unionpay).performClick();
		ShadowActivity.IntentForResult[] plugin = new ShadowActivity.IntentForResult[1];
		// The plugin is only started after the server answers, so this polls; the assignment
		// inside the lambda keeps the intent found.
		assertTrue(ShopServer.waitFor(() -> (plugin[0] = shadowOf(pay).getNextStartedActivityForResult()) != null));
		// Robolectric keeps started activities and started-for-result activities in separate
		// queues; draining the plain one here stops callers' getNextStartedActivity checks from
		// seeing the plugin start.
		shadowOf(pay).getNextStartedActivity();
		// The plugin's answer comes back as RESULT_OK with a pay_result extra, which the pay
		// screen shows in an AlertDialog.
		shadowOf(pay).receiveResult(plugin[0].intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", payResult));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(shown);
		return shown;
	}

	private static PayActivity openPay(String[] order, boolean fromCart) throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
				.putExtra("oid", order[0]).putExtra("ordermoney", order[1]).putExtra("ifGoodsCartPay", fromCart);
		// setup runs create, start and resume; the wait below is not asserted, so a dialog still
		// showing doesn't fail here.
		PayActivity pay = Robolectric.buildActivity(PayActivity.class, in).setup().get();
		ShopServer.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return pay;
	}

	private static Intent nextStarted(Activity a) throws Exception {
		Intent[] next = new Intent[1];
		// The one-slot array carries the intent out of the lambda; after waitFor's 10 s limit the
		// assertion fails instead of returning null.
		assertTrue(ShopServer.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null));
		return next[0];
	}

	private static Map<String, String> result(String status) {
		// Same keys as PayTask.payV2 answers, with result and memo left empty.
		Map<String, String> r = new HashMap<>();
		r.put("resultStatus", status);
		r.put("result", "");
		r.put("memo", "");
		return r;
	}

	private static PayResp payResp(int errCode) {
		PayResp r = new PayResp();
		r.errCode = errCode;
		return r;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String pref(String key) {
		return SharedPreferenceUtils.getStringValue(RuntimeEnvironment.getApplication(), key);
	}

	/** A new order of one item, waiting for payment: {order id, amount}. */
	static String[] newOrder(String openid) throws Exception {
		// Adds an address, reads its id back, buys one of item 2101, and takes the amount from the
		// list of status 1 orders.
		ShopServer.get("api/getAddress?openid=" + openid + "&name=" + enc("李雷") + "&mobile=13900000000&area="
				+ enc("北京市 北京市 东城区") + "&address=" + enc("一号路1号"));
		String addr = new JSONObject(ShopServer.get("api/getAddressById?openid=" + openid)).getString("id");
		JSONObject o = new JSONObject(ShopServer.get("api/getJustBuySubmitOrder?openid=" + openid + "&addressid=" + addr + "&itemids=2101&buynum=1"));
		// Every caller passes a user fresh from login, so the first listed order is the one just
		// made.
		JSONObject listed = new JSONObject(ShopServer.get("api/getOrderList?openid=" + openid + "&status=1")).getJSONArray("orderlist").getJSONObject(0);
		return new String[] { o.getString("orderid"), listed.getString("ordermoney") };
	}

	private static JSONArray payments(String oid) throws Exception {
		JSONArray all = new JSONArray(ShopServer.get("state/payments")), mine = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (oid.equals(all.getJSONObject(i).getString("orderid"))) {
				mine.put(all.getJSONObject(i));
			}
		}
		return mine;
	}

	private static String orderStatus(String oid) throws Exception {
		JSONArray all = new JSONArray(ShopServer.get("state/orders"));
		for (int i = 0; i < all.length(); i++) {
			if (oid.equals(all.getJSONObject(i).getString("id"))) {
				return all.getJSONObject(i).getString("orderstatus");
			}
		}
		// null when the server keeps no order with that id.
		return null;
	}

	private static String enc(String s) throws Exception {
		// Names and areas are Chinese text, so query values are URL-encoded as UTF-8.
		return URLEncoder.encode(s, "UTF-8");
	}
}
