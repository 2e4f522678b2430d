/*
 * Supplies a MagicIndicator CommonNavigator with one tab title per string in dataList and a line
 * indicator beneath the selected tab. Each title fades from dark grey to red as its page is
 * selected. Tapping a title moves the attached ViewPager to that index, so titles and pages must
 * share the same order and count.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class OrderListNavigatorAdapter extends CommonNavigatorAdapter {
    private ArrayList<String> dataList;
    private ViewPager mPager;

    public OrderListNavigatorAdapter(Context context, ViewPager mPager, ArrayList<String> dataList) {
        this.dataList = dataList;
        this.mPager = mPager;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public IPagerTitleView getTitleView(Context context, final int index) {
        SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
        simplePagerTitleView.setNormalColor(Color.parseColor("#1b1b1b"));
        simplePagerTitleView.setSelectedColor(Color.parseColor("#e53b33"));
        simplePagerTitleView.setText(dataList.get(index));
        simplePagerTitleView.setTextSize(14);
        simplePagerTitleView.setPadding(20, 0, 20, 5);
        // Because index is final, this listener always switches to the page this title was built
        // for.
        simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPager.setCurrentItem(index);
            }
        });
        return simplePagerTitleView;
    }

    @Override
    public IPagerIndicator getIndicator(Context context) {
        // The line uses the same red as a selected title, so the indicator matches the active
        // text.
        LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
        linePagerIndicator.setMode(1);
        linePagerIndicator.setColors(Color.parseColor("#e53b33"));
        linePagerIndicator.setPadding(0, 0, 0, 0);
        return linePagerIndicator;
    }
}
