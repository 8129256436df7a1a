/*
 * Builds a filter facet for one named column: observe feeds table rows and per-row filter flags to
 * a subclass, then compute turns what was gathered into the facet.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.pivot.backend.model.FilterFacet;

import java.util.Arrays;

public abstract class Faceter {
    protected String column;

    public void observe(MemTable table, boolean[] filters) {
        Column cd = table.getColumn(column);
        // A table without this column is skipped, adding nothing to the facet.
        if (cd != null)
            observe(table, cd, filters);
    }

    protected abstract void observe(MemTable table, Column columnDef, boolean[] filters);

    public abstract FilterFacet compute();

    public FilterFacet observeAndCompute(MemTable table) {
        // Every row is marked as passing, so the whole table is observed.
        boolean[] fakeTrueFilters = new boolean[table.nrows()];
        Arrays.fill(fakeTrueFilters, true);
        observe(table, fakeTrueFilters);
        return compute();
    }
}
