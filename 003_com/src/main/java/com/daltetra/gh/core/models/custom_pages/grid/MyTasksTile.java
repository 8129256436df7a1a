package com.daltetra.gh.core.models.custom_pages.grid;

import com.daltetra.gh.core.models.custom_pages.ArtifactSearchSettings;
import com.daltetra.gh.core.visitors.IGridVisitor;

/**
 * Tile listing the tasks of the current user. It takes no part in search settings.
 */
public class MyTasksTile extends Tile {
    public static final String TYPE = "myTasks";

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public void accept(IGridVisitor visitor, ArtifactSearchSettings settings) {
        visitor.visit(this);
    }
}
