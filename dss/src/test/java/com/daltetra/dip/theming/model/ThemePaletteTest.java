/*
 * Checks that ThemePalette.createWithThemeColors, given a theme color id and a fresh ThemeColors,
 * fills a discrete palette's sample and a continuous palette's colors.
 */
package com.daltetra.dip.theming.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltetra.dip.theming.model.ThemeColors.ThemeColorId;
import com.daltetra.dip.theming.model.ThemePalette.ThemePaletteType;
import org.junit.jupiter.api.Test;

/** Palettes built from a theme color id. */
class ThemePaletteTest {
    @Test
    void buildsSampleAndGradientForThePastel2ColorId() {
        ThemeColors themeColors = new ThemeColors();
        // With the three nulls and false, the discrete palette's sample must be exactly these five
        // colors, in this order.
        ThemePalette discrete = ThemePalette.createWithThemeColors(ThemePaletteType.DISCRETE, null, null, null, ThemeColorId.dku_pastel2, themeColors, false);
        assertArrayEquals(new String[]{"#f06548", "#fdc766", "#7bc9a6", "#4ec5da", "#548ecb"}, discrete.sample);
        ThemePalette continuous = ThemePalette.createWithThemeColors(ThemePaletteType.CONTINUOUS, null, null, null, ThemeColorId.dku_pastel2, themeColors, false);
        // Only the length is checked: the continuous palette built from the same id holds two
        // colors.
        assertEquals(2, continuous.colors.length);
    }
}
