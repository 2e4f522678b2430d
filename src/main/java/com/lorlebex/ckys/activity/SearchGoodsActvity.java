/*
 * Searches goods by typed keywords and shows the results ten at a time in an XListView. search
 * resets paging and fetches the first page; each later load-more calls requestData with the next
 * start index. generateData appends each non-empty page, moves startIndex past the rows held, and
 * sets islast once a page comes back empty. Load-more stays disabled until the first response
 * arrives, because only onLoad turns it on. onRefresh does nothing, since pull-to-refresh is off.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.GoodsListAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.GoodsEntity;
import com.lorlebex.ckys.entity.GoodsListEntity;
import com.lorlebex.ckys.utils.LogUtils;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.view.XListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Goods search opened from FragmentMain's search button. It pages getItem with the typed keywords
 * 10 at a time, as SortGoodsListFragment does for a category. A row tap opens DetailActvity through
 * GoodsListAdapter.
 */
public class SearchGoodsActvity extends Activity implements XListView.IXListViewListener {

	private String TAG = "SearchGoodsActvity";
	private Context context;

	private LinearLayout ll_back;
	private EditText et_keywords;
	private Button bt_search;
	private XListView xlv_goods;
	private TextView tv_nodata;

	private GoodsListAdapter adapter;
	private ArrayList<GoodsEntity> goodsList;
	/**
	 * Keeps the keywords of the last search, so load-more pages use them even if the text box has
	 * been edited since.
	 */
	private String keywords = "";
	/** 1-based start index of the next page. */
	private int startIndex = 1;
	/**
	 * Becomes true after an empty page, and from then on onLoadMore stops requesting.
	 */
	private boolean islast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.search_goods_layout);

		ll_back = findViewById(R.id.ll_back);
		et_keywords = findViewById(R.id.et_keywords);
		bt_search = findViewById(R.id.bt_search);
		xlv_goods = findViewById(R.id.xlv_goods);
		tv_nodata = findViewById(R.id.tv_nodata);

		goodsList = new ArrayList<GoodsEntity>();
		adapter = new GoodsListAdapter(context, goodsList);
		xlv_goods.setAdapter(adapter);
		xlv_goods.setXListViewListener(this);
		// No pull-to-refresh; nothing to load before the first search.
		xlv_goods.setPullRefreshEnable(false);
		xlv_goods.setPullLoadEnable(false);

		ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		bt_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search();
			}
		});
		et_keywords.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; other actions fall through to
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Starts a new search from the first page with the typed keywords.
	 */
	private void search() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_keywords.getWindowToken(), 0);
		// The text is trimmed, and an empty result is still sent as the search keywords.
		keywords = et_keywords.getText().toString().trim();
		// Resetting these makes the next response replace the list instead of appending to it.
		startIndex = 1;
		islast = false;
		tv_nodata.setVisibility(View.GONE);
		requestData();
	}

	private void requestData() {
		RequestParams para = new RequestParams();
		// The category "0" and sort type 2 are fixed for search.
		para.put("categoryId", "0");
		para.put("sorttype", 2);
		para.put("openid", SharedPreferenceUtils.getStringValue(context, "appopenid"));
		para.put("keywords", keywords);
		para.put("startindex", startIndex);
		// Both ends of the range are inclusive, so it holds ten rows. For example, startIndex 1
		// requests 1 to 10, and the next call requests 11 to 20.
		para.put("endindex", startIndex + 9);
		MyApplication.getClient().get(context, EnvironmentConfig.getItem(), para, new TextHttpResponseHandler() {
			// onFinish runs after both success and failure. That stops the load-more spinner and
			// redraws the adapter whichever way the request ended.
			@Override
			public void onFinish() {
				super.onFinish();
				onLoad();
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtils.logd(TAG, "getItem failed: " + statusCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				generateData(responseString);
			}
		});
	}

	private void generateData(String datas) {
		try {
			JSONObject jo = new JSONObject(datas);
			// A code other than "200" leaves the list, the paging and islast unchanged.
			if (!"200".equals(jo.optString("code"))) {
				return;
			}
			GoodsListEntity data = new GoodsListEntity(jo);
			if (data.getGoodsEntityArrayList().size() > 0) {
				// Only the first page clears the previous results.
				if (startIndex == 1) {
					goodsList.clear();
				}
				// 滚动到新加载的第一条
				int index = goodsList.size();
				// index is the size before the new rows are appended, so setSelection jumps to the
				// first new row.
				goodsList.addAll(data.getGoodsEntityArrayList());
				xlv_goods.setSelection(index);
				// The last row's position goes to the adapter with false here, and with true when
				// an empty page marks the end.
				adapter.setLastDataNotify(goodsList.size() - 1, false);
				// The next start comes from the rows actually held. After 10 rows it is 11; if a
				// first page returns only 7 rows, the next request starts at 8.
				startIndex = goodsList.size() + 1;
			} else if (startIndex == 1) {
				// 没有搜到商品
				goodsList.clear();
				// An empty first search clears the old results and shows tv_nodata. The cleared
				// list is redrawn in onFinish.
				islast = true;
				tv_nodata.setVisibility(View.VISIBLE);
			} else {
				// 已是最后一页
				islast = true;
				adapter.setLastDataNotify(goodsList.size() - 1, true);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left empty because pull-to-refresh is disabled in onCreate.
	 */
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Once islast is set, a pull only closes the footer and sends nothing.
		if (!islast) {
			requestData();
		} else {
			onLoad();
		}
	}

	private void onLoad() {
		// Load-more is enabled here after every response, so it first becomes available after the
		// first search returns.
		xlv_goods.setPullLoadEnable(true);
		xlv_goods.stopLoadMore();
	}
}
