/*
 * Drives the address and checkout screens under Robolectric against the ShopServer test server,
 * clicking real views and then checking both the UI and what the server recorded. Each test logs
 * in for a token, seeds data with plain GET calls to the server's api paths, and reads the results
 * back through the same api or through the state/ dumps that kept reads. A move from one screen to
 * the next is followed by taking the started intent from the shadow and building the next activity
 * from it. Results travel back by hand with receiveResult. Asynchronous loads are awaited with
 * ShopServer.waitFor, not with fixed sleeps.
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.lorlebex.ckys.activity.ADDetailActvity;
import com.lorlebex.ckys.activity.AddAddressActivity;
import com.lorlebex.ckys.activity.AlertActivity;
import com.lorlebex.ckys.activity.BaseFragement;
import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.activity.PayActivity;
import com.lorlebex.ckys.activity.SelectAddressActivity;
import com.lorlebex.ckys.activity.SelectAreaActivity;
import com.lorlebex.ckys.activity.SelectCityActivity;
import com.lorlebex.ckys.activity.SelectProvinceActivity;
import com.lorlebex.ckys.activity.SubmitOrderActvity;
import com.lorlebex.ckys.entity.AreaItemEntity;
import com.lorlebex.ckys.entity.OrderGoodsListEntity;
import com.lorlebex.ckys.entity.ShoppingCartGoodsEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Delivery addresses (manage, add/edit, pick at checkout) and submitting orders. */
@RunWith(RobolectricTestRunner.class)
public class AddressOrderTest {

	@BeforeClass
	public static void server() throws Exception {
		// The server must be running before any test calls login or the api helpers.
		ShopServer.ensureRunning();
	}

	// ---- jobs ----

