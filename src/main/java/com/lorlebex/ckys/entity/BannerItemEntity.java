/*
 * Holds one banner entry read from a JSON object: five text fields, each copied from the key of
 * the same name and left as "" when that key is absent. The no-argument constructor leaves every
 * field empty, for callers that fill it through setters.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerItemEntity implements Serializable {
    /**
     * Every field starts as "", so a getter returns an empty string rather than null unless a
     * setter stores null.
     */
    private String path = "";
    private String id = "";
    private String link = "";
    private String activityid = "";
    private String limitnum = "";
    public BannerItemEntity() {
        super();
    }

    /**
     * Each key is checked with has before it is read, so a missing key is not an error. A
     * JSONException from a read ends the constructor early and is only printed. For example, if
     * reading "link" throws, id is already set, while link, path, activityid and limitnum stay "".
     */
    public BannerItemEntity(JSONObject jo) {
        try {
            if (jo.has("id")) {
                setId(jo.getString("id"));
            }
            if (jo.has("link")) {
                setLink(jo.getString("link"));
            }
            if (jo.has("path")) {
                setPath(jo.getString("path"));
            }
            if (jo.has("activityid")) {
                setActivityid(jo.getString("activityid"));
            }
            
            if(jo.has("limitnum")){
            	setLimitnum(jo.getString("limitnum"));
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getActivityid() {
        return activityid;
    }

    public void setActivityid(String activityid) {
        this.activityid = activityid;
    }

	public String getLimitnum() {
		return limitnum;
	}

	public void setLimitnum(String limitnum) {
		this.limitnum = limitnum;
	}
	
}
