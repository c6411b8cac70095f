package com.dorsazo.server.report;

import app.netcore.JsonParser;

public final class AcceptAllStringFilter implements JsonParser {
    public AcceptAllStringFilter() {
    }

    /**
     * Ignores the response text, including null, and always reports true.
     */
    @Override
    public final Object parse(String resp) {
        return true;
    }
}
