/*
 * Robolectric tests that drive the order-comment and show screens against the shared shop server
 * and then read back what the server kept. Each test opens a screen from an intent and answers
 * every picker, camera, preview and crop it starts by feeding a result to the shadow activity. It
 * then submits and polls until the screen finishes or shows a toast. The server is started once
 * per class, and the seeded openid must be stored before each test because every screen's request
 * is made as that user. The helpers at the end write PNG test files into the app's files
 * directory, build picker results and find rows and kept records by their unique text.
 */
package com.lorlebex.ckys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lorlebex.ckys.activity.DetailActvity;
import com.lorlebex.ckys.activity.OrderActivity;
import com.lorlebex.ckys.activity.OrderListFragment;
import com.lorlebex.ckys.activity.SubmitCommentActivity;
import com.lorlebex.ckys.activity.SubmitShowActivity;
import com.lorlebex.ckys.adapter.CommentOrderListAdapter;
import com.lorlebex.ckys.adapter.MyOrderListAdapter;
import com.lorlebex.ckys.entity.OrderSheetEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.view.XListView;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.ui.ImagePreviewDelActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A comment with photos on a received order, and a show posted from the item's detail. */
@RunWith(RobolectricTestRunner.class)
public class CommentShowTest {

	/** Seeded for these tests: user c1 with received orders 901 (2107), 902 (2108, 2002, 2202) and 903 (2105). */
	private static final String USER = "tk_seed_comment";

	/**
	 * Set before each test and used to build intents, to reach the package manager and as the
	 * folder for generated images.
	 */
	private Application app;

	@BeforeClass
	public static void server() throws Exception {
		// Every test talks to this server's HTTP API, so it must be running before any screen is
		// built.
		ShopServer.ensureRunning();
	}

	@Before
	public void user() {
		app = RuntimeEnvironment.getApplication();
		// The test expects the server to record this openid as user "c1" in every kept comment and
		// show.
		SharedPreferenceUtils.saveStringValue(app, "appopenid", USER);
	}

