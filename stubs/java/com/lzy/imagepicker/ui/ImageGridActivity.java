// Stand-in for lzy ImagePicker's ImageGridActivity: a grid of the device's images (MediaStore)
// where the user ticks up to ImagePicker's select limit; "完成" returns the ticked ones under
// ImagePicker.EXTRA_RESULT_ITEMS with ImagePicker.RESULT_CODE_ITEMS. Views are built in code.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.database.Cursor;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

public class ImageGridActivity extends Activity {
	/** View ids (outside the app's resource id range), for finding the views. */
	public static final int ID_BACK = 0x0a0b0101;
	public static final int ID_DONE = 0x0a0b0102;
	public static final int ID_GRID = 0x0a0b0103;

	private ArrayList<ImageItem> mImages = new ArrayList<ImageItem>();
	private ArrayList<ImageItem> mSelected = new ArrayList<ImageItem>();
	private int mLimit;
	private int mCellSize;
	private Button btn_done;
	private GridAdapter mAdapter;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLimit = ImagePicker.getInstance().getSelectLimit();
		ArrayList<ImageItem> picked = (ArrayList<ImageItem>) getIntent().getSerializableExtra(ImagePicker.EXTRA_SELECTED_IMAGES);
		if (picked != null) {
			mSelected.addAll(picked);
		}
		loadImages();
		mCellSize = getResources().getDisplayMetrics().widthPixels / 3;
		setContentView(buildView());
		updateDoneButton();
	}

	/** All images of the device, newest first. */
	private void loadImages() {
		// Queries MediaStore on the main thread during onCreate; the library's ImageGridActivity
		// loads through a LoaderManager in the background and groups images by folder.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return;
		}
		try {
			int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(column);
				if (path != null) {
					ImageItem item = new ImageItem();
					item.path = path;
					mImages.add(item);
				}
			}
		} finally {
			cursor.close();
		}
	}

	private View buildView() {
		float density = getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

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
				finish();
			}
		});
		bar.addView(btn_back);

		TextView tv_title = new TextView(this);
		tv_title.setText("图片");
		tv_title.setTextColor(Color.WHITE);
		tv_title.setTextSize(18);
		tv_title.setGravity(Gravity.CENTER);
		bar.addView(tv_title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		btn_done = new Button(this);
		btn_done.setId(ID_DONE);
		btn_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, mSelected);
				setResult(ImagePicker.RESULT_CODE_ITEMS, data);
				finish();
			}
		});
		bar.addView(btn_done);

		GridView gv_images = new GridView(this);
		gv_images.setId(ID_GRID);
		gv_images.setNumColumns(3);
		mAdapter = new GridAdapter();
		gv_images.setAdapter(mAdapter);
		gv_images.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggle(mImages.get(position));
			}
		});
		root.addView(gv_images, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}

	private int indexOfSelected(ImageItem item) {
		for (int i = 0; i < mSelected.size(); i++) {
			if (mSelected.get(i).path.equals(item.path)) {
				return i;
			}
		}
		return -1;
	}

	private void toggle(ImageItem item) {
		int index = indexOfSelected(item);
		if (index >= 0) {
			mSelected.remove(index);
		} else if (mSelected.size() >= mLimit) {
			Toast.makeText(this, "最多选择" + mLimit + "张图片", Toast.LENGTH_SHORT).show();
			return;
		} else {
			mSelected.add(item);
		}
		updateDoneButton();
		mAdapter.notifyDataSetChanged();
	}

	private void updateDoneButton() {
		btn_done.setText("完成(" + mSelected.size() + "/" + mLimit + ")");
	}

	private class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public ImageItem getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout cell = (FrameLayout) convertView;
			if (cell == null) {
				cell = new FrameLayout(ImageGridActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mCellSize));
				ImageView iv = new ImageView(ImageGridActivity.this);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(iv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				CheckBox cb = new CheckBox(ImageGridActivity.this);
				cb.setClickable(false);
				cb.setFocusable(false);
				cell.addView(cb, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
			}
			ImageItem item = mImages.get(position);
			ImageView iv = (ImageView) cell.getChildAt(0);
			CheckBox cb = (CheckBox) cell.getChildAt(1);
			if (ImagePicker.getInstance().getImageLoader() != null) {
				ImagePicker.getInstance().getImageLoader().displayImage(ImageGridActivity.this, item.path, iv, mCellSize, mCellSize);
			}
			cb.setChecked(indexOfSelected(item) >= 0);
			return cell;
		}
	}
}
