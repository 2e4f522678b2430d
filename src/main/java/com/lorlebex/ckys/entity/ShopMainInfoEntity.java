/*
 * Assembles a shop's home page from one JSON object: a header image path, the shop profile as a
 * ShopInfoEntity, and four lists built from the bannerlist, topiclist, categorylist and goodslist
 * arrays. The JSON constructor fills the lists through their getters, so parsed items land in the
 * same list objects the getters later return. The setters replace those objects outright. Topic
 * and goods entries share the MainGoodsListItemEntity type and differ only in which array they
 * come from.
 */
package com.lorlebex.ckys.entity;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopMainInfoEntity implements Serializable {
    public ShopMainInfoEntity() {
    }

    /**
     * Each section is optional. A JSONException from any read ends parsing there: sections and
     * items already read stay, later ones are skipped, and the error is only printed.
     */
    public ShopMainInfoEntity(JSONObject jo) {
        try {
            if (jo.has("headerPic")) {
                // The JSON key headerPic is stored under the field name shopTopBackGround.
                setShopTopBackGround(jo.getString("headerPic"));
            }

            if (jo.has("ckInfo")) {
                // ckInfo replaces the default empty profile only when the key is present.
                setShopInfoEntity(new ShopInfoEntity(jo.getJSONObject("ckInfo")));
            }

            if (jo.has("bannerlist")) {
                JSONArray ja = jo.getJSONArray("bannerlist");
                for (int i = 0; i < ja.length(); i++) {
                    // The list starts empty and i runs up from 0, so add(i, ...) appends and items
                    // keep the array's order; for three entries the calls are add(0), add(1),
                    // add(2).
                    getBannerItemEntityArrayList().add(i, new BannerItemEntity(ja.getJSONObject(i)));
                }
            }

            if (jo.has("topiclist")) {
                JSONArray ja = jo.getJSONArray("topiclist");
                for (int i = 0; i < ja.length(); i++) {
                    getTopicArrayList().add(i, new MainGoodsListItemEntity(ja.getJSONObject(i)));
                }
            }

            if (jo.has("categorylist")) {
                JSONArray ja = jo.getJSONArray("categorylist");
                for (int i = 0; i < ja.length(); i++) {
                    getSortListItemArrayList().add(i, new SortListItem(ja.getJSONObject(i)));
                }
            }

            if (jo.has("goodslist")) {
                JSONArray ja = jo.getJSONArray("goodslist");
                for (int i = 0; i < ja.length(); i++) {
                    getGoodsListItemEntityArrayList().add(i, new MainGoodsListItemEntity(ja.getJSONObject(i)));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String shopTopBackGround="";

    /**
     * Defaults to an empty profile so getShopInfoEntity returns a non-null value when ckInfo is
     * absent, unless a caller sets null.
     */
    private ShopInfoEntity shopInfoEntity = new ShopInfoEntity();

    /**
     * The getters hand out these lists themselves, so a caller that modifies one changes this
     * entity.
     */
    private ArrayList<BannerItemEntity> bannerItemEntityArrayList = new ArrayList<BannerItemEntity>();
    private ArrayList<MainGoodsListItemEntity> topicArrayList = new ArrayList<MainGoodsListItemEntity>();
    private ArrayList<SortListItem> sortListItemArrayList = new ArrayList<SortListItem>();
    private ArrayList<MainGoodsListItemEntity> goodsListItemEntityArrayList = new ArrayList<MainGoodsListItemEntity>();

    public ShopInfoEntity getShopInfoEntity() {
        return shopInfoEntity;
    }

    public void setShopInfoEntity(ShopInfoEntity shopInfoEntity) {
        this.shopInfoEntity = shopInfoEntity;
    }

    public ArrayList<BannerItemEntity> getBannerItemEntityArrayList() {
        return bannerItemEntityArrayList;
    }

    public void setBannerItemEntityArrayList(ArrayList<BannerItemEntity> bannerItemEntityArrayList) {
        this.bannerItemEntityArrayList = bannerItemEntityArrayList;
    }

    public ArrayList<MainGoodsListItemEntity> getTopicArrayList() {
        return topicArrayList;
    }

    public void setTopicArrayList(ArrayList<MainGoodsListItemEntity> topicArrayList) {
        this.topicArrayList = topicArrayList;
    }

    public ArrayList<SortListItem> getSortListItemArrayList() {
        return sortListItemArrayList;
    }

    public void setSortListItemArrayList(ArrayList<SortListItem> sortListItemArrayList) {
        this.sortListItemArrayList = sortListItemArrayList;
    }

    public ArrayList<MainGoodsListItemEntity> getGoodsListItemEntityArrayList() {
        return goodsListItemEntityArrayList;
    }

    public void setGoodsListItemEntityArrayList(ArrayList<MainGoodsListItemEntity> goodsListItemEntityArrayList) {
        this.goodsListItemEntityArrayList = goodsListItemEntityArrayList;
    }

    public String getShopTopBackGround() {
        return shopTopBackGround;
    }

    public void setShopTopBackGround(String shopTopBackGround) {
        this.shopTopBackGround = shopTopBackGround;
    }
}
