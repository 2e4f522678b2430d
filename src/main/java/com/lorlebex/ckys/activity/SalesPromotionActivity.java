/*
 * Shows a promotional image card and routes a tap on it, or on the join button, to a detail screen
 * chosen from the ADEntity passed in the "data" extra. The image comes from the disk cache for the
 * URL stored under AL_url, or ImageLoader loads that URL when it is not cached. generateADEntity
 * shows the join button only when the entity's join flag is "1". Each tap on the image or the join
 * button finishes this screen, and the close icon finishes it without navigating.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.entity.ADEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class SalesPromotionActivity extends Activity {

	private Context context;
	private ImageView iv_al;
	private ImageView iv_close;
	private TextView tv_join;
	private Bitmap bitmap;
	private RelativeLayout rl_al;
	@SuppressWarnings("unused")
	private String TAG = "SalesPromotionActivity";
	private String appopenid = "";
	private ADEntity entity;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题
		setContentView(R.layout.sales_promotion_layout);

		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out); // 添加动画

		context = this;
		// The new ADEntity is replaced at once by the extra, so entity is null when no "data"
		// extra was passed.
		entity = new ADEntity();
		entity = (ADEntity) getIntent().getSerializableExtra("data");
		appopenid = SharedPreferenceUtils.getStringValue(context,
				"appopenid");
		iv_al = findViewById(R.id.iv_al);
		iv_close = findViewById(R.id.iv_close);
		tv_join = findViewById(R.id.bt_join);
		rl_al = findViewById(R.id.rl_al);

		// The card is the screen width minus 120 px, and its height is scaled by 74/63. A 1080 px
		// wide screen gives a width of 960 and a height of 960*74/63 = 1127 after integer
		// division.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int width = dm.widthPixels - 120;
		ViewGroup.LayoutParams lp = rl_al.getLayoutParams();
		lp.width = width;
		lp.height = width * 74 / 63;
		rl_al.setLayoutParams(lp);

		// Prefers a bitmap already in the disk cache. Otherwise ImageLoader fetches the same URL,
		// caching on disk only and resetting the view first.
		bitmap = Utils.getDiscCacheImage(SharedPreferenceUtils.getStringValue(
				context, "AL_url"));
		if (bitmap != null) {
			iv_al.setImageBitmap(bitmap);
		} else {
			DisplayImageOptions options;
			DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
					.cacheInMemory(false).resetViewBeforeLoading(true)
					.cacheOnDisk(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.considerExifParams(true);
			options = builder.build();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(SharedPreferenceUtils.getStringValue(
					context, "AL_url"), iv_al, options);
		}

		generateADEntity();

		iv_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		tv_join.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// A non-empty activity id other than "0" opens ADDetailActvity with link,
				// activityid and limitnum, plus the item id when it is non-empty. Otherwise a
				// non-zero item id opens DetailActvity with link, id and image path. Failing both,
				// a non-empty link alone opens ADDetailActvity, and with no link nothing opens.
				// For example, activity id "0" with item id "15" goes to DetailActvity.
				String activityid = entity.getId();
				String id = entity.getItemid();
				String link = entity.getLink();
				String limitnum = entity.getLimitnum();

				if (Utils.isNotEmptyString(activityid)
						&& !activityid.equals("0")) {
					if (Utils.isNotEmptyString(id)) {
						Intent i = new Intent();
						i.putExtra("link", link);
						i.putExtra("id", id);
						i.putExtra("activityid", activityid);
						i.putExtra("limitnum", limitnum);
						i.setClass(context, ADDetailActvity.class);
						startActivity(i);
					} else {
						Intent i = new Intent();
						i.putExtra("link", link);
						i.putExtra("activityid", activityid);
						i.putExtra("limitnum", limitnum);
						i.setClass(context, ADDetailActvity.class);
						startActivity(i);
					}
				} else {
					if (Utils.isNotEmptyString(id) && !id.equals("0")) {
						Intent i = new Intent();
						i.putExtra("link", link);
						i.putExtra("id", id);
						i.putExtra("imgpath", entity.getPath());
						i.setClass(context, DetailActvity.class);
						startActivity(i);
					} else {
						if (Utils.isNotEmptyString(link)) {
							Intent i = new Intent();
							i.putExtra("link", link);
							i.setClass(context, ADDetailActvity.class);
							startActivity(i);
						}
					}
				}
				// Runs after every tap, so this screen closes whether or not a detail screen was
				// started.
				finish();
			}
		});

		// Repeats the join button's routing exactly, so any change to one must be mirrored in the
		// other.
		iv_al.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				String activityid = entity.getId();
				String id = entity.getItemid();
				String link = entity.getLink();
				String limitnum = entity.getLimitnum();

				if (Utils.isNotEmptyString(activityid)
						&& !activityid.equals("0")) {
					if (Utils.isNotEmptyString(id)) {
						Intent i = new Intent();
						i.putExtra("link", link);
						i.putExtra("id", id);
						i.putExtra("activityid", activityid);
						i.putExtra("limitnum", limitnum);
						i.setClass(context, ADDetailActvity.class);
						startActivity(i);
					} else {
						Intent i = new Intent();
						i.putExtra("link", link);
						i.putExtra("activityid", activityid);
						i.putExtra("limitnum", limitnum);
						i.setClass(context, ADDetailActvity.class);
						startActivity(i);
					}
				} else {
					if (Utils.isNotEmptyString(id) && !id.equals("0")) {
						Intent i = new Intent();
						i.putExtra("link", link);
						i.putExtra("id", id);
						i.putExtra("imgpath", entity.getPath());
						i.setClass(context, DetailActvity.class);
						startActivity(i);
					} else {
						if (Utils.isNotEmptyString(link)) {
							Intent i = new Intent();
							i.putExtra("link", link);
							i.setClass(context, ADDetailActvity.class);
							startActivity(i);
						}
					}
				}
				finish();
			}
		});

	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs after the views are bound and only when an entity arrived. The join button stays
	 * visible only for a join value of "1"; any other value hides it with GONE.
	 */
	private void generateADEntity() {
		if (entity != null) {
			if (entity.getJoin().equals("1")) {
				tv_join.setVisibility(View.VISIBLE);
			} else {
				tv_join.setVisibility(View.GONE);
			}
		}
	}
}
