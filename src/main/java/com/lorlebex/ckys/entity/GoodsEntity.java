/*
 * Holds one goods item read from a JSON object: nineteen text fields, each copied from the JSON
 * key of the same name and left as "" when that key is absent. Values that look numeric, such as
 * salesprice, costprice, sales, libcnt and commentnum, are kept as raw text, so callers must parse
 * them. The islast flag is never read from JSON. It stays false until setIslast is called.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsEntity implements Serializable {
	/**
	 * Every text field defaults to "", so for any key the JSON object lacked, the getter returns
	 * an empty string rather than null.
	 */
	private String itemid = "";
	private String path1= "";
	private String path= "";
	private String name= "";
	private String spec= "";
	private String salesprice= "";
	private String costprice= "";
	private String sales= "";
	private String fine= "";
	private String isvip= "";
	private String libcnt= "";
	private String itemtype= "";
	private String itemtypename= "";
	private String commentnum= "";
	private String description= "";
	private String isup = "";
	private String iscollection= "";
	private String islimit="";
	private String time= "";
	
	
	/**
	 * Set only through setIslast. The JSON constructor leaves it at false.
	 */
	private boolean islast = false;
	public GoodsEntity() {
		super();
	}

	/**
	 * Reads the keys one at a time in the order written here, each guarded by has. A JSONException
	 * from any read ends the constructor early: fields read before it keep their values and the
	 * rest stay "". For example, if reading "description" throws, itemid through commentnum are
	 * set, while isup, iscollection, islimit, path and time remain "".
	 */
	public GoodsEntity(JSONObject jo) {
		try {
			if (jo.has("itemid")) {
				setItemid(jo.getString("itemid"));
			}
			if (jo.has("path1")) {
				setPath1(jo.getString("path1"));
			}
			if (jo.has("name")) {
				setName(jo.getString("name"));
			}
			if (jo.has("spec")) {
				setSpec(jo.getString("spec"));
			}
			// Prices are stored exactly as the JSON text, with no number conversion, so "" here
			// means the key was missing.
			if (jo.has("salesprice")) {
				setSalesprice(jo.getString("salesprice"));
			}
			if (jo.has("costprice")) {
				setCostprice(jo.getString("costprice"));
			}
			if (jo.has("sales")) {
				setSales(jo.getString("sales"));
			}
			if (jo.has("fine")) {
				setFine(jo.getString("fine"));
			}
			if (jo.has("isvip")) {
				setIsvip(jo.getString("isvip"));
			}
			if (jo.has("libcnt")) {
				setLibcnt(jo.getString("libcnt"));
			}
			if (jo.has("itemtype")) {
				setItemtype(jo.getString("itemtype"));
			}
			if (jo.has("itemtypename")) {
				setItemtypename(jo.getString("itemtypename"));
			}
			if (jo.has("commentnum")) {
				setCommentnum(jo.getString("commentnum"));
			}
			if (jo.has("description")) {
				setDescription(jo.getString("description"));
			}
			if (jo.has("isup")) {
				setIsup(jo.getString("isup"));
			}
			if (jo.has("iscollection")) {
				setIscollection(jo.getString("iscollection"));
			}
			if (jo.has("islimit")) {
				setIslimit(jo.getString("islimit"));
			}
			// "path" is read late in the sequence, although its field is declared third. This
			// order only matters when an earlier read throws, which leaves path as "".
			if (jo.has("path")) {
				setPath(jo.getString("path"));
			}
			if (jo.has("time")) {
				setTime(jo.getString("time"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPath1() {
		return path1;
	}

	public void setPath1(String path1) {
		this.path1 = path1;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reports the flag stored by setIslast; the JSON constructor never changes it.
	 */
	public boolean islast() {
		return islast;
	}

	public void setIslast(boolean islast) {
		this.islast = islast;
	}

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getSpec() {
		return spec;
	}

	public void setSpec(String spec) {
		this.spec = spec;
	}

	public String getSalesprice() {
		return salesprice;
	}

	public void setSalesprice(String salesprice) {
		this.salesprice = salesprice;
	}

	public String getCostprice() {
		return costprice;
	}

	public void setCostprice(String costprice) {
		this.costprice = costprice;
	}

	public String getSales() {
		return sales;
	}

	public void setSales(String sales) {
		this.sales = sales;
	}

	public String getFine() {
		return fine;
	}

	public void setFine(String fine) {
		this.fine = fine;
	}

	public String getIsvip() {
		return isvip;
	}

	public void setIsvip(String isvip) {
		this.isvip = isvip;
	}

	public String getLibcnt() {
		return libcnt;
	}

	public void setLibcnt(String libcnt) {
		this.libcnt = libcnt;
	}

	public String getItemtype() {
		return itemtype;
	}

	public void setItemtype(String itemtype) {
		this.itemtype = itemtype;
	}

	public String getItemtypename() {
		return itemtypename;
	}

	public void setItemtypename(String itemtypename) {
		this.itemtypename = itemtypename;
	}

	public String getCommentnum() {
		return commentnum;
	}

	public void setCommentnum(String commentnum) {
		this.commentnum = commentnum;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIsup() {
		return isup;
	}

	public void setIsup(String isup) {
		this.isup = isup;
	}

	public String getIscollection() {
		return iscollection;
	}

	public void setIscollection(String iscollection) {
		this.iscollection = iscollection;
	}

	public String getIslimit() {
		return islimit;
	}

	public void setIslimit(String islimit) {
		this.islimit = islimit;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
