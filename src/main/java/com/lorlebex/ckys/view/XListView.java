/*
 * Extends ListView with a header whose height follows a downward pull, and a footer that asks for
 * more rows. onTouchEvent resizes the header container while the list is at its top. On release
 * past mHeaderHeight it sets mPullRefreshing and calls onRefresh, and stopRefresh clears that flag
 * and folds the header. The footer's click listener and the idle-at-end scroll listener both go
 * through startLoadMore, which sets mPullLoading until stopLoadMore clears it.
 */
package com.lorlebex.ckys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlebex.ckys.R;

/**
 * A ListView with pull-down-to-refresh in a header and load-more in a footer. Pulling the header
 * past its height and letting go calls onRefresh. Tapping the footer, or a scroll that stops at
 * the end of the list, calls onLoadMore. The caller ends both with stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {
	// The header follows the finger at this fraction of the pull.
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * Null until setXListViewListener is called; while it is null each callback is skipped, but
	 * the flags still change.
	 */
	private IXListViewListener mListViewListener;

	private LinearLayout mHeaderContainer;
	private View mHeaderContent;
	private TextView mHeaderHintView;
	private TextView mHeaderTimeView;
	private ProgressBar mHeaderProgressBar;
	/**
	 * Read from the content's layout params in init. A pull must pass this height to arm a
	 * refresh, and a running refresh holds the header at it.
	 */
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	/**
	 * Raw Y of the previous touch event, or -1 when no gesture is being tracked.
	 */
	private float mLastY = -1;

	private View mFooterContent;
	private TextView mFooterHintView;
	private ProgressBar mFooterProgressBar;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContainer = header.findViewById(R.id.xlistview_header_container);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHintView = header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeView = header.findViewById(R.id.xlistview_header_time);
		mHeaderProgressBar = header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHeight = mHeaderContent.getLayoutParams().height;
		// Added as a non-selectable header, so it takes adapter position 0 and counts in getCount.
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterHintView = footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgressBar = footer.findViewById(R.id.xlistview_footer_progressbar);
		// Loading more is off by default, so the footer content starts hidden until
		// setPullLoadEnable(true).
		mFooterContent.setVisibility(View.GONE);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a running load do not call onLoadMore a second time.
				if (!mPullLoading) {
					startLoadMore();
				}
			}
		});
		addFooterView(footer, null, false);

		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The last position is the footer, counted by getCount: with 20 items plus header
				// and footer, getCount is 22 and getLastVisiblePosition must be 21.
				if (scrollState == SCROLL_STATE_IDLE && mEnablePullLoad && !mPullLoading
						&& getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows or hides the "查看更多" footer. A load in progress keeps its footer until stopLoadMore.
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		// While a load runs, the footer stays shown, and stopLoadMore applies the stored flag
		// later.
		if (!mPullLoading) {
			mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		}
	}

	public void stopRefresh() {
		// The hint is reset only for a running refresh, but the header is folded either way.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHint(R.string.xlistview_header_hint_normal, false);
		}
		resetHeaderHeight();
	}

	public void stopLoadMore() {
		mPullLoading = false;
		setFooterLoading(false);
		mFooterContent.setVisibility(mEnablePullLoad ? View.VISIBLE : View.GONE);
	}

	public void setRefreshTime(String time) {
		mHeaderTimeView.setText(time);
	}

	/**
	 * Shows the loading footer and asks the listener for the next page.
	 */
	public void startLoadMore() {
		mPullLoading = true;
		mFooterContent.setVisibility(View.VISIBLE);
		setFooterLoading(true);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A move that arrives after mLastY was reset starts from its own position, so its first
		// delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Takes over only at the top of the list, and only if the header is already open or
			// the finger moves down, so upward scrolling stays with ListView.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getVisibleHeight() > 0 || deltaY > 0)) {
				// Example: a 90 px downward move from height 0 gives 0 + (int)(90 / 1.8) = 50 px,
				// and moving up shrinks the header down to 0.
				setVisibleHeight(getVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				if (getVisibleHeight() > mHeaderHeight) {
					setHeaderHint(R.string.xlistview_header_hint_ready, false);
				} else {
					setHeaderHint(R.string.xlistview_header_hint_normal, false);
				}
				// Keeps the list pinned at the header, and returning true stops ListView from
				// scrolling as well.
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// Example: with mHeaderHeight 60, a release at 61 px starts a refresh, while a
				// release at 60 px only folds the header back.
				if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > mHeaderHeight) {
					mPullRefreshing = true;
					setHeaderHint(R.string.xlistview_header_hint_loading, true);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Runs after the flag is set, so a new refresh holds the full header and any other
				// release folds it to 0.
				resetHeaderHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private int getVisibleHeight() {
		// The container's layout height is how much of the header shows.
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		// The container must carry LinearLayout.LayoutParams, or this cast throws
		// ClassCastException.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	// While refreshing the whole header stays in view; otherwise it is folded away.
	private void resetHeaderHeight() {
		setVisibleHeight(mPullRefreshing ? mHeaderHeight : 0);
	}

	private void setHeaderHint(int resId, boolean loading) {
		mHeaderHintView.setText(resId);
		// INVISIBLE keeps the bar's space, so the hint does not shift when loading starts or
		// stops.
		mHeaderProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
	}

	private void setFooterLoading(boolean loading) {
		mFooterProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
		mFooterHintView.setText(loading ? R.string.xlistview_footer_hint_loading
				: R.string.xlistview_footer_hint_normal);
	}
}
