/*
 * Holds the goods of an order as ShoppingCartGoodsEntity objects, either copied from an existing
 * list or read from the "list" array of a JSON object. The list starts empty, so it is never null.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderGoodsListEntity implements Serializable {

	private ArrayList<ShoppingCartGoodsEntity> orderItemList = new ArrayList<ShoppingCartGoodsEntity>();

	/**
	 * Copies each element reference in order into this entity's own list. Adding to or removing
	 * from the source list later does not affect this one, but the goods objects themselves are
	 * shared. A null argument throws NullPointerException at size().
	 */
	public OrderGoodsListEntity(List<ShoppingCartGoodsEntity> mGoodsCartList) {
		 
			 for (int i = 0; i < mGoodsCartList.size(); i++) {
				  orderItemList.add(mGoodsCartList.get(i));
			 }
		
	}
	
	/**
	 * A JSONException stops the loop at the failing element; items added before it are kept, and
	 * the exception is only printed.
	 */
	public OrderGoodsListEntity(JSONObject jo) {
		try {
			if (jo.has("list")) {
				JSONArray jsonArray = jo.getJSONArray("list");
				for (int i = 0; i < jsonArray.length(); i++) {
					orderItemList.add(new ShoppingCartGoodsEntity(jsonArray.getJSONObject(i)));
				}
				this.setOrderItemList(orderItemList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The internal list is returned itself, so changes by the caller alter this entity.
	 */
	public ArrayList<ShoppingCartGoodsEntity> getOrderItemList() {
		return orderItemList;
	}

	public void setOrderItemList(ArrayList<ShoppingCartGoodsEntity> orderItemList) {
		this.orderItemList = orderItemList;
	}

}
