/*
 * For each flow node, lists the step-based scenarios whose steps reference it and which step types
 * act on it. computeState walks every scenario of the project in one read transaction and skips
 * those of any other type. For each step that carries computables, it records a use through the
 * two add methods, which merge repeated references so each node holds one entry per scenario.
 * getFlowState recomputes on every call, and the new state starts with no focus collection until
 * setFocus sets one.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowState;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.FlowView;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner.StepBasedScenarioParams;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.Step;
import com.daltetra.dip.scheduler.steps.StepParamsWithComputables;
import com.daltetra.dip.scheduler.steps.StepRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ScenariosView extends FlowView {
    static DKULogger logger = DKULogger.getLogger("dku.flow.tools.scheduling");

    /**
     * There is one instance per node and scenario pair; actions is a set, so a step type that
     * targets the node several times is recorded once.
     */
    class UseInScenario {
        String scenarioId;
        String scenarioName;
        Set<String> actions = new HashSet<>();
    }
    /* Objects exported to frontend */
    class ScenariosViewState implements FlowState {
        /**
         * This map is keyed by GraphIds.forRef node id, and each list keeps the scenarios in the
         * order they were first seen.
         */
        Map<String, List<UseInScenario>> valueByNode = new HashMap<>();
        Collection<String> focused;
    }

    /* Cached state */
    private ScenariosViewState state;

    public ScenariosView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }


    @Override
    public synchronized FlowState getFlowState(JsonObject options) throws Exception {
        // Each call builds a new state, so a focus set earlier is not carried into the returned
        // state.
        return computeState();
    }

    @Override
    public synchronized ScenariosViewState computeState() throws Exception {
        state = new ScenariosViewState();
        try (Transaction tr = transactionService.beginRead()) {
            for (Scenario sc : scenariosDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                try {
                    // Only step-based scenarios have steps to inspect, and they are matched by the
                    // type string of the runner's META. A failure in one scenario is logged and
                    // the others continue.
                    if(StepBasedScenarioRunner.META.getType().equals(sc.type)) {
                        add(sc);
                    }
                } catch (Exception e) {
                    logger.info("Failed to get scenario data", e);
                }
            }
        }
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

    private void add(Scenario sc){
        StepBasedScenarioParams params = sc.getParamsAs(StepBasedScenarioParams.class);
        // Steps whose params do not implement StepParamsWithComputables are ignored.
        for(Step step: params.steps) {
            try {
                if(step.params instanceof StepParamsWithComputables) {
                    StepParamsWithComputables stepParams = (StepParamsWithComputables) step.params;
                    for (FlowComputableSpecification item: stepParams.getComputablesSpec()) {
                        // A blank project key means the item belongs to this project; items from
                        // any other project are skipped because they are not nodes of this graph.
                        if (StringUtils.isNotBlank(item.projectKey) && !projectKey.equals(item.projectKey)) {
                            continue;
                        }

                        // The node id is built from this project's key and the item's type
                        // converted to a taggable type, so it matches the ids used by the flow
                        // graph.
                        TaggableObjectRef ref = new TaggableObjectRef(projectKey, item.type.toTaggableType(), item.itemId);
                        String nodeId = GraphIds.forRef(ref);
                        // The recorded action is the step's registered type, not its name.
                        add(nodeId, sc, StepRegistry.getMeta(step).getType());
                    }
                }
            } catch (Exception e) {
                logger.info("Failed to get scheduling data");
            }
        }
    }

    /**
     * Finds or creates the entry for this scenario on the node, using a linear scan by scenario
     * id. For example, two steps of types A and B on dataset D in scenario S yield one entry for D
     * with actions {A, B}.
     */
    private void add(String nodeId, Scenario sc, String action) {
        if (!state.valueByNode.containsKey(nodeId)) {
            state.valueByNode.put(nodeId, new ArrayList<UseInScenario>());
        }

        UseInScenario use = null;
        for (UseInScenario u : state.valueByNode.get(nodeId)) {
            if (u.scenarioId.equals(sc.getId())) {
                use = u;
                break;
            }
        }

        if (use == null) {
            use = new UseInScenario();
            use.scenarioId = sc.getId();
            use.scenarioName = sc.name;
            state.valueByNode.get(nodeId).add(use);
        }

        use.actions.add(action);
    }
}
