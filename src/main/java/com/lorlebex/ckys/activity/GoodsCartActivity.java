/*
 * Runs the shopping cart screen. On every resume it loads the user's cart from the server, shows
 * the rows in a swipe-menu list, totals the checked rows and saves check states and counts back
 * when the screen pauses. A row counts as checked when its status is "1". Deleting checked rows,
 * deleting one swiped row and moving rows to the collection all pass through an AlertActivity
 * confirm dialog, answered in onActivityResult under request code 1 or 2. Every request carries
 * the openid read at creation. Each response's onFinish refreshes the adapter, the total, the
 * check-all box and the empty view.
 */
package com.lorlebex.ckys.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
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

public class GoodsCartActivity extends Activity implements View.OnClickListener
{
	private String TAG = "GoodsCartActivity";
	private TextView tv_edit; // 编辑
	private TextView tv_money_label; // 合计
	private CheckBox cb_checkAll; // 全选
	private Button bt_submitorder; // 提交订单
	private Button bt_delete; // 删除
	private Button bt_movetocollection; // 收藏
	private TextView tv_paymoney;// 结算金额
	private LinearLayout ib_back; // 返回
	private SwipeMenuListView lv_goodsCart;
	/**
	 * The lists and the item are static, so these are shared by every instance and replaced when a
	 * new instance is created or data reloads.
	 */
	private static ArrayList<ShoppingCartGoodsEntity> mGoodsCartList;
	/**
	 * Snapshot of the checked rows, rebuilt by getSelectedGoods just before it is read by the
	 * batch delete or by order submission.
	 */
	private static ArrayList<ShoppingCartGoodsEntity> mGoodsCartListSubmit;
	private GoodsCartListAdapter adapter;
	/**
	 * Scratch holder that the calTotal and checkChooseNone loops overwrite; it carries no meaning
	 * between calls.
	 */
	private static ShoppingCartGoodsEntity item;
	/**
	 * Comma-joined ids of the checked rows, such as "7,9". getSelectIds rebuilds it from scratch
	 * before every batch request.
	 */
	private String selectedIds = ""; // 选中的商品id
	private Context context;
	/**
	 * True while the bottom bar shows the delete and collection buttons instead of the total and
	 * submit button.
	 */
	private boolean editMode = false;
	private LinearLayout ll_empty;
	/**
	 * Id of the row whose swipe delete is awaiting the dialog answer.
	 */
	private String deleteid;
	/**
	 * Points at the most recently created instance of this screen until it is destroyed.
	 */
	public static GoodsCartActivity instance;
	private static String openid;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodscart_layout);
		context = this;
		instance = this;
		// Starts empty until requestData's success handler replaces it, so a failed load ends in
		// the empty view.
		mGoodsCartList = new ArrayList<ShoppingCartGoodsEntity>();
		// Read once per creation and sent as the user key with every request below.
		openid = SharedPreferenceUtils.getStringValue(context, "appopenid");
		InitTextView();
	}

	private void InitTextView()
	{
		ib_back = findViewById(R.id.ib_back);
		ib_back.setOnClickListener(this);
		tv_edit = findViewById(R.id.tv_edit);
		tv_edit.setOnClickListener(this);
		tv_money_label = findViewById(R.id.tv_money_label);
		cb_checkAll = findViewById(R.id.cb_checkAll);
		cb_checkAll.setOnClickListener(this);
		bt_submitorder = findViewById(R.id.bt_submitorder);
		bt_submitorder.setOnClickListener(this);
		bt_delete = findViewById(R.id.bt_delete);
		bt_movetocollection = findViewById(R.id.bt_movetocollection);
		bt_movetocollection.setOnClickListener(this);
		bt_delete.setOnClickListener(this);
		tv_paymoney = findViewById(R.id.tv_paymoney);
		lv_goodsCart = findViewById(R.id.lv_goodscart);
		ll_empty = findViewById(R.id.ll_empty);
		// The tapped position indexes mGoodsCartList directly, so the adapter must show the rows
		// in list order.
		lv_goodsCart.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Intent i = new Intent();
				i.setClass(context, DetailActvity.class);
				i.putExtra("id", mGoodsCartList.get(position).getItemid());
				context.startActivity(i);
			}
		});

		// step 1. create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{

			@Override
			public void create(SwipeMenu menu)
			{
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(context);
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF1, 0x53,
						0x53)));
				// set item width
				deleteItem.setWidth(dp2px(90));
				// set item title
				deleteItem.setTitle("删除");
				// set item title fontsize
				deleteItem.setTitleSize(18);
				// set item title font color
				deleteItem.setTitleColor(Color.WHITE);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		lv_goodsCart.setMenuCreator(creator);

		// step 2. listener item click event
		lv_goodsCart.setOnMenuItemClickListener(new OnMenuItemClickListener()
		{
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				Intent i;
				switch (index)
				{
				// Index 0 is the single delete item. The dialog uses request code 2 so that
				// onActivityResult deletes only this row and ignores the check states.
				case 0:
					// delete
					i = new Intent();
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage", "确定从购物车删除吗？");
					startActivityForResult(i, 2);
					// The id is saved here because the dialog answers later through onActivityResult,
					// which reads it for request code 2.
					deleteid = mGoodsCartList.get(position).getItemid();
					break;
				}

			}
		});

		// set SwipeListener
		lv_goodsCart.setOnSwipeListener(new OnSwipeListener()
		{

			@Override
			public void onSwipeStart(int position)
			{
			}

			@Override
			public void onSwipeEnd(int position)
			{
			}
		});
		
		// Returning false leaves the long press unconsumed, so no action is taken here.
		lv_goodsCart.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				return false;
			}
		});
	}

	/**
	 * Converts density-independent pixels to real pixels, truncating any fraction; for example, 90
	 * dp at density 3.0 gives 270 px.
	 */
	private int dp2px(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	/**
	 * Only RESULT_OK from the dialog acts. Code 1 deletes every checked row (from the delete
	 * button or after a move to collection), and code 2 deletes the single swiped row saved in
	 * deleteid.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 1)
			{
				delete();
			}
			if (requestCode == 2)
			{
				delete(deleteid);
			}
		}
	}

	/**
	 * 删除单个商品
	 */
	private void delete(final String deleteId)
	{
		getSelectIds();
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("itemids", deleteId);
		MyApplication.getClient().post(EnvironmentConfig.getDelShoppingCart(),
				para, new TextHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response)
					{
						JSONObject jo;
						try
						{
							jo = new JSONObject(response);
							if (jo.has("code"))
							{
								String code = jo.getString("code");
								if (code != null && code.equals("200"))
								{
									// The loop runs from the end so that a removal never shifts an
									// index it has yet to visit; two rows with the same id are
									// both removed.
									for (int i = mGoodsCartList.size() - 1; i >= 0; i--)
									{
										if (mGoodsCartList.get(i).getItemid().equals(deleteId))
										{
											mGoodsCartList.remove(i);
										}
									}
								} else
								{
									Toast.makeText(context, "删除失败，请重试…",
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String response, Throwable throwable)
					{
						Toast.makeText(context, "删除失败，请重试…", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
						adapter.notifyDataSetChanged();
						// onFinish follows success and failure alike. With rows left it recomputes
						// the total and check-all box; with none it resets the display to "0.00",
						// unchecked, with the empty view shown.
						if (mGoodsCartList.size() > 0)
						{
							calTotal();
							ll_empty.setVisibility(View.GONE);
						} else
						{
							cb_checkAll.setChecked(false);
							tv_paymoney.setText("0.00");
							ll_empty.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 删除已经选择的商品
	 */
	private void delete()
	{
		getSelectIds();
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("itemids", selectedIds);
		MyApplication.getClient().post(EnvironmentConfig.getDelShoppingCart(),
				para, new TextHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response)
					{
						JSONObject jo;
						try
						{
							jo = new JSONObject(response);
							if (jo.has("code"))
							{
								String code = jo.getString("code");
								if (code != null && code.equals("200"))
								{
									getSelectedGoods();
									for (int i = 0; i < mGoodsCartListSubmit
											.size(); i++)
									{
										for (int j = 0; j < mGoodsCartList
												.size(); j++)
										{
											if (mGoodsCartList
													.get(j)
													.getItemid()
													.equals(mGoodsCartListSubmit
															.get(i).getItemid()))
											{
												mGoodsCartList.remove(j);
											}
										}
									}

								} else
								{
									Toast.makeText(context, "删除失败，请重试…",
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String response, Throwable throwable)
					{
						Toast.makeText(context, "删除失败，请重试…", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
						adapter.notifyDataSetChanged();
						if (mGoodsCartList.size() > 0)
						{
							calTotal();
							ll_empty.setVisibility(View.GONE);
						} else
						{
							cb_checkAll.setChecked(false);
							tv_paymoney.setText("0.00");
							ll_empty.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 移动到收藏
	 */
	private void moveToCollection()
	{
		getSelectIds();
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("itemids", selectedIds);
		MyApplication.getClient().post(EnvironmentConfig.getAddCollection(),
				para, new TextHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response)
					{
						JSONObject jo;
						try
						{
							jo = new JSONObject(response);
							if (jo.has("code"))
							{
								String code = jo.getString("code");
								if (code != null && code.equals("200"))
								{
									Intent i = new Intent();
									i.setClass(context, AlertActivity.class);
									i.putExtra("type", "dialog");
									i.putExtra("alertMessage", "确定从购物车删除吗？");
									startActivityForResult(i, 1);
								} else
								{
									Toast.makeText(context, "移至收藏失败，请重试…",
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String response, Throwable throwable)
					{
						Toast.makeText(context, "移至收藏失败，请重试…", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
						adapter.notifyDataSetChanged();
						if (mGoodsCartList.size() > 0)
						{
							calTotal();
							ll_empty.setVisibility(View.GONE);
						} else
						{
							cb_checkAll.setChecked(false);
							tv_paymoney.setText("0.00");
							ll_empty.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	/**
	 * 拼接所有选中商品的id
	 */
	private void getSelectIds()
	{
		selectedIds = "";
		for (int k = 0; k < mGoodsCartList.size(); k++)
		{
			if (mGoodsCartList.get(k).getStatus().equals("1"))
			{
				if (selectedIds.length() == 0)
				{
					selectedIds = mGoodsCartList.get(k).getItemid();
				} else
				{
					selectedIds = selectedIds + ","
							+ mGoodsCartList.get(k).getItemid();
				}

			}
		}
	}

	/**
	 * 获取已经选择的商品
	 */
	private void getSelectedGoods()
	{
		mGoodsCartListSubmit = new ArrayList<ShoppingCartGoodsEntity>();
		for (int k = 0; k < mGoodsCartList.size(); k++)
		{
			if (mGoodsCartList.get(k).getStatus().equals("1"))
			{
				mGoodsCartListSubmit.add(mGoodsCartList.get(k));
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads on every resume, so returning from the detail or order screens shows the
		// server's current cart.
		requestData();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves check states and counts with submit false, so nothing opens after the save and a
		// network failure shows no toast.
		updateCartInfo(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the static only when it still points at this instance, so destroying an older
		// instance never clears a newer one.
		if (instance == this)
		{
			instance = null;
		}
	}

	/**
	 * 更新购物车选择状态
	 */
	private void updateCartInfo(final boolean submit)
	{
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		para.put("cartlist", getShoppingCartJson().toString());
		MyApplication.getClient().get(
				EnvironmentConfig.getUpdateShoppingCartInfo(), para,
				new TextHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response)
					{
						JSONObject jo;
						try
						{
							jo = new JSONObject(response);
							if (jo.has("code") && jo.getString("code").equals("200"))
							{
								if(submit)
								{
									Intent i = new Intent();
									getSelectedGoods();
									OrderGoodsListEntity list = new OrderGoodsListEntity(
											mGoodsCartListSubmit);
									i.putExtra("orderGoodsList", list);
									i.putExtra("type", 1);
									i.setClass(context, SubmitOrderActvity.class);
									startActivity(i);
								}
								
							} else
							{
								Toast.makeText(context, jo.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String response, Throwable throwable)
					{
						if (submit)
						{
							Toast.makeText(context, "提交订单失败，请重试…",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
					}
				});
	}

	private JSONArray getShoppingCartJson()
	{
		JSONArray array;
		try
		{
			array = new JSONArray();
			// j always equals i, so each row's object lands at the same index as the row itself.
			int j = 0;
			for (int i = 0; i < mGoodsCartList.size(); i++)
			{
				// Each row becomes one object holding itemid, count and status; the server
				// receives every row, checked or not.
				JSONObject jo = new JSONObject();
				jo.put("itemid", mGoodsCartList.get(i).getItemid());
				jo.put("count", mGoodsCartList.get(i).getCount());
				jo.put("status", mGoodsCartList.get(i).getStatus());
				array.put(j, jo);
				j++;
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
			// On a JSONException the caller gets null instead of a partial array.
			return null;
		}
		return array;

	}

	/**
	 * Adds price times count over the checked rows using BigDecimal, so no binary rounding builds
	 * up. For example, 12.50×2 plus 3×1 gives 28.00.
	 */
	private void calTotal()
	{
		BigDecimal money = new BigDecimal("0");
		// Stays true only if every row is checked. Callers in onFinish reach this method only when
		// rows exist, so an empty list never marks the box.
		boolean checkAll = true;
		for (int i = 0; i < mGoodsCartList.size(); i++)
		{
			item = mGoodsCartList.get(i);
			String status = item.getStatus();
			if (status != null && status.equals("1"))
			{
				money = money.add(new BigDecimal(item.getPrice()).multiply(new BigDecimal(item.getCount())));
			} else
			{
				checkAll = false;
			}
		}
		// Formatting a BigDecimal with "%.2f" rounds half-up to two places, so 28.005 shows as
		// 28.01.
		tv_paymoney.setText(String.format("%.2f", money));
		cb_checkAll.setChecked(checkAll);
	}

	private void requestData()
	{
		RequestParams para = new RequestParams();
		para.put("openid", openid);
		// Asks for rows 1 through 100 only; a cart longer than that is cut at the server.
		para.put("startindex", 1);
		para.put("endindex", 100);
		MyApplication.getClient().get(context,
				EnvironmentConfig.getShoppingCart(), para,
				new TextHttpResponseHandler()
				{
					// The async handler calls onSuccess before onFinish, so by this point
					// mGoodsCartList already holds the new rows.
					@Override
					public void onFinish()
					{
						super.onFinish();
						if (mGoodsCartList.size() > 0)
						{
							calTotal();
							ll_empty.setVisibility(View.GONE);
						} else
						{
							cb_checkAll.setChecked(false);
							tv_paymoney.setText("0.00");
							ll_empty.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String response, Throwable throwable)
					{
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response)
					{
						JSONObject jo;
						try
						{
							jo = new JSONObject(response);
							if (jo.has("code"))
							{
								String code = jo.getString("code");
								if (Utils.isNotEmptyString(code)
										&& code.equals("200"))
								{
									GoodsCartListEntity list = new GoodsCartListEntity(
											jo);
									mGoodsCartList = list
											.getGoodsEntityArrayList();
								}
							}

							// Runs for any parsed reply, even a non-"200" one, rebinding the list
							// to whatever mGoodsCartList currently holds.
							generateList();
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Builds a new adapter on every load. Its callback lets changes made inside the rows, such as
	 * toggling a checkbox, trigger calTotal here.
	 */
	private void generateList()
	{
		adapter = new GoodsCartListAdapter(context, mGoodsCartList);
		adapter.setCalTotalMoneyListener(new GoodsCartListAdapter.CalTotalMoneyListener()
		{
			@Override
			public void calTotalMoney(List<ShoppingCartGoodsEntity> list)
			{
				calTotal();
			}
		});
		lv_goodsCart.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.ib_back:
			this.finish();
			break;
		// Swaps the bottom bar between edit mode (delete and collection buttons) and checkout mode
		// (total and submit button), and flips editMode to match.
		case R.id.tv_edit:
			if (editMode)
			{
				bt_delete.setVisibility(View.GONE);
				bt_movetocollection.setVisibility(View.GONE);
				bt_submitorder.setVisibility(View.VISIBLE);
				tv_money_label.setVisibility(View.VISIBLE);
				tv_paymoney.setVisibility(View.VISIBLE);
				tv_edit.setText("编辑");
				tv_edit.setTextColor(Color.parseColor("#000000"));
				editMode = false;
			} else
			{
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
		// The click has already toggled the box, so its new state is copied to every row. With an
		// empty cart the box toggles alone and no row changes.
		case R.id.cb_checkAll:
			if (mGoodsCartList != null && mGoodsCartList.size() > 0)
			{
				if (cb_checkAll.isChecked())
				{
					setCheckAll("1");
				} else
				{
					setCheckAll("0");
				}
			}
			break;
		// Requires at least one checked row. updateCartInfo(true) saves the states first and opens
		// the order screen only after the server answers "200".
		case R.id.bt_submitorder:
			if (mGoodsCartList.size() == 0)
			{
				Toast.makeText(context, "购物车为空哦", Toast.LENGTH_SHORT).show();
			} else
			{
				if (checkChooseNone())
				{
					Toast.makeText(context, "请选择要购买的商品哦",
							Toast.LENGTH_SHORT).show();
				} else
				{
					updateCartInfo(true);			
				}
			}
			break;
		// Same empty-cart and nothing-checked guards as submit; the confirm dialog appears only
		// after the collection request succeeds.
		case R.id.bt_movetocollection:
			if (mGoodsCartList.size() == 0)
			{
				Toast.makeText(context, "购物车为空哦", Toast.LENGTH_SHORT).show();
			} else
			{
				if (checkChooseNone())
				{
					Toast.makeText(context, "亲，请选择要收藏的商品哦",
							Toast.LENGTH_SHORT).show();
				} else
				{
					moveToCollection();
				}
			}

			break;
		// Asks for confirmation first; the answer returns under request code 1, which deletes all
		// checked rows.
		case R.id.bt_delete:
			if (mGoodsCartList.size() == 0)
			{
				Toast.makeText(context, "购物车为空哦", Toast.LENGTH_SHORT).show();
			} else
			{
				if (checkChooseNone())
				{
					Toast.makeText(context, "亲，请选择要删除的商品哦",
							Toast.LENGTH_SHORT).show();
				} else
				{
					Intent i = new Intent();
					i.setClass(context, AlertActivity.class);
					i.putExtra("type", "dialog");
					i.putExtra("alertMessage", "确定从购物车删除吗？");
					startActivityForResult(i, 1);
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Writes the status to every row, redraws the list and recomputes the total, which also sets
	 * the check-all box from the rows.
	 */
	private void setCheckAll(String status)
	{
		for (int i = 0; i < mGoodsCartList.size(); i++)
		{
			mGoodsCartList.get(i).setStatus(status);
		}
		adapter.notifyDataSetChanged();
		calTotal();
	}

	@SuppressWarnings("unused")
	private void changeCheckStatus(boolean isChecked, int pos)
	{
		if (isChecked)
		{
			mGoodsCartList.get(pos).setStatus("0");
		} else
		{
			mGoodsCartList.get(pos).setStatus("1");
		}
	}

	/**
	 * Returns true when no row has status "1", which includes an empty list; a null status counts
	 * as unchecked.
	 */
	private boolean checkChooseNone()
	{
		boolean result = true;
		for (int i = 0; i < mGoodsCartList.size(); i++)
		{
			item = mGoodsCartList.get(i);
			String status = item.getStatus();
			if (status != null && status.equals("1"))
			{
				result = false;
			}
		}
		return result;
	}
}
