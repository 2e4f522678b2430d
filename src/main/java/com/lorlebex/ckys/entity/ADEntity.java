/*
 * Holds one advertisement or promotion, filled field by field from a JSON object. Every field
 * starts as an empty string, so a key that is absent reads back as "" and never as null. Values
 * are read as strings, and a numeric id comes back as its text.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One advertisement or promotion (splash AD, popup AL). Read from the top level of the response.
 */
public class ADEntity implements Serializable {
	private String id = "";
	private String itemid = "";
	private String link = "";
	private String path = "";
	private String limitnum = "";
	private String join = "";
	private String activitiid = "";

	/**
	 * All fields stay empty until the setters are called.
	 */
	public ADEntity() {
		super();
	}

	public ADEntity(JSONObject jo) {
		// Keys are checked with has(), so an absent key skips only its own field. Any exception is
		// caught after the fields read so far have already been set, and those values are kept.
		try {
			if (jo.has("id")) {
				setId(jo.getString("id"));
			}
			if (jo.has("itemid")) {
				setItemid(jo.getString("itemid"));
			}
			if (jo.has("link")) {
				setLink(jo.getString("link"));
			}
			if (jo.has("path")) {
				setPath(jo.getString("path"));
			}
			if (jo.has("limitnum")) {
				setLimitnum(jo.getString("limitnum"));
			}
			if (jo.has("join")) {
				setJoin(jo.getString("join"));
			}
			// getActivitiid (spelled this way) holds the key "activityid".
			if (jo.has("activityid")) {
				setActivitiid(jo.getString("activityid"));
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

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getLimitnum() {
		return limitnum;
	}

	public void setLimitnum(String limitnum) {
		this.limitnum = limitnum;
	}

	public String getJoin() {
		return join;
	}

	public void setJoin(String join) {
		this.join = join;
	}

	public String getActivitiid() {
		return activitiid;
	}

	public void setActivitiid(String activitiid) {
		this.activitiid = activitiid;
	}
}