	@Test
	public void commentOnAReceivedOrderWithAPhoto() throws Exception {
		// The order list opens on its tab with index 2, and the helper waits until that tab has
		// rows.
		OrderActivity orders = ordersToComment();
		View row = row(orders, "CK202405090901");
		assertEquals("去评价", ((TextView) row.findViewById(R.id.tv_operation2)).getText().toString());
		row.findViewById(R.id.tv_operation2).performClick();
		Intent open = shadowOf(orders).getNextStartedActivity();
		assertEquals(SubmitCommentActivity.class.getName(), open.getComponent().getClassName());
		// The screen is built from the intent the order list started, so it gets exactly the order
		// and item extras that the row put there.
		SubmitCommentActivity c = Robolectric.buildActivity(SubmitCommentActivity.class, open).setup().get();
		assertEquals("黑糖话梅", ((TextView) c.findViewById(R.id.tv_goodsname)).getText().toString());

		// With padTo 0 these are plain PNGs: a is 40×60 and b is 60×40.
		File a = image("a.png", 40, 60, 0), b = image("b.png", 60, 40, 0);
		// Two files picked into slot 1 fill slots 1 and 2, so slot 3 becomes the visible empty
		// slot.
		pick(c, R.id.iv_addphoto1, a, b);
		assertEquals(View.VISIBLE, c.findViewById(R.id.iv_addphoto3).getVisibility());
		// A picked photo opens the preview; deleting the first one leaves b.
		c.findViewById(R.id.iv_addphoto1).performClick();
		Intent preview = shadowOf(c).getNextStartedActivity();
		assertEquals(ImagePreviewDelActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(2, ((ArrayList<?>) preview.getSerializableExtra("extra_image_items")).size());
		assertEquals(0, preview.getIntExtra("selected_image_position", -1));
		// Result code 1005 answers the preview. The list it returns holds only b, so it replaces
		// the two picked photos and slot 3 hides again.
		shadowOf(c).receiveResult(preview, 1005, new Intent().putExtra("extra_image_items", items(b)));
		assertEquals(View.GONE, c.findViewById(R.id.iv_addphoto3).getVisibility());

		((RatingBar) c.findViewById(R.id.bar_score)).setRating(4);
		// The nanoTime suffix makes the text unique, so comment(text) finds this run's record and
		// not one kept by an earlier run against the same server.
		String text = "话梅酸甜可口 " + System.nanoTime();
		submit(c, text);
		// The upload and the post finish asynchronously, so the test polls for the screen to
		// finish instead of asserting at once.
		assertTrue(ShopServer.waitFor(c::isFinishing));
		assertEquals("评价发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

		JSONObject kept = comment(text);
		assertEquals("901", kept.getString("orderid"));
		assertEquals("2107", kept.getString("itemid"));
		assertEquals("c1", kept.getString("user"));
		// The rating is stored as a float string, so 4 stars arrive as "4.0".
		assertEquals("4.0", kept.getString("score"));
		// The single kept path must serve exactly b's bytes, which proves the deleted photo a was
		// never sent.
		assertArrayEquals(Files.readAllBytes(b.toPath()), bytes(kept.getString("paths")));
		// The order stays received but no longer offers the comment.
		row = row(ordersToComment(), "CK202405090901");
		// The list is built again so the row reflects the server's state after the comment.
		assertEquals(View.GONE, row.findViewById(R.id.tv_operation2).getVisibility());
	}

	@Test
	public void postAShowFromTheItemsDetailWithCameraAndGalleryPhotos() throws Exception {
		Intent i = new Intent(app, DetailActvity.class).putExtra("id", "2107").putExtra("name", "黑糖话梅");
		DetailActvity detail = Robolectric.buildActivity(DetailActvity.class, i).setup().get();
		detail.findViewById(R.id.tv_show).performClick();
		// The show screen is started for a result, and the item id travels in its "id" extra.
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(SubmitShowActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("2107", started.intent.getStringExtra("id"));
		SubmitShowActivity show = Robolectric.buildActivity(SubmitShowActivity.class, started.intent).setup().get();
		// Without a registered crop activity the crop intent would not resolve.
		cropApp();
		// The provider is registered under the authority "media", so calls there get the camera
		// file's Uri back from MediaScanner.call.
		Robolectric.setupContentProvider(MediaScanner.class, "media");

		// Photo 1 from the camera: the camera writes the file it is given, then the crop app.
		popupButton(show, R.id.iv_photo1, R.id.item_popupwindows_camera);
		Intent camera = shadowOf(show).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is answered the way a real one behaves: the image is written to the
		// EXTRA_OUTPUT file Uri and the result carries no data.
		writeTo(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 300, 500);
		shadowOf(show).receiveResult(camera, Activity.RESULT_OK, null);
		crop(show);
		assertNotNull(((ImageView) show.findViewById(R.id.iv_photo1)).getDrawable());

		// Photo 2 from the gallery.
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// The gallery path is exercised with write permission granted and external storage
		// reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		popupButton(show, R.id.iv_photo2, R.id.item_popupwindows_Photo);
		Intent gallery = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(show).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image("g.png", 200, 320, 0))));
		crop(show);
		assertNotNull(((ImageView) show.findViewById(R.id.iv_photo2)).getDrawable());
		// Photo 2 picked again replaces the first one.
		popupButton(show, R.id.iv_photo2, R.id.item_popupwindows_Photo);
		shadowOf(show).receiveResult(shadowOf(show).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(image("h.png", 200, 320, 0))));
		crop(show);

		String text = "这款话梅很好吃推荐给大家 " + System.nanoTime();
		((EditText) show.findViewById(R.id.et_comment)).setText(text);
		show.findViewById(R.id.bt_submit).performClick();
		assertTrue(ShopServer.waitFor(show::isFinishing));
		assertEquals("发表成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());
		JSONObject kept = find(new JSONArray(ShopServer.get("state/shows")), text);
		assertEquals("2107", kept.getString("itemid"));
		assertEquals("c1", kept.getString("user"));
		JSONArray images = kept.getJSONArray("images");
		// There are two images because slot 2's replacement did not add a third.
		assertEquals(2, images.length());
		for (int n = 0; n < 2; n++) {
			assertTrue(bytes(images.getString(n)).length > 0);
		}
	}

