/*
 * Holds one area entry's id and name. Each field is read only when its key is present and
 * otherwise stays an empty string.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One province, city or district of "arealist".
 */
public class AreaItemEntity implements Serializable {
	private String id = "";
	private String name = "";

	/**
	 * A JSONException is only logged, and the entity is still built with whatever fields were
	 * read.
	 */
	public AreaItemEntity(JSONObject jo) {
		try {
			if (jo.has("id")) {
				setId(jo.getString("id"));
			}
			if (jo.has("name")) {
				setName(jo.getString("name"));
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
}
