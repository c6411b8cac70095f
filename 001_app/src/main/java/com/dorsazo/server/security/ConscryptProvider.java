package com.dorsazo.server.security;

import androidx.annotation.Keep;

import java.security.Provider;

import org.conscrypt.Conscrypt;

@Keep
public class ConscryptProvider {
    @Keep
    public static Provider newProvider() {
        // Builds a new Conscrypt provider on every call, always under the same fixed name.
        return Conscrypt.newProviderBuilder().setName("SampleServer-provider").build();
    }
}
