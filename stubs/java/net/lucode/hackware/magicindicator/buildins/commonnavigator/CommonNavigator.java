// Stand-in for MagicIndicator's CommonNavigator: a horizontally scrollable row of the adapter's
// title views with the adapter's indicator drawn over them.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

public class CommonNavigator extends FrameLayout {
	private HorizontalScrollView mScrollView;
	private LinearLayout mTitleContainer;
	private FrameLayout mContent;
	private CommonNavigatorAdapter mAdapter;
	private IPagerIndicator mIndicator;
	private List<IPagerTitleView> mTitles = new ArrayList<IPagerTitleView>();
	private List<PositionData> mPositions = new ArrayList<PositionData>();
	/** Titles share the width equally when true; otherwise each keeps its own and the row scrolls. */
	private boolean mAdjustMode;
	private int mCurrentIndex;

	public CommonNavigator(Context context) {
		super(context);
		mScrollView = new HorizontalScrollView(context);
		mScrollView.setHorizontalScrollBarEnabled(false);
		mScrollView.setFillViewport(true);
		mContent = new FrameLayout(context);
		mTitleContainer = new LinearLayout(context);
		mTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
		mContent.addView(mTitleContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScrollView.addView(mContent, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(mScrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdjustMode(boolean adjustMode) {
		mAdjustMode = adjustMode;
		if (mAdapter != null) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Unlike the library, which registers a data-set observer on its adapter and rebuilds when the
	 * adapter reports a change, this stub rebuilds only here, in setAdjustMode and in direct calls
	 * to notifyDataSetChanged.
	 */
	public void setAdapter(CommonNavigatorAdapter adapter) {
		if (mAdapter == adapter) {
			return;
		}
		mAdapter = adapter;
		notifyDataSetChanged();
	}

	/** Rebuilds the titles and the indicator from the adapter, keeping the selected index. */
	public void notifyDataSetChanged() {
		mTitleContainer.removeAllViews();
		if (mIndicator != null) {
			mContent.removeView((View) mIndicator);
			mIndicator = null;
		}
		mTitles.clear();
		mPositions.clear();
		if (mAdapter == null) {
			return;
		}
		Context context = getContext();
		int count = mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			IPagerTitleView title = mAdapter.getTitleView(context, i);
			LinearLayout.LayoutParams lp;
			// The library builds adjust mode without a HorizontalScrollView; this stub keeps the
			// scroll view in every mode and only stops scrollToTitle from moving it.
			if (mAdjustMode) {
				lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			} else {
				lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			mTitleContainer.addView((View) title, lp);
			mTitles.add(title);
		}
		mIndicator = mAdapter.getIndicator(context);
		if (mIndicator != null) {
			mContent.addView((View) mIndicator, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (mCurrentIndex >= count) {
			mCurrentIndex = count > 0 ? count - 1 : 0;
		}
		if (count > 0) {
			onPageSelected(mCurrentIndex);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mPositions.clear();
		for (int i = 0; i < mTitleContainer.getChildCount(); i++) {
			View v = mTitleContainer.getChildAt(i);
			PositionData data = new PositionData();
			if (v instanceof TextView) {
				TextView tv = (TextView) v;
				Paint paint = tv.getPaint();
				int textWidth = (int) paint.measureText(tv.getText().toString());
				int center = v.getLeft() + tv.getPaddingLeft()
						+ (v.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight()) / 2;
				data.mContentLeft = center - textWidth / 2;
				data.mContentRight = center + textWidth / 2;
			} else {
				data.mContentLeft = v.getLeft() + v.getPaddingLeft();
				data.mContentRight = v.getRight() - v.getPaddingRight();
			}
			mPositions.add(data);
		}
		if (mIndicator != null) {
			mIndicator.onPositionDataProvide(mPositions);
		}
		scrollToTitle(mCurrentIndex, false);
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		int count = mTitles.size();
		float current = position + positionOffset;
		for (int i = 0; i < count; i++) {
			// The library tells titles about scrolling through onEnter and onLeave calls from a
			// navigator helper; this stub instead gives each title one value, 1 - |i - (position +
			// offset)| floored at 0, so with position 1 and offset 0.25 title 1 gets 0.75, title 2
			// gets 0.25 and title 0 gets 0.
			float percent = 1 - Math.abs(i - current);
			mTitles.get(i).onScrollSelect(i, count, percent < 0 ? 0 : percent);
		}
		if (mIndicator != null) {
			mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	public void onPageSelected(int position) {
		mCurrentIndex = position;
		int count = mTitles.size();
		for (int i = 0; i < count; i++) {
			if (i == position) {
				mTitles.get(i).onSelected(i, count);
			} else {
				mTitles.get(i).onDeselected(i, count);
			}
		}
		if (mIndicator != null) {
			mIndicator.onPageSelected(position);
		}
		scrollToTitle(position, true);
	}

	public void onPageScrollStateChanged(int state) {
		if (mIndicator != null) {
			mIndicator.onPageScrollStateChanged(state);
		}
	}

	/** Scrolls the row so that the given title sits in the middle, as far as the row allows. */
	private void scrollToTitle(int index, boolean smooth) {
		if (mAdjustMode || index < 0 || index >= mTitleContainer.getChildCount()) {
			return;
		}
		View v = mTitleContainer.getChildAt(index);
		int x = v.getLeft() + v.getWidth() / 2 - mScrollView.getWidth() / 2;
		if (smooth) {
			mScrollView.smoothScrollTo(x, 0);
		} else {
			mScrollView.scrollTo(x, 0);
		}
	}
}
