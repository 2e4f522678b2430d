package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One goods line of an order ("itemlist").
 */
public class OrderSheetEntity implements Serializable {
	private String itemid = "";
	private String name = "";
	private String status = "";
	private String iscomment = "";
	private String price = "";
	private String count = "";
	private String spec = "";
	private String path = "";

	public OrderSheetEntity(JSONObject jo) {
		try {
			if (jo.has("itemid")) {
				setItemid(jo.getString("itemid"));
			}
			if (jo.has("name")) {
				setName(jo.getString("name"));
			}
			if (jo.has("status")) {
				setStatus(jo.getString("status"));
			}
			if (jo.has("iscomment")) {
				setIscomment(jo.getString("iscomment"));
			}
			if (jo.has("price")) {
				setPrice(jo.getString("price"));
			}
			if (jo.has("count")) {
				setCount(jo.getString("count"));
			}
			if (jo.has("spec")) {
				setSpec(jo.getString("spec"));
			}
			if (jo.has("path")) {
				setPath(jo.getString("path"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIscomment() {
		return iscomment;
	}

	public void setIscomment(String iscomment) {
		this.iscomment = iscomment;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
