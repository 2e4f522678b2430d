/*
 * Feeds a MagicIndicator CommonNavigator with one title per entry of the SortListIEntity list,
 * plus a line indicator under the selected title. Tapping a title moves the ViewPager to the page
 * at the same index. The pager's pages therefore need to match the list entries in both order and
 * count.
 */
package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lorlebex.ckys.entity.SortListIEntity;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class GoodsListNavigatorAdapter extends CommonNavigatorAdapter {
    private ViewPager mPager;
    private SortListIEntity dataList;

    public GoodsListNavigatorAdapter(Context context, ViewPager mPager, SortListIEntity dl) {
        // dataList must hold a non-null list, because getCount and getTitleView read it on every
        // call.
        this.dataList = dl;
        this.mPager = mPager;

    }

    @Override
    public int getCount() {
        return dataList.getList().size();
    }

    @Override
    public IPagerTitleView getTitleView(Context context, final int index) {
        // ColorTransitionPagerTitleView blends between the normal and selected colours as the
        // pager scrolls between neighbouring tabs.
        SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
        simplePagerTitleView.setNormalColor(Color.parseColor("#1b1b1b"));
        simplePagerTitleView.setSelectedColor(Color.parseColor("#e53b33"));
        simplePagerTitleView.setText(dataList.getList().get(index).getName());
        simplePagerTitleView.setTextSize(14);
        // The padding is in pixels: 20 left and right, 5 at the bottom.
        simplePagerTitleView.setPadding(20, 0, 20, 5);
        simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index is final and captured per title, so each title jumps to its own page.
                mPager.setCurrentItem(index);
            }
        });
        return simplePagerTitleView;
    }

    @Override
    public IPagerIndicator getIndicator(Context context) {
        LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
        linePagerIndicator.setMode(1);
        linePagerIndicator.setColors(Color.parseColor("#e53b33"));
        linePagerIndicator.setPadding(0,0,0,0);
        return linePagerIndicator;
    }
}
