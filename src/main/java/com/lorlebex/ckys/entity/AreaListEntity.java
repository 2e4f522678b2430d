/*
 * Turns the "arealist" array of a JSON object into a list of AreaItemEntity objects, one per
 * element and in array order. The list starts empty, so it is never null when the key is missing.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaListEntity implements Serializable {
	private static final long serialVersionUID = -1249587536528583523L;
	private ArrayList<AreaItemEntity> areaList = new ArrayList<AreaItemEntity>();
    /**
     * A JSONException partway through is printed and swallowed; items built before it are kept,
     * and later elements are not read.
     */
    public AreaListEntity(JSONObject jo) {
        try {
            if (jo.has("arealist")) {
            	JSONArray jsonArray = jo.getJSONArray("arealist");
                for (int i = 0; i < jsonArray.length(); i++) {
                	areaList.add(new AreaItemEntity(jsonArray.getJSONObject(i)));
                }
                setAreaList(areaList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    
    
	/**
	 * The internal list is returned directly, not copied.
	 */
	public ArrayList<AreaItemEntity> getAreaList() {
		return areaList;
	}
	public void setAreaList(ArrayList<AreaItemEntity> areaList) {
		this.areaList = areaList;
	}

    
}
