/*
 * Lifecycle states of the stored token pair; toTokenState maps any unknown name, or null, to
 * NotSupported.
 */
package com.seldevel.sdk.logic;

public enum TokenState {

    NotSupported,
    Valid,
    OnRefresh,
    AccessExpired,
    RefreshExpired,
    Unknown;

    public static TokenState toTokenState(String state) {
        try {
            return TokenState.valueOf(state);
        } catch (Exception ignore) {
            return NotSupported;
        }
    }
}
