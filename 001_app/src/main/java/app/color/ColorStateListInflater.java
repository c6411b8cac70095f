/*
 * Builds a ColorStateList from a color selector XML resource, with per-item alpha scaling and an
 * optional L* tone that recolors an item while trying to keep its hue. inflate skips to the first
 * start tag and passes the parser to parseSelector. parseSelector reads each direct item child
 * into two parallel growing arrays, one state spec and one color per item. An item whose color
 * references a non-color resource is inflated recursively through inflate and contributes that
 * list's default color. The only static state is a per-thread TypedValue reused while resolving
 * references.
 */
package app.color;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import java.io.IOException;
import java.lang.reflect.Array;

import org.xmlpull.v1.XmlPullParserException;

public abstract class ColorStateListInflater {

    /**
     * Holds one TypedValue per thread so item resolution reuses it instead of allocating. Nested
     * inflation on the same thread overwrites it, which works because the outer call has already
     * read value.type by then.
     */
    public static final ThreadLocal typedValueCache = new ThreadLocal<>();

    public static ColorStateList inflate(Resources resources, XmlResourceParser parser, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        // Event codes follow XmlPullParser: 2 is START_TAG, 1 is END_DOCUMENT and 3 is END_TAG;
        // every other event before the first tag is skipped.
        int type;
        AttributeSet attrs = Xml.asAttributeSet(parser);
        while(true) {
            type = parser.next();
            if(type == 2) {
                break;
            }

            if(type == 1) {
                break;
            }
        }

        if(type != 2) {
            throw new XmlPullParserException("No start tag found");
        }

        return ColorStateListInflater.parseSelector(resources, parser, attrs, theme);
    }

