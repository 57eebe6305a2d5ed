package com.talvovex.alpha.helpers;

/**
 * Colour tests for the accent colour that NotificationHelper extracts. The arithmetic lives in
 * ThemeUtils: isDarkColor is true for a darkness of at least 0.5, and darken scales the RGB
 * channels, lightening for a factor above 1.
 */
public class ColorHelper {

    public static boolean isDark(int color) {
        return ThemeUtils.isDarkColor(color);
    }

    public static int adjustBrightness(int color, float factor) {
        return ThemeUtils.darken(color, factor);
    }
}
