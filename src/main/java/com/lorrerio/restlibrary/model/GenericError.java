/*
 * The plain answer of the server and of the paired device: error tells whether it failed,
 * error_code and message say how, data carries the payload of a successful answer.
 */
package com.lorrerio.restlibrary.model;

import java.io.Serializable;

public class GenericError<T> implements Serializable {

    private boolean error;
    private Integer error_code;
    private String message;
    private T data;

    public GenericError() {
    }

    public GenericError(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    public Integer getError_code() {
        return error_code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
