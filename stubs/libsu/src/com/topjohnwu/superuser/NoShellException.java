/*
 * Stand-in for libsu (com.topjohnwu.superuser), which no registry serves: the root shell is the
 * device's. Thrown when no shell can be opened.
 */
package com.topjohnwu.superuser;

public class NoShellException extends RuntimeException {
    public NoShellException(String message) {
        super(message);
    }
}
