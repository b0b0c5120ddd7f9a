/*
 * Empty marker type that EpgDataResponse implements; it declares no methods.
 */
package com.seldevel.sdk.api.kdsp.responses;

public interface IEpgData {
}
