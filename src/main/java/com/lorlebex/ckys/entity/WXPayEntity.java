/*
 * Holds five string values read from a JSON object under prepayid, sign, timestamp, package and
 * noncestr. Unlike the other entities, its fields have no defaults, so any key absent from the
 * JSON stays null.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WXPayEntity implements Serializable{

    public WXPayEntity() {
    }

    /**
     * A null argument leaves every field null instead of failing. A JSONException stops reading at
     * that key and is only printed.
     */
    public WXPayEntity(JSONObject jo) {
        if (jo != null) {
            try {

                if (jo.has("prepayid")) {
                    setPrepayid(jo.getString("prepayid"));
                }
                if (jo.has("sign")) {
                    setSign(jo.getString("sign"));
                }
                if (jo.has("timestamp")) {
                    setTimestamp(jo.getString("timestamp"));
                }
                if (jo.has("package")) {
                    setApackage(jo.getString("package"));
                }
                if (jo.has("noncestr")) {
                    setNoncestr(jo.getString("noncestr"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixes the serialization version, so instances written and read by builds that share this
     * value stay compatible.
     */
    private static final long serialVersionUID = 8556346398992055466L;
    private String prepayid;

    private String sign;
    private String timestamp;
    /**
     * Holds the JSON "package" value, since package is a Java reserved word and cannot name a
     * field.
     */
    private String apackage;
    private String noncestr;

    public String getPrepayid() {
        return prepayid;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getApackage() {
        return apackage;
    }

    public void setApackage(String apackage) {
        this.apackage = apackage;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }
}
