/*
 * Applies a model-supplied list of edit operations to the current conversation's draft plan and
 * broadcasts what changed. `execute` first rejects empty requests and any non-NOT_STARTED
 * milestone status outside amend mode. It then attaches an empty plan if none exists and runs
 * `applyOperations` inside the store's atomic update, after checking the plan is still a draft.
 * Each operation is applied in order to the live plan while a shared diff records new, updated and
 * removed milestone ids. The resulting plan and diff are published as a stream update and also
 * returned.
 */
package com.daltetra.dip.server.cobuild.tools.planning;

import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.planning.CobuildPlan;
import com.daltetra.dip.server.cobuild.planning.CobuildPlanStoreService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *  Tool used by the model in plan mode to build and revise a conversation-scoped plan.
 */
public class CobuildUpdateDraftPlanTool extends CobuildTool<CobuildUpdateDraftPlanTool.Request, CobuildPlan> {
    public static final String TOOL_NAME = "update_draft_plan";
    private static final int MAX_STEPS_LENGTH = 1000;

    /**
     * Tool descriptor: exposes the name, model-facing description and request type, and builds a
     * new handler instance on each `buildHandler` call.
     */
    public static final CobuildToolMeta<Request, CobuildPlan> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return
                    "Build and revise the current conversation's plan. " +
                            "Use ordered operations to set its title or description and insert, remove, or replace milestones. " +
                            "Milestones should describe high-level work, completion criteria, and a concise summary of their expected outputs.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public CobuildTool<Request, CobuildPlan> buildHandler() {
            return new CobuildUpdateDraftPlanTool();
        }

    };

    public record Request(
            @JsonSchemaDoc("Ordered plan update operations to apply.")
            @NotEmpty
            List<Operation> operations
    ) {}

    /**
     * Which fields apply depends on `type`. SET_TITLE and SET_DESCRIPTION read `text`.
     * INSERT_MILESTONE and UPDATE_MILESTONE read `index` and `milestone`. REMOVE_MILESTONE reads
     * only `index`. Fields not used by the type are ignored.
     */
    public record Operation(
            @JsonSchemaDoc("Operation type.")
            @NotNull
            OperationType type,

            @JsonSchemaDoc("Text used to set the plan title or description. Markdown supported for SET_DESCRIPTION but not SET_TITLE.")
            @Nullable
            String text,

            @JsonSchemaDoc("Milestone index. For insertion, 0 inserts at the head and the current milestone count appends to the end.")
            @Nullable
            Integer index,

            @JsonSchemaDoc("Milestone contents, required when inserting or editing a milestone.")
            @Nullable
            MilestoneDetails milestone
    ) {}

    /**
     * A null `status` becomes NOT_STARTED in `toMilestone`. Any other status is accepted only when
     * the conversation is amending a plan.
     */
    public record MilestoneDetails(
            @JsonSchemaDoc("Status of the milestone. Leave null by default. Fresh plans only accept NOT_STARTED. Other statuses are allowed only when amending a previously approved plan (e.g. IN_PROGRESS => NOT_STARTED).")
            @Nullable
            CobuildPlan.MilestoneStatus status,

            @JsonSchemaDoc("Concise title of the milestone. Do not use Markdown in the title.")
            @NotBlank
            String title,

            @JsonSchemaDoc("Markdown describing the work in this milestone. It can use any Markdown structure that best communicates the steps. Maximum 1000 characters.")
            @NotBlank
            @Size(min = 1, max = MAX_STEPS_LENGTH)
            String steps,

            @JsonSchemaDoc("Concise, high-signal Markdown summary of the milestone's expected outputs. Aimed to the user.")
            @NotBlank
            String outputDescriptionSummary,

            @JsonSchemaDoc("Criteria used to determine whether the milestone is complete. Internal to Cobuild, not visible by the user.")
            @NotNull
            @Size(min = 1)
            List<String> completionChecklist,

            @JsonSchemaDoc("Internal implementation notes for this milestone. The tools field must list the exact Build-mode tool names to use. Not visible by the user.")
            @NotNull
            ImplementationNotes implementationNotes
    ) {}

    public record ImplementationNotes(
            @JsonSchemaDoc("Exact names of the Build-mode tools to use for this milestone, as verified during planning.")
            @NotNull
            @Size(min = 1)
            List<String> tools,

            @JsonSchemaDoc("Internal technical details: intended operations, relevant schema constraints, and unresolved assumptions.")
            @Nullable
            String details
    ) {}

    public enum OperationType {
        SET_TITLE,
        SET_DESCRIPTION,
        INSERT_MILESTONE,
        REMOVE_MILESTONE,
        UPDATE_MILESTONE,
    }

    /**
     * Holds the conversation's plan. `execute` reads and writes it only through `hasCurrentPlan`,
     * `attachPlan` and `atomicUpdate`.
     */
    @Autowired
    private CobuildPlanStoreService planStoreService;

    /**
     * Read only to learn whether the conversation is amending a previously approved plan.
     */
    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    /**
     * Carries the plan-updated payload to the conversation's stream after a successful update.
     */
    @Autowired
    private PubSubService pubSubService;

    @Override
    public Optional<LifecycleActivities<CobuildPlan>> getLifecycleActivities(
            ToolExecutionContext context,
            Request request
    ) throws Exception {
        // Shows a transient activity labelled via the `COBUILD.ACTIVITY.UPDATE_DRAFT_PLAN`
        // translation key while the tool runs.
        return super.createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.UPDATE_DRAFT_PLAN", "Updating plan")
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(
            ToolExecutionContext context,
            Request request,
            CobuildPlan result
    ) {
        JsonObject params = new JsonObject();
        // Reports the milestone count of the plan after all operations were applied, not the
        // number of operations.
        params.addProperty("milestonesCount", result.milestones.size());
        return new CobuildWt1Event("cobuild-plan-draft", params);
    }

    @Override
    public CobuildPlan execute(
            ToolExecutionContext context,
            Request request
    ) throws Exception {
        if (request.operations() == null || request.operations().isEmpty()) {
            throw new CobuildToolValidationException("At least one plan operation is required.");
        }

        var projectKey = context.projectKey();
        var conversationId = context.conversationId();
        var user = context.authCtx().getAssociatedDSSUser();

        // Runs before any plan is attached or modified, so a disallowed status rejects the whole
        // request with no change to the store.
        validateMilestoneStatuses(context, request.operations());

        if (!planStoreService.hasCurrentPlan(context.authCtx(), projectKey, conversationId)) {
            planStoreService.attachPlan(context.authCtx(), projectKey, conversationId, new CobuildPlan());
        }

        // Created outside the update lambda and filled in by `applyOperations`. It then travels
        // with the returned plan in the published payload.
        var diff = new CobuildBackendToFrontendPayload.CobuildPlanDiff();
        var plan = planStoreService.atomicUpdate(
                context.authCtx(),
                projectKey,
                conversationId,
                currentPlan -> applyOperations(requireDraftPlan(currentPlan), request.operations(), diff)
        );

        var payload = new CobuildBackendToFrontendPayload.PlanUpdatedPayload(plan, diff, false, context.frontendId());
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, user, conversationId, payload));

        return plan;
    }

    /**
     * Only INSERT_MILESTONE and UPDATE_MILESTONE operations with a milestone and an explicit
     * status count. Null statuses and NOT_STARTED are always allowed.
     */
    private void validateMilestoneStatuses(ToolExecutionContext context, List<Operation> operations) throws Exception {
        // by default, every milestone should be marked as NOT_STARTED, but we allow other statuses to handle the case of
        // amending a plan that was already partially executed.
        var hasExecutionStatus = operations.stream()
                .filter(o -> o.type() == OperationType.INSERT_MILESTONE || o.type() == OperationType.UPDATE_MILESTONE)
                .map(Operation::milestone)
                .filter(Objects::nonNull)
                .map(MilestoneDetails::status)
                .anyMatch(status -> status != null && status != CobuildPlan.MilestoneStatus.NOT_STARTED);
        var isAmendPlan = conversationUIStoreService.getConversationUnsafe(context.projectKey(), context.conversationId()).isAmendPlan;

        if (hasExecutionStatus && !isAmendPlan) {
            throw new CobuildToolValidationException("Milestone status must be NOT_STARTED unless amending a previously approved plan.");
        }
    }

    private static CobuildPlan applyOperations(
            CobuildPlan plan,
            List<Operation> operations,
            CobuildBackendToFrontendPayload.CobuildPlanDiff diff
    ) {
        // Operations are applied in sequence to the same list, so each index refers to the list as
        // left by the previous operations. Example: with 2 milestones, INSERT at 2 appends a
        // third, then REMOVE at 0 drops the original first one, leaving 2.
        for (var operation : operations) {
            switch (operation.type()) {
                case SET_TITLE -> {
                    plan.title = requireText(operation.text(), "text");
                    diff.updatedTitleOrDescription = true;
                }
                case SET_DESCRIPTION -> {
                    plan.description = requireText(operation.text(), "text");
                    diff.updatedTitleOrDescription = true;
                }
                case INSERT_MILESTONE -> {
                    var milestone = toMilestone(null, operation.milestone());
                    plan.milestones.add(requireInsertIndex(operation.index(), plan.milestones.size()), milestone);
                    diff.newMilestoneIds.add(milestone.id);
                }
                case REMOVE_MILESTONE -> {
                    var milestone = plan.milestones.remove(requireExistingIndex(operation.index(), plan.milestones.size()));
                    // A milestone inserted and then removed in the same request is simply dropped
                    // from `newMilestoneIds` and never reported as removed. A pre-existing one
                    // loses any pending "updated" mark and is recorded as removed.
                    if (!diff.newMilestoneIds.remove(milestone.id)) {
                        diff.updatedMilestoneIds.remove(milestone.id);
                        diff.removedMilestoneIds.add(milestone.id);
                    }
                }
                case UPDATE_MILESTONE -> {
                    // The index is checked against the current count. Example: with 3 milestones,
                    // only 0 to 2 are accepted.
                    var index = requireExistingIndex(operation.index(), plan.milestones.size());
                    var existingMilestone = plan.milestones.get(index);
                    var id = existingMilestone.id;
                    // Reuses the existing id so the replacement keeps the milestone's identity for
                    // the frontend and the diff.
                    var newMilestone = toMilestone(id, operation.milestone());

                    plan.milestones.set(index, newMilestone);
                    // Milestones new in this request are already reported as new, so they are not
                    // also marked updated. Changes only to status, checklist or implementation
                    // notes are not marked updated either.
                    if (!diff.newMilestoneIds.contains(id) && isUserVisibleDiff(existingMilestone, newMilestone)) {
                        diff.updatedMilestoneIds.add(id);
                    }
                }
            }
        }

        return plan;
    }

    /**
     * Compares only the fields shown to the user, namely title, steps and output summary, using
     * null-tolerant equality.
     */
    private static boolean isUserVisibleDiff(CobuildPlan.Milestone existingMilestone, CobuildPlan.Milestone newMilestone) {
        return !Objects.equals(existingMilestone.title, newMilestone.title)
                || !Objects.equals(existingMilestone.steps, newMilestone.steps)
                || !Objects.equals(existingMilestone.outputDescriptionSummary, newMilestone.outputDescriptionSummary);
    }

    private static CobuildPlan requireDraftPlan(CobuildPlan plan) {
        if (plan.status != CobuildPlan.PlanStatus.DRAFT) {
            throw new CobuildToolValidationException("The current plan is no longer a draft.");
        }
        return plan;
    }

    /**
     * Builds a fully validated milestone. Text fields are trimmed, with title and output summary
     * required to be non-blank, steps also limited in length, and checklist and tools required as
     * non-empty lists of non-blank items.
     */
    private static CobuildPlan.Milestone toMilestone(@Nullable String id, @Nullable MilestoneDetails details) {
        if (details == null)
            throw new CobuildToolValidationException("Field 'milestone' is required for this operation.");

        var milestone = new CobuildPlan.Milestone(
                details.status() == null ? CobuildPlan.MilestoneStatus.NOT_STARTED : details.status(),
                requireText(details.title(), "milestone.title"),
                requireSteps(details.steps()),
                requireTextList(details.completionChecklist(), "milestone.completionChecklist"),
                requireText(details.outputDescriptionSummary(), "milestone.outputDescriptionSummary"),
                toImplementationNotes(details.implementationNotes())
        );
        // With no id, the milestone keeps whatever id the `Milestone` constructor set.
        // `applyOperations` records that id as new.
        if (id != null) {
            // update existing milestone instead of creating a new one
            milestone.id = id;
        }

        return milestone;
    }

    /**
     * The `tools` list must hold at least one non-blank name. A null or blank `details` value is
     * stored as an empty string rather than null.
     */
    private static CobuildPlan.ImplementationNotes toImplementationNotes(ImplementationNotes notes) {
        return new CobuildPlan.ImplementationNotes(
                requireTextList(notes.tools(), "milestone.implementationNotes.tools"),
                normalizeNullableText(notes.details())
        );
    }

    /**
     * The upper bound is inclusive, so an index equal to the count appends. Example: with 3
     * milestones, indices 0 to 3 are valid and 3 adds at the end.
     */
    private static int requireInsertIndex(@Nullable Integer index, int milestoneCount) {
        if (index == null || index < 0 || index > milestoneCount) {
            throw new CobuildToolValidationException(
                    "Field 'index' must be between 0 and " + milestoneCount + " for milestone insertion."
            );
        }
        return index;
    }
    /**
     * The upper bound is exclusive, so on a plan with no milestones every index fails.
     */
    private static int requireExistingIndex(@Nullable Integer index, int milestoneCount) {
        if (index == null || index < 0 || index >= milestoneCount) {
            throw new CobuildToolValidationException(
                    "Field 'index' must identify an existing milestone between 0 and " + (milestoneCount - 1) + "."
            );
        }
        return index;
    }

    private static String requireText(@Nullable String text, String fieldName) {
        // Null and whitespace-only input both become empty and are rejected. The trimmed value,
        // not the raw input, is what gets stored.
        var normalized = StringUtils.trimToEmpty(text);
        if (normalized.isEmpty()) {
            throw new CobuildToolValidationException("Field '" + fieldName + "' must not be empty.");
        }
        return normalized;
    }

    private static String requireSteps(@Nullable String steps) {
        var normalizedSteps = requireText(steps, "milestone.steps");
        // The limit applies after trimming. Example: 1000 characters wrapped in spaces are trimmed
        // to 1000 and accepted, while 1001 non-space characters fail.
        if (normalizedSteps.length() > MAX_STEPS_LENGTH) {
            throw new CobuildToolValidationException("Field 'milestone.steps' must not exceed " + MAX_STEPS_LENGTH + " characters.");
        }
        return normalizedSteps;
    }

    private static String normalizeNullableText(@Nullable String text) {
        var trimmed = StringUtils.trimToNull(text);
        return trimmed == null ? "" : trimmed;
    }

    private static List<String> requireTextList(List<String> values, String fieldName) {
        if (values == null || values.isEmpty()) {
            throw new CobuildToolValidationException("Field '" + fieldName + "' must contain at least one item.");
        }
        // Every element is trimmed and must be non-blank. Errors name the list field rather than
        // the element position. `Stream.toList` returns an unmodifiable list.
        return values.stream().map(value -> requireText(value, fieldName)).toList();
    }
}
