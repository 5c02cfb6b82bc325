/*
 * Request to bind the card of a giftcard to an already registered customer, found by email or
 * phone (the other one null), from the device that read the card; giftcard_pass marks the message
 * when it travels over the channel.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;

public class GiftcardPass implements Serializable {

    private final boolean giftcard_pass = true;
    private String email;
    private String phone;
    private Pass pass;
    private String device_id;

    public GiftcardPass(String email, String phone, Pass pass, String device_id) {
        this.email = email;
        this.phone = phone;
        this.pass = pass;
        this.device_id = device_id;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public Pass getPass() {
        return pass;
    }

    public String getDevice_id() {
        return device_id;
    }
}
