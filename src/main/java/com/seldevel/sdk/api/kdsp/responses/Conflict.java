/*
 * Holds one conflict entry that Gson fills from the JSON keys id, errorCode, Message and Title;
 * each setter returns the same instance so calls can be chained.
 */
package com.seldevel.sdk.api.kdsp.responses;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class Conflict implements IKeepableClass
{
	@SerializedName("id")
	private int mConflictId;
	
	@SerializedName("errorCode")
	private String mErrorCode;
	
	@SerializedName("Message")
	private String mMessage;
	
	@SerializedName("Title")
	private String mTitle;

	public int getConflictId()
	{
		return mConflictId;
	}

	public String getMessage()
	{
		return mMessage;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getErrorCode()
	{
		return mErrorCode;
	}

	public Conflict setConflictId(int pConflictId)
	{
		this.mConflictId = pConflictId;
		return this;
	}

	public Conflict setMessage(String pMessage)
	{
		this.mMessage = pMessage;
		return this;
	}

	public Conflict setTitle(String pTitle)
	{
		this.mTitle = pTitle;
		return this;
	}

	public Conflict setErrorCode(String pErrorCode)
	{
		this.mErrorCode = pErrorCode;
		return this;
	}
	
	@Override
	public String toString()
	{
		StringBuilder conflict = new StringBuilder();
		
		// TextUtils.isEmpty skips null and empty parts: title "Disk full" with message "Free
		// space" gives "Disk full. Free space", a title alone keeps the trailing ". ", and neither
		// gives an empty string.
		if(!TextUtils.isEmpty(mTitle))
			conflict.append(mTitle).append(". ");
		
		if(!TextUtils.isEmpty(mMessage))
			conflict.append(mMessage);
		
		return conflict.toString();
	}
}
