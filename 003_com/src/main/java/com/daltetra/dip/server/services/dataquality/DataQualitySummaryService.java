/*
 * Computes each day's data quality status at three levels and stores it in the jobs database, then
 * reads those statuses back into UI and public-API views. The levels are the rules of one
 * partition, one dataset (object) and one project. Writes flow upward: updatePartitionStatus_NT
 * stores per-rule ComputedRules with a partition point, updateDataQualityObjectStatus_NT folds the
 * last partition points of an object into an object point, and updateDataQualityProjectStatus_NT
 * folds the last object points into a project point plus the day's history refs. Each level reads
 * the level below from the database, so a new result reaches the project only after the lower
 * updates have run first. Days are UTC midnights from computeDay, and -1 marks a missing time.
 * Read paths skip datasets whose rule sets fail to deserialize, and the enrich methods replace run
 * origins the user may not see.
 */
package com.daltetra.dip.server.services.dataquality;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.dataquality.DataQualityOutcome;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.dataquality.UIRuleHistory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.metrics.checks.AbstractCheckContext.CheckOutcome;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.datasets.DataStewardService;
import com.daltetra.dip.server.recipes.ExtractFailedRowsSchemaGenerator;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.CheckDataPoint;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ComputedRule;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.DataQualityHistoryObjectPoint;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.DataQualityLastObjectPoint;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.DataQualityPartitionPoint;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.DataQualityProjectPoint;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ObjectHistoryRef;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.collect.Sets;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.dataquality.DataQualityOutcome.NONE;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Service
public class DataQualitySummaryService {
    /**
     * Writable jobs-database handle, used for every update call and, on the summary path, for the
     * last statuses of datasets that no longer exist; other reads go through
     * readOnlyJobsInternalDB.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    @Autowired
    private ScenariosService scenariosService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private ReadOnlyJobsInternalDB readOnlyJobsInternalDB;

    @Autowired
    private UsersService usersService;

    private static final DKULogger logger = DKULogger.getLogger("dku.dataquality.summary");

    /**
     * One row of the dataset quality panel: id, name, type, autoRun and computeMode come from the
     * rule config, and outcome, message, computationDate and runOrigin come from a check data
     * point when one is given; otherwise they stay null, "" and -1.
     */
    @UIModel
    public static class UIDataQualityRule {
        public String id;
        public String name;
        public String type;

        public @Nullable CheckOutcome outcome;
        /**
         * Set only through historyPoint; current status rows always carry null here.
         */
        public @Nullable CheckOutcome worstOutcome;

        public String message = "";

        // ts of the last time the rule has been computed
        public long computationDate = -1;

        public boolean autoRun;
        public boolean enabled;
        /**
         * True only for history rows whose rule is no longer in the dataset's rule set, as decided
         * in generateComputedRules.
         */
        public boolean deleted;

        public Probe.ComputeMode computeMode;
        /**
         * Copied from the check point, then possibly replaced by a redacted origin in
         * enrichAndRedactRunOrigin, which also fills scenarioName; both stay null until that runs.
         */
        public @Nullable DataQualityRunOrigin runOrigin;
        public @Nullable String scenarioName;

        /**
         * True when ExtractFailedRowsSchemaGenerator lists this rule among the rules it supports,
         * computed once per request by the callers.
         */
        public boolean supportsFailedRowsExtraction;

        /**
         * Shared by both factories; only the source of enabled, deleted and worstOutcome differs
         * between them.
         */
        private UIDataQualityRule(DataQualityRule rule, @Nullable CheckDataPoint checkDataPoint, @Nullable CheckOutcome worstOutcome, boolean enabled, boolean deleted, boolean supportsFailedRowsExtraction) {
            this.id = rule.getId();
            this.name = rule.getDisplayName();
            this.type = rule.getType();
            this.autoRun = rule.autoRun;
            this.enabled = enabled;

            if (checkDataPoint != null) {
                this.outcome = checkDataPoint.outcome;
                this.message = checkDataPoint.message;
                this.computationDate = checkDataPoint.time;
                this.runOrigin = checkDataPoint.runOrigin;
            }
            this.worstOutcome = worstOutcome;
            this.deleted = deleted;

            this.computeMode = rule.computeOnBuildMode;
            this.supportsFailedRowsExtraction = supportsFailedRowsExtraction;
        }

        /**
         * Used for past days: enabled and deleted come from the stored ComputedRule of that day,
         * not from the current rule config, so a rule since disabled or removed still shows how it
         * stood then.
         */
        public static UIDataQualityRule historyPoint(DataQualityRule rule, @Nullable CheckDataPoint checkDataPoint, @Nullable CheckOutcome worstOutcome, boolean enabled, boolean deleted, boolean supportsFailedRowsExtraction) {
            return new UIDataQualityRule(rule, checkDataPoint, worstOutcome, enabled, deleted, supportsFailedRowsExtraction);
        }

        /**
         * Used for the current view: enabled comes from the live rule, deleted is always false and
         * there is no daily worst outcome.
         */
        public static UIDataQualityRule currentStatusPoint(DataQualityRule rule, @Nullable CheckDataPoint checkDataPoint, boolean supportsFailedRowsExtraction) {
            return new UIDataQualityRule(rule, checkDataPoint, null, rule.enabled, false, supportsFailedRowsExtraction);
        }
    }

    /**
     * Wrapper sent to the UI; the list order is the display order chosen by the producing method.
     */
    @UIModel
    public static class UIDatasetDataQuality {
        public UIDatasetDataQuality(List<UIDataQualityRule> rules){
            this.rules = rules;
        }
        public List<UIDataQualityRule> rules;
    }

    // round to day (UTC)
    public long computeDay(long computeTime) {
        // Converting to UTC before taking the start of day makes the result independent of the
        // server's default zone; for example 90_000_000 ms (25 hours after the epoch) becomes
        // 86_400_000.
        return new DateTime(computeTime).withZone(DateTimeZone.UTC).withTimeAtStartOfDay().getMillis();
    }

