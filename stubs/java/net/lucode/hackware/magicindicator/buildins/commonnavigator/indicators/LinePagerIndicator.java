// Stand-in for MagicIndicator's LinePagerIndicator: a line along the bottom, under the selected
// title's text, sliding with the pager.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

public class LinePagerIndicator extends View implements IPagerIndicator {
	private float mLineHeight;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<PositionData> mPositions;
	private int mPosition;
	private float mPositionOffset;

	public LinePagerIndicator(Context context) {
		super(context);
		mPaint.setStyle(Paint.Style.FILL);
		mLineHeight = 3 * context.getResources().getDisplayMetrics().density;
	}

	/** The app sets only mode 1 (MODE_WRAP_CONTENT): the line spans the title's text. */
	public void setMode(int mode) {
	}

	/** Only the first colour is used. */
	public void setColors(Integer... colors) {
		// The library picks a colour per page from this list and blends neighbouring colours while
		// scrolling; this stub paints the line for every page in the first colour.
		if (colors != null && colors.length > 0) {
			mPaint.setColor(colors[0]);
		}
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mPosition = position;
		mPositionOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		mPosition = position;
		mPositionOffset = 0;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPositionDataProvide(List<PositionData> dataList) {
		mPositions = dataList;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPositions == null || mPositions.isEmpty()) {
			return;
		}
		int from = Math.min(Math.max(mPosition, 0), mPositions.size() - 1);
		int to = Math.min(from + 1, mPositions.size() - 1);
		PositionData a = mPositions.get(from);
		PositionData b = mPositions.get(to);
		// The library can ease both edges with interpolators; here both move linearly.
		float left = a.mContentLeft + (b.mContentLeft - a.mContentLeft) * mPositionOffset;
		float right = a.mContentRight + (b.mContentRight - a.mContentRight) * mPositionOffset;
		float bottom = getHeight() - getPaddingBottom();
		canvas.drawRect(left, bottom - mLineHeight, right, bottom, mPaint);
	}
}
