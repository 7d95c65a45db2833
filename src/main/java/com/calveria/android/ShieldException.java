/*
 * Instances are built only through the three factories, and each factory fixes kind, so callers
 * can switch on kind instead of on the cause type. As a RuntimeException it needs no throws
 * clause.
 */
package com.calveria.android;

import java.io.IOException;

/**
 * A failed Shield request: an HTTP error (its message and the server's body), a network error or
 * anything else.
 */
public class ShieldException extends RuntimeException {

    public enum Kind { HTTP, NETWORK, UNEXPECTED }

    /**
     * HTTP only from httpError, NETWORK for an IOException, UNEXPECTED for anything else.
     */
    public final Kind kind;

    public final String message;

    /**
     * Set only by httpError and null for the other two kinds.
     */
    public final String body;

    private ShieldException(Kind kind, String message, String body, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.message = message;
        this.body = body;
    }

    public static ShieldException httpError(String url, int code, String message, String body) {
        return new ShieldException(Kind.HTTP, message, body, null);
    }

    public static ShieldException networkError(IOException e) {
        return new ShieldException(Kind.NETWORK, e.getMessage(), null, e);
    }

    public static ShieldException unexpectedError(Throwable t) {
        return new ShieldException(Kind.UNEXPECTED, t.getMessage(), null, t);
    }
}
