/*
 * Describes a chart color palette as a model and builds palettes from the fixed color table in
 * ThemeColors. createWithThemeColors reads one ThemeColorId from that table and shapes its colors
 * by palette type through getThemeColors and its three helpers. It adds a sample only for discrete
 * palettes and assembles the result with ThemePaletteBuilder. createRevThemePalette derives a
 * reversed copy of an existing palette through the same builder.
 */
package com.daltetra.dip.theming.model;

import com.daltetra.dip.pivot.frontend.color.Color;
import com.daltetra.dip.theming.model.ThemeColors.ThemeColorId;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

@UIModel
public class ThemePalette {
    public String id = "default_theme";
    public String name = "Theme default";
    public String category = "BUILT_IN";
    public String[] colors;
    @UINullable public String[] sample;
    @UINullable public Boolean isCustom = false;
    @UINullable public Boolean createPairs = false;

    public enum ThemePaletteType {
        DISCRETE,
        CONTINUOUS,
        DIVERGING,
    }

    /**
     * A null id, name or category keeps the field defaults above. isCustom and createPairs are
     * copied as given, so a null here replaces the default false with null.
     */
    public ThemePalette(@Nullable String id, @Nullable String name, @Nullable String category, String[] colors, String[] sample,
                        @Nullable Boolean isCustom, @Nullable Boolean createPairs) {
        if (id != null) {
            this.id = id;
        }
        if (name != null) {
            this.name = name;
        }
        if (category != null) {
            this.category = category;
        }
        this.colors = colors;
        this.sample = sample;
        this.isCustom = isCustom;
        this.createPairs = createPairs;
    }

    /**
     * Copies at most the first five colors into a new array: eight colors give five, and three
     * colors give all three.
     */
    public static String[] createSampleFrom(String[] themePaletteColors) {
        return Arrays.copyOf(themePaletteColors, Math.min(5, themePaletteColors.length));
    }

    /**
     * A null createPairs throws NullPointerException when it is unboxed for setCreatePairs.
     */
    public static ThemePalette createWithThemeColors(ThemePaletteType paletteType, String id, String name, String category, ThemeColorId themeColorId,
                                       ThemeColors themeColors, Boolean createPairs) {
        String[] themePaletteColors = getThemeColors(paletteType, themeColorId, themeColors);
        String[] sample = paletteType == ThemePaletteType.DISCRETE ? createSampleFrom(themePaletteColors) : null;
        return new ThemePaletteBuilder()
            .setId(id)
            .setName(name)
            .setCategory(category)
            .setColors(themePaletteColors)
            .setSample(sample)
            .setIsCustom(false)
            .setCreatePairs(createPairs)
            .build();
    }

    /**
     * A null palette type throws NullPointerException from the switch, and none of the three
     * current constants reaches the default branch.
     */
    public static String[] getThemeColors(ThemePaletteType themePaletteType, ThemeColorId themeColorId, ThemeColors themeColors) {
            return switch (themePaletteType) {
                case DISCRETE -> getThemeDiscretePaletteColors(themeColorId, themeColors);
                case CONTINUOUS -> getThemeContinuousPaletteColors(themeColorId, themeColors);
                case DIVERGING -> getThemeDivergingPaletteColors(themeColorId, themeColors);
                default -> throw new IllegalArgumentException("Unsupported palette type: " + themePaletteType);
            };
    }

    /**
     * Returns the array held by ThemeColors itself, so the palette's colors field and the table
     * share one array.
     */
    public static String[] getThemeDiscretePaletteColors(ThemeColorId themeColorId, ThemeColors themeColors) {
        return themeColors.getThemeColors(themeColorId);
    }

    /**
     * Builds a two-stop ramp from the first table color only. When its luminance is below 0.5, the
     * result is a brightened variant followed by the base color. Otherwise it is the base color
     * followed by a darkened variant, so the base sits at index 1 for dark colors and at index 0
     * for light ones.
     */
    public static String[] getThemeContinuousPaletteColors(ThemeColorId themeColorId, ThemeColors themeColors) {
        String[] colors = themeColors.getThemeColors(themeColorId);

        Color color = Color.fromHTML(colors[0]);
        double luminance = Color.getLuminance(color);
        return (luminance < 0.5) ?
            new String[]{ Color.brighten(new Color.BrightenParams(colors[0], 20f, 0.9f)), colors[0]} :
            new String[]{ colors[0], Color.darken(new Color.DarkenParams(colors[0], 20f, 0.1f))};
    }

    /**
     * Needs at least two table colors, and the result always has three entries, with table colors
     * 0 and 1 at the ends.
     */
    public static String[] getThemeDivergingPaletteColors(ThemeColorId themeColorId, ThemeColors themeColors) {
        String[] colors = themeColors.getThemeColors(themeColorId);

        // Center color will not react to theme change
        return new String[]{  colors[0], "#FFFFFF", colors[1]};
    }

    /**
     * The string fields start as null, so build lets the constructor apply its defaults. The
     * primitive booleans mean build never passes a null isCustom or createPairs.
     */
    public static class ThemePaletteBuilder {
        private @Nullable String id;
        private @Nullable String name;
        private @Nullable String category;
        private String[] colors;
        private String[] sample;
        private boolean isCustom = false;
        private boolean createPairs = false;

        public ThemePaletteBuilder setId(@Nullable String id) {
            this.id = id;
            return this;
        }

        public ThemePaletteBuilder setName(@Nullable String name) {
            this.name = name;
            return this;
        }
        public ThemePaletteBuilder setCategory(@Nullable String category) {
            this.category = category;
            return this;
        }
        public ThemePaletteBuilder setColors(String[] colors) {
            this.colors = colors;
            return this;
        }
        public ThemePaletteBuilder setSample(String[] sample) {
            this.sample = sample;
            return this;
        }
        public ThemePaletteBuilder setIsCustom(boolean isCustom) {
            this.isCustom = isCustom;
            return this;
        }

        public ThemePaletteBuilder setCreatePairs(boolean createPairs) {
            this.createPairs = createPairs;
            return this;
        }

        public ThemePalette build()  {
            return new ThemePalette(
                id,
                name,
                category,
                colors,
                sample,
                isCustom,
                createPairs
            );
        }
    }

    /**
     * Reverses a fresh list built from the stream, so this palette's colors keep their order:
     * colors a, b, c with id x give c, b, a with id x_rev. The sample is always taken from the
     * reversed colors whatever the palette type. createPairs stays at the builder's false, and a
     * null isCustom becomes false.
     */
    public ThemePalette createRevThemePalette() {
        String[] revThemePaletteColors = Arrays.stream(this.colors).collect(
            Collectors.collectingAndThen(Collectors.toList(), colorsList -> {
                Collections.reverse(colorsList);
                return colorsList.stream();
            })
        ).toArray(String[]::new);
        return new ThemePaletteBuilder()
            .setId(this.id + "_rev")
            .setName(this.name + " (rev)")
            .setCategory(this.category)
            .setColors(revThemePaletteColors)
            .setSample(createSampleFrom(revThemePaletteColors))
            .setIsCustom(Boolean.TRUE.equals(this.isCustom))
            .build();
    }

}
