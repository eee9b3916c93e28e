package app.resources;

/** Colour-appearance constants for the default viewing conditions. */
public final class ColorConstants {
    /** D65 white point in XYZ, Y scaled to 100. */
    public static final float[] whiteRgb = {95.047f, 100.0f, 108.883f};
    /** XYZ to the cone-response space of the CAM16 appearance model. */
    public static final float[][] matrix = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};

    private ColorConstants() {
    }

    /** Relative luminance Y (0..100) of a mid-grey background, L* = 50. */
    public static float luminanceBase() {
        float fy = (50.0f + 16.0f) / 116.0f;
        float cube = fy * fy * fy;
        return 100.0f * (cube > 216.0f / 24389.0f ? cube : (116.0f * fy - 16.0f) / (24389.0f / 27.0f));
    }
}
