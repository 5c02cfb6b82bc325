/*
 * Keeps today's running counters for users, receipts, prizes and euros, all starting at zero.
 * addUsers() counts a user only the first time its id appears in users. The other add* methods
 * bump their counters unconditionally.
 */
package com.lorrerio.restlibrary.model;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Stats  {
    /**
     * Set at construction; no method reads or changes it.
     */
    private Date created_at= new Date();
    private Integer today_users=0;
    private Integer today_receipts=0;
    private Integer today_prizes=0;
    private Double today_euros=0d;
    private List<String> users=new ArrayList<>();

    public Stats() {
    }

    public Integer getToday_users() {
        return today_users;
    }

    public Integer getToday_receipts() {
        return today_receipts;
    }

    public Integer getToday_prizes() {
        return today_prizes;
    }

    public Double getToday_euros() {
        return today_euros;
    }

    public String getToday_eurosString() {
        // Unboxes both sides, so whole amounts drop the fraction: 12.0 gives "12" while 12.5 gives
        // "12.5". Throws if today_euros is null.
        return today_euros!=today_euros.longValue()?String.valueOf(today_euros):String.valueOf(today_euros.longValue());
    }

    public void setToday_users(Integer today_users) {
        this.today_users = today_users;
    }

    public void setToday_receipts(Integer today_receipts) {
        this.today_receipts = today_receipts;
    }

    public void setToday_prizes(Integer today_prizes) {
        this.today_prizes = today_prizes;
    }

    public void setToday_euros(Double today_euros) {
        this.today_euros = today_euros;
    }

    /**
     * Replaces the user list with a copy of the given RealmList but leaves today_users unchanged,
     * so the count and the list can differ until set separately.
     */
    public void setusers(RealmList<String> users) {
        this.users = new ArrayList<>();
        for (String u:users)
            this.users.add(u);
    }

    public List<String> getUsers() {
        return users;
    }

    /**
     * The list lookup is linear, and a repeated id leaves both users and today_users untouched.
     */
    public void addUsers(String user) {
        if (!users.contains(user)) {
            users.add(user);
            today_users++;
        }
    }

    public void addReceipts() {
        today_receipts++;
    }

    public void addPrizes() {
        today_prizes++;
    }

    /**
     * amount is unboxed, so a null argument throws NullPointerException.
     */
    public void addEuros(Double amount) {
        today_euros+=amount;
    }
}
