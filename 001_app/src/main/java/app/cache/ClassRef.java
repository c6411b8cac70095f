package app.cache;

import java.io.Serializable;

/**
 * Told what the profile installer did (AssetLoader, NotifyRunnable): the result code with its
 * data, and that the profile asset was compressed (so it can't be read in place).
 */
public interface ClassRef {
    void onResult(int resultCode, Serializable data);

    void onCompressedDiagnostic();
}
