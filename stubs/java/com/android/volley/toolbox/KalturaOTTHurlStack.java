// Stand-in for the maker's Volley HurlStack variant: Volley's HurlStack with an optional TLS socket factory, a User-Agent header on every connection, and an empty body for replies that have none.
package com.android.volley.toolbox;

import com.android.volley.Request;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public class KalturaOTTHurlStack extends HurlStack {

    /** Sent as User-Agent when set; a request's own headers still win. */
    public String userAgent;

    public KalturaOTTHurlStack() {
        super();
    }

    public KalturaOTTHurlStack(SSLSocketFactory sslSocketFactory) {
        super(null, sslSocketFactory);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * An error reply without a body (a bare 401, say) has no error stream; it is read as empty
     * instead of failing. Closing the stream releases the connection.
     */
    @Override
    protected InputStream createInputStream(Request<?> request, final HttpURLConnection connection) {
        InputStream stream;
        try {
            stream = connection.getInputStream();
        } catch (IOException e) {
            stream = connection.getErrorStream();
        }
        if (stream == null) {
            stream = new ByteArrayInputStream(new byte[0]);
        }
        return new FilterInputStream(stream) {
            @Override
            public void close() throws IOException {
                super.close();
                connection.disconnect();
            }
        };
    }
}
