/*
 * Builds and caches scenario run reports over a time window: a Gantt-style grid of runs with their
 * triggers, steps and step outputs, an activity grid of the objects that steps touched, a
 * day-by-day outcome grid, and a per-project run summary. Each public report method first asks the
 * jobs database for the run boundaries of the window and turns them into a ReportKey. A cached
 * report is reused only when no run is still in progress; otherwise rows (ScenarioItem,
 * deduplicated by getOrCreate) and columns (runs or days) are rebuilt and stored again. Display
 * metadata for rows comes from fillInfo, which resolves each target through a per-call
 * FillInfoContext that memoizes DAO lookups. The invalidate methods drop the cached entries
 * touched by a scenario or project, or all of them.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.CodeStudioObjectsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportItem.ScenarioDone;
import com.daltetra.dip.scheduler.reports.ReportItem.StepDone;
import com.daltetra.dip.scheduler.reports.ReportItem.TriggerFired;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.CodeStudioItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.DatasetItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.DatasetPartitionItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.DowncastableItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ManagedFolderFileItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ManagedFolderItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ManagedFolderPartitionItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ModelEvaluationStoreItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ModelEvaluationStorePartitionItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.RetrievableKnowledgeItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.SavedModelItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.SavedModelPartitionItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ScenarioStepItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ScenarioTriggerItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.WebAppItem;
import com.daltetra.dip.scheduler.scenarios.ProjectRunsSummary;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunKey;
import com.daltetra.dip.scheduler.scenarios.StepBasedScenarioRunner;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB.ScenarioRunsBoundaries;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service; the four report caches below are instance fields, so every caller of this
 * service shares them.
 */
@Service
public class ScenarioReportsService {

    /**
     * Source of every run, step run, run boundary, run count and summary used below; each report
     * method starts with a boundaries query against it.
     */
    @Autowired
    private ReadWriteJobsInternalDB jobsDatabaseService;

    @Autowired
    private ScenariosDAO scenariosDAO;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private WebAppsDAO webAppsDAO;

    @Autowired
    private CodeStudioObjectsDAO codeStudioObjectsDAO;

    /**
     * Cache key for all four caches. It combines the requested window (from, to), an optional
     * project and scenario filter, and what the database reported for that window: earliest run
     * start, latest run end and number of unfinished runs. Because these boundaries are part of
     * the key, a new run that moves minStart or maxEnd produces a different key and so a cache
     * miss, even without explicit invalidation.
     */
    private static class ReportKey {
        long from;
        long to;

        String projectKey;
        String scenarioId;

        long scenarioFrom;
        long scenarioTo;

        /**
         * Number of runs still in progress when the key was built; the report methods never serve
         * a cached report while this is above zero.
         */
        int notFinished;
        /**
         * Only the day report sets this; the other reports go through the seven-argument
         * constructor, which passes false.
         */
        boolean includeOutOfDatesScenarios;

        ReportKey(long from, long to, String projectKey, String scenarioId, long scenarioFrom, long scenarioTo, int notFinished, boolean includeOutOfDatesScenarios) {
            this.from = from;
            this.to = to;
            this.projectKey = projectKey;
            this.scenarioId = scenarioId;
            this.scenarioFrom = scenarioFrom;
            this.scenarioTo = scenarioTo;
            this.notFinished = notFinished;
            this.includeOutOfDatesScenarios = includeOutOfDatesScenarios;
        }

        ReportKey(long from, long to, String projectKey, String scenarioId, long scenarioFrom, long scenarioTo, int notFinished) {
            this(from, to, projectKey, scenarioId, scenarioFrom, scenarioTo, notFinished, false);
        }

        /**
         * Tells whether a cached report may contain runs of the given scenario. A blank projectKey
         * or scenarioId on the key acts as a wildcard, and the scenario's run span must overlap
         * the key's run span [scenarioFrom, scenarioTo], not the requested window. Example: a key
         * spanning 100..200 with no project matches a scenario spanning 150..300, but not one
         * spanning 201..300, because 201 > 200.
         */
        boolean intersects(String projectKey, String scenarioId, long minStart, long maxEnd) {
            if (
                    (!StringUtils.isBlank(this.projectKey) && !this.projectKey.equals(projectKey)) ||
                    (!StringUtils.isBlank(this.scenarioId) && !this.scenarioId.equals(scenarioId)) ||
                    maxEnd < this.scenarioFrom || minStart > this.scenarioTo
            )
                return false;
            return true;
        }

        /**
         * Combines the same eight fields that equals compares; a field added to the key must be
         * added to both, or equal keys would land in different cache slots.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + (int) (from ^ (from >>> 32));
            result = prime * result + notFinished;
            result = prime * result + ((projectKey == null) ? 0 : projectKey.hashCode());
            result = prime * result + (int) (scenarioFrom ^ (scenarioFrom >>> 32));
            result = prime * result + ((scenarioId == null) ? 0 : scenarioId.hashCode());
            result = prime * result + (int) (scenarioTo ^ (scenarioTo >>> 32));
            result = prime * result + (int) (to ^ (to >>> 32));
            result = prime * result + (includeOutOfDatesScenarios ? 1 : 0);
            return result;
        }

        /**
         * Field-by-field equality; null project and scenario ids are equal only to null.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ReportKey other = (ReportKey) obj;
            if (from != other.from)
                return false;
            if (notFinished != other.notFinished)
                return false;
            if (projectKey == null) {
                if (other.projectKey != null)
                    return false;
            } else if (!projectKey.equals(other.projectKey))
                return false;
            if (scenarioFrom != other.scenarioFrom)
                return false;
            if (scenarioId == null) {
                if (other.scenarioId != null)
                    return false;
            } else if (!scenarioId.equals(other.scenarioId))
                return false;
            if (scenarioTo != other.scenarioTo)
                return false;
            if (to != other.to)
                return false;
            if (includeOutOfDatesScenarios != other.includeOutOfDatesScenarios)
                return false;
            return true;
        }
    }

    /**
     * Gantt reports built by getRunsReport. Guava may evict entries as the size nears the limit,
     * so a report can vanish at any time and every caller must be ready to rebuild it.
     */
    Cache<ReportKey, ScenarioGantt> computedReportData = CacheBuilder.<ReportKey, ScenarioGantt>newBuilder()
            .maximumSize(200) // Quick and dirty sizing can probably be improved
            .build();

    /**
     * Activity reports built by getActivitiesReport, evicted under the same size limit.
     */
    Cache<ReportKey, ScenarioActivity> computedActivityData = CacheBuilder.<ReportKey, ScenarioActivity>newBuilder()
            .maximumSize(200) // Quick and dirty sizing can probably be improved
            .build();

    /**
     * Day outcome grids built by getDayReport_NT.
     */
    Cache<ReportKey, ScenarioDays> computedOutcomeData = CacheBuilder.<ReportKey, ScenarioDays>newBuilder()
            .maximumSize(200) // Quick and dirty sizing can probably be improved
            .build();

    /**
     * Project run summaries returned by getSummaryDayReport_NT.
     */
    Cache<ReportKey, ProjectRunsSummary> computedOutcomeSummaryData = CacheBuilder.<ReportKey, ProjectRunsSummary>newBuilder()
            .maximumSize(200) // Quick and dirty sizing can probably be improved
            .build();

    /* Gantt items */

    public static class ScenarioGantt {
        /**
         * Rows (items) are scenarios, triggers, steps and step outputs; columns hold one entry per
         * scenario run, in the order the database returned the runs, and map a row's uniqueId to
         * that run's actions for the row.
         */
        final ReportKey key;
        final List<ScenarioItem> items;
        final List<ScenarioRunItem> columns;

        ScenarioGantt(ReportKey key, List<ScenarioItem> items, List<ScenarioRunItem> columns) {
            this.items = items;
            this.key = key;
            this.columns = columns;
        }
    }

    /**
     * Rows here are only the objects named by steps' additional report items; scenario and trigger
     * items are referenced from columns but are never rows.
     */
    public static class ScenarioActivity {
        final ReportKey key;
        final List<ScenarioItem> rows;
        final List<ScenarioRunItem> columns;

        ScenarioActivity(ReportKey key, List<ScenarioItem> rows, List<ScenarioRunItem> columns) {
            this.rows = rows;
            this.key = key;
            this.columns = columns;
        }
    }

    /**
     * Columns hold one entry per calendar day, in ascending date order, each mapping a row's
     * uniqueId to the outcomes of that day.
     */
    public static class ScenarioDays {
        final ReportKey key;
        final List<ScenarioItem> rows;
        final List<ScenarioDayItem> columns;

        ScenarioDays(ReportKey key, List<ScenarioItem> rows, List<ScenarioDayItem> columns) {
            this.rows = rows;
            this.key = key;
            this.columns = columns;
        }
    }


