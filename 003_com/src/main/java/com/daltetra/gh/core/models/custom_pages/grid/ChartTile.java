/*
 * A grid tile that shows a chart; it holds the chart settings and compares them along with the
 * base tile fields.
 */
package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;

import java.util.Objects;

public class ChartTile extends Tile {
    public static final String TYPE = "chart";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Has no default, so it must be set before accept is called, or the call fails with a
     * NullPointerException.
     */
    public ChartSettings chartSettings;

    @Override
    public void accept(IGridVisitor visitor, ArtifactSearchSettings settings) {
        // The grid visitor is passed where a chart settings visitor is expected, so the grid
        // visitor type must also serve as one. The chart settings are visited before the tile
        // itself.
        chartSettings.accept(visitor, settings);
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ChartTile that = (ChartTile) o;
        return Objects.equals(chartSettings, that.chartSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), chartSettings);
    }
}
