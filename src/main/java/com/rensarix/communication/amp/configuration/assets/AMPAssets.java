/*
 * Forms the top of the asset tree, a timestamp and a list of AMPAssetGroup; toJson and fromJson
 * convert the whole tree through a fresh default Gson instance on each call.
 */
package com.rensarix.communication.amp.configuration.assets;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AMPAssets implements Serializable
{
	@SerializedName("assetTimestamp") private int _assetTimestamp;
	@SerializedName("groups") private List<AMPAssetGroup> _assetGroups;
	
	public int getAssetTimestamp()
	{
		return _assetTimestamp;
	}
	
	public List<AMPAssetGroup> getAssetGroups()
	{
		return _assetGroups;
	}
	
	public String toJson()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	/**
	 * By Gson's rules a null or empty string gives null, and malformed JSON throws
	 * JsonSyntaxException.
	 */
	public static AMPAssets fromJson(String json)
	{
		Gson gson = new Gson();
		return gson.fromJson(json, AMPAssets.class);
	}
}
