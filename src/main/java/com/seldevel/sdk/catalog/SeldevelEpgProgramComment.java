/*
 * Carries one comment on an EPG program, filled by Gson from JSON keys such as EPGProgramID and
 * ContentText; the program id, writer, header and text have getters only, while the comment id,
 * language and creation date can also be set.
 */
package com.seldevel.sdk.catalog;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.Date;

public class SeldevelEpgProgramComment implements IKeepableClass {

	@SerializedName("EPGProgramID")
	protected int mProgramID;

	@SerializedName("Writer")
	protected String mWriter;

	@SerializedName("Header")
	protected String mHeader;

	@SerializedName("ContentText")
	protected String mContent;

	@SerializedName("ID")
	private int mID;

	@SerializedName("Language")
	private int mLanguageID;

	@SerializedName("LanguageName")
	private String mLanguageName;

	@SerializedName("CreateDate")
	private Date mCreateDate;

	/**
	 * Gson needs a no-arg constructor to build an instance before setting the fields.
	 */
	public SeldevelEpgProgramComment() {
	}

	/**
	 * Widens the stored int program id to long.
	 */
	public long getEpgProgramID() {
		return mProgramID;
	}

	public String getWriter() {
		return mWriter;
	}

	public String getHeader() {
		return mHeader;
	}

	public String getContent() {
		return mContent;
	}

	public int getCommentID() {
		return mID;
	}

	public void setCommentID(int mID) {
		this.mID = mID;
	}

	public int getLanguageID() {
		return mLanguageID;
	}

	public void setLanguageID(int mLanguageID) {
		this.mLanguageID = mLanguageID;
	}

	public String getLanguageName() {
		return mLanguageName;
	}

	public void setLanguageName(String mLanguageName) {
		this.mLanguageName = mLanguageName;
	}

	public Date getCreateDate() {
		return mCreateDate;
	}

	public void setCreateDate(Date mCreateDate) {
		this.mCreateDate = mCreateDate;
	}
}
