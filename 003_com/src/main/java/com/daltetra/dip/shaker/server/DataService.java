/*
 * Runs a shaker script over a sample of a dataset or a streaming endpoint to build an in-memory
 * table, infers column types, and keeps the result in a per-user cache. Each call then applies
 * sorting, filtering and coloring to the returned table. Every analysis method here first fetches
 * its table through get_NOTRANSACTION, with a deep copy of the script, no filters and caching
 * allowed, and then reads the MemTable directly. The multi-column analysis and category detection
 * run as FutureThread tasks submitted to futureService. The cache and the type inferer are shared
 * by all callers, and the inferer exists only after onLoad has run. Static checks read application
 * parameters to decide whether sample export is allowed.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.formats.FormatCodes;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalysis;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalyzer;
import com.daltetra.dip.shaker.facet.AlphanumFacet;
import com.daltetra.dip.shaker.facet.AlphanumFacetBuilder;
import com.daltetra.dip.shaker.facet.ArrayFacet;
import com.daltetra.dip.shaker.facet.ArrayFacetBuilder;
import com.daltetra.dip.shaker.facet.BoundingBoxFaceter;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.shaker.facet.FacetUtils;
import com.daltetra.dip.shaker.facet.JSONArrayFaceter;
import com.daltetra.dip.shaker.facet.NamedEntityFaceter;
import com.daltetra.dip.shaker.facet.TextFacet;
import com.daltetra.dip.shaker.facet.TextFacetBuilder;
import com.daltetra.dip.shaker.filter.AlphanumFaceter;
import com.daltetra.dip.shaker.filter.Faceter;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.expr.TextSimplifier;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.shaker.types.JSONArrayMeaning;
import com.daltetra.dip.shaker.types.MeaningDetector;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.reflect.TypeToken;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose collaborators are field-injected; inferer is null until onLoad runs, so
 * compute must not be reached before Spring has called it.
 */
@Service
public class DataService {
    @Autowired
    private FutureService futureService;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private SampleBuilder sampleBuilder;

    @Autowired
    private TableColoringService coloringService;

    @Autowired
    private TableSortingService sortingService;

    @Autowired
    private PubSubService pubSubService;

    @Autowired
    private TranslationService translationService;

    /**
     * Created once in onLoad and shared by every compute call; the key passed on each call is the
     * dataset full name or the streaming endpoint full id.
     */
    private TypeInferrer2 inferer;

    /**
     * Per-user in-memory cache of computed tables, created with the instance; emptied by
     * invalidateAllMemoryCache and by the debug pub/sub event, trimmed by the other invalidate
     * methods and on each cache miss.
     */
    private ScriptTableCache cache = new ScriptTableCache();

    /**
     * Runs after injection, so pubSubService is already set; after subscribing, any
     * "debug-clear-shaker-table-cache" backend event empties the whole table cache for every user.
     */
    @PostConstruct
    public void onLoad() {
        logger.trace(() -> "Init data service");
        inferer = new TypeInferrer2();

        pubSubService.subscribe("debug-clear-shaker-table-cache", new DSSEventListener<BackendEvent>() {

            @Override
            public void on(BackendEvent evt) {
                logger.info("Clearing shaker table cache");
                cache.removeAll();
            }
        });
        logger.trace(() -> "Done init data service");

    }

    /**
     * Per-column entry of a recipe schema; storableAs maps a name to whether the column can be
     * stored that way.
     */
    public static class ShakerRecipeSchemaColumn {
        public boolean persistent;
        public boolean deleted;
        public SchemaColumn column;
        public Map<String, Boolean> storableAs = new HashMap<String, Boolean>();
    }

    /**
     * columns is a HashMap with no order, so columnsOrder carries the column order separately;
     * compute fills both from the table's columns in table order.
     */
    public static class ShakerRecipeSchema {
        public String outputDatasetType;
        public Map<String, ShakerRecipeSchemaColumn> columns = new HashMap<String, ShakerRecipeSchemaColumn>();
        public List<String> columnsOrder = new ArrayList<String>();
    }

    /**
     * Drops this dataset's tables for every user, whereas a cache miss in get_NOTRANSACTION only
     * drops them for the requesting user.
     */
    public void invalidateCache(DatasetLocUtils.DatasetLoc dataset) {
        cache.removeForDatasetForAllUsers(dataset.getProjectKey(), dataset.getName());
    }

    public void invalidateCacheForProject(String projectKey) {
        cache.removeForProjectForAllUsers(projectKey);
    }

    public void invalidateAllMemoryCache() {
        cache.removeAll();
    }

