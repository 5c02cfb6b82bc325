/*
 * Holds a user's consent flags as nullable Booleans, where an unset flag reads as granted through
 * every is* getter. User reads the phone flag to decide whether to expose a phone number, and
 * toRealm() copies the flags into a PrivacyRealm for storage.
 */
package com.lorrerio.restlibrary.model;

import com.lorrerio.restlibrary.attivitapp.realm.PrivacyRealm;

import java.io.Serializable;

public class Privacy implements Serializable {
    private static final long serialVersionUID = -1852759022123684733L;

    private Boolean newsletter,marketing,tracking,phone,promos;

    public Privacy() {
    }

    /**
     * Leaves tracking unset, so isTracking() still returns true.
     */
    public Privacy(Boolean newsletter, Boolean marketing, Boolean promos, Boolean phone) {
        this.newsletter = newsletter;
        this.marketing = marketing;
        this.promos = promos;
        this.phone = phone;
    }

    public boolean isNewsletter() {
        return newsletter!=null?newsletter:true;
    }

    public void setNewsletter(boolean newsletter) {
        this.newsletter = newsletter;
    }

    public boolean isMarketing() {
        return marketing!=null?marketing:true;
    }

    public void setMarketing(boolean marketing) {
        this.marketing = marketing;
    }

    public boolean isPromos() {
        return promos!=null?promos:true;
    }

    public void setPromos(boolean promos) {
        this.promos = promos;
    }

    public boolean isPhone() {
        return phone!=null?phone:true;
    }

    public void setPhone(boolean phone) {
        this.phone = phone;
    }

    public boolean isTracking() {
        return tracking!=null?tracking:true;
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    /**
     * Reads the raw fields rather than the getters; true only when newsletter, marketing and
     * promos were all set true, while phone and tracking are not consulted.
     */
    public boolean isOk(){
        return Boolean.TRUE.equals(newsletter) && Boolean.TRUE.equals(marketing) && Boolean.TRUE.equals(promos);
    }

    /**
     * Copies newsletter, marketing, phone and promos as stored, without the default the getters
     * apply; tracking is not carried over.
     */
    public PrivacyRealm toRealm() {
        PrivacyRealm r = new PrivacyRealm();
        r.setNewsletter(newsletter);
        r.setMarketing(marketing);
        r.setPhone(phone);
        r.setPromos(promos);
        return r;
    }
}
