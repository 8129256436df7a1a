/*
 * Builds the four built-in visualization themes once, in the constructor, and keeps them in a map
 * keyed by theme id. The default theme takes its colors and palettes from the default_theme color
 * set and fixed fonts, sizes and colors for text, tiles and page. The Deuteranopia, Tritanopia and
 * Pastel themes each take their own color set but copy every other setting from the default. get()
 * and has() look up one id, and getAll() exposes the whole map read-only.
 */
package com.daltetra.dip.theming.model;

import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.pivot.frontend.model.ChartDef;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class DSSBuiltinThemesRegistry {
    /**
     * Filled only in the constructor, so get() returns null for any id outside the four built-in
     * ids.
     */
    private final Map<String, DSSVisualizationTheme> registry = new HashMap<>();
    private final ThemeColors themePaletteColors;

    public DSSBuiltinThemesRegistry(ThemeColors themePaletteColors) {
        this.themePaletteColors = themePaletteColors;
        // The default is built first because every derived theme copies its formatting and flags.
        var defaultTheme = createDefaultVisualizationTheme();
        var deuteranopia = deriveTheme(
                defaultTheme,
                "__dku_deuteranopia1__",
                "Deuteranopia",
                ThemeColors.ThemeColorId.dku_deuteranopia1
        );
        var tritanopia = deriveTheme(
                defaultTheme,
                "__dku_tritanopia1__",
                "Tritanopia",
                ThemeColors.ThemeColorId.dku_tritanopia1
        );
        var pastel1 = deriveTheme(
                defaultTheme,
                "__dku_pastel1__",
                "Pastel",
                ThemeColors.ThemeColorId.dku_pastel1
        );
        // Keyed by each theme's own id; a repeated id would silently replace the earlier entry.
        registry.put(defaultTheme.getId(), defaultTheme);
        registry.put(deuteranopia.getId(), deuteranopia);
        registry.put(tritanopia.getId(), tritanopia);
        registry.put(pastel1.getId(), pastel1);
    }

    public DSSVisualizationTheme get(String key) {
        return registry.get(key);
    }

    public boolean has(String key) {
        return registry.containsKey(key);
    }

    /**
     * A read-only view, not a copy: callers cannot modify it, but it is backed by the registry
     * map.
     */
    public Map<String, DSSVisualizationTheme> getAll() {
        return Collections.unmodifiableMap(registry);
    }

    private DSSVisualizationTheme createDefaultVisualizationTheme() {
        var defaultTheme = new DSSVisualizationTheme();
        defaultTheme.setId(DSSVisualizationTheme.DEFAULT_DSS_VISUALIZATION_THEME_ID);
        defaultTheme.setName("Default");
        // requireNonNull makes bean construction fail if the color source returns null for the
        // default color set.
        String[] discreteThemePaletteColors = Objects.requireNonNull(themePaletteColors.getThemeColors(ThemeColors.ThemeColorId.default_theme));
        defaultTheme.setColors(discreteThemePaletteColors);

        // The default palettes pass the color-set name as the second argument, whereas derived
        // themes pass null there.
        ThemePalette discreteThemePalette = ThemePalette.createWithThemeColors(ThemePalette.ThemePaletteType.DISCRETE, ThemeColors.ThemeColorId.default_theme.toString(), null, null, ThemeColors.ThemeColorId.default_theme, themePaletteColors, false);
        ThemePalette continuousThemePalette = ThemePalette.createWithThemeColors(ThemePalette.ThemePaletteType.CONTINUOUS, ThemeColors.ThemeColorId.default_theme.toString(), null, null, ThemeColors.ThemeColorId.default_theme, themePaletteColors, false);
        ThemePalette divergingThemePalette = ThemePalette.createWithThemeColors(ThemePalette.ThemePaletteType.DIVERGING, ThemeColors.ThemeColorId.default_theme.toString(), null, null, ThemeColors.ThemeColorId.default_theme, themePaletteColors, false);

        // The continuous slot holds two palettes: the palette itself and its reversed form from
        // createRevThemePalette.
        defaultTheme.setThemePalettes(new DSSVisualizationTheme.ThemePalettes(discreteThemePalette,
                new ThemePalette[]{continuousThemePalette, continuousThemePalette.createRevThemePalette()},
                divergingThemePalette));
        // Stores the ids of the palettes just created; any null id falls back to "default_theme"
        // inside SelectedPalettes.
        defaultTheme.setPalettes(new DSSVisualizationTheme.SelectedPalettes(discreteThemePalette.id, continuousThemePalette.id, divergingThemePalette.id));


        // General text and legends use 11 px #333333, chart titles 15 px #333333, tile titles 13
        // px #000000 and page titles 28 px #444444; only the general options set a font family.
        ChartDef.TextFormattingOptions generalFormatting = new ChartDef.TextFormattingOptions();
        generalFormatting.setFontSize(11);
        generalFormatting.setFontColor("#333333");
        generalFormatting.setHasBackground(false);
        generalFormatting.setFontFamily("SourceSansPro");
        defaultTheme.setGeneralFormatting(generalFormatting);

        ChartDef.TextFormattingOptions pageTitleFormatting = new ChartDef.TextFormattingOptions();
        pageTitleFormatting.setFontSize(28);
        pageTitleFormatting.setFontColor("#444444");
        pageTitleFormatting.setHasBackground(false);
        defaultTheme.setPageTitleFormatting(pageTitleFormatting);

        ChartDef.TextFormattingOptions tileTitleFormatting = new ChartDef.TextFormattingOptions();
        tileTitleFormatting.setFontSize(13);
        tileTitleFormatting.setFontColor("#000000");
        tileTitleFormatting.setHasBackground(false);
        defaultTheme.setTileTitleFormatting(tileTitleFormatting);

        ChartDef.TextFormattingOptions chartTitleFormatting = new ChartDef.TextFormattingOptions();
        chartTitleFormatting.setFontSize(15);
        chartTitleFormatting.setFontColor("#333333");
        chartTitleFormatting.setHasBackground(false);
        defaultTheme.setChartTitleFormatting(chartTitleFormatting);

        ChartDef.TextFormattingOptions legendFormatting = new ChartDef.TextFormattingOptions();
        legendFormatting.setFontSize(11);
        legendFormatting.setFontColor("#333333");
        legendFormatting.setHasBackground(false);
        defaultTheme.setLegendFormatting(legendFormatting);

        TileFormatting tileFormatting = new TileFormatting();
        tileFormatting.setBackgroundOpacity(1f);
        tileFormatting.setBorderOptions(Tile.BorderOptions.DEFAULT);
        defaultTheme.setTileFormatting(tileFormatting);

        // Page-level defaults: centered titles, a white background and 8 as the tile spacing.
        defaultTheme.setPageTitleAlignment("CENTER");
        defaultTheme.setBackgroundColor("#FFFFFF");
        defaultTheme.setTileSpacing(8);
        // Derived themes copy these two flags, so all four built-ins end up built-in and not
        // customized.
        defaultTheme.setIsCustomized(false);
        defaultTheme.setIsBuiltIn(true);
        return defaultTheme;
    }

    /**
     * Creates a built-in theme with its own id, name, color list and palettes from the given color
     * set, copying every other setting from the base.
     */
    private DSSVisualizationTheme deriveTheme(
            DSSVisualizationTheme baseTheme,
            String id,
            String name,
            ThemeColors.ThemeColorId themeColorId
    ) {
        var theme = new DSSVisualizationTheme();
        theme.setId(id);
        theme.setName(name);
        String[] discreteThemePaletteColors = Objects.requireNonNull(themePaletteColors.getThemeColors(themeColorId));
        theme.setColors(discreteThemePaletteColors);

        var discreteThemePalette = ThemePalette.createWithThemeColors(
                ThemePalette.ThemePaletteType.DISCRETE,
                null,
                null,
                null,
                themeColorId,
                themePaletteColors,
                false
        );
        var continuousThemePalette = ThemePalette.createWithThemeColors(
                ThemePalette.ThemePaletteType.CONTINUOUS,
                null,
                null,
                null,
                themeColorId,
                themePaletteColors,
                false
        );
        var divergingThemePalette = ThemePalette.createWithThemeColors(
                ThemePalette.ThemePaletteType.DIVERGING,
                null,
                null,
                null,
                themeColorId,
                themePaletteColors,
                false
        );

        theme.setThemePalettes(new DSSVisualizationTheme.ThemePalettes(
                discreteThemePalette,
                new ThemePalette[]{
                        continuousThemePalette,
                        continuousThemePalette.createRevThemePalette()
                },
                divergingThemePalette
        ));
        theme.setPalettes(new DSSVisualizationTheme.SelectedPalettes(
                discreteThemePalette.id,
                continuousThemePalette.id,
                divergingThemePalette.id
        ));
        // The formatting objects are assigned by reference, not copied, so each derived theme
        // shares them with the default theme; changing one of them on any built-in theme changes
        // it on all four.
        theme.setGeneralFormatting(baseTheme.getGeneralFormatting());
        theme.setPageTitleFormatting(baseTheme.getPageTitleFormatting());
        theme.setTileTitleFormatting(baseTheme.getTileTitleFormatting());
        theme.setChartTitleFormatting(baseTheme.getChartTitleFormatting());
        theme.setLegendFormatting(baseTheme.getLegendFormatting());
        theme.setTileFormatting(baseTheme.getTileFormatting());
        theme.setPageTitleAlignment(baseTheme.getPageTitleAlignment());
        theme.setBackgroundColor(baseTheme.getBackgroundColor());
        theme.setTileSpacing(baseTheme.getTileSpacing());
        theme.setIsCustomized(baseTheme.isCustomized());
        theme.setIsBuiltIn(baseTheme.isBuiltIn());
        return theme;
    }
}