    /**
     * Builds a MemScriptRunner, runs the script to get the table, infers column types as
     * dataView.origin selects, then rebuilds the recipe schema from the inferred columns.
     * Exceptions from the runner or inferer propagate to the caller; the metric timer and progress
     * state opened for inference are closed on the way out.
     */
    private MemScriptRunner.TableWithReport compute(Dataset input, SerializedShakerScript dataView, String requestedSampleId, AuthCtx user, CachingUseCase cachingUseCase, boolean inMemory) throws Exception {

        // An empty sample id is treated exactly like null, so the runner gets no explicit sample.
        if (requestedSampleId != null && requestedSampleId.isEmpty())
            requestedSampleId = null;

        if(logger.isTraceEnabled())
            logger.trace("Compute with input recipe schema " + JSON.prettyLog(dataView.recipeSchema));

        // Three timestamps split the logged time into runner construction (initTime), script run
        // (runTime) and inference plus schema rebuild (inferTime).
        long before = System.currentTimeMillis();

        MemScriptRunner runner = new MemScriptRunner(dataView, input, requestedSampleId, sampleBuilder, user, cachingUseCase, inMemory);

        long initDone = System.currentTimeMillis();
        MemScriptRunner.TableWithReport ret = runner.run();

        long runDone = System.currentTimeMillis();

        // try-with-resources closes the metric timer and pops the "Detecting types" progress state
        // even when inference throws.
        try (@SuppressWarnings("unused")
                DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.shaker.typeinference.process");
                @SuppressWarnings("unused")
                FutureProgress.AutocloseableFutureProgressState detectionState = FutureProgress.pushAutoCloseableState(
                        translationService.translate("DATA_SERVICE.STATUS.DETECTING_TYPES", "Detecting types")
                )) {

            DSSMetrics.registry().histogram("dku.shaker.typeinference.nbRows").update(ret.table.nrows());
            DSSMetrics.registry().histogram("dku.shaker.typeinference.nbCols").update(ret.table.ncols());

            String infererCacheKey = input.getFullName();
            // With no origin, inference is fully automatic; otherwise the origin decides which
            // extra input guides it: analysis column data, the dataset's stored schema, or the
            // recipe schema. An origin outside these three cases gets no inference at all.
            if (dataView.origin == null)
                inferer.processFullAuto(infererCacheKey, ret.table);
            else
                switch (dataView.origin) {
                    case ANALYSIS:
                        inferer.processForAnalysis(infererCacheKey, ret.table, dataView.analysisColumnData);
                        break;
                    case DATASET_EXPLORE:
                        inferer.processForExplore(infererCacheKey, ret.table, input.getSchema());
                        break;
                    case PREPARE_RECIPE:
                        inferer.processForRecipe(infererCacheKey, ret.table, dataView.recipeSchema);
                        break;
                }
        }

        // Only when a recipe schema came in is a new one built: for each column in table order,
        // fixupImpossibleStorageTypes adjusts it for the output dataset type before its
        // recipeSchemaColumn is stored. The assert requires outputDatasetType to be set, but only
        // runs with assertions enabled.
        if (dataView.recipeSchema != null) {
            assert dataView.recipeSchema.outputDatasetType != null;
            ret.newRecipeSchema = new ShakerRecipeSchema();
            ret.newRecipeSchema.outputDatasetType = dataView.recipeSchema.outputDatasetType;
            for (MemColumn mc : ret.table.columnsList) {
                ShakerRecipeService.fixupImpossibleStorageTypes(dataView.recipeSchema.outputDatasetType, mc);
                ret.newRecipeSchema.columns.put(mc.getName(), mc.recipeSchemaColumn);
                ret.newRecipeSchema.columnsOrder.add(mc.getName());
            }
        }

        // Uses the same 5 that get_NOTRANSACTION passed when it pushed its "Computing" progress
        // state.
        FutureProgress.updateState(5);

        long inferDone = System.currentTimeMillis();

        logger.info("DataService done, " +
                "initTime=" + (initDone - before) +
                " runTime=" + (runDone - initDone) +
                " inferTime=" + (inferDone - runDone)
        );

        return ret;

    }

    /**
     * Same steps as the dataset variant, except the runner gets no caching use case or inMemory
     * flag, the inferer key is the endpoint full id, explore mode uses the endpoint's own schema,
     * and the progress label is not translated.
     */
    private MemScriptRunner.TableWithReport compute(StreamingEndpoint input, SerializedShakerScript dataView, String requestedSampleId, AuthCtx user) throws Exception {
        if (requestedSampleId != null && requestedSampleId.isEmpty())
            requestedSampleId = null;

        if(logger.isTraceEnabled())
            logger.trace("Compute with input recipe schema " + JSON.prettyLog(dataView.recipeSchema));

        long before = System.currentTimeMillis();

        MemScriptRunner runner = new MemScriptRunner(dataView, input, requestedSampleId, sampleBuilder, user);

        long initDone = System.currentTimeMillis();
        MemScriptRunner.TableWithReport ret = runner.run();

        long runDone = System.currentTimeMillis();

        try (@SuppressWarnings("unused")
                DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.shaker.typeinference.process");
                @SuppressWarnings("unused")
                FutureProgress.AutocloseableFutureProgressState detectionState = FutureProgress.pushAutoCloseableState("Detecting types")) {

            DSSMetrics.registry().histogram("dku.shaker.typeinference.nbRows").update(ret.table.nrows());
            DSSMetrics.registry().histogram("dku.shaker.typeinference.nbCols").update(ret.table.ncols());

            String infererCacheKey = input.getFullId();
            if (dataView.origin == null)
                inferer.processFullAuto(infererCacheKey, ret.table);
            else
                switch (dataView.origin) {
                    case ANALYSIS:
                        inferer.processForAnalysis(infererCacheKey, ret.table, dataView.analysisColumnData);
                        break;
                    case DATASET_EXPLORE:
                        inferer.processForExplore(infererCacheKey, ret.table, input.schema);
                        break;
                    case PREPARE_RECIPE:
                        inferer.processForRecipe(infererCacheKey, ret.table, dataView.recipeSchema);
                        break;
                }
        }

        if (dataView.recipeSchema != null) {
            assert dataView.recipeSchema.outputDatasetType != null;
            ret.newRecipeSchema = new ShakerRecipeSchema();
            ret.newRecipeSchema.outputDatasetType = dataView.recipeSchema.outputDatasetType;
            for (MemColumn mc : ret.table.columnsList) {
                ShakerRecipeService.fixupImpossibleStorageTypes(dataView.recipeSchema.outputDatasetType, mc);
                ret.newRecipeSchema.columns.put(mc.getName(), mc.recipeSchemaColumn);
                ret.newRecipeSchema.columnsOrder.add(mc.getName());
            }
        }

        FutureProgress.updateState(5);

        long inferDone = System.currentTimeMillis();

        logger.info("DataService done, " +
                "initTime=" + (initDone - before) +
                " runTime=" + (runDone - initDone) +
                " inferTime=" + (inferDone - runDone)
        );

        return ret;
    }

