/*
 * Request body for redeeming a prize. The constructor records product, user, pass data, coin
 * counts and the channel flags, and stamps the creation time. Channel flags that are false are
 * stored as null, so only true channels carry a value. generated_at is fixed once at construction,
 * in UTC.
 */
package com.lorrerio.restlibrary.model;

import java.util.TimeZone;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PrizePost implements Serializable {

    /**
     * prize_coins and user_coins are stored as given; no check relates them.
     */
    private int prize_coins;
    private int user_coins;
    private String product_id;
    private String user_id;
    private String hash_pass;
    private String pass_content;
    private String generated_at;
    /**
     * Either TRUE or null, never FALSE, when set by the full constructor.
     */
    private Boolean from_qr_code;
    private Boolean from_numpad;
    private Boolean from_scan;
    private boolean cancelled;

    /**
     * Leaves generated_at, the ids and every channel flag null, and cancelled false.
     */
    public PrizePost() {
    }

    /**
     * The three channel flags are unboxed, so passing null for any of them throws
     * NullPointerException.
     */
    public PrizePost(String product_id, String user_id, String hash_pass, String pass_content, int prize_coins, int user_coins, Boolean from_qr_code, Boolean from_scan, Boolean from_numpad) {
        this.product_id = product_id;
        this.user_id = user_id;
        this.hash_pass = hash_pass;
        this.pass_content = pass_content;
        this.prize_coins = prize_coins;
        this.user_coins = user_coins;
        this.from_qr_code = from_qr_code ? true : null;
        this.from_scan = from_scan ? true : null;
        this.from_numpad = from_numpad ? true : null;
        // Formats the current instant with millisecond precision. The trailing Z is a quoted
        // literal, which matches the value only because the time zone is set to UTC on the next
        // line.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.generated_at = ft.format(new Date());
    }

    public int getPrize_coins() {
        return prize_coins;
    }

    public void setPrize_coins(int prize_coins) {
        this.prize_coins = prize_coins;
    }

    public String getProduct_id() {
        return product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * cancelled is a primitive, so it defaults to false and is never null.
     */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public String getHash_pass() {
        return hash_pass;
    }

    public void setHash_pass(String hash_pass) {
        this.hash_pass = hash_pass;
    }

    public boolean isFrom_qr_code() {
        // null means "not from a QR code"
        return from_qr_code != null && from_qr_code;
    }

    public String getGenerated_at() {
        return generated_at;
    }
}
