/*
 * A grid tile that refers to another page by its id.
 */
package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;

import java.util.Objects;

public class PageShortcutTile extends Tile {

    public static final String TYPE = "page-shortcut";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Defaults to empty, so an unset tile holds no page reference, yet the value is never null.
     */
    public String pageId = "";

    @Override
    public void accept(IGridVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
        // The settings are not used; only the tile itself is visited.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PageShortcutTile that = (PageShortcutTile) o;
        return Objects.equals(pageId, that.pageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), pageId);
    }
}