    /**
     * Same as the full overload with inMemory set to false.
     */
    public MemScriptRunner.TableWithReport get_NOTRANSACTION(Dataset dataset, SerializedShakerScript dataView, String requestedSampleId, FilterRequest filters, boolean allowCache, AuthCtx user, CachingUseCase cachingUseCase) throws Exception {
        return get_NOTRANSACTION(dataset, dataView, requestedSampleId, filters, allowCache, user, cachingUseCase, false);
    }

    /**
     * Same as the full overload with CachingUseCase.EXPLORE and inMemory false.
     */
    public MemScriptRunner.TableWithReport get_NOTRANSACTION(Dataset dataset, SerializedShakerScript dataView, String requestedSampleId, FilterRequest filters, boolean allowCache, AuthCtx user) throws Exception {
        return get_NOTRANSACTION(dataset, dataView, requestedSampleId, filters, allowCache, user, CachingUseCase.EXPLORE, false);
    }

    /**
     * Rejects a null dataset and any attached transaction, expands the script, returns a cached
     * table or computes and stores one, then applies sorting, filters and coloring on every call,
     * hit or miss. dataView is changed in place (expanded, and possibly given a new recipe
     * schema), which is why the callers in this service pass a deep copy.
     */
    public MemScriptRunner.TableWithReport get_NOTRANSACTION(Dataset dataset, SerializedShakerScript dataView, String requestedSampleId, FilterRequest filters, boolean allowCache, AuthCtx user, CachingUseCase cachingUseCase, boolean inMemory) throws Exception {
        if (dataset == null) {
            throw ErrorContext.iae("Dataset not specified");
        }
        TransactionContext.assertNoAttachedTransaction();
        try (@SuppressWarnings("unused")
                FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState(
                        translationService.translate("DATA_SERVICE.STATUS.COMPUTING", "Computing"),
                        5, FutureProgressState.StateUnit.NONE)) {
            // Expansion with the project's variables happens before both the cache lookup and
            // compute, so both see the same expanded script.
            dataView.expand(variablesService.getForProject(dataView.getProjectKey(dataset)));
            MemScriptRunner.TableWithReport table = null;
            // Without an explicit sample id, a throwaway runner is built only to ask which sample
            // it would use, giving the lookup a concrete key; that runner is never run.
            if (allowCache) {
                String lookupSample = requestedSampleId;
                if (lookupSample == null) {
                    // need to compute the requested sample id to perform cache
                    // lookup
                    logger.info("Need to compute sampleId before checking memory cache");
                    MemScriptRunner runner = new MemScriptRunner(dataView, dataset, null, sampleBuilder, user, cachingUseCase, inMemory);
                    lookupSample = runner.getRequiredSampleId();
                }
                table = cache.get(user, dataset, dataView, lookupSample);
            }

            // Reached on a cache miss or when allowCache is false. This user's older tables for
            // the dataset, for example from an earlier script or sample, are removed before the
            // new one is stored.
            if (table == null) {
                logger.info("Memory cache miss");
                // Remove the old table cache for this user
                cache.removeForDatasetForUser(user, dataset.getProjectKey(), dataset.getName());
                // Compute the table
                table = compute(dataset, dataView, requestedSampleId, user, cachingUseCase, inMemory);
                // save the recipe schema here
                if (table.newRecipeSchema != null) {
                    // The recipe schema produced by inference replaces the incoming one before
                    // cache.put receives dataView.
                    dataView.recipeSchema = table.newRecipeSchema;
                }
                // Stored under the sample id the run actually used, which is concrete even when
                // requestedSampleId was null.
                cache.put(user, dataset, dataView, table.usedSample.id, table);
            }

            if (dataView.sorting != null) {
                sortingService.prepareSorting(dataView.sorting, table.table);
            }

            if (filters != null) {
                try (@SuppressWarnings("unused")
                        DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.shaker.filtering.process")) {
                    // The filter request serialized to JSON serves as its signature; filtering
                    // reruns only when it differs from the table's filtersSignature, and its
                    // results replace the table's filters and facets.
                    String updatedFiltersSignature = JSON.json(filters);
                    if (!updatedFiltersSignature.equals(table.filtersSignature)) {
                        FilteringExecutor executor = new FilteringExecutor(filters);
                        executor.execute(table.table);
                        table.filters = executor.getFilterResult();
                        table.facets = executor.getFaceting();
                    }
                }
            }

            // Coloring is prepared last, after sorting and filtering have been applied to the same
            // table.
            if (dataView.coloring != null) {
                coloringService.prepareColoring(dataView.coloring, table.table);
            }

            return table;
        }
    }

