/*
 * Holds one wish-list entry, an item ID and an order number, mapped by Gson from the "item" and
 * "orderNum" keys; both setters return this so calls can be chained.
 */
package com.seldevel.sdk.catalog;

import com.seldevel.sdk.utils.IKeepableClass;

public class WishListItem implements IKeepableClass  {

	@com.google.gson.annotations.SerializedName("item")
	protected String mItemID;
	
	@com.google.gson.annotations.SerializedName("orderNum")
	protected int mOrderNum;

    public String getItemID() {
        return mItemID;
    }

    public WishListItem setItemID(String itemID) {
        this.mItemID = itemID;
        return this;
    }

    public int getOrderNum() {
        return mOrderNum;
    }

    public WishListItem setOrderNum(int orderNum) {
        this.mOrderNum = orderNum;
        return this;
    }
}
