/*
 * Request body for registering a customer from the tablet. It bundles the pass, contact details,
 * names, birthday, two privacy choices wrapped in Settings, language and sender id. The second
 * constructor delegates to the first and only adds origin_via.
 */
package com.lorrerio.restlibrary.model;

public class RegisterTablet {

    private final String register_tablet;
    private final Pass pass;
    private final String phone;
    private final String email;
    private final String sender_id;
    private final String birthday;

    //nome
    private final String first_name;
    //cognome
    private final String last_name;
    private final Settings settings;

    private final String language;

    private String code;
    private String origin_via;

    public RegisterTablet(Pass pass, String code,String email, String phone, String firstName, String lastName, String birthday, boolean privacy1, boolean privacy2, String language, String sender_id) {
        // Always the same fixed string, carried as a field value rather than derived from input.
        this.register_tablet = "register_tablet";
        this.pass = pass;
        this.email = email;
        this.phone = phone;
        if (code != null)
            this.code = code;
        // firstName and lastName must be non-null since isEmpty() is called on them; an empty
        // string is stored as null.
        this.first_name = !firstName.isEmpty()?firstName:null;
        this.last_name = !lastName.isEmpty()?lastName:null;
        this.settings = new Settings(privacy1, privacy2);
        this.language = language;
        this.birthday = birthday;
        this.sender_id = sender_id;
    }
    public RegisterTablet(Pass pass, String code,String email, String phone, String firstName, String lastName, String birthday, boolean privacy1, boolean privacy2, String language, String sender_id,String origin_via) {
        this(pass,code,email,phone,firstName,lastName,birthday,privacy1,privacy2,language,sender_id);
        this.origin_via = origin_via;
    }

    public String getOrigin_via() {
        return origin_via;
    }

    public Pass getPass() {
        return pass;
    }

    public String getSender_id() {
        return sender_id;
    }
}
