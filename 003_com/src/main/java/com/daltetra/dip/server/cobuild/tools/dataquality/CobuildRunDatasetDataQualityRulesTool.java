/*
 * Runs the data quality rules configured on a dataset as an assistant tool and returns a compact
 * pass/fail summary. The static META entry declares the tool's name, request type, required
 * project privilege and profile capability, and builds a new handler for each use. execute loads
 * the dataset through the helper and narrows its rules with selectRules. It then launches a
 * computation, on the whole dataset when partitioned or on the "NP" partition otherwise, and
 * blocks on the returned future while an abort hook is registered for its job. toResult folds the
 * report into per-outcome counts; the lifecycle and event methods only describe a run for display
 * and telemetry.
 */
package com.daltetra.dip.server.cobuild.tools.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.futures.FutureResponse;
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

/**
 * Cobuild tool to execute data quality rules for a dataset.
 */
public class CobuildRunDatasetDataQualityRulesTool extends CobuildTool<CobuildRunDatasetDataQualityRulesTool.Request, CobuildRunDatasetDataQualityRulesTool.Result> {

    public static final String TOOL_NAME = "run_dataset_data_quality_rules";

    /**
     * In selectRules, a non-empty ruleIds takes precedence over excludeAutoRun. execute still
     * passes excludeAutoRun, inverted, into the run options even when ruleIds are given.
     */
    public record Request(@JsonSchemaDoc("Name of the dataset in DSS.") @NotBlank String datasetName,
                          @JsonSchemaDoc("Optional list of rule ids to run. If omitted or empty, all rules are considered.") @Nullable List<String> ruleIds,
                          @JsonSchemaDoc("When running all rules, optionally exclude autorun rules. Defaults to false.") @Nullable Boolean excludeAutoRun,
                          @JsonSchemaDoc("Whether to execute a test run that does not persist rule results. Defaults to true.") @Nullable Boolean isTestRun) {
    }

    /**
     * One entry per result in the computation report; outcome holds the CheckOutcome enum
     * constant's name.
     */
    public record RuleResult(String ruleId, String displayName, String type, String outcome, String message) {
    }

    /**
     * success is true whenever a Result is built, because failures are thrown as exceptions
     * instead. allRulesPassed depends only on errorCount, so warnings and empty outcomes still
     * count as passing.
     */
    public record Result(boolean success, boolean allRulesPassed, String dataset, String partition, long started,
                         long ended, int totalRules, int okCount, int warningCount, int errorCount, int emptyCount,
                         List<RuleResult> rules) {
    }

