package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one entry of a goods list read from a JSON object: six text fields copied from keys of the
 * same names, each left as "" when its key is absent. The no-argument constructor leaves all
 * fields empty, to be filled through setters.
 */
public class MainGoodsListItemEntity implements Serializable {
    /**
     * Defaults of "" mean the getters never return null for keys the JSON object did not carry.
     */
    private String path = "";
    private String id = "";
    private String imgpath = "";
    private String link = "";
    private String activityid = "";
    private String limitnum = "";
    public MainGoodsListItemEntity() {
        super();
    }

    /**
     * Keys are read in the order id, imgpath, path, link, activityid, limitnum, each only if has
     * finds it. A JSONException stops the remaining reads and is only printed. For example, if
     * reading "imgpath" throws, only id is set, and path, link, activityid and limitnum stay "".
     */
    public MainGoodsListItemEntity(JSONObject jo) {
        try {
            if (jo.has("id")) {
                setId(jo.getString("id"));
            }
            
            if (jo.has("imgpath")) {
                setImgpath(jo.getString("imgpath"));
            }
            
            if (jo.has("path")) {
                setPath(jo.getString("path"));
            }
            if (jo.has("link")) {
                setLink(jo.getString("link"));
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
	public String getImgpath() {
		return imgpath;
	}
	public void setImgpath(String imgpath) {
		this.imgpath = imgpath;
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
