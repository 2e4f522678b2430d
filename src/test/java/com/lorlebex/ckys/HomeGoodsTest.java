/*
 * Robolectric tests of the shop's browsing screens against the shared shop server: home tab,
 * category pages, search, goods detail, promotion popup, activity page, splash ad and share. Each
 * test stores the seeded openid when it needs one, builds a screen and polls with
 * ShopServer.waitFor until the views show what the server answered. Navigation is checked by
 * draining the intents a screen started, through started(), instead of following them, except
 * where the next screen is built from that intent. Lists are read through the adapter wrapped
 * inside XListView's HeaderViewListAdapter. Shares are checked by parsing the last line logged
 * under the OnekeyShare tag.
 */
package com.lorlebex.ckys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lorlebex.ckys.activity.ADDetailActvity;
import com.lorlebex.ckys.activity.AdvertisementActivity;
import com.lorlebex.ckys.activity.AlertActivity;
import com.lorlebex.ckys.activity.BaseFragement;
import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.activity.FragmentMain;
import com.lorlebex.ckys.activity.SalesPromotionActivity;
import com.lorlebex.ckys.activity.SearchGoodsActvity;
import com.lorlebex.ckys.activity.SortGoodsActivity;
import com.lorlebex.ckys.activity.SubmitOrderActvity;
import com.lorlebex.ckys.entity.ADEntity;
import com.lorlebex.ckys.entity.OrderGoodsListEntity;
import com.lorlebex.ckys.entity.SortListIEntity;
import com.lorlebex.ckys.entity.SortListItem;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.view.XListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Home page, goods by category, search, goods detail, promotion, activity page, splash ad and share. */
@RunWith(RobolectricTestRunner.class)
public class HomeGoodsTest {

	/**
	 * This is the openid of the seeded user. Detail and share URLs are expected to carry it.
	 */
	private static final String SEED = "tk_seed_13800000001";
	/**
	 * Every expected image, share and page URL is built from the server's base URL.
	 */
	private static final String BASE = ShopServer.URL;

	@BeforeClass
	public static void server() throws Exception {
		ShopServer.ensureRunning();
	}

	@Test
	public void homeShowsTheShopCachesItAndRefreshesOnPull() throws Exception {
		Activity home = home();
		// The server's shop name, short name and category titles must reach the header. The
		// indicator's first entry is the extra "全部" ahead of the four categories.
		assertEquals("晨光优选商城", text(home, R.id.tv_shopname));
		assertEquals("晨光小店", text(home, R.id.tv_smallname));
		assertEquals("[全部, 水果生鲜, 休闲零食, 酒水饮料, 美妆个护]", texts(home.findViewById(R.id.magic_indicator)).toString());
		assertEquals(4, ((ListView) home.findViewById(R.id.lv_salegoods)).getAdapter().getCount());
		assertEquals(2, ((ListView) home.findViewById(R.id.lv_topicgoods)).getAdapter().getCount());
		// The banner's pages are its first child, a ViewPager, whose adapter fills once the banner
		// data arrives.
		android.support.v4.view.ViewPager banner = (android.support.v4.view.ViewPager)
				((ViewGroup) home.findViewById(R.id.convenientBanner)).getChildAt(0); // the banner's pages
		assertTrue(ShopServer.waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() == 3));
		// The home answer is cached whole under mainData and the short name under shopname.
		assertTrue(SharedPreferenceUtils.getStringValue(home, "mainData").contains("晨光优选商城"));
		assertEquals("晨光小店", SharedPreferenceUtils.getStringValue(home, "shopname"));

