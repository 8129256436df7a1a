/*
 * Applies an ordered list of milestone status changes to the conversation's ACTIVE plan inside a
 * single CobuildPlanStoreService.atomicUpdate. It then publishes the updated plan over
 * PubSubService and returns a text summary that lists milestone titles grouped by status. The
 * ACTIVE check runs inside the update lambda, so it is made against the plan the update sees. Only
 * milestone status values change; titles and other milestone fields are left as stored.
 */
package com.daltetra.dip.server.cobuild.tools.planning;

import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.google.common.annotations.VisibleForTesting;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool used during plan execution to update progress statuses on the active plan.
 *
 * Milestone contents remain immutable once the plan is active. Milestone statuses are the only field
 * that may be updated.
 */
public class CobuildUpdateActivePlanTool extends CobuildTool<CobuildUpdateActivePlanTool.Request, String> {

    public static final String TOOL_NAME = "update_active_plan";

    /**
     * Operations are applied in list order, so two operations on the same index leave the later
     * status in place.
     */
    public record Request(
            @JsonSchemaDoc("Ordered status update operations to apply to the active plan.") @NotEmpty List<Operation> operations) {
    }

    public record Operation(
            @JsonSchemaDoc("Operation type.") @NotNull OperationType type,
            @JsonSchemaDoc("Index of the milestone to update (zero-indexed).") int index,
            @JsonSchemaDoc("New milestone status.") @NotNull CobuildPlan.MilestoneStatus milestoneStatus) {
    }

    /**
     * SET_MILESTONE_STATUS is the only operation, so the switch in applyOperations has exactly one
     * branch.
     */
    public enum OperationType {
        SET_MILESTONE_STATUS
    }

    public static final CobuildToolMeta<Request, String> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() { return "Update progress statuses on the currently active plan. Plan and milestone contents are immutable during execution."; }
        @Override public Class<Request> requestClass() { return Request.class; }
        @Override public CobuildTool<Request, String> buildHandler() { return new CobuildUpdateActivePlanTool(); }
    };

    @Autowired private CobuildPlanStoreService planStoreService;
    @Autowired private PubSubService pubSubService;

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request req, String result) {
        // Every successful call reports the same CobuildWt1Event, built from one constant string
        // with no parameters, however many operations ran.
        return new CobuildWt1Event("cobuild-plan-execution");
    }

    @Override
    public String execute(ToolExecutionContext ctx, Request request) throws Exception {
        // Repeats the @NotEmpty rule, so an empty or null list fails here even if bean validation
        // did not run.
        if (request.operations() == null || request.operations().isEmpty()) {
            throw new CobuildToolValidationException("At least one plan operation is required.");
        }

        String projectKey = ctx.projectKey();
        String conversationId = ctx.conversationId();
        String user = ctx.authCtx().getAssociatedDSSUser();

        // The lambda edits the loaded plan in place and returns it; whatever atomicUpdate returns
        // is what gets published and summarised.
        CobuildPlan updatedPlan = planStoreService.atomicUpdate(ctx.authCtx(), projectKey, conversationId,
                plan -> applyOperations(plan, request.operations()));

        // Published only after the update succeeds; a validation exception inside the lambda stops
        // execution before any event is sent.
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, user, conversationId,
                CobuildBackendToFrontendPayload.PlanUpdatedPayload.updatedActivePlan(updatedPlan, ctx.frontendId())));

        return buildSuccessMessage(updatedPlan);
    }

    @VisibleForTesting
    static String buildSuccessMessage(CobuildPlan updatedPlan) {
        // With milestones [Setup DONE, Load IN_PROGRESS], the lines read 'not started: none', 'in
        // progress: Load (index 1)' and 'completed: Setup (index 0)'.
        return """
                Plan progress updated. Milestone statuses:
                - not started: %s
                - in progress: %s
                - completed: %s""".formatted(
                formatMilestoneTitles(updatedPlan, CobuildPlan.MilestoneStatus.NOT_STARTED),
                formatMilestoneTitles(updatedPlan, CobuildPlan.MilestoneStatus.IN_PROGRESS),
                formatMilestoneTitles(updatedPlan, CobuildPlan.MilestoneStatus.DONE)
        );
    }

    private static String formatMilestoneTitles(CobuildPlan plan, CobuildPlan.MilestoneStatus status) {
        // Walks indices rather than milestones so that each title can carry its zero-based
        // position in the list.
        String titles = IntStream.range(0, plan.milestones.size())
                .filter(i -> plan.milestones.get(i).status == status)
                .mapToObj(i -> "%s (index %d)".formatted(plan.milestones.get(i).title, i))
                .collect(Collectors.joining(", "));
        // An empty join means no milestone has this status, which is shown as 'none'.
        return titles.isEmpty() ? "none" : titles;
    }

    private static CobuildPlan applyOperations(CobuildPlan plan, List<Operation> operations) {
        if (plan.status != CobuildPlan.PlanStatus.ACTIVE) {
            throw new CobuildToolValidationException("The current plan is no longer active.");
        }

        // A failing operation throws after earlier operations have already changed this plan
        // object; whether those changes are kept depends on atomicUpdate.
        for (Operation operation : operations) {
            switch (operation.type()) {
                case SET_MILESTONE_STATUS -> {
                    // Checked against the current milestone count; for example, with 3 milestones
                    // only 0, 1 and 2 pass.
                    int milestoneIndex = requireExistingIndex(operation.index(), plan.milestones.size());
                    CobuildPlan.Milestone milestone = plan.milestones.get(milestoneIndex);
                    milestone.status = requireMilestoneStatus(operation.milestoneStatus());
                }
            }
        }

        return plan;
    }

    private static CobuildPlan.MilestoneStatus requireMilestoneStatus(@Nullable CobuildPlan.MilestoneStatus status) {
        if (status == null) {
            throw new CobuildToolValidationException("Field 'milestoneStatus' is required for this operation.");
        }
        return status;
    }

    private static int requireExistingIndex(@Nullable Integer index, int milestoneCount) {
        if (index == null || index < 0 || index >= milestoneCount) {
            throw new CobuildToolValidationException("Field 'index' must identify an existing milestone between 0 and " + (milestoneCount - 1) + ".");
        }
        return index;
    }
}
