/*
 * Splits a stored token string into its value and its expiration.
 */
package com.seldevel.sdk.authorization.token;

/**
 * One OTT token with its expiration in epoch seconds, read from the "value|expiration" form that
 * TokenManager builds. A value without "|expiration" (as sign-in hands it over) gets expiration 0,
 * so it counts as expired and is refreshed on first use.
 */
public final class Token {
    public final String value;
    public final long expiration;

    public Token(String token) {
        String tokenValue = token;
        long tokenExpiration = 0;
        // The last '|' is the separator, so a value that itself contains '|' keeps everything
        // before the last one. For example, "a|b|123" gives value "a|b" and expiration 123. A null
        // token gives a null value and expiration 0.
        int separator = token == null ? -1 : token.lastIndexOf('|');
        if (separator >= 0) {
            try {
                tokenExpiration = Long.parseLong(token.substring(separator + 1).trim());
                tokenValue = token.substring(0, separator);
            } catch (NumberFormatException e) {
                tokenExpiration = 0;
            }
        }
        this.value = tokenValue;
        this.expiration = tokenExpiration;
    }
}