    /**
     * Returns the latest status of each rule for one partition, built from the current rule set
     * and the last stored check per rule id.
     */
    public UIDatasetDataQuality getDatasetDataQualityRules_NT(SerializedDataset dataset, String partitionId, boolean allowDisabled) throws Exception {
        List<UIDataQualityRule> rules = new ArrayList<>();

        // Keyed by rule id; a rule that has never run has no entry and is shown with no outcome.
        Map<String, CheckDataPoint> checkDataPoints = readOnlyJobsInternalDB.getLastDatasetRulesStatus(dataset.projectKey, dataset.name, partitionId);

        // Enabled rules come first, then disabled rules only when allowDisabled is set; each group
        // keeps the rule-set order.
        List<DataQualityRule> orderedRules = Stream.concat(
                dataset.getDataQualityRuleSet().getRules().stream().filter(r -> r.enabled),
                allowDisabled ? dataset.getDataQualityRuleSet().getRules().stream().filter(r -> !r.enabled) : Stream.empty())
                .toList();

        // Collected into a set of ids so each row can test support with one lookup.
        Set<String> ruleIdsSupportedForExtraction = ExtractFailedRowsSchemaGenerator.getSupportedRules(orderedRules).stream().map(DataQualityRule::getId).collect(Collectors.toSet());

        for (DataQualityRule rule : orderedRules) {
            CheckDataPoint checkDataPoint = checkDataPoints.get(rule.getId());
            rules.add(UIDataQualityRule.currentStatusPoint(rule, checkDataPoint, ruleIdsSupportedForExtraction.contains(rule.getId())));
        }

        return new UIDatasetDataQuality(rules);
    }

    /**
     * Rebuilds the rule list of a partition as it stood for a given day, using stored
     * ComputedRules and their history checks rather than the live rule set.
     */
    public UIDatasetDataQuality getDatasetDataQualityRulesForDay_NT(SerializedDataset dataset, String partitionId, long startOfDayTimestamp) throws Exception {
        List<UIDataQualityRule> rules = new ArrayList<>();

        // These stored rule entries decide which rules appear and in what order; an empty list
        // yields an empty result without querying checks.
        List<ComputedRule> partitionSummary = readOnlyJobsInternalDB.getMostRecentDataQualityComputedRules(dataset.projectKey, dataset.name, partitionId, startOfDayTimestamp);
        if (!partitionSummary.isEmpty()){
            Map<ComputedRule, CheckDataPoint> checkDataPoints = readOnlyJobsInternalDB.getHistoryChecks(dataset.getProjectKey(), dataset.name, partitionId, partitionSummary);

            // Support is tested against the current rule set, so a rule that has since been
            // removed is never reported as supporting extraction.
            Set<String> ruleIdsSupportedForExtraction = ExtractFailedRowsSchemaGenerator.getSupportedRules(dataset.getDataQualityRuleSet().getRules()).stream().map(DataQualityRule::getId).collect(Collectors.toSet());
            for (ComputedRule rule : partitionSummary) {
                CheckDataPoint checkDataPoint = checkDataPoints.get(rule);

                // Don't return rules without a data point, or not run since that day and currently not enabled
                if (checkDataPoint == null || startOfDayTimestamp > checkDataPoint.time && !rule.enabled) {
                    continue;
                }

                // Rows are built from the check stored in the data point, so the name shown is
                // refreshed on that stored definition rather than taken from the live rule.
                checkDataPoint.check.updateDisplayName();
                // A point older than the requested day carries forward the last outcome, but the
                // daily worst belongs to another day, so it is blanked; for a point on or after
                // the day the stored worst is kept.
                CheckOutcome worstDailyOutcome = startOfDayTimestamp > checkDataPoint.time ? null : rule.worstDailyOutcome;
                rules.add(UIDataQualityRule.historyPoint(checkDataPoint.check, checkDataPoint, worstDailyOutcome, rule.enabled, rule.deleted, ruleIdsSupportedForExtraction.contains(rule.id)));
            }
        }
        return new UIDatasetDataQuality(rules);
    }

    /**
     * Builds one summary row per object listed in the history refs for a day, taking its status
     * from the exact history point and its metadata from the current dataset config, or from the
     * last stored status when the dataset no longer exists.
     */
    public List<UIDProjectDatasetDataQuality> getProjectSummaryStatusForDay_NT(String projectKey, List<SerializedDataset> sds, long startOfDayTimestamp) throws SQLException, IOException {
        Map<String, SerializedDataset> serializedDatasetMap = filterDatasetsWithValidRuleset(sds);

        // One read transaction resolves every distinct steward and default steward login used
        // below.
        Map<String, PublicUser> loginToPublicUserMap = getLoginToPublicUserMapForSd(serializedDatasetMap.values());

        List<ObjectHistoryRef> objectHistoryRefs = readOnlyJobsInternalDB.getMostRecentDataQualityObjectHistoryRefs(projectKey, startOfDayTimestamp);
        // Keyed by object id; an object without an exact history point falls into the empty-point
        // branch below.
        Map<String, DataQualityHistoryObjectPoint> objectDataPoints = readOnlyJobsInternalDB.getExactDataQualityObjectStatusesForHistoryRefList(projectKey, objectHistoryRefs);

        List<AnyLoc> deletedDatasetsLocs = new ArrayList<>();

        // Collectors.toMap throws IllegalStateException if two refs share an objectId. The lambda
        // also appends to deletedDatasetsLocs, so the collect must finish before that list is used
        // further down.
        Map<String, UIDProjectDatasetDataQuality> datasetStatuses = objectHistoryRefs.stream().map(s -> s.objectId).collect(Collectors.toMap(Function.identity(), objectId -> {
            DataQualityHistoryObjectPoint point = objectDataPoints.get(objectId);
            SerializedDataset sd = serializedDatasetMap.get(objectId);

            // The placeholder has -1 for both times and NONE outcomes; it counts as monitored only
            // when the dataset still exists with monitoring on, and as deleted when no current
            // config was found.
            if (point == null) {
                // There might be valid object points that are further in the past, but we don't want to merge all status across the history
                // we prefer to be transparent on when we know that the dataset was not ok.
                // Therefore, empty point and will display it without a status
                point = new DataQualityHistoryObjectPoint(projectKey,
                    objectId,
                    -1L,
                    -1L,
                    NONE,
                    NONE,
                    sd != null && sd.getDataQualityRuleSet().monitor,
                    sd == null);

            } else if (point.timestamp != startOfDayTimestamp){
                // The data point might be form a further point a history
                // We won't display the worst outcome for this day
                point = new DataQualityHistoryObjectPoint(projectKey,
                    objectId,
                    point.timestamp,
                    point.lastRunRuleComputeTime,
                    point.last,
                    NONE,
                    point.monitored,
                    point.deleted);
            }

            // Fields not set below keep the class defaults, such as lastBuildDate -1 and zero rule
            // counts.
            UIDProjectDatasetDataQuality projectDatasetDataQuality = new UIDProjectDatasetDataQuality();

            // For an existing dataset, steward logins without a resolved user give null through
            // getOrDefault.
            if (sd != null) {
                projectDatasetDataQuality.id = sd.getDisplayName();
                projectDatasetDataQuality.tags = sd.tags;
                projectDatasetDataQuality.datasetType = sd.type;
                projectDatasetDataQuality.dataSteward = loginToPublicUserMap.getOrDefault(sd.dataSteward, null);
                String defaultDataStewardLogin = DataStewardService.getDefaultDataStewardLogin(sd);
                projectDatasetDataQuality.defaultDataSteward = loginToPublicUserMap.getOrDefault(defaultDataStewardLogin, null);
                projectDatasetDataQuality.numberEnabledRules = sd.getDataQualityRuleSet().getEnabledRules().size();
                projectDatasetDataQuality.isPartitioned = sd.isPartitioned();
                projectDatasetDataQuality.partitioning = sd.partitioning;

            } else {
                // Queued so that the dataset's last stored display name can be fetched in one
                // batch after the stream, since no config is left to name it.
                deletedDatasetsLocs.add(new AnyLoc(projectKey, objectId));
                projectDatasetDataQuality.datasetType = "Dataset"; // We do not keep the dataset type in the check points
                // isNowDeleted reflects today's config, while deleted below reflects the history
                // point; a dataset deleted and recreated can have them differ.
                projectDatasetDataQuality.isNowDeleted = true;
            }
            // Monitored and deleted come from the history point, not the current config, so the
            // row shows the state recorded for that day.
            projectDatasetDataQuality.monitored = point.monitored;
            projectDatasetDataQuality.deleted = point.deleted;
            projectDatasetDataQuality.datasetQuality = new DataQualityDailyStatus(point);
            projectDatasetDataQuality.lastRunRuleComputeTime = point.lastRunRuleComputeTime;
            return projectDatasetDataQuality;
        }));

        // Batch lookup of last object statuses for the deleted datasets collected above.
        Map<AnyLoc, DataQualityLastObjectPoint> lastDatasetsStatus = jobsDatabaseService.getLastDataQualityObjectStatusesForList(deletedDatasetsLocs);
        lastDatasetsStatus.forEach((loc, dp) -> {
            // Each returned loc is one of the queued deleted ones, so the row exists; a deleted
            // dataset with no stored last status keeps a null id and is dropped by the filter
            // below.
            datasetStatuses.get(loc.getId()).id = dp.displayName;
        });

        // Keeps rows with a non-blank id, and drops deleted datasets whose day status has no worst
        // outcome; for example a deleted row with worstOutcome null is left out, while the same
        // row with a failing worst outcome stays.
        return datasetStatuses.values().stream().filter(
            status -> isNotBlank(status.id) && (!status.deleted || status.datasetQuality.worstOutcome != null)
        ).toList();
    }

