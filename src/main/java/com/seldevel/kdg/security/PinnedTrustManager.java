/*
 * Checks server certificates for TLS in two steps: the platform's default trust managers must
 * accept the chain, and then one certificate in the chain must carry a specific public key. Client
 * certificates are not checked. When the static enabled flag is false, the server check does
 * nothing.
 */
package com.seldevel.kdg.security;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class PinnedTrustManager implements X509TrustManager {

    /**
     * Compared case-insensitively with the hex form computed in checkServerTrusted. It is public
     * and static, so a change affects every instance.
     */
    public static String expectedKeyHex = "30820122300d06092a864886f70d01010105000382010f003082010a0282010100d14c69dec8da57e7769884c6a2b6570c7197b760ab7db01d2ea37048a53f95b91940011550c2dd278c229821078ebdfe7895a9e0622684ab7f051ccf26c481cd4d8ec020691e81b17abdadb2c6c7a33aaca5226eed1328e88501910816b43c8d97081ecdc31afe7e1b86630af1186ff41363c7da685a1d20683d95dd7bf67664c08ec97ba95549c43eefe17df3fe81122733e0ff69b0fddf54b34c14a79230ce7c5107eae29cfb4ae6869db4e428cc34eb736430fbbf705152febc0c2342c0b8dd259328b212c1f21b9d262d2f1309ff6aafc5b7e9794ccc66ff1dcada3b3ffa297e65991d56ae64ccea5505e55c5dbc31bc54b38d34a8370b7468ddcca21c510203010001";

    //Set pinning enabled
    private static boolean enabled = true;

    public PinnedTrustManager() {}

    @Override
    public void checkClientTrusted(X509Certificate[] cert, String authType) {
        // We will not check this here
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {

        if (enabled) {
            // A null or empty chain throws IllegalArgumentException rather than
            // CertificateException.
            if (chain == null) {
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
            }

            if (!(chain.length > 0)) {
                throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
            }

            // Only the auth type "RSA", in any case, is accepted; anything else is rejected before
            // the chain is examined.
            if (!(null != authType && authType.equalsIgnoreCase("RSA"))) {
                throw new CertificateException("checkServerTrusted: AuthType is not RSA " + authType);
            }

            boolean keyMatch = false;

            // Perform customary SSL/TLS checks
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                // A null KeyStore makes the factory use the system default trust store. Each
                // returned manager must accept the chain, and any failure is rethrown as
                // CertificateException.
                tmf.init((KeyStore) null);

                for (TrustManager trustManager : tmf.getTrustManagers()) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                }
            } catch (Exception e) {
                throw new CertificateException(e);
            }

            for (X509Certificate cert : chain) {
                // Each certificate checked before a match must hold an RSA key, or this cast
                // throws ClassCastException.
                RSAPublicKey pubkey = (RSAPublicKey) cert.getPublicKey();
                // Signum 1 reads the encoded bytes as a positive number, and toString(16) drops
                // leading zero digits; bytes 0x0a 0x01 become "a01".
                String encoded = new BigInteger(1 ,pubkey.getEncoded()).toString(16);

                // Pin it!
                keyMatch = expectedKeyHex.equalsIgnoreCase(encoded);
                // The search stops at the first match, so the pinned key may sit on any
                // certificate in the chain.
                if (keyMatch)
                    break;
            }

            if (!keyMatch) {
                throw new CertificateException("checkServerTrusted: keys not match");
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