    /**
     * Streaming-endpoint counterpart of the dataset method: same cache, sorting, filtering and
     * coloring steps, but no caching use case or inMemory choice, and on a miss the user's entries
     * are removed by endpoint id.
     */
    public MemScriptRunner.TableWithReport get_NOTRANSACTION(StreamingEndpoint streamingEndpoint, SerializedShakerScript dataView, String requestedSampleId, FilterRequest filters, boolean allowCache, AuthCtx user) throws Exception {
        if (streamingEndpoint == null) {
            throw ErrorContext.iae("Streaming endpoint not specified");
        }
        TransactionContext.assertNoAttachedTransaction();
        try (@SuppressWarnings("unused")
                FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState(
                        translationService.translate("DATA_SERVICE.STATUS.COMPUTING", "Computing"),
                        5, FutureProgressState.StateUnit.NONE)) {
            dataView.expand(variablesService.getForProject(dataView.getProjectKey(streamingEndpoint)));
            MemScriptRunner.TableWithReport table = null;
            if (allowCache) {
                String lookupSample = requestedSampleId;
                if (lookupSample == null) {
                    // need to compute the requested sample id to perform cache
                    // lookup
                    logger.info("Need to compute sampleId before checking memory cache");
                    MemScriptRunner runner = new MemScriptRunner(dataView, streamingEndpoint, null, sampleBuilder, user);
                    lookupSample = runner.getRequiredSampleId();
                }
                table = cache.get(user, streamingEndpoint, dataView, lookupSample);
            }

            if (table == null) {
                logger.info("Memory cache miss");
                // Remove the old table cache for this user
                cache.removeForStreamingEndpointForUser(user, streamingEndpoint.getProjectKey(), streamingEndpoint.getId());
                // Compute the table
                table = compute(streamingEndpoint, dataView, requestedSampleId, user);
                // save the recipe schema here
                if (table.newRecipeSchema != null) {
                    dataView.recipeSchema = table.newRecipeSchema;
                }
                cache.put(user, streamingEndpoint, dataView, table.usedSample.id, table);
            }

            if (dataView.sorting != null) {
                sortingService.prepareSorting(dataView.sorting, table.table);
            }

            if (filters != null) {
                try (@SuppressWarnings("unused")
                        DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.shaker.filtering.process")) {
                    String updatedFiltersSignature = JSON.json(filters);
                    if (!updatedFiltersSignature.equals(table.filtersSignature)) {
                        FilteringExecutor executor = new FilteringExecutor(filters);
                        executor.execute(table.table);
                        table.filters = executor.getFilterResult();
                        table.facets = executor.getFaceting();
                    }
                }
            }

            if (dataView.coloring != null) {
                coloringService.prepareColoring(dataView.coloring, table.table);
            }

            return table;
        }
    }

    /**
     * Immutable wrapper pairing a value with whether it matches the displayed sample and why it
     * might not apply.
     */
    public static class FullSampleColumnStatistic<T> {
        public final T value;

        /** Does the statistic match the sample which is displayed on the front-end? */
        public final boolean current;

        /** a statement of why this statistic is not relevant, empty if it is relevant */
        public final String reason;

        public FullSampleColumnStatistic(T value, boolean current, String reason) {
            super();
            this.value = value;
            this.current = current;
            this.reason = reason;
        }
    }

    /**
     * Full-sample numeric statistics; every field is a FullSampleColumnStatistic so each one
     * carries its own current flag and reason.
     */
    public static class FullSampleColumnNumericAnalysis {
        public FullSampleColumnStatistic<Double> sum;
        public FullSampleColumnStatistic<Double> min;
        public FullSampleColumnStatistic<Double> mean;
        public FullSampleColumnStatistic<Double> stddev;
        public FullSampleColumnStatistic<Double> max;

        public FullSampleColumnStatistic<Double> median;
        public FullSampleColumnStatistic<Double> iqr;
        public FullSampleColumnStatistic<Double> p25;
        public FullSampleColumnStatistic<Double> p75;

        /** list of couples for each bin (upperBound (Double), count (Long)) */
        public FullSampleColumnStatistic<List<List<?>>> histogram;

    }

    /**
     * Full-sample categorical statistics, with top values given both alone and with their counts.
     */
    public static class FullSampleColumnCategoricalAnalysis {
        public FullSampleColumnStatistic<String> min;
        public FullSampleColumnStatistic<String> mode;
        public FullSampleColumnStatistic<String> max;
        public FullSampleColumnStatistic<Long> count;
        public FullSampleColumnStatistic<Long> countDistinct;
        public FullSampleColumnStatistic<Long> countMissing;
        public FullSampleColumnStatistic<Long> countInvalid;
        public FullSampleColumnStatistic<List<String>> top10;

        /** list of couples for each value (value (string), count (Long)) */
        public FullSampleColumnStatistic<List<List<?>>> top10WithCounts;
    }

    /**
     * Groups the categorical and numeric full-sample analyses with lastBuild.
     */
    public static class FullSampleColumnDetailedAnalysis {
        public long lastBuild;
        public FullSampleColumnCategoricalAnalysis categorical;
        public FullSampleColumnNumericAnalysis numeric;
    }

    /**
     * Result of a detailed column analysis; the private builder below fills alphanumFacet always,
     * arrayFacet and numericalAnalysis only for some types, and never sets fullSampleAnalysis.
     */
    public static class ColumnDetailedAnalysis {
        public AlphanumFacet alphanumFacet;
        public NumericalVariableAnalysis numericalAnalysis;
        public ArrayFacet arrayFacet;
        public FullSampleColumnDetailedAnalysis fullSampleAnalysis;
    }

    /**
     * Fetches the table (cache allowed, no filters) from a deep copy, so the caller's script is
     * neither expanded nor given a new recipe schema. Throws IllegalArgumentException if the
     * column is absent from the prepared table. Time-period analysis is on when forced or when the
     * selected type is temporal.
     */
    public ColumnDetailedAnalysis getDetailedColumnAnalysis_NT(AuthCtx user, String requestedSampleId, Dataset ds, SerializedShakerScript ss, String column, int alphanumMaxResults,
            boolean forceTimePeriodAnalysis) throws Exception {
        MemTable table = get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
        MemColumn cd = table.getColumn(column);
        if (cd == null) {
            throw new IllegalArgumentException("The column " + column + " does not exist (anymore) on this dataset.");
        }
        boolean enableTimePeriodAnalysis = forceTimePeriodAnalysis || (cd.selectedType != null && cd.selectedType.type.isTemporal());
        return getDetailedColumnAnalysis_NT(cd, alphanumMaxResults, table, enableTimePeriodAnalysis);
    }

