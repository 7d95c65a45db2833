package com.calveria.android;

import java.io.IOException;

/**
 * A failed Shield request: an HTTP error (with the server's body), a network error or anything else.
 */
public class ShieldException extends RuntimeException {

    public enum Kind { HTTP, NETWORK, UNEXPECTED }

    public final Kind kind;

    public final String message;

    public final String body;

    public final String url;

    public final int code;

    private ShieldException(Kind kind, String url, int code, String message, String body, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.url = url;
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public static ShieldException httpError(String url, int code, String message, String body) {
        return new ShieldException(Kind.HTTP, url, code, message, body, null);
    }

    public static ShieldException networkError(IOException e) {
        return new ShieldException(Kind.NETWORK, null, -1, e.getMessage(), null, e);
    }

    public static ShieldException unexpectedError(Throwable t) {
        return new ShieldException(Kind.UNEXPECTED, null, -1, t.getMessage(), null, t);
    }
}
