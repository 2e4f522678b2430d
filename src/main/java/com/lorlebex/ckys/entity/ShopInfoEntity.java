/*
 * Holds a shop's display profile as strings read from a JSON object: a logo path, names, and
 * certificate, WeChat and mobile details, each of those three with its own show flag. The JSON
 * constructor copies only the keys that are present, so absent ones keep their empty-string
 * defaults.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopInfoEntity implements Serializable{
    /**
     * Leaves every field "", which is how ShopMainInfoEntity builds its default profile.
     */
    public ShopInfoEntity(){}

    /**
     * jo must be non-null, since has() is called on it directly. Keys are read in a fixed order. A
     * JSONException stops reading at that key, so fields read before it keep their values and the
     * rest stay "". The error is only printed, not rethrown.
     */
    public ShopInfoEntity(JSONObject jo) {
        try {
            if (jo.has("logopath")) {
                setLogopath(jo.getString("logopath"));
            }
            if (jo.has("name")) {
                setName(jo.getString("name"));
            }
            if (jo.has("cerpath")) {
                setCerpath(jo.getString("cerpath"));
            }
            if (jo.has("cershow")) {
                setCershow(jo.getString("cershow"));
            }
            if (jo.has("wxshow")) {
                setWxshow(jo.getString("wxshow"));
            }
            if (jo.has("wxaccount")) {
                setWxaccount(jo.getString("wxaccount"));
            }

            if (jo.has("mobile")) {
                setMobile(jo.getString("mobile"));
            }
            if (jo.has("mobileshow")) {
                setMobileshow(jo.getString("mobileshow"));
            }

            if (jo.has("smallname")) {
                setSmallname(jo.getString("smallname"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * These initializers run before any constructor body even though they appear below the
     * constructors, so the JSON constructor only overwrites the defaults.
     */
    private String logopath = "";//商家头像
    private String name = "";//商家店铺名
    private String cershow = "";//是否显示认证信息
    private String cerpath = "";//认证图片url
    private String wxshow = "";//是否显示微信信息
    private String wxaccount = "";//微信账号
    private String mobileshow = "";//是否显示电话/手机号码
    private String mobile = "";//手机号码

    private String smallname = "";

    public String getLogopath() {
        return logopath;
    }

    public String getName() {
        return name;
    }

    public String getCershow() {
        return cershow;
    }

    public String getWxshow() {
        return wxshow;
    }

    public String getWxaccount() {
        return wxaccount;
    }

    public String getMobileshow() {
        return mobileshow;
    }

    public String getMobile() {
        return mobile;
    }

    public String getSmallname() {
        return smallname;
    }

    public void setLogopath(String logopath) {
        this.logopath = logopath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCershow(String cershow) {
        this.cershow = cershow;
    }

    public void setWxshow(String wxshow) {
        this.wxshow = wxshow;
    }

    public void setWxaccount(String wxaccount) {
        this.wxaccount = wxaccount;
    }

    public void setMobileshow(String mobileshow) {
        this.mobileshow = mobileshow;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setSmallname(String smallname) {
        this.smallname = smallname;
    }

    public String getCerpath() {
        return cerpath;
    }

    public void setCerpath(String cerpath) {
        this.cerpath = cerpath;
    }
}
