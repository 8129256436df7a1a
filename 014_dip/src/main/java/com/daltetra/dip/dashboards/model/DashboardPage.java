/*
 * Holds one dashboard page: its tile grid, its page-title display settings, background, and
 * cross-filter and filter-panel settings. syncTitleTile keeps the grid's title tile in step with
 * showTitle. getFlattenedTileList lists every tile on the page, including tiles nested inside
 * group tiles.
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
    public @Nullable String cid;
    public TilesGrid grid = new TilesGrid();
    public @Nullable String title;
    @JSON.FileTransient
    public @Nullable String displayedTitle;

    public enum TitleAlign {
        LEFT,
        CENTER,
        RIGHT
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

    enum FiltersPanelPosition{
        LEFT,
        TILE,
        RIGHT,
        TOP
    }

    /**
     * Being a non-static inner class, each instance holds a reference to its enclosing page and
     * can only be created through a page instance.
     */
    public class DashboardPageFiltersParams {
        public FiltersPanelPosition panelPosition = FiltersPanelPosition.TOP;
        public @Nullable String datasetSmartName;
        public SerializedShakerScript.@Nullable ChartsEngine engineType = SerializedShakerScript.ChartsEngine.LINO;
        public SerializedShakerScript.@Nullable RefreshableStreamableSelection refreshableSelection;
    }

    public static final Color DEFAULT_COLOR = new Color(255, 255, 255);

    /**
     * Adding does nothing when the grid already has a title tile. Removing takes out the first
     * title tile found, and compacts the other tiles upward only when autoStackUp is true.
     */
    public void syncTitleTile(boolean autoStackUp) {
        if (showTitle) {
            grid.addTitleAndReflow();
        } else {
            grid.removeTitleAndReflow(autoStackUp);
        }
    }

    /**
     * Walks the grid breadth-first, because pop takes from the head of the deque while addAll
     * appends to the tail. For a grid [A, G(x, y), B] the result is A, G, B, x, y. A group tile is
     * listed itself as well as its children, and a group with a null tile list adds nothing more.
     * The page's own grid.tiles must be non-null.
     */
    public List<Tile> getFlattenedTileList(){
        List<Tile> flattenedTileList = new ArrayList<>();
        Deque<Tile> tilesToProcess = new ArrayDeque<>(this.grid.tiles);
        while (!tilesToProcess.isEmpty()) {
            Tile tile = tilesToProcess.pop();
            flattenedTileList.add(tile);
            if (tile instanceof GroupTile && ((GroupTile) tile).grid.tiles != null) {
                tilesToProcess.addAll(((GroupTile)tile).grid.tiles);
            }
        }
        return flattenedTileList;
    }

    public DashboardPage() {
    }
}
