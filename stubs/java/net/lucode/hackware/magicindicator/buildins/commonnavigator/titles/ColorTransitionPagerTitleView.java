// Stand-in for MagicIndicator's ColorTransitionPagerTitleView: a SimplePagerTitleView whose colour
// blends from normal to selected as the pager scrolls onto its page.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.titles;

import android.animation.ArgbEvaluator;
import android.content.Context;

public class ColorTransitionPagerTitleView extends SimplePagerTitleView {
	private static final ArgbEvaluator EVALUATOR = new ArgbEvaluator();

	public ColorTransitionPagerTitleView(Context context) {
		super(context);
	}

	@Override
	public void onScrollSelect(int index, int totalCount, float selectedPercent) {
		setTextColor((Integer) EVALUATOR.evaluate(selectedPercent, mNormalColor, mSelectedColor));
	}
}
