/*
 * Parses a response body as UTF-8 JSON with Gson into a LicensedLinks object, whose mainUrl and
 * altUrl are filled from JSON fields of the same names.
 */
package com.seldevel.kdg.logic.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ParsedRequest;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SeldevelSDK;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public final class LicensedLinksRequest extends ParsedRequest.BaseResponseParser
{
    @Override
    public final Object parse(byte[] response)
    {
        return parseLinks(response);
    }

    public LicensedLinksRequest(ApiListener listener)
    {
        super(listener);
    }

    private LicensedLinks parseLinks(byte[] response)
    {
        LicensedLinks parsed = null;

        final Gson gson = new GsonBuilder().create();
        final ByteArrayInputStream is = new ByteArrayInputStream(response);
        JsonReader jsonReader = null;
        try
        {
            jsonReader = new JsonReader(new InputStreamReader(is, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            SeldevelSDK.getLogger();
            Logger.error(
                    getClass().getName(),
                    "Failed creating a gson-jsonreader", e);
        }

        // If the reader could not be created, the error is logged and null is returned as the
        // parse result.
        if (jsonReader != null) parsed = (LicensedLinks) gson.fromJson(jsonReader, LicensedLinks.class);

        return parsed;
    }

    /**
     * Gson fills these fields by name; a field absent from the JSON stays null.
     */
    public static class LicensedLinks
    {
        public String mainUrl;
        public String altUrl;
    }
}
