package app.graphics.util;

import android.graphics.Color;

public final class ColorUtils {

    public static final ThreadLocal<double[]> scratch = new ThreadLocal<>();

    /**
     * Composites a foreground ARGB color over a background ARGB color using
     * the Porter-Duff source-over operator with integer arithmetic.
     *
     * @param foreground The top layer ARGB color (e.g., 0xAARRGGBB).
     * @param background The bottom layer ARGB color.
     * @return The blended ARGB color.
     */
    public static int blendOver(int foreground, int background) {
        int bgA = Color.alpha(background);
        int fgA = Color.alpha(foreground);

        // Combined alpha: outA = 255 - (255 - fgA) * (255 - bgA) / 255
        int outA = 255 - (255 - fgA) * (255 - bgA) / 255;

        int r = blendChannel(Color.red(foreground), fgA, Color.red(background), bgA, outA);
        int g = blendChannel(Color.green(foreground), fgA, Color.green(background), bgA, outA);
        int b = blendChannel(Color.blue(foreground), fgA, Color.blue(background), bgA, outA);

        return Color.argb(outA, r, g, b);
    }

    /**
     * Converts CIE XYZ tristimulus values to an sRGB color using D65 illuminant.
     *
     * @param x CIE X value (0-100 scale).
     * @param y CIE Y value (0-100 scale).
     * @param z CIE Z value (0-100 scale).
     * @return The clamped opaque RGB color (0xFFRRGGBB).
     */
    public static int xyzToRgb(double x, double y, double z) {
        // 标准XYZ转RGB转换矩阵，基于D65光源和2度观察者的sRGB颜色空间。
        // Standard XYZ to RGB conversion matrix based on D65 illuminant and 2-degree observer for the sRGB color space.
        double r = (3.2406 * x + -1.5372 * y + -0.4986 * z) / 100.0;
        double g = (-0.9689 * x + 1.8758 * y + 0.0415 * z) / 100.0;
        double b = (0.0557 * x + -0.204 * y + 1.057 * z) / 100.0;
        // Values at or below 0.0031308 take the linear 12.92 segment, so Math.pow never sees a
        // negative base.
        double ONE_DIV_2P4 = 0.4166666666666667; // sRGB Gamma -> 1/2.4

        // 应用Gamma校正。
        // Apply Gamma correction
        r = (r > 0.0031308) ? (Math.pow(r, ONE_DIV_2P4) * 1.055 - 0.055) : (12.92 * r);
        g = (g > 0.0031308) ? (Math.pow(g, ONE_DIV_2P4) * 1.055 - 0.055) : (12.92 * g);
        b = (b > 0.0031308) ? (Math.pow(b, ONE_DIV_2P4) * 1.055 - 0.055) : (12.92 * b);

        // 确保RGB值在0到255的范围内。
        // Ensure that RGB values range from 0 to 255
        int red = (int) Math.round(255.0 * r);
        // Out-of-gamut XYZ gives components below 0 or above 1, so each channel is clamped on its
        // own. D65 white (95.047, 100, 108.883) lands at about 255 in all three.
        if (red < 0) {
            red = 0;
        } else if (red > 255) {
            red = 255;
        }
        int green = (int) Math.round(255.0 * g);
        if (green < 0) {
            green = 0;
        } else if (green > 255) {
            green = 255;
        }
        int blue = (int) Math.round(255.0 * b);
        if (blue < 0) {
            blue = 0;
        } else if (blue > 255) {
            blue = 255;
        }
        return Color.rgb(red, green, blue);
    }

    public static int blendChannel(
            int foregroundChannel,
            int foregroundAlpha,
            int backgroundChannel,
            int backgroundAlpha,
            int outAlpha
    ) {
        // Both layers are fully transparent; returning 0 avoids dividing by zero.
        if (outAlpha == 0) {
            return 0;
        }
        int invFgA = 255 - foregroundAlpha;
        // The numerator stays under 2 * 255^3 (about 33 million), well inside int. An opaque
        // foreground (alpha 255) zeroes the background term and returns the foreground channel.
        return (foregroundChannel * 255 * foregroundAlpha
                + backgroundChannel * backgroundAlpha * invFgA)
                / (outAlpha * 255);
    }

    /**
     * Replaces the alpha component of an ARGB color.
     *
     * @param color The source color value.
     * @param alpha The new alpha (0 to 255).
     * @return The color with the given alpha.
     */
    public static int withAlpha(int color, int alpha) {
        // Out-of-range alpha is rejected, not clamped.
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Parsed as (color & 0xFFFFFF) | (alpha << 24): 0x80123456 with alpha 255 gives
        // 0xFF123456.
        return color & 0xFFFFFF | alpha << 24;
    }
}
