package com.daltetra.dip.pivot.frontend.color;

import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Channels are doubles in 0-255 and alpha is in 0-1. The fromRGB and fromRGBA factories clamp
 * their inputs. The private constructors do not.
 */
public class Color {

    public final double r;
    public final double g;
    public final double b;
    public final double a;

    public static final String darkHexColor = "#333333";
    public static final String lightHexColor = "#FFFFFF";
    /**
     * Static fields initialize in textual order: the hex strings must come first. rgbColorPattern
     * is still null here, so these defaults must stay in "#" form.
     */
    public static final Color darkColor = Color.fromHTML(darkHexColor);
    public static final Color lightColor = Color.fromHTML(lightHexColor);
    /**
     * Luminance of #333333 (about 0.033) and of white (1.0), used for contrast ratios.
     */
    public static final double darkColorLuminance = Color.getLuminance(darkColor);
    public static final double lightColorLuminance = Color.getLuminance(lightColor);

    private Color(double r, double g, double b, double a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    private Color(double r, double g, double b) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = 1;
    }

    public static Color mix(Color colorA, Color colorB, double ratioA) {
        // ratioA is clamped to [0, 1]: 1 gives colorA and 0 gives colorB. Alpha is dropped, so the
        // result is opaque.
        ratioA = Math.min(Math.max(0, ratioA), 1);
        double ratioB = 1 - ratioA;

        return fromRGB(colorA.r * ratioA + colorB.r * ratioB,
                       colorA.g * ratioA + colorB.g * ratioB,
                       colorA.b * ratioA + colorB.b * ratioB);
    }

    public static Color fromRGB(double r, double g, double b) {
        r = Math.min(Math.max(0, r), 255);
        g = Math.min(Math.max(0, g), 255);
        b = Math.min(Math.max(0, b), 255);
        return new Color(r, g, b, 1);
    }

    public static Color fromRGBA(double r, double g, double b, double a) {
        r = Math.min(Math.max(0, r), 255);
        g = Math.min(Math.max(0, g), 255);
        b = Math.min(Math.max(0, b), 255);
        a = Math.min(Math.max(0, a), 1);
        return new Color(r, g, b, a);
    }

    /**
     * No spaces are allowed. Values up to 999 match and fromRGB clamps them to 255.
     */
    private static Pattern rgbColorPattern = Pattern.compile("rgb\\(([0-9]{1,3}),([0-9]{1,3}),([0-9]{1,3})\\)");

