/*
 * Edits the conversation's DRAFT plan by applying an ordered list of operations that set the title
 * or description or insert, remove and replace milestones. It then publishes the result with a
 * diff and returns the updated plan. execute first rejects any milestone status other than
 * NOT_STARTED unless the conversation is amending a plan, and attaches an empty plan when none
 * exists. It then runs every operation inside one atomicUpdate, where the DRAFT check is also
 * made. The CobuildPlanDiff built during the loop records which milestone ids were added, changed
 * in user-visible fields, or removed, and later operations can cancel earlier entries.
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

public class CobuildUpdateDraftPlanTool extends CobuildTool<CobuildUpdateDraftPlanTool.Request, CobuildPlan> {

    public static final String TOOL_NAME = "update_draft_plan";
    private static final int MAX_STEPS_LENGTH = 1_000;

    public record Request(
            @JsonSchemaDoc("Ordered plan update operations to apply.") @NotEmpty List<Operation> operations) {
    }

    /**
     * Fields are nullable because each operation type reads only some of them. SET_TITLE and
     * SET_DESCRIPTION use text, REMOVE_MILESTONE uses index, and INSERT and UPDATE use both index
     * and milestone; missing required fields are caught in applyOperations.
     */
    public record Operation(
            @JsonSchemaDoc("Operation type.") @NotNull OperationType type,
            @JsonSchemaDoc("Text used to set the plan title or description. Markdown supported for SET_DESCRIPTION but not SET_TITLE.") @Nullable String text,
            @JsonSchemaDoc("Milestone index. For insertion, 0 inserts at the head and the current milestone count appends to the end.") @Nullable Integer index,
            @JsonSchemaDoc("Milestone contents, required when inserting or editing a milestone.") @Nullable MilestoneDetails milestone
    ) {
    }

    /**
     * Mapped onto CobuildPlan.Milestone by toMilestone, which trims every text field and defaults
     * a null status to NOT_STARTED.
     */
    public record MilestoneDetails(
            @JsonSchemaDoc("Status of the milestone. Leave null by default. Fresh plans only accept NOT_STARTED. " +
                           "Other statuses are allowed only when amending a previously approved plan (e.g. IN_PROGRESS => NOT_STARTED).") @Nullable CobuildPlan.MilestoneStatus status,
            @JsonSchemaDoc("Concise title of the milestone. Do not use Markdown in the title.") @NotBlank String title,
            @JsonSchemaDoc("Markdown describing the work in this milestone. It can use any Markdown structure that best communicates the steps. Maximum 1000 characters.") @NotBlank @Size(min = 1, max = MAX_STEPS_LENGTH) String steps,
            @JsonSchemaDoc("Concise, high-signal Markdown summary of the milestone's expected outputs. Aimed to the user.") @NotBlank String outputDescriptionSummary,
            @JsonSchemaDoc("Criteria used to determine whether the milestone is complete. Internal to Cobuild, not visible by the user.") @NotNull @Size(min = 1) List<String> completionChecklist,
            @JsonSchemaDoc("Internal implementation notes for this milestone. The tools field must list the exact Build-mode tool names to use. Not visible by the user.") @NotNull ImplementationNotes implementationNotes) {
    }

    public record ImplementationNotes(
            @JsonSchemaDoc("Exact names of the Build-mode tools to use for this milestone, as verified during planning.") @NotNull @Size(min = 1) List<String> tools,
            @JsonSchemaDoc("Internal technical details: intended operations, relevant schema constraints, and unresolved assumptions.") @Nullable String details) {
    }

    public enum OperationType {
        SET_TITLE,
        SET_DESCRIPTION,
        INSERT_MILESTONE,
        REMOVE_MILESTONE,
        UPDATE_MILESTONE
    }

    public static final CobuildToolMeta<Request, CobuildPlan> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() { return "Build and revise the current conversation's plan. Use ordered operations to set its title or description and " +
                                                       "insert, remove, or replace milestones. Milestones should describe high-level work, completion criteria, " +
                                                       "and a concise summary of their expected outputs."; }
        @Override public Class<Request> requestClass() { return Request.class; }
        @Override public CobuildTool<Request, CobuildPlan> buildHandler() { return new CobuildUpdateDraftPlanTool(); }
    };

    @Autowired private CobuildPlanStoreService planStoreService;
    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired private PubSubService pubSubService;

    @Override
    public Optional<CobuildTool.LifecycleActivities<CobuildPlan>> getLifecycleActivities(ToolExecutionContext ctx, Request req) throws Exception {
        // Shows a transient activity for this call, passing 'Amending plan' alongside the
        // translation key.
        return super.createTransientLifecycle(translate(ctx, "COBUILD.ACTIVITY.UPDATE_DRAFT_PLAN", "Amending plan"));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext ctx, Request req, CobuildPlan updatedPlan) {
        // Reports the milestone count after all operations; for example, 4 when a 3-milestone
        // draft gained one insert.
        JsonObject params = new JsonObject();
        params.addProperty("milestonesCount", updatedPlan.milestones.size());
        return new CobuildWt1Event("cobuild-plan-draft", params);
    }

    @Override
    public CobuildPlan execute(ToolExecutionContext ctx, Request request) throws Exception {
        if (request.operations() == null || request.operations().isEmpty()) {
            throw new CobuildToolValidationException("At least one plan operation is required.");
        }

        String projectKey = ctx.projectKey();
        String conversationId = ctx.conversationId();
        String user = ctx.authCtx().getAssociatedDSSUser();

        // Runs before any plan is attached or changed, so a rejected status leaves the store
        // untouched.
        validateMilestoneStatuses(ctx, request.operations());

        // Ensures atomicUpdate has a plan to load; a freshly attached plan still has to pass
        // requireDraftPlan inside the lambda.
        if (!planStoreService.hasCurrentPlan(ctx.authCtx(), projectKey, conversationId)) {
            planStoreService.attachPlan(ctx.authCtx(), projectKey, conversationId, new CobuildPlan());
        }

        // Filled as a side effect of applyOperations inside the lambda and read only after
        // atomicUpdate returns.
        CobuildBackendToFrontendPayload.CobuildPlanDiff planDiff = new CobuildBackendToFrontendPayload.CobuildPlanDiff();
        CobuildPlan updatedPlan = planStoreService.atomicUpdate(ctx.authCtx(), projectKey, conversationId,
                plan -> applyOperations(requireDraftPlan(plan), request.operations(), planDiff));

        // The same diff object is sent together with the updated plan and the caller's frontend
        // id.
        CobuildBackendToFrontendPayload.PlanUpdatedPayload payload = new CobuildBackendToFrontendPayload.PlanUpdatedPayload(updatedPlan, planDiff, false, ctx.frontendId());
        pubSubService.publish(new CobuildStreamUpdateEvent(projectKey, user, conversationId, payload));
        return updatedPlan;
    }

    private void validateMilestoneStatuses(ToolExecutionContext ctx, List<Operation> operations) throws Exception {
        // Only INSERT and UPDATE carry milestone details; a null status counts as NOT_STARTED,
        // matching the default applied in toMilestone.
        boolean hasExecutionStatus = operations.stream()
                .filter(operation -> operation.type() == OperationType.INSERT_MILESTONE || operation.type() == OperationType.UPDATE_MILESTONE)
                .map(Operation::milestone)
                .filter(java.util.Objects::nonNull)
                .map(MilestoneDetails::status)
                .anyMatch(status -> status != null && status != CobuildPlan.MilestoneStatus.NOT_STARTED);
        // Read from the conversation's UI state; when it is false, any status other than
        // NOT_STARTED anywhere in the request rejects the whole request.
        boolean isAmendPlan = conversationUIStoreService.getConversationUnsafe(ctx.projectKey(), ctx.conversationId()).isAmendPlan;
        if (hasExecutionStatus && !isAmendPlan) {
            throw new CobuildToolValidationException("Milestone status must be NOT_STARTED unless amending a previously approved plan.");
        }
    }

    private static CobuildPlan applyOperations(CobuildPlan plan,
                                               List<Operation> operations,
                                               CobuildBackendToFrontendPayload.CobuildPlanDiff planDiff) {
        // Operations apply in list order against the current plan, so each index refers to the
        // list as the previous operations left it. For example, inserting at 0 and then updating
        // index 0 edits the new milestone.
        for (Operation operation : operations) {
            switch (operation.type()) {
                case SET_TITLE -> {
                    plan.title = requireText(operation.text(), "text");
                    planDiff.updatedTitleOrDescription = true;
                }
                case SET_DESCRIPTION -> {
                    plan.description = requireText(operation.text(), "text");
                    planDiff.updatedTitleOrDescription = true;
                }
                case INSERT_MILESTONE -> {
                    // A null id leaves whatever id the Milestone constructor assigns, and that id
                    // is what the diff tracks.
                    CobuildPlan.Milestone milestone = toMilestone(null, operation.milestone());
                    // Index 0 inserts at the head and an index equal to the size appends; with 2
                    // milestones, 0, 1 and 2 are accepted.
                    plan.milestones.add(requireInsertIndex(operation.index(), plan.milestones.size()), milestone);
                    planDiff.newMilestoneIds.add(milestone.id);
                }
                case REMOVE_MILESTONE -> {
                    CobuildPlan.Milestone removedMilestone = plan.milestones.remove(requireExistingIndex(operation.index(), plan.milestones.size()));
                    // A milestone inserted earlier in this update just disappears from the diff
                    if (!planDiff.newMilestoneIds.remove(removedMilestone.id)) {
                        // For a milestone that existed before this request, any earlier update
                        // entry is replaced by a removal entry.
                        planDiff.updatedMilestoneIds.remove(removedMilestone.id);
                        planDiff.removedMilestoneIds.add(removedMilestone.id);
                    }
                }
                case UPDATE_MILESTONE -> {
                    int milestoneIndex = requireExistingIndex(operation.index(), plan.milestones.size());
                    CobuildPlan.Milestone existingMilestone = plan.milestones.get(milestoneIndex);
                    // Reusing the existing id keeps the milestone's identity across replacement,
                    // which the diff collections depend on.
                    String milestoneId = existingMilestone.id;
                    CobuildPlan.Milestone updatedMilestone = toMilestone(milestoneId, operation.milestone());
                    plan.milestones.set(milestoneIndex, updatedMilestone);
                    // Milestones added in this request stay only in newMilestoneIds; others are
                    // marked updated only when a user-visible field changed. For example, insert
                    // X, update X, remove X leaves X out of all three diff collections.
                    if (!planDiff.newMilestoneIds.contains(milestoneId) && isUserVisibleDiff(existingMilestone, updatedMilestone)) {
                        planDiff.updatedMilestoneIds.add(milestoneId);
                    }
                }
            }
        }

        return plan;
    }

    /**
     * Compares only title, steps and output summary, so changes to status, checklist or
     * implementation notes are not reported as updates.
     */
    private static boolean isUserVisibleDiff(CobuildPlan.Milestone existingMilestone, CobuildPlan.Milestone updatedMilestone) {
        return !java.util.Objects.equals(existingMilestone.title, updatedMilestone.title)
                || !java.util.Objects.equals(existingMilestone.steps, updatedMilestone.steps)
                || !java.util.Objects.equals(existingMilestone.outputDescriptionSummary, updatedMilestone.outputDescriptionSummary);
    }

    /**
     * Called inside the atomic update so that the check sees the plan being modified, not an
     * earlier read.
     */
    private static CobuildPlan requireDraftPlan(CobuildPlan plan) {
        if (plan.status != CobuildPlan.PlanStatus.DRAFT) {
            throw new CobuildToolValidationException("The current plan is no longer a draft.");
        }
        return plan;
    }

    private static CobuildPlan.Milestone toMilestone(@Nullable String id, @Nullable MilestoneDetails details) {
        if (details == null) {
            throw new CobuildToolValidationException("Field 'milestone' is required for this operation.");
        }

        // Each required text is trimmed and checked for non-emptiness here as well as by the
        // annotations, so whitespace-only strings such as '  ' are rejected.
        CobuildPlan.Milestone milestone = new CobuildPlan.Milestone(
                details.status() != null ? details.status() : CobuildPlan.MilestoneStatus.NOT_STARTED,
                requireText(details.title(), "milestone.title"),
                requireSteps(details.steps()),
                requireTextList(details.completionChecklist(), "milestone.completionChecklist"),
                requireText(details.outputDescriptionSummary(), "milestone.outputDescriptionSummary"),
                toImplementationNotes(details.implementationNotes())
        );
        if (id != null) {
            milestone.id = id;
        }
        return milestone;
    }

    private static CobuildPlan.ImplementationNotes toImplementationNotes(ImplementationNotes implementationNotes) {
        // tools must contain at least one non-blank name; details may be absent, in which case it
        // becomes an empty string.
        return new CobuildPlan.ImplementationNotes(
                requireTextList(implementationNotes.tools(), "milestone.implementationNotes.tools"),
                normalizeNullableText(implementationNotes.details())
        );
    }

    /**
     * The upper bound is inclusive because inserting at the count appends.
     */
    private static int requireInsertIndex(@Nullable Integer index, int milestoneCount) {
        if (index == null || index < 0 || index > milestoneCount) {
            throw new CobuildToolValidationException("Field 'index' must be between 0 and " + milestoneCount + " for milestone insertion.");
        }
        return index;
    }

    /**
     * The upper bound is exclusive: with 3 milestones, indices 0 to 2 pass, and with none, every
     * index fails.
     */
    private static int requireExistingIndex(@Nullable Integer index, int milestoneCount) {
        if (index == null || index < 0 || index >= milestoneCount) {
            throw new CobuildToolValidationException("Field 'index' must identify an existing milestone between 0 and " + (milestoneCount - 1) + ".");
        }
        return index;
    }

    private static String requireText(@Nullable String value, String fieldName) {
        // Null and whitespace-only input both become empty and fail; surrounding whitespace is
        // dropped from accepted values, so ' Load data ' is stored as 'Load data'.
        String normalizedValue = StringUtils.trimToEmpty(value);
        if (normalizedValue.isEmpty()) {
            throw new CobuildToolValidationException("Field '" + fieldName + "' must not be empty.");
        }
        return normalizedValue;
    }

    private static String requireSteps(@Nullable String value) {
        String normalizedValue = requireText(value, "milestone.steps");
        // Length is measured after trimming, so 1,000 characters of text with extra leading or
        // trailing spaces still passes.
        if (normalizedValue.length() > MAX_STEPS_LENGTH) {
            throw new CobuildToolValidationException("Field 'milestone.steps' must not exceed " + MAX_STEPS_LENGTH + " characters.");
        }
        return normalizedValue;
    }

    private static String normalizeNullableText(@Nullable String value) {
        // Null, empty and blank input all come out as an empty string; other text is trimmed.
        String normalizedValue = StringUtils.trimToNull(value);
        return normalizedValue == null ? "" : normalizedValue;
    }

    private static List<String> requireTextList(List<String> values, String fieldName) {
        if (values == null || values.isEmpty()) {
            throw new CobuildToolValidationException("Field '" + fieldName + "' must contain at least one item.");
        }
        // Each item is trimmed and must be non-blank; one blank entry rejects the whole list, and
        // the error names the list field rather than the item. Stream.toList returns an
        // unmodifiable list.
        return values.stream().map(value -> requireText(value, fieldName)).toList();
    }
}
