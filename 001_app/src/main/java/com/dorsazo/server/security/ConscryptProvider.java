package com.dorsazo.server.security;

import app.base.SerializableMarker;

import java.security.Provider;

import org.conscrypt.Conscrypt;

@SerializableMarker
public class ConscryptProvider {
    @SerializableMarker
    public static Provider newProvider() {
        // Builds a new Conscrypt provider on every call, always under the same fixed name.
        return Conscrypt.newProviderBuilder().setName("SampleServer-provider").build();
    }
}
