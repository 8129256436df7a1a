/*
 * Returns the full details of one evaluation in a model evaluation store, along with the metric
 * values and check outcomes persisted for it. execute first resolves the store reference against
 * the caller's project. In one read transaction it checks read-use access and loads the store. For
 * GenAI stores it then applies the LLM Mesh license gate. In a second read transaction it reads
 * the evaluation details, and finally it collects metrics and checks for that evaluation's
 * partition. META supplies the tool's name, description, request type, permission rules and
 * availability, and creates handler instances.
 */
package com.daltetra.dip.server.cobuild.tools.evaluation;

import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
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
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetEvaluationTool extends CobuildTool<CobuildGetEvaluationTool.Request, CobuildGetEvaluationTool.Result> {
    public static final String TOOL_NAME = "get_evaluation";

    public record Request(
        @NotBlank
        @JsonSchemaDoc("Evaluation store ID: don't use a store's user-readable `name`. Foreign stores use `PROJECT_KEY.ID`.")
        String evaluationStoreID,
        @NotBlank
        @JsonSchemaDoc("ID of the evaluation to inspect.")
        String evaluationId
    ) {
        public Request {
            evaluationStoreID = StringUtils.trimToEmpty(evaluationStoreID);
            evaluationId = StringUtils.trimToEmpty(evaluationId);
        }
    }

    /**
     * Carries the details object as the CRUD service returns it, next to the two flattened lists
     * built by execute.
     */
    @ContainsCustomerData
    public record Result(
        @JsonSchemaDoc("Complete evaluation details. Metrics and diagnostics may contain customer data.")
        ModelEvaluationStoresCRUDService.AbstractModelEvaluationDetails evaluation,
        @JsonSchemaDoc("Metric values persisted for this evaluation.")
        List<PersistedMetric> persistedMetrics,
        @JsonSchemaDoc("Latest persisted check outcomes for this evaluation. An empty list means no outcomes were found, not that all checks passed or that no checks were configured.")
        List<PersistedCheckOutcome> persistedCheckOutcomes
    ) {}

    /**
     * Flattened view of one computed metric. The value fields come from its first last-value
     * entry. name, fullName and format are null when the metric has no metadata.
     */
    public record PersistedMetric(
        String id,
        String type,
        @Nullable
        String name,
        @Nullable
        String fullName,
        @Nullable
        String format,
        long computed,
        Type dataType,
        String value
    ) {}

    /**
     * Flattened view of one computed check, built from the first entry of its last values.
     * definition is the check as persisted with the outcome.
     */
    public record PersistedCheckOutcome(
        String name,
        @JsonSchemaDoc("Check definition persisted with this outcome. It may differ from the store's current check configuration.")
        DataQualityRule definition,
        long computed,
        AbstractCheckContext.CheckOutcome outcome,
        @Nullable
        String message
    ) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Inspect an evaluation from a Tabular, LLM, or Agent evaluation store, including the evaluation's historical configuration, complete evaluation metrics and diagnostics, persisted metrics, and persisted check outcomes.""";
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
            // The caller's licensed profile must allow reading project content, in addition to the
            // READ_CONF project privilege.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public boolean isAvailable(DSSAuthCtx authCtx) {
            // Availability depends only on the admin setting for sending sample values. The auth
            // context is not consulted.
            return CobuildAdminSettingsUtils.isSendSampleValuesEnabled();
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetEvaluationTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    @Autowired
    private MetricsService metricsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context, Request request) {
        // The store ID is resolved the same way here and in execute, so the progress link points
        // at the store that execute reads.
        var storeLoc = AnyLoc.resolveSmart(context.projectKey(), request.evaluationStoreID());
        // The link label is the bare store ID. The link target is built from the store's full name
        // under the MODEL_EVALUATION_STORE prefix.
        var evaluationStoreLinkMarkdown = CobuildMarkdown.markdownLink(
            storeLoc.getId(), "MODEL_EVALUATION_STORE:%s".formatted(storeLoc.getFullName()));
        // The translation key comes with an English fallback, plus the named parameters that the
        // translated text can reference.
        return createTransientLifecycle(
            translate(context, "COBUILD.ACTIVITY.GET_EVALUATION.STARTED",
                "**Inspecting** evaluation %s from store %s".formatted(
                    request.evaluationId(),
                    evaluationStoreLinkMarkdown),
                "evaluationId", request.evaluationId(),
                "evaluationStoreLinkMarkdown", evaluationStoreLinkMarkdown));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the store ID is sent in the usage event, never the raw ID. It reads the
        // ID from the result's evaluation reference, so the result's details must be present.
        params.addProperty("evaluationstoreh", CobuildToolUtils.dkuHashCode(result.evaluation().evaluation.ref.id));
        return new CobuildWt1Event("cobuild-evaluation-from-store-get", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        var storeLoc = AnyLoc.resolveSmart(context.projectKey(), request.evaluationStoreID());
        ModelEvaluationStore store;
        // The access check runs before the load, so a store is only read after read-use access on
        // it is confirmed for the calling project.
        try (var ignored = transactionService.beginRead()) {
            projectsService.failIfNoModelEvaluationStoreReadUseAccess(
                context.authCtx(), storeLoc, context.projectKey());
            store = modelEvaluationStoresCRUDService.getMandatoryUnsafe(
                storeLoc.getProjectKey(), storeLoc.getId());
        }
        // The flavor is only known after loading, so licensing is checked after the read
        // transaction. A GenAI store needs Advanced LLM Mesh in the license features; otherwise a
        // LicenseRestrictionException is thrown. It also needs the per-user check done by
        // checkFullLLMMeshAllowed.
        if (store.mesFlavor.isGenAi()) {
            if (!licenseEnforcementService
                    .getFeaturesStatus().advancedLLMMeshAllowed) {
                throw new LicenseRestrictionException(
                    "LLM and Agent Evaluation requires Advanced LLM Mesh, which is not enabled in your license.");
            }
            licenseEnforcementService.checkFullLLMMeshAllowed(context.authCtx());
        }
        ModelEvaluationStoresCRUDService.AbstractModelEvaluationDetails details;
        // This is a separate read transaction from the store load, so the license checks above run
        // outside any transaction.
        try (var ignored = transactionService.beginRead()) {
            try {
                details = modelEvaluationStoresCRUDService.getEvaluationDetails(
                    store, request.evaluationId());
            } catch (FileNotFoundException e) {
                // Tell an unknown evaluation apart from one whose details are unreadable
                if (!modelEvaluationStoresCRUDService.listRunIds(store).contains(request.evaluationId())) {
                    // An ID missing from listRunIds is reported as not found. Either way the
                    // caller gets a CobuildToolValidationException, and only the unreadable case
                    // keeps the FileNotFoundException as its cause.
                    throw new CobuildToolValidationException("Evaluation '%s' was not found in evaluation store '%s'."
                        .formatted(request.evaluationId(), request.evaluationStoreID()));
                }
                throw new CobuildToolValidationException(
                    "Evaluation '%s' exists in evaluation store '%s', but its details could not be read."
                        .formatted(request.evaluationId(), request.evaluationStoreID()),
                    e);
            }
        }
        // Metrics are read after the transaction closes. The evaluation ID is turned into the
        // store's partition key by fakeMEVersionPartition, so only values stored for this
        // evaluation are returned.
        var computedMetrics = metricsService.listComputedMetrics_NT(
            store,
            MetricTargetType.MODEL_EVALUATION_STORE,
            MetricsComputationService.fakeMEVersionPartition(request.evaluationId()),
            null,
            true);
        var persistedMetrics = computedMetrics.metrics.stream()
            .map(CobuildGetEvaluationTool::toPersistedMetric)
            .toList();
        // Uses the same partition as the metrics. The store's displayed check state is passed only
        // when the store has a check configuration, and null otherwise.
        var computedChecks = metricsService.listComputedChecks_NT(
            store,
            MetricTargetType.MODEL_EVALUATION_STORE,
            MetricsComputationService.fakeMEVersionPartition(request.evaluationId()),
            store.metricsChecks == null ? null : store.metricsChecks.displayedState,
            true);
        var persistedCheckOutcomes = computedChecks.checks.stream()
            .map(CobuildGetEvaluationTool::toPersistedCheckOutcome)
            .toList();
        return new Result(details, persistedMetrics, persistedCheckOutcomes);
    }

    private static PersistedMetric toPersistedMetric(MetricsService.ComputedMetric computedMetric) {
        MetricMetadata metadata = computedMetric.meta;
        // Only the first last-value entry is reported, so each computed metric must carry at least
        // one; get(0) throws IndexOutOfBoundsException on an empty list.
        MetricsService.ComputedMetricPartition value = computedMetric.lastValues.get(0);
        return new PersistedMetric(
            computedMetric.metric.getId(),
            computedMetric.metric.getType(),
            metadata == null ? null : metadata.getName(),
            metadata == null ? null : metadata.getFullName(),
            metadata == null ? null : metadata.getFormat(),
            value.computed,
            value.dataType,
            value.value);
    }

    private static PersistedCheckOutcome toPersistedCheckOutcome(MetricsService.ComputedCheck computedCheck) {
        // As with metrics, only the first last-value entry is used, and get(0) requires the list
        // to be non-empty.
        MetricsService.ComputedCheckPartition value = computedCheck.lastValues.get(0);
        return new PersistedCheckOutcome(
            computedCheck.name,
            computedCheck.check,
            value.computed,
            value.outcome,
            value.message);
    }
}
