/*
 * Stored form of a customer's consent flags (Privacy.toRealm), kept inside CurrentUserRealm. A
 * null flag was never set.
 */
package com.lorrerio.restlibrary.attivitapp.realm;

import com.lorrerio.restlibrary.model.Privacy;

import io.realm.RealmObject;

public class PrivacyRealm extends RealmObject {
    private Boolean newsletter, marketing, phone, promos;

    public void setNewsletter(Boolean newsletter) {
        this.newsletter = newsletter;
    }

    public void setMarketing(Boolean marketing) {
        this.marketing = marketing;
    }

    public void setPhone(Boolean phone) {
        this.phone = phone;
    }

    public void setPromos(Boolean promos) {
        this.promos = promos;
    }

    /**
     * Back to a Privacy, with the unset flags left unset.
     */
    public Privacy toPrivacy() {
        return new Privacy(newsletter, marketing, promos, phone);
    }
}
