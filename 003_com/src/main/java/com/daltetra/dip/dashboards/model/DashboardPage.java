/*
 * Models one dashboard page: its tile grid, title styling, background and filter panel settings.
 * getFlattenedTileList walks the grid and the grids of nested group tiles to list every tile on
 * the page, and Dashboard uses that list to count tiles.
 */
package com.daltetra.dip.dashboards.model;

import com.daltetra.dip.dashboards.model.tiles.GroupTile;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class DashboardPage {
    public String id;
    @JSON.FileTransient
    @Nullable public String cid;
    public TilesGrid grid = new TilesGrid();
    @Nullable
    public String title;
    @JSON.FileTransient
    @Nullable
    public String displayedTitle;
    public enum TitleAlign {
        LEFT,
        CENTER,
        RIGHT,
    }
    public boolean show = true;
    public boolean showTitle = false;
    public TitleAlign titleAlign = TitleAlign.CENTER;
    public String titleFontColor = "#444444";
    public int titleFontSize = 28;
    public boolean enableCrossFilters = true;
    public String backgroundColor = "#ffffff";
    public boolean showFilterPanel = true;
    public @Nullable List<ChartFilter> filters;
    public DashboardPageFiltersParams filtersParams = new DashboardPageFiltersParams();

    /**
     * This is an inner class, so each instance is created against an enclosing DashboardPage. The
     * panel defaults to the top position and the LINO charts engine.
     */
    public class DashboardPageFiltersParams {
        public FiltersPanelPosition panelPosition = FiltersPanelPosition.TOP;
        public @Nullable String datasetSmartName;
        public SerializedShakerScript.@Nullable ChartsEngine engineType = SerializedShakerScript.ChartsEngine.LINO;
        public SerializedShakerScript.@Nullable RefreshableStreamableSelection refreshableSelection;

        public DashboardPageFiltersParams() {}
    }

    /**
     * Position where the page filters panel is displayed.
     */
    enum FiltersPanelPosition {
        LEFT,
        TILE,
        RIGHT,
        TOP,
    }

    public DashboardPage() {
    }

    /**
     * Opaque white, matching the default backgroundColor of "#ffffff".
     */
    public static final Color DEFAULT_COLOR = new Color(255, 255, 255);

    /**
     * Visits tiles breadth first. pop takes from the head of the deque while addAll appends group
     * children at the tail, so top-level tiles come first in grid order, followed by children
     * level by level. Group tiles are listed along with their children, and a group whose grid has
     * null tiles contributes only itself.
     */
    public List<Tile> getFlattenedTileList() {
        List<Tile> result = new ArrayList<>();
        Deque<Tile> tiles = new ArrayDeque<>(grid.tiles);
        while(!tiles.isEmpty()) {
            Tile tile = tiles.pop();
            result.add(tile);
            if (tile instanceof GroupTile groupTile && groupTile.grid.tiles != null) {
                tiles.addAll(groupTile.grid.tiles);
            }
        }

        return result;
    }
}
