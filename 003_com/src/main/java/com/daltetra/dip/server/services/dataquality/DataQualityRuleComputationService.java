/*
 * Runs data quality rules on a dataset one partition at a time. computeRulesAllPartitions_NT lists
 * the partitions and hands them to computeRules_NT, which calls computeOnPartition for each target
 * and then, when rule results are saved, refreshes the dataset statuses. For each partition,
 * selectRules keeps the rules that apply and probesFor builds the probes of the metrics they read.
 * The metrics are then computed, and each rule runs against them under a short-lived API ticket
 * before its result is saved when asked.
 */
package com.daltetra.dip.server.services.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.dataquality.RuleValidationError;
import com.daltetra.dip.dataquality.rules.MetricsBasedDataQualityRule;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsCheckRunReport;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationEnvironment;
import com.daltetra.dip.metrics.MetricsComputationService.MetricsComputationReport;
import com.daltetra.dip.metrics.MetricsEngineDesc.MetricsEngineContext;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckResult;
import com.daltetra.dip.metrics.checks.DatasetCheckContext;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.APITicketService.Ticket;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport.DataQualityRulesComputationReport;
import com.daltetra.dip.server.services.dataquality.AbstractValuedCheck.ValuedDataQualityRule;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService.RunOptions;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Computes data quality rules on a dataset, partition by partition: the metrics that the rules
 * read are computed first, then each selected rule runs on them. Results, and the metrics when
 * asked, are saved as for checks.
 */
@Service
public class DataQualityRuleComputationService {
    @Autowired private MetricsComputationService metricsComputationService;
    /**
     * Passed to each check context that the rules run with.
     */
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;
    @Autowired private APITicketService apiTicketService;
    @Autowired private DataQualityService dataQualityService;