    /**
     * Streaming-endpoint counterpart of the dataset method, with the same column check and
     * time-period rule.
     */
    public ColumnDetailedAnalysis getDetailedColumnAnalysis_NT(AuthCtx user, String requestedSampleId, StreamingEndpoint se, SerializedShakerScript ss, String column, int alphanumMaxResults,
            boolean forceTimePeriodAnalysis) throws Exception {
        MemTable table = get_NOTRANSACTION(se, ss.deepCopy(), requestedSampleId, null, true, user).table;
        MemColumn cd = table.getColumn(column);
        if (cd == null) {
            throw new IllegalArgumentException("The column " + column + " does not exist (anymore) on this dataset.");
        }
        boolean enableTimePeriodAnalysis = forceTimePeriodAnalysis || (cd.selectedType != null && cd.selectedType.type.isTemporal());
        return getDetailedColumnAnalysis_NT(cd, alphanumMaxResults, table, enableTimePeriodAnalysis);
    }


    /**
     * An alphanumeric facet sorted by count is always built. An array facet is added only when the
     * meaning class is exactly JSONArrayMeaning, since getClass equality excludes subclasses. A
     * numerical analysis with 40 bins is added only for double types. No transaction may be
     * attached.
     */
    private ColumnDetailedAnalysis getDetailedColumnAnalysis_NT(MemColumn cd, int alphanumMaxResults, MemTable table, boolean enableTimePeriodAnalysis) {
        TransactionContext.assertNoAttachedTransaction();

        ColumnDetailedAnalysis ret = new ColumnDetailedAnalysis();
        FacetUtils.Sort facetSort = FacetUtils.Sort.COUNT;

        ret.alphanumFacet = new AlphanumFacetBuilder().build(table, facetSort, alphanumMaxResults, cd);
        if (cd.selectedType != null && cd.selectedType.type.getClass() == JSONArrayMeaning.class) {
            ret.arrayFacet = new ArrayFacetBuilder().build(table, facetSort, alphanumMaxResults, cd);
        }

        if (cd.selectedType != null && cd.selectedType.type.isDouble()) {
            NumericalVariableAnalyzer analyzer = new NumericalVariableAnalyzer(40);
            analyzer.niceBounds = false;
            analyzer.analyse(table, cd.getName(), null);
            // The time-period flag is set after analyse and before compute, in that order.
            analyzer.enableTimePeriodAnalysis = enableTimePeriodAnalysis;
            analyzer.compute();
            ret.numericalAnalysis = analyzer.getOut();
        }

        return ret;
    }

    /**
     * For each requested column, counts non-blank values over rows not marked deleted and keeps
     * the n most frequent, in descending count order. A column missing from the table maps to an
     * empty list instead of failing. Example with n = 2 and counts a=3, b=5, c=1: sorting on the
     * negated count gives b, a, c, and the limit keeps [b, a]. This code fixes no order among
     * equal counts.
     */
    public Map<String, List<String>> getTopNDistinctValues_NT(AuthCtx user, String requestedSampleId, Dataset ds, SerializedShakerScript ss, List<String> columns, int n) throws Exception {
        Map<String, List<String>> res = new HashMap<>();
        MemTable table = get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;


        for (String column : columns) {
            MemColumn col = table.getColumn(column);
            if (col == null) {
                res.put(column, Collections.emptyList());
                continue;
            }
            CountMap<String> counts = new CountMap<>();

            for (MemRow row : table.rows) {
                if (row.isDeleted())
                    continue;
                String val = row.get(col);
                if (StringUtils.isNotBlank(val))
                    counts.inc(val);
            }

            res.put(column, counts.getMap().entrySet().stream().sorted(Comparator.comparing(e -> -e.getValue().toInteger())).limit(n).map(Map.Entry::getKey).collect(Collectors.toList()));
        }

        return res;
    }

    /**
     * Collects distinct non-blank values across all requested columns together, skipping deleted
     * rows and silently dropping columns not in the table. It returns as soon as the set reaches
     * maxValueCount, so with maxValueCount = 3 the third new value ends the scan; with
     * maxValueCount of 1 or less it returns right after the first value.
     */
    public Collection<String> getDistinctValues_NT(AuthCtx user, String requestedSampleId, Dataset ds, SerializedShakerScript ss, List<String> columns, int maxValueCount) throws Exception {
        MemTable table = get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
        HashSet<String> distinctValues = new HashSet<>();
        List<MemColumn> memColumns = columns.stream().map(table::getColumn).filter(Objects::nonNull).collect(Collectors.toList());
        for (MemRow row : table.rows) {
            if (row.isDeleted())
                continue;
            for (MemColumn col : memColumns) {
                String val = row.get(col);
                if (StringUtils.isNotBlank(val)) {
                    boolean isNew = distinctValues.add(val);
                    if (isNew && distinctValues.size() >= maxValueCount) {
                        return distinctValues;
                    }
                }
            }
        }
        return distinctValues;
    }

    /**
     * facet has package access only.
     */
    public static class TextAnalysis {
        TextFacet facet;
    }

