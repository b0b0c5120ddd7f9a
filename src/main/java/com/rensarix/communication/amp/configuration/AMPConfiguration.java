/*
 * Maps a configuration JSON object onto public fields through Gson and adds two helpers over them.
 * parsedVersionNumber turns amp_version into integers, and getLogoFromMeta pulls a logo string out
 * of META, which holds JSON text. Both helpers catch every exception and return a fallback instead
 * of throwing.
 */
package com.rensarix.communication.amp.configuration;

import com.rensarix.communication.amp.configuration.assets.AMPAssets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AMPConfiguration 
{
	@SerializedName("amp_version") public String AMP_VERSION;
	
	/**
	 * Gson reads a byte[] from a JSON array of numbers, each in the range -128 to 127.
	 */
	@SerializedName("encryption_key") public byte[] ENCRYPTION_KEY;
	
	@SerializedName("encryption_iv") public byte[] ENCRYPTION_IV;
	
	@SerializedName("amp_host") public String AMP_HOST;
	
	@SerializedName("amp_port") public int AMP_PORT;
	
	@SerializedName("cookie") public long AMP_COOKIE;
	
	@SerializedName("polling_frequency") public int POLLING_FREQUENCY;
	
	@SerializedName("assets") public AMPAssets ASSETS;
	
	@SerializedName("meta") public String META;
	
	// Gateway info, not serialized
    public transient String AMP_GATEWAY;
    public transient int AMP_GATEWAY_PORT;
	
	/**
	 * Returns the amp configuration as a string.
     */
	@Override
	public String toString()
	{
		// ASSETS and META are not part of the text.
		String asString = "AMPConfiguration{AMP_VERSION='" + AMP_VERSION  ;
		asString += "', ENCRYPTION_KEY=" + Arrays.toString(ENCRYPTION_KEY) ;
		asString += ", ENCRYPTION_IV=" + Arrays.toString(ENCRYPTION_IV) ;
		asString += ", AMP_HOST='" + AMP_HOST;
		asString += "', AMP_PORT=" + AMP_PORT;  
		asString += ", AMP_COOKIE=" + AMP_COOKIE ; 
		asString += ", POLLING_FREQUENCY=" + POLLING_FREQUENCY; 
		asString += ", AMP_GATEWAY='" + AMP_GATEWAY; 
		asString += "', AMP_GATEWAY_PORT=" + AMP_GATEWAY_PORT ;    
		asString += '}';  
		return asString;
	}
	
	/**
	 * Returns integer values from a version tag, or 0.0.0 when it can't be parsed.
	 */
	public int[] parsedVersionNumber()
	{
		String[] values = null;
		int[] intvalues;
		try
		{
			// For "2.10.3" the split on literal dots gives {2, 10, 3}; the array has one entry per
			// part, so "1.2" gives {1, 2}.
			values  = AMP_VERSION.split("\\.");
			intvalues = new int[values.length];
			for (int x=0;x<values.length;x++)
			{
				intvalues[x] = Integer.parseInt(values[x]);
			}
		}
		catch (Exception e)
		{
			// Reached for a null AMP_VERSION, an empty string or any non-numeric part such as
			// "2.x", each giving {0, 0, 0}.
			intvalues = new int[3];
		}
		return intvalues;
	}
	
	// get logo URL from meta json
	public String getLogoFromMeta(){
		try{
			String logoURL = null;
			
			// The substring test skips parsing when the text cannot hold the key; jsonObject.has
			// below makes the real decision.
			if(META!=null && META.contains("logo")){
				JsonParser parser = new JsonParser();
				// A top-level array or primitive makes this cast throw, and a logo value that is
				// an object or array makes getAsString throw; both reach the catch and give null.
				JsonObject jsonObject = (JsonObject) parser.parse(META);
				
				if(jsonObject.has("logo")){
					logoURL = jsonObject.get("logo").getAsString();
				}				
			}
			
			return logoURL;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
