/*
 * Request for a giftcard of the given amount, sent to the paired device, with the card that will
 * hold it when one was read (null until the card is presented), giftcard always true and a UTC
 * creation timestamp.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WalletGiftcardPost implements Serializable {

    private final Integer amount;
    private final Pass pass;
    private final boolean giftcard;
    private final String generated_at;

    public WalletGiftcardPost(Integer amount, Pass pass) {
        this.amount = amount;
        this.pass = pass;
        giftcard = true;
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.generated_at = ft.format(new Date());
    }

    public Integer getAmount() {
        return amount;
    }

    public Pass getPass() {
        return pass;
    }
}
