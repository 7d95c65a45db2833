package com.calveria.android.internal;

/**
 * Switches the server sends with a config: collection, logging, timed logging with its interval.
 */
public final class RemoteSettings {
    public boolean collect;
    public boolean log;
    public boolean tlog;
    public long tlint;
    public boolean tlum;
}
