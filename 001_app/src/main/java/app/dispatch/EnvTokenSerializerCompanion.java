package app.dispatch;

import kotlinx.serialization.KSerializer;

public final class EnvTokenSerializerCompanion {
  /**
   * Always returns the single shared EnvTokenSerializer instance.
   */
  public final KSerializer serializer() {
    return EnvTokenSerializer.INSTANCE;
  }
}
