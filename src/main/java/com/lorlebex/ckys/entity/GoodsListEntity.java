/*
 * Builds a list of GoodsEntity objects from the "goodslist" array of a JSON object, one per
 * element and in order. The list stays empty but non-null when the key is missing.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsListEntity implements Serializable {

	private ArrayList<GoodsEntity> goodsEntityArrayList = new ArrayList<GoodsEntity>();

	public GoodsListEntity() {
		super();
	}

	/**
	 * A JSONException stops the loop; goods built before the failure stay in the list, and the
	 * error is only printed.
	 */
	public GoodsListEntity(JSONObject jo) {
		try {
			if (jo.has("goodslist")) {
				JSONArray ja = jo.getJSONArray("goodslist");
				for (int i = 0; i < ja.length(); i++) {
					goodsEntityArrayList.add(new GoodsEntity(ja.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<GoodsEntity> getGoodsEntityArrayList() {
		return goodsEntityArrayList;
	}

	public void setGoodsEntityArrayList(ArrayList<GoodsEntity> goodsEntityArrayList) {
		this.goodsEntityArrayList = goodsEntityArrayList;
	}

	
}
