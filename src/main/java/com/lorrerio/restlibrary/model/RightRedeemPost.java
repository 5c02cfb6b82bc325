/*
 * Request body for redeeming one of a user's rights, with the numpad channel flag (TRUE or null,
 * like PrizePost's) and a UTC creation timestamp.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class RightRedeemPost implements Serializable {

    private final String user_id;
    private final String right_id;
    private final Boolean from_numpad;
    private final String generated_at;

    public RightRedeemPost(String user_id, String right_id, boolean from_numpad) {
        this.user_id = user_id;
        this.right_id = right_id;
        this.from_numpad = from_numpad ? true : null;
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        ft.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.generated_at = ft.format(new Date());
    }

    public String getUser_id() {
        return user_id;
    }

    public String getRight_id() {
        return right_id;
    }

    public String getGenerated_at() {
        return generated_at;
    }
}