    public static ColorStateList parseSelector(Resources resources, XmlResourceParser parser, AttributeSet attrs,
            Resources.Theme theme) throws IOException, XmlPullParserException {
        String name = parser.getName();
        if(!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }

        // Items count only one level below the selector. The loop ends at end of document or at
        // the end tag that closes the selector, and it skips deeper elements and tags not named
        // item.
        int innerDepth = parser.getDepth() + 1;
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[20];
        int listSize = 0;
        while(true) {
            int type = parser.next();
            if(type == 1) {
                break;
            }

            int depth = parser.getDepth();
            if(depth < innerDepth && type == 3) {
                break;
            }

            if(type != 2 || depth > innerDepth || !parser.getName().equals("item")) {
                continue;
            }

            // Without a theme the attributes are read unthemed. The code reads index 0 as the
            // color or a reference to one, indices 1 and 3 as alpha, and indices 2 and 4 as L*.
            TypedArray array = theme == null ? resources.obtainAttributes(attrs, u.a.a) : theme.obtainStyledAttributes(attrs, u.a.a, 0, 0);
            int resourceId = array.getResourceId(0, -1);
            int color;
            // A value of -1 means index 0 holds no resource reference, so the color is read
            // directly.
            if(resourceId != -1) {
                ThreadLocal cache = ColorStateListInflater.typedValueCache;
                TypedValue value = (TypedValue) cache.get();
                if(value == null) {
                    value = new TypedValue();
                    cache.set(value);
                }

                resources.getValue(resourceId, value, true);
                // TypedValue types 28 through 31 are the color integer types. Any other referenced
                // value is inflated as an XML color state list and its default color is used. If
                // that throws, the attribute is read as a plain color, and the nested parser is
                // closed either way.
                if(value.type < 28 || value.type > 31) {
                    XmlResourceParser nestedParser = null;
                    try {
                        nestedParser = resources.getXml(resourceId);
                        color = inflate(resources, nestedParser, theme).getDefaultColor();
                    }
                    catch(Exception e) {
                        color = array.getColor(0, -65281);
                    }
                    finally {
                        if(nestedParser != null) {
                            nestedParser.close();
                        }
                    }
                }
                else {
                    color = array.getColor(0, -65281);
                }
            }
            else {
                color = array.getColor(0, -65281);
            }

            float alphaMod = 1f;
            // Index 1 takes precedence over index 3; with neither, alphaMod stays 1 and alpha is
            // unchanged.
            if(array.hasValue(1)) {
                alphaMod = array.getFloat(1, 1f);
            }
            else if(array.hasValue(3)) {
                alphaMod = array.getFloat(3, 1f);
            }

            // On API 31 and later index 2 is used when present, otherwise index 4. A value of -1
            // means no tone, and only values from 0 to 100 count as a request.
            float lStar = Build.VERSION.SDK_INT >= 0x1f && array.hasValue(2) ? array.getFloat(2, -1f) : array.getFloat(4, -1f);
            // Recycling returns the TypedArray to the framework, so it must come after the last
            // read from array.
            array.recycle();
            int attributeCount = attrs.getAttributeCount();
            int[] stateSpec = new int[attributeCount];
            int stateCount = 0;
            // Every attribute except color, alpha and two other attribute ids becomes a state:
            // true stores the id, false its negation. So state_pressed true plus state_enabled
            // false gives {pressed, -enabled}, and trimStateSet cuts the array to stateCount.
            for(int index = 0; index < attributeCount; index++) {
                int stateId = attrs.getAttributeNameResource(index);
                if(stateId != android.R.attr.color && stateId != android.R.attr.alpha
                        && stateId != 0x7F020029 && stateId != 0x7F020101) {
                    if(!attrs.getAttributeBooleanValue(index, false)) {
                        stateId = -stateId;
                    }

                    stateSpec[stateCount] = stateId;
                    stateCount++;
                }
            }

            stateSpec = StateSet.trimStateSet(stateSpec, stateCount);
            boolean hasLStar = lStar >= 0f && lStar <= 100f;

            if(alphaMod != 1f || hasLStar) {
                // Scales the existing alpha with rounding and clamps it to 0..255; for example,
                // alpha 255 with alphaMod 0.5 gives (int)128.0 = 128.
                int alpha = (int)(Color.alpha(color) * alphaMod + 0.5f);
                if(alpha < 0) {
                    alpha = 0;
                }
                else if(alpha > 0xFF) {
                    alpha = 0xFF;
                }

                // Move the color to the requested L* tone while keeping its hue.
                shift: {
                    if(hasLStar) {
                        Cam16Color cam = Cam16Color.fromColor(color);
                        ViewingConditions conditions = ViewingConditions.DEFAULT;
                        float high = cam.chroma;
                        // Colors with chroma below 1, or tones that round to 0 or 100, skip the
                        // search and become the L*-only color from intFromLStar.
                        if(!(high < 1.0) && !(Math.round(lStar) <= 0.0) && !(Math.round(lStar) >= 100.0)) {
                            float camHue = cam.hue;
                            float hue = camHue < 0f ? 0f : Math.min(360f, camHue);
                            float mid = high;
                            Cam16Color best = null;
                            boolean firstLoop = true;
                            float low = 0f;
                            // Binary search over chroma between low and high, stopping once they
                            // are less than 0.4 apart. The first pass tries the full chroma and
                            // returns at once on a match. Later passes raise low after a match and
                            // lower high after a miss, keeping the last match in best.
                            while(Math.abs(low - high) >= 0.4f) {
                                float lowestDelta = 1000f;
                                float lowestDeltaE = 1000f;
                                float bottom = 0f;
                                float top = 100f;
                                Cam16Color found = null;
                                // Binary search over the tone passed to fromJch, from 0 to 100,
                                // until the bounds are within 0.01. It moves up when the
                                // candidate's L* is below the request and down otherwise.
                                while(Math.abs(bottom - top) > 0.01f) {
                                    float middle = (top - bottom) / 2f + bottom;
                                    int candidate = Cam16Color.fromJch(middle, mid, hue).toColor(ViewingConditions.DEFAULT);
                                    float red = ColorMath.linearized(Color.red(candidate));
                                    float green = ColorMath.linearized(Color.green(candidate));
                                    float blue = ColorMath.linearized(Color.blue(candidate));
                                    float[] row = ColorMath.srgbToXyz[1];
                                    // Row 1 of the sRGB-to-XYZ matrix gives luminance Y, which the
                                    // CIE L* formula converts, using its linear branch at or below
                                    // 0.008856452.
                                    float y = (red * row[0] + green * row[1] + blue * row[2]) / 100f;
                                    float candidateLStar = y <= 0.008856452f ? y * 903.2963f : (float)Math.cbrt(y) * 116f - 16f;
                                    float delta = Math.abs(lStar - candidateLStar);
                                    // A candidate is accepted only if its L* is within 0.2 of the
                                    // request. It must also stay within a color difference of 1
                                    // from the same tone and chroma at the requested hue, which
                                    // rejects candidates whose hue changed in the round trip
                                    // through an int color.
                                    if(delta < 0.2f) {
                                        Cam16Color candidateCam = Cam16Color.fromColor(candidate);
                                        Cam16Color target = Cam16Color.fromJch(candidateCam.lightness, candidateCam.chroma, hue);
                                        float dJ = candidateCam.jStar - target.jStar;
                                        float dA = candidateCam.aStar - target.aStar;
                                        float dB = candidateCam.bStar - target.bStar;
                                        float deltaE = (float)(Math.pow(Math.sqrt(dB * dB + (dA * dA + dJ * dJ)), 0.63) * 1.41);
                                        if(deltaE <= 1f) {
                                            lowestDeltaE = deltaE;
                                            lowestDelta = delta;
                                            found = candidateCam;
                                        }
                                    }

                                    if(lowestDelta == 0f && lowestDeltaE == 0f) {
                                        break;
                                    }

                                    if(candidateLStar < lStar) {
                                        bottom = middle;
                                    }
                                    else {
                                        top = middle;
                                    }
                                }

                                if(firstLoop) {
                                    if(found != null) {
                                        color = found.toColor(conditions);
                                        break shift;
                                    }

                                    mid = (high - low) / 2f + low;
                                    firstLoop = false;
                                }
                                else {
                                    if(found == null) {
                                        high = mid;
                                    }
                                    else {
                                        best = found;
                                        low = mid;
                                    }

                                    mid = (high - low) / 2f + low;
                                }
                            }

                            // When no chroma matched, the result falls back to the L*-only color.
                            if(best == null) {
                                color = ColorMath.intFromLStar(lStar);
                            }
                            else {
                                color = best.toColor(conditions);
                            }
                        }
                        else {
                            color = ColorMath.intFromLStar(lStar);
                        }
                    }
                }

                // Keeps the red, green and blue of the possibly shifted color and puts the
                // computed alpha in the top byte.
                color = (0xFFFFFF & color) | alpha << 24;
            }

            // Arrays grow only past their capacity; with the initial 20 slots, adding the 21st
            // item (listSize 20) grows both arrays to 40.
            int newSize = listSize + 1;
            if(newSize > colorList.length) {
                int[] grownColors = new int[listSize <= 4 ? 8 : listSize * 2];
                System.arraycopy(colorList, 0, grownColors, 0, listSize);
                colorList = grownColors;
            }

            colorList[listSize] = color;
            if(newSize > stateSpecList.length) {
                Class componentType = stateSpecList.getClass().getComponentType();
                int grownLength = listSize > 4 ? listSize * 2 : 8;
                int[][] grownSpecs = (int[][])Array.newInstance(componentType, grownLength);
                System.arraycopy(stateSpecList, 0, grownSpecs, 0, listSize);
                stateSpecList = grownSpecs;
            }

            stateSpecList[listSize] = stateSpec;
            listSize = newSize;
        }

        // Copies to exact-length arrays; a selector with no items yields empty arrays.
        int[] colors = new int[listSize];
        int[][] stateSpecs = new int[listSize][];
        System.arraycopy(colorList, 0, colors, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
        return new ColorStateList(stateSpecs, colors);
    }
}
