/*
 * Runs the popular-datasets computation and serves its cached results. At startup, and whenever
 * startComputation is called, admin settings are checked and turned into processing options. The
 * processing service then runs in a background future, and its output is handed to the cache
 * service. Read methods only touch the cache. getPopularDatasetsForUser_NT walks the cached
 * ranking, adds each dataset's last successful build time and the caller's visibility, and keeps
 * at most 35 entries. The status and report methods summarize cached run metadata. One boolean,
 * guarded by this service's monitor, stops two computations from overlapping on this instance.
 */
package com.daltetra.dip.populardatasets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.activity.UsageSummaryModel;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.maintainance.ScheduledTasksService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PopularDatasetsService {
    @Autowired
    private PopularDatasetsProcessingService popularDatasetsProcessingService;
    @Autowired
    private PopularDatasetsCacheService popularDatasetsCacheService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ProjectsDAO projectsDAO;
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ExposedObjectsService exposedObjectsService;
    @Autowired
    private ReadOnlyJobsInternalDB jobsDBService;
    @Autowired
    private PermissionsService permissionsService;

    /**
     * Cap on the entries returned to one user. The loop in getPopularDatasetsForUser_NT stops as
     * soon as the list reaches this size, even if more cached candidates remain.
     */
    private static final int MAX_NUMBER_OF_DISPLAYED_MOST_USED_DATASETS = 35;

    @PostConstruct
    public void init() {
        // Runs once after injection, using an auth context built by DSSAuthCtx.newNone(). Any
        // exception raised while reading settings, validating them or starting the future is
        // logged and swallowed, so a bad setting or an already running computation does not break
        // startup.
        try {
            logger.info("Initialization of the most used dataset in the instance");
            GeneralSettingsDAO.PopularDatasetsSettings popularDatasetsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().popularDatasetsSettings;
            PopularDatasetsConfig.ProcessingOptions config = getProcessingOptions(popularDatasetsSettings);

            startComputation(config, DSSAuthCtx.newNone());
        } catch (Exception e) {
            logger.error("Failed to compute most used datasets on startup", e);
        }
    }

    public PopularDatasetsConfig.ProcessingOptions getProcessingOptions(GeneralSettingsDAO.PopularDatasetsSettings popularDatasetsSettings) {
        // Preconditions.checkArgument throws IllegalArgumentException, so invalid settings stop
        // here before any computation starts. minShares must be at least 1 and the recipe window
        // strictly positive. maxDaysSinceLastRebuild may be -1, which the message describes as
        // ignoring that limit.
        Preconditions.checkArgument(popularDatasetsSettings.minShares >= 1, "Min # shares must be greater or equal to 1");
        Preconditions.checkArgument(popularDatasetsSettings.maxDaysSinceUseByANewRecipe > 0, "Max # days since last used by a new recipe must be strictly positive");
        Preconditions.checkArgument(popularDatasetsSettings.maxDaysSinceLastRebuild >= -1, "Max # days since last rebuild must be positive (or equal to -1 to be ignored)");

        PopularDatasetsConfig.ProcessingOptions res = new PopularDatasetsConfig.ProcessingOptions();
        res.minimumShares = popularDatasetsSettings.minShares;
        res.windowSize = popularDatasetsSettings.maxDaysSinceUseByANewRecipe;
        res.maxDaysSinceLastRebuild = popularDatasetsSettings.maxDaysSinceLastRebuild;

        res.onlyFromDataCollections = popularDatasetsSettings.onlyFromDataCollections;
        res.onlyTrendingDatasets = popularDatasetsSettings.onlyTrendingDatasets;

        Params params = DKUApp.getParams();
        // Each lookup passes the field's current value as its default, so an unset key keeps the
        // default already held by a fresh ProcessingOptions.
        res.recentTrendTolerance = params.getDoubleParam("dku.popularDatasets.recentTrendTolerance", res.recentTrendTolerance);
        res.trendMaxWindowCount = params.getIntParam("dku.popularDatasets.trendMaxWindowCount", res.trendMaxWindowCount);
        res.trendPseudoLinearQuadraticThreshold = params.getDoubleParam("dku.popularDatasets.trendPseudoLinearQuadraticThreshold", res.trendPseudoLinearQuadraticThreshold);
        res.trendPseudoLinearSlopeThreshold = params.getDoubleParam("dku.popularDatasets.trendPseudoLinearSlopeThreshold", res.trendPseudoLinearSlopeThreshold);

        res.computePopularDatasets = popularDatasetsSettings.enablePopularDatasets;
        return res;
    }

    /**
     * Guarded by this service's monitor. It is set when startComputation accepts a run and cleared
     * in the background task's finally block, whether the computation returns or throws.
     */
    private boolean computationIsRunning = false;

    public FutureResponse<Boolean> startComputation(PopularDatasetsConfig.ProcessingOptions config, AuthCtx authCtx) throws Exception {
        // The check and the set happen together under the lock, so two concurrent callers cannot
        // both start a run. The second caller gets an Exception immediately rather than waiting.
        synchronized (this) {
            if (computationIsRunning) {
                throw new Exception("Popular dataset computation is already in progress on this instance and should be available momentarily");
            } else {
                computationIsRunning = true;
            }
        }

        SimpleFutureThread<Boolean> ft = new SimpleFutureThread<Boolean>(authCtx) {
            @Override
            protected Boolean compute() throws Exception {
                try {
                    // The Boolean returned by the future is whatever saveOutput returns for the
                    // freshly computed output.
                    PopularDatasetsProcessing.Output output = popularDatasetsProcessingService.compute_NT(config);
                    return popularDatasetsCacheService.saveOutput(output);
                } finally {
                    // Locks on the outer service, not on the anonymous future, so the reset uses
                    // the same monitor as the check in startComputation.
                    synchronized (PopularDatasetsService.this) {
                        computationIsRunning = false;
                    }
                }
            }

            @Override
            public FuturePayload getPayload() {
                // The "compute-most-used-datasets" id is the same task name that
                // getPopularDatasetsStatus passes to ScheduledTasksService.
                return FuturePayload.newSimple("compute-most-used-datasets", "Compute popular datasets");
            }
        };
        // The TypeToken keeps the generic FutureResponse<Boolean> type for the future service. The
        // caller receives the response without waiting for the computation.
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<Boolean>>() {});
    }

    /**
     * Reads the last cached ranking and treats null as empty. At most
     * dku.homepage.mostSharedDataset.checkLimit candidates are checked (default 500). Datasets the
     * user can neither read nor discover, or that fail to load, add nothing, so more candidates
     * than the display cap may be needed. Example: if only every tenth candidate is visible, the
     * 35th visible one sits at index 349, and the loop breaks after 350 checks.
     */
    public List<UIPopularDataset.AbstractPopularDataset> getPopularDatasetsForUser_NT(AuthCtx user) throws Exception {
        List<MostUsedDatasetInfos> mostUsedDatasets = popularDatasetsCacheService.getMostUsedDatasetLastResult();
        if (mostUsedDatasets == null) {
            mostUsedDatasets = Collections.emptyList();
        }

        List<UIPopularDataset.AbstractPopularDataset> result = new ArrayList<>(MAX_NUMBER_OF_DISPLAYED_MOST_USED_DATASETS);
        int maximumSharedDatasetCheck = DKUApp.getParams().getIntParam("dku.homepage.mostSharedDataset.checkLimit", 500);
        for (int i = 0; i < Math.min(mostUsedDatasets.size(), maximumSharedDatasetCheck); i++) {
            MostUsedDatasetInfos dataset = mostUsedDatasets.get(i);
            // Stays -1 when the jobs database reports no successful build, or when the query
            // fails. A SQLException only logs a warning, so the dataset is still offered without a
            // build time.
            long lastBuildTime = -1;
            try {
                ReadOnlyJobsInternalDB.ObjectBuild ob = jobsDBService.getLatestSuccessfulBuildForObject(dataset.dataset.projectKey, dataset.dataset.name);
                lastBuildTime = ob == null ? -1 : ob.buildStartTime;
            } catch (SQLException e) {
                logger.warn("Failed to get last build time for dataset " + dataset.dataset.projectKey + "." + dataset.dataset.name, e);
            }

            addAbstractDataset_NT(result, dataset.dataset, user, lastBuildTime, dataset.score);
            // Checked after each call; addAbstractDataset_NT adds at most one entry, so the list
            // can never exceed the cap.
            if (result.size() >= MAX_NUMBER_OF_DISPLAYED_MOST_USED_DATASETS) {
                break;
            }
        }

        return result;
    }

    /**
     * Loads the dataset and its project inside one read transaction, then picks the entry type
     * from the user's visibility. READ gives a full PopularDataset, DISCOVER gives a reduced
     * DiscoverablePopularDataset, and any other visibility adds nothing. Any exception while
     * loading or checking permissions is logged, and that dataset is skipped.
     */
    private void addAbstractDataset_NT(List<UIPopularDataset.AbstractPopularDataset> result, PopularDatasetsProcessing.DatasetInfo dataset, AuthCtx user, long lastBuildTime, double score) {
        try (Transaction t = transactionService.beginRead()) {
            SerializedDataset sd = datasetsDAO.getMandatoryUnsafe(dataset.projectKey, dataset.name);
            SerializedProject sp = projectsDAO.getMandatoryUnsafe(sd.projectKey);
            ProjectsService.ObjectVisibility visibility = projectsService.getObjectVisibility(user, sp, ITaggingService.TaggableType.DATASET, dataset.name);
            ExposedObjectsService.ObjectAuthorizations objectAuthorizations = exposedObjectsService.getObjectAuthorizations(dataset.projectKey, dataset.name, ITaggingService.TaggableType.DATASET, user);
            boolean hasAnyProjectAccess = permissionsService.hasAnyProjectAccess(user, sp);
            boolean canRequestAccess = projectsService.isAccessRequestsEnabled(sp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN());

            if (visibility == ProjectsService.ObjectVisibility.READ) {
                // A dataset with no schema is reported with zero columns.
                int nColumns = sd.getSchema() != null ? sd.getSchema().columns.size() : 0;
                result.add(new UIPopularDataset.PopularDataset(sd, sp.name, objectAuthorizations, nColumns, dataset.projects, dataset.dataCollections, lastBuildTime, hasAnyProjectAccess, canRequestAccess, score));
            } else if (visibility == ProjectsService.ObjectVisibility.DISCOVER) {
                result.add(new UIPopularDataset.DiscoverablePopularDataset(sd, sp.name, objectAuthorizations, hasAnyProjectAccess, canRequestAccess, score));
            }
        } catch (Exception e) {
            logger.warn("Unable to read permissions or details of " + dataset.getFullName(), e);
        }
    }

    /**
     * With no cached run, the duration and dataset count are 0 and the timestamp is -1.
     * nextScheduledRun stays -1 unless the scheduled task should run. In that case it is the cron
     * expression's next fire time after now, in epoch milliseconds. An unparsable cron string
     * throws ParseException to the caller.
     */
    public UIPopularDataset.PopularDatasetsStatus getPopularDatasetsStatus() throws IOException, ParseException {
        PopularDatasetsProcessing.RunMetadata lastRun = popularDatasetsCacheService.getLastResultMetadata();
        long lastRunDuration;
        long lastRunTimestamp;
        int numberOfDatasets;
        if (lastRun != null) {
            lastRunDuration = lastRun.perfMetrics.total;
            lastRunTimestamp = lastRun.timestamp;
            numberOfDatasets = lastRun.numberMostUsedDatasets;
        } else {
            lastRunDuration = 0;
            lastRunTimestamp = -1;
            numberOfDatasets = 0;
        }

        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        long nextScheduledRun = -1;
        if (ScheduledTasksService.shouldSchedule(generalSettings, "compute-most-used-datasets")) {
            CronExpression cronExpression = new CronExpression(ScheduledTasksService.getEffectiveCronExpression(generalSettings, "compute-most-used-datasets"));
            nextScheduledRun = cronExpression.getNextValidTimeAfter(new Date()).getTime();
        }

        return new UIPopularDataset.PopularDatasetsStatus(lastRunDuration, lastRunTimestamp, nextScheduledRun, numberOfDatasets);
    }

    public boolean havePopularDatasetBeenComputed() throws IOException {
        // True once the cache holds metadata for at least one run.
        return popularDatasetsCacheService.getLastResultMetadata() != null;
    }

    /**
     * Returns null when there is no run history. Otherwise the durations are sorted and their
     * median taken, with integer averaging for an even count. Example: 40, 10, 30, 20 sort to 10,
     * 20, 30, 40, giving (20 + 30) / 2 = 25; durations 10 and 15 give 12.
     */
    public UsageSummaryModel.PopularDatasetsReport getReportData() throws IOException {
        List<PopularDatasetsProcessing.RunMetadata> history = popularDatasetsCacheService.getMetadataHistory();
        if (history.isEmpty()) {
            return null;
        }

        long[] durations = history.stream().mapToLong(h -> h.perfMetrics.total).toArray();
        Arrays.sort(durations);
        long medianComputationDuration = durations.length % 2 == 0
                ? (durations[durations.length / 2] + durations[durations.length / 2 - 1]) / 2
                : durations[durations.length / 2];
        // Uses the count from the last element of the history list, in the order the cache service
        // returns it.
        int lastDatasetCount = history.get(history.size() - 1).numberMostUsedDatasets;
        return new UsageSummaryModel.PopularDatasetsReport(lastDatasetCount, medianComputationDuration);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.popularDatasets");
}
