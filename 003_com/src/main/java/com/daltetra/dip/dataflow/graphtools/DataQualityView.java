/*
 * Maps each dataset of the project, and optionally datasets of other projects, to its latest data
 * quality status for the flow graph. The includeForeignObjects flag comes from the options when
 * present, otherwise from the current state. The flag is written back into the state, so later
 * refreshes without the option reuse it. Each refresh builds a new state from the data quality
 * service and restores the previous focus set.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataquality.DatasetQuality;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DataQualityView extends AbstractFlowTool.FlowView {

    @Autowired
    private DataQualityService dataQualityService;

    public DataQualityView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    private DataQualityViewState state;

    @Override
    synchronized public AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        boolean includeForeignObjects = false;
        JsonElement modeOption = options.get("includeForeignObjects");
        if(modeOption != null) {
            includeForeignObjects = modeOption.getAsBoolean();
        } else if(state != null) {
            includeForeignObjects = state.includeForeignObjects;
        }

        if (state != null) {
            Collection<String> currentFocus = state.focused;
            computeState(includeForeignObjects);
            state.focused = currentFocus;
        } else {
            computeState(includeForeignObjects);
        }
        return state;
    }

    @Override
    synchronized public DataQualityViewState computeState() throws Exception {
        // The no-argument form always excludes foreign objects, whatever flag the current state
        // holds.
        return computeState(false);
    }

    synchronized private DataQualityViewState computeState(boolean includeForeignObjects) throws SQLException, IOException, InterruptedException {
        state = new DataQualityViewState();
        for (Map.Entry<AnyLoc, DatasetQuality> entry : dataQualityService.getDatasetsStatusLastInProject_NT(projectKey, includeForeignObjects).entrySet()) {
            FutureProgressState.checkInterrupt();
            AnyLoc loc = entry.getKey();
            DatasetQuality datasetQuality = entry.getValue();
            // Ids are built from each location's own project key, so foreign datasets get node ids
            // under their own project.
            String nodeId = GraphIds.forDataset(loc.getProjectKey(), loc.getId());
            state.valueByNode.put(nodeId, datasetQuality);
        }
        // Stored so that a later getFlowState without the option repeats the same mode.
        state.includeForeignObjects = includeForeignObjects;
        return state;
    }

    @Override
    public void setFocus(Collection<String> focused, String mode) throws Exception {
        setFocus(focused, Boolean.parseBoolean(mode));
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        setFocus(focused, false);
    }

    /**
     * When a state already exists it is not recomputed. Only the stored flag changes, so the map
     * keeps its current entries until the next getFlowState.
     */
    private void setFocus(Collection<String> focused, boolean includeForeignObjects) throws Exception {
        if(state == null)
            computeState(includeForeignObjects);
        state.focused = (focused == null) ? new HashSet<>() : focused;
        state.includeForeignObjects = includeForeignObjects;
    }

    private static class DataQualityViewState implements AbstractFlowTool.FlowState {
        public Collection<String> focused = new HashSet<>();
        public Map<String, DatasetQuality> valueByNode = new HashMap<>();
        public boolean includeForeignObjects = false;
    }

}
