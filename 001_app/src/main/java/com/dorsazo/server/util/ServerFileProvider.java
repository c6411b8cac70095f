package com.dorsazo.server.util;

import app.recovery2.DelayedUnbindBinder;

/**
 * Adds only DEFAULT_FLAGS; all behaviour is inherited from DelayedUnbindBinder.
 */
public final class ServerFileProvider extends DelayedUnbindBinder {
    public static final int DEFAULT_FLAGS = 0;
}
