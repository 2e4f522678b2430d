// Stand-in for MagicIndicator's IPagerTitleView: one title of a CommonNavigator (must be a View).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {
	void onSelected(int index, int totalCount);

	void onDeselected(int index, int totalCount);

	/** While the pager scrolls: how much this title is the current one, from 0 to 1. */
	void onScrollSelect(int index, int totalCount, float selectedPercent);
}
