package app.util4;

import android.graphics.Typeface;

/**
 * Takes a font once it has been loaded.
 */
public interface Schedule {
    void applyTypeface(Typeface typeface);
}
