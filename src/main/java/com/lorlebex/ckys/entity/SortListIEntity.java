/*
 * Wraps a list of SortListItem categories, built either from a JSON categorylist array or from an
 * existing list with an extra leading entry.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortListIEntity implements Serializable{
    public SortListIEntity(){}

    /**
     * Puts a synthetic item named 全部 with id "0" before the given items, so passing [A, B] yields
     * [全部, A, B]. Only the elements of the given list are kept, and it must be non-null.
     */
    public SortListIEntity(ArrayList<SortListItem> list) {
        SortListItem item = new SortListItem();
        item.setName("全部");
        item.setId("0");
        this.list.add(0, item);
        this.list.addAll(list);
    }

    /**
     * No 全部 entry is added here. The list is set only after every item has parsed, so a
     * JSONException leaves the empty default.
     */
    public SortListIEntity(JSONObject jo) {
        try {
            if (jo.has("categorylist")) {
                JSONArray ja = jo.getJSONArray("categorylist");
                ArrayList<SortListItem> list = new ArrayList<SortListItem>();
                for (int i = 0; i < ja.length(); i++) {
                    list.add(new SortListItem(ja.getJSONObject(i)));
                }
                setList(list);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ArrayList<SortListItem> list = new  ArrayList<SortListItem>();

    public ArrayList<SortListItem> getList() {
        return list;
    }

    public void setList(ArrayList<SortListItem> list) {
        this.list = list;
    }
}
