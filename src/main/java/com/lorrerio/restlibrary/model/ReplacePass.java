/*
 * Request to move a card to an existing account: the account, the card and the device that read
 * it; replace_pass marks the message when it travels over the channel.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;

public class ReplacePass implements Serializable {

    private final boolean replace_pass = true;
    private String user_id;
    private Pass pass;
    private String device_id;

    public ReplacePass(String user_id, Pass pass, String device_id) {
        this.user_id = user_id;
        this.pass = pass;
        this.device_id = device_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public Pass getPass() {
        return pass;
    }

    public String getDevice_id() {
        return device_id;
    }
}
