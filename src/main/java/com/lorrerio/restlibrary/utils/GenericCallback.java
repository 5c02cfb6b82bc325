/*
 * The result callback of the REST calls and of the other asynchronous work: success with the
 * parsed value, or failure with the HTTP status (null when no response came) and a message.
 * Kept in Java so Kotlin implementations may declare the parameters nullable or not.
 */
package com.lorrerio.restlibrary.utils;

public interface GenericCallback<T> {

    void success(T t);

    void failure(Integer error_code, String message);
}
