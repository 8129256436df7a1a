/*
 * Builds a per-node activity map for a project's flow. computeState lists recipes, datasets, saved
 * models, retrievable knowledge and managed folders inside one read transaction. For each object
 * the subclass accepts through includeObject, it records the subclass-chosen timestamp and the
 * last author from the object's version tag. The result replaces the shared state field, and
 * getFlowState and setFocus carry the focused node set across recomputations. The public entry
 * points shown are synchronized on the instance, so a recompute and a focus change never
 * interleave.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class AbstractCobuildActivityFlowView extends AbstractFlowTool.FlowView {
    /**
     * Used as both the login and the display name when an object has no version tag.
     */
    private static final String UNKNOWN_USER = "Unknown";
    private final UsersService usersService;
    /**
     * Replaced by a new State on every computeState, so callers that need the focus must read it
     * before recomputing.
     */
    private State state = new State();

    public AbstractCobuildActivityFlowView(AuthCtx authCtx, String projectKey, UsersService usersService) {
        super(authCtx, projectKey);
        this.usersService = usersService;
    }

    protected abstract boolean includeObject(TaggableObjectsService.TaggableObject object);
    protected abstract long getTimestamp(TaggableObjectsService.TaggableObject object);

    @Override
    public final synchronized AbstractFlowTool.FlowState getFlowState(JsonObject options) throws Exception {
        // Focus is read before computeState because computeState replaces state with a new State
        // whose focused set is empty.
        Collection<String> focused = null;
        if (state != null) {
            focused = state.focused;
        }
        State newState = computeState();
        // newState is the same object now held in state, so this also restores the previous focus
        // on the stored state.
        newState.focused = focused;
        return newState;
    }

    @Override
    public final synchronized State computeState() throws Exception {
        // A fresh State means objects removed from the project since the last run disappear from
        // the map.
        state = new State();
        // All five listings run under one read transaction, giving one snapshot across object
        // kinds.
        try (Transaction ignored = transactionService.beginRead()) {
            for(SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                addNodeDescIfNeeded(GraphIds.forRecipe(sr.name), sr);
            }
            for(SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                addNodeDescIfNeeded(GraphIds.forDataset(sd.projectKey, sd.name), sd);
            }
            for(SavedModel sm : savedModelsDAO.listUnsafe(projectKey)) {
                addNodeDescIfNeeded(GraphIds.forSavedModel(sm.projectKey, sm.id), sm);
            }
            for(RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(projectKey)) {
                addNodeDescIfNeeded(GraphIds.forRetrievableKnowledge(rk.projectKey, rk.id), rk);
            }
            for(ManagedFolder mf : managedFolderDAO.listUnsafe(projectKey)) {
                addNodeDescIfNeeded(GraphIds.forManagedFolder(mf.projectKey, mf.id), mf);
            }
        }
        return state;
    }

    private void addNodeDescIfNeeded(String nodeId, TaggableObjectsService.TaggableObject object) throws Exception {
        // Called once per listed object, so a cancelled background run stops between objects.
        FutureProgressState.checkInterrupt();
        if (includeObject(object)) {
            // With no version tag, both fields fall back to Unknown and no user lookup is made;
            // otherwise the display name is looked up from the last author's login.
            String userLogin = object.versionTag == null ? UNKNOWN_USER : object.versionTag.getLastAuthor();
            String userDisplayName = object.versionTag == null ? UNKNOWN_USER : usersService.getUser_NoLeak(userLogin).displayName;
            NodeDesc nodeDesc = new NodeDesc(getTimestamp(object), userLogin, userDisplayName);
            // A repeated node id overwrites the earlier entry; getTimestamp runs only for included
            // objects.
            state.valueByNode.put(nodeId, nodeDesc);
        }
    }

    @Override
    public final synchronized void setFocus(Collection<String> focused) throws Exception {
        if (state == null) {
            computeState();
        }
        // A null argument clears focus to an empty set; a non-null collection is stored as given,
        // not copied.
        state.focused = focused == null ? new HashSet<>() : focused;
    }

    public static class State implements AbstractFlowTool.FlowState {
        /**
         * Keyed by graph node id as built by GraphIds.
         */
        public Map<String, NodeDesc> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
    }

    public static class NodeDesc {
        public final long timestamp;
        public final String userLogin;
        public final String userDisplayName;

        public NodeDesc(long timestamp, String userLogin, String userDisplayName) {
            this.timestamp = timestamp;
            this.userLogin = userLogin;
            this.userDisplayName = userDisplayName;
        }
    }
}
