/*
 * Holds one string value per flow node id for subclasses to fill through add, and answers state
 * requests by delegating to computeState.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A flow view that associates a value to each node of the flow.
 */
public abstract class SimpleFlowView extends AbstractFlowTool.FlowView {
    protected SimpleFlowViewState state = new SimpleFlowViewState();

    public SimpleFlowView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    public static class SimpleFlowViewState implements AbstractFlowTool.FlowState {
        /**
         * Keyed by node id, so adding the same id again replaces its earlier value.
         */
        Map<String, String> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }

    /**
     * The options are ignored, so every call yields whatever computeState returns.
     */
    @Override
    public AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        return computeState();
    }

    protected void add(String nodeId, String value) {
        state.valueByNode.put(nodeId, value);
    }
}
