/*
 * Holds a list of transactions together with a total count, deserialised by Gson and passed around
 * as a Parcelable. The count is its own field and is not derived from the list size, so the two
 * can differ.
 */
package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.utils.IKeepableClass;

import java.util.ArrayList;
import java.util.List;

public class SeldevelTransactionHistory implements Parcelable, IKeepableClass {

	@SerializedName("m_nTransactionsCount")
	private int mTotalTransactionCount = 0;
	
	@SerializedName("m_Transactions")
	private List<SeldevelTransaction> mTransactions;
	
	/**
	 * When Gson uses this constructor and the reply has no m_Transactions, the list stays empty
	 * rather than null.
	 */
	public SeldevelTransactionHistory() {
		mTransactions = new ArrayList<SeldevelTransaction>();
	}
	
	public SeldevelTransactionHistory(Parcel in) {
		// this() supplies the empty list that readList then appends the parcelled entries to.
		this();
		mTotalTransactionCount = in.readInt();
		// SdkClassLoader lets the parcel locate SeldevelTransaction when rebuilding each entry.
		in.readList(mTransactions, new SdkClassLoader());
	}
	
	public List<SeldevelTransaction> getTransactions() {
		return mTransactions;
	}

	public int getTotalTransactionsCount() {
		return mTotalTransactionCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mTotalTransactionCount);
		// The count is written before the list, matching the order of reads in the Parcel
		// constructor. Each element goes out as a Parcelable value through its own writeToParcel.
		out.writeList(mTransactions);
	}
	
	public static Parcelable.Creator<SeldevelTransactionHistory> CREATOR = new Parcelable.Creator<SeldevelTransactionHistory>() {
        public SeldevelTransactionHistory createFromParcel(Parcel in) {
            return new SeldevelTransactionHistory(in);
        }

        public SeldevelTransactionHistory[] newArray(int size) {
            return new SeldevelTransactionHistory[size];
        }
    };

}
