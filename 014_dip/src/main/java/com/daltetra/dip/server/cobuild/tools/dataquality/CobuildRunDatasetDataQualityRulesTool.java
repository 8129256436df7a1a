/*
 * Runs a dataset's data quality rules as a Cobuild tool and reduces the report to pass/fail
 * counts. `META` declares the tool's name, required privileges and permission group, and builds
 * the handler. `execute` loads the dataset through `DataQualityRulesToolsHelper` with a WRITE_CONF
 * check, picks rules with `selectRules`, and starts a run through `DataQualityRulesLaunchService`.
 * It then blocks on `FutureService` while an abort hook is registered for the job, and `toResult`
 * turns the report into counts per outcome. The lifecycle messages and the tracking event are
 * built separately from the same request and result.
 */
package com.daltetra.dip.server.cobuild.tools.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildRunDatasetDataQualityRulesTool
    extends
        CobuildTool<CobuildRunDatasetDataQualityRulesTool.Request, CobuildRunDatasetDataQualityRulesTool.Result> {

    /**
     * Tool identifier returned by `META.toolName()`; also the name Cobuild uses to address this
     * tool.
     */
    public static final String TOOL_NAME = "run_dataset_data_quality_rules";

    /**
     * Null `ruleIds`, `excludeAutoRun` and `isTestRun` are allowed; `execute` and `selectRules`
     * apply the documented defaults.
     */
    public static record Request(
        @JsonSchemaDoc(value = "Name of the dataset in DSS.") @NotBlank String datasetName,
        @JsonSchemaDoc(value = "Optional list of rule ids to run. If omitted or empty, all rules are considered.") @Nullable List<String> ruleIds,
        @JsonSchemaDoc(value = "When running all rules, optionally exclude autorun rules. Defaults to false.") @Nullable Boolean excludeAutoRun,
        @JsonSchemaDoc(value = "Whether to execute a test run that does not persist rule results. Defaults to true.") @Nullable Boolean isTestRun) {

        public @NotBlank String datasetName() {
            return datasetName;
        }
    }

    /**
     * One entry per rule in the report; `outcome` holds the name of the `CheckOutcome` enum
     * constant.
     */
    public static record RuleResult(
        String ruleId,
        String displayName,
        String type,
        String outcome,
        String message) {
    }

    /**
     * `success` is always true when a Result is built; failures surface as exceptions instead.
     * `started` and `ended` are copied unchanged from the report's start and end times.
     */
    public static record Result(
        boolean success,
        boolean allRulesPassed,
        String datasetName,
        String partition,
        long started,
        long ended,
        int totalRules,
        int okCount,
        int warningCount,
        int errorCount,
        int emptyCount,
        List<RuleResult> rules) {
    }

    /**
     * Static descriptor of the tool: it gates use on the WRITE_CONF project privilege, a profile
     * that may write project content and the "edit_project" permission group, and it creates
     * handler instances.
     */
    public static CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Run the data quality rules configured on a dataset and return a compact pass/fail summary that Cobuild can use for validation.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildRunDatasetDataQualityRulesTool();
        }
    };

    @Autowired
    private DataQualityRulesToolsHelper dataQualityRulesToolsHelper;

    @Autowired
    private DataQualityRulesLaunchService launchService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private CobuildAbortHooks abortHooks;

    @Override
    public Optional<CobuildTool.LifecycleActivities<Result>> getLifecycleActivities(
        CobuildTool.ToolExecutionContext context,
        Request request) {
        // The start message is built from the request and the completion message from the Result.
        // Each passes a translation key, an English fallback that links to the dataset as
        // DATASET:projectKey.datasetName, and name/value pairs for the same values.
        return createDescriptionLifecycle(
            translate(
                context,
                "COBUILD.ACTIVITY.RUN_DATASET_DATA_QUALITY_RULES.STARTED",
                "**Running** data quality rules for dataset [%s](DATASET:%s.%s)".formatted(
                    request.datasetName(),
                    context.projectKey(),
                    request.datasetName()),
                "dataset",
                request.datasetName(),
                "projectKey",
                context.projectKey()),
            result -> translate(
                context,
                "COBUILD.ACTIVITY.RUN_DATASET_DATA_QUALITY_RULES.COMPLETED",
                "**Ran** data quality rules for dataset [%s](DATASET:%s.%s) (total: %d, passed: %d, warnings: %d, errors: %d)".formatted(
                    result.datasetName(),
                    context.projectKey(),
                    result.datasetName(),
                    result.totalRules(),
                    result.okCount(),
                    result.warningCount(),
                    result.errorCount()),
                "dataset",
                result.datasetName(),
                "total",
                result.totalRules(),
                "ok",
                result.okCount(),
                "warning",
                result.warningCount(),
                "error",
                result.errorCount(),
                "projectKey",
                context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(
        CobuildTool.ToolExecutionContext context,
        Request request,
        Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the dataset name is sent with the event, not the name itself.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        return new CobuildWt1Event("cobuild-dataset-data-quality-rules-run", params);
    }

    @Override
    public Result execute(
        CobuildTool.ToolExecutionContext context,
        Request request) throws Exception {
        // Throws if the caller lacks WRITE_CONF on the project or if the dataset does not exist.
        var dataset = dataQualityRulesToolsHelper.loadDatasetUnsafeMand(
            context.projectKey(),
            request.datasetName(),
            context.authCtx(),
            Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        var selectedRules = selectRules(dataset, request);
        // An empty selection is rejected before any job starts, for example when none of the given
        // rule ids exist on the dataset.
        if (selectedRules.isEmpty()) {
            throw new CobuildToolValidationException("No data quality rules matched the request for dataset '" + request.datasetName() + "'");
        }
        var modelDataset = Dataset.fromSerialized(dataset);
        // A null flag means a test run, so rule results are not persisted unless the caller passes
        // false explicitly.
        boolean isTestRun = request.isTestRun() == null || request.isTestRun();
        // A null or false `excludeAutoRun` passes true, meaning autorun rules are included, to
        // both run modes.
        var options = isTestRun
            ? DataQualityRulesLaunchService.RunOptions.testRun(!Boolean.TRUE.equals(request.excludeAutoRun()))
            : DataQualityRulesLaunchService.RunOptions.manualRun(
                !Boolean.TRUE.equals(request.excludeAutoRun()));
        // Non-partitioned datasets are computed on the "NP" pseudo-partition
        var runHandle = modelDataset.getModel().isPartitioned()
            ? launchService.computeRulesOnFullDataset(
                context.authCtx(),
                modelDataset,
                selectedRules,
                options)
            : launchService.computeRulesOnSinglePartition(
                context.authCtx(),
                modelDataset,
                selectedRules,
                "NP",
                options);
        // The hook ties Cobuild aborts to this job while the wait is in progress.
        // Try-with-resources removes it on both return and exception.
        try (var ignored = abortHooks.pushFutureJobHook(runHandle.jobId)) {
            var waited = futureService.waitForFinalResponse(runHandle);
            // A final response without a result, or with a null result, is reported as a
            // validation error rather than returning empty counts.
            if (!waited.hasResult || waited.result == null) {
                throw new CobuildToolValidationException("Rule execution did not return a result for dataset '"
                    + request.datasetName()
                    + "'");
            }
            return toResult(request.datasetName(), waited.result);
        }
    }

    /**
     * When explicit ids are given, they take precedence and `excludeAutoRun` is ignored. The
     * filter keeps rule-set order, collapses duplicate ids and silently drops unknown ids. For
     * example, ids [b, x, b] on rules [a, b, c] yield [b]. With no ids, the method returns either
     * the full rule list or only the rules that are not autorun.
     */
    private List<DataQualityRule> selectRules(SerializedDataset dataset, Request request) {
        var rules = dataset.getDataQualityRuleSet().getRules();
        if (request.ruleIds() != null && !request.ruleIds().isEmpty()) {
            Set<String> selectedRuleIds = request.ruleIds().stream().collect(Collectors.toSet());
            return rules.stream().filter(rule -> selectedRuleIds.contains(rule.getId())).toList();
        }
        if (!Boolean.TRUE.equals(request.excludeAutoRun())) {
            return rules;
        }
        return rules.stream().filter(rule -> !rule.autoRun).toList();
    }

    private Result toResult(
        String datasetName,
        AbstractCheckReport.DataQualityRulesComputationReport report) {
        // Every outcome is seeded with 0 so `computeIfPresent` always increments and the later
        // `get` calls never unbox a null.
        Map<AbstractCheckContext.CheckOutcome, Integer> counts = new EnumMap<>(AbstractCheckContext.CheckOutcome.class);
        for (AbstractCheckContext.CheckOutcome outcome : AbstractCheckContext.CheckOutcome.values()) {
            counts.put(outcome, 0);
        }
        // Counts are updated as a side effect of the map step. For example, outcomes OK, WARNING
        // and ERROR give ok=1, warning=1, error=1 and allRulesPassed=false.
        List<RuleResult> rules = report.results.stream().map(result -> {
            var outcome = result.value.outcome;
            counts.computeIfPresent(outcome, (ignoredKey, count) -> count + 1);
            DataQualityRule rule = result.getCheck();
            return new RuleResult(
                rule.getId(),
                rule.getDisplayName(),
                rule.getType(),
                outcome.name(),
                result.value.message);
        }).toList();
        int errors = counts.get(AbstractCheckContext.CheckOutcome.ERROR);
        // Only ERROR outcomes fail the run: WARNING and EMPTY still leave `allRulesPassed` true.
        // `totalRules` counts the report entries, not the selected rules.
        return new Result(
            true,
            errors == 0,
            datasetName,
            report.partition,
            report.startTime,
            report.endTime,
            rules.size(),
            counts.get(AbstractCheckContext.CheckOutcome.OK),
            counts.get(AbstractCheckContext.CheckOutcome.WARNING),
            errors,
            counts.get(AbstractCheckContext.CheckOutcome.EMPTY),
            rules);
    }
}
