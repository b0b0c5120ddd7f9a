/*
 * Describes one media asset filled by Gson from JSON: a numeric type, bitrate, width, height, URI
 * and name. It has no setters, so the values come only from deserialization, and it is
 * Serializable along with its group.
 */
package com.rensarix.communication.amp.configuration.assets;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AMPAsset implements Serializable
{
	@SerializedName("type")		private int _type;
	@SerializedName("bitrate") 	private int _bitrate;
	@SerializedName("width") 	private int _width;
	@SerializedName("height") 	private int _height;
	@SerializedName("uri") 		private String _uri;
	@SerializedName("name") 		private String _name;
	
	public int getBitrate()
	{
		return _bitrate;
	}

	public int getHeight()
	{
		return _height;
	}

	public int getWidth()
	{
		return _width;
	}

	public int getType()
	{
		return _type;
	}

	public String getUri()
	{
		return _uri;
	}

	public String getName()
	{
		return _name;
	}
}
