/*
 * A grid tile that shows an artifact table, defined by its own table settings.
 */
package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.gh.core.models.commons.ArtifactTableSettings;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;

import java.util.Objects;

public class TableTile extends Tile {

    public static final String TYPE = "table";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Starts as a new settings object, so accept never has to deal with a null value.
     */
    public ArtifactTableSettings artifactTableSettings = new ArtifactTableSettings();

    @Override
    public void accept(IGridVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
        // The table settings are visited before the tile, while the search settings passed in are
        // ignored. Because of this, a table tile does not pick up settings from the grid it sits
        // in.
        artifactTableSettings.accept(visitor);
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        TableTile that = (TableTile) o;
        return Objects.equals(artifactTableSettings, that.artifactTableSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), artifactTableSettings);
    }
}
