/*
 * Plain Gson target: fields absent from the reply stay null or 0.
 */
package com.seldevel.sdk.authorization.token;

/**
 * Reply of RefreshAccessToken; the expirations are epoch seconds.
 */
public final class TokenResponse {
    public String accessToken;
    public String refreshToken;
    public long accessTokenExpiration;
    public long refreshTokenExpiration;
}