    /**
     * One report row. uniqueId is generated when the row is created and is the key used in every
     * column's action map; parentId links a trigger or step row to its scenario row, and an output
     * row to its step row. info holds display metadata; the duration fields are running statistics
     * over every action passed to addAction.
     */
    public static class ScenarioItem {
        public final String uniqueId;
        public final String parentId;
        final ReportTargetItem target;
        public final Map<String, Object> info = Maps.newHashMap();
        public final List<ReportItem> actions = Lists.newArrayList();
        /**
         * Exposed statistics, recomputed on each addAction call; both stay 0 until the first call,
         * after which lastDuration is -1 while no valid duration has been seen.
         */
        long meanDuration;
        long lastDuration;
        /**
         * Working accumulators behind meanDuration and lastDuration; marked transient so Java
         * serialization skips them.
         */
        transient int durationCount = 0;
        transient long durationSum = 0;
        transient long durationLastEnd = -1;
        transient long durationLast = -1;
        public final String contextProjectKey;

        ScenarioItem (String uniqueId, ReportTargetItem target, String parentId, String contextProjectKey) {
            this.uniqueId = uniqueId;
            this.target = target;
            this.parentId = parentId;
            this.contextProjectKey = contextProjectKey;
        }

        public String getUniqueId() {
            return uniqueId;
        }

        /**
         * Actions with end < start (for example a stored end of 0 on a run still going) are left
         * out of both statistics. lastDuration follows the action with the latest end, not the
         * latest call, and the mean uses integer division. Example: actions 0..10 then 5..25 give
         * last 10, mean 10, then last 20 and mean 30 / 2 = 15; adding 0..12 afterwards keeps last
         * 20, since 12 < 25, and gives mean 42 / 3 = 14.
         */
        public void addAction(ReportItem action) {
            long duration = action.end - action.start;
            if (duration >= 0) {
                if (durationLastEnd < 0 || durationLastEnd < action.end) {
                    durationLastEnd = action.end;
                    durationLast = duration;
                }
                durationSum += duration;
                durationCount++;
            }
            lastDuration = durationLast;
            meanDuration = durationCount > 0 ? durationSum / durationCount : 0;
        };

        /**
         * Used as a "metadata already filled" marker: any key set through withInfo, such as the
         * name and type put on trigger and step rows, makes later fillInfo passes skip this row.
         */
        public boolean hasInfo() {
            return this.info.size() > 0;
        }

        /**
         * Overwrites any earlier value under the same key and returns the row for chaining.
         */
        public ScenarioItem withInfo(String identifierName, Object identifierValue) {
            this.info.put(identifierName, identifierValue);
            return this;
        }
    }

    /**
     * One column of the Gantt or activity grid, for a single scenario run. Actions are grouped per
     * row uniqueId, so a row touched several times in one run, for instance the same output from a
     * step, gets a list.
     */
    public static class ScenarioRunItem {
        final ScenarioItem scenario;
        final long start;
        final long end;
        final ScenarioItem trigger;
        final String runId;
        final Map<String, List<ReportItem>> actions = Maps.newHashMap();

        ScenarioRunItem(ScenarioItem scenario, long start, long end, ScenarioItem trigger, String runId) {
            this.scenario = scenario;
            this.start = start;
            this.end = end;
            this.trigger = trigger;
            this.runId = runId;

        }

        /**
         * Creates the row's list on first use and appends, keeping actions in call order.
         */
        public void addAction(ScenarioItem row, ReportItem action) {
            List<ReportItem> actions = this.actions.get(row.uniqueId);
            if (actions == null) {
                actions = Lists.newArrayList();
                this.actions.put(row.uniqueId, actions);
            }
            actions.add(action);
        }
    }

    /**
     * date is the ISO year-month-day string that is also the column's key in the day report's
     * TreeMap, so lexical key order is chronological order.
     */
    public static class ScenarioDayItem {
        final String date;
        final Map<String, List<ReportItem>> actions = Maps.newHashMap();


        ScenarioDayItem(String date) {
            this.date = date;
        }

        /**
         * Same per-row grouping as ScenarioRunItem.addAction.
         */
        public void addAction(ScenarioItem row, ReportItem action) {
            List<ReportItem> actions = this.actions.get(row.uniqueId);
            if (actions == null) {
                actions = Lists.newArrayList();
                this.actions.put(row.uniqueId, actions);
            }
            actions.add(action);
        }
    }

    // Mandatory logic to prevent duplicates in case of ReportTargetItems with unique IDs
    private ScenarioItem getOrCreate(List<ScenarioItem> items, ReportTargetItem target, ScenarioItem parent, String contextProjectKey) {
        // Linear scan for a row with the same parent id and an equal target, where null matches
        // only null on both sides and targets compare through ReportTargetItem.equals. The first
        // match is returned with its original contextProjectKey; otherwise a new row is appended.
        // Example: one dataset written by two different steps gives two rows, since the parents
        // differ. Each lookup costs a pass over the list, so building n rows costs on the order of
        // n squared comparisons.
        String parentId = parent != null ? parent.getUniqueId() : null;

        for (ScenarioItem item: items) {
            if (
                    (parentId == null && item.parentId != null) ||
                    (parentId != null && !parentId.equals(item.parentId)) ||
                    (target == null && item.target != null) ||
                    (target != null && item.target == null) ||
                    ((target != null || item.target != null) && (target == null || !target.equals(item.target)) )
                )
                continue;

            return item;
        }

        // A freshly generated id per created row; rows rebuilt after a cache miss get new ids.
        ScenarioItem item = new ScenarioItem(SecretKeyGenerator.generate(8), target, parentId, contextProjectKey);
        items.add(item);
        return item;
    }

    /**
     * Asks the database for the whole run span of this scenario and drops, from each cache, the
     * keys that intersects reports as overlapping it; keys with blank project or scenario act as
     * wildcards and are dropped too. Keys are gathered into a list first and removed in one
     * invalidateAll call instead of removing entries while iterating the cache view.
     */
    public void invalidateCachedReports(Scenario scenario) throws SQLException {
        ScenarioRunsBoundaries minmax = jobsDatabaseService.getScenarioRunsBoundaries(scenario.getProjectKey(), scenario.getId());

        List<ReportKey> outcomeToInvalidate = Lists.newArrayList();
        for (Entry<ReportKey, ScenarioDays> e: computedOutcomeData.asMap().entrySet()) {
            if (e.getKey().intersects(scenario.getProjectKey(), scenario.getId(), minmax.minStart, minmax.maxEnd))
                outcomeToInvalidate.add(e.getKey());
        }
        logger.info("Found " + outcomeToInvalidate.size() + " reports to invalidate");
        computedOutcomeData.invalidateAll(outcomeToInvalidate);

        List<ReportKey> outcomeSummaryToInvalidate = Lists.newArrayList();
        for (Entry<ReportKey, ProjectRunsSummary> e: computedOutcomeSummaryData.asMap().entrySet()) {
            if (e.getKey().intersects(scenario.getProjectKey(), scenario.getId(), minmax.minStart, minmax.maxEnd))
                outcomeSummaryToInvalidate.add(e.getKey());
        }
        logger.info("Found " + outcomeSummaryToInvalidate.size() + " report summaries to invalidate");
        computedOutcomeSummaryData.invalidateAll(outcomeSummaryToInvalidate);

        List<ReportKey> ganttToInvalidate = Lists.newArrayList();
        for (Entry<ReportKey, ScenarioGantt> e: computedReportData.asMap().entrySet()) {
            if (e.getKey().intersects(scenario.getProjectKey(), scenario.getId(), minmax.minStart, minmax.maxEnd))
                ganttToInvalidate.add(e.getKey());
        }
        logger.info("Found " + ganttToInvalidate.size() + " reports to invalidate");
        computedReportData.invalidateAll(ganttToInvalidate);

        List<ReportKey> activityToInvalidate = Lists.newArrayList();
        for (Entry<ReportKey, ScenarioActivity> e: computedActivityData.asMap().entrySet()) {
            if (e.getKey().intersects(scenario.getProjectKey(), scenario.getId(), minmax.minStart, minmax.maxEnd))
                activityToInvalidate.add(e.getKey());
        }
        logger.info("Found " + activityToInvalidate.size() + " reports to invalidate");
        computedActivityData.invalidateAll(activityToInvalidate);
    }

