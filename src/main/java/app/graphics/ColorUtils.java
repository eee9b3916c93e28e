/*
 * Colour helpers built on android.graphics.Color. One converts CIE XYZ values to an opaque sRGB
 * colour int, clamping each channel to 0–255. The other composites a foreground ARGB colour over a
 * background one, computing the combined alpha first and then each channel weighted by both
 * alphas, all in integer arithmetic.
 */
package app.graphics;

import android.graphics.Color;

public abstract class ColorUtils {

    public static final int NONE = 0;

    static {
        new ThreadLocal<>();
    }

    /**
     * Expects XYZ on a 0–100 scale: each linear channel is divided by 100 after the matrix step.
     * Values up to 0.0031308 use the linear 12.92 segment and larger ones the 1/2.4 power curve.
     * For example, x = y = z = 0 gives linear 0 on every channel, hence black.
     */
    public static int xyzToColor(double x, double y, double z) {
        int red;
        int green;
        int blue;
        double linearGreen = (((-0.9689d) * x) + (1.8758d * y) + (0.0415d * z)) / 100.0d;
        double linearRed = ((((-1.5372d) * y) + (3.2406d * x)) + ((-0.4986d) * z)) / 100.0d;
        double linearBlue = ((((-0.204d) * y) + (0.0557d * x)) + (1.057d * z)) / 100.0d;
        double gammaRed = linearRed > 0.0031308d ? (Math.pow(linearRed, 0.4166666666666667d) * 1.055d) - 0.055d : linearRed * 12.92d;
        double gammaGreen = linearGreen > 0.0031308d ? (Math.pow(linearGreen, 0.4166666666666667d) * 1.055d) - 0.055d : linearGreen * 12.92d;
        double gammaBlue = linearBlue > 0.0031308d ? (Math.pow(linearBlue, 0.4166666666666667d) * 1.055d) - 0.055d : linearBlue * 12.92d;
        // Out-of-gamut results are clamped. For example, a gamma value of 1.02 rounds to 260 and
        // becomes 255, and a negative value becomes 0.
        int rawRed = (int) Math.round(gammaRed * 255.0d);
        if (rawRed < 0) {
            red = 0;
        } else {
            red = 255;
            if (rawRed <= 255) {
                red = rawRed;
            }
        }
        int rawGreen = (int) Math.round(gammaGreen * 255.0d);
        if (rawGreen < 0) {
            green = 0;
        } else {
            green = 255;
            if (rawGreen <= 255) {
                green = rawGreen;
            }
        }
        int rawBlue = (int) Math.round(gammaBlue * 255.0d);
        if (rawBlue < 0) {
            blue = 0;
        } else {
            blue = 255;
            if (rawBlue <= 255) {
                blue = rawBlue;
            }
        }
        return Color.rgb(red, green, blue);
    }

    public static int compositeColors(int foreground, int background) {
        int backgroundAlpha = Color.alpha(background);
        int foregroundAlpha = Color.alpha(foreground);
        // Combined alpha is 255 − (255−fa)(255−ba)/255. For example, fa = 128 and ba = 255 give
        // 255, since an opaque background stays opaque.
        int alpha = 255 - (255 - foregroundAlpha) * (255 - backgroundAlpha) / 255;
        return Color.argb(alpha, compositeComponent(Color.red(foreground), foregroundAlpha, Color.red(background), backgroundAlpha, alpha),
                compositeComponent(Color.green(foreground), foregroundAlpha, Color.green(background), backgroundAlpha, alpha),
                compositeComponent(Color.blue(foreground), foregroundAlpha, Color.blue(background), backgroundAlpha, alpha));
    }

    /**
     * Integer division truncates. Example: fg red 255 at alpha 128 over bg red 0 at alpha 255,
     * combined alpha 255, gives (127·0 + 255·255·128)/(255·255) = 128.
     */
    public static int compositeComponent(int foregroundComponent, int foregroundAlpha, int backgroundComponent, int backgroundAlpha, int alpha) {
        // A zero combined alpha would divide by zero, so it returns 0.
        if (alpha == 0) {
            return 0;
        }
        return ((255 - foregroundAlpha) * (backgroundComponent * backgroundAlpha) + foregroundComponent * 255 * foregroundAlpha) / (alpha * 255);
    }
}
