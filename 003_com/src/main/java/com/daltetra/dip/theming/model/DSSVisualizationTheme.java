/*
 * Holds one visualization theme: its identity, discrete color list, the available palettes per
 * palette type and the id selected for each, text formatting for general text, page, tile and
 * chart titles and legends, and page and tile layout settings. The class and both nested palette
 * holders carry @UIModel. Accessors store and return values as given, with no copying or
 * validation.
 */
package com.daltetra.dip.theming.model;

import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

@UIModel
public class DSSVisualizationTheme {
    /**
     * Id of the default built-in theme; the file-based DAO leaves this built-in out of its list.
     */
    public static final String DEFAULT_DSS_VISUALIZATION_THEME_ID = "__dku_dss_default_theme__";

    private String id;
    private String name;
    /**
     * The only field marked UI-nullable; none of the built-in themes sets it.
     */
    @UINullable
    private String description;

    /**
     * Discrete color list; built-in themes fill it from the same color set as their discrete
     * palette.
     */
    private String[] colors;

    /**
     * themePalettes holds the palette objects themselves, while palettes holds only the selected
     * id for each palette type.
     */
    private ThemePalettes themePalettes;
    private SelectedPalettes palettes;

    private ChartDef.TextFormattingOptions generalFormatting;
    private ChartDef.TextFormattingOptions pageTitleFormatting;
    private ChartDef.TextFormattingOptions tileTitleFormatting;
    private ChartDef.TextFormattingOptions chartTitleFormatting;
    private ChartDef.TextFormattingOptions legendFormatting;

    private String pageTitleAlignment;

    private String backgroundColor;

    /**
     * An int, so it reads 0 when unset; the default built-in theme sets 8.
     */
    private int tileSpacing;

    private TileFormatting tileFormatting;

    /**
     * Both flags are false unless set; the built-in themes set isBuiltIn to true and isCustomized
     * to false.
     */
    private boolean isCustomized;
    private boolean isBuiltIn;

    @UIModel
    public static class ThemePalettes {
        private ThemePalette discrete;
        private ThemePalette[] continuous;
        private ThemePalette diverging;

        public ThemePalettes(ThemePalette discrete, ThemePalette[] continuous, ThemePalette diverging) {
            this.discrete = discrete;
            this.continuous = continuous;
            this.diverging = diverging;
        }

        public ThemePalette getDiverging() {
            return diverging;
        }

        public ThemePalette[] getContinuous() {
            return continuous;
        }

        public ThemePalette getDiscrete() {
            return discrete;
        }
    }

    @UIModel
    public static class SelectedPalettes {
        /**
         * Each field keeps "default_theme" when its constructor argument is null; for example new
         * SelectedPalettes(null, "x", null) gives discrete "default_theme", continuous "x" and
         * diverging "default_theme".
         */
        private String discrete = "default_theme";
        private String continuous = "default_theme";
        private String diverging = "default_theme";

        public SelectedPalettes(@Nullable String discrete, @Nullable String continuous, @Nullable String diverging) {
            if (discrete != null) {
                this.discrete = discrete;
            }

            if (continuous != null) {
                this.continuous = continuous;
            }

            if (diverging != null) {
                this.diverging = diverging;
            }
        }

        public String getDiscrete() {
            return discrete;
        }

        public String getContinuous() {
            return continuous;
        }

        public String getDiverging() {
            return diverging;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    /**
     * The file-based DAO calls this after reading a theme, so a stored theme's id always matches
     * its file name.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String[] getColors() {
        return colors;
    }

    /**
     * Stores the caller's array itself, so later changes to that array show through this theme.
     */
    public void setColors(String[] colors) {
        this.colors = colors;
    }

    public ChartDef.TextFormattingOptions getGeneralFormatting() {
        return generalFormatting;
    }

    public void setGeneralFormatting(ChartDef.TextFormattingOptions formatting) {
        this.generalFormatting = formatting;
    }

    public ChartDef.TextFormattingOptions getPageTitleFormatting() {
        return pageTitleFormatting;
    }

    public void setPageTitleFormatting(ChartDef.TextFormattingOptions pageTitleFormatting) {
        this.pageTitleFormatting = pageTitleFormatting;
    }

    public ChartDef.TextFormattingOptions getTileTitleFormatting() {
        return tileTitleFormatting;
    }

    public void setTileTitleFormatting(ChartDef.TextFormattingOptions tileTitleFormatting) {
        this.tileTitleFormatting = tileTitleFormatting;
    }

    public ChartDef.TextFormattingOptions getLegendFormatting() {
        return legendFormatting;
    }

    public void setLegendFormatting(ChartDef.TextFormattingOptions legendFormatting) {
        this.legendFormatting = legendFormatting;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ThemePalettes getThemePalettes() {
        return themePalettes;
    }

    public void setThemePalettes(ThemePalettes themePalettes) {
        this.themePalettes = themePalettes;
    }

    public SelectedPalettes getPalettes() {
        return palettes;
    }

    public void setPalettes(SelectedPalettes palettes) {
        this.palettes = palettes;
    }

    public void setPageTitleAlignment(String alignment) {
        this.pageTitleAlignment = alignment;
    }

    public String getPageTitleAlignment() {
        return pageTitleAlignment;
    }

    public void setBackgroundColor(String color) {
        this.backgroundColor = color;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setTileSpacing(int tileSpacing) {
        this.tileSpacing = tileSpacing;
    }

    public int getTileSpacing() {
        return tileSpacing;
    }

    public void setTileFormatting(TileFormatting tileFormatting) {
        this.tileFormatting = tileFormatting;
    }

    public TileFormatting getTileFormatting() {
        return tileFormatting;
    }

    public ChartDef.TextFormattingOptions getChartTitleFormatting() {
        return chartTitleFormatting;
    }

    public void setChartTitleFormatting(ChartDef.TextFormattingOptions chartTitleFormatting) {
        this.chartTitleFormatting = chartTitleFormatting;
    }

    public boolean isCustomized() {
        return isCustomized;
    }

    public void setIsCustomized(boolean customized) {
        isCustomized = customized;
    }

    public boolean isBuiltIn() {
        return isBuiltIn;
    }

    public void setIsBuiltIn(boolean builtIn) {
        isBuiltIn = builtIn;
    }
}
