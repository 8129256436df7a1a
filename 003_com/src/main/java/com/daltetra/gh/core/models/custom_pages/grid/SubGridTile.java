/*
 * A tile that embeds a whole Grid, which lets layouts nest to any depth.
 */
package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;

import java.util.Objects;

public class SubGridTile extends Tile {

    public static final String TYPE = "subgrid";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Starts as a new Grid with that class's defaults, so accept can always walk into it.
     */
    public Grid subGrid = new Grid();

    @Override
    public void accept(IGridVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
        // The settings given to this tile become the parent settings of the nested grid. A subgrid
        // that inherits therefore uses the enclosing grid's effective settings, and its whole
        // subtree is visited before this tile.
        subGrid.accept(visitor, artifactSearchSettings);
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        SubGridTile that = (SubGridTile) o;
        return Objects.equals(subGrid, that.subGrid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), subGrid);
    }
}
