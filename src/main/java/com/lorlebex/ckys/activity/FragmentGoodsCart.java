/*
 * Shows the signed-in user's shopping cart in a swipe-to-delete list. It loads the cart from the
 * server when the fragment resumes or is shown, and pushes the local counts and selections back
 * when it is paused or hidden. A row whose status is "1" is selected: calTotal sums price times
 * count over those rows and syncs the select-all box, and the selection drives checkout, bulk
 * delete and move-to-collection. Destructive actions first open AlertActivity to confirm, and
 * onActivityResult maps request codes 1, 2 and 3 to bulk delete, single delete and
 * move-to-collection.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.ckys.MyApplication;
import com.lorlebex.ckys.R;
import com.lorlebex.ckys.adapter.GoodsCartListAdapter;
import com.lorlebex.ckys.common.EnvironmentConfig;
import com.lorlebex.ckys.entity.GoodsCartListEntity;
import com.lorlebex.ckys.entity.OrderGoodsListEntity;
import com.lorlebex.ckys.entity.ShoppingCartGoodsEntity;
import com.lorlebex.ckys.swipemenus.SwipeMenuListView;
import com.lorlebex.ckys.swipemenus.bean.SwipeMenu;
import com.lorlebex.ckys.swipemenus.bean.SwipeMenuItem;
import com.lorlebex.ckys.swipemenus.interfaces.OnMenuItemClickListener;
import com.lorlebex.ckys.swipemenus.interfaces.OnSwipeListener;
import com.lorlebex.ckys.swipemenus.interfaces.SwipeMenuCreator;
import com.lorlebex.ckys.utils.SharedPreferenceUtils;
import com.lorlebex.ckys.utils.Utils;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 购物车界面
public class FragmentGoodsCart extends Fragment implements View.OnClickListener {
	private String TAG = "GoodsCartFragment";
	// 布尔值，默认是false（编辑模式）
	private boolean editMode = false;
	private TextView tv_edit, tv_paymoney, tv_money_label, tv_checkall;

	/**
	 * The item and the lists are static, so every instance of this fragment shares them.
	 */
	private static ShoppingCartGoodsEntity item;
	private GoodsCartListAdapter adapter;
	/**
	 * mGoodsCartList is replaced wholesale by requestData on a "200" reply, which is why
	 * generateList builds a new adapter afterwards; mGoodsCartListSubmit is rebuilt by
	 * getSelectedGoods from the rows whose status is "1".
	 */
	private static ArrayList<ShoppingCartGoodsEntity> mGoodsCartList,
			mGoodsCartListSubmit;

	private CheckBox cb_checkAll;
	private SwipeMenuListView lv_goodsCart;

	private Button bt_submitorder, bt_delete, bt_movetocollection;

	/**
	 * Comma-joined item ids filled by getSelectIds, e.g. selected rows with ids a and c give
	 * "a,c".
	 */
	private String selectedIds = "";
	private LinearLayout ll_empty, ll_operation;

	private Context context;
	/**
	 * Re-read from shared preferences under "appopenid" before every request rather than cached
	 * once.
	 */
	private static String openid;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept for Toasts and intents raised later inside the asynchronous HTTP callbacks.
		context = getActivity();

		View view = inflater.inflate(R.layout.fragment_goodscart, null);
		// Starting with an empty list lets clicks and onFinish checks that run before the first
		// reply see an empty cart instead of null.
		mGoodsCartList = new ArrayList<ShoppingCartGoodsEntity>();

		InitTextView(view);
		return view;
	}

	private void InitTextView(View parentView) {
		tv_edit = parentView.findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);

		tv_money_label = parentView.findViewById(R.id.tv_money_label);
		ll_operation = parentView
				.findViewById(R.id.ll_operation);

		cb_checkAll = parentView.findViewById(R.id.cb_checkAll);
		tv_checkall = parentView.findViewById(R.id.tv_checkall);
		cb_checkAll.setOnClickListener(this);
		tv_checkall.setOnClickListener(this);

		bt_submitorder = parentView.findViewById(R.id.bt_submitorder);
		bt_submitorder.setOnClickListener(this);
		bt_delete = parentView.findViewById(R.id.bt_delete);
		bt_movetocollection = parentView
				.findViewById(R.id.bt_movetocollection);
		bt_movetocollection.setOnClickListener(this);
		bt_delete.setOnClickListener(this);

		tv_paymoney = parentView.findViewById(R.id.tv_paymoney);

		lv_goodsCart = parentView
				.findViewById(R.id.lv_goodscart);
		ll_empty = parentView.findViewById(R.id.ll_empty);

		// The position indexes mGoodsCartList directly, which holds because generateList builds
		// the adapter on that same list.
		lv_goodsCart.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				i.setClass(context, DetailActvity.class);
				i.putExtra("id", mGoodsCartList.get(position).getItemid());
				context.startActivity(i);
			}
		});
		// 轻划删除
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// 创建一个新的选项（删除）
				SwipeMenuItem deleteItem = new SwipeMenuItem(context);
				// 设置背景
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF1, 0x53,
						0x53)));
				// 设置宽度
				deleteItem.setWidth(dp2px(90));
				// 设置标题
				deleteItem.setTitle("删除");
				// 设置标题的大小
				deleteItem.setTitleSize(18);
				// 设置标题的颜色
				deleteItem.setTitleColor(Color.WHITE);
				// 把选项添加到Menu中
				menu.addMenuItem(deleteItem);

			}
		};
		lv_goodsCart.setMenuCreator(creator);
		lv_goodsCart.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// Index 0 is the single item the creator adds, the delete button.
				switch (index) {
				case 0:
					// onActivityResult receives no row, so the item id is kept here until the dialog
					// is confirmed.
					deleteid = mGoodsCartList.get(position).getItemid();
					Intent i = new Intent();
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage", "确定从购物车删除吗？");
					// Request code 2 sends the confirmed result to delete(String) in
					// onActivityResult.
					startActivityForResult(i, 2);
					break;
				}
			}
		});
		lv_goodsCart.setOnSwipeListener(new OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
			}

			@Override
			public void onSwipeEnd(int position) {

			}
		});
		// Returning false leaves the long press unconsumed, so it does nothing here.
		lv_goodsCart.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});

	}

	/**
	 * Converts dp to pixels at the current density, e.g. 90 dp at density 2.0 gives 180 px; the
	 * int cast drops any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Deletes every selected row: getSelectIds builds the comma list sent as itemids, and on a
	 * "200" code the rows picked by getSelectedGoods are removed from the local list by item id.
	 * It runs for request code 1 and after a successful move to collection.
	 */
	private void delete() {
		getSelectIds();
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("itemids", selectedIds);

		MyApplication.getClient().post(EnvironmentConfig.getDelShoppingCart(),
				para, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject jo = new JSONObject(responseString);
							if (jo.has("code")) {
								String code = jo.getString("code");
								if (code != null && code.equals("200")) {
									// The selection is read again when the reply arrives, so the
									// rows removed are those selected at that moment.
									getSelectedGoods();
									for (int i = 0; i < mGoodsCartListSubmit
											.size(); i++) {
										for (int j = 0; j < mGoodsCartList
												.size(); j++) {
											if (mGoodsCartList.get(j)
													.getItemid()
													.equals(mGoodsCartListSubmit
															.get(i).getItemid())) {
												mGoodsCartList.remove(j);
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
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Toast.makeText(context, "删除失败，请重试…",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after both success and failure, so the list is redrawn and
						// the empty-state switch is applied either way.
						adapter.notifyDataSetChanged();
						if (mGoodsCartList.size() > 0) {
							// The total is recomputed only while rows remain; an empty cart
							// instead gets "0.00" and an unchecked select-all box.
							calTotal();
							ll_empty.setVisibility(View.GONE);
							lv_goodsCart.setVisibility(View.VISIBLE);
							ll_operation.setVisibility(View.VISIBLE);
							tv_edit.setVisibility(View.VISIBLE);
						} else {
							cb_checkAll.setChecked(false);
							tv_paymoney.setText("0.00");

							lv_goodsCart.setVisibility(View.GONE);
							ll_empty.setVisibility(View.VISIBLE);
							ll_operation.setVisibility(View.GONE);
							tv_edit.setVisibility(View.INVISIBLE);
						}
					}

				});
	}

	/**
	 * Removes the line by its item id, so a reload that replaced the list between the swipe and
	 * the reply cannot make it drop another line.
	 */
	private void delete(final String deleteId) {
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("itemids", deleteId);

		MyApplication.getClient().post(EnvironmentConfig.getDelShoppingCart(),
				para, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject jo = new JSONObject(responseString);
							if (jo.has("code")) {
								String code = jo.getString("code");
								if (code != null && code.equals("200")) {
									// Counting down means removing index i does not shift the rows
									// still to be checked.
									for (int i = mGoodsCartList.size() - 1; i >= 0; i--) {
										if (mGoodsCartList.get(i).getItemid().equals(deleteId)) {
											mGoodsCartList.remove(i);
										}
									}
								} else {
									// Any other code shows the server's "msg" text and keeps the
									// row.
									Toast.makeText(context,
											jo.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Toast.makeText(context, "删除失败，请重试…",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						adapter.notifyDataSetChanged();
						if (mGoodsCartList.size() > 0) {
							calTotal();
							ll_empty.setVisibility(View.GONE);
							lv_goodsCart.setVisibility(View.VISIBLE);
							ll_operation.setVisibility(View.VISIBLE);
							tv_edit.setVisibility(View.VISIBLE);
						} else {
							cb_checkAll.setChecked(false);
							tv_paymoney.setText("0.00");
							ll_empty.setVisibility(View.VISIBLE);
							lv_goodsCart.setVisibility(View.GONE);
							ll_operation.setVisibility(View.GONE);
							tv_edit.setVisibility(View.INVISIBLE);
						}
					}

				});
	}

	/**
	 * Posts the selected ids as itemid to the collection endpoint. Only on a "200" code does it
	 * call delete(), which removes the same selection from the cart, so a failed move leaves the
	 * cart untouched.
	 */
	private void moveToCollection() {
		getSelectIds();
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("itemid", selectedIds);
		MyApplication.getClient().post(EnvironmentConfig.getAddCollection(),
				para, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject jo = new JSONObject(responseString);
							if (jo.has("code")) {
								String code = jo.getString("code");
								if (code != null && code.equals("200")) {
									// 移除购物车
									delete();
								} else {
									Toast.makeText(context,
											jo.getString("msg"),
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						Toast.makeText(context, "移至收藏失败，请重试…",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up cart changes made on other screens.
		requestData();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on pause keeps the server cart in step with local count and checkbox edits;
		// submit is false, so no toast or navigation happens.
		updateCartInfo(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing or hiding the fragment does not call onResume or onPause, so the same load and
		// save are done here.
		if (!hidden) {
			requestData();
		} else {
			updateCartInfo(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Sums price times count over rows with status "1" using BigDecimal, e.g. price 12.50 × 2 plus
	 * 3 × 1 gives 28.00. Any unselected row clears select-all; the result is written to
	 * tv_paymoney and the select-all box.
	 */
	private void calTotal() {
		BigDecimal money = new BigDecimal("0");
		boolean checkAll = true;
		for (int i = 0; i < mGoodsCartList.size(); i++) {
			// Assigns the shared static item field rather than a local variable.
			item = mGoodsCartList.get(i);
			String status = item.getStatus();
			if (status != null && status.equals("1")) {
				money = money.add(new BigDecimal(item.getPrice())
						.multiply(new BigDecimal(item.getCount())));
			} else {
				checkAll = false;
			}
		}
		// Formatting a BigDecimal with %.2f rounds half-up to two places, e.g. 28.005 shows as
		// 28.01.
		tv_paymoney.setText(String.format("%.2f", money));
		cb_checkAll.setChecked(checkAll);
	}

	/**
	 * Asks for cart entries 1 to 100 for the user. A "200" reply replaces mGoodsCartList with the
	 * parsed entities, and generateList then rebinds the list whenever the reply parses as JSON,
	 * even without a "200" code.
	 */
	private void requestData() {
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("startindex", 1);
		para.put("endindex", 100);

		MyApplication.getClient().get(context,
				EnvironmentConfig.getShoppingCart(), para,
				new TextHttpResponseHandler() {

					@Override
					public void onFinish() {
						super.onFinish();
						// The library calls onFinish after onSuccess, so this check sees the
						// freshly loaded list.
						if (mGoodsCartList.size() > 0) {
							calTotal();
							ll_empty.setVisibility(View.GONE);
							lv_goodsCart.setVisibility(View.VISIBLE);
							ll_operation.setVisibility(View.VISIBLE);
							tv_edit.setVisibility(View.VISIBLE);
						} else {
							cb_checkAll.setChecked(false);
							tv_paymoney.setText("0.00");
							ll_empty.setVisibility(View.VISIBLE);
							lv_goodsCart.setVisibility(View.GONE);
							ll_operation.setVisibility(View.GONE);
							tv_edit.setVisibility(View.INVISIBLE);
						}
					}

					// On failure the previous list stays in place and onFinish still sets the
					// visibility from it.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String responseString) {
						try {
							JSONObject jo = new JSONObject(responseString);
							if (jo.has("code")) {
								String code = jo.getString("code");
								if (Utils.isNotEmptyString(code)
										&& code.equals("200")) {
									mGoodsCartList = new GoodsCartListEntity(
											jo).getGoodsEntityArrayList();
								}
							}
							generateList();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Builds a new adapter on the current list each time. Its total-money callback ignores the
	 * list it is passed and calls calTotal, which reads mGoodsCartList, so changes made inside a
	 * row refresh the total.
	 */
	private void generateList() {
		adapter = new GoodsCartListAdapter(context, mGoodsCartList);

		adapter.setCalTotalMoneyListener(new GoodsCartListAdapter.CalTotalMoneyListener() {

			@Override
			public void calTotalMoney(List<ShoppingCartGoodsEntity> list) {
				calTotal();
			}
		});

		lv_goodsCart.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 编辑和完成按钮
		case R.id.tv_edit:
			// Leaving edit mode restores the checkout controls and the black "编辑" label.
			if (editMode) {
				bt_delete.setVisibility(View.GONE);
				bt_movetocollection.setVisibility(View.GONE);
				bt_submitorder.setVisibility(View.VISIBLE);
				tv_money_label.setVisibility(View.VISIBLE);
				tv_paymoney.setVisibility(View.VISIBLE);
				tv_edit.setText("编辑");
				tv_edit.setTextColor(Color.parseColor("#000000"));
				editMode = false;
			} else {
				bt_delete.setVisibility(View.VISIBLE);
				bt_movetocollection.setVisibility(View.VISIBLE);
				bt_submitorder.setVisibility(View.GONE);
				tv_money_label.setVisibility(View.GONE);
				tv_paymoney.setVisibility(View.GONE);
				tv_edit.setText("完成");
				tv_edit.setTextColor(Color.parseColor("#FF0000"));
				editMode = true;
			}
			break;

		// A CheckBox toggles itself before its click listener runs, so isChecked already gives the
		// new state; the label click toggles it by hand first to match.
		case R.id.cb_checkAll:
			if (mGoodsCartList != null && mGoodsCartList.size() > 0) {
				if (cb_checkAll.isChecked())
					setCheckAll("1");
				else
					setCheckAll("0");
			}
			break;
		case R.id.tv_checkall:
			cb_checkAll.toggle();
			if (mGoodsCartList != null && mGoodsCartList.size() > 0) {
				if (cb_checkAll.isChecked())
					setCheckAll("1");
				else
					setCheckAll("0");
			}
			break;
		case R.id.bt_submitorder:
			// Checks run in order: empty cart, then nothing selected, then the action.
			if (mGoodsCartList.size() == 0) {
				Toast.makeText(context, "购物车为空哦", Toast.LENGTH_SHORT).show();
			} else if (checkChooseNone()) {
				Toast.makeText(context, "请选择要购买的商品哦", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The cart is saved first; the order screen opens only after the server answers
				// "200".
				updateCartInfo(true);
			}
			break;
		case R.id.bt_movetocollection:
			if (mGoodsCartList.size() == 0) {
				Toast.makeText(context, "购物车为空哦", Toast.LENGTH_SHORT).show();
			} else if (checkChooseNone()) {
				Toast.makeText(context, "亲，请选择要收藏的商品哦", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent i = new Intent();
				i.setClass(context, AlertActivity.class);
				i.putExtra("type", "dialog");
				i.putExtra("alertMessage", "确定移至收藏夹吗？");
				// Request code 3 sends the confirmed result to moveToCollection.
				startActivityForResult(i, 3);
			}
			break;
		case R.id.bt_delete:
			if (mGoodsCartList.size() == 0) {
				Toast.makeText(context, "购物车为空哦", Toast.LENGTH_SHORT).show();
			} else if (checkChooseNone()) {
				Toast.makeText(context, "亲，请选择要删除的商品哦", Toast.LENGTH_SHORT)
						.show();
			} else {
				Intent i = new Intent();
				i.setClass(context, AlertActivity.class);
				i.putExtra("type", "dialog");
				i.putExtra("alertMessage", "确定从购物车删除吗？");
				startActivityForResult(i, 1);
			}
			break;
		}
	}

	/**
	 * Set when the swipe menu is tapped and read in onActivityResult for request code 2.
	 */
	private String deleteid;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelling the dialog, or any other result code, does nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				delete();
			}
			if (requestCode == 2) {
				delete(deleteid);
			}
			if (requestCode == 3) {
				moveToCollection();
			}
		}

	}

	/**
	 * Sends the whole cart as a JSON array string in cartlist. With submit true, a "200" reply
	 * builds an OrderGoodsListEntity from the selected rows and opens SubmitOrderActvity with type
	 * 1; toasts also appear only when submit is true, so the background saves from onPause and
	 * onHiddenChanged stay silent.
	 */
	private void updateCartInfo(final boolean submit) {
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("cartlist", getShoppingCartJson().toString());
		MyApplication.getClient()
				.get(EnvironmentConfig.getUpdateShoppingCartInfo(), para,
						new TextHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, String responseString) {
								try {
									JSONObject jo = new JSONObject(
											responseString);
									if (jo.has("code")
											&& jo.getString("code").equals(
													"200")) {
										if (submit) {
											Intent i = new Intent();
											getSelectedGoods();
											OrderGoodsListEntity list = new OrderGoodsListEntity(
													mGoodsCartListSubmit);
											i.putExtra("orderGoodsList", list);
											// 表示是购物车提交的
											i.putExtra("type", 1);
											i.setClass(context,
													SubmitOrderActvity.class);
											startActivity(i);
										}
									} else if (submit) {
										Toast.makeText(context, jo.getString("msg"),
												Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, String responseString,
									Throwable throwable) {
								if (submit) {
									Toast.makeText(context, "提交订单失败，请重试…",
											Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onFinish() {
								super.onFinish();
							}

						});
	}

	/**
	 * Writes one object per row with itemid, count, status and time, in list order, and returns
	 * null if a JSONException is thrown.
	 */
	private JSONArray getShoppingCartJson() {
		JSONArray array = null;
		try {
			array = new JSONArray();
			JSONObject jo = null;
			int j = 0;
			for (int i = 0; i < mGoodsCartList.size(); i++) {
				jo = new JSONObject();
				jo.put("itemid", mGoodsCartList.get(i).getItemid());
				jo.put("count", mGoodsCartList.get(i).getCount());
				jo.put("status", mGoodsCartList.get(i).getStatus());
				jo.put("time", mGoodsCartList.get(i).getTime());
				// j advances with i, so each object lands at the same index as its row.
				array.put(j, jo);
				j++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			array = null;
		}
		return array;
	}

	private void getSelectIds() {
		// Cleared first so repeated calls do not append to the previous result.
		selectedIds = "";
		for (int k = 0; k < mGoodsCartList.size(); k++) {
			if (mGoodsCartList.get(k).getStatus().equals("1")) {
				if (selectedIds.length() == 0) {
					selectedIds = mGoodsCartList.get(k).getItemid();
				} else {
					selectedIds = selectedIds + ","
							+ mGoodsCartList.get(k).getItemid();
				}
			}
		}
	}

	/**
	 * Rebuilt from scratch on each call; it holds the same entity objects as mGoodsCartList, in
	 * cart order.
	 */
	private void getSelectedGoods() {
		mGoodsCartListSubmit = new ArrayList<ShoppingCartGoodsEntity>();
		for (int k = 0; k < mGoodsCartList.size(); k++) {
			if (mGoodsCartList.get(k).getStatus().equals("1")) {
				mGoodsCartListSubmit.add(mGoodsCartList.get(k));
			}
		}
	}

	/**
	 * Writes "1" or "0" into every row, redraws the list, then recomputes the total and the
	 * select-all box.
	 */
	private void setCheckAll(String status) {
		for (int i = 0; i < mGoodsCartList.size(); i++) {
			mGoodsCartList.get(i).setStatus(status);
		}
		adapter.notifyDataSetChanged();
		calTotal();
	}

	/**
	 * Returns true when no row has status "1", which includes an empty list.
	 */
	private boolean checkChooseNone() {
		boolean result = true;
		for (int i = 0; i < mGoodsCartList.size(); i++) {
			item = mGoodsCartList.get(i);
			if (item.getStatus() != null && item.getStatus().equals("1")) {
				result = false;
			}
		}
		return result;
	}
}
