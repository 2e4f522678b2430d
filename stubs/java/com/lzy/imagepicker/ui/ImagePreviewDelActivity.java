// Stand-in for lzy ImagePicker's ImagePreviewDelActivity: pages through the picked images
// (ImagePicker.EXTRA_IMAGE_ITEMS, starting at EXTRA_SELECTED_IMAGE_POSITION), "删除" removes the
// shown one, and leaving returns the rest under EXTRA_IMAGE_ITEMS with RESULT_CODE_BACK. Views are
// built in code.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

public class ImagePreviewDelActivity extends Activity {
	/** View ids (outside the app's resource id range), for finding the views. */
	public static final int ID_BACK = 0x0a0b0201;
	public static final int ID_DELETE = 0x0a0b0202;
	public static final int ID_PAGER = 0x0a0b0203;

	private ArrayList<ImageItem> mImages;
	private ViewPager mPager;
	private TextView tv_title;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImages = (ArrayList<ImageItem>) getIntent().getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
		if (mImages == null) {
			mImages = new ArrayList<ImageItem>();
		}
		int position = getIntent().getIntExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0);
		setContentView(buildView());
		mPager.setCurrentItem(position, false);
		updateTitle();
	}

	private View buildView() {
		float density = getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(Color.parseColor("#303135"));
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (48 * density)));

		Button btn_back = new Button(this);
		btn_back.setId(ID_BACK);
		btn_back.setText("返回");
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		bar.addView(btn_back);

		tv_title = new TextView(this);
		tv_title.setTextColor(Color.WHITE);
		tv_title.setTextSize(18);
		tv_title.setGravity(Gravity.CENTER);
		bar.addView(tv_title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		Button btn_del = new Button(this);
		btn_del.setId(ID_DELETE);
		btn_del.setText("删除");
		btn_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletes at once; the library's ImagePreviewDelActivity first asks for
				// confirmation in a dialog.
				deleteCurrent();
			}
		});
		bar.addView(btn_del);

		mPager = new ViewPager(this);
		mPager.setId(ID_PAGER);
		mPager.setAdapter(new PreviewAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle();
			}
		});
		root.addView(mPager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	private void updateTitle() {
		if (mImages.isEmpty()) {
			tv_title.setText("");
		} else {
			tv_title.setText((mPager.getCurrentItem() + 1) + "/" + mImages.size());
		}
	}

	private void deleteCurrent() {
		if (mImages.isEmpty()) {
			return;
		}
		mImages.remove(mPager.getCurrentItem());
		if (mImages.isEmpty()) {
			finishWithResult();
			return;
		}
		mPager.getAdapter().notifyDataSetChanged();
		updateTitle();
	}

	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, mImages);
		setResult(ImagePicker.RESULT_CODE_BACK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	private class PreviewAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Pages are rebuilt after a delete.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are plain ImageViews with no zoom, whereas the library's preview pages are
			// PhotoViews.
			ImageView iv = new ImageView(ImagePreviewDelActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if (ImagePicker.getInstance().getImageLoader() != null) {
				int width = getResources().getDisplayMetrics().widthPixels;
				int height = getResources().getDisplayMetrics().heightPixels;
				ImagePicker.getInstance().getImageLoader().displayImage(ImagePreviewDelActivity.this,
						mImages.get(position).path, iv, width, height);
			}
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