    /**
     * Ignores time ranges: drops every key whose projectKey is empty (multi-project reports) or
     * equal to the given project. Keys are collected before invalidation, as in the scenario
     * variant.
     */
    public void invalidateCachedReportsForProject(String projectKey) {
        List<ReportKey> outcomeToInvalidate = computedOutcomeData.asMap().keySet().stream()
                .filter(k -> StringUtils.isEmpty(k.projectKey) || k.projectKey.equals(projectKey))
                .collect(Collectors.toList());
        logger.info("Found " + outcomeToInvalidate.size() + " reports to invalidate");
        computedOutcomeData.invalidateAll(outcomeToInvalidate);

        List<ReportKey> outcomeSummaryToInvalidate = computedOutcomeSummaryData.asMap().keySet().stream()
                .filter(k -> StringUtils.isEmpty(k.projectKey) || k.projectKey.equals(projectKey))
                .collect(Collectors.toList());
        logger.info("Found " + outcomeSummaryToInvalidate.size() + " report summaries to invalidate");
        computedOutcomeSummaryData.invalidateAll(outcomeSummaryToInvalidate);

        List<ReportKey> ganttToInvalidate = computedReportData.asMap().keySet().stream()
                .filter(k -> StringUtils.isEmpty(k.projectKey) || k.projectKey.equals(projectKey))
                .collect(Collectors.toList());
        logger.info("Found " + ganttToInvalidate.size() + " reports to invalidate");
        computedReportData.invalidateAll(ganttToInvalidate);

        List<ReportKey> activityToInvalidate = computedActivityData.asMap().keySet().stream()
                .filter(k -> StringUtils.isEmpty(k.projectKey) || k.projectKey.equals(projectKey))
                .collect(Collectors.toList());
        logger.info("Found " + activityToInvalidate.size() + " reports to invalidate");
        computedActivityData.invalidateAll(activityToInvalidate);
    }

    /**
     * Clears all four caches unconditionally.
     */
    public void invalidateCachedReports() throws SQLException {
        logger.info("Invalidating all scenario reports");
        computedOutcomeData.invalidateAll();
        computedOutcomeSummaryData.invalidateAll();
        computedReportData.invalidateAll();
        computedActivityData.invalidateAll();
    }

    /**
     * Returns a Callable instead of the report. The rows and columns are built and cached
     * synchronously, but the slower metadata pass through fillInfo happens only when the caller
     * invokes call(). The cached object is the same instance that call() fills, so a later cache
     * hit can return it fully, partly or not at all filled depending on whether that call ran.
     * With more than one project, the key's project is null and so matches every project in
     * intersects.
     */
    public Callable<ScenarioGantt> getRunsReport(
            String scenarioId,
            DateTime fromDate,
            DateTime toDate,
            String... projectKeys
    ) throws Exception {
        /* Boundaries and cache */
        ScenarioRunsBoundaries minmax = jobsDatabaseService.getScenarioRunsBoundaries(fromDate.getMillis(), toDate.getMillis(), projectKeys);
        // Example: projectKeys {"A"} gives project "A" in the key; {"A","B"} or no keys give null.
        ReportKey reportKey = new ReportKey(fromDate.getMillis(), toDate.getMillis(), projectKeys.length == 1 ? projectKeys[0] : null, scenarioId, minmax.minStart, minmax.maxEnd, minmax.notFinished);
        ScenarioGantt report = computedReportData.getIfPresent(reportKey);

        // A cached report is reused only when nothing is running; running runs have open end times
        // and results that change between calls, so their reports are always rebuilt.
        if (report != null && minmax.notFinished == 0) {
            logger.info("Report data cache hit");
            return new Callable<ScenarioGantt>() {
                @Override
                public ScenarioGantt call() throws Exception {
                    return report;
                }
            };
        }
        // The cached Callable above only returns the object; it does not run fillInfo again.
        logger.info("Report data cache miss (" + minmax.notFinished + " running)");

        /* Data fetch */
        List<ScenarioRun> scenarioRuns;
        // A blank scenario id fetches all runs of the projects in the window; a specific scenario
        // id requires exactly one project, checked only by the assert, which runs only when the
        // JVM enables assertions.
        if (StringUtils.isBlank(scenarioId)) {
            scenarioRuns = jobsDatabaseService.getRuns(fromDate.getMillis(), toDate.getMillis(), false, projectKeys);
        } else {
            assert projectKeys.length == 1;
            scenarioRuns = jobsDatabaseService.getRuns(projectKeys[0], scenarioId, fromDate.getMillis(), toDate.getMillis(), false);
        }

        /* Report populate (trigger, scenario) runs */
        List<ScenarioItem> items = Lists.newArrayList();
        // columns keeps run order; the two maps tie each run back to its column and scenario
        // result for the step pass below.
        List<ScenarioRunItem> columns = Lists.newArrayList();
        Map<ScenarioRun, ScenarioRunItem> columnByScenarioRun = Maps.newHashMap();
        Map<ScenarioRun, ReportItem> resultByScenarioRun = Maps.newHashMap();
        // One FillInfoContext per project, created lazily by the Callable and reused if call()
        // runs more than once.
        Map<String, FillInfoContext> contexts = Maps.newHashMap();

        // Never reassigned here, so every scenario row has a null parentId and getOrCreate groups
        // scenario rows by target alone.
        ScenarioItem projectItem = null;

        for (ScenarioRun scenarioRun: scenarioRuns) {
            String projectKey = scenarioRun.getScenario().getProjectKey();
            ScenarioItem scenarioItem = getItemForScenario(items, projectItem, scenarioRun, null);


            // A run without a stored result gets a synthetic ScenarioDone with no outcome,
            // spanning from its start to now when the end is not yet set (end <= 0), or to its
            // recorded end. Example: start 1000, end 0, current time 5000 gives a 1000..5000
            // action of duration 4000.
            ReportItem scenarioResult = scenarioRun.getResult();
            if (scenarioResult == null) {
                if (scenarioRun.getEnd() <= 0) {
                    // TODO: outcome estimation of failed items ...
                    scenarioResult = new ScenarioDone(scenarioItem.target).withStart(scenarioRun.getStart()).withEnd(DateTime.now().getMillis());
                } else {
                    // TODO: outcome estimation of failed items ...
                    scenarioResult = new ScenarioDone(scenarioItem.target).withStart(scenarioRun.getStart()).withEnd(scenarioRun.getEnd());
                }
            }
            // Feeds the scenario row's duration statistics with this run.
            scenarioItem.addAction(scenarioResult);

            ScenarioItem triggerItem;
            ReportItem triggerResult;
            // A trigger row is a child of its scenario row and gets a zero-length action at the
            // fire timestamp.
            if (scenarioRun.getTrigger() != null) {
                TriggerFire triggerFire = scenarioRun.getTrigger();
                triggerItem = getItemForTrigger(projectKey, items, scenarioItem, triggerFire);
                triggerResult = new TriggerFired(triggerItem.target).withStart(triggerFire.getTimestamp()).withEnd(triggerFire.getTimestamp());
                triggerItem.addAction(triggerResult);
            } else {
                triggerItem = null;
                triggerResult = null;
            }

            // The column is added even when the run has no trigger; its trigger field is then
            // null.
            ScenarioRunItem column = new ScenarioRunItem(scenarioItem, scenarioRun.getStart(), scenarioRun.getEnd(), triggerItem, scenarioRun.getRunId());
            columns.add(column);

            // The column stores the same result objects as the rows' statistics, keyed by row
            // uniqueId.
            column.addAction(scenarioItem, scenarioResult);
            if (triggerItem != null) {
                column.addAction(triggerItem, triggerResult);
            }

            // Keyed by the run objects of scenarioRuns, which the second loop iterates again, so
            // every lookup there finds its entry.
            columnByScenarioRun.put(scenarioRun, column);
            resultByScenarioRun.put(scenarioRun, scenarioResult);
        }

        /* Report populate (exec, dataset, mem dataset, managed folder) steps */

        Map<ScenarioRunKey, List<StepRun>> stepRuns = jobsDatabaseService.getStepRunsBulk(scenarioRuns);

        // Second pass over the runs, after the bulk step fetch above loaded every run's step
        // records in one query rather than one query per run. Runs with no step records keep only
        // their scenario and trigger actions.
        for (ScenarioRun scenarioRun: scenarioRuns) {
            ScenarioRunItem column = columnByScenarioRun.get(scenarioRun);
            ReportItem scenarioResult = resultByScenarioRun.get(scenarioRun);
            String projectKey = scenarioRun.getScenario().getProjectKey();

            if (stepRuns.containsKey(scenarioRun)) {
                for (StepRun stepRun: stepRuns.get(scenarioRun)) {
                    ScenarioItem stepItem = getItemForStep(projectKey, items, column.scenario, stepRun);
                    ReportItem stepResult = stepRun.getResult();
                    // A step without a stored result is shown as a StepDone running from its own
                    // start to the end of the scenario result; for a still-running run that end is
                    // the current time set in the first pass.
                    if (stepResult == null) {
                        stepResult = new StepDone(stepItem.target).withStart(stepRun.getStart()).withEnd(scenarioResult.getEnd());
                    }
                    stepItem.addAction(stepResult);

                    column.addAction(stepItem, stepResult);

                    // Additional report items, such as objects a step produced, become child rows
                    // of the step row; getOrCreate keeps one row per (step row, target) pair
                    // across runs.
                    for (ReportItem reportItem : stepRun.getAdditionalReportItems()) {
                        ScenarioItem item = getOrCreate(items, reportItem.getTargetItem(), stepItem, projectKey);
                        item.addAction(reportItem);
                        column.addAction(item, reportItem);
                    }
                }
            }
        }

        /* Final report object creation */
        ScenarioGantt newReport = new ScenarioGantt(reportKey, items, columns);
        // Cached before metadata is filled; see the method comment.
        computedReportData.put(reportKey, newReport);

        return new Callable<ScenarioGantt>() {

            @Override
            public ScenarioGantt call() throws Exception {
                // Complete item info (done in a separate task because might be slow
                // given that it requires DB access
                // This is not real time and is not synchronous
                for (ScenarioItem item: items) {
                    // The row's own contextProjectKey decides which context resolves it, so rows
                    // of different projects never share lookup maps.
                    String projectKey = item.contextProjectKey;
                    if (!contexts.containsKey(projectKey)) {
                        contexts.put(projectKey, new FillInfoContext(projectKey));
                    }
                    FillInfoContext context = contexts.get(projectKey);

                    // Rows that already carry info (triggers, steps, or rows filled by an earlier
                    // call) are skipped, so they never receive the fields fillInfo would add.
                    if (!item.hasInfo()) {
                        fillInfo(item.target, item.info, context);
                    }
                }

                return newReport;
            }
        };
    }

