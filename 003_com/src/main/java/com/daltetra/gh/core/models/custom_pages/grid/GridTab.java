package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * A tab of a grid page, holding its own grid.
 */
@UIModel
public class GridTab {
    public String id;
    public String name;
    public Grid grid = new Grid();

    /**
     * The tab's grid is visited with the page's search settings as parent settings, then the tab.
     */
    public void accept(IGridVisitor visitor, ArtifactSearchSettings artifactSearchSettings) {
        grid.accept(visitor, artifactSearchSettings);
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GridTab that = (GridTab) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name) && Objects.equals(grid, that.grid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, grid);
    }
}
