package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.lorlebex.ckys.activity.SortGoodsActivity;
import com.lorlebex.ckys.entity.SortListIEntity;
import com.lorlebex.ckys.entity.SortListItem;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * The category tabs of the main page. There is no pager behind them: tapping a title opens
 * SortGoodsActivity with the whole category list and the tapped index.
 */
public class MainNavigatorAdapter extends CommonNavigatorAdapter {
    private Context context;
    private SortListIEntity dataList;

    public MainNavigatorAdapter(Context context, SortListIEntity dl) {
        this.context = context;
        this.dataList = dl;
    }

    @Override
    public int getCount() {
        return dataList.getList().size();
    }

    @Override
    public IPagerTitleView getTitleView(Context context, final int index) {
        SimplePagerTitleView simplePagerTitleView = new ColorTransitionPagerTitleView(context);
        simplePagerTitleView.setNormalColor(Color.parseColor("#1b1b1b"));
        simplePagerTitleView.setSelectedColor(Color.parseColor("#e53b33"));
        simplePagerTitleView.setText(((SortListItem) dataList.getList().get(index)).getName());
        simplePagerTitleView.setTextSize(14);
        simplePagerTitleView.setPadding(20, 0, 20, 5);
        simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(MainNavigatorAdapter.this.context, SortGoodsActivity.class);
                i.putExtra("categorylist", dataList);
                i.putExtra("index", index);
                MainNavigatorAdapter.this.context.startActivity(i);
            }
        });
        return simplePagerTitleView;
    }

    @Override
    public IPagerIndicator getIndicator(Context context) {
        LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
        linePagerIndicator.setMode(1);
        linePagerIndicator.setColors(Color.parseColor("#e53b33"));
        linePagerIndicator.setPadding(0, 0, 0, 0);
        return linePagerIndicator;
    }
}
