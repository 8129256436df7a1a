/*
 * Counts recent timeline items for each flow object of one project, keyed by graph node id, so the
 * flow can show recent activity per node. getFlowState takes new options if they parse and then
 * rebuilds the state. computeState turns the ISO `since` date into milliseconds, fetches timeline
 * items for the project and, inside a read transaction, keeps only flow-typed objects that still
 * resolve. Each public method is synchronized because the shared `state` field is replaced
 * wholesale on every rebuild. setFocus builds the state first when none exists yet.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RecentActivityView extends AbstractFlowTool.FlowView {
    @Autowired
    private TimelinesInternalDB timelinesDB;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    private RecentActivityViewState state;

    private RecentActivityViewOptions options = new RecentActivityViewOptions();

    public RecentActivityView(AuthCtx authCtx, String projectKey, JsonObject toolInitialData) {
        super(authCtx, projectKey);
    }

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject jsonOptions) throws Exception {
        // A null parse result leaves the options from the previous call in place.
        RecentActivityViewOptions options = JSON.parse(jsonOptions, RecentActivityViewOptions.class);
        if (options != null) {
            this.options = options;
        }
        // computeState replaces `state` with a fresh object, so the focus set is saved first and
        // put back afterwards.
        if (state != null) {
            Collection<String> currentFocus = state.focused;
            computeState();
            state.focused = currentFocus;
        } else {
            computeState();
        }
        return state;
    }

    @Override
    public synchronized RecentActivityViewState computeState() throws Exception{
        logger.info("Compute activity since " + options.since);
        this.state = new RecentActivityViewState();
        state.options = options;
        // Stays 0 when no date is given; otherwise, for example, "2020-01-01T00:00:00.000Z"
        // becomes that instant in epoch milliseconds.
        long since = 0L;
        if (options != null && StringUtils.isNotBlank(options.since)) {
            since = DKUtils.getISODateFormatter().parseMillis(options.since);
        }

        Map<TaggableObjectsService.TaggableObjectRef, List<TimelineItem>> timelineItems = timelinesDB.getRecentTimelineItems(Lists.newArrayList(projectKey), since);

        try (Transaction tr = transactionService.beginRead()) {
            for (TaggableObjectsService.TaggableObjectRef ref : timelineItems.keySet()) {
                // Skips objects outside FLOW_TYPES and objects whose lookup returns null, so no
                // node is made for them.
                if (!FLOW_TYPES.contains(ref.type) || taggableObjectsReadService.getOrNullUnsafe(ref) == null) {
                    continue;
                }
                String nodeId = GraphIds.forRef(ref);
                add(nodeId, ref, timelineItems.get(ref));
            }
        }
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (state == null) {
            computeState();
        }
        if (focused == null) {
            state.focused = new HashSet<>();
        } else {
            state.focused = focused;
        }
    }

    /**
     * Stores a new RecentActivity for the node, overwriting any earlier one, and fills only the
     * modification count. The login, display name and contributors keep their defaults.
     */
    private void add(String nodeId, TaggableObjectsService.TaggableObjectRef ref,
            List<TimelineItem> tis) {
        state.valueByNode.put(nodeId, new RecentActivity());
        RecentActivity activity = state.valueByNode.get(nodeId);

        // For example, three timeline items for a dataset give numberOfModifications 3.
        activity.numberOfModifications = tis.size();
    }

    /**
     * The six object types that appear as nodes in the flow graph. Timeline items for any other
     * type are ignored.
     */
    private static final List<ITaggingService.TaggableType> FLOW_TYPES = Lists.newArrayList(ITaggingService.TaggableType.DATASET, ITaggingService.TaggableType.RECIPE, ITaggingService.TaggableType.SAVED_MODEL,
            ITaggingService.TaggableType.MODEL_EVALUATION_STORE, ITaggingService.TaggableType.MANAGED_FOLDER, ITaggingService.TaggableType.LABELING_TASK);

    public class RecentActivity {
        int numberOfModifications;
        String lastUserLogin;
        String lastUserDisplayName;
        Set<PublicUser> contributors = new HashSet<>();
    }

    public class RecentActivityViewState implements AbstractFlowTool.FlowState {
        /**
         * Keys are the node ids built by GraphIds.forRef.
         */
        Map<String, RecentActivity> valueByNode = new HashMap<>();
        public RecentActivityViewOptions options;
        public Collection<String> focused = new HashSet<>();
    }

    public class RecentActivityViewOptions {
        /**
         * ISO date string parsed by DKUtils.getISODateFormatter. A blank value means no lower
         * bound is passed other than 0.
         */
        String since;
    }

    static DKULogger logger = DKULogger.getLogger("dku.flow.tools.lastModified");
}
