/*
 * Holds the fixed parameters of a color appearance model. A static initializer builds the single
 * DEFAULT instance from the ColorConstants white RGB, 3x3 matrix and base luminance. It maps the
 * white through the matrix, derives a degree of adaptation, per-channel white gains, a
 * luminance-level factor and the achromatic response of the adapted white, then stores them.
 */
package app.resources;

public final class ColorViewingConditions {
    public static final ColorViewingConditions DEFAULT;

    public final float adaptingLuminance;
    public final float achromaticResponse;
    public final float nBb;
    public final float surroundImpact;
    public final float chromaticInduction;
    public final float discountFactor;
    public final float[] whitePoint;
    public final float luminanceFactor;
    public final float fourthRootLuminance;
    public final float nFactor;

    static {
        float[] whiteRgb = ColorConstants.whiteRgb;
        float luminance = ColorConstants.luminanceBase();
        luminance = (float)(luminance * 63.66197723675813 / 100.0);
        float[][] matrix = ColorConstants.matrix;
        float whiteR = whiteRgb[0];
        float r0c0 = matrix[0][0];
        float whiteG = whiteRgb[1];
        float r0c1 = matrix[0][1];
        float whiteB = whiteRgb[2];
        float r0c2 = matrix[0][2];
        // Each matrix row dotted with the white RGB gives the white's response in one channel;
        // rgbX, rgbY and rgbZ are rows 0, 1 and 2.
        float rgbX = r0c0 * whiteR + r0c1 * whiteG + r0c2 * whiteB;
        float r1c0 = matrix[1][0];
        float lumaRed = r1c0 * whiteR;
        float r1c1 = matrix[1][1];
        float lumaGreen = r1c1 * whiteG;
        float r1c2 = matrix[1][2];
        float lumaBlue = r1c2 * whiteB;
        float rgbY = lumaRed + lumaGreen + lumaBlue;
        float r2c0 = matrix[2][0];
        float xyzZRed = whiteR * r2c0;
        float r2c1 = matrix[2][1];
        float xyzZGreen = whiteG * r2c1;
        float r2c2 = matrix[2][2];
        float xyzZBlue = whiteB * r2c2;
        float rgbZ = xyzZRed + xyzZGreen + xyzZBlue;
        // The comparison is between two constants and is always true, so 0.69 is always chosen.
        float surround = 1.0F >= 0.9 ? 0.69F : 0.655F;
        // Degree of adaptation is 1 minus a decaying exponential of luminance, clamped to 0
        // through 1. Luminance 0 gives about 0.824, and higher luminance pushes it toward 1.
        float stretchedZ = 1.0F - (float)Math.exp((-luminance - 42.0F) / 92.0F) * 0.2777778F;
        float precomputedNFactor = stretchedZ * 1.0F;
        if ((double)precomputedNFactor > 1.0) {
            precomputedNFactor = 1.0F;
        } else if ((double)precomputedNFactor < 0.0) {
            precomputedNFactor = 0.0F;
        }

        float[] whitePoint = new float[3];
        // Each gain blends full adaptation, 100 over the channel response, with no adaptation (1)
        // by that degree. For example, degree 1 and a response of 50 give 2, while degree 0 gives
        // 1.
        whitePoint[0] = 100.0F / rgbX * precomputedNFactor + 1.0F - precomputedNFactor;
        whitePoint[1] = 100.0F / rgbY * precomputedNFactor + 1.0F - precomputedNFactor;
        whitePoint[2] = 100.0F / rgbZ * precomputedNFactor + 1.0F - precomputedNFactor;

        // With k = 1/(5L+1), the factor is k^4·L + 0.1·(1−k^4)^2·cbrt(5L); at L = 0, k is 1 and
        // the factor is 0.
        float ratio = luminance * 5.0F;
        precomputedNFactor = ratio + 1.0F;
        float floorComplex = 1.0F / precomputedNFactor;
        floorComplex = floorComplex * floorComplex * floorComplex * floorComplex;

        float rawSurroundImpact = 1.0F - floorComplex;
        float veilingFactor = floorComplex * luminance +
            0.1F * rawSurroundImpact * rawSurroundImpact * (float)Math.cbrt(luminance * 5.0);

        // The ratio of base luminance to the white's green component feeds stretchedZ (1.48 plus
        // its square root) and neutralCAdapt (0.725 over its fifth root).
        float whitePointNAdapt = ColorConstants.luminanceBase() / whiteRgb[1];
        stretchedZ = (float)Math.sqrt((double)whitePointNAdapt) + 1.48F;
        float neutralCAdapt = 0.725F / (float)Math.pow((double)whitePointNAdapt, 0.2D);

        double versionRed = whitePoint[0] * veilingFactor * rgbX / 100.0;
        double versionGreen = whitePoint[1] * veilingFactor * rgbY / 100.0;
        double versionBlue = whitePoint[2] * veilingFactor * rgbZ / 100.0;

        // Each scaled white channel is raised to 0.42, then compressed by 400x/(x+27.13), which
        // stays below 400 for non-negative x.
        float accurateRed = (float)Math.pow(versionRed, 0.42D);
        float accurateGreen = (float)Math.pow(versionGreen, 0.42D);
        float accurateBlue = (float)Math.pow(versionBlue, 0.42D);

        float rgbCA1RR = accurateRed * 400.0F / (accurateRed + 27.13F);
        float rgbCA1RG = accurateGreen * 400.0F / (accurateGreen + 27.13F);
        float rgbCA1RB = accurateBlue * 400.0F / (accurateBlue + 27.13F);

        // Weights the compressed channels 2, 1 and 0.05, then scales the sum by neutralCAdapt.
        float achromaticAdapt = 2.0F * rgbCA1RR + rgbCA1RG + 0.05F * rgbCA1RB;
        float backgroundCAdapt = achromaticAdapt * neutralCAdapt;
        
        // nBb and surroundImpact both receive neutralCAdapt, and discountFactor is fixed at 1.
        DEFAULT = new ColorViewingConditions(
            whitePointNAdapt, // adaptingLuminance
            backgroundCAdapt, // achromaticResponse
            neutralCAdapt, // nBb
            neutralCAdapt, // surroundImpact
            surround, // chromaticInduction
            1.0F, // discountFactor
            whitePoint, // whitePoint
            veilingFactor, // luminanceFactor
            (float)Math.pow((double)veilingFactor, 0.25D), // fourthRootLuminance
            stretchedZ // nFactor
        );
    }

    public ColorViewingConditions(float adaptingLuminance, float achromaticResponse, float nBb, float surroundImpact,
            float chromaticInduction, float discountFactor, float[] whitePoint, float luminanceFactor,
            float fourthRootLuminance, float nFactor) {
        this.adaptingLuminance = adaptingLuminance;
        this.achromaticResponse = achromaticResponse;
        this.nBb = nBb;
        this.surroundImpact = surroundImpact;
        this.chromaticInduction = chromaticInduction;
        this.discountFactor = discountFactor;
        // Keeps the caller's array itself, so later writes to that array change this instance.
        this.whitePoint = whitePoint;
        this.luminanceFactor = luminanceFactor;
        this.fourthRootLuminance = fourthRootLuminance;
        this.nFactor = nFactor;
    }
}
