package com.seldevel.sdk.catalog;

import com.google.a.a.b;
import com.seldevel.sdk.utils.IKeepableClass;

public class GroupOperator implements IKeepableClass {
    public enum OperatorType {
        OAuth, API, SeldeVel
    }

    @b(a = "ID")
    private int mID;

    @b(a = "Name")
    private String mName;

    @b(a = "Type")
    private int mTypeInInt;

    @b(a = "ExtraParams")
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