    /**
     * Collects the steward and default steward logins of the datasets and resolves each distinct
     * non-null login once, all inside a single read transaction.
     */
    private Map<String, PublicUser> getLoginToPublicUserMapForSd(Collection<SerializedDataset> sds) throws IOException {
        Map<String, PublicUser> loginToPublicUserMap = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            for (SerializedDataset sd : sds) {
                String dataStewardLogin = sd.getDataSteward();
                if (dataStewardLogin != null && !loginToPublicUserMap.containsKey(dataStewardLogin)) {
                    PublicUser pu = usersService.getPublicUser(dataStewardLogin);
                    loginToPublicUserMap.put(dataStewardLogin, pu);
                }

                String defaultDataStewardLogin = DataStewardService.getDefaultDataStewardLogin(sd);
                if (defaultDataStewardLogin != null && !loginToPublicUserMap.containsKey(defaultDataStewardLogin)) {
                    PublicUser pu = usersService.getPublicUser(defaultDataStewardLogin);
                    loginToPublicUserMap.put(defaultDataStewardLogin, pu);
                }
            }
        }
        return loginToPublicUserMap;
    }

    /**
     * Same lookup for a plain list of logins: null entries are skipped and repeated logins are
     * resolved only the first time.
     */
    private Map<String, PublicUser> getLoginToPublicUserMap(List<String> logins) throws IOException {
        Map<String, PublicUser> loginToPublicUserMap = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            for (String login : logins) {
                if (login != null && !loginToPublicUserMap.containsKey(login)) {
                    PublicUser pu = usersService.getPublicUser(login);
                    loginToPublicUserMap.put(login, pu);
                }
            }
        }
        return loginToPublicUserMap;
    }

    /**
     * Recomputes the status of one partition after its rules ran: it reads the current rule set
     * and the last check of each rule, merges them with what was already stored for the same UTC
     * day, and saves the per-rule entries and the partition point in one call.
     */
    public void updatePartitionStatus_NT(String projectKey, String datasetName, String partitionId, long computeTime) throws Exception {
        long computeDay = computeDay(computeTime);
        // Must be called with no transaction attached; the method opens its own short read
        // transaction for the config and then writes through the jobs database.
        TransactionContext.assertNoAttachedTransaction();

        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
           dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        DataQualityRuleSet ruleset = dataset.getDataQualityRuleSet();
        // The LinkedHashSet keeps the rule-set order of the enabled ids and drops duplicates.
        Set<String> enabledRuleIds = new LinkedHashSet<>(ruleset.getEnabledRuleIds());
        // Includes disabled rules, so a rule counts as deleted only when it has left the rule set
        // entirely.
        Set<String> existingRuleIds = ruleset.getRules().stream().map(DataQualityRule::getId).collect(Collectors.toSet());

        // Keyed by check name, while the lookups below use rule ids as keys; toMap throws
        // IllegalStateException on two checks with the same name.
        Map<String, CheckDataPoint> dataPoints = readOnlyJobsInternalDB.getLastChecks(projectKey, datasetName, partitionId)
            .stream().collect(Collectors.toMap(c -> c.name, Function.identity()));

        // Latest run time among enabled rules that have a check; for example times 100 and 250
        // give 250, and no checks at all give -1.
        long lastRunRuleComputeTime = enabledRuleIds.stream()
            .filter(dataPoints::containsKey)
            .map(ruleId -> dataPoints.get(ruleId).time)
            .reduce(-1L, Math::max);

        // One entry per enabled rule, with null for an enabled rule that has no check yet, so
        // unrun rules are passed to DataQualityOutcome rather than left out.
        DataQualityOutcome partitionLastOutcome = new DataQualityOutcome(
            enabledRuleIds.stream().map(dataPoints::get).map(dp -> dp == null ? null : dp.outcome));


        // What each rule had recorded as its worst outcome while enabled earlier on this same day;
        // entries with null are dropped before the merge.
        Map<String, CheckOutcome> previousWorstWhileEnabled = readOnlyJobsInternalDB.getExactDayDataQualityComputedRules(projectKey, datasetName, partitionId, computeDay).stream()
            .filter(r -> r.worstDailyOutcomeWhileEnabled != null)
            .collect(Collectors.toMap(
                r -> r.id,
                r -> r.worstDailyOutcomeWhileEnabled,
                (x, y) -> y, // If multiple entries exist, use y as the chosen value
                LinkedHashMap::new
            ));

        // Worst outcome of each rule over this day for the partition, as stored by earlier runs.
        Map<String, CheckOutcome> worstOutcomes = readOnlyJobsInternalDB.getExactDayDataQualityRuleWorstOutcomeForPartition(projectKey, datasetName, partitionId, computeDay);

        List<ComputedRule> computedRules = generateComputedRules(dataPoints, worstOutcomes, previousWorstWhileEnabled, existingRuleIds, enabledRuleIds);

        // Built only from worstDailyOutcomeWhileEnabled, so outcomes a rule produced while
        // disabled never count toward the partition's worst.
        DataQualityOutcome partitionWorstOutcome = new DataQualityOutcome(computedRules.stream().map(r -> r.worstDailyOutcomeWhileEnabled));

        DataQualityPartitionPoint toSave = new DataQualityPartitionPoint(projectKey, datasetName, partitionId, computeTime, lastRunRuleComputeTime, partitionLastOutcome, partitionWorstOutcome);

        // The partition point and its rule entries are persisted together in this single call.
        jobsDatabaseService.updateDataQualityPartitionStatus(toSave, computedRules);
    }

    /**
     * Generates a list of {@link ComputedRule} based on the provided data points, outcomes, and enabled rule IDs.
     *
     * <p>The method combines enabled rule IDs with previous worst outcomes while enabled, looks up their corresponding {@link CheckDataPoint},
     * and constructs a {@link ComputedRule} for each valid entry. A rules is considered deleted if it is not in the rule set anymore
     */
    public static List<ComputedRule> generateComputedRules(
        Map<String, CheckDataPoint> dataPoints,
        Map<String, CheckOutcome> worstOutcomes,
        Map<String, CheckOutcome> previousWorstWhileEnabled,
        Collection<String> existingRuleIds,
        Collection<String> enabledRuleIds){
        // Example: enabled {a, b}, previous {c: FAIL}, checks for a and c only; b is dropped for
        // lack of a check, a takes today's worst, and c, now disabled, keeps FAIL as its worst
        // while enabled. Enabled ids come first in the output, then ids known only from earlier in
        // the day.
        return Stream.concat(
                // ensure newly enabled rules, but also rules deleted during this computed day or previously enabled rules are added
                enabledRuleIds.stream(),
                previousWorstWhileEnabled.keySet().stream()
            ).distinct()
            .map(dataPoints::get)
            .filter(Objects::nonNull) // should not be null, still avoid NPE
            .map(p -> {
                // The id is read back from the check of the point, which is the rule the row
                // describes.
                String ruleId = p.check.getId();

                boolean isEnabled = enabledRuleIds.contains(ruleId);
                boolean isDeleted = !existingRuleIds.contains(ruleId);

                // should not be null, update previous worst, still add the point
                CheckOutcome worst = worstOutcomes.get(ruleId);
                // A rule disabled during the day keeps the worst it reached while still enabled,
                // instead of having it replaced by results from while it was off.
                CheckOutcome worstWhileEnabled = isEnabled ? worst : previousWorstWhileEnabled.get(ruleId);
                // The session index comes from the check point, tying the entry to the run that
                // produced that check.
                return new ComputedRule(ruleId, p.sessionIndex, worst, worstWhileEnabled, isDeleted, isEnabled);
            }).toList();
    }

    /**
     * Recomputes the status of one dataset by combining the last status of each of its partitions,
     * then saves an object point and the monitored flag.
     */
    public void updateDataQualityObjectStatus_NT(String projectKey, String objectId, long computeTime, String displayName, boolean monitored, boolean deleted) throws SQLException {
        String logPrefix = String.format("Computing Data Quality Object Status for project %s and object %s", projectKey, objectId);
        logger.debug(logPrefix + ": start");

        long computeDay = computeDay(computeTime);

        // Last stored point of every partition of the object.
        Collection<DataQualityPartitionPoint> lastPartitionRuns = readOnlyJobsInternalDB.getLastDataQualityPartitionStatusesForObject(projectKey, objectId).values();

        // Latest rule run across partitions, or -1 when no partition has one.
        long lastRunRuleComputeTime = lastPartitionRuns.stream().map(pt -> pt.lastRunRuleComputeTime).reduce(-1L, Math::max);

        // We still need to compute the status for the computation day even if we didn't compute the rules for this day yet
        DataQualityLastObjectPoint lastDataPoint = readOnlyJobsInternalDB.getLastDataQualityObjectStatus(projectKey, objectId);

        // We need to review the structure of calculating the status for Non-Partitioned Datasets
        // If the lastRunRuleComputeTime of a partition are different than the rest of the other partitions, we don't include in the computation of the lastOutcome and worstOutcome
        // This is an approximation, we know that the lastRunRuleComputeTime could be different, but for most of the case it will be fine
        // A better solution would be to use the the most recent version of the status for this partition
        long mostRecentDayWithRuns = lastRunRuleComputeTime == -1L ? -1L : computeDay(lastRunRuleComputeTime);
        // A Supplier is used because a Stream can be consumed only once and this filter is read
        // twice. Only partitions that ran on or after the start of the latest run day are kept.
        // For example, a latest run at 90_000_000 gives day 86_400_000, which drops a partition
        // last run at 50_000_000. With no runs the bound is -1, which keeps every partition.
        Supplier<Stream<DataQualityPartitionPoint>> relevantPartitionRuns = () -> lastPartitionRuns.stream().filter(pt -> pt.lastRunRuleComputeTime >= mostRecentDayWithRuns);
        logger.trace(() -> logPrefix + ": lastRunRuleComputeTime=" + lastRunRuleComputeTime + ", mostRecentDayWithRuns=" + mostRecentDayWithRuns);

        // Override monitored status if the dataset is deleted
        monitored = monitored && !deleted;

        // The last outcome combines the last outcomes of the kept partitions only.
        DataQualityOutcome last = new DataQualityOutcome(relevantPartitionRuns.get()
            .map(pt -> pt.last.getOutcome()));

        // A worst outcome exists only when the latest run falls on the day being computed;
        // otherwise the day has had no run yet and NONE is stored.
        DataQualityOutcome worst = mostRecentDayWithRuns == computeDay ?
            new DataQualityOutcome(relevantPartitionRuns.get().map(pt -> pt.worst.getOutcome())):
            NONE;

        // The earlier worst monitored outcome is reused only when the stored point is from this
        // day; an older point means the day starts with none.
        CheckOutcome previousWorstMonitored = lastDataPoint == null || lastDataPoint.timestamp < computeDay ? null : lastDataPoint.worstMonitoredOutcome;
        // While unmonitored the previous value is carried over, so a bad result recorded earlier
        // in the day while monitored is not erased.
        CheckOutcome updatedWorstMonitored = monitored ? worst.getOutcome() : previousWorstMonitored;
        logger.trace(() -> logPrefix + ": computed lastOutcome=" + last.getOutcome() + ", worstOutcome=" + worst.getOutcome() + ", updatedWorstMonitored=" + updatedWorstMonitored);

        // The display name is stored on the point, which is where later views find the name of a
        // dataset once it is deleted.
        DataQualityLastObjectPoint toSave = new DataQualityLastObjectPoint(projectKey, objectId, computeTime, lastRunRuleComputeTime, last, worst, displayName, updatedWorstMonitored, deleted);
        // The monitored flag is passed beside the point because the stored point has no monitored
        // field of its own here.
        jobsDatabaseService.updateDataQualityObjectStatus(toSave, monitored);

        logger.debug(logPrefix + ": done");
    }

    /** Filter out datasets with invalid rulesets.
     * This is typically caused when some of the JSON fields of the DataQualityRuleSet or of the rule are not deserializable.
     * @param sds          dataset to filter
     * @return map of dataset names to dataset where we ensured the rulesets are deserializable
     */
    public Map<String, SerializedDataset> filterDatasetsWithValidRuleset(List<SerializedDataset> sds) {
        // The result is keyed by dataset name, and a later dataset with the same name replaces an
        // earlier one.
        Map<String, SerializedDataset> nonBrokenDatasets = new HashMap<>(sds.size());
        for (SerializedDataset sd : sds) {
            try {
                sd.getDataQualityRuleSet(); // Try to deserialize the rules, throws if invalid
                nonBrokenDatasets.put(sd.name, sd);
            } catch (JsonParseException e) {
                logger.warn("Cannot deserialize the rules of " +  sd.getFullName(), e);
            }
        }
        return nonBrokenDatasets;
    }

    /**
     * Recomputes the status of a project for the day of computeTime from the last status of each
     * dataset, and records which day's object point each dataset contributes to the project
     * history.
     */
    public void updateDataQualityProjectStatus_NT(String projectKey, long computeTime) throws IOException, SQLException {
        String logPrefix = String.format("Computing Data Quality Project Status for project %s", projectKey);
        logger.debug(logPrefix + ": start");

        long computeDay = computeDay(computeTime);
        List<SerializedDataset> sds;
        // The read transaction covers only the dataset listing; everything after reads or writes
        // the jobs database.
        try (Transaction t = transactionService.beginRead()) {
            sds = datasetsDAO.listUnsafe(projectKey);
        }
        Map<String, SerializedDataset> allDatasets = filterDatasetsWithValidRuleset(sds);
        logger.trace(() -> logPrefix + ": datasets loaded: " + JSON.prettyLog(allDatasets.keySet()));

        // Objects that already have a history ref for this exact day; toMap throws
        // IllegalStateException if an objectId repeats.
        Map<String, ObjectHistoryRef> todayObjectRefs = readOnlyJobsInternalDB.getExactDayDataQualityObjectHistoryRefs(projectKey, computeDay).stream()
            .collect(Collectors.toMap(md -> md.objectId, Function.identity()));
        logger.trace(() -> logPrefix + ": today's object refs: " + JSON.prettyLog(todayObjectRefs.keySet()));

        // List history of object ids and the last point that we renewed
        List<AnyLoc> relevantDatasetsLocs = Sets.union(allDatasets.keySet(), todayObjectRefs.keySet())
                .stream().map(id -> new AnyLoc(projectKey, id)).toList();
        // The union covers both existing datasets and objects referenced today, such as datasets
        // deleted during the day.
        logger.trace(() -> logPrefix + ": relevant datasets: " +  JSON.prettyLog(relevantDatasetsLocs));

        // Last stored object point per location; locations without one are absent from the map.
        Map<AnyLoc, DataQualityLastObjectPoint> dataPoints = readOnlyJobsInternalDB.getLastDataQualityObjectStatusesForList(relevantDatasetsLocs);
        // create the history for that day,
        // if the object has a data point from a different day, then add it to the history
        // if it has not data point, create an empty history point
        // Do not add it to the history if the data point represents a deleted object that didn't run any rules
        logger.trace(() -> logPrefix + ": data points loaded: " +  JSON.prettyLog(dataPoints.keySet()));

        List<ObjectHistoryRef> newObjectHistoryRefs = relevantDatasetsLocs.stream().map(
            loc -> {
                // True whenever a last point exists, whatever its day; the day itself is taken
                // from the point's timestamp below.
                boolean objectHasEntryToday = dataPoints.containsKey(loc);
                if (objectHasEntryToday) {
                    DataQualityLastObjectPoint dataPoint = dataPoints.get(loc);

                    // avoid creating an empty history object ref for deleted object that have nothing to show
                    if (dataPoint.deleted && dataPoint.worst.getOutcome() == null) {
                        return null;
                    }

                    // we add in the history the last point that we updated
                    long dataPointComputeDay = computeDay(dataPoint.timestamp);
                    // The ref points to the day of the last update, which can be earlier than
                    // computeDay when the dataset was not recomputed today.
                    return new ObjectHistoryRef(loc.getId(), dataPointComputeDay);
                } else {
                    // A day of -1 records that the object has no status at all, which shows up
                    // later as an empty history row.
                    return new ObjectHistoryRef(
                        loc.getId(),
                        -1L);
                }
            }
        ).filter(Objects::nonNull).toList();
        logger.trace(() -> logPrefix + ": history refs: " +  JSON.prettyLog(newObjectHistoryRefs));

        // The project worst outcome is the union of all the monitored object last point of the same day
        DataQualityOutcome worstOutcome = new DataQualityOutcome(dataPoints.values().stream()
            .filter(dp -> dp.timestamp >= computeDay)
            .map(dp -> dp.worstMonitoredOutcome));

        // Ignore the deleted dataset and non-monitored datasets in the projectPoint
        DataQualityOutcome lastOutcome = new DataQualityOutcome(dataPoints.values().stream()
            .filter(pt -> !pt.deleted)
            .filter(pt -> allDatasets.containsKey(pt.objectId) && allDatasets.get(pt.objectId).getDataQualityRuleSet().monitor)
            .map(pt -> pt.last.getOutcome()));

        // Uses the same filter as the last outcome: only non-deleted datasets that still parse and
        // are monitored count, and -1 is the result when none do. The worst outcome above instead
        // takes every point dated on or after computeDay, including deleted and unmonitored ones.
        long lastRunRuleComputeTime = dataPoints.values().stream()
            .filter(pt -> !pt.deleted && allDatasets.containsKey(pt.objectId) && allDatasets.get(pt.objectId).getDataQualityRuleSet().monitor)
            .map(pt -> pt.lastRunRuleComputeTime)
            .reduce(-1L, Math::max);

        logger.trace(() -> logPrefix + ": outcomes computed: lastRunRuleComputeTime=" + lastRunRuleComputeTime + ", last=" + lastOutcome.getOutcome() + ", worst=" +  worstOutcome.getOutcome());

        DataQualityProjectPoint toSave = new DataQualityProjectPoint(projectKey, computeTime, lastRunRuleComputeTime, lastOutcome, worstOutcome);

        // The project point and all the history refs for the day are written in this single call.
        jobsDatabaseService.updateDataQualityProjectStatus(toSave, newObjectHistoryRefs);

        logger.debug(logPrefix + ": done");
    }

    /**
     * Reconciles stored object statuses with the datasets that now exist in the project, then
     * recomputes the project status.
     */
    public void updateProjectStatusOnBundleActivation(String projectKey, long computeTime) throws SQLException, IOException{
        // iterate on the last status of datasets for a project
        // check which datasets have been deleted and persists it
        // compute the new status
        long computeDay = computeDay(computeTime);
        // Must run without an attached transaction; reads are done in its own read transaction and
        // writes after it closes.
        TransactionContext.assertNoAttachedTransaction();
        // compute which datasets objects were deleted or re-created

        Map<String, DataQualityLastObjectPoint> datasetsInDb = readOnlyJobsInternalDB.getLastDataQualityObjectStatusesForProject(projectKey);
        // Maps object id to the corrected point and the monitored flag to store with it.
        Map<String, Pair<DataQualityLastObjectPoint, Boolean>> toUpdate = new HashMap<>();
        try (Transaction t = transactionService.beginRead()) {
            for (Map.Entry<String, DataQualityLastObjectPoint> e : datasetsInDb.entrySet()) {
                String objectId = e.getKey();
                DataQualityLastObjectPoint dataPoint = e.getValue();
                // Decides whether the stored worst outcomes are kept: they belong to the current
                // day only when the point is from today.
                boolean isDataPointFromToday = dataPoint.timestamp >= computeDay;

                // The two cases test opposite values of deleted, so an object gets at most one
                // correction. Here a point not marked deleted whose dataset no longer exists is
                // marked deleted, with the object id as display name.
                if (!dataPoint.deleted && !datasetsDAO.exists(projectKey, objectId)) {
                    DataQualityLastObjectPoint updated = new DataQualityLastObjectPoint(
                        projectKey,
                        objectId,
                        computeTime,
                        dataPoint.lastRunRuleComputeTime,
                        dataPoint.last,
                        isDataPointFromToday?dataPoint.worst:DataQualityOutcome.NONE,
                        objectId,
                        isDataPointFromToday?dataPoint.worstMonitoredOutcome:null,
                        true
                    );
                    toUpdate.put(objectId, new Pair<>(updated, false)); // False as it is deleted
                }

                // dataset was deleted and created again
                if (dataPoint.deleted && datasetsDAO.exists(projectKey, objectId)) {
                    // The recreated dataset is marked not deleted, and its monitored flag is read
                    // from the current config.
                    DataQualityLastObjectPoint updated = new DataQualityLastObjectPoint(
                        projectKey,
                        objectId,
                        computeTime,
                        dataPoint.lastRunRuleComputeTime,
                        dataPoint.last,
                        isDataPointFromToday?dataPoint.worst:DataQualityOutcome.NONE,
                        objectId,
                        isDataPointFromToday?dataPoint.worstMonitoredOutcome:null,
                        false);
                    // Stays false when the recreated dataset cannot be loaded or its rules fail to
                    // parse, so such a dataset is stored as unmonitored.
                    boolean isMonitored = false;
                    try {
                        SerializedDataset sd = datasetsDAO.getOrNullUnsafe(projectKey, objectId);
                        isMonitored = sd != null && sd.getDataQualityRuleSet().monitor;
                    } catch (JsonParseException ex) {
                        logger.warn("Cannot deserialize the rules of " +  projectKey + "." + objectId, ex);
                    }
                    toUpdate.put(objectId, new Pair<>(updated, isMonitored));
                }
            }
        }
        // All corrections are written after the read transaction above has been closed.
        for (Pair<DataQualityLastObjectPoint, Boolean> p : toUpdate.values()) {
            jobsDatabaseService.updateDataQualityObjectStatus(p.first, p.second);
        }

        // The project point is recomputed so that it and its history refs take the corrected
        // deleted flags into account.
        updateDataQualityProjectStatus_NT(projectKey, computeTime);
    }


    /**
     * One dataset row of the project quality view; fields left unset keep these defaults, for
     * example -1 for times and 0 for counts.
     */
    @UIModel
    public static class UIDProjectDatasetDataQuality {
        public String id;
        public boolean monitored;
        public boolean deleted;
        public DataQualityDailyStatus datasetQuality;
        public String datasetType;
        /**
         * Only filled when building the project summary, from the latest build time recorded in
         * the jobs database.
         */
        public long lastBuildDate = -1;
        public long lastRunRuleComputeTime = -1;
        @UINullable
        public PublicUser dataSteward;
        @UINullable
        public PublicUser defaultDataSteward;
        public int numberEnabledRules = 0;
        /**
         * Number of rules on the exposed object whose local name matches the dataset id, or 0 when
         * the dataset is not exposed.
         */
        public int numberProjectDatasetShared = 0;
        public List<String> tags = new ArrayList<>();
        /**
         * True when the dataset has no current config, unlike deleted, which comes from the stored
         * status point.
         */
        public boolean isNowDeleted;
        public boolean isPartitioned = false;
        public PartitioningScheme partitioning = new PartitioningScheme();
    }

    /**
     * Project-level view: the owner, the latest build of a monitored dataset, and the last project
     * point with its dataset rows.
     */
    @UIModel
    public static class UIProjectDataQuality {
        public UIProjectDataQuality(PublicUser owner, long lastBuildDate, DataQualityProjectPoint projectPoint, boolean hasDataset, List<UIDProjectDatasetDataQuality> items) {
            this.owner = owner;
            this.lastBuildDate = lastBuildDate;
            // -1 when the project has no stored point yet.
            this.lastRunRuleDate = projectPoint == null ? -1L : projectPoint.lastRunRuleComputeTime;

            this.status = DataQualityDailyStatus.fromDataPoint(projectPoint);
            this.hasDataset = hasDataset;
            this.items = items;
        }

        public PublicUser owner;
        public long lastBuildDate;
        public long lastRunRuleDate;

        public DataQualityDailyStatus status;
        public boolean hasDataset;
        public List<UIDProjectDatasetDataQuality> items;
    }

    /**
     * Builds the project view from the datasets whose rules parse, the last stored project point
     * and one row per such dataset.
     */
    public UIProjectDataQuality getProjectStatus_NT(SerializedProject prj, List<SerializedDataset> sds, PublicUser owner, String projectKey) throws Exception {
        Map<String, SerializedDataset> nonBrokenDatasets = filterDatasetsWithValidRuleset(sds);

        DataQualityProjectPoint projectPoint = readOnlyJobsInternalDB.getLastDataQualityProjectStatus(projectKey);
        List<UIDProjectDatasetDataQuality> items = getProjectDatasetDataQualitySummary_NT(prj, nonBrokenDatasets.values());
        // Latest build time over monitored rows only, or -1 when none is monitored or none was
        // ever built.
        long lastBuildDate = items.stream().filter(i -> i.monitored).map(i -> i.lastBuildDate).reduce(-1L, Math::max);
        // hasDataset is false when the list is empty or every dataset failed to parse.
        return new UIProjectDataQuality(owner, lastBuildDate, projectPoint, !nonBrokenDatasets.isEmpty(), items);
    }

    /**
     * Builds one row per dataset from its current config, the last stored status and its latest
     * build time.
     */
    private List<UIDProjectDatasetDataQuality> getProjectDatasetDataQualitySummary_NT(SerializedProject prj, Collection<SerializedDataset> nonBrokenDatasets) throws Exception {
        String projectKey = prj.projectKey;
        List<UIDProjectDatasetDataQuality> datasetsStatus = new ArrayList<>();

        // Maps the local name of each exposed object to its number of rules; a repeated local name
        // keeps the last count.
        Map<String, Integer> datasetIdSharedProjects = new HashMap<>(); // dataset refs
        for (ExposedObject obj : prj.exposedObjects.objects) {
            datasetIdSharedProjects.put(obj.localName, obj.rules.size());
        }

        // List datasets and prebuild the list of datasets with the last build time

        List<AnyLoc> datasetsLocs = nonBrokenDatasets.stream().map(sd -> new AnyLoc(projectKey, sd.getId())).toList();
        // The returned map is keyed by full name, which is why each row builds the dataset's full
        // name before its lookup.
        Map<String, Long> mapDBDatasetLastBuild = readOnlyJobsInternalDB.getLatestBuildTimeForDatasets(new HashSet<>(datasetsLocs));

        Map<String, DataQualityLastObjectPoint> datasetNameToLastObjectPoint = readOnlyJobsInternalDB.getLastDataQualityObjectStatusesForProject(projectKey);
        // Last partition points for the non-partitioned datasets of the project, keyed by dataset
        // name.
        Map<String, DataQualityPartitionPoint> npDataPoints = readOnlyJobsInternalDB.getLastDataQualityPartitionStatusesForNPProject(projectKey);

        Map<String, PublicUser> loginToPublicUserMap = getLoginToPublicUserMapForSd(nonBrokenDatasets);

        for (SerializedDataset sd : nonBrokenDatasets) {

            String datasetFullName = new AnyLoc(projectKey, sd.getId()).getFullName();
            UIDProjectDatasetDataQuality d = new UIDProjectDatasetDataQuality();

            d.dataSteward = loginToPublicUserMap.getOrDefault(sd.dataSteward, null);
            String defaultDataStewardLogin = DataStewardService.getDefaultDataStewardLogin(sd);
            d.defaultDataSteward = loginToPublicUserMap.getOrDefault(defaultDataStewardLogin, null);

            d.id = sd.getId();

            DataQualityRuleSet ruleSet = sd.getDataQualityRuleSet();

            DataQualityLastObjectPoint datasetPoint = datasetNameToLastObjectPoint.get(sd.name);
            // A partitioned dataset takes its status from its object point, and a non-partitioned
            // one from its single partition point.
            d.datasetQuality = sd.isPartitioned() ? DataQualityDailyStatus.fromDataPoint(datasetPoint) : DataQualityDailyStatus.fromDataPoint(npDataPoints.get(sd.name));

            d.monitored = ruleSet.monitor;
            d.lastBuildDate = mapDBDatasetLastBuild.getOrDefault(datasetFullName,-1L);
            d.numberProjectDatasetShared = datasetIdSharedProjects.getOrDefault(sd.getId(), 0);
            d.tags = sd.tags;
            d.datasetType = sd.type;
            d.numberEnabledRules = ruleSet.getEnabledRules().size();
            d.isPartitioned = sd.isPartitioned(); // TODO: is this correct, or should we check if the computation type is partitioned
            d.partitioning = sd.partitioning;
            // Taken from the object point for both kinds of dataset, -1 when there is none.
            d.lastRunRuleComputeTime = datasetPoint == null ? -1L : datasetPoint.lastRunRuleComputeTime;

            // update dataset status
            datasetsStatus.add(d);
        }
        return datasetsStatus;
    }

    /**
     * Instance-wide view: how many projects the caller can see, and the subset that has a data
     * quality status.
     */
    @UIModel
    public static class UIInstanceDataQuality {
        public UIInstanceDataQuality(int numberVisibleProjects, List<UIMonitoredProject> monitoredProjects) {
            this.numberVisibleProjects = numberVisibleProjects;
            this.monitoredProjects = monitoredProjects;
        }

        final int numberVisibleProjects;
        final List<UIMonitoredProject> monitoredProjects;

    }

    /**
     * One monitored project row, built from the project's last stored point and its current
     * project metadata.
     */
    @UIModel
    public static class UIMonitoredProject {
        String projectKey;
        long lastRunRuleDate;

        DataQualityDailyStatus status;
        List<String> tags;
        @UINullable
        PublicUser projectOwner;
        String displayName;

        public UIMonitoredProject(String projectKey, long lastRunRuleDate, DataQualityDailyStatus status, List<String> tags, PublicUser projectOwner, String displayName) {
            this.projectKey = projectKey;
            this.lastRunRuleDate = lastRunRuleDate;
            this.status = status;
            this.tags = tags;
            this.projectOwner = projectOwner;
            this.displayName = displayName;
        }
    }

    /**
     * Builds one row per given project that has a stored project point, in the order of the input
     * list; projects with no point are left out.
     */
    public List<UIMonitoredProject> getMonitoredProjects_NT(List<ProjectsService.UIProject> projects) throws Exception {
        List<UIMonitoredProject> monitoredProjects = new ArrayList<>();

        Map<String, DataQualityProjectPoint> projectStatuses = readOnlyJobsInternalDB.getLastDataQualityProjectStatusesForList(projects.stream().map(p -> p.projectKey).toList());
        // Owner logins are resolved in one transaction; an unknown owner gives a null owner
        // through getOrDefault.
        Map<String, PublicUser> loginToPublicUserMap = getLoginToPublicUserMap(projects.stream().map(p -> p.ownerLogin).toList());

        for (ProjectsService.UIProject prj : projects) {
            if (projectStatuses.containsKey(prj.projectKey)) {
                DataQualityProjectPoint monitoredProject = projectStatuses.get(prj.projectKey);

                monitoredProjects.add(new UIMonitoredProject(prj.projectKey,
                    monitoredProject.lastRunRuleComputeTime,
                    new DataQualityDailyStatus(monitoredProject),
                    prj.tags,
                    loginToPublicUserMap.getOrDefault(prj.ownerLogin, null),
                    prj.getDisplayName()));
            }
        }

        // Only return projects with the status to avoid confusion in the dashboard when only deleted datasets with no status will be displayed
        return monitoredProjects.stream().filter(mp -> mp.status.numberItems>0).toList();
    }

    /**
     * Public-API view of one history day: the day's timestamp and the status of each dataset keyed
     * by name.
     */
    public static class DataQualityDailyProjectStatusAPI {
        public final long timestamp;
        public Map<String, DatasetStatusAPI> datasets;

        public DataQualityDailyProjectStatusAPI(long day, Map<String, DatasetStatusAPI> datasets) {
            this.timestamp = day;
            this.datasets = datasets;
        }
    }

    /**
     * Public-API status of one dataset on one day, copied from a history object point.
     */
    public static class DatasetStatusAPI {
        public boolean monitored;
        public boolean deleted;
        public long lastRunRuleComputeTime;
        public CheckOutcome lastOutcome;
        public CheckOutcome worstOutcome;

        public DatasetStatusAPI(DataQualityHistoryObjectPoint p) {
            this.monitored = p.monitored;
            this.deleted = p.deleted;
            this.lastRunRuleComputeTime = p.lastRunRuleComputeTime;
            this.lastOutcome = p.last.getOutcome();
            this.worstOutcome = p.worst.getOutcome();
        }
    }

    /**
     * Groups the project's history points between the two timestamps by day, naming each dataset
     * by its current id when its config parses and otherwise by the display name of its last
     * stored status.
     */
    public List<DataQualityDailyProjectStatusAPI> getPublicAPIProjectHistoryBetweenDays(String projectKey, long minTimestamp, long maxTimestamp, List<SerializedDataset> sds) throws Exception {
        Map<Long, Map<String, DatasetStatusAPI>> dayToDatasets = new HashMap<>();

        Map<String, SerializedDataset> nonBrokenDatasets = filterDatasetsWithValidRuleset(sds);
        Map<String, DataQualityLastObjectPoint> lastDatasetsStatus = readOnlyJobsInternalDB.getLastDataQualityObjectStatusesForProject(projectKey);
        List<DataQualityHistoryObjectPoint> dataQualityHistoryObjectsPoints = readOnlyJobsInternalDB.getDataQualityProjectHistoryTimeline(projectKey, minTimestamp, maxTimestamp);

        for (DataQualityHistoryObjectPoint point : dataQualityHistoryObjectsPoints) {
            // The fallback looks up the last stored status, so every history object without a
            // parsable config must have one.
            String datasetName = !nonBrokenDatasets.containsKey(point.objectId) ?
                lastDatasetsStatus.get(point.objectId).displayName :
                nonBrokenDatasets.get(point.objectId).getId();
            // Within a day, a later point for the same dataset name replaces the earlier one.
            dayToDatasets.computeIfAbsent(point.timestamp, timestamp -> new HashMap<>()).put(datasetName, new DatasetStatusAPI(point));
        }

        // Days come out in HashMap iteration order, not sorted by timestamp.
        return dayToDatasets.entrySet().stream().map(e -> new DataQualityDailyProjectStatusAPI(e.getKey(), e.getValue())).toList();
    }

    /**
     * Result pair of enrichAndRedactRunOrigin: the origin to show and, for scenario runs the user
     * may read, the scenario's display name.
     */
    private static class RunOriginAndScenarioName {
        public DataQualityRunOrigin runOrigin;
        public @Nullable String scenarioName;
    }

    /**
     * Checks READ_CONF on the displayed project once, then rewrites each rule row's origin and
     * scenario name in place.
     */
    public void enrichAndRedactUIDatasetDataQuality(AuthCtx user, String projectKey, UIDatasetDataQuality uiDq) throws IOException, DKUSecurityException {
        boolean canReadSourceProjectConf = permissionsService.hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        for (DataQualitySummaryService.UIDataQualityRule ruleState: uiDq.rules) {
            RunOriginAndScenarioName runOriginAndScenarioName = enrichAndRedactRunOrigin(user, ruleState.runOrigin, canReadSourceProjectConf);
            ruleState.runOrigin = runOriginAndScenarioName.runOrigin;
            ruleState.scenarioName = runOriginAndScenarioName.scenarioName;
        }
    }

    /**
     * Same rewrite as for the rule rows, applied in place to every point of a rule's history.
     */
    public void enrichUIRuleHistory(AuthCtx user, String projectKey, UIRuleHistory.RuleFetchResult ruleFetchResult) throws DKUSecurityException, IOException {
        boolean canReadSourceProjectConf = permissionsService.hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        for (UIRuleHistory.RuleHistoryPoint point: ruleFetchResult.ruleHistory) {
            RunOriginAndScenarioName runOriginAndScenarioName = enrichAndRedactRunOrigin(user, point.runOrigin, canReadSourceProjectConf);
            point.runOrigin = runOriginAndScenarioName.runOrigin;
            point.scenarioName = runOriginAndScenarioName.scenarioName;
        }
    }

    /**
     * A build or scenario origin is replaced by its redacted form when the user lacks READ_CONF on
     * both the displayed project and the project in the origin. The second permission check runs
     * only when the first fails. A readable scenario origin also gets the scenario's display name,
     * which stays null if the scenario no longer exists. Any other origin, including null, is
     * returned as is.
     */
    @SuppressWarnings("deprecation")
    private RunOriginAndScenarioName enrichAndRedactRunOrigin(AuthCtx user, DataQualityRunOrigin runOrigin, boolean canReadSourceProjectConf) throws IOException, DKUSecurityException {
        RunOriginAndScenarioName result = new RunOriginAndScenarioName();
        result.runOrigin = runOrigin;

        if (runOrigin instanceof DataQualityRunOrigin.Build buildOrigin
            && !canReadSourceProjectConf
            && !permissionsService.hasProjectPrivilege(user, buildOrigin.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
            result.runOrigin = new DataQualityRunOrigin.RedactedBuild();
        }

        if (runOrigin instanceof DataQualityRunOrigin.ScenarioStep scenarioOrigin) {
            if (!canReadSourceProjectConf && !permissionsService.hasProjectPrivilege(user, scenarioOrigin.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                result.runOrigin = new DataQualityRunOrigin.RedactedScenarioStep();
            } else {
                Scenario scenario = scenariosService.getOrNullUnsafe(scenarioOrigin.projectKey, scenarioOrigin.scenarioId);
                if (scenario != null) {
                    result.scenarioName = scenario.getDisplayName();
                }
            }
        }

        return result;
    }

}
