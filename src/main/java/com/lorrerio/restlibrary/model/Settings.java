/*
 * The consents a customer gives when registering from the tablet: newsletter and marketing.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;

public class Settings implements Serializable {

    private final boolean newsletter;
    private final boolean marketing;

    public Settings(boolean newsletter, boolean marketing) {
        this.newsletter = newsletter;
        this.marketing = marketing;
    }

    public boolean isNewsletter() {
        return newsletter;
    }

    public boolean isMarketing() {
        return marketing;
    }
}
