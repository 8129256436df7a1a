/*
 * Holds the settings of a Top N recipe as public fields with defaults, so a freshly built instance
 * is usable before any payload is applied. The fields cover an optional pre-filter, computed
 * columns, grouping keys, sort orders, which input columns to keep, optional ranking columns, row
 * counts and output column renames. The overridden getters expose these settings to the
 * containerization and lineage interfaces. The container selection has no field of its own here:
 * it is read from and written to the inherited engineParams.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopNRecipePayloadParams extends VisualSQLRecipePayloadParams implements ParamsWithContainerizable, BasicRecipeLineageHandler.Params {
    public FilterDesc preFilter = new FilterDesc();

    public List<ComputedColumn> computedColumns = new ArrayList<>();

    public List<String> keys = new ArrayList<>();

    /**
     * One sort criterion; the no-argument constructor lets it be built empty and filled field by
     * field.
     */
    public static class Order {
        public String column;
        public boolean desc;

        public Order() {}

        public Order(String column, boolean desc) {
            this.column = column;
            this.desc = desc;
        }
    }

    public List<Order> orders = new ArrayList<>();

    public static enum RetrievedColumnsSelectionMode {EXPLICIT, ALL}

    /**
     * With the default ALL, retrievedColumns starts empty, and that list is presumably consulted
     * only in EXPLICIT mode.
     */
    public RetrievedColumnsSelectionMode retrievedColumnsSelectionMode = RetrievedColumnsSelectionMode.ALL;
    public List<String> retrievedColumns = new ArrayList<>();


    public boolean rowNumber;
    public boolean rank;
    public boolean denseRank;
    public boolean duplicateCount;

    /**
     * Defaults are one first row and zero last rows.
     */
    public int firstRows = 1;
    public int lastRows = 0;

    public Map<String, String> outputColumnNameOverrides = Maps.newHashMap();

    /**
     * Delegates to engineParams, so it depends on the inherited engineParams being non-null; the
     * setter below does too.
     */
    @Override
    public ContainerExecSelection getContainerSelection() {
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        this.engineParams.containerSelection = selection;
    }

    @Override
    public List<ComputedColumn> getComputedColumns() {
        return computedColumns;
    }

    @Override
    public Map<String, String> getOutputColumnNameOverrides() {
        return outputColumnNameOverrides;
    }
}
