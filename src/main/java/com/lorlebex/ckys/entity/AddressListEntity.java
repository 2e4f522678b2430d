/*
 * Turns the "addresslist" array of a JSON object into a list of AddressEntity objects, one per
 * element and in array order. The list is created empty with the object, so it is never null, even
 * when the key is absent.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressListEntity implements Serializable {
	private static final long serialVersionUID = -3492844754073315736L;
	private ArrayList<AddressEntity> addressList = new ArrayList<AddressEntity>();
    /**
     * A JSONException from reading an element or building an AddressEntity is printed and
     * swallowed; the loop stops there, and entries added before the failure stay in the list.
     */
    public AddressListEntity(JSONObject jo) {
        try {
            if (jo.has("addresslist")) {
            	JSONArray jsonArray = jo.getJSONArray("addresslist");
                for (int i = 0; i < jsonArray.length(); i++) {
                	addressList.add(new AddressEntity(jsonArray.getJSONObject(i)));
                }
                setAddressList(addressList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    
    
	/**
	 * Returns the internal list itself, so any change the caller makes to it shows up in this
	 * entity.
	 */
	public ArrayList<AddressEntity> getAddressList() {
		return addressList;
	}
	public void setAddressList(ArrayList<AddressEntity> addressList) {
		this.addressList = addressList;
	}

    
}
