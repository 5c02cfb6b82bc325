/*
 * A customer's card or code: the hash of an NFC tag id (null for a typed or scanned code), the
 * content read from it, and its kind ("card", or the user's hash_type) or, for an NFC tag, the
 * tag's technologies.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;

public class Pass implements Serializable {

    private String hash_pass;
    private String pass_content;
    private String hash_type;
    private String[] tech_list;

    public Pass(String hash_pass, String pass_content, String hash_type) {
        this.hash_pass = hash_pass;
        this.pass_content = pass_content;
        this.hash_type = hash_type;
    }

    public Pass(String hash_pass, String pass_content, String[] tech_list) {
        this.hash_pass = hash_pass;
        this.pass_content = pass_content;
        this.tech_list = tech_list;
    }

    public String getHash_pass() {
        return hash_pass;
    }

    public String getPass_content() {
        return pass_content;
    }

    public String getHash_type() {
        return hash_type;
    }
}
