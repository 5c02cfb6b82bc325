/*
 * The answer of a token refresh: the new JWT and refresh token.
 */
package com.lorrerio.restlibrary.model;

public class RefreshToken {

    private String token;
    private String refresh_token;

    public String getToken() {
        return token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }
}
