/*
 * Maps a JSON object with keys "Key" and "Value" to a group name and its list of AMPAsset entries,
 * read-only.
 */
package com.rensarix.communication.amp.configuration.assets;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AMPAssetGroup implements Serializable
{
	@SerializedName("Key")   private String _name;
	@SerializedName("Value") private List<AMPAsset> _assets;

	public String getName()
	{
		return _name;
	}

	public List<AMPAsset> getAssets() 
	{
		return _assets;
	}
}
