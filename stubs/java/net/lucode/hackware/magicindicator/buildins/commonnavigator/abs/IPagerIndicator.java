// Stand-in for MagicIndicator's IPagerIndicator: the mark a CommonNavigator draws over its titles
// (must be a View).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

public interface IPagerIndicator {
	void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

	void onPageSelected(int position);

	void onPageScrollStateChanged(int state);

	/** The titles' places inside the navigator, in title order. */
	void onPositionDataProvide(List<PositionData> dataList);
}
