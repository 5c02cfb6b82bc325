/*
 * The answer of a sign-in: the JWT and refresh token, the shop, and the seasonal and fun flags
 * that CurrentShop.copy sets on the shop. A restored session builds one from the stored tokens and
 * the shop the server answers.
 */
package com.lorrerio.restlibrary.model;

public class Token {

    private String token;
    private String refresh_token;
    private CurrentShop shop;
    private boolean is_christmas;
    private boolean is_fun;

    public Token() {
    }

    public Token(String token) {
        this.token = token;
    }

    /** A restored session: the stored tokens and the shop the server just answered. */
    public Token(String token, String refresh_token, CurrentShop shop) {
        this.token = token;
        this.refresh_token = refresh_token;
        this.shop = shop;
    }

    public String getToken() {
        return token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public CurrentShop getShop() {
        return shop;
    }

    public boolean isIs_christmas() {
        return is_christmas;
    }

    public boolean isIs_fun() {
        return is_fun;
    }
}
