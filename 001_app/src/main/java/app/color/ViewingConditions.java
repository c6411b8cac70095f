/*
 * Holds the constants of a color appearance viewing environment. The static initializer computes
 * one shared DEFAULT instance from ColorMath's white point, background luminance and XYZ matrix.
 * ColorStateListInflater passes DEFAULT when converting between Cam16Color values and int colors.
 */
package app.color;

public final class ViewingConditions {
    public static final ViewingConditions DEFAULT;
    public final float achromaticResponse;
    public final float adaptationFactorRoot;
    public final float backgroundLuminanceRatio;
    public final float brightnessInduction;
    public final float chromaticBackgroundFactor;
    public final float chromaticInduction;
    public final float impactFactor;
    public final float luminanceAdaptation;
    public final float[] rgbDfactors;
    public final float responseExponent;

    static {
        float[] whitePoint = ColorMath.whitePoint;
        float adaptingLuminance = (float)(ColorMath.backgroundLuminance() * 63.66197723675813 / 100.0);
        float[][] matrix = ColorMath.xyzToCam16Rgb;
        // Converts the white point into the matrix's RGB space, one matrix row per channel.
        float whiteR = whitePoint[0] * matrix[0][0] + whitePoint[1] * matrix[0][1] + whitePoint[2] * matrix[0][2];
        float whiteG = whitePoint[0] * matrix[1][0] + whitePoint[1] * matrix[1][1] + whitePoint[2] * matrix[1][2];
        float whiteB = whitePoint[0] * matrix[2][0] + whitePoint[1] * matrix[2][1] + whitePoint[2] * matrix[2][2];
        // The condition is constant, so impact is always 0.69.
        float impact = 1.0 >= 0.9 ? 0.69f : 0.655f;
        // The adaptation degree is clamped to 0..1. Each channel factor blends between 100 / white
        // channel at degree 1 and exactly 1 at degree 0.
        float degree = (1f - (float)Math.exp((-adaptingLuminance - 42f) / 92f) * 0.2777778f) * 1f;
        if(((double)degree) > 1) {
            degree = 1f;
        }
        else if(((double)degree) < 0) {
            degree = 0f;
        }
        float rgbDR = 100f / whiteR * degree + 1f - degree;
        float rgbDG = 100f / whiteG * degree + 1f - degree;
        float rgbDB = 100f / whiteB * degree + 1f - degree;
        float[] rgbD = new float[]{rgbDR, rgbDG, rgbDB};
        // fl mixes a cube-root term and a linear term of the adapting luminance, weighted by k to
        // the fourth power.
        float k = 1f / (5f * adaptingLuminance + 1f);
        float k4 = k * k * k * k;
        float k4F = 1f - k4;
        float fl = 0.1f * k4F * k4F * (float)Math.cbrt(adaptingLuminance * 5.0) + k4 * adaptingLuminance;
        float n = ColorMath.backgroundLuminance() / whitePoint[1];
        double nValue = n;
        float z = (float)Math.sqrt(nValue) + 1.48f;
        float nbb = 0.725f / (float)Math.pow(nValue, 0.2);
        float rgbAFR = (float)Math.pow(rgbD[0] * fl * whiteR / 100.0, 0.42);
        float rgbAFG = (float)Math.pow(rgbD[1] * fl * whiteG / 100.0, 0.42);
        float rgbAFB = (float)Math.pow(rgbD[2] * fl * whiteB / 100.0, 0.42);
        float[] rgbA = new float[]{rgbAFR * 400f / (rgbAFR + 27.13f), rgbAFG * 400f / (rgbAFG + 27.13f), 400f * rgbAFB / (rgbAFB + 27.13f)};
        float aw = (2 * rgbA[0] + rgbA[1] + rgbA[2] * 0.05f) * nbb;
        // Arguments are positional: nbb fills both brightnessInduction and
        // chromaticBackgroundFactor. fl and its fourth root fill luminanceAdaptation and
        // adaptationFactorRoot, and z fills responseExponent.
        DEFAULT = new ViewingConditions(n, aw, nbb, nbb, impact, 1f, rgbD, fl, (float)Math.pow(fl, 0.25), z);
    }

    public ViewingConditions(float backgroundLuminanceRatio, float backgroundAchromaticLuminanceRatio, float backgroundInductionFactor, float backgroundInductionFactorX, float impactFactor, float chromaticInduction, float[] rgbDFactors, float luminanceAdaptation, float adaptationFactorRoot, float responseExponent) {
        super();
        this.backgroundLuminanceRatio = backgroundLuminanceRatio;
        this.achromaticResponse = backgroundAchromaticLuminanceRatio;
        this.brightnessInduction = backgroundInductionFactor;
        this.chromaticBackgroundFactor = backgroundInductionFactorX;
        this.impactFactor = impactFactor;
        this.chromaticInduction = chromaticInduction;
        // The array is stored as given, so any write to its elements is seen by every user of the
        // instance.
        this.rgbDfactors = rgbDFactors;
        this.luminanceAdaptation = luminanceAdaptation;
        this.adaptationFactorRoot = adaptationFactorRoot;
        this.responseExponent = responseExponent;
    }
}