    /**
     * Single-project variant that fills row metadata synchronously and returns the report
     * directly. Only step outputs become rows; scenario results and step results are not shown as
     * actions.
     */
    public ScenarioActivity getActivitiesReport(
            String projectKey,
            String scenarioId,
            DateTime fromDate,
            DateTime toDate
    ) throws Exception {
        /* Boundaries and cache */
        ScenarioRunsBoundaries minmax = jobsDatabaseService.getScenarioRunsBoundaries(fromDate.getMillis(), toDate.getMillis(), projectKey);
        // Uses the seven-argument key, so includeOutOfDatesScenarios is false, as for the Gantt
        // cache; the two reports still live in separate caches.
        ReportKey reportKey = new ReportKey(fromDate.getMillis(), toDate.getMillis(), projectKey, scenarioId, minmax.minStart, minmax.maxEnd, minmax.notFinished);
        ScenarioActivity report = computedActivityData.getIfPresent(reportKey);

        // Same rule as the Gantt report: reuse only when no run is in progress.
        if (report != null && minmax.notFinished == 0) {
            logger.info("Report data cache hit");
            return report;
        }
        logger.info("Report data cache miss (" + minmax.notFinished + " running)");

        /* Data fetch */
        List<ScenarioRun> scenarioRuns;
        // Only null means all scenarios here; an empty string goes down the single-scenario
        // branch, unlike getRunsReport, which tests for blank.
        if (scenarioId == null) {
            scenarioRuns = jobsDatabaseService.getRuns(fromDate.getMillis(), toDate.getMillis(), false, projectKey);
        } else {
            // The scenario's id from the DAO, not the argument, is used in the runs query.
            Scenario scenario = scenariosDAO.getMandatory(projectKey, scenarioId);
            scenarioRuns = jobsDatabaseService.getRuns(projectKey, scenario.getId(), fromDate.getMillis(), toDate.getMillis(), false);
        }

        /* Report populate (trigger, scenario) runs */
        FillInfoContext context = new FillInfoContext(projectKey);
        // scenarios and triggers are deduplication lists for the columns' scenario and trigger
        // references; they are not part of the returned rows.
        List<ScenarioItem> rows = Lists.newArrayList();
        List<ScenarioRunItem> columns = Lists.newArrayList();
        List<ScenarioItem> scenarios = Lists.newArrayList();
        List<ScenarioItem> triggers = Lists.newArrayList();

        for (ScenarioRun scenarioRun: scenarioRuns) {
            // Passing the context fills the scenario row's metadata immediately.
            ScenarioItem scenarioItem = getItemForScenario(scenarios, null, scenarioRun, context);

            ScenarioItem triggerItem;
            if (scenarioRun.getTrigger() != null) {
                TriggerFire triggerFire = scenarioRun.getTrigger();
                // Trigger items have no parent here, so one trigger item per trigger target is
                // shared by all its runs.
                triggerItem = getItemForTrigger(projectKey, triggers, null, triggerFire);
            } else {
                triggerItem = null;
            }

            // Unlike the Gantt report, the scenario result is not added to the column.
            ScenarioRunItem column = new ScenarioRunItem(scenarioItem, scenarioRun.getStart(), scenarioRun.getEnd(), triggerItem, scenarioRun.getRunId());

            // We must not display ScenarioReportItem actions in the activity report
            for (StepRun stepRun: jobsDatabaseService.getStepRuns(scenarioRun.getScenario().getProjectKey(), scenarioRun.getScenario().getId(), scenarioRun.getRunId(), scenarioRun)) {
                // One step-run query is issued per scenario run in this loop, and step results
                // themselves are skipped; only their additional items are reported.
                for (ReportItem reportItem : stepRun.getAdditionalReportItems()) {
                    ReportTargetItem targetItem = reportItem.getTargetItem();
                    // A downcastable target is replaced by what downcast returns, so rows are
                    // grouped by that target while the column still receives the original report
                    // item.
                    if (targetItem instanceof DowncastableItem) {
                        targetItem = ((DowncastableItem)targetItem).downcast();
                    }
                    // Rows are flat (null parent) and shared across all runs: one row per target.
                    ScenarioItem item = getOrCreate(rows, targetItem, null, projectKey);
                    if (!item.hasInfo()) {
                        fillInfo(item.target, item.info, context);
                    }
                    column.addAction(item, reportItem);
                }
            }

            // Columns are added in run order after their actions are filled.
            columns.add(column);
        }

        /* Final report object creation */
        report = new ScenarioActivity(reportKey, rows, columns);
        computedActivityData.put(reportKey, report);

        return report;
    }

