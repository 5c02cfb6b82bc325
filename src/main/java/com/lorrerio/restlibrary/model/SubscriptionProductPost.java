/*
 * The paired device's confirmation that a customer bought a subscription product;
 * subscription_post marks the message.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;

public class SubscriptionProductPost implements Serializable {

    private boolean subscription_post = true;
    private String subscription_id;
    private String user_id;

    public String getSubscription_id() {
        return subscription_id;
    }

    public String getUser_id() {
        return user_id;
    }
}