	/** Photos over 300 KB (counted in whole KB) are re-encoded as ckystemp/0N.jpg; others go as they are. */
	@Test
	public void onlyPhotosOver300KbAreShrunkBeforeUpload() throws Exception {
		SubmitCommentActivity c = commentScreen("902", "2202");
		// Size in whole KB is bytes/1024 rounded down. kept is 300·1024+1023 = 308223 bytes, which
		// is 300 KB, not over 300, so it goes as is. shrunk is 301·1024 = 308224 bytes, which is
		// 301 KB, so it is re-encoded.
		File kept = image("k300.png", 480, 1700, 300 * 1024 + 1023), shrunk = image("k301.png", 480, 1700, 301 * 1024);
		pick(c, R.id.iv_addphoto1, kept, shrunk);
		String text = "啤酒很好喝 " + System.nanoTime();
		submit(c, text);
		assertTrue(ShopServer.waitFor(c::isFinishing));
		// Paths come back comma-joined in slot order, so index 0 is kept and index 1 is shrunk.
		String[] paths = comment(text).getString("paths").split(",");
		assertEquals(2, paths.length);
		assertTrue(paths[0], paths[0].endsWith(".png"));
		assertArrayEquals(Files.readAllBytes(kept.toPath()), bytes(paths[0]));
		assertTrue(paths[1], paths[1].endsWith(".jpg"));
		byte[] sent = bytes(paths[1]);
		// The re-encoded file sits in external storage under ckystemp, named after the photo's
		// slot (02 for the second), and the bytes sent must equal it.
		assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ckystemp/02.jpg").toPath()), sent);
		// 1700 px high over 800 gives a sample size of 2.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(sent));
		// 480/2 = 240 wide and 1700/2 = 850 high.
		assertEquals(240, img.getWidth());
		assertEquals(850, img.getHeight());
	}

	/** Photos go in slot order joined by commas; several picked at once replace, one is added. */
	@Test
	public void theCommentListSentCarriesScoreTextAndPhotoPaths() throws Exception {
		// The files are padded to 1000, 2000 and 3000 bytes so each uploaded photo can be told
		// apart by its length.
		File a = image("p1.png", 10, 10, 1000), b = image("p2.png", 10, 10, 2000), d = image("p3.png", 10, 10, 3000);
		SubmitCommentActivity c = commentScreen("902", "2108");
		// Tracing the slots: d alone gives [d]; a and b picked together replace it with [a, b]; d
		// picked alone is then added, giving [a, b, d]. The expected lengths are therefore 1000,
		// 2000 and 3000.
		pick(c, R.id.iv_addphoto1, d);
		pick(c, R.id.iv_addphoto2, a, b);
		pick(c, R.id.iv_addphoto3, d);
		((RatingBar) c.findViewById(R.id.bar_score)).setRating(3);
		String text = "蛋黄酥很香 " + System.nanoTime();
		submit(c, text);
		assertTrue(ShopServer.waitFor(c::isFinishing));
		JSONObject kept = comment(text);
		assertEquals("3.0", kept.getString("score"));
		String[] paths = kept.getString("paths").split(",");
		assertEquals(3, paths.length);
		assertEquals(1000, bytes(paths[0]).length);
		assertEquals(2000, bytes(paths[1]).length);
		assertEquals(3000, bytes(paths[2]).length);
		// No photo: nothing uploaded, the default score, empty paths.
		c = commentScreen("902", "2002");
		text = "苹果很脆 " + System.nanoTime();
		submit(c, text);
		assertTrue(ShopServer.waitFor(c::isFinishing));
		kept = comment(text);
		// The default score goes out as "5", not "5.0", because the rating bar was never changed.
		assertEquals("5", kept.getString("score"));
		assertEquals("", kept.getString("paths"));
	}

