/*
 * Exposes the project's tag map from the tagging service as a flow view state, cached together
 * with a set of focused node ids. getFlowState rebuilds the map on each call while keeping the
 * previous focus. setFocus computes the state lazily, and getCurrentFocus returns the focus held
 * in the cached state.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowState;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowView;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class TagsView extends FlowView {
    public class TagsViewState implements FlowState {
        Map<String, List<String>> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }

    private TagsViewState state;

    public TagsView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized FlowState getFlowState(JsonObject options) throws Exception {
        if (state != null) {
            /* Recompute everything, keeping the current focus */
            Collection<String> currentFocus = state.focused;
            state = computeState();
            state.focused = currentFocus;
        } else {
            state = computeState();
        }
        return state;
    }

    @Override
    public synchronized TagsViewState computeState() throws Exception {
        // A separate object is filled and assigned only after the fetch succeeds, so a failure
        // leaves the previous state and its focus in place.
        TagsViewState newState = new TagsViewState();
        try (Transaction t = transactionService.beginRead()) {
            // There is a single interrupt check, because the whole map comes from one service
            // call.
            FutureProgressState.checkInterrupt();
            // The map returned by the tagging service replaces the empty default map.
            newState.valueByNode = taggingService.getTagNodeMap(projectKey);
        }

        state = newState;
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (this.state == null) {
            this.state = computeState();
        }
        if(focused == null) {
            this.state.focused = new HashSet<String>();
        } else {
            this.state.focused = focused;
        }
    }

    /**
     * Returns the live collection stored by setFocus or carried over by getFlowState, not a copy.
     */
    public Collection<String> getCurrentFocus() {
        return this.state.focused;
    }

    static DKULogger logger = DKULogger.getLogger("dku.flow.tools.tags");
}
