/*
 * Empty base class that ties this package's requests to ApiRequest.
 */
package com.seldevel.sdk.api.url;

import com.seldevel.sdk.api.ApiRequest;

public abstract class AbstractSeldevelRequest<T> extends ApiRequest<T> {
}
