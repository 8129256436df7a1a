/*
 * Holds the set of preselected node ids given when the tool is opened and returns it unchanged as
 * the flow state. update does nothing, so the state never changes after construction.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Set;

public class CopyTool extends AbstractFlowTool.FlowTool {
    private CopyToolState state = new CopyToolState();

    public CopyTool(AuthCtx authCtx, String projectKey, JsonObject toolInitialData) throws IOException {
        super(authCtx, projectKey);
        // If the initial data has no preselectedNodes field, the set stays null and is returned as
        // null.
        CopyToolInitialData data = JSON.parse(toolInitialData, CopyToolInitialData.class);
        this.state.preselectedNodes = data.preselectedNodes;
        logger.info(JSON.log(toolInitialData));
    }

    @Override
    public void update(JsonObject params) throws InterruptedException {
        // no-op
    }

    @Override
    public CopyToolState getFlowState(JsonObject ignored) {
        // Returns the same state object every time, built only in the constructor.
        return state;
    }

    static class CopyToolInitialData {
        Set<String> preselectedNodes;
    }

    static class CopyToolOptions {
    }

    static class CopyToolState implements AbstractFlowTool.FlowState {
        Set<String> preselectedNodes;
    }

    static DKULogger logger = DKULogger.getLogger("dku.flow.copy");
}
