package app.openapi;

import kotlinx.serialization.KSerializer;

/**
 * Always returns the one shared EnableShellSerializer instance.
 */
public final class KeySerializers
{
    public final KSerializer serializer() {
        return EnableShellSerializer.INSTANCE;
    }
}