    /**
     * Builds one row per scenario of the list that has runs in the window, or per listed scenario
     * when includeOutOfDatesScenarios is set, and one column per day. Each finished run is placed
     * in the column of its start day. Rows carry totalRunCount and, when known, lastRunDate,
     * lastRunTimestamp and lastRunOutcome.
     */
    public ScenarioDays getDayReport_NT(
            DateTime fromDate,
            DateTime toDate,
            List<Scenario> scenarios,
            boolean includeOutOfDatesScenarios
    ) throws Exception {

        // Throttling for testing long tests and cancellation
        try {
            // Test-only delay read from a parameter, defaulting to 0, which skips the sleep; any
            // exception, including an interrupted sleep, is logged and the report proceeds.
            long throttling = DKUApp.getParams().getLongParam("dip.test.throttle.scenario.outcomes.ms", 0);
            if (throttling > 0) Thread.sleep(throttling);
        } catch (Exception e) {
            logger.info("Interruption in the test throttling", e);
        }

        /* Boundaries and cache */
        Set<String> projectKeys = Sets.newHashSet();
        // Scenario ids grouped by project, the shape getRunCounts takes; its answer is keyed by
        // "project.scenarioId".
        Map<String, Set<String>> runCountsKeys = Maps.newHashMap();
        for (Scenario scenario: scenarios) {
            String projectKey = scenario.getProjectKey();
            projectKeys.add(projectKey);
            runCountsKeys.computeIfAbsent(projectKey, k -> Sets.newHashSet()).add(scenario.getId());
        }
        // The key names a project only when all scenarios belong to one; otherwise it is null and
        // acts as a wildcard in intersects. Example: A.s1 and A.s2 give project A and scenario
        // null.
        String uniqueProjectKey = projectKeys.size() == 1 ? projectKeys.iterator().next() : null;

        // The key names a scenario only for a single-scenario list.
        String uniqueScenarioId = scenarios.size() == 1 ? scenarios.get(0).getId() : null;

        // Boundaries are asked for the listed scenarios only, so runs of other scenarios do not
        // affect the key.
        ScenarioRunsBoundaries minmax = jobsDatabaseService.getScenarioRunsBoundaries(fromDate.getMillis(), toDate.getMillis(), scenarios);
        // The flag is part of the key because it changes which rows appear.
        ReportKey reportKey = new ReportKey(fromDate.getMillis(), toDate.getMillis(), uniqueProjectKey, uniqueScenarioId, minmax.minStart, minmax.maxEnd, minmax.notFinished, includeOutOfDatesScenarios);


        ScenarioDays report = computedOutcomeData.getIfPresent(reportKey);

        // Same reuse rule as the other reports: only when nothing is running.
        if (report != null && minmax.notFinished == 0) {
            logger.info("Report data cache hit");
            return report;
        } else {
            logger.info("Report data cache miss (" + minmax.notFinished + " running)");
        }

        /* Report populate */
        List<ScenarioItem> rows = Lists.newArrayList();
        // TreeMap keyed by ISO date string, so values come out in chronological order for the
        // final column list.
        TreeMap<String, ScenarioDayItem> columns = Maps.newTreeMap();
        Map<String, FillInfoContext> contexts = Maps.newHashMap();

        logger.info("local range " + new LocalDateTime(fromDate) + " " + new LocalDateTime(toDate));
        // Pre-creates a column for each day from fromDate, stepping one day at a time while still
        // before toDate, so days without runs still get an empty column. Example: from day D at
        // midnight to D+3 at midnight gives D, D+1, D+2; an end of D+2 at noon also gives D, D+1,
        // D+2, since D+2 at midnight is earlier than the end.
        for (LocalDateTime dt = new LocalDateTime(fromDate) ; dt.compareTo(new LocalDateTime(toDate)) < 0; dt = dt.plusDays(1)) {
            String date = ISODateTimeFormat.date().print(dt);
            columns.put(date, new ScenarioDayItem(date));
        }
        // Total run counts come from one query and are not limited to the window.
        Map<String,Integer> runCountsByFullName = jobsDatabaseService.getRunCounts(runCountsKeys);
        for (Scenario scenario: scenarios) {
            ScenarioRun lastRunInRange = null;
            String projectKey = scenario.getProjectKey();
            String scenarioFullName = projectKey + "." + scenario.getId();
            // Scenarios absent from the counts are reported with 0 runs.
            int scenarioRunCount = runCountsByFullName.getOrDefault(scenarioFullName, 0);

            // One runs query per scenario in the window.
            List<ScenarioRun> scenarioRuns = jobsDatabaseService.getRuns(scenario.getProjectKey(), scenario.getId(), fromDate.getMillis(), toDate.getMillis(), true);
            // A scenario without runs in range gets no row here; it may still get one in the
            // out-of-range branch below.
            if (!scenarioRuns.isEmpty()) {
                // The context is created once per project and preloaded with the listed scenarios
                // of that project, so getScenario can answer them without the DAO, provided their
                // keys match the getFullId form.
                if (!contexts.containsKey(projectKey)) {
                    FillInfoContext context = new FillInfoContext(projectKey);
                    context.putAll(scenarios, true);
                    contexts.put(projectKey, context);
                }
                ScenarioItem scenarioItem = getItemForScenario(rows, null, scenario, contexts.get(projectKey));
                // Report the total run count of the scenario regardless of the range
                scenarioItem.withInfo("totalRunCount", String.valueOf(scenarioRunCount));

                // Runs without a result are skipped inside addColumnInfo, so running runs do not
                // appear in the grid.
                for (ScenarioRun scenarioRun: scenarioRuns) {
                    addColumnInfo(scenarioRun, columns, scenarioItem);
                }

                // Latest-starting run that has a result. Example: runs starting at 100 with a
                // result and at 300 without one give the run at 100.
                lastRunInRange = scenarioRuns.stream()
                        .sorted(Comparator.comparingLong((ScenarioRun o1) -> o1.start).reversed())
                        .filter(o -> o.result != null)
                        .findFirst().orElse(null);
                if (lastRunInRange != null) {
                    scenarioItem.withInfo("lastRunDate", ISODateTimeFormat.date().print(lastRunInRange.start));
                    scenarioItem.withInfo("lastRunTimestamp", String.valueOf(lastRunInRange.start));
                    scenarioItem.withInfo("lastRunOutcome", String.valueOf(lastRunInRange.result.outcome));
                }
            }

            // If there is no runs in range, report the last out of dates run
            if (lastRunInRange == null && includeOutOfDatesScenarios) {
                // Reached when no finished run exists in range and out-of-range scenarios are
                // requested; the row is created or found again, so a scenario whose in-range runs
                // are all unfinished keeps one row.
                if (!contexts.containsKey(projectKey)) {
                    FillInfoContext context = new FillInfoContext(projectKey);
                    context.putAll(scenarios, true);
                    contexts.put(projectKey, context);
                }
                ScenarioItem scenarioItem = getItemForScenario(rows, null, scenario, contexts.get(projectKey));
                // Report the total run count of the scenario always (even if the scenario is out of dates)
                scenarioItem.withInfo("totalRunCount", String.valueOf(scenarioRunCount));

                // With a count of 0 the row carries only totalRunCount "0", the filled metadata
                // and tags.
                if (scenarioRunCount > 0) {
                    // Takes the first element without checking for an empty list; the non-zero run
                    // count is what is relied upon.
                    ScenarioRun lastOutOfDatesRun = jobsDatabaseService.getLastRuns(scenario, 1, false, true).get(0);
                    scenarioItem.withInfo("lastRunDate", ISODateTimeFormat.date().print(lastOutOfDatesRun.start));
                    scenarioItem.withInfo("lastRunTimestamp", String.valueOf(lastOutOfDatesRun.start));
                    // The outcome is set only when the last run has one, unlike the in-range
                    // branch, where a result is always present.
                    if (lastOutOfDatesRun.result != null && lastOutOfDatesRun.result.outcome != null) {
                        scenarioItem.withInfo("lastRunOutcome", String.valueOf(lastOutOfDatesRun.result.outcome));
                    }
                }

            }
        }

        /* Final report object creation */
        report = new ScenarioDays(reportKey, rows, Lists.newArrayList(columns.values()));
        // The cached list reflects every column added, including days created by addColumnInfo for
        // run starts outside the pre-created range.
        computedOutcomeData.put(reportKey, report);

        return report;
    }

    /**
     * Places one finished run in its start-day column, creating the column if the loop did not.
     * Only ScenarioDone results are tagged with the trigger's name, or its type when the name is
     * blank, and the run id.
     */
    private void addColumnInfo(ScenarioRun scenarioRun, TreeMap<String, ScenarioDayItem> columns, ScenarioItem scenarioItem) {
        // Runs with no result are left out of the day grid entirely.
        if (null == scenarioRun.getResult()) {
            return;
        }
        // The result is reported with the run's start as its start.
        ReportItem result = scenarioRun.getResult().withStart(scenarioRun.getStart());
        // The day is printed from the run start with ISODateTimeFormat.date(), the same format as
        // the column keys.
        String date = ISODateTimeFormat.date().print(scenarioRun.start);

        if (!columns.containsKey(date)) {
            columns.put(date, new ScenarioDayItem(date));
        }

        // Add the name of the trigger if one trigger is associated with this scenario
        if (scenarioRun.getTrigger() != null && result instanceof ReportItem.ScenarioDone) {
            // A blank trigger name falls back to the trigger type, so the cell always shows some
            // label for triggered runs.
            String triggerName = scenarioRun.getTrigger().getTrigger().getName();
            if (StringUtils.isBlank(triggerName)) {
                triggerName = scenarioRun.getTrigger().getTrigger().getType();
            }
            result = ((ReportItem.ScenarioDone)result).withTrigger(triggerName)
                                                      .withRunId(scenarioRun.runId);
        }

        // Several runs on one day for one scenario append to the same list in run order.
        columns.get(date).addAction(scenarioItem, result);
    }

    /**
     * Returns a per-project summary from one database call, cached under a key built from the
     * scenario list's boundaries. The scenario list affects only the key; the summary itself
     * covers the whole project and window.
     */
    public ProjectRunsSummary getSummaryDayReport_NT(
            String projectKey,
            DateTime fromDate,
            DateTime toDate,
            List<Scenario> scenarios
    ) throws Exception {
        // Throttling for testing long tests and cancellation
        try {
            // Test-only delay, handled the same way as in the day report.
            long throttling = DKUApp.getParams().getLongParam("dip.test.throttle.scenario.outcomes.summary.ms", 0);
            if (throttling > 0) Thread.sleep(throttling);
        } catch (Exception e) {
            logger.info("Interruption in the test throttling", e);
        }

        /* Boundaries and cache */
        String uniqueScenarioId = scenarios.size() == 1 ? scenarios.get(0).getId() : null;

        // As in the day report, boundaries are taken over the given scenarios.
        ScenarioRunsBoundaries minmax = jobsDatabaseService.getScenarioRunsBoundaries(fromDate.getMillis(), toDate.getMillis(), scenarios);
        ReportKey reportKey = new ReportKey(fromDate.getMillis(), toDate.getMillis(), projectKey, uniqueScenarioId, minmax.minStart, minmax.maxEnd, minmax.notFinished);
        ProjectRunsSummary reportSummary = computedOutcomeSummaryData.getIfPresent(reportKey);

        // Cached summaries are reused only when no run is in progress.
        if (reportSummary != null && minmax.notFinished == 0) {
            logger.info("Report summary data cache hit");
            return reportSummary;
        } else {
            logger.info("Report summary data cache miss (" + minmax.notFinished + " running)");
        }

        // The database call receives only the project and window; its result is stored under the
        // key built above.
        ProjectRunsSummary report = jobsDatabaseService.getRunsSummary(projectKey, fromDate.getMillis(), toDate.getMillis());
        computedOutcomeSummaryData.put(reportKey, report);

        return report;
    }

