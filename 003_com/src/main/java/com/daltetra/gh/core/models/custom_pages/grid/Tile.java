/*
 * Base type for every item placed on a grid, holding its id, optional title and a rectangle given
 * as x, y, w and h. The polymorphic mapping lists the tile variants by their type strings, and
 * TYPES collects those strings. Each subclass supplies getType and an accept that visits its own
 * content before, or instead of, the search settings it receives. Subclass equals and hashCode
 * build on the base field comparison here.
 */
package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dip.utils.polyjson.PolyJSONUtils;
import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The myTasks entry uses a literal string, unlike the other entries, which use their TYPE
 * constant.
 */
@UIModel
@PolyJSON({@Mapping(value = TableTile.class, type = TableTile.TYPE),
        @Mapping(value = HtmlTile.class, type = HtmlTile.TYPE),
        @Mapping(value = ChartTile.class, type = ChartTile.TYPE),
        @Mapping(value = SubGridTile.class, type = SubGridTile.TYPE),
        @Mapping(value = MyTasksTile.class, type = "myTasks"),
        @Mapping(value = PageShortcutTile.class, type = PageShortcutTile.TYPE)
})
public abstract class Tile {

    // Built once when the class loads, from the mappings on this class; a tile type missing from
    // the annotation is absent from this set.
    public static final Set<String> TYPES = PolyJSONUtils.getTypes(Tile.class);

    // Returns the subclass TYPE constant, which should match that subclass's entry in the mapping
    // above.
    public abstract String getType();

    // Has no default, so a new tile has a null id until one is set; equals accepts null through
    // Objects.equals.
    public String id;

    public @Nullable String title;

    public boolean showTitle = true;

    // Position and size on the grid; the ranges are not checked in this class.
    public int x;
    public int y;
    public int w;
    public int h;

    public abstract void accept(IGridVisitor visitor, ArtifactSearchSettings settings);

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check stops two different tile kinds from being equal even when all
        // their base fields match. Subclasses repeat this check and then add their own field.
        if (o == null || getClass() != o.getClass()) return false;
        Tile that = (Tile) o;
        return Objects.equals(id, that.id) && Objects.equals(title, that.title) && showTitle == that.showTitle && x == that.x && y == that.y && w == that.w && h == that.h;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal tiles always produce the same hash.
        return Objects.hash(id, title, showTitle, x, y, w, h);
    }
}
