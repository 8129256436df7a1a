/*
 * Holds the upsert recipe's settings as stored in its JSON payload: key columns, how an SQL engine
 * performs the upsert and handles an index, computed columns and a pre-filter. These sit on top of
 * the shared visual SQL engine params, inside which the container selection is also kept.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class UpsertRecipePayloadParams extends VisualSQLRecipePayloadParams implements ParamsWithContainerizable, BasicRecipeLineageHandler.Params {

    /**
     * Default is PREPARE_THEN_REPLACE; the creator switches to DIRECT when the SQL dialect offers
     * an upsert writer.
     */
    public enum UpsertSQLMode { DIRECT, UPDATE_THEN_INSERT, PREPARE_THEN_REPLACE }
    /**
     * Default is USE_EXISTING; the creator picks TEMPORARY when the direct upsert writer uses an
     * index.
     */
    public enum UpsertIndexMode { USE_EXISTING, CREATE_IF_NEEDED, TEMPORARY }

    public @UIModel static class UpsertKey {
        public String column;
        public Type type;

        public UpsertKey() {}
        public UpsertKey(String column) {
            this.column = column;
        }
    }
    /**
     * Order matters: the builtin runner sorts and matches rows by these columns in list order.
     */
    public List<UpsertKey> keys = new ArrayList<>();

    public UpsertSQLMode upsertSQLMode = UpsertSQLMode.PREPARE_THEN_REPLACE;
    public UpsertIndexMode upsertIndexMode = UpsertIndexMode.USE_EXISTING;
    public String upsertIndexName;

    @Override
    public List<ComputedColumn> getComputedColumns() {
        return computedColumns;
    }

    /**
     * The builtin runner appends these after the input's columns, in list order.
     */
    public List<ComputedColumn> computedColumns = new ArrayList<>();
    /**
     * Non-null by default, yet the builtin runner still checks for null before reading distinct.
     */
    public FilterDesc preFilter = new FilterDesc();

    @Override
    public ContainerExecSelection getContainerSelection() {
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        this.engineParams.containerSelection = selection;
    }
}
