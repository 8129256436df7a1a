/*
 * JSON payload model of the distinct recipe. The meta and creator parse it, edit fields and
 * serialize it again. The container-selection accessors read and write the engine params inherited
 * from the parent. The column rename map is exposed to the shared lineage code.
 */
package com.daltetra.dip.dataflow.exec.distinct;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.BasicRecipeLineageHandler;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@UIModel
public class DistinctRecipePayloadParams extends VisualSQLRecipePayloadParams implements ParamsWithContainerizable, BasicRecipeLineageHandler.Params {

    /**
     * The creator fills only column; type stays null unless the payload sets it.
     */
    public static class GroupingKey {
        public String column;
        public Type type;
    }

    public boolean selectAllColumns = false;
    public List<GroupingKey> keys = new ArrayList<>();
    public boolean globalCount;
    /**
     * Both filters start non-null; their distinct flag is reset before status and output-schema
     * computation.
     */
    public FilterDesc preFilter = new FilterDesc();
    public FilterDesc postFilter = new FilterDesc();

    // key is the original column name, value is what should rename it
    public Map<String, String> outputColumnNameOverrides = Maps.newHashMap();

    @Override
    public ContainerExecSelection getContainerSelection() {
        // Stored in engineParams, so it is saved along with the other engine settings.
        return engineParams.containerSelection;
    }

    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        engineParams.containerSelection = selection;
    }

    @Override
    public Map<String, String> getOutputColumnNameOverrides() {
        // Returns the map itself, not a copy, so a caller that edits it changes this payload.
        return outputColumnNameOverrides;
    }

}