    /**
     * Create a {@code Color} object from given HTML color string.
     * @param hex HTML color string.
     * @return A {@code Color} object.
     */
    public static Color fromHTML(String hex) {
        // Missing channels become 0, and characters past the seventh are ignored. Example: "#abc"
        // gives (171, 0, 0), and "#RRGGBBAA" loses its alpha.
        if (hex.startsWith("#")) {
            int r = hex.length() > 2 ? Integer.valueOf(hex.substring(1, 3), 16) : 0;
            int g = hex.length() > 4 ? Integer.valueOf(hex.substring(3, 5), 16) : 0;
            int b = hex.length() > 6 ? Integer.valueOf(hex.substring(5, 7), 16) : 0;
            return fromRGB(r, g, b);
        } else if (hex.startsWith("rgb(")) {
            Matcher matcher = rgbColorPattern.matcher(hex);
            // find() accepts trailing text. "rgba(" does not start with "rgb(", so rgba strings
            // throw.
            if (matcher.find()) {
                return fromRGB(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
            }
        }

        throw new RuntimeException("Invalid color: " + hex);
    }

    public static Color fromString(String color) {
        // Only 7-character hex is read here. "#FFF" falls to the parenthesis branch and throws.
        if (color.startsWith("#") && color.length() == 7) {
            int r = Integer.parseInt(color.substring(1, 3), 16);
            int g = Integer.parseInt(color.substring(3, 5), 16);
            int b = Integer.parseInt(color.substring(5, 7), 16);
            return fromRGB(r, g, b);
        } else {
            int indexBeg = color.indexOf("(");
            int indexEnd = color.lastIndexOf(")");

            if (indexBeg != -1 && indexEnd != -1) {
                // The function name is not checked, so rgb(...) and rgba(...) both parse.
                // parseDouble trims spaces around each part. A fourth part is alpha, and further
                // parts are ignored.
                String[] colorParts = color.substring(indexBeg + 1, indexEnd).split(",");
                if (colorParts.length >= 3) {
                    double r = Double.parseDouble(colorParts[0]);
                    double g = Double.parseDouble(colorParts[1]);
                    double b = Double.parseDouble(colorParts[2]);
                    double a = 1d;

                    if (colorParts.length > 3) {
                        a = Double.parseDouble(colorParts[3]);
                    }

                    return fromRGBA(r, g, b, a);
                }
            }
        }
        throw new RuntimeException("Invalid color: " + color);
    }

    /**
     * @param color CSS color string (hex string or rgb(x,x,x))
     * @return Hex dark or light color
     */
    public static String getFontContrastColor(String color) {
        if (color == null) {
            return lightHexColor;
        }
        Color colorRgba = Color.fromString(color);
        double colorRgbaLuminance = getLuminance(colorRgba) + 0.05; // Colors with a luminance super close to 0 can lead to problems (when colorRgbaLuminance tends to 0, the contrast ratio tends to Infinity)
        // Contrast ratio is (lighter + 0.05) / (darker + 0.05). Example: a white background gives
        // 1.0 for white text and about 12.6 for #333333, so dark wins. Ties pick light.
        double lightContrastRatio = (Color.lightColorLuminance + 0.05) / colorRgbaLuminance;
        double darkContrastRatio = colorRgbaLuminance / (Color.darkColorLuminance + 0.05);

        return (lightContrastRatio < darkContrastRatio)
                ? Color.darkHexColor
                : Color.lightHexColor;
    }

    /**
     * Social ponderation luminance : 0.2126 R + 0.7152 G + 0.0722 B
     * @param colorRgba The color rgba implemented with a Color object
     * @return The luminance of the color
     */
    public static double getLuminance(Color colorRgba) {
        // Simplified sRGB algorithm
        DoubleUnaryOperator sRGB = c -> {
            double XsRGB = c / 255;
            if (XsRGB <= 0.03928)
                return XsRGB / 12.92;
            return Math.pow(((XsRGB + 0.055) / 1.055), 2.4);
        };

        // Used to remove the alpha of the color and treat it like if it were white
        // In fact, formula for alpha is "a * originalColor + (1 - a) * transparentColor"
        // And here, we assume that transparentColor = white and remove a * white on each side.
        DoubleBinaryOperator blendWithWhite = (channel, alpha) -> (1 - alpha) * 255 + (alpha * channel);

        double r = blendWithWhite.applyAsDouble(colorRgba.r, colorRgba.a);
        double g = blendWithWhite.applyAsDouble(colorRgba.g, colorRgba.a);
        double b = blendWithWhite.applyAsDouble(colorRgba.b, colorRgba.a);

        double luminance = 0.2126 * sRGB.applyAsDouble(r)
                + 0.7152 * sRGB.applyAsDouble(g)
                + 0.0722 * sRGB.applyAsDouble(b);
        // Rounded to three decimals, e.g. 0.03312 becomes 0.033.
        return Math.round(luminance * 1000.0) / 1000.0;
    }

    /**
     * @param color1 - RGB hex color or rgba string
     * @param color2 - RGB hex color or rgba string
     * @param t - Interpolation value between 0 & 1
     * @return Interpolated rgba or RGB string
     */
    public static String getLerpRGB(String color1, String color2, double t) {
        Color colorRgba1 = Color.fromString(color1);
        Color colorRgba2 = Color.fromString(color2);

        t = Math.min(Math.max(0, t), 1);

        int r = (int) Math.round(colorRgba1.r + (colorRgba2.r - colorRgba1.r) * t);
        int g = (int) Math.round(colorRgba1.g + (colorRgba2.g - colorRgba1.g) * t);
        int b = (int) Math.round(colorRgba1.b + (colorRgba2.b - colorRgba1.b) * t);
        double a = colorRgba1.a + (colorRgba2.a - colorRgba1.a) * t;

        // Alpha below 1 gives an rgba string with two decimals. Otherwise the result is hex and
        // alpha is dropped.
        if (a < 1) {
            return String.format("rgba(%d,%d,%d,%.2f)", r, g, b, a);
        }

        return String.format("#%02X%02X%02X", r, g, b);
    }

    public byte[] asByteArray() {
        // Fractions are truncated. Channels above 127 become negative bytes with the same bit
        // pattern, e.g. 200 becomes -56.
        return new byte[]{(byte) this.r, (byte) this.g, (byte) this.b};
    }

    public String toHtml() {
        // Channels are truncated, not rounded, and alpha is dropped.
        return String.format("#%02X%02X%02X", (int) this.r, (int) this.g, (int) this.b);

    }

    /**
     * Returns hue in degrees in [0, 360), saturation as a percentage and lightness as a 0-1
     * fraction. brighten and darken pass these straight to hslToRGB.
     */
    public static double[] rgbToHsl(Color color) {
        double h, s;
        double rNorm = color.r / 255;
        double gNorm = color.g / 255;
        double bNorm = color.b / 255;

        double max = Math.max(rNorm, Math.max(gNorm, bNorm));
        double min = Math.min(rNorm, Math.min(gNorm, bNorm));
        double delta = max - min;

        double l = (max + min) / 2;

        if (delta == 0) {
            h = 0;
            s = 0;
        } else {
            if (max == rNorm) {
                // Adding 6 before the modulo keeps hue non-negative. Example: magenta (1, 0, 1)
                // gives 60 * 5 = 300.
                h = (60 * (((gNorm - bNorm) / delta) + 6)) % 360;
            } else if (max == gNorm) {
                h = (60 * (((bNorm - rNorm) / delta) + 2));
            } else {
                h = (60 * (((rNorm - gNorm) / delta) + 4));
            }

            if (l <= 0.5) {
                s = delta / (max + min);
            } else {
                s = delta / (2 - max - min);
            }
        }

        return new double[] {
            h,
            s * 100,
            l,
        };
    }

    /**
     * s is divided by 100, but l is used as given, so it must already be a 0-1 fraction for p and
     * q to stay in range. Channels are clamped to 0-255 and alpha is 1.
     */
    public static Color hslToRGB(double h, double s, double l) {
        if (s < 0 || s > 100) {
            String message = "Color parameter outside of expected range - Saturation";
            throw new IllegalArgumentException(message);
        }
        if (l < 0 || l > 100) {
            String message = "Color parameter outside of expected range - Luminance";
            throw new IllegalArgumentException(message);
        }
        // Normalize hue/sat/lum values
        h /= 360;
        s /= 100;

        double q;
        if (l < 0.5) {
            q = l * (1 + s);
        } else {
            q = (l + s - (l * s));
        }

        double p = (2 * l) - q;

        // The ±1/3 hue offsets select the red and blue components. hueToRGB wraps them back into
        // [0, 1].
        double r = Math.max(0, Color.hueToRGB(p, q, h + (1.0 / 3)));
        double g = Math.max(0, Color.hueToRGB(p, q, h));
        double b = Math.max(0, Color.hueToRGB(p, q, h - (1.0 / 3)));

        r = Math.min(r, 1) * 255;
        g = Math.min(g, 1) * 255;
        b = Math.min(b, 1) * 255;

        return new Color(r, g, b);
    }

    /**
     * Piecewise ramp: rising over the first sixth, q until one half, falling until two thirds,
     * then p. It wraps once only, so h must lie in [-1, 2].
     */
    private static double hueToRGB(double p, double q, double h) {
        if (h < 0) h += 1;
        if (h > 1) h -= 1;
        if (6 * h < 1) {
            return p + ((q - p) * 6 * h);
        }
        if (2 * h < 1) {
            return q;
        }
        if (3 * h < 2) {
            return p + ((q - p) * 6 * ((2 / 3.0f) - h));
        }
        return p;
    }

    /*
        BRIGHTEN AND DARKEN A COLOR
        Points of attention : The luminance is top-bounded to 1
        (for both a bright and a dark color, but more often for the bright ones).
        If both cases occur, we can see that the color can be less bright than expected.
    */

    public static class BrightenParams {
        public final String color; // Hex color
        final float k; // Brightness factor
        final float maxLuminance; // Maximum luminance a color can have

        /**
         * 1 is the top of the 0-1 lightness scale, so by default nothing is capped below white.
         */
        final static float defaultMaxLuminance = 1;
        final static float defaultK = 1.3f;

        public BrightenParams(String color, float k, float maxLuminance) {
            this.color = color;
            this.k = k;
            this.maxLuminance = maxLuminance;
        }

        public BrightenParams(String colors, float k) {
            this(colors, k, defaultMaxLuminance);
        }

        public BrightenParams(String colors) {
            this(colors, defaultK, defaultMaxLuminance);
        }
    }

    public static class DarkenParams {
        public final String color; // Hex color
        final float k; // Brightness factor
        final float minLuminance;

        /**
         * By default, darkening never goes below 0.15 lightness.
         */
        final static float defaultMinLuminance = 0.15f;
        final static float defaultK = 1.3f;

        public DarkenParams(String color, float k, float minLuminance) {
            this.color = color;
            this.k = k;
            this.minLuminance = minLuminance;
        }

        public DarkenParams(String colors, float k) {
            this(colors, k, defaultMinLuminance);
        }

        public DarkenParams(String colors) {
            this(colors, defaultK, defaultMinLuminance);
        }
    }

    public static String brighten(BrightenParams params) {
        Color color = fromHTML(params.color);
        double[] hsl = rgbToHsl(color);

        // With a luminance of 0, multiplying a number by the k constant has no effect.
        hsl[2] = (hsl[2] == 0 ? 0.15f : hsl[2]) * params.k;
        // Example: lightness 0.8 with k = 1.3 gives 1.04, capped to 1 (white).
        hsl[2] = Math.min(hsl[2], params.maxLuminance);

        Color brightenedColor = hslToRGB(hsl[0], hsl[1], hsl[2]);
        // Channels are truncated, not rounded.
        return String.format("#%02X%02X%02X", (int) brightenedColor.r, (int) brightenedColor.g, (int) brightenedColor.b);
    }

    public static String darken(DarkenParams params) {
        Color color = fromHTML(params.color);
        double[] hsl = rgbToHsl(color);

        // Reduces the luminance by a fraction (k - 1) of itself, bounded below by minLuminance
        hsl[2] = hsl[2] - (hsl[2] * (params.k - 1));
        // With the default k = 1.3, lightness becomes 0.7 times itself. Example: 0.2 gives 0.14,
        // raised to 0.15. A color already darker than the floor is lightened up to it.
        hsl[2] = Math.max(hsl[2], params.minLuminance);

        Color darkenedColor = hslToRGB(hsl[0], hsl[1], hsl[2]);
        return String.format("#%02X%02X%02X", (int) darkenedColor.r, (int) darkenedColor.g, (int) darkenedColor.b);
    }
}