    /**
     * Scenario header plus its runs for a day, shaped for the client. Triggers, reporters and
     * params are removed, and the constructor clears several fields on the passed runs in place,
     * so callers must not expect those fields on their run objects afterwards.
     */
    public static class ScenarioDayRuns extends Scenario {
        /**
         * The same run objects that were passed in, stripped of the fields listed in the
         * constructor.
         */
        List<ScenarioRun> runs;
        /**
         * Number of steps, set only for step-based scenarios with params; 0 otherwise.
         */
        int stepCount;

        /**
         * Scenario fields are copied before the loop clears each run's scenario reference, so a
         * scenario object taken from one of these runs is still fully read.
         */
        public ScenarioDayRuns(Scenario scenario, List<ScenarioRun> runs) {
            this.projectKey = scenario.getProjectKey();
            this.id = scenario.getId();
            this.type = scenario.getType();
            this.name = scenario.getName();
            this.runAsUser = scenario.getRunAsUser();
            this.description = scenario.getDescription();
            this.versionTag = scenario.getVersionTag();
            this.active = scenario.isActive();
            this.automationLocal = scenario.isAutomationLocal();

            // removing triggers and reporters from the Scenario
            this.triggers = null;
            this.reporters = null;

            this.params = null;
            // Only step-based scenarios with params are parsed to count steps.
            if (StepBasedScenarioRunner.META.getType().equals(this.type) && (null != scenario.getParams())) {
                this.stepCount = scenario.getParamsAs(StepBasedScenarioRunner.StepBasedScenarioParams.class).getSteps().size();
            }

            // Clear useless fields for client
            this.runs = runs;
            // Clears per-run data the client does not need.
            for (ScenarioRun run: runs) {
                run.scenario = null;
                run.reportersStates = null;
                run.stepRunOutputs = null;
                run.reportersStates = null;
                run.variables = null;
            }
        }
    }

    /**
     * Runs of one scenario during the day starting at date, up to date plus one day in Joda terms,
     * which keeps the local time and so can span 23 or 25 hours across a daylight-saving change.
     */
    public ScenarioDayRuns getDayReportDetails(String projectKey, String scenarioId, DateTime date) throws Exception {
        // A deleted scenario gives null here and the fallbacks below take over.
        Scenario scenario = scenariosDAO.getOrNull(projectKey, scenarioId);

        List<ScenarioRun> scenarioRuns = this.jobsDatabaseService.getRuns(projectKey, scenarioId, date.getMillis(), date.plusDays(1).getMillis(), false);
        // No runs and no scenario gives an empty Scenario, so the returned header has blank fields
        // and stepCount 0.
        if (0 == scenarioRuns.size()) {
            if (null == scenario) {
                // Empty scenario, no introspection of steps possible
                scenario = new Scenario();
            }
            return new ScenarioDayRuns(scenario, scenarioRuns);
        } else {
            // With runs, the scenario embedded in the last run of the list serves as the header
            // when the DAO has none.
            if (null == scenario) {
                scenario = scenarioRuns.get(scenarioRuns.size() - 1).getScenario();
            }
            return new ScenarioDayRuns(scenario, scenarioRuns);
        }
    }

    /**
     * Fills info in place on the scenario result, each step result and each step's additional
     * items, using one fresh context for the call. A null stepRuns is accepted and limits the fill
     * to the scenario result; items that already have info get keys added or overwritten.
     */
    public void fillInfoInReportItems(String projectKey, ScenarioRun scenarioRun, List<StepRun> stepRuns) throws Exception {
       List<ReportItem> items = Lists.newArrayList();

       // A run without a result contributes no item.
       if (scenarioRun.getResult() != null) {
           items.add(scenarioRun.getResult());
       }

       if (stepRuns != null) {
           for (StepRun stepRun: stepRuns) {
               if (stepRun.getResult() != null) {
                   items.add(stepRun.getResult());
               }

               for (ReportItem reportItem : stepRun.getAdditionalReportItems()) {
                   items.add(reportItem);
               }
           }
       }

       // One context per call, so repeated lookups of the same object within the call hit the DAO
       // once, or once per call for objects not found if their getter caches only hits.
       FillInfoContext context = new FillInfoContext(projectKey);
       for (ReportItem item: items) {
           // A missing info map is created so fillInfo can always write into it.
           item.info = item.info == null ? new HashMap<>() : item.info;
           fillInfo(item.target, item.info, context);
       }
    }

    /**
     * Flat, filled list of the run's report items: scenario result, a synthetic trigger item, step
     * results and step additional items, in that order. Unlike fillInfoInReportItems, stepRuns
     * must be non-null because it is iterated without a check.
     */
    public List<ReportItem> listReportItems(String projectKey, ScenarioRun scenarioRun, List<StepRun> stepRuns) throws Exception {
        List<ReportItem> items = Lists.newArrayList();

        // Included only when the run has a result.
        if (scenarioRun.getResult() != null) {
            items.add(scenarioRun.getResult());
        }

        // The trigger item is built here with its name and type, then fillInfo adds scenarioName
        // or scenarioDeleted to it.
        if (scenarioRun.getTrigger() != null) {
            TriggerFire triggerFire = scenarioRun.getTrigger();
            // The trigger target is keyed by the given project, the scenario id from the fire, and
            // the trigger's id.
            ScenarioTriggerItem triggerTargetItem = new ScenarioTriggerItem(projectKey, triggerFire.getScenarioId(), triggerFire.getTrigger().getId());
            ReportItem triggerItem = new TriggerFired(triggerTargetItem).withStart(triggerFire.getTimestamp()).withEnd(triggerFire.getTimestamp());
            triggerItem.info = Maps.newHashMap();
            triggerItem.info.put("name", triggerFire.getTrigger().getName());
            triggerItem.info.put("type", triggerFire.getTrigger().getType());
            items.add(triggerItem);
        }

        // Step results get the step name before fillInfo runs; results that are null are skipped,
        // but the step's additional items are still listed.
        for (StepRun stepRun: stepRuns) {
            if (stepRun.getResult() != null) {
                ReportItem stepResult = stepRun.getResult();
                stepResult.info = stepResult.info == null ? new HashMap<>() : stepResult.info;
                stepResult.info.put("name", stepRun.getStep().getName());
                items.add(stepResult);
            }
            for (ReportItem reportItem : stepRun.getAdditionalReportItems()) {
                items.add(reportItem);
            }
        }

        // Every item is filled, even ones that already have info, so fillInfo keys overwrite
        // earlier values of the same name.
        FillInfoContext context = new FillInfoContext(projectKey);
        for (ReportItem item: items) {
            // Guarantees a map exists before filling.
            item.info = item.info == null ? new HashMap<>() : item.info;
            fillInfo(item.target, item.info, context);
        }

        return items;
    }

    /**
     * Per-call memo of DAO lookups used by fillInfo. Keys are "project.id", using
     * scenarioProjectKey when the target has no project. Datasets, folders, saved models,
     * evaluation stores, knowledge items and display names are cached even when the lookup failed,
     * so a missing object is looked up once; scenarios, web apps and code studios are cached only
     * when found. Backed by plain HashMaps, so one context should serve one thread at a time.
     */
    private class FillInfoContext {
        private Map<String, Dataset> datasets = Maps.newHashMap();
        private Map<String, ManagedFolder> managedFolders = Maps.newHashMap();
        private Map<String, SavedModel> savedModels = Maps.newHashMap();
        private Map<String, Scenario> scenarios = Maps.newHashMap();
        private Map<String, ModelEvaluationStore> modelEvaluationStores = Maps.newHashMap();
        private Map<String, RetrievableKnowledge> retrievableKnowledges = Maps.newHashMap();
        private Map<String, WebApp> webApps = Maps.newHashMap();
        private Map<String, CodeStudioObject> codeStudios = Maps.newHashMap();
        /**
         * Login to display name; an empty string stands for "no user or lookup failed".
         */
        private Map<String, String> userDisplayNames = Maps.newHashMap();

        /**
         * Fallback project for keys when a target carries no project key.
         */
        private String scenarioProjectKey;

        FillInfoContext(String scenarioProjectKey) {
            this.scenarioProjectKey = scenarioProjectKey;
        }

        /**
         * Preloads scenarios under their getFullId keys; with onlyForSameProject, scenarios of
         * other projects are skipped.
         */
        void putAll(List<Scenario> scenarios, boolean onlyForSameProject) {
            for (Scenario scenario: scenarios) {
                // The comparison uses the scenario's project, so the context's project must be
                // non-null when filtering.
                if (onlyForSameProject && !scenario.getProjectKey().equals(scenarioProjectKey)) continue;
                this.scenarios.put(scenario.getFullId(), scenario);
            }
        }

