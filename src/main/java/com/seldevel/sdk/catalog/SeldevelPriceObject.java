package com.seldevel.sdk.catalog;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.utils.IKeepableClass;

/**
 * Price with its currency, filled by Gson and passed as a Parcelable. The parcel order is the
 * price float, then the currency.
 */
public class SeldevelPriceObject implements Parcelable, IKeepableClass {

  public static Parcelable.Creator<SeldevelPriceObject> CREATOR = new Parcelable.Creator() {

    public SeldevelPriceObject[] newArray(int size) {
      return new SeldevelPriceObject[size];
    }

    public SeldevelPriceObject createFromParcel(Parcel source) {
      return new SeldevelPriceObject(source);
    }
  };

  @SerializedName(
      value = "m_dPrice"
  )
  private float mRealPrice;

  @SerializedName(
      value = "m_oCurrency"
  )
  private SeldevelCurrencyItem mCurrency;

  public SeldevelPriceObject() {
  }

  public SeldevelPriceObject(Parcel in) {
    this();
    this.mRealPrice = in.readFloat();
    // The currency is resolved with SdkClassLoader and may come back null if null was written.
    this.mCurrency = (SeldevelCurrencyItem) in.readParcelable(new SdkClassLoader());
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(this.mRealPrice);
    dest.writeParcelable(this.mCurrency, flags);
  }

  public SeldevelCurrencyItem getCurrency() {
    return this.mCurrency;
  }

  /**
   * Warning! This method will return integer value of Price. If the Price exists
   * with precision below 1.00 like 0.70, the return value will be 0 and you should consider to use {@link #getPricePrecise()}
   * @return the integer value of Price.
   */
  @Deprecated
  public int getPrice() {
    // The cast truncates toward zero rather than rounding, so 12.99 returns 12.
    return (int) this.mRealPrice;
  }

  public float getPricePrecise() {
    return mRealPrice;
  }
}
