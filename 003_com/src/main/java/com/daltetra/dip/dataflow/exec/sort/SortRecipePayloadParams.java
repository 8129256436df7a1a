/*
 * JSON-mapped payload of the sort recipe. It holds sort orders, computed columns, ranking flags, a
 * pre-filter and output renames, with engine settings inherited from the visual SQL params.
 * Collections and the filter start non-null, so a freshly created payload, as made by
 * `SortRecipeCreator`, can be iterated without null checks. Container selection is stored in
 * `engineParams`.
 */
package com.daltetra.dip.dataflow.exec.sort;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class SortRecipePayloadParams extends VisualSQLRecipePayloadParams implements ParamsWithContainerizable, BasicRecipeLineageHandler.Params {

    /**
     * One sort key; `desc` true means descending. The no-argument constructor lets an instance be
     * created empty and filled field by field.
     */
    public static class Order {

        public String column;
        public boolean desc;

        public Order() {
        }

        public Order(String column, boolean desc) {
            this.column = column;
            this.desc = desc;
        }
    }

    /**
     * Copied in list order into the `TopNer` orders by the built-in runner.
     */
    public List<Order> orders = Lists.newArrayList();
    public List<ComputedColumn> computedColumns = Lists.newArrayList();
    /**
     * These three flags are passed unchanged to `TopNer` by the built-in runner.
     */
    public boolean rowNumber;
    public boolean rank;
    public boolean denseRank;
    /**
     * Drives both distinct removal and row filtering before the sort in the built-in runner.
     */
    public FilterDesc preFilter = new FilterDesc();
    /**
     * Keys are existing column names and values are new names; pairs with a blank key or value are
     * ignored by the built-in renamer.
     */
    public Map<String, String> outputColumnNameOverrides = Maps.newHashMap();

    @Override
    public ContainerExecSelection getContainerSelection() {
        // Requires `engineParams` to be non-null.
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
