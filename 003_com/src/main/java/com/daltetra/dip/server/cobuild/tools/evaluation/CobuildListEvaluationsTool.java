/*
 * Lists evaluation headers from one evaluation store, newest first. execute parses the optional
 * createdAfter timestamp into epoch milliseconds. It then resolves the store, checks access and
 * loads it in a read transaction, and applies the same GenAI license gate as single-evaluation
 * reads. The CRUD service loads at most a property-configured number of headers and reports
 * truncation through a shared InfoMessages collector. The headers are sorted by creation time
 * descending and cut to the requested limit. Two flags separate a backend cut made before sorting
 * from a request cut made after it, and the collected messages become a sorted warning list.
 */
package com.daltetra.dip.server.cobuild.tools.evaluation;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.mec.ModelEvaluationCodes;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListEvaluationsTool extends CobuildTool<CobuildListEvaluationsTool.Request, CobuildListEvaluationsTool.Result> {
    public static final String TOOL_NAME = "list_evaluations";

    /**
     * Per-request limit used when maxEvaluations is null.
     */
    private static final int DEFAULT_MAX_EVALUATIONS = 20;
    /**
     * Backend loading cap used when the property below is not set.
     */
    private static final int DEFAULT_LIST_MAX_EVALUATIONS = 1000;
    private static final String LIST_MAX_EVALUATIONS_PROPERTY = "dku.max.evaluation_list.length";

    public record Request(
        @NotBlank
        @JsonSchemaDoc("""
            Evaluation store `id`, or `smartId` in the form `PROJECT_KEY.id`. Do not use the store's user-readable `name`.""")
        String evaluationStoreID,

        @Min(1)
        @Nullable
        @JsonSchemaDoc("""
            Maximum number of evaluations to return. Defaults to 20.
            When this limits the backend subset, `overCustomSampleSizeCap` is true in the result.
            """)
        Integer maxEvaluations,

        @JsonSchemaDoc("Whether to return all evaluations available within the backend loading cap. Must not be used together with `maxEvaluations`.")
        boolean allEvaluations,

        @Nullable
        @JsonSchemaDoc("""
            Optional inclusive lower bound for evaluation creation time as an ISO-8601 timestamp
            with an explicit offset, for example `2026-08-01T00:00:00Z`. Do not use epoch milliseconds.
            """)
        String createdAfter) {
        public Request {
            evaluationStoreID = StringUtils.trimToEmpty(evaluationStoreID);
        }

        @JsonIgnore
        @AssertTrue(message = "'maxEvaluations' and 'allEvaluations' are mutually exclusive")
        private boolean hasSingleEvaluationLimit() {
            return !allEvaluations || maxEvaluations == null;
        }
    }

    /**
     * configuredMetricProbeCount and configuredCheckCount count configured probes and checks, not
     * computed values, and are 0 when the store has no such configuration.
     */
    public record StoreDescriptor(
        String projectKey,
        String id,
        String name,
        ModelEvaluationStore.ModelEvaluationStoreFlavor flavor,
        SerializedDataset.RebuildBehavior rebuildBehavior,
        int configuredMetricProbeCount,
        int configuredCheckCount
    ) {}

    /**
     * severity holds the enum constant's name as a string. The other fields are copied from the
     * message and may be null.
     */
    public record Warning(String severity, @Nullable String code, @Nullable String title, @Nullable String details) {}

    /**
     * count always equals the size of evaluations, which is at most the backend cap.
     */
    @ContainsCustomerData
    public record Result(
        StoreDescriptor store,
        List<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> evaluations,
        int count,
        boolean overHardLoadingCap,
        boolean overCustomSampleSizeCap,
        List<Warning> warnings
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                List evaluations from a Tabular, LLM, or Agent evaluation store. Evaluations are returned
                newest-first within the bounded listing.

                `overHardLoadingCap=true` means that the backend cap was applied before sorting, so the
                result is not guaranteed to contain the globally newest evaluations. `overCustomSampleSizeCap=true`
                means that the requested `maxEvaluations` excluded evaluations from the backend subset.
                """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            // Gated by the same admin setting as the single-evaluation tool. The auth context is
            // not consulted.
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildListEvaluationsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context, Request request) {
        var storeLoc = AnyLoc.resolveSmart(context.projectKey(), request.evaluationStoreID());
        var evaluationStoreLinkMarkdown = CobuildMarkdown.markdownLink(
            storeLoc.getId(), "MODEL_EVALUATION_STORE:%s".formatted(storeLoc.getFullName()));
        return createTransientLifecycle(
            translate(context, "COBUILD.ACTIVITY.LIST_EVALUATIONS.STARTED",
                "**Listing** evaluations from store %s".formatted(evaluationStoreLinkMarkdown),
                "evaluationStoreLinkMarkdown", evaluationStoreLinkMarkdown));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Hashes the ID taken from the returned store descriptor, so the usage event never carries
        // the raw ID.
        params.addProperty("evaluationstoreh", CobuildToolUtils.dkuHashCode(result.store().id()));
        return new CobuildWt1Event("cobuild-evaluations-from-store-list", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // @Min(1) keeps an explicit value positive. The default of 20 is still computed when
        // allEvaluations is set, but it is not used as the limit in that case.
        int maxEvaluations = request.maxEvaluations() == null ? DEFAULT_MAX_EVALUATIONS : request.maxEvaluations();
        // A null value is passed through to listEvaluations, which then applies no creation-time
        // lower bound.
        Long createdAfter = null;
        if (request.createdAfter() != null) {
            try {
                // OffsetDateTime.parse needs an explicit offset such as Z or +02:00. Text without
                // one throws DateTimeParseException, which is rethrown below as a validation error
                // with the cause attached.
                createdAfter = OffsetDateTime.parse(request.createdAfter()).toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                throw new CobuildToolValidationException(
                    "createdAfter must be an ISO-8601 timestamp with an offset, for example 2026-08-01T00:00:00Z.",
                    e);
            }
        }

        var storeLoc = AnyLoc.resolveSmart(context.projectKey(), request.evaluationStoreID());
        ModelEvaluationStore store;
        // Access check and store load share one read transaction. The check comes first, so the
        // store is never loaded without read-use access.
        try (var ignored = transactionService.beginRead()) {
            projectsService.failIfNoModelEvaluationStoreReadUseAccess(
                context.authCtx(), storeLoc, context.projectKey());
            store = modelEvaluationStoresCRUDService.getMandatoryUnsafe(
                storeLoc.getProjectKey(), storeLoc.getId());
        }

        // The flavor is only known once the store is loaded. A GenAI store needs Advanced LLM Mesh
        // in the license features and must also pass the per-user full LLM Mesh check.
        if (store.mesFlavor.isGenAi()) {
            if (!licenseEnforcementService
                    .getFeaturesStatus().advancedLLMMeshAllowed) {
                throw new LicenseRestrictionException(
                    "LLM and Agent Evaluation requires Advanced LLM Mesh, which is not enabled in your license.");
            }
            licenseEnforcementService.checkFullLLMMeshAllowed(context.authCtx());
        }

        // Collector that listEvaluations fills in. Its messages later drive both
        // overHardLoadingCap and the warnings list.
        var messages = new InfoMessage.InfoMessages();
        // Backend cap read from the application property, falling back to 1000. The service
        // applies this cap before any sorting here.
        int backendMaxEvaluations = DKUApp.getProperty(LIST_MAX_EVALUATIONS_PROPERTY, DEFAULT_LIST_MAX_EVALUATIONS);
        var evaluationHeaders = modelEvaluationStoresCRUDService.listEvaluations(
            store, messages, backendMaxEvaluations, createdAfter);
        // With allEvaluations the limit is the loaded size, so nothing is cut. For example, 150
        // loaded headers with maxEvaluations 20 give the 20 newest; with allEvaluations they give
        // all 150.
        int evaluationsLimit = request.allEvaluations() ? evaluationHeaders.size() : maxEvaluations;
        // Sorts by the evaluation's created timestamp, largest first. Sorting happens after the
        // backend cap, so the newest here are only the newest of the loaded subset.
        var evaluations = evaluationHeaders.stream()
            .sorted(java.util.Comparator.comparingLong((ModelEvaluationStoresCRUDService.ModelEvaluationHeader header) ->
                    header.evaluation.created)
                .reversed())
            .limit(evaluationsLimit)
            .toList();
        // overCustomSampleSizeCap compares the loaded size with maxEvaluations. For example, 20
        // loaded with max 20 gives false, while 21 gives true; it is never true with
        // allEvaluations.
        return new Result(
            toStoreDescriptor(store),
            evaluations,
            evaluations.size(),
            isOverHardLoadingCap(messages),
            !request.allEvaluations() && evaluationHeaders.size() > maxEvaluations,
            toWarnings(messages));
    }

    private static StoreDescriptor toStoreDescriptor(ModelEvaluationStore store) {
        // A null metrics or checks configuration is reported as zero rather than failing.
        int configuredMetricProbeCount = store.metrics == null ? 0 : store.metrics.probes.size();
        int configuredCheckCount = store.metricsChecks == null ? 0 : store.metricsChecks.checks.size();
        return new StoreDescriptor(
            store.projectKey,
            store.id,
            store.name,
            store.mesFlavor,
            store.rebuildBehavior,
            configuredMetricProbeCount,
            configuredCheckCount);
    }

    private static boolean isOverHardLoadingCap(InfoMessage.InfoMessages messages) {
        // Compares with the constant's code on the left, so messages whose code is null simply do
        // not match.
        return messages.messages.stream().anyMatch(
            message -> ModelEvaluationCodes.WARN_TRUNCATED_MODEL_EVALUATION_LIST.getCode().equals(message.code));
    }

    private static List<Warning> toWarnings(InfoMessage.InfoMessages messages) {
        // Orders null strings before non-null ones, so a message missing its code, title or
        // details still sorts without error.
        var nullableStringComparator = java.util.Comparator.nullsFirst(Comparator.<String>naturalOrder());
        // reversed applies only to the severity key, since it comes before the thenComparing
        // calls. Messages are ordered by severity from last enum constant to first, then by code,
        // title and details ascending, which gives a stable warning order for identical message
        // sets.
        return messages.messages.stream()
            .sorted(java.util.Comparator.comparing((InfoMessage message) -> message.severity).reversed()
                .thenComparing(message -> message.code, nullableStringComparator)
                .thenComparing(message -> message.title, nullableStringComparator)
                .thenComparing(message -> message.details, nullableStringComparator))
            .map(CobuildListEvaluationsTool::toWarning)
            .toList();
    }

    private static Warning toWarning(InfoMessage message) {
        // Uses the enum constant name for severity, so the message's severity must be non-null
        // here.
        return new Warning(message.severity.name(), message.code, message.title, message.details);
    }
}
