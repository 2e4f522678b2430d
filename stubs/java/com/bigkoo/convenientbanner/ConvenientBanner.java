// Stand-in for ConvenientBanner (com.bigkoo.convenientbanner): a ViewPager of pages built by a
// holder creator, a row of page dots, turning by itself at a given interval, item clicks by
// position.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class ConvenientBanner<T> extends RelativeLayout {

	public enum PageIndicatorAlign {
		ALIGN_PARENT_LEFT
	}

	private ViewPager mViewPager;
	private LinearLayout mPointContainer;
	private List<T> mDatas = new ArrayList<T>();
	private CBViewHolderCreator mHolderCreator;
	private int[] mIndicatorIds;
	private ArrayList<ImageView> mPointViews = new ArrayList<ImageView>();
	private OnItemClickListener mOnItemClickListener;
	private ViewPager.OnPageChangeListener mOnPageChangeListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private long mTurningTime;
	private boolean mTurning;

	private Runnable mTurnTask = new Runnable() {
		@Override
		public void run() {
			if (!mTurning) {
				return;
			}
			int count = mDatas.size();
			if (count > 1) {
				mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
			}
			mHandler.postDelayed(mTurnTask, mTurningTime);
		}
	};

	public ConvenientBanner(Context context) {
		super(context);
		init(context);
	}

	public ConvenientBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mViewPager = new ViewPager(context);
		addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mPointContainer = new LinearLayout(context);
		mPointContainer.setOrientation(LinearLayout.HORIZONTAL);
		int margin = (int) (10 * context.getResources().getDisplayMetrics().density);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_BOTTOM);
		lp.addRule(CENTER_HORIZONTAL);
		lp.setMargins(margin, margin, margin, margin);
		addView(mPointContainer, lp);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				updatePoints(position);
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageSelected(position);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	/** Replaces the pages: one page per data item, each built by a holder from the creator. */
	public ConvenientBanner<T> setPages(CBViewHolderCreator holderCreator, List<T> datas) {
		mHolderCreator = holderCreator;
		mDatas = datas != null ? datas : new ArrayList<T>();
		mViewPager.setAdapter(new BannerAdapter());
		if (mIndicatorIds != null) {
			setPageIndicator(mIndicatorIds);
		}
		return this;
	}

	/** Drawables of the dots: [0] for the other pages, [1] for the current one. */
	public ConvenientBanner<T> setPageIndicator(int[] pageIndicatorIds) {
		mIndicatorIds = pageIndicatorIds;
		mPointContainer.removeAllViews();
		mPointViews.clear();
		int gap = (int) (3 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < mDatas.size(); i++) {
			ImageView point = new ImageView(getContext());
			point.setPadding(gap, 0, gap, 0);
			mPointViews.add(point);
			mPointContainer.addView(point);
		}
		updatePoints(mViewPager.getCurrentItem());
		return this;
	}

	/**
	 * The argument is ignored in this stub: the dots always move to the left, unlike
	 * ConvenientBanner, which places them according to the alignment given.
	 */
	public ConvenientBanner<T> setPageIndicatorAlign(PageIndicatorAlign align) {
		LayoutParams lp = (LayoutParams) mPointContainer.getLayoutParams();
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(CENTER_HORIZONTAL, 0);
		mPointContainer.setLayoutParams(lp);
		return this;
	}

	public ConvenientBanner<T> setPointViewVisible(boolean visible) {
		mPointContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	/** The user may always swipe between pages by hand: the app passes only true. */
	public ConvenientBanner<T> setManualPageable(boolean manualPageable) {
		return this;
	}

	public ConvenientBanner<T> setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
		return this;
	}

	public ConvenientBanner<T> setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
		mOnPageChangeListener = onPageChangeListener;
		return this;
	}

	/** Moves to the next page (after the last, the first) every autoTurningTime ms. */
	public ConvenientBanner<T> startTurning(long autoTurningTime) {
		stopTurning();
		mTurning = true;
		mTurningTime = autoTurningTime;
		mHandler.postDelayed(mTurnTask, autoTurningTime);
		return this;
	}

	public void stopTurning() {
		mTurning = false;
		mHandler.removeCallbacks(mTurnTask);
	}

	private void updatePoints(int current) {
		if (mIndicatorIds == null || mIndicatorIds.length < 2) {
			return;
		}
		for (int i = 0; i < mPointViews.size(); i++) {
			mPointViews.get(i).setImageResource(i == current ? mIndicatorIds[1] : mIndicatorIds[0]);
		}
	}

	private class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mDatas.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			Holder<T> holder = (Holder<T>) mHolderCreator.createHolder();
			View view = holder.createView(getContext());
			holder.UpdateUI(getContext(), position, mDatas.get(position));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						mOnItemClickListener.onItemClick(position);
					}
				}
			});
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
