package com.lorlebex.ckys.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorlebex.ckys.activity.SortGoodsActivity;
import com.lorlebex.ckys.entity.SortListIEntity;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

/**
 * The category tabs of the main page, styled as GoodsListNavigatorAdapter's. There is no pager
 * behind them: tapping a title opens SortGoodsActivity with the whole category list and the
 * tapped index.
 */
public class MainNavigatorAdapter extends GoodsListNavigatorAdapter {
    private Context context;
    private SortListIEntity dataList;

    public MainNavigatorAdapter(Context context, SortListIEntity dl) {
        super(context, null, dl);
        this.context = context;
        this.dataList = dl;
    }

    @Override
    public IPagerTitleView getTitleView(Context context, final int index) {
        IPagerTitleView titleView = super.getTitleView(context, index);
        ((View) titleView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(MainNavigatorAdapter.this.context, SortGoodsActivity.class);
                i.putExtra("categorylist", dataList);
                i.putExtra("index", index);
                MainNavigatorAdapter.this.context.startActivity(i);
            }
        });
        return titleView;
    }
}
