/*
 * Manages the data quality rules stored on datasets and in templates, and reads and refreshes the
 * quality status history kept in the jobs database. Configuration methods such as saveConfig,
 * setMonitoring, saveExternalRulesIfNotExists and the template methods assert an attached
 * read-write transaction, then persist through DatasetSaveService or the templates DAO. Many
 * status methods instead assert that no transaction is attached and query ReadWriteJobsInternalDB,
 * opening a short read transaction of their own when they must list datasets. Cascading updates go
 * from partitions to the dataset object to the project through DataQualitySummaryService, with one
 * compute time shared by every level.
 */
package com.daltetra.dip.server.services.dataquality;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.dataquality.DataQualityTemplate;
import com.daltetra.dip.dataquality.DataQualityTemplatesDAO;
import com.daltetra.dip.dataquality.DatasetQuality;
import com.daltetra.dip.dataquality.UIRuleHistory;
import com.daltetra.dip.dataquality.rules.DataQualityBreakdown;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetParams;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.ExternalCheck;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Apart from the static logger, the only state is the injected collaborators, so one instance can
 * serve every caller.
 */
@Service
public class DataQualityService {
    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DataQualityTemplatesDAO dataQualityTemplatesDAO;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetSaveService datasetSaveService;

    /**
     * Receives the partition, object and project status updates issued by the update and delete
     * methods below.
     */
    @Autowired
    private DataQualitySummaryService dataQualitySummaryService;
    /**
     * Every history query, count and clear in this class goes through this jobs database service.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    private static final DKULogger logger = DKULogger.getLogger("dku.dataquality");

    /**
     * Static hook that only delegates to DataQualityRule; it touches no instance state.
     */
    public static void registerAdapters() {
        DataQualityRule.registerJsonAdapters();
    }

    /**
     * Replaces the dataset's rules and engine config, saves the dataset, and returns a map from
     * each new rule's client-side id to its freshly generated id.
     */
    public Map<String, String> saveConfig(SerializedDataset dataset, List<DataQualityRule> rules, MetricsEngineDesc.MetricsEngineConfig engineConfig, AuthCtx user)
            throws Exception {
        TransactionContext.assertAttachedRWTransaction();

        Map<String, String> result = new HashMap<>();
        final DataQualityRuleSet ruleSet = dataset.getDataQualityRuleSet();
        // The ids are collected before withRules replaces the rules. Taken afterwards, they would
        // make every incoming rule look existing, and no new rule would get a fresh id.
        Set<String> existingRuleIdsSet = ruleSet.getRules().stream().map(DataQualityRule::getId)
                .collect(Collectors.toSet());
        // A rule is new when its id is not in the stored set. For example, a rule sent as "tmp1"
        // gets a generated id, and the map returns "tmp1" with that id so the caller can remap its
        // references. If two new rules share one previous id, only the last mapping survives.
        for (DataQualityRule rule : rules) {
            if (!existingRuleIdsSet.contains(rule.getId())) {
                String previousId = rule.getId();
                rule.initializeId();
                result.put(previousId, rule.getId());
            }
        }
        ruleSet.withRules(rules);
        ProbesSet metrics = dataset.getMetrics();
        // The engine config is replaced wholesale and goes out in the same single save as the
        // rules.
        metrics.engineConfig = engineConfig;
        saveDataset(dataset.projectKey, dataset.name, user, dataset);
        return result;
    }

    /**
     * Finds the partitions whose checks must be recomputed because a rule was removed or had its
     * enabled flag toggled. No transaction assertion is made here.
     */
    public Set<String> getPartitionSetToRecompute_NT(List<DataQualityRule> rules, List<DataQualityRule> originalRules,
            SerializedDataset dataset) throws SQLException {
        // Collectors.toMap throws IllegalStateException if two incoming rules share an id.
        Map<String, Boolean> mapNewRulesIdToEnabled = rules.stream()
                .collect(Collectors.toMap(DataQualityRule::getId, r -> r.enabled));
        // Example: original rules a(on) and b(on), new rules a(off) and c(on). Rule a is toggled
        // and b is gone, so {a, b} is selected. Rule c exists only in the new list and is never
        // selected.
        Set<String> rulesToRecompute = originalRules.stream()
                .filter(r -> !mapNewRulesIdToEnabled.containsKey(r.getId())
                        || mapNewRulesIdToEnabled.get(r.getId()) != r.enabled)
                .map(DataQualityRule::getId).collect(Collectors.toSet());
        // Only partitions where at least one selected rule has computed checks are returned. An
        // empty selection is passed through as is.
        return jobsDatabaseService.getDistinctPartitionWhereChecksComputed(dataset.projectKey, dataset.name,
                rulesToRecompute);
    }

