/*
 * Holds one order read from a JSON object: sixteen text fields copied from keys of the same names,
 * plus an optional item list built from the "itemlist" array. Text fields default to "", while the
 * item list stays null when "itemlist" is missing. The islastData flag is never set from JSON and
 * stays false until setIslastData is called.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderEntity implements Serializable {
	/**
	 * Every text field starts as "", so a getter returns an empty string, not null, for any key
	 * the JSON object lacked.
	 */
	private String id = "";
	private String confirmtime = "";
	private String getteraddress = "";
	private String gettername = "";
	private String gettermobile = "";
	private String ordermoney = "";
	private String orderstatus = "";
	private String ordertime = "";
	private String no = "";
	private String paytime = "";
	private String shiptime = "";
	private String transname = "";
	private String transfee = "";
	private String transno = "";
	private String ordernumber = "";
	private String iscomment = "";
	/**
	 * Null unless the JSON object carried "itemlist", so callers must check for null before using
	 * it.
	 */
	private MyOrderSheetListEntity orderSheetList;
	/**
	 * Set only through setIslastData; the JSON constructor leaves it at false.
	 */
	private boolean islastData;

	/**
	 * Reads keys in the order written, each guarded by has, so a missing key just leaves its
	 * default. A JSONException from any read ends the constructor and is only printed. Fields read
	 * earlier keep their values, and the rest stay at their defaults.
	 */
	public OrderEntity(JSONObject jo) {
		try {
			if (jo.has("id")) {
				setId(jo.getString("id"));
			}
			
			if (jo.has("orderstatus")) {
				setOrderstatus(jo.getString("orderstatus"));
			}
			if (jo.has("ordertime")) {
				setOrdertime(jo.getString("ordertime"));
			}
			if (jo.has("paytime")) {
				setPaytime(jo.getString("paytime"));
			}
			if (jo.has("shiptime")) {
				setShiptime(jo.getString("shiptime"));
			}
			if (jo.has("transname")) {
				setTransname(jo.getString("transname"));
			}
			if (jo.has("transfee")) {
				setTransfee(jo.getString("transfee"));
			}
			if (jo.has("transno")) {
				setTransno(jo.getString("transno"));
			}
			if (jo.has("confirmtime")) {
				setConfirmtime(jo.getString("confirmtime"));
			}
			// ordermoney and transfee are kept as raw JSON text; no number conversion happens
			// here.
			if (jo.has("ordermoney")) {
				setOrdermoney(jo.getString("ordermoney"));
			}
			if (jo.has("getteraddress")) {
				setGetteraddress(jo.getString("getteraddress"));
			}
			if (jo.has("gettername")) {
				setGettername(jo.getString("gettername"));
			}
			if (jo.has("gettermobile")) {
				setGettermobile(jo.getString("gettermobile"));
			}
			if (jo.has("no")) {
				setNo(jo.getString("no"));
			}
			if (jo.has("ordernumber")) {
				setOrdernumber(jo.getString("ordernumber"));
			}
			
			// getJSONArray throws JSONException when "itemlist" is not an array. That also skips
			// the later "iscomment" read, so iscomment stays "". Elements inside the array that
			// fail are skipped by the array constructor of MyOrderSheetListEntity rather than
			// aborting this one.
			if(jo.has("itemlist")){
				orderSheetList = new MyOrderSheetListEntity(jo.getJSONArray("itemlist"));
			}
			
			if(jo.has("iscomment")){
				setIscomment(jo.getString("iscomment"));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	
	

	public String getOrdernumber() {
		return ordernumber;
	}

	public void setOrdernumber(String ordernumber) {
		this.ordernumber = ordernumber;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getConfirmtime() {
		return confirmtime;
	}

	public void setConfirmtime(String confirmtime) {
		this.confirmtime = confirmtime;
	}

	public String getGetteraddress() {
		return getteraddress;
	}

	public void setGetteraddress(String getteraddress) {
		this.getteraddress = getteraddress;
	}

	public String getGettername() {
		return gettername;
	}

	public void setGettername(String gettername) {
		this.gettername = gettername;
	}

	public String getGettermobile() {
		return gettermobile;
	}

	public void setGettermobile(String gettermobile) {
		this.gettermobile = gettermobile;
	}

	public String getOrdermoney() {
		return ordermoney;
	}

	public void setOrdermoney(String ordermoney) {
		this.ordermoney = ordermoney;
	}

	public String getOrderstatus() {
		return orderstatus;
	}

	public void setOrderstatus(String orderstatus) {
		this.orderstatus = orderstatus;
	}

	public String getOrdertime() {
		return ordertime;
	}

	public void setOrdertime(String ordertime) {
		this.ordertime = ordertime;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getPaytime() {
		return paytime;
	}

	public void setPaytime(String paytime) {
		this.paytime = paytime;
	}

	public String getShiptime() {
		return shiptime;
	}

	public void setShiptime(String shiptime) {
		this.shiptime = shiptime;
	}

	public String getTransname() {
		return transname;
	}

	public void setTransname(String transname) {
		this.transname = transname;
	}

	public String getTransfee() {
		return transfee;
	}

	public void setTransfee(String transfee) {
		this.transfee = transfee;
	}

	public String getTransno() {
		return transno;
	}

	public void setTransno(String transno) {
		this.transno = transno;
	}

	public MyOrderSheetListEntity getOrderSheetList() {
		return orderSheetList;
	}

	public void setOrderSheetList(MyOrderSheetListEntity orderSheetList) {
		this.orderSheetList = orderSheetList;
	}
	
	/**
	 * Reports the flag stored by setIslastData; parsing never changes it.
	 */
	public boolean islastData() {
		return islastData;
	}

	public void setIslastData(boolean islastData) {
		this.islastData = islastData;
	}

	/**
	 * Returns the stored text value, "" when the JSON object had no "iscomment" key.
	 */
	public String iscomment() {
		return iscomment;
	}

	public void setIscomment(String iscomment) {
		this.iscomment = iscomment;
	}
	
	
}
