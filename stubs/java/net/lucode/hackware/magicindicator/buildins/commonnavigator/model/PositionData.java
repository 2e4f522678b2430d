// Stand-in for MagicIndicator's PositionData: where one title sits in a CommonNavigator.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

public class PositionData {
	/** Horizontal span of the title's text (or its padded content). */
	public int mContentLeft;
	public int mContentRight;
}
