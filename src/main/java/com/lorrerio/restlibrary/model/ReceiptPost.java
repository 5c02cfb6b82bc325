/*
 * Request body for registering a receipt amount for a user. The constructor fixes the amount, pass
 * data, source flags and a UTC timestamp. Later setters attach the wallet amount, subscription,
 * bill and gift-card markers, and bonus data. Multiplier and addition accumulate across setter
 * calls, while applyExtra() overwrites them in one step, so call order decides the final values.
 */
package com.lorrerio.restlibrary.model;

import java.util.TimeZone;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReceiptPost implements Serializable {
    private static final long serialVersionUID = 6587924068447647121L;
    private String user_id;
    private final double amount;
    private final String hash_pass;
    private final String pass_content;
    private final String generated_at;
    private final Boolean from_qr_code;
    private final Boolean from_scan;
    private final Boolean from_offline;
    private final Boolean from_search;
    private Boolean from_numpad;
    private Boolean from_pay_first;
    private Boolean from_rch_bill,from_giftcard;
    private boolean cancelled;
    private String subscription_id;
    private Integer addition;
    private Double multiplier;

    private Double wallet_amount;

    private List<String> booster_ids;

    /**
     * All five source flags are unboxed, so none may be null; each false becomes null and only
     * true is kept.
     */
    public ReceiptPost(String user_id, double amount, String hash_pass, String pass_content,
                       Boolean from_qr_code, Boolean from_offline, Boolean from_search, Boolean from_scan, Boolean from_numpad) {
        this.user_id = user_id;
        this.amount = amount;
        this.hash_pass = hash_pass;
        this.from_qr_code = from_qr_code ? true : null;
        this.from_scan = from_scan ? true : null;
        this.from_offline = from_offline ? true : null;
        this.from_search = from_search ? true : null;
        this.from_numpad = from_numpad ? true : null;
        this.pass_content = pass_content;
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.generated_at = ft.format(new Date());
    }

    public double getAmount() {
        return amount;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * Unlike the constructor flags, false is stored as false rather than null.
     */
    public void setFrom_rch_bill(boolean from_bill) {
        this.from_rch_bill = from_bill;
    }

    public void setFrom_pay_first(boolean from_pay_first) {
        this.from_pay_first = from_pay_first ? true : null;
    }

    /**
     * Replaces multiplier and addition outright. The booster list is copied, so later changes to
     * the caller's list do not reach this object, and a null or empty list is stored as null.
     */
    public void applyExtra(Double multiplier, Integer addition, List<String> booster_ids) {
        this.multiplier = multiplier;
        this.addition = addition;
        this.booster_ids = booster_ids != null && !booster_ids.isEmpty() ? new ArrayList<>(booster_ids) : null;
    }

    public Integer getAddition() {
        return addition;
    }

    /**
     * Adds to any existing value: addition 2 followed by setAddition(3) leaves 5. When a value is
     * already present, a null argument throws NullPointerException on unboxing.
     */
    public void setAddition(Integer addition) {
        if (this.addition == null)
            this.addition = addition;
        else
            this.addition += addition;
    }

    public Double getMultiplier() {
        return multiplier;
    }

    /**
     * Also accumulates by addition, not multiplication: multiplier 1.5 followed by
     * setMultiplier(0.5) leaves 2.0.
     */
    public void setMultiplier(Double multiplier) {
        if (this.multiplier == null)
            this.multiplier = multiplier;
        else
            this.multiplier += multiplier;
    }

    /**
     * Creates the list lazily, so booster_ids stays null until the first id is added; duplicates
     * are not filtered.
     */
    public void addBoosterId(String id) {
        if (booster_ids == null)
            booster_ids = new ArrayList<>();
        booster_ids.add(id);
    }


    /**
     * Stores from_numpad exactly as passed, so false and null are kept, overwriting whatever the
     * constructor set.
     */
    public void setWalletAmount(Double coupon_amount, Boolean from_numpad) {
        this.wallet_amount = coupon_amount;
        this.from_numpad = from_numpad;
    }

    /**
     * Here from_numpad is unboxed and false becomes null, so a null argument throws
     * NullPointerException.
     */
    public void setSubscription_id(String subscription_id, Boolean from_numpad) {
        this.subscription_id = subscription_id;
        this.from_numpad = from_numpad ? true : null;
    }

    public Double getWallet_amount() {
        return wallet_amount;
    }

    public void setFrom_giftcard(Boolean from_giftcard) {
        this.from_giftcard = from_giftcard;
    }
}
