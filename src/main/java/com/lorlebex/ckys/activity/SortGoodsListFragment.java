/*
 * Shows one category's goods as a paged list with pull-to-refresh and load-more, fetching ten
 * items per request by start and end index. Each non-empty successful reply is cached in shared
 * preferences under "CACHESORT_GOODS_LIST" plus the category id. On the first resume a cached
 * reply is shown at once and then replaced by a fresh first page; without a cache, loading starts
 * from an empty list. startIndex, islast and isrefresh carry paging state between onRefresh,
 * onLoadMore and the response handler, and onLoad, run when each request finishes, resets the
 * list's controls.
 */
package com.lorlebex.ckys.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.GoodsListAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.GoodsEntity;
import com.lorlebex.ckys.entity.GoodsListEntity;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.lorlebex.ckys.view.XListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SortGoodsListFragment extends Fragment implements
        XListView.IXListViewListener {

    private String cacheGoodsData;
    /**
     * Static, so every instance of this fragment shares one label; a refresh in one category
     * changes what the others show on their next onLoad.
     */
    private static String refreshTime;
    private XListView xlv_lessons;
    private GoodsListAdapter adapter;
    private ArrayList<GoodsEntity> goodsList;
    private GoodsListEntity data;
    /**
     * One-based position of the next item to request; a value of 1 makes the next reply replace
     * the list rather than extend it.
     */
    private int startIndex;
    private View rootView;
    private TextView tv_nodata;
    private Context context;
    private boolean isrefresh;
    private String sortid;
    private boolean isvisible;
    private boolean oncreated;
    private String TAG = "CollegeLessonFragment";
    private String sortidWhichHasNewLesson;
    /**
     * Set once a later page comes back empty; load-more then only resets the controls until a
     * refresh clears it.
     */
    private boolean islast;
    private int reqCode;

    public static SortGoodsListFragment newInstance(String sortid) {
        Bundle bundle = new Bundle();
        bundle.putString("id", sortid);
        SortGoodsListFragment fragment = new SortGoodsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        refreshTime = "从未更新";
        startIndex = 1;

        goodsList = new ArrayList<GoodsEntity>();
        adapter = new GoodsListAdapter(context, goodsList);
        sortid = getArguments().getString("id");
        // Marks the first resume after creation, so onResume runs its initial load only once per
        // instance.
        oncreated = true;
        cacheGoodsData = SharedPreferenceUtils.getStringValue(context,
                "CACHESORT_GOODS_LIST" + sortid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated once and kept, so the adapter and listeners are attached only on
        // the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.sort_goodslist_fragment, null);
            tv_nodata = rootView.findViewById(R.id.tv_nodata);
            xlv_lessons = rootView.findViewById(R.id.xlv_lessons);
            xlv_lessons.setAdapter(adapter);
            xlv_lessons.setXListViewListener(SortGoodsListFragment.this);
            xlv_lessons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Intent i = new Intent();
                    i.setClass(context, DetailActvity.class);
                    // The list's positions count its pull-to-refresh header row.
                    i.putExtra("id", goodsList.get(position - xlv_lessons.getHeaderViewsCount()).getItemid());
                    reqCode = position;
                    startActivity(i);
                }
            });
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (oncreated) {
            if (Utils.isNotEmptyString(cacheGoodsData)) {
                // onLoad stops any spinner and re-enables both pull actions before the cached page
                // is drawn.
                onLoad();
                generateGoodsData(cacheGoodsData);
                refreshListView();
                // generateGoodsData moved startIndex past the cached items. Resetting it makes the fresh
                // response replace the list instead of appending to it.
                startIndex = 1;
                requestData();
            } else {
                // With no cache, loading starts through the list's load-more call rather than by
                // calling requestData here.
                xlv_lessons.startLoadMore();
            }
            oncreated = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void requestData() {
        String openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
        RequestParams para = new RequestParams();
        para.put("categoryId", sortid);
        // sorttype is fixed at 2 and keywords is empty; only the category, user and page window
        // change between calls.
        para.put("sorttype", 2);
        para.put("openid", openid);
        para.put("keywords", "");
        para.put("startindex", startIndex);
        // The window spans ten items: startIndex 1 asks for 1 to 10, and once ten items are held
        // startIndex becomes 11 and the next call asks for 11 to 20.
        para.put("endindex", startIndex + 9);

        MyApplication.getClient()
                .get(context,EnvironmentConfig.getItem(),para,new TextHttpResponseHandler() {
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after success and failure alike, so spinners stop and the adapter
                        // redraws even when a request fails.
                        onLoad();
                        refreshListView();
                    }

                    // A failed request shows nothing and leaves the list and paging state as they
                    // were.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          String responseString) {
                        generateGoodsData(responseString);
                    }
                });
    }

    private void refreshListView() {
        adapter.notifyDataSetChanged();
    }

    private void generateGoodsData(String datas) {
        try {
            JSONObject jo = new JSONObject(datas);
            if (jo != null) {
                if (jo.has("code")) {
                    String code = jo.getString("code");
                    // Any response without code "200" leaves the list, startIndex and islast unchanged.
                    if (code != null && code.equals("200")) {
                        data = new GoodsListEntity(jo);
                        if (data.getGoodsEntityArrayList() != null
                                && data.getGoodsEntityArrayList().size() > 0) {
                            // Any non-empty page is saved and replaces the previous cache, so the
                            // cache can hold a later page rather than the first.
                            SharedPreferenceUtils.saveStringValue(context,
                                    "CACHESORT_GOODS_LIST" + sortid, datas);
                            if (startIndex == 1) {
                                goodsList.clear();
                            }
                            int index = goodsList.size();
                            goodsList.addAll(data.getGoodsEntityArrayList());
                            xlv_lessons.setSelection(index);
                            if (goodsList.size() > 0) {
                                // The adapter gets the last position with false here, and with
                                // true in the branch where a later page is empty.
                                adapter.setLastDataNotify(goodsList.size() - 1,
                                        false);
                            }
                            // The next start follows the items held: 10 items make it 11, and 15
                            // make it 16.
                            startIndex = goodsList.size() + 1;
                        } else if (startIndex == 1) {
                            goodsList.clear();
                            tv_nodata.setVisibility(View.VISIBLE);
                        } else {
                            islast = true;
                            if (goodsList.size() > 0) {
                                adapter.setLastDataNotify(goodsList.size() - 1,
                                        true);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onLoadMore() {
        if (!islast) {
            tv_nodata.setVisibility(View.GONE);
            // Pull-to-refresh stays off while a page loads; onLoad turns it back on when the
            // request finishes.
            xlv_lessons.setPullRefreshEnable(false);
            requestData();
        } else {
            onLoad();
        }
    }

    private void onLoad() {
        isrefresh = false;
        xlv_lessons.setPullLoadEnable(true);
        xlv_lessons.setPullRefreshEnable(true);
        xlv_lessons.stopRefresh();
        xlv_lessons.stopLoadMore();
        xlv_lessons.setRefreshTime(refreshTime);
    }

    private void refresh() {
        // isrefresh blocks further refreshes until onLoad clears it, so overlapping pulls send one
        // request.
        if (!isrefresh) {
            isrefresh = true;
            islast = false;
            // Resetting these lets the reply replace the list from item 1 and allows load-more
            // again after an earlier empty page.
            startIndex = 1;
            tv_nodata.setVisibility(View.GONE);
            xlv_lessons.setPullLoadEnable(false);
            // The label records when the refresh started, not when its reply arrived.
            refreshTime = Utils.getCurrentTime("M月d日 HH:mm");
            requestData();
        }
    }
}
