/*
 * Stored form of a customer in the local cache: the profile fields User.copy reads back, the
 * card's pass hash it is found by, and its consents. The id is the key.
 */
package com.lorrerio.restlibrary.attivitapp.realm;

import com.lorrerio.restlibrary.model.User;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm persists the private fields, and a field added here stays at its Java default (null or 0)
 * in every stored customer unless the converting constructor below sets it.
 */
public class CurrentUserRealm extends RealmObject {
    /**
     * RealmManager writes with insertOrUpdate, so storing a customer whose id is already present
     * replaces that row instead of adding a second one.
     */
    @PrimaryKey
    private String id;
    /**
     * The pass comes from the caller rather than from the User, and RealmManager.getUser looks a
     * card up by this exact value before it tries the phone.
     */
    private String pass;
    private String first_name;
    private String last_name;
    private String email;
    private String phone;
    private String avatar_url;
    private String gender;
    private String birthday;
    private String last_receipt_at;
    private int unipoint;
    private int coins;
    private int prizes_counter;
    private int receipts_counter;
    private PrivacyRealm privacy;

    /**
     * Realm needs a public no-argument constructor to build these objects when it reads them back.
     */
    public CurrentUserRealm() {
    }

    /**
     * Takes the raw phone and birthday, as the server sent them.
     */
    public CurrentUserRealm(User user, String pass) {
        this.id = user.getId();
        this.pass = pass;
        this.first_name = user.getFirst_name();
        this.last_name = user.getLast_name();
        this.email = user.getEmail();
        // getUser matches the phone with equalTo, so a lookup finds a customer only when it is
        // given the phone in this same raw form.
        this.phone = user.getRawPhone();
        this.avatar_url = user.getAvatar_url();
        this.gender = user.getGender();
        this.birthday = user.getRawBirthday();
        this.last_receipt_at = user.getLast_receipt_at();
        this.unipoint = user.getUnipoint();
        this.coins = user.getCoins();
        this.prizes_counter = user.getPrizes_counter();
        this.receipts_counter = user.getReceipts_counter();
        // The consents are converted into a PrivacyRealm and kept as an object linked to this
        // customer.
        this.privacy = user.getPrivacy().toRealm();
    }

    public String getId() {
        return id;
    }

    public String getPass() {
        return pass;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public String getGender() {
        return gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getLast_receipt_at() {
        return last_receipt_at;
    }

    public int getUnipoint() {
        return unipoint;
    }

    public int getCoins() {
        return coins;
    }

    public int getPrizes_counter() {
        return prizes_counter;
    }

    public int getReceipts_counter() {
        return receipts_counter;
    }

    public PrivacyRealm getPrivacy() {
        return privacy;
    }
}
