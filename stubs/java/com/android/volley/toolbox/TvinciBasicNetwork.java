// Stand-in for the maker's Volley BasicNetwork variant: Volley's BasicNetwork that hands 201, 204 and 409 replies on to the request's parser, with all Set-Cookie headers of a reply joined into one.
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

public class TvinciBasicNetwork extends BasicNetwork {

    private static final String SET_COOKIE = "Set-Cookie";

    public TvinciBasicNetwork(HttpStack httpStack) {
        super(httpStack);
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        try {
            return joinCookies(super.performRequest(request));
        } catch (VolleyError error) {
            if (error.networkResponse == null) {
                throw error;
            }
            NetworkResponse response = joinCookies(error.networkResponse);
            int status = response.statusCode;
            if (status == 201 || status == 204 || status == 409) {
                return response;
            }
            if (response == error.networkResponse) {
                throw error;
            }
            if (error instanceof AuthFailureError) {
                throw new AuthFailureError(response);
            } else if (error instanceof ClientError) {
                throw new ClientError(response);
            } else if (error instanceof ServerError) {
                throw new ServerError(response);
            }
            throw error;
        }
    }

    /**
     * Volley's header map keeps one value per name; several Set-Cookie headers are therefore
     * joined with ";" into a single one, in the order the stack lists them.
     */
    private static NetworkResponse joinCookies(NetworkResponse response) {
        if (response == null || response.allHeaders == null) {
            return response;
        }
        List<Header> headers = new ArrayList<Header>();
        StringBuilder cookies = null;
        int cookieCount = 0;
        for (Header header : response.allHeaders) {
            if (SET_COOKIE.equalsIgnoreCase(header.getName())) {
                cookieCount++;
                if (cookies == null) {
                    cookies = new StringBuilder(header.getValue());
                } else {
                    cookies.append(';').append(header.getValue());
                }
            } else {
                headers.add(header);
            }
        }
        if (cookieCount < 2) {
            return response;
        }
        headers.add(new Header(SET_COOKIE, cookies.toString()));
        return new NetworkResponse(response.statusCode, response.data, response.notModified,
                response.networkTimeMs, headers);
    }
}
