/*
 * Builds a list of ShoppingCartGoodsEntity objects from the "cartlist" array of a JSON object, one
 * per element and in order. Without that key the list stays empty, not null.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsCartListEntity implements Serializable {

	private ArrayList<ShoppingCartGoodsEntity> goodsEntityArrayList = new ArrayList<ShoppingCartGoodsEntity>();

	public GoodsCartListEntity() {
		super();
	}

	/**
	 * A JSONException stops the loop at the failing element; earlier entries remain, and the
	 * exception is only printed.
	 */
	public GoodsCartListEntity(JSONObject jo) {
		try {
			if (jo.has("cartlist")) {
				JSONArray ja = jo.getJSONArray("cartlist");
				for (int i = 0; i < ja.length(); i++) {
					goodsEntityArrayList.add(new ShoppingCartGoodsEntity(ja.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands out the internal list itself, so edits by the caller change this entity.
	 */
	public ArrayList<ShoppingCartGoodsEntity> getGoodsEntityArrayList() {
		return goodsEntityArrayList;
	}

	public void setGoodsEntityArrayList(ArrayList<ShoppingCartGoodsEntity> goodsEntityArrayList) {
		this.goodsEntityArrayList = goodsEntityArrayList;
	}

	
}