        /**
         * Any lookup exception is logged and turned into null, which fillInfo reports as deleted.
         */
        Dataset getDataset(String projectKey, String name) throws IOException {
            // The key falls back to the context project, while the DAO call below receives
            // projectKey as given.
            String key = (projectKey == null ? scenarioProjectKey : projectKey) + "." + name;
            // containsKey rather than a null check, so cached misses (null values) are also served
            // from the map.
            if (datasets.containsKey(key)) return datasets.get(key);

            Dataset dataset = null;
            try {
                dataset = datasetAccessService.getOrNull(projectKey, name);
            } catch (Exception ex) {
                logger.warn("Could not get dataset for filling info map", ex);
            }
            // Null is stored too, so a missing dataset is not looked up again within this context.
            datasets.put(key, dataset);
            return dataset;
        }

        /**
         * Resolves a login to its public display name, returning "" when the user is unknown or
         * the lookup fails.
         */
        String getDisplayName(String runAsUser) {
            PublicUser pu;
            if (userDisplayNames.containsKey(runAsUser)) return userDisplayNames.get(runAsUser);

            String displayName = "";
            // Runs the user lookup inside a read transaction that try-with-resources closes,
            // whether the lookup succeeds or throws.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                pu = usersService.getPublicUser(runAsUser);
                if (null != pu) {
                    displayName = pu.displayName;
                }
            } catch (Exception ex) {
                logger.warn("Could not get public user for filling info map", ex);
            }
            // Failures are cached as "" for the rest of the context's life.
            userDisplayNames.put(runAsUser, displayName);
            return displayName;
        }

        /**
         * Same lookup, negative-caching and failure rules as getDataset.
         */
        ManagedFolder getManagedFolder(String projectKey, String id) throws IOException {
            String key = (projectKey == null ? scenarioProjectKey : projectKey) + "." + id;
            if (managedFolders.containsKey(key)) return managedFolders.get(key);

            ManagedFolder managedFolder = null;
            try {
                managedFolder = managedFolderDAO.getOrNull(projectKey, id);
            } catch (Exception e) {
                logger.warn("Could not get folder for filling info map", e);
            }
            managedFolders.put(key, managedFolder);
            return managedFolder;
        }

        /**
         * Same rules as getDataset, for saved models.
         */
        SavedModel getSavedModelOrNull(String projectKey, String id) throws IOException {
            String key = (projectKey == null ? scenarioProjectKey : projectKey) + "." + id;
            if (savedModels.containsKey(key)) return savedModels.get(key);

            SavedModel savedModel = null;
            try {
                savedModel = savedModelsDAO.getOrNull(projectKey, id);
            } catch (Exception ex) {
                logger.warn("Could not get model for filling info map", ex);
            }
            savedModels.put(key, savedModel);
            return savedModel;
        }

        /**
         * Same rules as getDataset, for evaluation stores.
         */
        ModelEvaluationStore getModelEvaluationStoreOrNull(String projectKey, String id) throws IOException {
            String key = (projectKey == null ? scenarioProjectKey : projectKey) + "." + id;
            if (modelEvaluationStores.containsKey(key)) return modelEvaluationStores.get(key);

            ModelEvaluationStore modelEvaluationStore = null;
            try {
                modelEvaluationStore = modelEvaluationStoresDAO.getOrNull(projectKey, id);
            } catch (Exception ex) {
                logger.warn("Could not get evaluation store for filling info map", ex);
            }
            modelEvaluationStores.put(key, modelEvaluationStore);
            return modelEvaluationStore;
        }

        /**
         * Same rules as getDataset, for knowledge items; declares no checked exception.
         */
        RetrievableKnowledge getRetrievableKnowledgeOrNull(String projectKey, String id)  {
            String key = (projectKey == null ? scenarioProjectKey : projectKey) + "." + id;
            if (retrievableKnowledges.containsKey(key)) return retrievableKnowledges.get(key);

            RetrievableKnowledge rk = null;
            try {
                rk = retrievableKnowledgeDAO.getOrNull(projectKey, id);
            } catch (Exception ex) {
                logger.warn("Could not get knowledge bank for filling info map", ex);
            }
            retrievableKnowledges.put(key, rk);
            return rk;
        }

        /**
         * Checked against preloaded and earlier-found scenarios first; a missing scenario is not
         * cached, so every item of a deleted scenario repeats the DAO call.
         */
        Scenario getScenario(String projectKey, String id) throws Exception {
            String key = (projectKey == null ? scenarioProjectKey : projectKey) + "." + id;
            if (scenarios.containsKey(key)) return scenarios.get(key);

            Scenario scenario = null;
            try {
                scenario = scenariosDAO.getOrNull(projectKey, id);
            } catch (Exception ex) {
               logger.warn("Could not get scenario for filling info map", ex);
            }
            // Only hits are stored.
            if (scenario != null) {
                scenarios.put(key, scenario);
            }
            return scenario;
        }

        /**
         * Same hit-only caching as getScenario.
         */
        WebApp getWebApp(String projectKey, String id) throws Exception {
            String key = (projectKey == null ? scenarioProjectKey : projectKey) + "." + id;
            if (webApps.containsKey(key)) {
                return webApps.get(key);
            }
            WebApp webApp = null;
            try {
                webApp = webAppsDAO.getOrNull(projectKey, id);
            } catch (Exception ex) {
                logger.warn("Could not get webapp for filling info map", ex);
            }
            // Only hits are stored, so missing web apps are looked up each time.
            if (webApp != null) {
                webApps.put(key, webApp);
            }
            return webApp;
        }

        /**
         * Same hit-only caching as getWebApp.
         */
        CodeStudioObject getCodeStudio(String projectKey, String id) throws Exception {
            String key = (projectKey == null ? scenarioProjectKey : projectKey) + "." + id;
            if (codeStudios.containsKey(key)) {
                return codeStudios.get(key);
            }
            CodeStudioObject codeStudio = null;
            try {
                codeStudio = codeStudioObjectsDAO.getOrNull(projectKey, id);
            } catch (Exception ex) {
                logger.warn("Could not get webapp for filling info map", ex);
            }
            // Only hits are stored.
            if (codeStudio != null) {
                codeStudios.put(key, codeStudio);
            }
            return codeStudio;
        }
    }

