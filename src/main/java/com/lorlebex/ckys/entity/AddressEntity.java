/*
 * Holds one delivery address, filled from the JSON keys id, name, mobile, area, address and
 * isdefault. Each field starts as an empty string and is set only when its key is present, so an
 * absent key reads back as "". Any exception is caught and logged, leaving the fields read before
 * it set and the rest empty.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One delivery address. isdefault is the string "true" or "false".
 */
public class AddressEntity implements Serializable {
	private String id = "";
	private String name = "";
	private String mobile = "";
	private String area = "";
	private String address = "";
	/**
	 * Stays "" when the key is absent, which is neither of the two flag values.
	 */
	private String isdefault = "";

	public AddressEntity(JSONObject jo) {
		try {
			if (jo.has("id")) {
				setId(jo.getString("id"));
			}
			if (jo.has("name")) {
				setName(jo.getString("name"));
			}
			if (jo.has("mobile")) {
				setMobile(jo.getString("mobile"));
			}
			if (jo.has("area")) {
				setArea(jo.getString("area"));
			}
			if (jo.has("address")) {
				setAddress(jo.getString("address"));
			}
			if (jo.has("isdefault")) {
				setIsdefault(jo.getString("isdefault"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getIsdefault() {
		return isdefault;
	}

	public void setIsdefault(String isdefault) {
		this.isdefault = isdefault;
	}
}