	@Test
	public void manageAddressesFromMeTab() throws Exception {
		// The tests treat the token as a fresh account: here they expect exactly two addresses
		// after adding two.
		String tok = ShopServer.login("");
		String a = addAddress(tok, "张一", "true"), b = addAddress(tok, "张二", "false");
		SelectAddressActivity sel = startAddressListFromMeTab();
		ListView lv = sel.findViewById(R.id.lv_myaddress);
		// The list loads from the server asynchronously, so the test waits until both seeded rows
		// are in the adapter.
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter().getCount() == 2));

		// Row 1 holds the non-default address. Ticking its radio must move the default to it, on
		// screen and on the server, and relabel row 0.
		row(lv, 1).findViewById(R.id.rb_default).performClick();
		assertTrue(ShopServer.waitFor(() -> "默认地址".equals(defaultLabel(lv, 1))));
		assertEquals("设为默认", defaultLabel(lv, 0));
		assertEquals("true", address(tok, b).getString("isdefault"));
		assertEquals("false", address(tok, a).getString("isdefault"));
		assertEquals("张二", address(tok, b).getString("name"));

		// Started activities pile up in the shadow, so the earlier ones are cleared first. That
		// way the assertNull below sees only what the delete tap started.
		drain(sel);
		// Row 1 is now the default, so delete is refused with a toast and no confirm screen is
		// started.
		row(lv, 1).findViewById(R.id.iv_delete).performClick();
		assertEquals("默认地址无法删除！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(sel).getNextStartedActivity());

		row(lv, 0).findViewById(R.id.iv_delete).performClick();
		// Deleting a non-default row starts AlertActivity for a result. The test plays that
		// screen, checks that it answers RESULT_OK, and then delivers that result to the list
		// itself.
		Intent confirm = shadowOf(sel).getNextStartedActivityForResult().intent;
		Activity alert = Robolectric.buildActivity(AlertActivity.class, confirm).setup().get();
		alert.findViewById(R.id.ll_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(alert).getResultCode());
		shadowOf(sel).receiveResult(confirm, Activity.RESULT_OK, null);
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter().getCount() == 1));
		assertEquals(1, addresses(tok).length());
		// The only address that survives is the one made default.
		assertEquals(b, addresses(tok).getJSONObject(0).getString("id"));
	}

	@Test
	public void addAddressThroughAreaPickersThenEditIt() throws Exception {
		String tok = ShopServer.login("");
		// The controller is kept so the list can later be paused and resumed, which makes it
		// reload.
		ActivityController<SelectAddressActivity> list = Robolectric.buildActivity(SelectAddressActivity.class).setup();
		SelectAddressActivity sel = list.get();
		sel.findViewById(R.id.ll_add_address).performClick();
		Intent addIntent = shadowOf(sel).getNextStartedActivity();
		// The add row opens the editor with mode addmode. The row's edit icon later opens the same
		// activity prefilled.
		assertEquals("addmode", addIntent.getStringExtra("mode"));
		AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, addIntent).setup().get();
		((EditText) add.findViewById(R.id.et_name)).setText("赵六");
		((EditText) add.findViewById(R.id.et_tel)).setText("13712345678");
		((EditText) add.findViewById(R.id.et_exactaddress)).setText("体育西路1号");
		// Tapping the area field starts the province picker for a result. pickArea then plays the
		// whole chain of pickers.
		add.findViewById(R.id.tv_address).performClick();

		Intent picked = pickArea(add, SelectProvinceActivity.class, "广东省", "广州市", "天河区");
		// The province picker's result is handed to the editor against the intent the editor
		// started it with.
		shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
		assertEquals("广东省 广州市 天河区", ((TextView) add.findViewById(R.id.tv_address)).getText().toString());
		add.findViewById(R.id.bt_add).performClick();
		assertTrue(ShopServer.waitFor(add::isFinishing));
		assertEquals("地址添加成功", ShadowToast.getTextOfLatestToast());
		JSONObject saved = addresses(tok).getJSONObject(0);
		assertEquals("广东省 广州市 天河区", saved.getString("area"));
		// The stored record is read through kept to see the area codes: one code for each of
		// province, city and district, joined by commas.
		assertEquals("440000,440100,440106", kept("addresses", saved.getString("id")).getString("addresscode"));
		assertEquals("体育西路1号", saved.getString("address"));

		// Back on the list (onResume reloads), the row's edit icon opens the editor in edit mode.
		list.pause().resume();
		ListView lv = sel.findViewById(R.id.lv_myaddress);
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter().getCount() == 1));
		// The editor opened from this row must arrive prefilled from the row's data, which the
		// name check below confirms.
		row(lv, 0).findViewById(R.id.iv_eidt).performClick();
		Intent editIntent = shadowOf(sel).getNextStartedActivity();
		AddAddressActivity edit = Robolectric.buildActivity(AddAddressActivity.class, editIntent).setup().get();
		assertEquals("赵六", ((EditText) edit.findViewById(R.id.et_name)).getText().toString());
		((EditText) edit.findViewById(R.id.et_name)).setText("赵七");
		edit.findViewById(R.id.bt_add).performClick();
		assertTrue(ShopServer.waitFor(edit::isFinishing));
		assertEquals("地址修改成功", ShadowToast.getTextOfLatestToast());
		saved = addresses(tok).getJSONObject(0);
		assertEquals("赵七", saved.getString("name"));
		// Changing only the name leaves the stored area codes as they were.
		assertEquals("440000,440100,440106", kept("addresses", saved.getString("id")).getString("addresscode"));
	}

	@Test
	public void checkoutShowsDefaultAndPicksAnother() throws Exception {
		String tok = ShopServer.login("");
		// Type 0 is the direct-buy path. With no address on file, the no-address block shows, and
		// submit is refused with a toast and no next screen.
		SubmitOrderActvity so = startSubmit(0, null, line("2101", "89.00", "1", "1"));
		assertTrue(ShopServer.waitFor(() -> so.findViewById(R.id.ll_noaddress).getVisibility() == View.VISIBLE));
		so.findViewById(R.id.bt_submitorder).performClick();
		assertEquals("请添加您的收货地址", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(so).getNextStartedActivity());

		addAddress(tok, "钱一", "true");
		addAddress(tok, "钱二", "false");
		// The addresses were added after the first screen had loaded, so a new checkout is built
		// to pick them up with the default shown.
		SubmitOrderActvity so2 = startSubmit(0, null, line("2101", "89.00", "1", "1"));
		assertTrue(ShopServer.waitFor(() -> so2.findViewById(R.id.ll_hasaddress).getVisibility() == View.VISIBLE));
		assertEquals("钱一", text(so2, R.id.tv_name));
		so2.findViewById(R.id.ll_hasaddress).performClick();
		Intent pick = shadowOf(so2).getNextStartedActivityForResult().intent;
		// operation true marks the list as a picker for checkout: a row tap finishes it with that
		// address as the result.
		assertTrue(pick.getBooleanExtra("operation", false));
		SelectAddressActivity sel = Robolectric.buildActivity(SelectAddressActivity.class, pick).setup().get();
		ListView lv = sel.findViewById(R.id.lv_myaddress);
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter().getCount() == 2));
		row(lv, 1).findViewById(R.id.ll_item).performClick();
		assertTrue(sel.isFinishing());
		// The picker's own result code and intent are forwarded to the checkout screen that
		// started it.
		shadowOf(so2).receiveResult(pick, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
		assertEquals("钱二", text(so2, R.id.tv_name));

		// Earlier starts are cleared so that awaitPay sees only the PayActivity started by submit.
		drain(so2);
		so2.findViewById(R.id.bt_submitorder).performClick();
		awaitPay(so2);
		// The server's order carries the picked recipient, not the default one.
		assertEquals("钱二", lastOrder(tok).getString("gettername"));
	}

	@Test
	public void submitOrderFromCart() throws Exception {
		String tok = ShopServer.login("");
		addAddress(tok, "孙一", "true");
		// Two goods go into the cart. The update call then sets 2101 to count 2 with status 1, and
		// 2102 to count 1 with status 0.
		ShopServer.get("api/getAddShoppingCart?openid=" + tok + "&itemids=2101");
		ShopServer.get("api/getAddShoppingCart?openid=" + tok + "&itemids=2102");
		ShopServer.get("api/getUpdateShoppingCartInfo?openid=" + tok + "&cartlist=" + enc(
				"[{\"itemid\":\"2101\",\"count\":\"2\",\"status\":\"1\"},{\"itemid\":\"2102\",\"count\":\"1\",\"status\":\"0\"}]"));
		Activity main = Robolectric.buildActivity(BaseFragement.class).setup().get();
		main.findViewById(R.id.ll_shoppingcart).performClick();
		// The cart tab's list appears only after the tab loads, so the wait checks the view, its
		// adapter and the row count in turn, without a null failure.
		assertTrue(ShopServer.waitFor(() -> main.findViewById(R.id.lv_goodscart) != null
				&& ((ListView) main.findViewById(R.id.lv_goodscart)).getAdapter() != null
				&& ((ListView) main.findViewById(R.id.lv_goodscart)).getAdapter().getCount() >= 2));
		drain(main);
		main.findViewById(R.id.bt_submitorder).performClick();
		assertTrue(ShopServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent toSubmit = shadowOf(main).getNextStartedActivity();
		// Type 1 marks a checkout from the cart, where type 0 is the direct buy.
		assertEquals(1, toSubmit.getIntExtra("type", 0));
		SubmitOrderActvity so = Robolectric.buildActivity(SubmitOrderActvity.class, toSubmit).setup().get();
		assertTrue(ShopServer.waitFor(() -> so.findViewById(R.id.ll_hasaddress).getVisibility() == View.VISIBLE));
		// Only the status-1 line counts: 2 × 89.00 = 178.00 over 2 pieces. The status-0 line for
		// 2102 is left out.
		assertEquals("178.00", text(so, R.id.tv_total));
		assertEquals("2", text(so, R.id.tv_totalnum));

		so.findViewById(R.id.bt_submitorder).performClick();
		Intent pay = awaitPay(so);
		// The pay screen is told the order came from the cart, and it gets the same amount that
		// was shown.
		assertTrue(pay.getBooleanExtra("ifGoodsCartPay", false));
		assertEquals("178.00", pay.getStringExtra("ordermoney"));
		JSONObject order = lastOrder(tok);
		assertEquals(pay.getStringExtra("oid"), order.getString("id"));
		assertEquals("待付款", order.getString("orderstatus"));
		assertEquals("178.00", order.getString("ordermoney"));
		assertEquals("2", order.getString("ordernumber"));
		assertEquals("孙一", order.getString("gettername"));
		// After the order is placed, the cart keeps only the unselected 2102 line.
		JSONArray cart = new JSONObject(ShopServer.get("api/getShoppingCart?openid=" + tok)).getJSONArray("cartlist");
		assertEquals(1, cart.length());
		assertEquals("2102", cart.getJSONObject(0).getString("itemid"));
	}

	@Test
	public void buyNowFromDetail() throws Exception {
		String tok = ShopServer.login("");
		addAddress(tok, "周一", "true");
		Activity detail = Robolectric.buildActivity(DetailActvity.class,
				new Intent().putExtra("id", "2101").putExtra("name", "每日坚果")).setup().get();
		// awaitBuy keeps tapping the buy button until the checkout start is recorded. Type 0 marks
		// it as a direct buy.
		Intent toSubmit = awaitBuy(detail);
		assertEquals(0, toSubmit.getIntExtra("type", 1));
		SubmitOrderActvity so = Robolectric.buildActivity(SubmitOrderActvity.class, toSubmit).setup().get();
		assertTrue(ShopServer.waitFor(() -> so.findViewById(R.id.ll_hasaddress).getVisibility() == View.VISIBLE));
		View item = row(so.findViewById(R.id.lv_ordergoods), 0);
		// Two plus taps raise the quantity from 1 to 3: 3 × 89.00 = 267.00.
		item.findViewById(R.id.ib_add).performClick();
		item.findViewById(R.id.ib_add).performClick();
		assertEquals("267.00", text(so, R.id.tv_total));
		so.findViewById(R.id.bt_submitorder).performClick();
		Intent pay = awaitPay(so);
		assertEquals("267.00", pay.getStringExtra("ordermoney"));
		JSONObject order = lastOrder(tok);
		assertEquals(pay.getStringExtra("oid"), order.getString("id"));
		// The stored order line carries the raised quantity, not the starting 1.
		assertEquals("3", order.getJSONArray("itemlist").getJSONObject(0).getString("count"));
		assertEquals("267.00", order.getString("ordermoney"));
	}

	@Test
	public void buyNowFromActivityPage() throws Exception {
		String tok = ShopServer.login("");
		addAddress(tok, "吴一", "true");
		// The activity page gets the extras activityid 31 and limitnum 2. activityid must travel
		// on to checkout and into the stored order.
		Activity ad = Robolectric.buildActivity(ADDetailActvity.class, new Intent().putExtra("id", "2002")
				.putExtra("link", ShopServer.URL + "html/detail.html?itemid=2002")
				.putExtra("activityid", "31").putExtra("limitnum", "2")).setup().get();
		Intent toSubmit = awaitBuy(ad);
		assertEquals("31", toSubmit.getStringExtra("activityid"));
		SubmitOrderActvity so = Robolectric.buildActivity(SubmitOrderActvity.class, toSubmit).setup().get();
		assertTrue(ShopServer.waitFor(() -> so.findViewById(R.id.ll_hasaddress).getVisibility() == View.VISIBLE));
		View item = row(so.findViewById(R.id.lv_ordergoods), 0);
		// Three plus taps from 1 would give 4, but limitnum 2 caps the quantity at 2: 2 × 59.00 =
		// 118.00.
		for (int i = 0; i < 3; i++) {
			item.findViewById(R.id.ib_add).performClick();
		}
		assertEquals("2", text(so, R.id.tv_totalnum));
		so.findViewById(R.id.bt_submitorder).performClick();
		Intent pay = awaitPay(so);
		assertEquals("118.00", pay.getStringExtra("ordermoney"));
		JSONObject order = lastOrder(tok);
		// activityid is checked on the server's stored record, read through kept.
		assertEquals("31", kept("orders", order.getString("id")).getString("activityid"));
		assertEquals("2", order.getString("ordernumber"));
		assertEquals("118.00", order.getString("ordermoney"));
	}

	// ---- rules ----

	@Test
	public void addressFormRefusesEachMissingOrBadField() throws Exception {
		String tok = ShopServer.login("");
		AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class,
				new Intent().putExtra("mode", "addmode")).setup().get();
		View bt = add.findViewById(R.id.bt_add);
		// Each tap stops at the first failing check, in this order: name, phone present, phone
		// format, area, detail address. Filling one field moves the toast on to the next check.
		bt.performClick();
		assertEquals("请输入联系人姓名", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_name)).setText("郑一");
		bt.performClick();
		assertEquals("请输入联系人手机号码", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_tel)).setText("12345678901");
		bt.performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_tel)).setText("15912345678");
		bt.performClick();
		assertEquals("请选择所在地区", ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.tv_address)).setText("北京市 北京市 东城区");
		bt.performClick();
		assertEquals("请填写详细地址", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		// No refused tap saved anything or closed the form.
		assertEquals(0, addresses(tok).length());
	}

	@Test
	public void onlyOneDefaultAddressIsKept() throws Exception {
		String tok = ShopServer.login("");
		// A ticked address takes the default over.
		String first = submitForm("冯一", false);
		String second = submitForm("冯二", true);
		assertEquals("true", address(tok, second).getString("isdefault"));
		assertEquals("false", address(tok, first).getString("isdefault"));
		// An unticked address added after the default does not take the default over.
		String third = submitForm("冯三", false);
		assertEquals("false", address(tok, third).getString("isdefault"));
		// The default's editor can't untick it.
		JSONObject def = address(tok, second);
		AddAddressActivity edit = Robolectric.buildActivity(AddAddressActivity.class, new Intent()
				.putExtra("mode", "editmode").putExtra("addressid", second).putExtra("gettername", def.getString("name"))
				.putExtra("gettermobile", def.getString("mobile")).putExtra("area", def.getString("area"))
				.putExtra("address", def.getString("address")).putExtra("isdefault", "true")).setup().get();
		assertFalse(edit.findViewById(R.id.cb_default).isEnabled());
		// In the list, the radio moves the one default from row to row.
		SelectAddressActivity sel = Robolectric.buildActivity(SelectAddressActivity.class).setup().get();
		ListView lv = sel.findViewById(R.id.lv_myaddress);
		assertTrue(ShopServer.waitFor(() -> lv.getAdapter().getCount() == 3));
		// After this tap the server must count exactly one default across the whole list, and it
		// must be the third address.
		row(lv, 2).findViewById(R.id.rb_default).performClick();
		assertTrue(ShopServer.waitFor(() -> "默认地址".equals(defaultLabel(lv, 2))));
		assertEquals("设为默认", defaultLabel(lv, 1));
		assertEquals("true", address(tok, third).getString("isdefault"));
		int defaults = 0;
		for (int i = 0; i < addresses(tok).length(); i++) {
			defaults += "true".equals(addresses(tok).getJSONObject(i).getString("isdefault")) ? 1 : 0;
		}
		assertEquals(1, defaults);
	}

	@Test
	public void onlyTheBackKeyLeavesTheAddressPicker() throws Exception {
		SelectAddressActivity sel = Robolectric.buildActivity(SelectAddressActivity.class,
				new Intent().putExtra("operation", true)).setup().get();
		// A key other than Back is ignored and the picker stays open.
		sel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(sel.isFinishing());
		sel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(sel.isFinishing());
		// Even with nothing deleted, leaving by Back sets a result intent whose deleteids extra is
		// present.
		assertNotNull(shadowOf(sel).getResultIntent().getSerializableExtra("deleteids"));
	}

	@Test
	public void orderTotalAndCountFollowQuantities() throws Exception {
		ShopServer.login("");
		// Direct buy without a limit: minus stops at 1, plus has no cap.
		SubmitOrderActvity so = startSubmit(0, null, line("2103", "29.90", "1", "1"));
		View item = row(so.findViewById(R.id.lv_ordergoods), 0);
		// Minus at quantity 1 leaves it at 1, so the totals stay at one piece of 29.90.
		item.findViewById(R.id.ib_minus).performClick();
		assertEquals("1", text(so, R.id.tv_totalnum));
		assertEquals("29.90", text(so, R.id.tv_total));
		// Three plus taps take 1 to 4: 4 × 29.90 = 119.60. The pay amount follows the total.
		for (int i = 0; i < 3; i++) {
			item.findViewById(R.id.ib_add).performClick();
		}
		assertEquals("4", text(so, R.id.tv_totalnum));
		assertEquals("119.60", text(so, R.id.tv_total));
		assertEquals("119.60", text(so, R.id.tv_paymoney));
		// An activity limited to one hides the quantity controls.
		SubmitOrderActvity one = startSubmit(0, "1", line("2002", "59.00", "1", "1"));
		// With limitnum 1 the row's ll_mod_num block is hidden, so the quantity cannot be changed.
		assertEquals(View.GONE, row(one.findViewById(R.id.lv_ordergoods), 0).findViewById(R.id.ll_mod_num).getVisibility());
		// Cart lines: quantities fixed, totals over all the lines.
		SubmitOrderActvity cart = startSubmit(1, null, line("2101", "89.00", "2", "1"), line("2103", "29.90", "3", "1"));
		assertEquals(View.GONE, row(cart.findViewById(R.id.lv_ordergoods), 0).findViewById(R.id.ll_mod_num).getVisibility());
		assertEquals("267.70", text(cart, R.id.tv_total));
		assertEquals("5", text(cart, R.id.tv_totalnum));
	}

	// ---- helpers ----

	private static String enc(String s) throws Exception {
		// Query values are URL-encoded as UTF-8 so that the Chinese names and the JSON cart list
		// survive as GET parameters.
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * Adds an address with a fixed phone, area and street through the server api, without the UI.
	 * It then answers the new id by looking up the name, so names must differ within a test or the
	 * first match wins.
	 */
	private static String addAddress(String tok, String name, String isdefault) throws Exception {
		ShopServer.get("api/getAddress?openid=" + tok + "&name=" + enc(name) + "&mobile=13911112222&area="
				+ enc("北京市 北京市 海淀区") + "&address=" + enc("中关村1号") + "&addresscode=110000,110100,110108&isdefault=" + isdefault);
		return addressIdOf(tok, name);
	}

	/** What the server recorded (state/<list>) for the given id. */
	private static JSONObject kept(String list, String id) throws Exception {
		// The state/ path lists every stored record of that kind, including fields the api answers
		// may not carry.
		JSONArray all = new JSONArray(ShopServer.get("state/" + list));
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		// Answers null when no record has that id, so a chained getString then throws
		// NullPointerException.
		return null;
	}

	private static JSONArray addresses(String tok) throws Exception {
		// Indices 1 to 100 cover every list the tests build.
		return new JSONObject(ShopServer.get("api/getAddressList?openid=" + tok + "&startindex=1&endindex=100")).getJSONArray("addresslist");
	}

	private static JSONObject address(String tok, String id) throws Exception {
		JSONArray all = addresses(tok);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		// Answers null when the id is not in the list.
		return null;
	}

	/**
	 * Matches by name and answers the id of the first hit, or null.
	 */
	private static String addressIdOf(String tok, String name) throws Exception {
		JSONArray all = addresses(tok);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("name").equals(name)) {
				return all.getJSONObject(i).getString("id");
			}
		}
		return null;
	}

	private static JSONObject lastOrder(String tok) throws Exception {
		// Asks for status 1 with indices 1 to 10, and takes the first entry as the order just
		// placed.
		return new JSONObject(ShopServer.get("api/getOrderList?openid=" + tok + "&status=1&startindex=1&endindex=10"))
				.getJSONArray("orderlist").getJSONObject(0);
	}

	/** Fills the add form (area set as the pickers would leave it) and submits; answers the new id. */
	private static String submitForm(String name, boolean isdefault) throws Exception {
		// The token is read from preferences rather than passed in, so a login must already have
		// stored it under appopenid.
		String tok = SharedPreferenceUtils.getStringValue(RuntimeEnvironment.getApplication(), "appopenid");
		// The count before submitting lets the check below prove that exactly one address was
		// added.
		int before = addresses(tok).length();
		AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class,
				new Intent().putExtra("mode", "addmode")).setup().get();
		((EditText) add.findViewById(R.id.et_name)).setText(name);
		((EditText) add.findViewById(R.id.et_tel)).setText("18812345678");
		((TextView) add.findViewById(R.id.tv_address)).setText("北京市 北京市 东城区");
		((EditText) add.findViewById(R.id.et_exactaddress)).setText("东直门1号");
		if (isdefault) {
			// The checkbox is clicked only when a default is wanted; otherwise it stays as the
			// form opens it.
			add.findViewById(R.id.cb_default).performClick();
		}
		add.findViewById(R.id.bt_add).performClick();
		// The editor finishes only after the server has answered the save.
		assertTrue(ShopServer.waitFor(add::isFinishing));
		assertEquals(before + 1, addresses(tok).length());
		return addressIdOf(tok, name);
	}

	/**
	 * Opens the address list the way the me tab does. That intent must not carry operation true,
	 * so the list is in manage mode, not picking.
	 */
	private static SelectAddressActivity startAddressListFromMeTab() throws Exception {
		Activity main = Robolectric.buildActivity(BaseFragement.class).setup().get();
		main.findViewById(R.id.ll_me).performClick();
		// The me tab's views exist only once the tab has loaded, so the wait is for tv_address to
		// appear.
		assertTrue(ShopServer.waitFor(() -> main.findViewById(R.id.tv_address) != null));
		// Earlier starts are cleared so the next started activity is the one opened by the address
		// entry.
		drain(main);
		main.findViewById(R.id.tv_address).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertFalse(next.getBooleanExtra("operation", false));
		return Robolectric.buildActivity(SelectAddressActivity.class, next).setup().get();
	}

	/** Walks province → city → district, each picker fed its child's result; answers the province's result. */
	private static Intent pickArea(Activity caller, Class<?> first, String... names) throws Exception {
		// peek leaves the record in place, so the caller can still take it afterwards to deliver
		// the result, as the add-address test does.
		Intent start = shadowOf(caller).peekNextStartedActivityForResult().intent;
		assertEquals(first.getName(), start.getComponent().getClassName());
		Activity[] screens = new Activity[names.length];
		Intent[] intents = new Intent[names.length];
		intents[0] = start;
		// kinds fixes the chain order, so names holds at most three entries, province first.
		Class<?>[] kinds = { SelectProvinceActivity.class, SelectCityActivity.class, SelectAreaActivity.class };
		for (int i = 0; i < names.length; i++) {
			@SuppressWarnings("unchecked")
			Activity a = Robolectric.buildActivity((Class<Activity>) kinds[i], intents[i]).setup().get();
			screens[i] = a;
			ListView lv = a.findViewById(R.id.lv_areas);
			// Each picker loads its areas from the server, so the wait is for a non-empty adapter.
			assertTrue(ShopServer.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0));
			int pos = -1;
			// The scan keeps the last matching position. A missing name leaves -1 and fails with
			// that name as the message.
			for (int k = 0; k < lv.getAdapter().getCount(); k++) {
				if (((AreaItemEntity) lv.getAdapter().getItem(k)).getName().equals(names[i])) {
					pos = k;
				}
			}
			assertTrue(names[i], pos >= 0);
			// A province or city click starts the next picker for a result; the district click
			// finishes its screen instead.
			lv.performItemClick(row(lv, pos), pos, pos);
			if (i + 1 < names.length) {
				intents[i + 1] = shadowOf(a).getNextStartedActivityForResult().intent;
				assertEquals(kinds[i + 1].getName(), intents[i + 1].getComponent().getClassName());
			}
		}
		// Results travel back from district to province: each child's result goes to its parent,
		// which must then have finished by the next round of the loop.
		for (int i = names.length - 1; i > 0; i--) {
			assertTrue(screens[i].isFinishing());
			shadowOf(screens[i - 1]).receiveResult(intents[i], shadowOf(screens[i]).getResultCode(), shadowOf(screens[i]).getResultIntent());
		}
		assertTrue(screens[0].isFinishing());
		// The province screen's result carries the whole picked area and is what the caller
		// receives.
		return shadowOf(screens[0]).getResultIntent();
	}

	/**
	 * Builds a checkout line with empty spec and path. status is passed as the tests use it, with
	 * 1 on the lines to buy.
	 */
	private static ShoppingCartGoodsEntity line(String itemid, String price, String count, String status) {
		ShoppingCartGoodsEntity l = new ShoppingCartGoodsEntity();
		l.setItemid(itemid);
		l.setName("goods " + itemid);
		l.setSpec("");
		l.setPath("");
		l.setPrice(price);
		l.setCount(count);
		l.setStatus(status);
		return l;
	}

	/**
	 * Starts checkout directly with the lines wrapped in OrderGoodsListEntity, skipping the cart
	 * and detail screens. limitnum is added only when given, which separates a limited buy from an
	 * unlimited one.
	 */
	private static SubmitOrderActvity startSubmit(int type, String limitnum, ShoppingCartGoodsEntity... lines) {
		ArrayList<ShoppingCartGoodsEntity> list = new ArrayList<>();
		for (ShoppingCartGoodsEntity l : lines) {
			list.add(l);
		}
		Intent i = new Intent().putExtra("type", type).putExtra("orderGoodsList", new OrderGoodsListEntity(list));
		if (limitnum != null) {
			i.putExtra("limitnum", limitnum);
		}
		return Robolectric.buildActivity(SubmitOrderActvity.class, i).setup().get();
	}

	private static Intent awaitBuy(Activity page) throws Exception {
		// The buy tap is repeated on every poll until an activity start is recorded.
		assertTrue(ShopServer.waitFor(() -> {
			page.findViewById(R.id.ll_buy).performClick();
			return shadowOf(page).peekNextStartedActivity() != null;
		}));
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(SubmitOrderActvity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	private static Intent awaitPay(Activity so) throws Exception {
		// Polls until submit has started a screen, then requires it to be PayActivity carrying an
		// order id.
		assertTrue(ShopServer.waitFor(() -> shadowOf(so).peekNextStartedActivity() != null));
		Intent pay = shadowOf(so).getNextStartedActivity();
		assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
		assertNotNull(pay.getStringExtra("oid"));
		return pay;
	}

	private static String defaultLabel(ListView lv, int pos) {
		// Reads the default label from a freshly built row, so it reflects the adapter's current
		// data.
		return ((TextView) row(lv, pos).findViewById(R.id.tv_default)).getText().toString();
	}

	/** Started activities are recorded app-wide; this forgets the ones started so far. */
	private static void drain(Activity a) {
		while (shadowOf(a).getNextStartedActivity() != null) {
			// forget it
		}
	}

	private static View row(ListView lv, int pos) {
		// Builds a new row view with no convertView, so its widgets are bound to that position's
		// data and its click listeners act on it.
		return lv.getAdapter().getView(pos, null, lv);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
