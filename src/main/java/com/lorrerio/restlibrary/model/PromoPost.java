/*
 * Request body for claiming a promotion on a product, capturing the current user's id, the promo
 * type and a UTC creation timestamp in the same pattern as the other post models.
 */
package com.lorrerio.restlibrary.model;

import java.util.TimeZone;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PromoPost implements Serializable {

    private final Product product;
    private final String type;
    private final String user_id;
    private final Boolean from_numpad;

    private final String generated_at;

    public PromoPost(Product product, String type, Boolean from_numpad) {
        // Falls back to an empty user_id when no CurrentUser instance exists instead of failing.
        this.user_id = CurrentUser.getInstance() != null ? CurrentUser.getInstance().getId() : "";
        this.product = product;
        this.type = type;
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.generated_at = ft.format(new Date());
        // from_numpad is unboxed, so it must not be null; false is stored as null.
        this.from_numpad = from_numpad ? true : null;
    }

    public Product getProduct() {
        return product;
    }

    public String getType() {
        return type;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getGenerated_at() {
        return generated_at;
    }
}