    /**
     * Runs on every partition of the dataset (and on the whole dataset when asked); an
     * unpartitioned dataset has the single NP partition.
     */
    public Map<String, DataQualityRulesComputationReport> computeRulesAllPartitions_NT(AuthCtx authCtx, Dataset dataset, List<DataQualityRule> rules,
                                                                                      boolean computeForFullDataset, RunOptions options) throws Exception {
        List<Partition> partitions = new ArrayList<>();
        if (!dataset.getModel().isPartitioned()) {
            // An unpartitioned dataset is computed once, on the NP partition, and the separate
            // whole-dataset pass is turned off.
            partitions.add(Partition.newNP());
            computeForFullDataset = false;
        } else {
            // The handler is only needed to list partitions and is closed right after.
            try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset)) {
                partitions.addAll(handler.listPartitions());
            }
        }
        return computeRules_NT(authCtx, dataset, rules, partitions, computeForFullDataset, options);
    }

    /**
     * One report for each partition, keyed by partition id; the whole dataset comes first when
     * computeForFullDataset is set.
     */
    public Map<String, DataQualityRulesComputationReport> computeRules_NT(AuthCtx authCtx, Dataset dataset, List<DataQualityRule> rules,
                                                                         List<Partition> partitions, boolean computeForFullDataset, RunOptions options) throws Exception {
        List<Partition> targets = new ArrayList<>();
        if (computeForFullDataset) {
            // The ALL partition goes first, so the whole dataset leads the report map.
            targets.add(Partition.newALL(dataset.getPartitioningSchema()));
        }
        targets.addAll(partitions);

        // LinkedHashMap keeps the reports in computation order; a partition id given twice keeps
        // only its last report.
        Map<String, DataQualityRulesComputationReport> ret = new LinkedHashMap<>();
        for (Partition partition : targets) {
            DataQualityRulesComputationReport report = computeOnPartition(authCtx, dataset, rules, partition, options);
            ret.put(partition.id(), report);
        }
        // Runs once, after all partitions, with every computed partition id.
        if (options.saveRuleResult) {
            // the statuses that the data quality views read follow the saved results
            dataQualityService.updateDatasetStatusForPartitionsCascade_NT(dataset.getModel(), ret.keySet());
        }
        return ret;
    }

    private DataQualityRulesComputationReport computeOnPartition(AuthCtx authCtx, Dataset dataset, List<DataQualityRule> rules,
                                                                 Partition partition, RunOptions options) throws Exception {
        String description = String.format("dataset:%s partition:%s", dataset.getFullName(), partition.id());
        // Rules are filtered per partition, so the same rule list can yield different rules on
        // ALL, NP and ordinary partitions.
        List<DataQualityRule> selected = selectRules(rules, partition, options);

        MetricsComputationEnvironment environment = new MetricsComputationEnvironment();
        // Whether the run started from a build, and whether metric values are saved, reach the
        // metrics computation through the environment.
        environment.startedFromBuild = options.runOrigin instanceof DataQualityRunOrigin.Build;
        environment.doNotSaveMetricValues = !options.saveMetricsResult;
        // Metrics are computed before any rule runs, and only once per partition, whatever the
        // number of rules that read them.
        ProbesSet probes = probesFor(dataset, selected, options.computeAllMetrics);
        MetricsComputationReport metricsReport = metricsComputationService.computeMetrics(authCtx, dataset, MetricTargetType.DATASET, partition,
                probes, new MetricsEngineContext(authCtx), environment);
        metricsReport.description = description;

        // One timestamp serves both the check context and the saved results, so the saved values
        // line up with the run.
        DateTime timeCheck = DateTime.now();
        List<MetricsCheckRunReport> runs = new ArrayList<>();
        List<ValuedDataQualityRule> results = new ArrayList<>();
        // A ticket scoped to this dataset is created for each partition and expired in the finally
        // block, even when building the context throws.
        Ticket ticket = apiTicketService.createTicket(authCtx, "rules:DATASET." + dataset.getFullName(), dataset);
        try {
            // The rules read the metrics computed above through this context.
            DatasetCheckContext context = new DatasetCheckContext(dataset, partition, timeCheck.getMillis(), jobsDatabaseService, ticket,
                    dataset.getProjectKey(), metricsReport.computed, metricsReport.startTime);
            for (DataQualityRule rule : selected) {
                MetricsCheckRunReport runReport = new MetricsCheckRunReport(partition.id(), rule.getId());
                CheckResult result;
                try {
                    RuleValidationError error = rule.verifyPreConditions(dataset, metricsReport.computed);
                    // A failed precondition gives an ERROR result carrying its message, and the
                    // rule does not run.
                    result = error != null ? new CheckResult(CheckOutcome.ERROR, error.getMessage()) : rule.run(authCtx, context, runReport);
                } catch (Exception e) {
                    logger.error("Data quality rule " + rule.getId() + " failed to run", e);
                    runReport.handleException(e);
                    result = new CheckResult(CheckOutcome.ERROR, e.getLocalizedMessage());
                }
                results.add(new ValuedDataQualityRule(rule, result));
                runs.add(runReport);
            }
        } finally {
            apiTicketService.expireTicket(ticket);
        }

        if (options.saveRuleResult) {
            // Results are keyed by rule, in run order, for the save.
            Map<DataQualityRule, CheckResult> values = new LinkedHashMap<>();
            for (ValuedDataQualityRule result : results) {
                values.put(result.check, result.value);
            }
            metricsComputationService.saveChecksValues(dataset.getProjectKey(), dataset.getName(), partition, timeCheck, values, options.runOrigin);
        }
        return new DataQualityRulesComputationReport(description, metricsReport, runs, results, DateTime.now().getMillis(), false);
    }

    /**
     * The rules to run here: enabled ones unless disabled ones are asked for, auto-run or manual
     * as the options say, and, unless told to ignore it, whose compute mode covers the partition.
     */
    private List<DataQualityRule> selectRules(List<DataQualityRule> rules, Partition partition, RunOptions options) {
        List<DataQualityRule> ret = new ArrayList<>();
        for (DataQualityRule rule : rules) {
            if (!rule.enabled && !options.computeDisabledRules) continue;
            // Auto-run rules need computeAutoRunRules and the others need computeManualRules; a
            // rule whose option is off is dropped.
            if (rule.autoRun ? !options.computeAutoRunRules : !options.computeManualRules) continue;
            // The NP partition, or ignorePartitionSelectionMode, bypasses the compute-mode test.
            // Otherwise ALL needs includesALL and an ordinary partition needs includesPartition: a
            // rule that includes partitions but not ALL is skipped on the whole-dataset pass and
            // kept on each partition.
            if (!options.ignorePartitionSelectionMode && !partition.isNP()) {
                if (partition.isAll() ? !rule.getComputeMode().includesALL() : !rule.getComputeMode().includesPartition()) continue;
            }
            ret.add(rule);
        }
        return ret;
    }

    /**
     * The probes of the metrics that the rules read, enabled and computed on builds (the dataset
     * here is the run's copy: its saved settings stay unchanged), and, when all metrics are asked
     * for (a build), the dataset's other probes.
     */
    private ProbesSet probesFor(Dataset dataset, List<DataQualityRule> rules, boolean computeAllMetrics) {
        ProbesSet datasetProbes = dataset.getModel().getMetrics();
        List<Probe> probes = new ArrayList<>();
        for (DataQualityRule rule : rules) {
            // Only metrics-based rules read metrics; other rules add no probes.
            if (!(rule instanceof MetricsBasedDataQualityRule)) continue;
            for (Metric metric : ((MetricsBasedDataQualityRule) rule).getMetrics()) {
                Probe probe = metric.getMatchingProbe(datasetProbes.getProbes());
                // A metric with no matching probe on the dataset adds nothing.
                if (probe != null && !probes.contains(probe)) {
                    // a rule's metric is computed even when its probe is not active on the dataset
                    // or not computed on builds
                    probes.add(probe.withEnabled(true));
                    probe.computeOnBuildMode = Probe.ComputeMode.BOTH;
                }
            }
        }
        if (computeAllMetrics) {
            // Probes not already in the list are appended after the rules' own.
            datasetProbes.getProbes().stream().filter(probe -> !probes.contains(probe)).forEach(probes::add);
        }
        ProbesSet ret = new ProbesSet().withProbes(probes);
        // The dataset's engine settings are kept for the computation.
        ret.engineConfig = datasetProbes.engineConfig;
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.dataquality.rules");
}
