/*
 * Applies visualization themes to dashboards, their pages, tiles and charts, and resolves which
 * theme to use. The instance default comes from general settings and falls back to the built-in
 * default theme. A dashboard's own theme is returned only when it is set and not customized.
 * `applyThemeToDashboard` sets the tile spacing, then walks every page and its tiles, descending
 * into group tiles. Chart palettes are replaced only while they are still `"default"`. With a null
 * theme, dashboards and pages fall back to the built-in theme, while tiles and charts are left
 * untouched.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.tiles.GroupTile;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.theming.dao.DSSVisualizationThemeDAO;
import com.daltetra.dip.theming.model.DSSBuiltinThemesRegistry;
import com.daltetra.dip.theming.model.DSSVisualizationTheme;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildDashboardUtils {
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private DSSVisualizationThemeDAO themeDAO;
    @Autowired private DSSBuiltinThemesRegistry builtinThemesRegistry;

    public DSSVisualizationTheme getInstanceDefaultTheme() throws IOException {
        // A blank setting selects the built-in theme id. The theme DAO is still asked first, and
        // the registry is used only when the DAO returns null for that id.
        String themeId = StringUtils.defaultIfBlank(generalSettingsDAO.read().selectedDSSVisualizationThemeId, "__dku_dss_default_theme__");
        DSSVisualizationTheme theme = themeDAO.getOrNull(themeId);
        return theme == null ? builtinThemesRegistry.get("__dku_dss_default_theme__") : theme;
    }

    public @Nullable DSSVisualizationTheme getTheme(Dashboard d) throws IOException {
        // Returns null for a missing theme, a blank id or a customized theme, and also when the
        // DAO does not know the id. It does not substitute the instance default.
        if (d.theme == null || StringUtils.isBlank(d.theme.getId()) || d.theme.isCustomized()) {
            return null;
        }
        String themeId = d.theme.getId();
        DSSVisualizationTheme theme = themeDAO.getOrNull(themeId);
        return theme;
    }

    /**
     * A null theme leaves the dashboard's current theme in place.
     */
    public void updateDashboardTheme(Dashboard dashboard, DSSVisualizationTheme theme) {
        if (theme != null) {
            dashboard.theme = theme;
        }
    }

    public void applyThemePaletteToChart(ChartDef chart, @Nullable DSSVisualizationTheme theme) {
        if(theme == null || theme.getPalettes() == null) {
            return;
        }

        DSSVisualizationTheme.SelectedPalettes palettes = theme.getPalettes();
        // Map layers are handled one by one, and each layer's palette kind comes from its own
        // `uaColor`.
        if (chart.type == ChartType.geom_map) {
            for (ChartDef.GeometryLayer layer: chart.geoLayers) {
                layer.colorOptions.colorPalette = getPalette(isContinuousColor(layer.uaColor), palettes, layer.colorOptions);
            }

        } else {
            // Scatter charts with multiple pairs keep their color options under the pair options,
            // so those are the options updated.
            ChartDef.SimpleColorOptions colorOptions = (chart.type == ChartType.scatter_multiple_pairs) ? chart.scatterMPOptions.pairColorOptions: chart.colorOptions;
            // For example, a scatter chart whose first color column is numerical and not treated
            // as alphanumeric gets a continuous palette. A treemap gets one only when it has a
            // color measure, and the listed pivot and map types always get one.
            boolean usesColorScale = switch(chart.type) {
                case pivot_table, grouped_xy, binned_xy, density_2d, grid_map, density_heat_map, admin_map -> true;
                case scatter, scatter_map -> isContinuousColor(chart.uaColor);
                case treemap -> !chart.colorMeasure.isEmpty();
                default -> false;
            };
            colorOptions.colorPalette = getPalette(usesColorScale, palettes, (ChartDef.ColorOptions) colorOptions);
        }
    }

    private static String getPalette(boolean isContinuous, DSSVisualizationTheme.SelectedPalettes palettes, ChartDef.ColorOptions colorOptions) {
        // Any palette other than the literal `"default"` is kept as is. For example, `"default"`
        // with a continuous color scale and a `DIVERGING` palette type resolves to
        // `palettes.getDiverging()`.
        if (!"default".equals(colorOptions.colorPalette)) {
            return colorOptions.colorPalette;
        }
        if(isContinuous) {
            return (colorOptions.paletteType == ChartDef.ColorOptions.PaletteType.DIVERGING)?
                    palettes.getDiverging():
                    palettes.getContinuous();
        }
        return palettes.getDiscrete();
    }

    private  static boolean isContinuousColor(List<ChartDef.Unaggregated> colors) {
        if(colors.isEmpty()) {
            return false;
        }
        // Only the first color column counts. It is continuous if it is numerical and not treated
        // as alphanumeric, or if it is a date in `RANGE` mode; an empty list counts as discrete.
        ChartDef.Unaggregated color = colors.get(0);
        return color.type == AxisDef.Type.NUMERICAL && ! color.treatAsAlphanum
                || color.type == AxisDef.Type.DATE && Unaggregated.DateMode.RANGE.name().equals(color.dateMode);
    }

    public void applyThemeToTile(Tile tile, @Nullable DSSVisualizationTheme theme) {
        if (theme == null) {
            return;
        }
        // The background opacity is copied as is. Border options are deep-copied so that the tile
        // does not share the theme's object.
        if(theme.getTileFormatting() != null) {
            tile.backgroundOpacity = theme.getTileFormatting().getBackgroundOpacity();
            if(theme.getTileFormatting().getBorderOptions() != null) {
                tile.borderOptions = JSON.deepCopy(theme.getTileFormatting().getBorderOptions());
            }
        }
        if(theme.getTileTitleFormatting() != null) {
            // The font size is always taken from the title formatting when that is present, but
            // the font color only when the theme sets one.
            tile.titleOptions.fontSize = theme.getTileTitleFormatting().fontSize;
            if(theme.getTileTitleFormatting().fontColor != null) {
                tile.titleOptions.fontColor = theme.getTileTitleFormatting().fontColor;
            }
        }
    }

    public void applyThemeToDashboard(Dashboard dashboard, @Nullable DSSVisualizationTheme theme) {
        if(theme == null) {
            // A null theme is replaced by the built-in default, so the page loop always has a
            // theme.
            theme = builtinThemesRegistry.getAll().get("__dku_dss_default_theme__");
        }
        dashboard.tileSpacing = theme.getTileSpacing();
        if(dashboard.pages == null) {
            return;
        }
        for (DashboardPage page: dashboard.pages) {
            applyThemeToPage(page, theme);
        }
    }

    public void applyThemeToPage(DashboardPage page, @Nullable DSSVisualizationTheme theme) {
        if(theme == null) {
            theme = builtinThemesRegistry.getAll().get("__dku_dss_default_theme__");
        }
        page.backgroundColor = theme.getBackgroundColor();
        // `valueOf` throws `IllegalArgumentException` when the theme's alignment string matches no
        // `TitleAlign` constant.
        page.titleAlign = DashboardPage.TitleAlign.valueOf(theme.getPageTitleAlignment());
        page.titleFontSize = theme.getPageTitleFormatting().fontSize;
        page.titleFontColor = theme.getPageTitleFormatting().fontColor;
        // A page without a grid passes null, which `applyThemeToTiles` treats as no tiles.
        applyThemeToTiles(page.grid == null ? null: page.grid.tiles, theme);
    }

    private void applyThemeToTiles(@Nullable List<Tile> tiles, DSSVisualizationTheme theme) {
        if (tiles == null) {
            return;
        }
        for (Tile tile: tiles) {
            applyThemeToTile(tile, theme);
            // A group tile is themed itself first, and then its nested tiles are themed
            // recursively, to any depth.
            if (tile instanceof GroupTile g) {
                applyThemeToTiles(g.grid.tiles, theme);
            }
        }
    }
}
