/*
 * Holds a price as text together with its currency, using field names that match the server's JSON
 * keys for Gson. getCurrency never returns null, because it creates and stores an empty Currency
 * when none is set.
 */
package com.seldevel.sdk.catalog;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class Price implements IKeepableClass {
	@SerializedName("m_dPrice")
	private String	mPrice;
	@SerializedName("m_oCurrency")
	private Currency	mCurrency;
	
	public String getPrice() {
		return mPrice;
	}
	public void setPrice(String price) {
		this.mPrice = price;
	}
	
	public Currency getCurrency() {
		if(mCurrency == null){
			mCurrency = new Currency();
		}
		return mCurrency;
	}
	public void setCurrency(Currency currency) {
		this.mCurrency = currency;
	}
	
	public final class Currency {
		
		@SerializedName("m_sCurrencySign")
		String currencySign;
		@SerializedName("m_sCurrencyCD3")
		String currencyCode3;
		@SerializedName("m_sCurrencyCD2")
		String currencyCode2;
		
		@SerializedName("m_nCurrencyID")
		int 	currencyId;
		  
	}

}