		// A pull from the top asks the server again and caches the answer anew. The page is first
		// scrolled to the top: out of touch mode the window may hand focus to a list and scroll to it.
		SharedPreferenceUtils.saveStringValue(home, "mainData", "");
		View pull = home.findViewById(R.id.pull_refresh_scrollview);
		// Idling for 100 ms lets the page be laid out before it is scrolled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // laid out
		((PullToRefreshScrollView) pull).getRefreshableView().scrollTo(0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, ((PullToRefreshScrollView) pull).getRefreshableView().getScrollY());
		long t = SystemClock.uptimeMillis();
		// The pull runs from y 10 to y 1010: the down event, then 100 moves of 10 px each 5 ms
		// apart, then the up at 600 ms.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 100; i++) { // small steps, so the pull passes "pull to refresh" before "release to refresh"
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, MotionEvent.ACTION_MOVE, 100, 10 + i * 10, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, 1010, 0));
		assertTrue(ShopServer.waitFor(() -> {
			// Each poll idles the main looper so the refresh's posted UI work and its cache write
			// can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return SharedPreferenceUtils.getStringValue(home, "mainData").contains("晨光优选商城");
		}));
	}

	@Test
	public void headerShowsWhenItsStoredUrlIsNoLongerCached() throws Exception {
		String header = BASE + "images/shop_header.png";
		// The stored header URL is removed from the image loader's disk cache, so the header must
		// be fetched again before it can show.
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), "topBgUrl", header);
		ImageLoader.getInstance().getDiskCache().remove(header);
		Activity home = home();
		assertTrue(ShopServer.waitFor(() -> home.findViewById(R.id.ll_shopTopBg).getBackground() instanceof BitmapDrawable));
	}

	@Test
	public void phoneWeChatAndCertificateEntries() throws Exception {
		Activity home = home();
		home.findViewById(R.id.iv_mobile).performClick();
		// The phone icon first opens AlertActivity with type "dial", and only its OK result starts
		// the dial intent.
		Intent dial = started(home, AlertActivity.class);
		assertEquals("dial", dial.getStringExtra("type"));
		shadowOf(home).receiveResult(dial, Activity.RESULT_OK, null);
		Intent call = started(home, Intent.ACTION_DIAL);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());

		home.findViewById(R.id.iv_wx).performClick();
		Intent wx = started(home, AlertActivity.class);
		// The WeChat alert is built from its intent, and its confirm button copies the id to the
		// clipboard.
		Activity alert = Robolectric.buildActivity(AlertActivity.class, wx).setup().get();
		alert.findViewById(R.id.ll_confirm).performClick();
		ClipboardManager cm = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("chenguang_shop", cm.getPrimaryClip().getItemAt(0).getText().toString());

		// The certificate opens over the page; a tap on the overlay closes it.
		home.findViewById(R.id.iv_certificate).performClick();
		View overlay = home.findViewById(R.id.ll_certificate);
		View cert = home.findViewById(R.id.pv_certificate);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(View.VISIBLE, cert.getVisibility());
		assertTrue(ShopServer.waitFor(() -> width(((ImageView) cert).getDrawable()) == 64)); // the server's image (relative path), not the placeholder
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void categoryTapOpensOnePagePerCategory() throws Exception {
		Activity home = home();
		clickText(home.findViewById(R.id.magic_indicator), "休闲零食");
		// "休闲零食" is the third indicator entry, so the index passed is 2 and the pager opens on
		// page 2 of 5.
		Intent i = started(home, SortGoodsActivity.class);
		assertEquals(2, i.getIntExtra("index", -1));
		Activity sort = Robolectric.buildActivity(SortGoodsActivity.class, i).setup().get();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) sort.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		XListView list = (XListView) page(sort, 2).findViewById(R.id.xlv_lessons);
		// A full first page holds 10 rows.
		assertTrue(ShopServer.waitFor(() -> rows(list) == 10));
		assertEquals("每日坚果", ((TextView) row(list, 0).findViewById(R.id.tv_goodsname)).getText().toString());
		row(list, 0).performClick();
		Intent detail = started(sort, DetailActvity.class);
		assertEquals("2101", detail.getStringExtra("id"));
		// Position 1 is the first goods row because the list's header takes position 0.
		list.performItemClick(null, 1, 0); // the first row chosen as an item (after the header), e.g. with the keys
		assertEquals("2101", started(sort, DetailActvity.class).getStringExtra("id"));
	}

	@Test
	public void pagingStopsAtTheEndAndAnEmptyCategorySaysNoData() throws Exception {
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), "appopenid", SEED);
		// The categories are built by hand. The pages sit one after a leading page, so category 2
		// is page 1 and category 99 is page 2.
		ArrayList<SortListItem> cats = new ArrayList<>();
		cats.add(category("2", "休闲零食"));
		cats.add(category("99", "空分类"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SortGoodsActivity.class)
				.putExtra("categorylist", new SortListIEntity(cats)).putExtra("index", 1);
		Activity sort = Robolectric.buildActivity(SortGoodsActivity.class, i).setup().get();
		XListView list = (XListView) page(sort, 1).findViewById(R.id.xlv_lessons);
		assertTrue(ShopServer.waitFor(() -> rows(list) == 10));
		list.startLoadMore();
		// The second load adds the remaining 2 goods, making 12.
		assertTrue(ShopServer.waitFor(() -> rows(list) == 12));
		// The last row's end marker stays hidden while more pages might follow.
		assertEquals(View.GONE, row(list, 11).findViewById(R.id.tv_islastdata).getVisibility());
		list.startLoadMore(); // the third page is empty: the end
		// An empty third page marks the end, and the marker shows on the last row.
		assertTrue(ShopServer.waitFor(() -> row(list, 11).findViewById(R.id.tv_islastdata).getVisibility() == View.VISIBLE));
		list.startLoadMore(); // past the end nothing more is asked for: the footer stops loading at once
		// The footer hint is back at its idle text at once, and the row count stays at 12.
		assertEquals("查看更多", ((TextView) list.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString());
		assertEquals(12, rows(list));
		// The category's list is cached under a key ending in its id, 2.
		assertTrue(SharedPreferenceUtils.getStringValue(sort, "CACHESORT_GOODS_LIST2").contains("老式桃酥"));

		XListView empty = (XListView) page(sort, 2).findViewById(R.id.xlv_lessons);
		View nodata = page(sort, 2).findViewById(R.id.tv_nodata);
		// Category 99 has no goods, so its page shows the no-data view and its list stays empty.
		assertTrue(ShopServer.waitFor(() -> nodata.getVisibility() == View.VISIBLE));
		assertEquals(0, rows(empty));
	}

	@Test
	public void searchListsOnlyMatchingGoods() throws Exception {
		Activity home = home();
		home.findViewById(R.id.iv_search).performClick();
		Activity search = Robolectric.buildActivity(SearchGoodsActvity.class, started(home, SearchGoodsActvity.class)).setup().get();
		XListView list = (XListView) search.findViewById(R.id.xlv_goods);
		((EditText) search.findViewById(R.id.et_keywords)).setText("牛肉");
		search.findViewById(R.id.bt_search).performClick();
		// Only one seeded goods matches "牛肉", and the no-data view stays hidden.
		assertTrue(ShopServer.waitFor(() -> rows(list) == 1));
		assertEquals("手撕牛肉干", ((TextView) row(list, 0).findViewById(R.id.tv_goodsname)).getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.tv_nodata).getVisibility());

		((EditText) search.findViewById(R.id.et_keywords)).setText("不存在的商品");
		search.findViewById(R.id.bt_search).performClick();
		assertTrue(ShopServer.waitFor(() -> search.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE));
		assertEquals(0, rows(list));
	}

	@Test
	public void detailLoadsItsPageAndItsButtonsSwitchTheHomeTab() throws Exception {
		// 0xFFF15353 is the bar colour the test expects for goods that can be bought.
		Activity detail = detail("2101", 0xFFF15353);
		// The detail page loads the server's detail page with the item id and the stored openid in
		// its query.
		assertEquals(BASE + "html/detail.html?itemid=2101&ckys_openid=" + SEED,
				shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_addtocart).getVisibility());

		// BaseFragement is singleTask, so the buttons' intents reach the running one's onNewIntent.
		assertEquals(android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK, detail.getPackageManager()
				.getActivityInfo(new android.content.ComponentName(detail, BaseFragement.class), 0).launchMode);
		// One BaseFragement is kept running so that intents from the detail buttons can be
		// delivered to it with newIntent.
		ActivityController<BaseFragement> base = Robolectric.buildActivity(BaseFragement.class).setup();
		android.widget.RadioGroup tabs = (android.widget.RadioGroup) base.get().findViewById(R.id.rg_navigationbar);
		detail.findViewById(R.id.rl_goodscart).performClick();
		// The cart button finishes the detail page as well as starting the tab screen.
		assertTrue(detail.isFinishing());
		base.newIntent(started(detail, BaseFragement.class));
		assertEquals(R.id.rb_shoppingcart, tabs.getCheckedRadioButtonId());

		detail = detail("2101", 0xFFF15353);
		detail.findViewById(R.id.ib_shop).performClick();
		base.newIntent(started(detail, BaseFragement.class));
		// The shop button switches the running tab screen back to the main tab.
		assertEquals(R.id.rb_main, tabs.getCheckedRadioButtonId());
	}

	@Test
	public void detailSaleStates() throws Exception {
		// presale, out of stock, sold out, off the shelf: grey bar, no cart, buying does nothing
		String[][] states = { { "2003", "待出售" }, { "2109", "已售罄" }, { "2110", "已售罄" }, { "2112", "已下架" } };
		for (String[] s : states) {
			// Each unbuyable state is expected to paint the bar grey (0xFF999999) with its own
			// label.
			Activity detail = detail(s[0], 0xFF999999);
			assertEquals(s[0], s[1], text(detail, R.id.tv_buy));
			assertEquals(View.GONE, detail.findViewById(R.id.ll_addtocart).getVisibility());
			detail.findViewById(R.id.ll_buy).performClick();
			// Buying in these states must start no screen at all.
			assertNull(s[0], shadowOf(detail).getNextStartedActivity());
		}
		Activity detail = detail("2101", 0xFFF15353);
		assertEquals("立即购买", text(detail, R.id.tv_buy));
		detail.findViewById(R.id.ll_buy).performClick();
		Intent order = started(detail, SubmitOrderActvity.class);
		// A direct buy passes type 0 and a goods list whose first item is the viewed goods.
		assertEquals(0, order.getIntExtra("type", -1));
		OrderGoodsListEntity goods = (OrderGoodsListEntity) order.getSerializableExtra("orderGoodsList");
		assertEquals("2101", goods.getOrderItemList().get(0).getItemid());
	}

	@Test
	public void promotionPopupJoinsOpensAndCloses() throws Exception {
		// Home itself starts the promotion popup, so its intent is taken from home's started
		// intents.
		Intent promo = started(home(), SalesPromotionActivity.class);
		Activity pop = Robolectric.buildActivity(SalesPromotionActivity.class, promo).setup().get();
		assertEquals(View.VISIBLE, pop.findViewById(R.id.bt_join).getVisibility());
		pop.findViewById(R.id.bt_join).performClick();
		assertActivityPage(started(pop, ADDetailActvity.class));
		// Joining also finishes the popup.
		assertTrue(pop.isFinishing());

		pop = Robolectric.buildActivity(SalesPromotionActivity.class, promo).setup().get();
		pop.findViewById(R.id.iv_al).performClick();
		assertActivityPage(started(pop, ADDetailActvity.class));

		// With id "0" and an item id, the image opens the goods detail and passes the ad's picture
		// as imgpath.
		ADEntity goods = new ADEntity(); // no activity, an item: the image opens the goods with its picture
		goods.setId("0");
		goods.setItemid("2101");
		goods.setLink(BASE + "share");
		goods.setPath(BASE + "images/goods_2101.png");
		pop = Robolectric.buildActivity(SalesPromotionActivity.class, new Intent().putExtra("data", goods)).setup().get();
		pop.findViewById(R.id.iv_al).performClick();
		assertEquals(BASE + "images/goods_2101.png", started(pop, DetailActvity.class).getStringExtra("imgpath"));

		pop = Robolectric.buildActivity(SalesPromotionActivity.class, promo).setup().get();
		pop.findViewById(R.id.iv_close).performClick();
		assertTrue(pop.isFinishing());
		// Closing the popup finishes it without starting anything.
		assertNull(shadowOf(pop).getNextStartedActivity());
	}

	@Test
	public void activityPageShowsTheLinkAndItsItemsBuyBar() throws Exception {
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), "appopenid", SEED);
		String link = BASE + "html/detail.html?itemid=2002";
		// The activity page carries its link, item, activity id and limit. 0xFFCB182D is the
		// colour expected once the item proves buyable.
		Activity ad = adPage(new Intent().putExtra("link", link).putExtra("id", "2002")
				.putExtra("activityid", "31").putExtra("limitnum", "2"), 0xFFCB182D);
		assertEquals(link, shadowOf((android.webkit.WebView) ad.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("立即购买", text(ad, R.id.tv_buy));
		ad.findViewById(R.id.ll_buy).performClick();
		Intent order = started(ad, SubmitOrderActvity.class);
		// The activity id and limit are passed through to the order screen.
		assertEquals("31", order.getStringExtra("activityid"));
		assertEquals("2", order.getStringExtra("limitnum"));
		assertEquals("2002", ((OrderGoodsListEntity) order.getSerializableExtra("orderGoodsList")).getOrderItemList().get(0).getItemid());

		// Item 2302 is off the shelf, so its bar turns 0xFF4F4F4F and buying does nothing.
		ad = adPage(new Intent().putExtra("link", link).putExtra("id", "2302").putExtra("activityid", "31"), 0xFF4F4F4F);
		assertEquals("已下架", text(ad, R.id.tv_buy));
		ad.findViewById(R.id.ll_buy).performClick();
		assertNull(shadowOf(ad).getNextStartedActivity());

		ad = Robolectric.buildActivity(ADDetailActvity.class,
				new Intent(RuntimeEnvironment.getApplication(), ADDetailActvity.class).putExtra("link", link)).setup().get();
		// With no item id the page has no buy bar.
		assertEquals(View.GONE, ad.findViewById(R.id.ll_buy).getVisibility());

		ADEntity notJoined = new ADEntity(); // an ad whose join flag isn't "1" hides its buy bar
		notJoined.setItemid("2002");
		notJoined.setLink(link);
		notJoined.setJoin("0");
		Activity hidden = Robolectric.buildActivity(ADDetailActvity.class,
				new Intent(RuntimeEnvironment.getApplication(), ADDetailActvity.class).putExtra("data", notJoined)).setup().get();
		// The colour shows that the item lookup has answered, so the hidden bar is checked after
		// the page has had its chance to show it.
		assertTrue(ShopServer.waitFor(() -> color(hidden.findViewById(R.id.ll_buy)) == 0xFFCB182D)); // the item lookup answered
		assertEquals(View.GONE, hidden.findViewById(R.id.ll_buy).getVisibility());
	}

	@Test
	public void splashAdTapOpensItsTargetFromHome() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferenceUtils.saveStringValue(app, "appopenid", SEED);
		// The ad is fetched from the server and stored the way the splash screen reads it: the
		// JSON under AD_data and its image path under AD_url.
		String ad = ShopServer.get("api/getAdvertisementItem?typeCode=AD");
		SharedPreferenceUtils.saveStringValue(app, "AD_data", ad);
		SharedPreferenceUtils.saveStringValue(app, "AD_url", new org.json.JSONObject(ad).getString("path"));
		Activity page = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
		page.findViewById(R.id.iv_ad).performClick();
		// The tab screen is built from the splash intent, and it must in turn open the ad's goods.
		Activity base = Robolectric.buildActivity(BaseFragement.class, started(page, BaseFragement.class)).setup().get();
		Intent target = started(base, DetailActvity.class);
		assertEquals("2001", target.getStringExtra("id"));
		// Passing true as the default means the flag is read as false only when it was stored as
		// false.
		assertFalse(SharedPreferenceUtils.getBooleanValue(app, "gotoADDetail", true));
	}

	@Test
	public void sharesHandTitleTextUrlAndImage() throws Exception {
		Activity home = home();
		// The share URLs need ckid, so the test waits until home has stored "100".
		assertTrue(ShopServer.waitFor(() -> "100".equals(SharedPreferenceUtils.getStringValue(home, "ckid"))));
		home.findViewById(R.id.ib_share).performClick();
		// The expected share is title|text|url|imageUrl, in the order lastShare joins them.
		assertEquals("创客云商|晨光优选商城|" + BASE + "share?type=index&ckid=100|" + BASE + "images/share.png", lastShare());

		clickText(home.findViewById(R.id.magic_indicator), "休闲零食");
		Activity sort = Robolectric.buildActivity(SortGoodsActivity.class, started(home, SortGoodsActivity.class)).setup().get();
		sort.findViewById(R.id.ib_share).performClick();
		assertEquals("创客云商|晨光优选商城|" + BASE + "share?type=list&ckid=100|" + BASE + "images/share.png", lastShare());

		Activity detail = detail("2101", 0xFFF15353);
		detail.findViewById(R.id.ib_share).performClick();
		assertEquals("每日坚果|点击查看详情|" + BASE + "share?type=detail&ckid=100&itemid=2101|" + BASE + "images/goods_2101.png", lastShare());

		// A stored mallshareurl replaces the server's share address while the query stays the
		// same.
		SharedPreferenceUtils.saveStringValue(home, "mallshareurl", "http://m.example.com/s");
		detail.findViewById(R.id.ib_share).performClick();
		assertTrue(lastShare().contains("|http://m.example.com/s?type=detail&ckid=100&itemid=2101|"));
	}

	@Test
	public void bannerAndListRouting() throws Exception {
		Activity home = home();
		FragmentMain main = (FragmentMain) ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.content);
		// Banner positions 0, 1 and 2 are, in turn, a goods item, an activity and a plain link.
		main.onItemClick(0); // goods banner
		Intent i = started(home, DetailActvity.class);
		assertEquals("2001", i.getStringExtra("id"));
		assertEquals(BASE + "images/banner_1.png", i.getStringExtra("imgpath"));
		main.onItemClick(1); // activity banner
		assertActivityPage(started(home, ADDetailActvity.class));
		main.onItemClick(2); // plain link
		i = started(home, ADDetailActvity.class);
		assertEquals(BASE + "share?type=index&ckid=100", i.getStringExtra("link"));
		// A plain link passes no item id.
		assertNull(i.getStringExtra("id"));

		ListView sale = (ListView) home.findViewById(R.id.lv_salegoods);
		sale.performItemClick(null, 0, 0);
		i = started(home, DetailActvity.class);
		assertEquals("2102", i.getStringExtra("id"));
		assertEquals(BASE + "images/home_2102.png", i.getStringExtra("imgpath"));
		// The sale list's third entry is the activity and not a goods item.
		sale.performItemClick(null, 2, 2);
		assertActivityPage(started(home, ADDetailActvity.class));
		((ListView) home.findViewById(R.id.lv_topicgoods)).performItemClick(null, 1, 1);
		assertEquals("2201", started(home, DetailActvity.class).getStringExtra("id"));
	}

	@Test
	public void bannerHolderDrawsOnItsOwnPage() {
		Context c = RuntimeEnvironment.getApplication();
		FragmentMain.NetworkImageHolderView first = new FragmentMain.NetworkImageHolderView();
		View page = first.createView(c);
		// A second holder is created before the first is updated, and the first must still draw on
		// its own page.
		new FragmentMain.NetworkImageHolderView().createView(c); // the banner makes the next page's holder first
		first.UpdateUI(c, 0, Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
		// The 64×32 bitmap must become the first page's background.
		assertEquals(64, width(page.getBackground()));
	}

	// ---- helpers ----

	/** The home tab of the seeded user, once the shop and its lists are shown. */
	private static Activity home() throws Exception {
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), "appopenid", SEED);
		Activity a = Robolectric.buildActivity(BaseFragement.class).setup().get();
		// The wait ends when the shop name is filled and the sale list has an adapter.
		assertTrue(ShopServer.waitFor(() -> text(a, R.id.tv_shopname).length() > 0
				&& ((ListView) a.findViewById(R.id.lv_salegoods)).getAdapter() != null));
		return a;
	}

	/** A goods detail page once getItemById has coloured its buy bar. */
	private static Activity detail(String id, int barColor) throws Exception {
		SharedPreferenceUtils.saveStringValue(RuntimeEnvironment.getApplication(), "appopenid", SEED);
		Activity d = Robolectric.buildActivity(DetailActvity.class,
				new Intent(RuntimeEnvironment.getApplication(), DetailActvity.class).putExtra("id", id)).setup().get();
		assertTrue(id, ShopServer.waitFor(() -> color(d.findViewById(R.id.ll_buy)) == barColor));
		return d;
	}

	private static Activity adPage(Intent extras, int barColor) throws Exception {
		Activity d = Robolectric.buildActivity(ADDetailActvity.class,
				extras.setClass(RuntimeEnvironment.getApplication(), ADDetailActvity.class)).setup().get();
		// The wait ends once the bar has its colour, and the bar must then be showing.
		assertTrue(ShopServer.waitFor(() -> color(d.findViewById(R.id.ll_buy)) == barColor));
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_buy).getVisibility());
		return d;
	}

	private static void assertActivityPage(Intent i) {
		// These are the extras of activity 31 on item 2002 that every activity entry is expected
		// to pass.
		assertEquals(BASE + "html/detail.html?itemid=2002", i.getStringExtra("link"));
		assertEquals("2002", i.getStringExtra("id"));
		assertEquals("31", i.getStringExtra("activityid"));
		assertEquals("2", i.getStringExtra("limitnum"));
	}

	/** The next activity the given one started of the class (or with the action), skipping others. */
	private static Intent started(Activity a, Object what) throws Exception {
		// A Class is matched by its component class name and a String by the intent's action.
		String key = what instanceof Class ? ((Class<?>) what).getName() : (String) what;
		Intent[] found = new Intent[1];
		ShopServer.waitFor(() -> {
			Intent n;
			// Intents that don't match are taken off the queue and lost, so a later call can't
			// find them.
			while (found[0] == null && (n = shadowOf(a).getNextStartedActivity()) != null) {
				if (key.equals(n.getAction()) || (n.getComponent() != null && n.getComponent().getClassName().equals(key))) {
					found[0] = n;
				}
			}
			return found[0] != null;
		});
		// waitFor's result is ignored here, so this assert is what reports a timeout.
		assertNotNull("nothing started: " + key, found[0]);
		return found[0];
	}

	private static View page(Activity sort, int index) {
		// Pages are looked up by their "page:" tag through the framework FragmentManager.
		return sort.getFragmentManager().findFragmentByTag("page:" + index).getView();
	}

	private static int rows(ListView list) {
		// The count comes from the wrapped adapter, so XListView's header and footer aren't
		// counted.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static View row(ListView list, int pos) {
		// A fresh row is inflated each call (null convertView), so reading a row doesn't depend on
		// what is on screen.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(pos, null, list);
	}

	private static SortListItem category(String id, String name) {
		SortListItem c = new SortListItem();
		c.setId(id);
		c.setName(name);
		return c;
	}

	private static String lastShare() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OnekeyShare");
		// The most recent OnekeyShare log message is used, and the test throws if none was logged.
		String m = logs.get(logs.size() - 1).msg;
		return field(m, "title") + "|" + field(m, "text") + "|" + field(m, "url") + "|" + field(m, "imageUrl");
	}

	private static String field(String msg, String key) {
		// The search starts after the message's first space and accepts a match only when a space
		// comes right before it. For "share title=T, text=X, url=U, imageUrl=I, site=S" the key
		// url gives "U".
		int s = msg.indexOf(key + "=", msg.indexOf(' ') + 1);
		while (s > 0 && msg.charAt(s - 1) != ' ') {
			s = msg.indexOf(key + "=", s + 1);
		}
		// The value ends at the next ", ", so the field must not be the last one in the message.
		int e = msg.indexOf(", ", s);
		return msg.substring(s + key.length() + 1, e);
	}

	private static int width(android.graphics.drawable.Drawable d) {
		// Any drawable that isn't a bitmap counts as width 0, so polls on width keep waiting.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static int color(View v) {
		// A background that isn't a plain colour counts as 0, which matches no expected bar
		// colour.
		return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The TextView texts are collected depth first in child order, as the indicator shows them.
	 */
	private static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}

	private static boolean clickText(View v, String text) {
		// The first TextView in depth-first order whose text equals the given one is clicked. The
		// result is what performClick returned, and false when nothing matched.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (clickText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
