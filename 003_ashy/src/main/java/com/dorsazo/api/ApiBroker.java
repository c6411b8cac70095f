/*
 * Names the APIs a broker can serve and defines its lifecycle of init, getApi and teardown. EMPTY
 * is a no-op broker that reports success for init and teardown and serves only the system API, as
 * SystemApi.EMPTY.
 */
package com.dorsazo.api;

import android.content.Context;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ApiBroker {
    @Retention(RetentionPolicy.SOURCE)
    @interface Api{
    }

    String API_SYSTEM = "system";
    String API_DEBUG = "debug";

    ApiBroker EMPTY = new ApiBroker() {
        @Override
        public boolean init(Context context) {
            return true;
        }

        @Override
        public boolean teardown() {
            return true;
        }

        @Override
        public <T extends OpenApi> T getApi(@Api String name) {
            // A null name throws NullPointerException from the string switch. "debug" and any
            // unknown name yield null, so callers must null-check. The (T) cast is unchecked.
            switch (name) {
                case API_SYSTEM:
                    return (T) SystemApi.EMPTY;
                case API_DEBUG:
                default:
                    return null;
            }
        }
    };

    boolean init(Context context);

    boolean teardown();

    <T extends OpenApi> T getApi(@Api String name);
}
