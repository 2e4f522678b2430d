/*
 * Shows goods by category as swipeable pages, one SortGoodsListFragment for each category in the
 * SortListIEntity passed as "categorylist", with a MagicIndicator tab strip above them. The pager
 * and the tab strip are bound so that swiping and tapping a tab stay in step. Both open on the
 * position passed as "index", which defaults to 0. The share button builds a category-list share
 * link from the stored mall share URL, or a configured fallback, plus the stored ckid.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.GoodsListNavigatorAdapter;
import com.lorlebex.ckys.adapter.SortGoodsListFragmentAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.SortListIEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;

import java.util.ArrayList;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;

public class SortGoodsActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "SortGoodsActivity";

    private Context context;
    private LinearLayout ib_back;
    private LinearLayout ib_share;
    private int index;
    private SortListIEntity sortList;
    private MagicIndicator magicIndicator = null;
    private ViewPager mPager = null;
    private SortGoodsListFragmentAdapter pagerAdapter;
    private ArrayList<Fragment> fragmentsList;
    private CommonNavigator commonNavigator;
    private CommonNavigatorAdapter navigatorAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // init reads this list straight away, so the starting intent has to carry it.
        sortList = (SortListIEntity) getIntent().getSerializableExtra("categorylist");
        index = getIntent().getIntExtra("index", 0);
        setContentView(R.layout.sort_goods_list_layout);
        init();
    }

    private void init() {
        commonNavigator = new CommonNavigator(context);
        // In CommonNavigator, adjust mode fits every tab into the strip's width; it is turned off
        // above five categories so a longer row of tabs can scroll instead.
        if (sortList.getList().size() > 5)
            commonNavigator.setAdjustMode(false);
        else
            commonNavigator.setAdjustMode(true);

        fragmentsList = new ArrayList<>();
        for (int i = 0; i < sortList.getList().size(); i++) {
            // Fragments are built in list order, so page i and tab i both stand for category i;
            // each fragment receives only its category id.
            fragmentsList.add(SortGoodsListFragment.newInstance(sortList.getList().get(i).getId()));
        }

        ib_back = findViewById(R.id.ib_back);
        ib_share = findViewById(R.id.ib_share);
        mPager = findViewById(R.id.pager);
        magicIndicator = findViewById(R.id.magic_indicator);
        pagerAdapter = new SortGoodsListFragmentAdapter(getFragmentManager(), fragmentsList);
        mPager.setAdapter(pagerAdapter);
        // index has to be a valid page position in the category list.
        mPager.setCurrentItem(index);
        navigatorAdapter = new GoodsListNavigatorAdapter(context, mPager, sortList);
        commonNavigator.setAdapter(navigatorAdapter);
        magicIndicator.setNavigator(commonNavigator);
        // The indicator is told the start page directly, because the pager moved to it before
        // ViewPagerHelper.bind linked the two.
        magicIndicator.onPageSelected(index);
        magicIndicator.setBackgroundColor(Color.parseColor("#ffffff"));
        ViewPagerHelper.bind(magicIndicator, mPager);
        commonNavigator.notifyDataSetChanged();
        pagerAdapter.notifyDataSetChanged();
        ib_back.setOnClickListener(this);
        ib_share.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_back:
                finish();
                break;
            case R.id.ib_share:
                String shareurl=SharedPreferenceUtils.getStringValue(context,"mallshareurl");
                String ckid=SharedPreferenceUtils.getStringValue(context,"ckid");
                if(Utils.isNotEmptyString(shareurl)){
                    // Example: stored URL "u" and ckid "7" give "u?type=list&ckid=7"; an empty
                    // stored URL falls back to EnvironmentConfig.getSHAREURL() with the same
                    // query.
                    shareurl=shareurl+"?type=list&ckid="+ckid;
                }else{
                    shareurl=EnvironmentConfig.getSHAREURL()+"?type=list&ckid="+ckid;
                }
                // Shared with a fixed title and the stored "name" as its text; the last argument
                // is passed empty.
                Utils.showShare(context, "创客云商",SharedPreferenceUtils.getStringValue(context,"name"),shareurl,"");
                break;
        }
    }
}
