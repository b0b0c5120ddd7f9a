/*
 * Carries a wish-list response parsed by Gson: a site id, the list of WishListItem entries, and
 * two int codes that getType and getItemType turn into enums on their first call and then cache.
 */
package com.seldevel.sdk.catalog;

import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.List;

public class WishListResponse implements IKeepableClass  {

	protected APIConstants.AssetTypeEnum mAssetType;
	protected APIConstants.WatchListType mType;
	
	@com.google.gson.annotations.SerializedName("siteGuid")
	protected String mSiteGuid;
	
	@com.google.gson.annotations.SerializedName("listType")
	private int mListTypeInt;
	
	@com.google.gson.annotations.SerializedName("itemType")
	private int mItemTypeInt;
	
	@com.google.gson.annotations.SerializedName("itemObj")
	protected List<WishListItem> mItems;
	
	public String getSiteGuid() {
		return mSiteGuid;
	}
	
	
	public APIConstants.WatchListType getType() {
		if (mType == null) {
			try {
				// The list code is used as an ordinal, so a negative code, or one past the last
				// constant, throws and falls back to All below.
				mType = APIConstants.WatchListType.values()[mListTypeInt];
			} catch (Exception e) {
				e.printStackTrace();
				mType = APIConstants.WatchListType.All;
			}
		}
		return mType;
	}
	
	public APIConstants.AssetTypeEnum getItemType() {
		if (mAssetType == null) {
			mAssetType = APIConstants.AssetTypeEnum.UNKNOWN;
			// The loop has no break, so if several constants share the code the last one wins;
			// with no match the result stays UNKNOWN.
			for (APIConstants.AssetTypeEnum ate : APIConstants.AssetTypeEnum.values()) {
				if (ate.getIntValue() == mItemTypeInt ) {
					mAssetType = ate;
				}
			}
		}
		return mAssetType;
	}
	
	public List<WishListItem> getItems() {
		return mItems;
	}
}
