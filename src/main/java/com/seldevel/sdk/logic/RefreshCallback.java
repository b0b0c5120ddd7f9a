/*
 * Receives refresh outcomes; the token manager calls it only with false.
 */
package com.seldevel.sdk.logic;

public interface RefreshCallback {
    void onRefreshComplete(boolean success);
}