    /**
     * Registration requires the WRITE_CONF project privilege and a profile that may write project
     * content; each buildHandler call returns a new tool instance.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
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
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context,
                                                                        Request request) {
        // The started message names the dataset and project. The completed message is built from
        // the Result counts, and each message is followed by its named values for the translation.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.RUN_DATASET_DATA_QUALITY_RULES.STARTED",
                        "**Running** data quality rules for dataset [%s](DATASET:%s.%s)".formatted(request.datasetName(), context.projectKey(), request.datasetName()), "dataset", request.datasetName(), "projectKey", context.projectKey()),
                result -> translate(context, "COBUILD.ACTIVITY.RUN_DATASET_DATA_QUALITY_RULES.COMPLETED",
                        "**Ran** data quality rules for dataset [%s](DATASET:%s.%s) (total: %d, passed: %d, warnings: %d, errors: %d)".formatted(result.dataset(), context.projectKey(), result.dataset(), result.totalRules(), result.okCount(), result.warningCount(), result.errorCount()),
                        "dataset", result.dataset(), "total", result.totalRules(), "ok", result.okCount(), "warning", result.warningCount(), "error", result.errorCount(), "projectKey", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context,
                                       Request request,
                                       Result result) {
        JsonObject params = new JsonObject();
        // Only the hash of the dataset name is sent with the event, never the name itself.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        return new CobuildWt1Event("cobuild-dataset-data-quality-rules-run", params);
    }

    @Override
    public Result execute(ToolExecutionContext context,
                          Request request) throws Exception {
        // The helper checks WRITE_CONF inside a read transaction and throws a validation exception
        // if the dataset is absent.
        SerializedDataset serializedDataset = dataQualityRulesToolsHelper.loadDatasetUnsafeMand(context.projectKey(),
                request.datasetName(),
                context.authCtx(),
                Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        List<DataQualityRule> selectedRules = selectRules(serializedDataset, request);
        // An empty selection is rejected. This happens, for example, when no rule id matches, when
        // the dataset has no rules, or when every rule is autorun and excludeAutoRun is true.
        if (selectedRules.isEmpty()) {
            throw new CobuildToolValidationException("No data quality rules matched the request for dataset '" + request.datasetName() + "'");
        }

        Dataset dataset = Dataset.fromSerialized(serializedDataset);
        // A null isTestRun defaults to a test run. A null excludeAutoRun is treated as false, so
        // the flag passed on is true and autorun rules are included: null gives !false, which is
        // true.
        boolean isTestRun = request.isTestRun() == null || request.isTestRun();
        DataQualityRulesLaunchService.RunOptions options = isTestRun
                ? DataQualityRulesLaunchService.RunOptions.testRun(!Boolean.TRUE.equals(request.excludeAutoRun()))
                : DataQualityRulesLaunchService.RunOptions.manualRun(!Boolean.TRUE.equals(request.excludeAutoRun()));

        FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport> futureResponse;
        // Partitioned datasets are computed on the full dataset; non-partitioned ones are run
        // against the fixed partition id "NP".
        if (dataset.getModel().isPartitioned()) {
            futureResponse = launchService.computeRulesOnFullDataset(context.authCtx(), dataset, selectedRules, options);
        } else {
            futureResponse = launchService.computeRulesOnSinglePartition(context.authCtx(), dataset, selectedRules, "NP", options);
        }

        // The hook is bound to this job id only while waiting, and it is released when the try
        // block exits, including when an exception is thrown.
        try (var ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
            FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport> finalResponse = futureService.waitForFinalResponse(futureResponse);
            // A final response without a result raises an exception rather than producing a Result
            // with success false.
            if (!finalResponse.hasResult || finalResponse.result == null) {
                throw new CobuildToolValidationException("Rule execution did not return a result for dataset '" + request.datasetName() + "'");
            }

            return toResult(request.datasetName(), finalResponse.result);
        }
    }

    /**
     * A non-empty ruleIds filters the rules by id and keeps the rule set's order. Duplicate ids
     * collapse in the set, and ids with no matching rule are ignored. Otherwise all rules are
     * kept, or only the non-autorun ones when excludeAutoRun is TRUE. Example: rules [a (autorun),
     * b], ruleIds null and excludeAutoRun true give [b].
     */
    private List<DataQualityRule> selectRules(SerializedDataset dataset, Request request) {
        List<DataQualityRule> rules = dataset.getDataQualityRuleSet().getRules();
        if (request.ruleIds() != null && !request.ruleIds().isEmpty()) {
            Set<String> selectedRuleIds = request.ruleIds().stream().collect(Collectors.toSet());
            return rules.stream()
                    .filter(rule -> selectedRuleIds.contains(rule.getId()))
                    .toList();
        }

        if (!Boolean.TRUE.equals(request.excludeAutoRun())) {
            // The list from getRules is returned without filtering.
            return rules;
        }

        return rules.stream()
                .filter(rule -> !rule.autoRun)
                .toList();
    }

    private Result toResult(String datasetName, AbstractCheckReport.DataQualityRulesComputationReport report) {
        // Every outcome is seeded with 0, so computeIfPresent always finds its key and the
        // counts.get calls below never unbox null.
        Map<AbstractCheckContext.CheckOutcome, Integer> counts = new EnumMap<>(AbstractCheckContext.CheckOutcome.class);
        for (AbstractCheckContext.CheckOutcome outcome : AbstractCheckContext.CheckOutcome.values()) {
            counts.put(outcome, 0);
        }

        List<RuleResult> rules = report.results.stream()
                .map(ruleResult -> {
                    AbstractCheckContext.CheckOutcome outcome = ruleResult.value.outcome;
                    // The count is incremented inside map, so counts are complete only once toList
                    // has drained the stream, which happens before they are read below.
                    counts.computeIfPresent(outcome, (key, value) -> value + 1);
                    DataQualityRule rule = ruleResult.getCheck();
                    return new RuleResult(rule.getId(),
                            rule.getDisplayName(),
                            rule.getType(),
                            outcome.name(),
                            ruleResult.value.message);
                })
                .toList();

        // Example: report outcomes OK, WARNING, ERROR and EMPTY give a count of 1 each, totalRules
        // 4 and allRulesPassed false. totalRules counts the report's entries, not the selected
        // rules.
        int errorCount = counts.get(AbstractCheckContext.CheckOutcome.ERROR);
        int warningCount = counts.get(AbstractCheckContext.CheckOutcome.WARNING);

        return new Result(true,
                errorCount == 0,
                datasetName,
                report.partition,
                report.startTime,
                report.endTime,
                rules.size(),
                counts.get(AbstractCheckContext.CheckOutcome.OK),
                warningCount,
                errorCount,
                counts.get(AbstractCheckContext.CheckOutcome.EMPTY),
                rules);
    }
}