	@Test
	public void missingScoreTextOrShortShowTextIsRefused() throws Exception {
		SubmitCommentActivity c = commentScreen("902", "2108");
		((EditText) c.findViewById(R.id.et_comment)).setText("好");
		((RatingBar) c.findViewById(R.id.bar_score)).setRating(0);
		c.findViewById(R.id.tv_submit).performClick();
		assertEquals("综合评价分数不能为空", ShadowToast.getTextOfLatestToast());
		((RatingBar) c.findViewById(R.id.bar_score)).setRating(2);
		((EditText) c.findViewById(R.id.et_comment)).setText("");
		c.findViewById(R.id.tv_submit).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// Neither refusal may close the screen.
		assertFalse(c.isFinishing());
		// The server's refusal shows its message and the screen stays; submitting again posts again
		// with the photo already uploaded.
		c = commentScreen("999", "2101");
		pick(c, R.id.iv_addphoto1, image("r.png", 10, 10, 0));
		for (int n = 0; n < 2; n++) {
			// The reset makes the wait below see this round's toast and not the previous round's.
			ShadowToast.reset();
			submit(c, "没有的订单");
			assertTrue(ShopServer.waitFor(() -> "订单不存在".equals(ShadowToast.getTextOfLatestToast())));
			// The progress dialog must be dismissed after each refusal so the user can submit
			// again.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		assertFalse(c.isFinishing());

		SubmitShowActivity show = Robolectric.buildActivity(SubmitShowActivity.class,
				new Intent(app, SubmitShowActivity.class).putExtra("id", "2107")).setup().get();
		show.findViewById(R.id.bt_submit).performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) show.findViewById(R.id.et_comment)).setText("一二三四五六七八九");
		show.findViewById(R.id.bt_submit).performClick();
		assertEquals("评论内容不能少于10个字", ShadowToast.getTextOfLatestToast());
		assertFalse(show.isFinishing());
	}

	/** Replies the app can't use end the round with a message; what the failed round kept isn't sent later. */
	@Test
	public void failedUploadsAndPostsLeaveNothingStale() throws Exception {
		// A one-element array lets the handler's lambda read a reply that the test changes midway.
		String[] upload = { "<html>busy</html>" };
		// StringBuffer is synchronized, which matters because the handler appends on the HTTP
		// server's threads while the test reads on its own.
		StringBuffer posted = new StringBuffer();
		// Port 0 lets the system choose a free port, which is read back below.
		HttpServer fake = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		fake.createContext("/api/", ex -> {
			String body = URLDecoder.decode(new String(ex.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8");
			boolean post = ex.getRequestURI().getPath().endsWith("getAddCommentByOrder");
			posted.append(post ? body : "");
			byte[] b = upload[0].getBytes("UTF-8");
			// Every comment post gets status 500, while every other call (the upload) gets 200
			// with the current upload[0] body.
			ex.sendResponseHeaders(post ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		fake.start();
		String base = System.getProperty("ckys.server");
		// The ckys.server property is swapped to the fake's address and restored in finally, even
		// when an assertion fails.
		System.setProperty("ckys.server", "http://localhost:" + fake.getAddress().getPort() + "/");
		// The screen is built after the swap so all its requests go to the fake.
		SubmitCommentActivity c = commentScreen("903", "2105");
		try {
			pick(c, R.id.iv_addphoto1, image("u.png", 10, 10, 0));
			submit(c, "鸭脖很香");
			// The first upload reply is HTML rather than JSON, so the round ends with the
			// upload-failure message.
			assertTrue(ShopServer.waitFor(() -> "图片上传失败，点击发布重新提交".equals(ShadowToast.getTextOfLatestToast())));
			// From here the upload answers as JSON with code "200", so only the post fails.
			upload[0] = "{\"code\":\"200\",\"path\":\"http://localhost/u.png\"}";
			c.findViewById(R.id.tv_submit).performClick();
			assertTrue(ShopServer.waitFor(() -> "评价发布失败，请重试".equals(ShadowToast.getTextOfLatestToast())));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// The photo deleted in the preview: the next post carries no path.
			c.findViewById(R.id.iv_addphoto1).performClick();
			// An empty list from the preview deletes the only photo.
			shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), 1005, new Intent().putExtra("extra_image_items", items()));
			// Clearing posted makes the check below see only the body of the next post.
			posted.setLength(0);
			ShadowToast.reset();
			c.findViewById(R.id.tv_submit).performClick();
			assertTrue(ShopServer.waitFor(() -> ShadowToast.shownToastCount() > 0));
			// The body must carry empty paths, so the path uploaded in the failed round is not
			// reused.
			assertTrue(posted.toString(), posted.toString().contains("\"paths\":\"\""));
		} finally {
			System.setProperty("ckys.server", base);
			fake.stop(0);
		}
		// A photo picked after that is uploaded, not taken for the one sent before.
		File v = image("v.png", 10, 10, 0);
		pick(c, R.id.iv_addphoto1, v);
		String text = "鸭脖很香 " + System.nanoTime();
		submit(c, text);
		assertTrue(ShopServer.waitFor(c::isFinishing));
		assertArrayEquals(Files.readAllBytes(v.toPath()), bytes(comment(text).getString("paths")));
	}

	/** A gallery pick that can't be opened doesn't end the screen: the crop still gets the picked Uri. */
	@Test
	public void aPickThatCannotBeOpenedStillGoesToTheCrop() throws Exception {
		SubmitShowActivity show = Robolectric.buildActivity(SubmitShowActivity.class,
				new Intent(app, SubmitShowActivity.class).putExtra("id", "2107")).setup().get();
		cropApp();
		shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		popupButton(show, R.id.iv_photo3, R.id.item_popupwindows_Photo);
		// gone.png is never written, so the picked Uri points to nothing.
		Uri gone = Uri.fromFile(new File(app.getFilesDir(), "gone.png"));
		shadowOf(show).receiveResult(shadowOf(show).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(gone));
		// The crop intent still carries the picked Uri as its data.
		assertEquals(gone, shadowOf(show).getNextStartedActivity().getData());
	}

	/** Rows of a several-goods comment show their goods; a recycled row shows and keeps only its own text and rating. */
	@Test
	public void commentRowsShowTheirGoodsAndKeepTheirOwnInput() throws Exception {
		ArrayList<OrderSheetEntity> lines = new ArrayList<OrderSheetEntity>();
		for (String id : new String[] { "2108", "2002" }) {
			// Each line is built from JSON with count "2" and a price made of its id plus ".00",
			// so the row text can be checked field by field.
			lines.add(new OrderSheetEntity(new JSONObject().put("itemid", id).put("name", "n" + id).put("spec", "s" + id)
					.put("price", id + ".00").put("count", "2")));
		}
		CommentOrderListAdapter adapter = new CommentOrderListAdapter(app, lines);
		ListView list = new ListView(app);
		// A null convertView makes the adapter inflate a fresh row.
		View row = adapter.getView(0, null, list);
		assertEquals("n2108 s2108 2108.00 2", text(row, R.id.tv_goodsname) + " " + text(row, R.id.tv_spec) + " "
				+ text(row, R.id.tv_price) + " " + text(row, R.id.tv_num));
		EditText edit = row.findViewById(R.id.et_comment);
		RatingBar bar = row.findViewById(R.id.bar_score);
		edit.setText("很好");
		bar.setRating(2);
		// The list hands the row's view to the next goods.
		assertSame(row, adapter.getView(1, row, list));
		assertEquals("n2002", text(row, R.id.tv_goodsname));
		// The recycled row must show position 1's own state (empty text and the default 5 stars),
		// not position 0's input.
		assertEquals("", edit.getText().toString());
		assertEquals(5, bar.getRating(), 0);
		edit.setText("一般");
		// Input is kept per position, so position 0 keeps "很好" after the shared EditText is edited
		// for position 1.
		assertEquals("很好", adapter.getCommentContent(0));
		assertEquals("一般", adapter.getCommentContent(1));
		adapter.getView(0, row, list);
		// Rebinding position 0 restores its saved text and its rating of 2.
		assertEquals("很好", edit.getText().toString());
		assertEquals(2, bar.getRating(), 0);
	}

	// ---- helpers ----

	/** The system's media scanner: Android hands a camera file Uri to it when targetSdk < 30. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as loaded. The data methods below answer null or 0
			// because only call is used.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private OrderActivity ordersToComment() throws Exception {
		// The "index" extra selects the tab, and 2 matches the "page:2" tag that list() looks up.
		Intent i = new Intent(app, OrderActivity.class).putExtra("index", 2);
		OrderActivity a = Robolectric.buildActivity(OrderActivity.class, i).setup().get();
		assertTrue(ShopServer.waitFor(() -> rows(a).getCount() > 0));
		return a;
	}

	private static XListView list(OrderActivity a) {
		// The fragment is found through the framework FragmentManager by its "page:2" tag.
		return ((OrderListFragment) a.getFragmentManager().findFragmentByTag("page:2")).getView().findViewById(R.id.xlv_orders);
	}

	private static MyOrderListAdapter rows(OrderActivity a) {
		// XListView wraps its adapter in a HeaderViewListAdapter for its header and footer, so the
		// order adapter is taken from inside it.
		return (MyOrderListAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	/**
	 * Each row is inflated fresh (null convertView) and matched when its order number contains the
	 * given number. An AssertionError is thrown if no row matches.
	 */
	private static View row(OrderActivity a, String no) {
		for (int n = 0; n < rows(a).getCount(); n++) {
			View v = rows(a).getView(n, null, list(a));
			if (((TextView) v.findViewById(R.id.tv_orderNo)).getText().toString().contains(no)) {
				return v;
			}
		}
		throw new AssertionError("no row " + no);
	}

	private SubmitCommentActivity commentScreen(String oid, String itemid) {
		// The order list is skipped: the order id and item id are put straight into the screen's
		// extras.
		Intent i = new Intent(app, SubmitCommentActivity.class).putExtra("oid", oid).putExtra("itemid", itemid);
		return Robolectric.buildActivity(SubmitCommentActivity.class, i).setup().get();
	}

	/** Taps an empty photo slot and answers the picker with the given files. */
	private static void pick(SubmitCommentActivity c, int slot, File... files) {
		c.findViewById(slot).performClick();
		Intent grid = shadowOf(c).getNextStartedActivity();
		assertEquals(ImageGridActivity.class.getName(), grid.getComponent().getClassName());
		// The grid picker is answered with result code 1004 and the files under
		// extra_result_items.
		shadowOf(c).receiveResult(grid, 1004, new Intent().putExtra("extra_result_items", items(files)));
	}

	private static void submit(SubmitCommentActivity c, String text) throws Exception {
		((EditText) c.findViewById(R.id.et_comment)).setText(text);
		c.findViewById(R.id.tv_submit).performClick();
	}

	private static ArrayList<ImageItem> items(File... files) {
		ArrayList<ImageItem> list = new ArrayList<ImageItem>();
		for (File f : files) {
			ImageItem item = new ImageItem();
			// Only the path is set on each item, and it is the field these tests depend on.
			item.path = f.getAbsolutePath();
			list.add(item);
		}
		return list;
	}

	/** A PNG of noise, padded with zeros after its end to padTo bytes when that is larger. */
	private File image(String name, int w, int h, long padTo) throws Exception {
		File f = new File(app.getFilesDir(), name);
		writeImage(f, w, h);
		if (padTo > 0) {
			try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
				// Padding may only grow the file, so a PNG already larger than padTo fails the
				// test instead of being truncated.
				assertTrue(r.length() <= padTo);
				// setLength fills the added bytes with zeros after the PNG's end.
				r.setLength(padTo);
			}
		}
		return f;
	}

	private static void writeImage(File f, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red rises by one every 8 columns and green every 8 rows, each masked to 0–255.
				img.setRGB(x, y, (x / 8 & 0xff) << 16 | (y / 8 & 0xff) << 8);
			}
		}
		// The parent folder is created first because camera and crop output files may sit in
		// folders that don't exist yet.
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	private static void writeTo(Uri fileUri, int w, int h) throws Exception {
		// Only the path of the Uri is used, so this works only for file: Uris.
		writeImage(new File(fileUri.getPath()), w, h);
	}

	/** A crop app the picker can find. */
	private void cropApp() throws Exception {
		ComponentName crop = new ComponentName("com.android.camera", "com.android.camera.CropImage");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(crop);
		IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
		filter.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(crop, filter);
	}

	/** Answers the crop the screen started by writing its output file. */
	private static void crop(Activity a) throws Exception {
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The screen must ask for a 9:16 crop with an output of 300×530. The output file is then
		// written at that size and the result carries no data.
		assertEquals(9, crop.getIntExtra("aspectX", 0));
		assertEquals(16, crop.getIntExtra("aspectY", 0));
		assertEquals(300, crop.getIntExtra("outputX", 0));
		assertEquals(530, crop.getIntExtra("outputY", 0));
		writeTo(crop.getParcelableExtra("output"), 300, 530);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
	}

	private void popupButton(Activity a, int slot, int button) {
		a.findViewById(slot).performClick();
		// The slot's click is expected to show a popup, and the chosen button's click must dismiss
		// it.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
		assertFalse(popup.isShowing());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static JSONObject comment(String text) throws Exception {
		return find(new JSONArray(ShopServer.get("state/comments")), text);
	}

	private static JSONObject find(JSONArray list, String content) throws Exception {
		for (int n = 0; n < list.length(); n++) {
			// optString lets records without content be skipped instead of throwing.
			if (content.equals(list.getJSONObject(n).optString("content"))) {
				return list.getJSONObject(n);
			}
		}
		throw new AssertionError("not kept: " + content);
	}

	private static byte[] bytes(String path) throws Exception {
		// Kept paths may hold {base} in place of the server's URL, and it is replaced before the
		// fetch.
		try (InputStream in = new URL(path.replace("{base}", ShopServer.URL)).openStream()) {
			return in.readAllBytes();
		}
	}
}
