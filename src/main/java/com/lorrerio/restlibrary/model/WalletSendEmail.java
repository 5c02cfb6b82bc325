/*
 * Request body carrying only the user id for a wallet email.
 */
package com.lorrerio.restlibrary.model;

public class WalletSendEmail {

    private final String user_id;

    public WalletSendEmail(String user_id) {
        this.user_id = user_id;
    }
}
