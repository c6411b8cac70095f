package app.openapi;

import kotlinx.serialization.KSerializer;

/**
 * Always returns the one shared EnableShell serializer.
 */
public final class KeySerializers
{
    public final KSerializer serializer() {
        return EnableShell.Companion.serializer();
    }
}
