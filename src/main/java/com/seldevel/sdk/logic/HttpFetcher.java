/*
 * Performs one HTTP GET for a URL and returns the final status code, body text and redirect
 * details in a FetchResult. fetch checks the URL, bounds the connect phase, asks for gzip, then
 * re-issues the same HttpGet at each Location header while the answer is 301, 302 or 307. The last
 * response's body is unzipped if needed and read as UTF-8 lines. Any failure is rethrown as a
 * plain Exception carrying the original as its cause, and the client is closed on every path.
 */
package com.seldevel.sdk.logic;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Simple HTTP Url fetcher (GET) that follows redirects.
 */
public final class HttpFetcher {

    /**
     * Blocks the calling thread for the whole request and redirect chain, so it must not run on
     * the main thread.
     */
    public static HttpFetcher.FetchResult fetch(String urlString) throws Exception {
        HttpFetcher.FetchResult fetchResult = new HttpFetcher.FetchResult();

        // Will be use to make the HTTP request.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("AcmeNetworkUtils/1.0");
        try {
            if (TextUtils.isEmpty(urlString) || (!TextUtils.isEmpty(urlString) && !urlString.startsWith("http"))) {
                throw new MalformedURLException("Empty String, or url doesn't begin with http");
            }

            // Preparing the URL for the request to be made
            HttpGet httpGet = new HttpGet(urlString);

            // Only the connection phase is bounded, at 4000 ms; these params travel with the
            // HttpGet into every redirect as well.
            BasicHttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 4000; // 4 seconds
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            httpGet.setParams(httpParameters);

            // Making request
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpGet);
            // The gzip request header is added first so the server may compress;
            // getUngzippedContent below undoes that.
            HttpResponse response = httpClient.execute(httpGet);

            // Recording the status code of the first response.
            fetchResult.statusCode = response.getStatusLine().getStatusCode();
            // statusCode is overwritten after each redirect, so it always ends as the last
            // response's code.
            fetchResult.redirectCount = 0;

            // Following 307/301/302 redirects.
            while (response.getStatusLine().getStatusCode() == HttpStatus.SC_TEMPORARY_REDIRECT
                    || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY
                    || response.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY) {
                // Grabbing location header as it should be telling us the URL to redirect to. If found, we'll redirect to it.
                fetchResult.redirectCount++;

                String newLoc = null;
                Header[] headers = response.getHeaders("Location");
                if (headers != null && headers.length > 0) {
                    newLoc = headers[0].getValue();
                }

                httpGet.setURI(httpGet.getURI().resolve(new URI(newLoc)));
                // Holds the absolute URL of the latest redirect target and stays null when no
                // redirect happened.
                fetchResult.redirectLocation = httpGet.getURI().toString();
                response = httpClient.execute(httpGet);
                fetchResult.statusCode = response.getStatusLine().getStatusCode();
            }

            // Returns the raw content stream unless the entity is marked as gzip-encoded, in which
            // case it wraps it in a decompressor.
            InputStream ungzippedStream = AndroidHttpClient.getUngzippedContent(response.getEntity());
            BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(ungzippedStream, Charset.forName("UTF-8")));
            StringBuilder builder = new StringBuilder();
            String sResponse;
            while ((sResponse = inputStreamReader.readLine()) != null) {
                // readLine drops the original line endings and each line gets "\n", so a body
                // "a\r\nb" is stored as "a\nb\n", with a trailing newline even when the source had
                // none.
                builder.append(String.format("%s\n", sResponse));
            }
            inputStreamReader.close();

            // We've done deconstructing the input stream.
            fetchResult.body = builder.toString();

            // Freeing readers/streams
            inputStreamReader.close();
            ungzippedStream.close();
        } catch (Exception exception) {
            // Re-throwing as "Exception"
            Exception newException = new Exception(exception.getMessage() == null ? "No Reason Provided" : exception.getMessage());
            newException.setStackTrace(exception.getStackTrace());
            newException.initCause(exception);
            throw newException;
        } finally {
            // Only closing the connection here.
            httpClient.close();
        }
        return fetchResult;
    }

    /**
     * Plain mutable holder filled by fetch; redirectCount is 0 when the first response was not a
     * redirect.
     */
    public static final class FetchResult {
        public int statusCode;
        public String body;

        public String redirectLocation;
        public int redirectCount;
    }
}
