/*
 * Opens an HTTPS connection to a URL in the background, checked by PinnedTrustManager, to test
 * whether the server passes its certificate checks. doInBackground returns the caught exception,
 * or null on success. onPostExecute maps that result to the listener's onUnknownHost, onError or
 * onSuccess.
 */
package com.seldevel.kdg.security;

import android.os.AsyncTask;

import com.seldevel.sdk.api.TlsSocketFactory;

import java.io.FileNotFoundException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class CertificateCheckTask extends AsyncTask<String, Void, Object> {

    private CertificateCheckListener listener;
    public static interface CertificateCheckListener {
        public void onSuccess();
        public void onError();
        public void onUnknownHost();
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (result instanceof Exception) {
            if (result instanceof UnknownHostException) {
                listener.onUnknownHost();
            } else {
                listener.onError();
            }
        } else {
            listener.onSuccess();
        }
    }

    @Override
    protected final Object doInBackground(String... params) {
        // execute must be given at least one argument; only params[0] is used as the URL.
        return checkCertificate(params);
    }

    public CertificateCheckTask(CertificateCheckListener listener) {
        this.listener = listener;
    }

    private static Object checkCertificate(String... params) {
        String urlStr = params[0];
        Exception error = null;
        try {
            // The TLS context uses only the pinned manager, and it applies to this single
            // connection through TlsSocketFactory.
            TrustManager[] tm = new TrustManager[]{new PinnedTrustManager()};

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tm, null);

            URL url = new URL(urlStr);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(new TlsSocketFactory(sc.getSocketFactory()));

            try {
                // Reading the input stream forces the handshake, so a rejected certificate shows
                // up here as an exception.
                connection.getInputStream();
            } catch (FileNotFoundException exception) {
                // A missing resource still means the secure connection was established
            }
        } catch (Exception e) {
            error = e;
        }
        // Null means the connection succeeded; any exception object means failure.
        return error;
    }
}
