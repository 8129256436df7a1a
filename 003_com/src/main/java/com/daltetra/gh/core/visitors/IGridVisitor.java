/*
 * Visitor for grid pages, with no-op callbacks for grid tabs, the grid and each tile kind. It also
 * inherits the search-settings, table-settings and chart-settings callbacks.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.custom_pages.grid.ChartTile;
import com.daltetra.gh.core.models.custom_pages.grid.Grid;
import com.daltetra.gh.core.models.custom_pages.grid.GridTab;
import com.daltetra.gh.core.models.custom_pages.grid.HtmlTile;
import com.daltetra.gh.core.models.custom_pages.grid.MyTasksTile;
import com.daltetra.gh.core.models.custom_pages.grid.PageShortcutTile;
import com.daltetra.gh.core.models.custom_pages.grid.SubGridTile;
import com.daltetra.gh.core.models.custom_pages.grid.TableTile;

public interface IGridVisitor extends
        IArtifactSearchSettingsVisitor,
        IArtifactTableSettingsVisitor,
        IChartSettingsVisitor {
    /**
     * Every callback is an empty default, so a visitor that overrides only visit(ChartTile)
     * compiles and ignores every other tile kind.
     */
    default void visit(GridTab tab) {}
    default void visit(Grid grid) {}
    default void visit(TableTile tile) {}
    default void visit(HtmlTile tile) {}
    default void visit(ChartTile tile) {}
    /**
     * A sub-grid tile gets its own callback; this interface does not decide whether its contents
     * are visited again.
     */
    default void visit(SubGridTile tile) {}
    default void visit(MyTasksTile tile) {}
    default void visit(PageShortcutTile tile) {}
}
