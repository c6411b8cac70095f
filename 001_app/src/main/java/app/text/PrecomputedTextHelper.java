/*
 * Wraps PrecomputedText.Params.Builder: one method creates a builder from a paint, the other
 * builds it and discards the resulting Params.
 */
package app.text;

import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class PrecomputedTextHelper {
    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }
    
    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
