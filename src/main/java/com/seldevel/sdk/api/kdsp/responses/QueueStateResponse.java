/*
 * Reads a nested "value" object holding Busy and ConnectionState. isBusy and getConnectionState
 * return false and 0 when that object is missing.
 */
package com.seldevel.sdk.api.kdsp.responses;

import com.google.gson.annotations.SerializedName;
import com.seldevel.sdk.utils.IKeepableClass;

public class QueueStateResponse implements IKeepableClass {

    @SerializedName("value")
    private QueueStateContainer mQueueStateContainer;

    /**
     * return false by default
     */
    public boolean isBusy() {
        return mQueueStateContainer != null ? mQueueStateContainer.mBusy : false;
    }

    /**
     * return 0 by default
     */
    public int getConnectionState() {
        return mQueueStateContainer != null ? mQueueStateContainer.mConnectionState : 0;
    }

    /**
     * Inner class matching the "value" object; its fields are read only through the outer class's
     * getters.
     */
    public class QueueStateContainer {

        @SerializedName("Busy")
        private boolean mBusy;

        @SerializedName("ConnectionState")
        private int mConnectionState;

    }

}
