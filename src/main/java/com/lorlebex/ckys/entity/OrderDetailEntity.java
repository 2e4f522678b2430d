package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combines one order read from the "order" object with its item list read from the "osarr" array
 * of the same JSON object. Either field stays null when its key is absent.
 */
public class OrderDetailEntity implements Serializable {

	private static final long serialVersionUID = 1853481464161429763L;

	private OrderEntity orderEntity;
	private MyOrderSheetListEntity orderSheetList ;
	
	/**
	 * "order" is read before "osarr". If reading "order" throws JSONException, "osarr" is never
	 * read, and both fields may be left null. Bad elements inside "osarr" are skipped by the array
	 * constructor of MyOrderSheetListEntity.
	 */
	public OrderDetailEntity(JSONObject jo) {
		try {
			if (jo.has("order")) {
				orderEntity = new OrderEntity(jo.getJSONObject("order"));
			}
			if (jo.has("osarr")) {
				orderSheetList = new MyOrderSheetListEntity(jo.getJSONArray("osarr"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public OrderEntity getOrderEntity() {
		return orderEntity;
	}

	public void setOrderEntity(OrderEntity orderEntity) {
		this.orderEntity = orderEntity;
	}

	public MyOrderSheetListEntity getOrderSheetList() {
		return orderSheetList;
	}

	public void setOrderSheetList(MyOrderSheetListEntity orderSheetList) {
		this.orderSheetList = orderSheetList;
	}
	
}
