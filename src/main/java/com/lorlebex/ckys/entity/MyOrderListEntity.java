/*
 * Turns the "orderlist" array of a JSON object into a list of OrderEntity objects, one per element
 * and in array order. The list starts empty, so it is non-null even when the key is absent.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderListEntity implements Serializable {

	private static final long	serialVersionUID	= 5648384522402687891L;
	private ArrayList<OrderEntity> myOrderList = new ArrayList<OrderEntity>();

	/**
	 * A JSONException stops the loop at the failing element; orders added before it are kept, and
	 * the exception is only printed.
	 */
	public MyOrderListEntity(JSONObject jo) {
		try {
			if (jo.has("orderlist")) {
				JSONArray jsonArray = jo.getJSONArray("orderlist");
				for (int i = 0; i < jsonArray.length(); i++) {
					myOrderList.add(new OrderEntity(jsonArray.getJSONObject(i)));
				}
				this.setOrderList(myOrderList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<OrderEntity> getOrderList() {
		return myOrderList;
	}

	public void setOrderList(ArrayList<OrderEntity> myOrderList) {
		this.myOrderList = myOrderList;
	}

}
