package com.seldevel.sdk.catalog;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class GroupOperator implements IKeepableClass {
    public enum OperatorType {
        OAuth, API, SeldeVel
    }

    @SerializedName("ID")
    private int mID;

    @SerializedName("Name")
    private String mName;

    @SerializedName("Type")
    private int mTypeInInt;

    @SerializedName("ExtraParams")
    private String mExtraParams;

    public int getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public OperatorType getType() {
        // The Type number is used as an enum ordinal: 0 OAuth, 1 API, 2 SeldeVel. Any other value
        // throws ArrayIndexOutOfBoundsException, and reordering the enum changes the mapping.
        return OperatorType.values()[mTypeInInt];
    }

    public String getExtraParams() {
        return mExtraParams;
    }
}
