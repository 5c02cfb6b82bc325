/*
 * Profile model for a customer, built either directly or by copy() from a stored CurrentUserRealm.
 * Several accessors transform values on the fly: getAvatar_url() makes relative paths absolute,
 * setGender() swaps the default avatar to match the gender, and getPhone() is gated by the Privacy
 * phone flag. Birthdays are stored in a timestamp pattern but read and written as dd-MM-yyyy. Call
 * order matters, because setGender() only rewrites an avatar already set and setPhone() creates or
 * updates privacy.
 */
package com.lorrerio.restlibrary.model;

import com.lorrerio.restlibrary.LorrerioParams;
import com.lorrerio.restlibrary.attivitapp.realm.CurrentUserRealm;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class User
        implements Serializable {

    protected String id;

    protected String first_name;
    protected String last_name;
    protected String avatar_url;

    protected int unipoint;
    protected int coins;

    protected int friends_counter;

    protected int receipts_counter;

    protected String last_receipt_at;
    protected String last_prize_at;
    protected int prizes_counter;

    protected String gender;
    protected String email;
    protected String phone;
    // never sent by the server; transient keeps Gson from mapping java.io.File
    protected transient File avatar;
    protected String password;
    protected String birthday;
    protected String full_name;
    protected Privacy privacy;

    /**
     * setGender() runs after setAvatar_url(), so a default avatar can be switched to the
     * gender-specific one. The stored privacy then replaces the one that setPhone() makes, whose
     * flags are all on, so the copy keeps the customer's choices. The birthday is assigned
     * directly, so it keeps whatever form the source holds rather than being converted from
     * dd-MM-yyyy.
     */
    public static User copy(CurrentUserRealm u) {
        User res = new User();
        res.setId(u.getId());
        res.setFirst_name(u.getFirst_name());
        res.setLast_name(u.getLast_name());
        res.setEmail(u.getEmail());
        res.setPhone(u.getPhone());
        if (u.getPrivacy() != null) res.setPrivacy(u.getPrivacy().toPrivacy());
        res.setAvatar_url(u.getAvatar_url());
        res.setUnipoint(u.getUnipoint());
        res.setGender(u.getGender());
        res.setPrizes_counter(u.getPrizes_counter());
        res.setReceipts_counter(u.getReceipts_counter());
        res.setLast_receipt_at(u.getLast_receipt_at());
        res.setCoins(u.getCoins());
        if (u.getBirthday()!=null)
        res.birthday = (u.getBirthday());
        return res;
    }

    public String getFirst_name() {
        return this.first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return this.last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getAvatar_url() {
        // Rewrites the field in place, so a relative path such as img/a.png becomes BASE_URL +
        // "/img/a.png" once, and later calls see the absolute value.
        if ((avatar_url!= null)&&(!avatar_url.startsWith("http")))
            avatar_url = LorrerioParams.BASE_URL + "/" + avatar_url;

        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getUnipoint() {
        return unipoint;
    }

    public void setUnipoint(int unipoint) {
        this.unipoint = unipoint;
    }

    public int getFriends_counter() {
        return friends_counter;
    }

    public void setFriends_counter(int friends_counter) {
        this.friends_counter = friends_counter;
    }

    public int getReceipts_counter() {
        return receipts_counter;
    }

    public void setReceipts_counter(int receipts_counter) {
        this.receipts_counter = receipts_counter;
    }

    public String getLast_receipt_at() {
        return last_receipt_at;
    }

    public void setLast_receipt_at(String last_receipt_at) {
        this.last_receipt_at = last_receipt_at;
    }

    public String getLast_prize_at() {
        return last_prize_at;
    }

    public void setLast_prize_at(String last_prize_at) {
        this.last_prize_at = last_prize_at;
    }

    public int getPrizes_counter() {
        return prizes_counter;
    }

    public void setPrizes_counter(int prizes_counter) {
        this.prizes_counter = prizes_counter;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
        // Only avatars under the default avatar path are replaced; any custom avatar is left
        // alone. "female" and "other" pick their own image, and every other value, including null,
        // falls back to the male one.
        if ((avatar_url!= null)&&(avatar_url.contains("lorrerio-api/defaults/users/avatar/"))){
            if (isFemale()){
                avatar_url = "https://s3.amazonaws.com/lorrerio-api/defaults/users/avatar/avatar-female.png";
            }else if (isGenderNotBinary()){
                avatar_url = "https://s3.amazonaws.com/lorrerio-api/defaults/users/avatar/avatar-other.png";
            }else
                avatar_url = "https://s3.amazonaws.com/lorrerio-api/defaults/users/avatar/avatar-male.png";
        }
    }

    public boolean isFemale() {
        return (gender != null) && (gender.equals("female"));
    }

    public boolean isGenderNotBinary() {
        return (gender != null) && (gender.equals("other"));
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        // Returns null when no Privacy is set or its phone flag is false; getRawPhone() bypasses
        // this check.
        return privacy != null && privacy.isPhone() ? phone : null;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        // Setting a phone turns consent on: an existing Privacy gets phone true, otherwise a new
        // one is created with newsletter, marketing, promos and phone all true.
        if (privacy != null)
            privacy.setPhone(true);
        else
            privacy = new Privacy(true, true, true, true);
    }

    public String getRawPhone() {
        return phone;
    }

    public void setName(String name) {
        // Splits at the last space when the first space is not at index 0: "a b c" gives first
        // name "a b" and last name "c". A name with no space, or one starting with a space, is
        // kept whole as the first name with a fixed literal last name. name must not be null.
        if (name.indexOf(" ") > 0) {
            this.first_name = name.substring(0, name.lastIndexOf(" "));
            this.last_name = name.substring(name.lastIndexOf(" ") + 1);
        } else {
            this.first_name = name;
            this.last_name = "Poynt";
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    public String getFull_name() {
        // When full_name is unset, joins first and last name with one space; a null part appears
        // as the text "null".
        return full_name == null? first_name +" " + last_name:full_name;
    }

    public String getBirthday() {
        if (birthday != null) {
            try {
                // Parses in the default time zone and treats the trailing Z as a literal, so
                // reading and writing in the same zone keeps the calendar day unchanged. A stored
                // value that does not match the pattern throws RuntimeException rather than
                // returning null.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Date date = df.parse(this.birthday);
                SimpleDateFormat ft = new SimpleDateFormat("dd-MM-yyyy");
                return ft.format(date);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }

        return null;
    }

    public void setBirthday(String birthday) {
        try {
            // Input must be dd-MM-yyyy. It is stored as midnight of that day in the timestamp
            // pattern, using the same default zone that getBirthday() uses to read it back.
            // Unparseable input throws RuntimeException.
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            Date date = df.parse(birthday);
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            this.birthday = ft.format(date);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isHisBirthday() {
        if (birthday != null) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Date date = df.parse(this.birthday);
                Calendar calBirth = Calendar.getInstance();
                calBirth.setTime(date);
                Calendar cal = Calendar.getInstance();
                // Compares only the day of month and the month with today in the default calendar,
                // ignoring the year.
                return calBirth.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH) && calBirth.get(Calendar.MONTH) == cal.get(Calendar.MONTH);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
        return false;
    }

    public String getRawBirthday() {
        return birthday;
    }

    public Privacy getPrivacy() {
        // Returns a fresh default Privacy without storing it, so changes made to the returned
        // object are lost when no privacy was set.
        return privacy != null ? privacy : new Privacy();
    }

    public void setPrivacy(Privacy privacy) {
        this.privacy = privacy;
    }
}
