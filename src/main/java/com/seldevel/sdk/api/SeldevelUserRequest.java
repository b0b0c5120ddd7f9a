/*
 * Turns a network response body into a SeldevelUser. The raw bytes become a string, a Gson built
 * with the EPG date format reads it into a UserHolder wrapper, and the user inside gets the raw
 * JSON through postParse before it is returned.
 */
package com.seldevel.sdk.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.SeldevelUser;
import com.seldevel.sdk.logic.gson.GsonProvider;

import java.io.StringReader;

import org.json.JSONObject;

/**
 * An api request that is responsible for handling SeldevelUser objects.
 */
final class SeldevelUserRequest extends ApiRequest<SeldevelUser> {

    public SeldevelUserRequest(ApiListener<SeldevelUser> mListener, String url, JSONObject params) {
        super(mListener, url, params);
    }

    @Override
    public Response<SeldevelUser> parseNetworkResponse(NetworkResponse response) {
        // deserialize the data into an object
        String json = new String(response.data);

        // A new Gson is built for each response, using the date format that EPG programs use.
        Gson mGson = GsonProvider.createGson(EPGProgram.getEPGDateFormat());

        UserHolder holder = mGson.fromJson(new JsonReader(new StringReader(json)), UserHolder.class);

        SeldevelUser user = holder.user;
        if (user != null) {
            user.postParse(json);
        }

        // If the JSON has no user entry, holder.user stays null and the result is a Volley error.
        if(user == null){
            return Response.error(new VolleyError());
        }
        // A null cache entry means Volley does not cache this result.
        return Response.success(user, null);
    }

}
