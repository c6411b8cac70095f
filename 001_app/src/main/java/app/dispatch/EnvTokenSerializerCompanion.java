package app.dispatch;

import kotlinx.serialization.KSerializer;

public final class EnvTokenSerializerCompanion {
  /**
   * Always returns the single shared EnvToken serializer.
   */
  public final KSerializer serializer() {
    return EnvToken.Companion.serializer();
  }
}