    /**
     * Adds display metadata for one target by type: names and types for data and model objects,
     * scenario name for step and trigger targets, and name, login, display name and flags for
     * scenario targets. A target that cannot be resolved gets a "deleted" style flag whose key
     * depends on the type. Targets of any other type, and a null target, since instanceof is false
     * for null, add nothing.
     */
    private void fillInfo(ReportTargetItem target, Map<String, Object> info, FillInfoContext context) throws Exception {
        // Plain and partition datasets record only the dataset type.
        if (target instanceof DatasetItem) {
            DatasetItem datasetItem = (DatasetItem)target;
            Dataset ds = context.getDataset(datasetItem.projectKey, datasetItem.datasetName);
            if (ds != null) {
                info.put("type", ds.getType());
            } else {
                // Absence is signalled with the string "true", not a boolean.
                info.put("deleted", "true");
            }
        } else if (target instanceof DatasetPartitionItem) {
            DatasetPartitionItem datasetPartitionItem = (DatasetPartitionItem)target;
            Dataset ds = context.getDataset(datasetPartitionItem.projectKey, datasetPartitionItem.datasetName);
            if (ds != null) {
                info.put("type", ds.getType());
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof RetrievableKnowledgeItem) {
            RetrievableKnowledgeItem retrievableKnowledgeItem = (RetrievableKnowledgeItem)target;
            RetrievableKnowledge rk = context.getRetrievableKnowledgeOrNull(retrievableKnowledgeItem.projectKey, retrievableKnowledgeItem.retrievableKnowledgeId);
            if (rk != null) {
                info.put("name", rk.name);
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof SavedModelItem) {
            SavedModelItem savedModelItem = (SavedModelItem)target;
            SavedModel sm = context.getSavedModelOrNull(savedModelItem.projectKey, savedModelItem.modelId );
            if (sm != null) {
                info.put("name", sm.name);
                info.put("type", sm.getType());
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof SavedModelPartitionItem) {
            SavedModelPartitionItem savedModelPartitionItem = (SavedModelPartitionItem)target;
            SavedModel sm = context.getSavedModelOrNull(savedModelPartitionItem.projectKey, savedModelPartitionItem.modelId);
            if (sm != null) {
                info.put("name", sm.name);
                info.put("type", sm.getType());
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof ModelEvaluationStoreItem) {
            ModelEvaluationStoreItem modelEvaluationStoreItem = (ModelEvaluationStoreItem)target;
            ModelEvaluationStore mes = context.getModelEvaluationStoreOrNull(modelEvaluationStoreItem.projectKey, modelEvaluationStoreItem.evaluationStoreId);
            if (mes != null) {
                info.put("name", mes.name);
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof ModelEvaluationStorePartitionItem) {
            ModelEvaluationStorePartitionItem modelEvaluationStorePartitionItem = (ModelEvaluationStorePartitionItem)target;
            ModelEvaluationStore mes = context.getModelEvaluationStoreOrNull(modelEvaluationStorePartitionItem.projectKey, modelEvaluationStorePartitionItem.evaluationStoreId);
            if (mes != null) {
                info.put("name", mes.name);
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof ManagedFolderItem) {
            ManagedFolderItem managedFolderItem = (ManagedFolderItem)target;
            ManagedFolder mf = context.getManagedFolder(managedFolderItem.projectKey, managedFolderItem.folderId);
            if (mf != null) {
                info.put("name", mf.name);
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof ManagedFolderPartitionItem) {
            ManagedFolderPartitionItem managedFolderPartitionItem = (ManagedFolderPartitionItem)target;
            ManagedFolder mf = context.getManagedFolder(managedFolderPartitionItem.projectKey, managedFolderPartitionItem.folderId);
            if (mf != null) {
                info.put("name", mf.name);
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof ManagedFolderFileItem) {
            ManagedFolderFileItem managedFolderFileItem = (ManagedFolderFileItem)target;
            ManagedFolder mf = context.getManagedFolder(managedFolderFileItem.projectKey, managedFolderFileItem.folderId);
            if (mf != null) {
                info.put("name", mf.name);
            } else {
                info.put("deleted", "true");
            }
        } else if (target instanceof ScenarioStepItem) {
            // Step and trigger targets report the owning scenario's name, using the
            // scenarioDeleted flag when it is missing.
            ScenarioStepItem scenarioStepItem = (ScenarioStepItem)target;
            Scenario sc = context.getScenario(scenarioStepItem.projectKey, scenarioStepItem.scenarioId);
            if (sc != null) {
                info.put("scenarioName", sc.name);
            } else {
                info.put("scenarioDeleted", "true");
            }
        } else if (target instanceof ScenarioTriggerItem) {
            ScenarioTriggerItem scenarioTriggerItem = (ScenarioTriggerItem)target;
            Scenario sc = context.getScenario(scenarioTriggerItem.projectKey, scenarioTriggerItem.scenarioId);
            if (sc != null) {
                info.put("scenarioName", sc.name);
            } else {
                info.put("scenarioDeleted", "true");
            }

        } else if (target instanceof ReportTargetItem.ScenarioItem){
            // Scenario targets, distinct from this service's own ScenarioItem row class.
            ReportTargetItem.ScenarioItem scenarioItem = (ReportTargetItem.ScenarioItem)target;
            Scenario sc = context.getScenario(scenarioItem.projectKey, scenarioItem.scenarioId);
            if (sc != null) {
                info.put("name", sc.getName());
                // The login shown falls back from run-as user to the version tag's last author,
                // then to the creation tag's last author, and may stay blank or null.
                String runAsUser = sc.getRunAsUser();
                if (StringUtils.isBlank(runAsUser)) {
                    if (sc.getVersionTag() != null) {
                        runAsUser = sc.getVersionTag().getLastAuthor();
                    } else if (sc.getCreationTag() != null) {
                        runAsUser = sc.getCreationTag().getLastAuthor();
                    }
                }
                // login may be null here; the display name lookup then caches whatever that lookup
                // yields.
                info.put("login", runAsUser);
                // Display name is resolved through the context, so each login is looked up once
                // per context.
                info.put("runAsDisplayName", context.getDisplayName(runAsUser));
                // active and automationLocal are stored as booleans, unlike the string deletion
                // flags.
                info.put("active", sc.isActive());
                info.put("automationLocal", sc.isAutomationLocal());
            } else {
                info.put("scenarioDeleted", "true");
            }
        } else if (target instanceof WebAppItem){
            // Web app targets report name and run-as login; no display name is resolved for them.
            WebAppItem webAppItem = (WebAppItem)target;
            WebApp sc = context.getWebApp(webAppItem.projectKey, webAppItem.webAppId);
            if (sc != null) {
                info.put("name", sc.name);
                // Assumes params is present on a found web app.
                info.put("login", sc.params.runAs);
            } else {
                info.put("webAppDeleted", "true");
            }
        } else if (target instanceof CodeStudioItem){
            // Code studio targets report only the name.
            CodeStudioItem codeStudioItem = (CodeStudioItem)target;
            CodeStudioObject sc = context.getCodeStudio(codeStudioItem.projectKey, codeStudioItem.codeStudioId);
            if (sc != null) {
                info.put("name", sc.name);
            } else {
                info.put("codeStudioDeleted", "true");
            }
        }
    }

    /**
     * Finds or creates the trigger row under the given scenario row, keyed by project, scenario id
     * from the fire, and trigger id.
     */
    private ScenarioItem getItemForTrigger(String projectKey, List<ScenarioItem> items, ScenarioItem scenarioItem,
            TriggerFire triggerFire) {
        // A null scenarioItem makes the trigger a top-level row, as the activity report uses it.
        ScenarioItem triggerItem = getOrCreate(items, new ScenarioTriggerItem(projectKey, triggerFire.getScenarioId(), triggerFire.getTrigger().getId()), scenarioItem, projectKey);
        // Name and type are set once per row, which also marks the row as having info so fillInfo
        // skips it later.
        if (!triggerItem.hasInfo()) {
            triggerItem.withInfo("name", triggerFire.getTrigger().getName());
            triggerItem.withInfo("type", triggerFire.getTrigger().getType());
        }
        return triggerItem;
    }

    /**
     * Finds or creates the step row under its scenario row and labels it with the step's name and
     * type once.
     */
    private ScenarioItem getItemForStep(String projectKey, List<ScenarioItem> items, ScenarioItem scenarioItem, StepRun stepRun) {
        // Prefers the target stored on the step result, so steps that report a specific object are
        // grouped by that object.
        ReportTargetItem targetItem = stepRun.getResult() != null ? stepRun.getResult().getTargetItem() : null;
        // Without a result target, a step target built from the step run is used instead.
        if (targetItem == null) {
            targetItem = new ScenarioStepItem(stepRun);
        }
        // Rows for the same step target under the same scenario row are shared across runs.
        ScenarioItem stepItem = getOrCreate(items, targetItem, scenarioItem, projectKey);
        if (!stepItem.hasInfo()) {
            stepItem.withInfo("name", stepRun.getStep().getName());
            stepItem.withInfo("type", stepRun.getStep().getType());
        }
        return stepItem;
    }

    /**
     * Finds or creates a scenario row for a run; metadata is filled only when a context is given,
     * and the Gantt report passes null and fills it later in its Callable.
     */
    private ScenarioItem getItemForScenario(List<ScenarioItem> items, ScenarioItem projectItem, ScenarioRun scenarioRun, FillInfoContext context) throws Exception {
        // The result's target is preferred, so rows match the target recorded with the outcome.
        ReportTargetItem targetItem = (scenarioRun.getResult() != null) ? scenarioRun.getResult().getTargetItem() : null;
        // A missing target, or a scenario target with a blank scenario id, is replaced by one
        // built from the run, so such runs still group under their scenario.
        if (targetItem == null || (targetItem instanceof ReportTargetItem.ScenarioItem && StringUtils.isBlank(((ReportTargetItem.ScenarioItem) targetItem).scenarioId))) {
            targetItem = new ReportTargetItem.ScenarioItem(scenarioRun);
        } else if (targetItem instanceof ReportTargetItem.ScenarioItem && StringUtils.isBlank(((ReportTargetItem.ScenarioItem) targetItem).scenarioId)) {
            targetItem = new ReportTargetItem.ScenarioItem(scenarioRun);
        }
        // The run's scenario project becomes the row's context project used by later fills.
        ScenarioItem scenarioItem = getOrCreate(items, targetItem, projectItem, scenarioRun.getScenario().getProjectKey());
        // Rows that already have info are not filled again.
        if (context != null && !scenarioItem.hasInfo()) {
            fillInfo(scenarioItem.target, scenarioItem.info, context);
        }
        return scenarioItem;
    }

    /**
     * Scenario-based variant used by the day report: the target is always built from the scenario
     * itself.
     */
    private ScenarioItem getItemForScenario(List<ScenarioItem> items, ScenarioItem projectItem, Scenario scenario, FillInfoContext context) throws Exception {
        ReportTargetItem targetItem = new ReportTargetItem.ScenarioItem(scenario);
        ScenarioItem scenarioItem = getOrCreate(items, targetItem, projectItem, scenario.getProjectKey());
        if (context != null && !scenarioItem.hasInfo()) {
            fillInfo(scenarioItem.target, scenarioItem.info, context);
        }
        // Tags are written on every call, after the fill, so the row always has info from this
        // point on.
        scenarioItem.withInfo("tags", scenario.getTags());
        return scenarioItem;
    }

    /**
     * Shared by the service and its inner context class for cache hits, misses, invalidation
     * counts and swallowed lookup failures.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.scenarios.reports.service");
}