    /**
     * Uses table.column rather than getColumn and so has no explicit missing-column check; the
     * text facet is built with 200 as its limit.
     */
    public TextAnalysis getTextAnalysis(AuthCtx user, String requestedSampleId, Dataset ds, SerializedShakerScript ss, String column, TextSimplifier.Parameter simplificationParameters)
            throws Exception {
        MemTable table = get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
        MemColumn cd = table.column(column);
        TextAnalysis analysis = new TextAnalysis();
        analysis.facet = new TextFacetBuilder(simplificationParameters).build(table, cd, 200);
        return analysis;
    }

    /**
     * Describes the multi-column analysis for progress display: the target is the dataset with the
     * part name as written, and the column count appears in both the display name and the extras.
     * columns must not be null.
     */
    public static FuturePayload buildFuturePayload(Dataset dataset, String[] columns) {
        FuturePayload fp = new FuturePayload();
        fp.action = "columns_analyze";
        fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("colums_analyses"));
        fp.displayName = "Analyzing " + columns.length + " columns";
        fp.withExtra("columnCount", columns.length);
        return fp;
    }

    /**
     * Same payload as the dataset variant, targeting a streaming endpoint.
     */
    public static FuturePayload buildFuturePayload(StreamingEndpoint streamingEndpoint, String[] columns) {
        FuturePayload fp = new FuturePayload();
        fp.action = "columns_analyze";
        fp.targets.add(DSSFuturePayloadUtils.forStreamingEndpoint(streamingEndpoint).withPart("colums_analyses"));
        fp.displayName = "Analyzing " + columns.length + " columns";
        fp.withExtra("columnCount", columns.length);
        return fp;
    }


    /**
     * Background task computing one statistic, or all of them, for several columns. Exactly one of
     * ds and se is set by each constructor, and execute chooses the source by testing ds. results
     * is filled column by column and returned by getResult.
     */
    private class MultiColumnAnalysisTask extends FutureThread<Map<String, Object>> {

        final String requestedSampleId;
        final Dataset ds;
        final StreamingEndpoint se;
        final SerializedShakerScript ss;
        private final FuturePayload futurePayload;
        final String[] columns;
        final String compute;
        final int bins;
        final Map<String, Object> results;

        MultiColumnAnalysisTask(DSSAuthCtx user, String requestedSampleId, Dataset ds, SerializedShakerScript ss, String[] columns, String compute, @Nullable Integer histogram) {
            super(user);
            this.requestedSampleId = requestedSampleId;
            this.ds = ds;
            this.se = null;
            this.ss = ss;
            this.columns = columns;
            this.compute = compute;
            // Any compute other than "*" forces a single bin; the count is then clamped to 1..40.
            // Examples: "*" with 100 gives 40, "*" with null or 0 gives 1, "min" with 25 gives 1.
            if (!"*".equals(compute)) {
                histogram = 1;
            }
            this.bins = Math.min(40, Math.max(1, histogram == null ? 1 : histogram));
            this.results = new HashMap<>(columns.length);
            this.futurePayload = buildFuturePayload(ds, columns);
        }

        MultiColumnAnalysisTask(DSSAuthCtx user, String requestedSampleId, StreamingEndpoint se, SerializedShakerScript ss, String[] columns, String compute, @Nullable Integer histogram) {
            super(user);
            this.requestedSampleId = requestedSampleId;
            this.ds = null;
            this.se = se;
            this.ss = ss;
            this.columns = columns;
            this.compute = compute;
            if (!"*".equals(compute)) {
                histogram = 1;
            }
            this.bins = Math.min(40, Math.max(1, histogram == null ? 1 : histogram));
            this.results = new HashMap<>(columns.length);
            this.futurePayload = buildFuturePayload(se, columns);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0.3;
        }

        @Override
        public Map<String, Object> getResult() {
            return results;
        }

        /**
         * Fetches the table once, then analyses columns in the given order until the task is
         * aborted, so an aborted run returns the results collected so far. Columns with no
         * selected type get no entry.
         */
        public void execute() throws Exception {
            MemTable table;

            if (ds != null) {
                table = DataService.this.get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, owner).table;
            } else {
                table = DataService.this.get_NOTRANSACTION(se, ss.deepCopy(), requestedSampleId, null, true, owner).table;
            }

            for (String column : columns) {
                if (aborted)
                    break;
                Object result = null;
                MemColumn col = table.column(column);
                if (col.selectedType != null) {
                    MeaningDetector type = col.selectedType.type;


                    // Double and long columns go through NumericalVariableAnalyzer with the
                    // clamped bin count; compute picks one field of its output, "*" keeps the
                    // whole output, and "mean" and "average" are synonyms. An unknown compute
                    // value leaves result null, so the column is left out.
                    if (type.isDouble() || type.isLong()) {
                        NumericalVariableAnalyzer analyzer = new NumericalVariableAnalyzer(bins);
                        analyzer.niceBounds = false;
                        analyzer.analyse(table, column, null);
                        analyzer.compute();

                        if (analyzer.getOut() != null) {
                            switch (compute) {
                                case "min":
                                    result = analyzer.getOut().min;
                                    break;
                                case "max":
                                    result = analyzer.getOut().max;
                                    break;
                                case "mode":
                                    result = analyzer.getOut().mode;
                                    break;
                                case "median":
                                    result = analyzer.getOut().median;
                                    break;
                                case "mean":
                                case "average":
                                    result = analyzer.getOut().mean;
                                    break;
                                case "sum":
                                    result = analyzer.getOut().sum;
                                    break;
                                case "stddev":
                                    result = analyzer.getOut().stddev;
                                    break;
                                case "cardinality":
                                    result = analyzer.getOut().cardinality;
                                    break;
                                case "*":
                                    result = analyzer.getOut();
                                    break;
                            }
                        }
                        // Long columns report min, max and mode as int via Double.intValue, which
                        // truncates toward zero. For example, 3.0 becomes 3. This is skipped when
                        // the analyzer produced no value for the column.
                        if (result != null && type.isLong() && ("min".equals(compute) || "max".equals(compute) || "mode".equals(compute))) {
                            assert result != null;
                            result = ((Double) result).intValue();
                        }
                    } else {
                        // Other types use a count-sorted alphanumeric facet limited to bins + 1
                        // values. The mode is the first value unless that value is the empty
                        // string and another exists: ["", "x", "y"] gives "x", [""] gives "", and
                        // an empty facet gives "".
                        AlphanumFacet facet = new AlphanumFacetBuilder().build(table, FacetUtils.Sort.COUNT, bins + 1, col);
                        String mode = facet.values.length > 0 ? facet.values[(facet.values[0].equals("") && facet.values.length > 1) ? 1 : 0] : "";
                        switch (compute) {
                            case "mode":
                                result = mode;
                                break;
                            case "cardinality":
                                result = facet.totalNbValues;
                                break;
                            case "*": {
                                // The "*" map always holds mode and cardinality, and includes the
                                // facet only when more than one bin was kept, which needs compute
                                // "*" and a histogram above 1; the capacity argument is only a
                                // sizing hint.
                                Map<String, Object> map = new HashMap<>(bins > 1 ? 2 : 3);
                                map.put("mode", mode);
                                map.put("cardinality", facet.totalNbValues);
                                if (bins > 1) {
                                    map.put("facets", facet);
                                }
                                result = map;
                                break;
                            }

                        }
                    }

                    // Null results are not stored, so a missing key means nothing was computed for
                    // that column.
                    if (result != null) {
                        results.put(column, result);
                    }
                }
            }


        }

    }

    /**
     * Casts user to DSSAuthCtx, which throws ClassCastException for any other AuthCtx, and hands
     * the task to futureService; the caller gets a FutureResponse rather than the result itself.
     */
    public FutureResponse<Map<String, Object>> startMultiColumnAnalysis(AuthCtx user, String requestedSampleId, Dataset ds, SerializedShakerScript ss, String[] columns, String compute, Integer histogram)
            throws Exception {
        MultiColumnAnalysisTask task = new MultiColumnAnalysisTask((DSSAuthCtx) user, requestedSampleId, ds, ss, columns, compute, histogram);
        return futureService.runFuture(task, 100, new TypeToken<FutureResponse<Map<String, Object>>>() {
        });
    }

    /**
     * Streaming-endpoint counterpart of the dataset method, with the same cast.
     */
    public FutureResponse<Map<String, Object>> startMultiColumnAnalysis(AuthCtx user, String requestedSampleId, StreamingEndpoint se, SerializedShakerScript ss, String[] columns, String compute, Integer histogram)
            throws Exception {
        MultiColumnAnalysisTask task = new MultiColumnAnalysisTask((DSSAuthCtx) user, requestedSampleId, se, ss, columns, compute, histogram);
        return futureService.runFuture(task, 100, new TypeToken<FutureResponse<Map<String, Object>>>() {
        });
    }

    /**
     * In category detection, the three classification types share one simple facet, while object
     * detection and named entity extraction parse JSON-array annotations.
     */
    public enum CategoryBasedAnnotationType {
        TEXT_CLASSIFICATION,
        RECORD_CLASSIFICATION,
        IMAGE_CLASSIFICATION,
        OBJECT_DETECTION,
        NAMED_ENTITY_EXTRACTION
    }

    /**
     * Background task listing the category labels found in an annotation column. The constructor
     * deep-copies the script and sets contextProjectKey to the dataset's project, so the caller's
     * script is not changed; execute copies it again for get_NOTRANSACTION, which expands its
     * input in place.
     */
    private class AutoDetectCategoriesFromAnnotations extends FutureThread<List<String>> {

        /**
         * A percentage limit: 85 skipped rows out of 100 exceeds it and fails, while exactly 80
         * passes.
         */
        final private int FAILED_PARSING_THRESHOLD_PERCENT = 80;

        private final FuturePayload futurePayload;
        private final Dataset dataset;
        private final SerializedShakerScript serializedShakerScript;
        private final String annotationColumn;
        private final CategoryBasedAnnotationType annotationType;

        List<String> categories;

        public AutoDetectCategoriesFromAnnotations(DSSAuthCtx user, Dataset dataset, SerializedShakerScript serializedShakerScript, String annotationColumn,
                CategoryBasedAnnotationType annotationType) {
            super(user);
            this.dataset = dataset;
            this.serializedShakerScript = serializedShakerScript.deepCopy();
            this.annotationColumn = annotationColumn;
            this.annotationType = annotationType;
            this.serializedShakerScript.contextProjectKey = dataset.getProjectKey();
            futurePayload = buildFuturePayload(dataset);
        }

        /**
         * Private payload builder with its own part name and no column count, distinct from the
         * static buildFuturePayload methods.
         */
        private FuturePayload buildFuturePayload(Dataset dataset) {
            FuturePayload fp = new FuturePayload();
            fp.action = "columns_analyze";
            fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("auto-detect-classes-from-annotations"));
            fp.displayName = "Auto detecting classes from annotations";
            return fp;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public List<String> getResult() {
            return categories;
        }

        /**
         * Reads the table with the default sample, no filters and caching allowed, then dispatches
         * on annotationType; the default branch only throws.
         */
        public void execute() throws Exception {
            MemTable table = DataService.this.get_NOTRANSACTION(dataset, serializedShakerScript.deepCopy(), null, null, true, owner).table;

            switch (annotationType) {
                case IMAGE_CLASSIFICATION:
                case RECORD_CLASSIFICATION:
                case TEXT_CLASSIFICATION:
                    categories = detectSimpleClassificationCategories(table);
                    break;

                case OBJECT_DETECTION:
                    categories = detectObjectDetectionCategories(table);
                    break;

                case NAMED_ENTITY_EXTRACTION:
                    categories = detectNamedEntityCategories(table);
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported annotation type " + annotationType);

            }

        }

        /**
         * Requires the annotation column's meaning class to be exactly JSONArrayMeaning. The facet
         * is computed first because the faceter's skipped-row count is read afterwards. The
         * skipped share is rounded to a whole percent: 7 of 9 rows gives 77.8, rounded to 78,
         * which passes. For an empty table with nothing skipped, 0/0 is NaN and Math.round gives
         * 0, so no error is raised.
         */
        private List<String> detectCategoryFromJSONArrayFaceter(MemTable table, JSONArrayFaceter<?> faceter, List<String> mandatoryFields) throws CodedException {
            MemColumn targetCol = table.column(annotationColumn);

            if (targetCol.selectedType.type.getClass() != JSONArrayMeaning.class) {
                throw new IllegalStateException("Column " + annotationColumn + " must be of type JSONArray");
            }

            List<String> categories = computeCategoriesFromFacet(faceter, table);

            long skippedPercent = Math.round(100.0 * (faceter.getNumSkippedRows()) / table.nrows());

            if (skippedPercent > FAILED_PARSING_THRESHOLD_PERCENT) {
                // The error names the required fields, for example " with bbox, category", and
                // stays empty when the list is empty.
                String mandatoryFieldsStr = "";
                if (mandatoryFields.size() > 0) {
                    mandatoryFieldsStr += " with ";
                    mandatoryFieldsStr += String.join(", ", mandatoryFields);
                }
                throw new CodedException(
                        FormatCodes.ERR_FORMAT_BOUNDING_BOXES,
                        "Too many rows with bad format (" + skippedPercent + "%) for column " + annotationColumn + ", must be a json array with objects" +
                        mandatoryFieldsStr);
            }

            return categories;
        }


        /**
         * Uses the bounding-box faceter and names bbox and category as the fields every array
         * object needs.
         */
        private List<String> detectObjectDetectionCategories(MemTable table) throws CodedException {
            BoundingBoxFaceter faceter = new BoundingBoxFaceter(annotationColumn);


            return detectCategoryFromJSONArrayFaceter(table, faceter, Arrays.asList("bbox", "category"));
        }

        /**
         * Uses the named-entity faceter and names category, text, beginningIndex and endIndex as
         * the required fields.
         */
        private List<String> detectNamedEntityCategories(MemTable table) throws CodedException {
            NamedEntityFaceter faceter = new NamedEntityFaceter(annotationColumn);

            return detectCategoryFromJSONArrayFaceter(table, faceter, Arrays.asList("category", "text", "beginningIndex", "endIndex"));

        }

        /**
         * Plain values are faceted by count with no skipped-rows check, so this path never raises
         * the bad-format error.
         */
        private List<String> detectSimpleClassificationCategories(MemTable table) {
            AlphanumFaceter faceter = new AlphanumFaceter(annotationColumn, AlphanumFaceter.Sort.COUNT, -1);

            return computeCategoriesFromFacet(faceter, table);
        }


        /**
         * Runs the faceter over the table and returns the facet labels in the order the facet
         * gives them.
         */
        private List<String> computeCategoriesFromFacet(Faceter faceter, MemTable table) {
            FilterFacet filterFacet = faceter.observeAndCompute(table);
            return filterFacet.values.stream().map(category -> category.label).collect(Collectors.toList());
        }

    }


    /**
     * Casts user to DSSAuthCtx and submits the detection task; the resulting list is read through
     * the returned FutureResponse.
     */
    public FutureResponse<List<String>> autoDetectCategoriesFromAnnotations(AuthCtx user, Dataset dataset, SerializedShakerScript script, String annotationColumn,
            CategoryBasedAnnotationType annotationType) throws Exception {

        AutoDetectCategoriesFromAnnotations task = new AutoDetectCategoriesFromAnnotations((DSSAuthCtx) user, dataset, script, annotationColumn, annotationType);
        return futureService.runFuture(task, 100, new TypeToken<FutureResponse<List<String>>>() {
        });

    }


    /**
     * Export is allowed only when all four parameters are false; each one defaults to false when
     * unset, so any single one set to true blocks export.
     */
    public static boolean canGetSampleAsCSV() {
        return !DKUApp.getParams().getBoolParam("dku.exports.disableAllExports", false) &&
                !DKUApp.getParams().getBoolParam("dku.exports.disableAllDataExports", false) &&
                !DKUApp.getParams().getBoolParam("dku.exports.disableAllDatasetExports", false) &&
                !DKUApp.getParams().getBoolParam("dku.exports.disableCopySampleToClipboard", false);
    }

    /**
     * Throws UnauthorizedException with the "data-export-forbidden" code whenever
     * canGetSampleAsCSV is false.
     */
    public static void checkCanGetSampleAsCSV() throws UnauthorizedException {
        if (!canGetSampleAsCSV()) {
            throw new UnauthorizedException("Downloading sample has been deactivated by your administrator", "data-export-forbidden");
        }
    }

    /**
     * Static logger shared by the instance methods, the inner tasks and the pub/sub listener.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.data");
}
