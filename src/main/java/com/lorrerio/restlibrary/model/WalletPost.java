/*
 * Request body for a wallet top-up of the given amount for the current user, with wallet always
 * true and a UTC creation timestamp.
 */
package com.lorrerio.restlibrary.model;

import java.util.TimeZone;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WalletPost implements Serializable {

    private final Integer amount;
    private final String user_id;
    private final boolean wallet;
    private final String generated_at;

    public WalletPost(Integer amount) {
        // Unlike PromoPost there is no fallback, so CurrentUser.getInstance() must be non-null
        // when this is built.
        this.user_id = CurrentUser.getInstance().getId();
        this.amount = amount;
        wallet = true;
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.generated_at = ft.format(new Date());
    }

    public Integer getAmount() {
        return amount;
    }
}