    /**
     * Any attached transaction is accepted here, unlike the writers, which require a read-write
     * one.
     */
    public DataQualityConfig getConfig(String projectKey, String datasetName) throws Exception {
        TransactionContext.assertAttachedTransaction();
        SerializedDataset dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        DataQualityRuleSet ruleSet = dataset.getDataQualityRuleSet();
        return new DataQualityConfig(ruleSet.getRules(), dataset.getMetrics().engineConfig);
    }

    /**
     * Returns true and saves only when the flag actually changes. Calling it again with the same
     * value is a no-op that returns false.
     */
    public boolean setMonitoring(SerializedDataset dataset, boolean monitor, AuthCtx user)
            throws Exception {
        TransactionContext.assertAttachedRWTransaction();

        DataQualityRuleSet ruleSet = dataset.getDataQualityRuleSet();
        if (ruleSet.monitor != monitor) {
            ruleSet.monitor = monitor;
            saveDataset(dataset.projectKey, dataset.name, user, dataset);
            return true;
        }

        return false;
    }

    public boolean getMonitoring(String projectKey, String datasetName) throws Exception {
        TransactionContext.assertAttachedTransaction();

        SerializedDataset dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        return dataset.getDataQualityRuleSet().monitor;
    }

    /**
     * A partitioned dataset uses its object-level last status. A non-partitioned one uses the
     * partition status stored under the fixed id "NP".
     */
    public DataQualityDailyStatus getDatasetStatusLast_NT(SerializedDataset dataset) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        return dataset.isPartitioned()
                ? DataQualityDailyStatus
                        .fromDataPoint(jobsDatabaseService.getLastDataQualityObjectStatus(dataset.projectKey, dataset.name))
                : DataQualityDailyStatus.fromDataPoint(
                        jobsDatabaseService.getLastDataQualityPartitionStatus(dataset.projectKey, dataset.name, "NP"));
    }

    /**
     * Splits the datasets by partitioning so that two batch queries replace one query per dataset,
     * then rebuilds the result in a second pass.
     */
    public Map<AnyLoc, DataQualityDailyStatus> getDatasetsStatusLast_NT(Collection<SerializedDataset> datasets)
            throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        List<AnyLoc> partitionedLocs = new ArrayList<>();
        List<AnyLoc> npLocs = new ArrayList<>();
        for (SerializedDataset dataset : datasets) {
            if (dataset.isPartitioned()) {
                partitionedLocs.add(new AnyLoc(dataset.projectKey, dataset.name));
            } else {
                npLocs.add(new AnyLoc(dataset.projectKey, dataset.name));
            }
        }

        Map<AnyLoc, ReadOnlyJobsInternalDB.DataQualityLastObjectPoint> partitioned = jobsDatabaseService
                .getLastDataQualityObjectStatusesForList(partitionedLocs);
        Map<AnyLoc, ReadOnlyJobsInternalDB.DataQualityPartitionPoint> np = jobsDatabaseService
                .getLastDataQualityPartitionStatusesForNPObjectList(npLocs);

        Map<AnyLoc, DataQualityDailyStatus> res = new HashMap<>();
        // Each dataset is looked up in the map that matches its kind. A dataset with no stored
        // point passes null to fromDataPoint. Duplicate entries map to the same key and overwrite
        // each other with the same status.
        for (SerializedDataset dataset : datasets) {
            AnyLoc loc = new AnyLoc(dataset.projectKey, dataset.name);
            DataQualityDailyStatus status = dataset.isPartitioned()
                    ? DataQualityDailyStatus.fromDataPoint(partitioned.get(loc))
                    : DataQualityDailyStatus.fromDataPoint(np.get(loc));
            res.put(loc, status);
        }

        return res;
    }

    /**
     * Builds a breakdown of the latest outcome. Its third argument is the enabled rule count minus
     * the outcome's total count.
     */
    public DataQualityBreakdown getDatasetBreakDownLast_NT(SerializedDataset dataset) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        // This counts the enabled entries of the rule set's checks list, not getRules().
        int enabledRuleCount = (int) dataset.getDataQualityRuleSet().checks.stream().filter(r -> r.enabled).count();
        ReadOnlyJobsInternalDB.DataQualityProjectPoint pt = dataset.isPartitioned()
                ? jobsDatabaseService.getLastDataQualityObjectStatus(dataset.projectKey, dataset.name)
                : jobsDatabaseService.getLastDataQualityPartitionStatus(dataset.projectKey, dataset.name, "NP");
        // A missing data point becomes DataQualityOutcome.NONE, so totalCount can always be
        // called.
        DataQualityOutcome outcome = pt == null ? DataQualityOutcome.NONE : pt.last;
        // Example: 5 enabled rules and a last outcome whose totalCount is 3 give 2. The scope is
        // PARTITION for partitioned datasets and RULE otherwise.
        return new DataQualityBreakdown(outcome,
                dataset.isPartitioned() ? DataQualityBreakdown.Scope.PARTITION : DataQualityBreakdown.Scope.RULE,
                enabledRuleCount - outcome.totalCount());
    }

    /**
     * Maps each partition to its last check outcome. A partition with history but no current
     * status point maps to null. A non-partitioned dataset yields only the key "NP".
     */
    public Map<String, AbstractCheckContext.CheckOutcome> getDatasetStatusLastEachPartition_NT(SerializedDataset dataset) throws SQLException {

        // The partition list comes from check history, legacy entries included, so it can be
        // larger than the set of partitions that have a status point.
        List<String> allPartitions = dataset.isPartitioned()
                ? jobsDatabaseService.getAllPartitionsWithChecksForObjectIncludingLegacy(
                        dataset.projectKey, dataset.name)
                : Collections.singletonList("NP");
        Map<String, ReadOnlyJobsInternalDB.DataQualityPartitionPoint> statuses = jobsDatabaseService
                .getLastDataQualityPartitionStatusesForObject(
                        dataset.projectKey, dataset.name);

        Map<String, AbstractCheckContext.CheckOutcome> res = new HashMap<>();
        for (String partitionId : allPartitions) {
            res.put(partitionId, statuses.containsKey(partitionId) ? statuses.get(partitionId).last.getOutcome() : null);
        }

        return res;
    }

    /**
     * Returns the latest quality for every dataset of the project and, on request, for the
     * datasets it exposes from other projects.
     */
    public Map<AnyLoc, DatasetQuality> getDatasetsStatusLastInProject_NT(String projectKey,
            boolean withForeignDatasets)
            throws SQLException, IOException {
        TransactionContext.assertNoAttachedTransaction();

        List<SerializedDataset> foreignDatasets = new ArrayList<>();
        List<SerializedDataset> localDatasets;
        // Dataset configs are read inside a short read transaction, which is closed before the
        // jobs database queries below. This matches the assertion that no transaction was attached
        // on entry.
        try (Transaction t = transactionService.beginRead()) {
            localDatasets = datasetsDAO.listUnsafe(projectKey);

            if (withForeignDatasets) {
                for (DatasetLocUtils.DatasetLoc datasetLoc : projectsService.getExposedDatasets(projectKey)) {
                    SerializedDataset dataset = datasetsDAO.getMandatoryUnsafe(datasetLoc);
                    foreignDatasets.add(dataset);
                }
            }
        }

        Map<AnyLoc, DatasetQuality> result = new HashMap<>();
        Map<String, ReadOnlyJobsInternalDB.DataQualityLastObjectPoint> dataPoints = jobsDatabaseService
                .getLastDataQualityObjectStatusesForProject(projectKey);
        Map<String, ReadOnlyJobsInternalDB.DataQualityPartitionPoint> npDataPoints = jobsDatabaseService.getLastDataQualityPartitionStatusesForNPProject(
                projectKey);

        // Local datasets are keyed by projectKey and dataset id. The per-project point maps are
        // indexed by dataset id alone, and which map is used depends on partitioning.
        localDatasets.forEach(sd -> {
            AnyLoc loc = new AnyLoc(projectKey, sd.getId());
            if (sd.isPartitioned()) {
                result.put(loc, DatasetQuality.fromDataPoint(dataPoints.get(sd.getId())));
            } else {
                result.put(loc, DatasetQuality.fromDataPoint(npDataPoints.get(sd.getId())));
            }
        });

        // Foreign datasets need batch queries by AnyLoc, because their points live under their own
        // projects. They are keyed by their own projectKey.
        if (withForeignDatasets) {
            List<AnyLoc> foreignDatasetsRefs = foreignDatasets.stream().map(sd -> new AnyLoc(sd.projectKey, sd.name))
                    .collect(Collectors.toList());
            Map<AnyLoc, ReadOnlyJobsInternalDB.DataQualityLastObjectPoint> foreignDataPoints = jobsDatabaseService
                    .getLastDataQualityObjectStatusesForList(foreignDatasetsRefs);
            Map<AnyLoc, ReadOnlyJobsInternalDB.DataQualityPartitionPoint> foreignNpDataPoints = jobsDatabaseService
                    .getLastDataQualityPartitionStatusesForNPObjectList(foreignDatasetsRefs);

            foreignDatasets.forEach(sd -> {
                AnyLoc loc = new AnyLoc(sd.projectKey, sd.getId());
                if (sd.isPartitioned()) {
                    result.put(loc, DatasetQuality.fromDataPoint(foreignDataPoints.get(loc)));
                } else {
                    result.put(loc, DatasetQuality.fromDataPoint(foreignNpDataPoints.get(loc)));
                }
            });
        }

        return result;
    }

    /**
     * Returns the daily statuses between startDay and endDay, in the same units as computeTime.
     */
    public List<DataQualityDailyStatus> getDatasetStatusTimeline_NT(SerializedDataset dataset, String partitionId,
            long startDay,
            long endDay) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        List<DataQualityDailyStatus> timeline = jobsDatabaseService
                .getDataQualityPartitionTimeline(dataset.projectKey, dataset.name, partitionId, startDay, endDay)
                .stream().map(DataQualityDailyStatus::new).collect(Collectors.toList());

        // Prepend the latest status known before the range so the timeline covers its start
        if (timeline.isEmpty() || timeline.get(0).computeTime != startDay) {
            // Example: the range starts at day 10 and the first stored point is at day 12. The
            // latest status known relative to day 10 is prepended, so the chart has a value at its
            // start. If none exists, the timeline stays as fetched and may be empty.
            ReadOnlyJobsInternalDB.DataQualityPartitionPoint mostRecentDataPoint = jobsDatabaseService
                    .getMostRecentDataQualityPartitionStatus(dataset.projectKey, dataset.name, partitionId, startDay);
            if (mostRecentDataPoint != null) {
                timeline.add(0, new DataQualityDailyStatus(mostRecentDataPoint));
            }
        }
        return timeline;
    }

    public DataQualityDailyStatus getProjectStatusLast_NT(String projectKey) throws SQLException {
        TransactionContext.assertNoAttachedTransaction();
        return DataQualityDailyStatus
                .fromDataPoint(jobsDatabaseService.getLastDataQualityProjectStatus(projectKey));
    }

    /**
     * Breaks down the project's last outcome against the number of monitored datasets.
     */
    public DataQualityBreakdown getProjectBreakDownLast_NT(String projectKey) throws SQLException, IOException {
        TransactionContext.assertNoAttachedTransaction();

        ReadOnlyJobsInternalDB.DataQualityProjectPoint pt = jobsDatabaseService.getLastDataQualityProjectStatus(projectKey);
        DataQualityOutcome outcome = pt == null ? DataQualityOutcome.NONE : pt.last;
        int count = 0;
        try (Transaction t = transactionService.beginRead()) {
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                // A dataset whose rules fail to deserialize is logged and left out of the count,
                // so one bad config does not fail the whole breakdown.
                try {
                    if (sd.getDataQualityRuleSet().monitor) {
                        ++count;
                    }
                } catch (JsonParseException e) {
                    logger.warn("Cannot deserialize the rules of " + sd.getFullName(), e);
                }
            }
        }
        // Example: 4 monitored datasets and a last outcome totalling 3 give 1. A project with no
        // status point uses NONE.
        return new DataQualityBreakdown(outcome,
                DataQualityBreakdown.Scope.OBJECT,
                count - outcome.totalCount());
    }

    /**
     * Works the same way as the dataset timeline, with project-level points. A missing start point
     * is filled in from the most recent earlier project status.
     */
    public List<DataQualityDailyStatus> getProjectStatusTimeline_NT(String projectKey, long startDay, long endDay)
            throws SQLException {
        TransactionContext.assertNoAttachedTransaction();

        List<DataQualityDailyStatus> timeline = jobsDatabaseService
                .getDataQualityProjectTimeline(projectKey, startDay, endDay)
                .stream().map(DataQualityDailyStatus::new).collect(Collectors.toList());

        if (timeline.isEmpty() || timeline.get(0).computeTime != startDay) {
            ReadOnlyJobsInternalDB.DataQualityProjectPoint mostRecentDataPoint = jobsDatabaseService
                    .getMostRecentDataQualityProjectStatus(projectKey, startDay);
            if (mostRecentDataPoint != null) {
                timeline.add(0, new DataQualityDailyStatus(mostRecentDataPoint));
            }
        }
        return timeline;
    }

    /**
     * Stamps every partition update and the cascade with one shared current time in milliseconds.
     */
    public void updateDatasetStatusForPartitionsCascade_NT(SerializedDataset dataset,
            Collection<String> partitionIds) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        long now = DateTime.now().getMillis();
        updateDatasetStatusForPartitionsCascade_NT(dataset, partitionIds, now);
    }

    /**
     * Updates each partition's status, then refreshes the object and project once, all with the
     * same computeTime.
     */
    public void updateDatasetStatusForPartitionsCascade_NT(SerializedDataset dataset,
            Collection<String> partitionIds, long computeTime) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        for (String partitionId : partitionIds) {
            dataQualitySummaryService.updatePartitionStatus_NT(dataset.getProjectKey(), dataset.name,
                    partitionId, computeTime);
        }
        // An empty partition collection updates nothing, not even the object or project. The
        // cascade always passes deleted=false and the dataset's current monitor flag.
        if (!partitionIds.isEmpty()) {
            updateObjectStatusCascade_NT(dataset.projectKey, dataset.name, computeTime,
                    dataset.getDisplayName(), dataset.getDataQualityRuleSet().monitor, false);
        }
    }

    /**
     * Refreshes only the object-level status and leaves the project summary as is.
     */
    public void updateObjectStatusNoCascade_NT(String projectKey, String datasetName, long computeTime,
            String displayName, boolean monitored, boolean deleted)
            throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        dataQualitySummaryService.updateDataQualityObjectStatus_NT(projectKey, datasetName, computeTime, displayName,
                monitored, deleted);
    }

    /**
     * The project update runs after the object update and reuses the same computeTime.
     */
    public void updateObjectStatusCascade_NT(String projectKey, String datasetName, long computeTime,
            String displayName, boolean monitored, boolean deleted)
            throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        dataQualitySummaryService.updateDataQualityObjectStatus_NT(projectKey, datasetName, computeTime, displayName,
                monitored, deleted);
        dataQualitySummaryService.updateDataQualityProjectStatus_NT(projectKey, computeTime);
    }

    /**
     * Fetches one filtered page of rule history and the total count for the same filters, in two
     * separate queries.
     */
    public UIRuleHistory.RuleFetchResult getDatasetRuleHistory_NT(SerializedDataset dataset, UIRuleHistory.PageFilters filters)
            throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        UIRuleHistory.RuleFetchResult result = new UIRuleHistory.RuleFetchResult();

        result.ruleHistory = jobsDatabaseService.getChecksWithFilter(dataset.projectKey, dataset.name, filters);
        result.totalRules = jobsDatabaseService.countCheckWithFilter(dataset.projectKey, dataset.name, filters);

        return result;
    }

    /**
     * The partition list is nullable and is passed through unchanged to the jobs database query.
     */
    public boolean hasDatasetRuleHistory_NT(SerializedDataset dataset, @Nullable List<String> partitionList)
            throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        return jobsDatabaseService.hasDataInChecksHistory(dataset.projectKey, dataset.name, partitionList);
    }

    /**
     * Splits every rule id ever seen in history into rules the dataset still holds and deleted
     * rules.
     */
    public UIRuleHistory.RuleList getAllRulesThatExisted_NT(SerializedDataset dataset, String partitionId)
            throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        UIRuleHistory.RuleList result = new UIRuleHistory.RuleList();
        Map<String, String> allRules = jobsDatabaseService.getAllRulesThatEverExisted(dataset.projectKey, dataset.name,
                partitionId);
        for (DataQualityRule rule : dataset.getDataQualityRuleSet().getRules()) {
            result.existingRules.put(rule.getId(), rule.getDisplayName());
            // Removing current ids from the history map leaves only the deleted ones. Example:
            // history {a, b, c} and current rules {a, d} give existing {a, d} and deleted {b, c}.
            // A current rule that never ran is still listed as existing.
            allRules.remove(rule.getId());
        }
        result.deletedRules.putAll(allRules);

        return result;
    }

    /**
     * After clearing the partition's history, the object and project statuses are recomputed at
     * the current time, so the summaries no longer reflect the cleared results.
     */
    public void deletePartitionHistory(SerializedDataset dataset, String partitionId) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        jobsDatabaseService.clearDataQualityForPartition(dataset.projectKey, dataset.name, partitionId);
        updateObjectStatusCascade_NT(dataset.projectKey, dataset.name, DateTime.now().getMillis(),
                dataset.getDisplayName(), dataset.getDataQualityRuleSet().monitor, false);
    }

    /**
     * Every save made here is tagged as a data quality rules edit on the dataset.
     */
    private void saveDataset(String projectKey, String datasetName, AuthCtx user, SerializedDataset dataset)
            throws Exception {
        TransactionContext.assertAttachedRWTransaction();

        datasetSaveService.saveWithCustomEvent(projectKey, datasetName, dataset, user,
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.DATASET, projectKey, datasetName, user,
                        TaggableObjectChangedEvent.ActionType.DATASET_DQ_RULES_EDIT));
    }

    /**
     * Adds an ExternalCheck rule for each given id the dataset does not already have, then saves.
     */
    public void saveExternalRulesIfNotExists(SerializedDataset sd, Set<String> externalRuleIds,
            AuthCtx user) throws Exception {
        TransactionContext.assertAttachedRWTransaction();

        final List<DataQualityRule> rules = sd.getDataQualityRuleSet().getRules();
        for (DataQualityRule rule : rules) {
            // This mutates the caller's set: ids already present on the dataset are removed from
            // it.
            externalRuleIds.remove(rule.getId());
        }
        List<DataQualityRule> externalRules = externalRuleIds.stream().map(id -> {
            // The id is passed both to the constructor and to withId, so the new rule carries
            // exactly the external id.
            DataQualityRule r = new ExternalCheck(id);
            r.withId(id);
            return r;
        }).collect(Collectors.toList());
        rules.addAll(externalRules);
        // The dataset is saved even when no rule was added.
        saveDataset(sd.projectKey, sd.name, user, sd);
    }

    /**
     * Maps each partition of the last run to its last check outcome. No transaction assertion is
     * made here.
     */
    public Map<String, AbstractCheckContext.CheckOutcome> getLastRunPartitions_NT(String projectKey, String datasetName) throws Exception {
        Collection<String> partitions = this.jobsDatabaseService.getLastRunPartitions(projectKey, datasetName);
        // Maps.transformValues returns a lazy view, so the outcome function runs on every read of
        // a value.
        return Maps.transformValues(jobsDatabaseService.getLastDataQualityPartitionStatusesForList(projectKey, datasetName, partitions),
                pt -> pt.last.getOutcome());
    }

    /**
     * True as soon as at least one check row exists for this single dataset.
     */
    public boolean datasetHasDataQualityHistory(DatasetLocUtils.DatasetLoc loc) throws SQLException {
        return jobsDatabaseService.getCheckHistoryCount(JobsdbDatasetParams.RetrievalScope.SINGLE_OBJECT, loc) > 0;
    }

    public boolean datasetHasMetricHistory(DatasetLocUtils.DatasetLoc loc, ReadOnlyJobsInternalDB.ProbeTypeFilter probeTypeFilter) throws SQLException {
        return jobsDatabaseService.hasMetricHistory(loc, probeTypeFilter);
    }

    public List<DataQualityTemplate> listDataQualityTemplatesUnsafe() throws IOException {
        return dataQualityTemplatesDAO.listUnsafe();
    }

    public DataQualityTemplate getDataQualityTemplateMandatoryUnsafe(String id) throws IOException {
        return dataQualityTemplatesDAO.getMandatoryUnsafe(id);
    }

    /**
     * Name must be non-blank and rules non-null, otherwise Preconditions throws
     * IllegalArgumentException. The description is not checked.
     */
    public DataQualityTemplate createTemplate(String name, String description, List<DataQualityRule> rules)
            throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        Preconditions.checkArgument(StringUtils.isNotBlank(name), "Template name is not specified");
        Preconditions.checkArgument(rules != null, "No rules specified for template");

        DataQualityTemplate dataQualityTemplate = new DataQualityTemplate(name, description, rules);
        dataQualityTemplatesDAO.save(dataQualityTemplate);

        return dataQualityTemplate;
    }

    /**
     * Saves the template after giving fresh ids to rules not in the stored version, and returns
     * the same old-to-new id map as saveConfig.
     */
    public Map<String, String> updateTemplate(DataQualityTemplate template)
            throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        Preconditions.checkArgument(StringUtils.isNotBlank(template.getId()), "Template id is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(template.getName()), "Template name is not specified");
        Preconditions.checkArgument(template.getRules() != null, "No rules specified for template");

        Map<String, String> result = new HashMap<>();

        // New rules are determined against the stored template, not the incoming one, so rules
        // added since the last save get new ids.
        DataQualityTemplate originalTemplate = dataQualityTemplatesDAO.getMandatory(template.getId());
        Set<String> existingRuleIdsSet = originalTemplate.getRules().stream().map(DataQualityRule::getId)
                .collect(Collectors.toSet());

        for (DataQualityRule rule : template.getRules()) {
            if (!existingRuleIdsSet.contains(rule.getId())) {
                String previousId = rule.getId();
                rule.initializeId();
                result.put(previousId, rule.getId());
            }
        }

        dataQualityTemplatesDAO.save(template);

        return result;
    }

    /**
     * Fails with IllegalArgumentException when the id is blank or no template with that id exists.
     */
    public void deleteTemplate(String id) throws IOException {
        TransactionContext.assertAttachedRWTransaction();

        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Template id is not specified");
        Preconditions.checkArgument(dataQualityTemplatesDAO.getOrNullUnsafe(id) != null, "Template doesn't exist");

        dataQualityTemplatesDAO.delete(id);
    }

    /**
     * Value returned by getConfig, pairing the dataset's rules with its metrics engine config.
     */
    @UIModel
    public static class DataQualityConfig {
        List<DataQualityRule> rules;
        MetricsEngineDesc.MetricsEngineConfig engineConfig;

        public DataQualityConfig(List<DataQualityRule> rules, MetricsEngineDesc.MetricsEngineConfig engineConfig) {
            super();
            this.rules = rules;
            this.engineConfig = engineConfig;
        }
    }
}
