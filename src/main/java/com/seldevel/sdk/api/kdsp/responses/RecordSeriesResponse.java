/*
 * Declares no fields, so parsing into it keeps no response data.
 */
package com.seldevel.sdk.api.kdsp.responses;

import com.seldevel.sdk.utils.IKeepableClass;

public class RecordSeriesResponse implements IKeepableClass {
}
