/*
 * A grid tile that holds an HTML string; it takes no part in search settings.
 */
package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;

import java.util.Objects;

public class HtmlTile extends Tile {
    public static final String TYPE = "html";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Starts empty rather than null, so a newly created tile compares and hashes without a null
     * value.
     */
    public String htmlContent = "";

    @Override
    public void accept(IGridVisitor visitor, ArtifactSearchSettings settings) {
        // The search settings argument is ignored, because the content does not depend on a
        // search.
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        HtmlTile that = (HtmlTile) o;
        return Objects.equals(htmlContent, that.htmlContent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), htmlContent);
    }
}
