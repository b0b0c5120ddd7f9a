/*
 * Sends a PUT of the given JSON body and treats only HTTP 200 as success, handing on a null
 * ProfileResponse instead of parsing the reply; any other status becomes a VolleyError naming the
 * code, for example "Status code: 404".
 */
package com.seldevel.sdk.api.kdsp.tasks;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.seldevel.sdk.api.kdsp.AbsKdspAPIResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.tasks.abs.KdspPutApiRequest;

import org.json.JSONObject;

public class UpdateProfileTask extends KdspPutApiRequest<ProfileResponse> {

    public final static String TAG = "UpdateProfileTask";

    public UpdateProfileTask(String url, JSONObject mPostData, AbsKdspAPIResponse<ProfileResponse> seldevelAPIResponse) {
        super(url, mPostData, seldevelAPIResponse);
    }

    @Override
    public Response<ProfileResponse> parseNetworkResponse(NetworkResponse response) {
        if(response.statusCode==200){
            // The null cache entry keeps Volley from storing this reply in its cache.
            return Response.success(null,null);
        }else {
            return Response.error(new VolleyError("Status code: "+response.statusCode));
        }
    }
}
