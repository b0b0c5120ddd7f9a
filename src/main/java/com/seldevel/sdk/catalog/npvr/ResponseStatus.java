/*
 * Lists the result codes a recording response can report, from OK through specific failures such
 * as an exceeded quota, an asset that does not exist or a missing purchase.
 */
package com.seldevel.sdk.catalog.npvr;

public enum ResponseStatus {

    Unknown,
    OK,
    Error,
    BadRequest,
    InvalidUser,
    InvalidAssetID,
    AssetAlreadyScheduled,
    AssetAlreadyCanceled,
    AssetDoesNotExist,
    AssetAlreadyRecorded,
    QuotaExceeded,
    Suspended,
    ServiceNotAllowed,
    NotPurchased;

}
