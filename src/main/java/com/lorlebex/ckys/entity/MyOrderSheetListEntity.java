/*
 * Collects OrderSheetEntity objects either from a bare JSON array or from the "itemlist" array of
 * a JSON object. The two constructors differ in how they handle a bad element. In both, the list
 * starts empty and never becomes null.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderSheetListEntity implements Serializable {

	private ArrayList<OrderSheetEntity> orderSheetList = new ArrayList<OrderSheetEntity>();

	/**
	 * The try sits inside the loop, so a failing element is skipped and the rest are still read.
	 * For example, with three elements where the second throws, the list ends up holding the first
	 * and third. A null array throws NullPointerException at ja.length().
	 */
	public MyOrderSheetListEntity(JSONArray ja) {
		
			 for (int i = 0; i < ja.length(); i++) {
				 try {
					orderSheetList.add(new OrderSheetEntity(ja.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		
	}
	
	/**
	 * Here the whole loop shares one try, so the first JSONException ends it, and only elements
	 * before the failure are kept.
	 */
	public MyOrderSheetListEntity(JSONObject jo) {
		try {
			if (jo.has("itemlist")) {
				JSONArray jsonArray = jo.getJSONArray("itemlist");
				for (int i = 0; i < jsonArray.length(); i++) {
					orderSheetList.add(new OrderSheetEntity(jsonArray.getJSONObject(i)));
				}
				this.setOrderSheetList(orderSheetList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<OrderSheetEntity> getOrderSheetList() {
		return orderSheetList;
	}

	public void setOrderSheetList(ArrayList<OrderSheetEntity> orderSheetList) {
		this.orderSheetList = orderSheetList;
	}

}
