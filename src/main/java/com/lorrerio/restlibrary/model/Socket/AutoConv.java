/*
 * The automatic conversion of a check-in into a customer: autoconv false tells the paired device
 * that the sign-up closed with no customer; the receiving side stops its message chain on true.
 */
package com.lorrerio.restlibrary.model.Socket;

public class AutoConv {

    private boolean autoconv;

    public AutoConv(boolean autoconv) {
        this.autoconv = autoconv;
    }

    public boolean isAutoconv() {
        return autoconv;
    }
}
