package com.seldevel.sdk.api.kdsp;

/**
 * Tasks call back here when finished so their id can leave the active map; ids never reported stay
 * there.
 */
public interface IKdspAPIManager {

    /**
     * callback to inform the KdspAPIManager the task do not need it anymore and can be removed
     * from the active tasks SparseArray.
     */
    void onJobDone(KdspApiRequest<?> request);

}
