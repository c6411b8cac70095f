/*
 * Value object for text layout settings: a TextPaint, a text direction heuristic, a break strategy
 * and a hyphenation frequency. equals and hashCode compare the paint's attributes by value rather
 * than the paint by identity, and they drop fields the running SDK level does not support, so two
 * instances built from distinct but equally configured paints compare equal. It can be built from
 * raw values or from a PrecomputedText.Params.
 */
package app.text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {
    public final TextPaint textPaint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;
    
    public TextLayoutParams(TextPaint paint, TextDirectionHeuristic textDir, int strategy, int frequency) {
        // On newer SDK levels this builds a PrecomputedText.Params from the same values and
        // discards it; the stored fields are the same on every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PrecomputedTextHelper.buildParams(
                    PrecomputedTextHelper.createParamsBuilder(paint)
                            .setBreakStrategy(strategy)
                            .setHyphenationFrequency(frequency)
                            .setTextDirection(textDir));
        }
        
        // textPaint keeps the caller's object, so later changes to that paint change what equals
        // and hashCode return.
        this.textPaint = paint;
        this.textDirection = textDir;
        this.breakStrategy = strategy;
        this.hyphenationFrequency = frequency;
    }
    
    @Override
    public boolean equals(Object object) {
        if (object == this) { return true; }
        if (!(object instanceof TextLayoutParams)) { return false; }
        
        TextLayoutParams other = (TextLayoutParams) object;
        
        // Below M the break strategy and hyphenation frequency are ignored, so instances that
        // differ only there are equal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (breakStrategy != other.breakStrategy
                || hyphenationFrequency != other.hyphenationFrequency)) {
            return false;
        }
        
        // Font feature settings compare null-safely via TextUtils.equals, a null typeface matches
        // only null, and the direction heuristic is compared by reference; locales use the locale
        // list on N and later and the single locale before.
        return textPaint.getTextSize() == other.textPaint.getTextSize()
                && textPaint.getTextScaleX() == other.textPaint.getTextScaleX()
                && textPaint.getTextSkewX() == other.textPaint.getTextSkewX()
                && textPaint.getLetterSpacing() == other.textPaint.getLetterSpacing()
                && TextUtils.equals(textPaint.getFontFeatureSettings(), other.textPaint.getFontFeatureSettings())
                && textPaint.getFlags() == other.textPaint.getFlags()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? textPaint.getTextLocales().equals(other.textPaint.getTextLocales()) : textPaint.getTextLocale().equals(other.textPaint.getTextLocale()))
                && (textPaint.getTypeface() == null ? other.textPaint.getTypeface() == null : textPaint.getTypeface().equals(other.textPaint.getTypeface()))
                && textDirection == other.textDirection;
    }
    
    @Override
    public int hashCode() {
        // Mirrors equals: below M the two layout ints hash as 0, so strategies 0 and 1, which
        // equals ignores there, still hash alike; font feature settings are left out, which keeps
        // equal objects hashing equally.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Objects.hash(textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getLetterSpacing(), textPaint.getFlags(), textPaint.getTextLocales(), textPaint.getTypeface(),
                textDirection, breakStrategy, hyphenationFrequency)
                : Objects.hash(textPaint.getTextSize(), textPaint.getTextScaleX(), textPaint.getTextSkewX(), textPaint.getLetterSpacing(), textPaint.getFlags(), textPaint.getTextLocale(), textPaint.getTypeface(), textDirection,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? breakStrategy : 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? hyphenationFrequency : 0);
    }
    
    @Override
    public String toString() {
        // Builds a string like {textSize=14.0, textScaleX=1.0, ...}, adding letter spacing,
        // elegant height and variation settings only on SDK levels that support them.
        StringBuilder builder = new StringBuilder("{");
        builder.append("textSize=").append(textPaint.getTextSize());
        builder.append(", textScaleX=").append(textPaint.getTextScaleX());
        builder.append(", textSkewX=").append(textPaint.getTextSkewX());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.append(", letterSpacing=").append(textPaint.getLetterSpacing());
            builder.append(", elegantTextHeight=").append(textPaint.isElegantTextHeight());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.append(", textLocale=").append(textPaint.getTextLocales());
        } else {
            builder.append(", textLocale=").append(textPaint.getTextLocale());
        }
        builder.append(", typeface=").append(textPaint.getTypeface());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.append(", variationSettings=").append(textPaint.getFontVariationSettings());
        }
        builder.append(", textDir=").append(textDirection);
        builder.append(", breakStrategy=").append(breakStrategy);
        builder.append(", hyphenationFrequency=").append(hyphenationFrequency);
        builder.append("}");
        return builder.toString();
    }
    
    /**
     * Copies the four values from an existing Params, storing the paint reference it returns.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        this.textPaint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }
}
