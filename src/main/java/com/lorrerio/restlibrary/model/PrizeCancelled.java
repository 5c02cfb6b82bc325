/*
 * A prize cancelled on the paired device: the prize_cancelled key holds the PrizePost that is
 * being refunded.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;

public class PrizeCancelled implements Serializable {

    private PrizePost prize_cancelled;

    public PrizeCancelled(PrizePost prizePost) {
        this.prize_cancelled = prizePost;
    }

    public PrizePost getPrizePost() {
        return prize_cancelled;
    }
}
