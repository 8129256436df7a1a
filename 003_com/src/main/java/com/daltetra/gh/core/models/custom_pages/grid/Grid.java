/*
 * Holds one level of a tile layout: grid dimensions, search settings, and the tiles placed on it.
 * A subgrid tile nests another Grid, so a page can form a tree that accept walks depth-first.
 */
package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class Grid {
    /**
     * Like every field here, this takes part in equals and hashCode.
     */
    public boolean customLayout;

    public int column = 48;

    public int margin = 2;

    /**
     * Boxed so that it can be null, meaning no minimum width is stored.
     */
    public @Nullable Integer minWidth = 806;

    public boolean inheritParentSearchSettings;

    public ArtifactSearchSettings artifactSearchSettings = new ArtifactSearchSettings();

    public List<Tile> tiles = new ArrayList<>();

    /**
     * Children are visited before the grid itself. When inheriting, this grid's own settings are
     * skipped and the parent's settings are handed to each tile; otherwise the own settings are
     * visited first and then handed down.
     */
    public void accept(IGridVisitor visitor, ArtifactSearchSettings parentArtifactSearchSettings) {
        if (!inheritParentSearchSettings) {
            artifactSearchSettings.accept(visitor);
        }
        tiles.forEach(t -> t.accept(visitor, inheritParentSearchSettings ? parentArtifactSearchSettings : artifactSearchSettings));
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        // The exact class check treats a subclass of Grid as unequal, and it also covers null.
        if (o == null || getClass() != o.getClass()) return false;
        Grid grid = (Grid) o;
        return customLayout == grid.customLayout && column == grid.column && margin == grid.margin && inheritParentSearchSettings == grid.inheritParentSearchSettings && Objects.equals(minWidth, grid.minWidth) && Objects.equals(artifactSearchSettings, grid.artifactSearchSettings) && Objects.equals(tiles, grid.tiles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customLayout, column, margin, minWidth, inheritParentSearchSettings, artifactSearchSettings, tiles);
    }
}
