/*
 * Adds no fields of its own; it holds only the inherited status and message.
 */
package com.seldevel.sdk.catalog.npvr;

import android.os.Parcelable;

public class NpvrRecordAssetResponse extends NpvrStatusResponse implements Parcelable {
}
