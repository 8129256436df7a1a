/*
 * Routes chart column-summary and pivot-table requests for a dataset to either the Lino engine or
 * the SQL/Spark SQL engine, chosen by the engine type in the data spec. Both request methods
 * follow the same order: they fill in the spec's sample settings, force all partitions on
 * non-partitioned datasets, check the engine, then dispatch. The methods change the passed spec in
 * place (sample settings, partition method and, for column summaries, the engine type), so callers
 * see those changes afterwards. Cache invalidation clears both the Lino on-disk cache folders and
 * the SQL service's cache, per dataset or per project.
 */
package com.daltetra.dip.pivot.backend;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetSelection.PartitionSelectionMethod;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.pivot.backend.dss.LinoPivotTablesService;
import com.daltetra.dip.pivot.backend.dss.aggregators.PercentilesAggregator;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableAggregatedRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.sql.SQLPivotTablesService;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.analysis.MultiCorrelator.MultiCorrelation;
import com.daltetra.dip.shaker.model.ChartsOnDatasetDataSpec;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ChartsEngine;
import com.daltetra.dip.shaker.model.SerializedShakerScript.RefreshableStreamableSelection;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PivotTablesService {
    static private DKULogger logger = DKULogger.getLogger("dku.reports");

    /**
     * Serves the SQL and SPARKSQL engine types.
     */
    @Autowired private SQLPivotTablesService sqlService;

    /**
     * Serves the LINO engine type, and serves column summaries whenever the SQL path fails.
     */
    @Autowired private LinoPivotTablesService linoService;

    /**
     * Fills in dataSpec.sampleSettings in place, in one of three ways. With
     * copySelectionFromScript set and a non-SQL engine, it copies the script's exploration
     * sampling and overwrites any given settings. Otherwise a null value becomes an empty
     * selection, and a non-null value is kept.
     */
    public static void expandSampleSettingsFromScriptIfNeeded(ChartsOnDatasetDataSpec dataSpec) {
        if (dataSpec.copySelectionFromScript && dataSpec.engineType != ChartsEngine.SQL && dataSpec.engineType != ChartsEngine.SPARKSQL) {
            dataSpec.sampleSettings = ChartSamplingUtils.copyAsStreamable(dataSpec.script.explorationSampling);
        } else if (dataSpec.sampleSettings == null){
            // Use an empty selection
            dataSpec.sampleSettings = new RefreshableStreamableSelection();
        } // else, use the selection provided in the spec
    }

    /**
     * Never throws for an engine check or SQL failure; both fall back to Lino, and only Lino
     * errors reach the caller.
     */
    public ColumnSummary getColumnSummary_NT(AuthCtx authCtx, Dataset dataset, DSSConnection connection, ChartsOnDatasetDataSpec dataSpec) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        // Must run before the partition check below, which dereferences sampleSettings and would
        // fail on a null value.
        PivotTablesService.expandSampleSettingsFromScriptIfNeeded(dataSpec);

        // A dataset with a schema but no partitioning always reads all partitions. A null schema
        // skips this step.
        if(dataset.getPartitioningSchema() != null && !dataset.getPartitioningSchema().isPartitioned()
                && dataSpec.sampleSettings.selection != null) {
            dataSpec.sampleSettings.selection.partitionSelectionMethod = PartitionSelectionMethod.ALL;
        }

        try{
            // A failed check switches dataSpec.engineType to LINO in place, so the switch below
            // takes the Lino branch.
            EngineSelector.checkEngineOK(authCtx, dataset, connection, dataSpec.script.steps, dataSpec.engineType);
        }
        catch(Exception e){
            logger.warn("Getting column summary with SQL failed, fallback to Lino", e);
            dataSpec.engineType = ChartsEngine.LINO;
        }

        logger.info("Getting columns summary dataset=" + dataset.getFullName());
        switch (dataSpec.engineType) {
        case LINO:
            return linoService.getColumnSummary_NT(authCtx, dataset, dataSpec.script, dataSpec.sampleSettings, dataSpec.script.steps);
        case SQL:
        case SPARKSQL:
            if(dataSpec.sampleSettings.selection != null) {
               // SQL engines always read all partitions, whatever selection method the spec asked
               // for.
               dataSpec.sampleSettings.selection.partitionSelectionMethod =  PartitionSelectionMethod.ALL;
            }
            try{
                return sqlService.getColumnSummary_NT(authCtx, dataset, dataSpec.script, dataSpec.sampleSettings, dataSpec.script.steps, dataSpec.engineType);
            }
            catch(Exception e){
                logger.warn("Getting column summary with SQL failed, fallback to Lino", e);
                // Retries with the same sample settings, which by now have partition method ALL.
                return linoService.getColumnSummary_NT(authCtx, dataset, dataSpec.script, dataSpec.sampleSettings, dataSpec.script.steps);
            }
        default:
            throw new Error("unreachable");
        }
    }

    /**
     * Same as the full overload, with no forced remote cache build.
     */
    public FutureResponse<PivotTablesService.Response> getResponse_NT(AuthCtx authCtx, Dataset dataset, DSSConnection connection, String requestedSampleId, ChartsOnDatasetDataSpec dataSpec, PivotTableRequest request) throws Exception {
        return getResponse_NT(authCtx, dataset, connection, requestedSampleId, dataSpec, request, false);
    }

    /**
     * forceRemoteCacheBuild is handed on to the Lino engine's cache build; SQL engines ignore it.
     */
    public FutureResponse<PivotTablesService.Response> getResponse_NT(AuthCtx authCtx, Dataset dataset, DSSConnection connection, String requestedSampleId, ChartsOnDatasetDataSpec dataSpec, PivotTableRequest request, boolean forceRemoteCacheBuild) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        PivotTablesService.expandSampleSettingsFromScriptIfNeeded(dataSpec);

        if(dataset.getPartitioningSchema() != null && !dataset.getPartitioningSchema().isPartitioned()
                && dataSpec.sampleSettings.selection != null) {
            dataSpec.sampleSettings.selection.partitionSelectionMethod = PartitionSelectionMethod.ALL;
        }


        // Unlike the column summary path, this has no fallback, so an unsupported engine or
        // request ends the call with the check's exception.
        EngineSelector.checkEngineOK(authCtx, dataset, connection, dataSpec.script.steps, request, dataSpec.engineType);
        FilterUtils.expandRelativeDateFilters(request);

        // Each percentile value is validated before any engine runs, so a bad value fails before
        // any engine work begins.
        if (request instanceof PivotTableAggregatedRequest) {
            for (Aggregation aggregation : ((PivotTableAggregatedRequest) request).aggregations) {
                if (aggregation.function == Aggregation.Function.PERCENTILE) {
                    PercentilesAggregator.percentileValueCheck(aggregation.percentile);
                }
            }
        }

        switch (dataSpec.engineType) {
            case LINO:
                return linoService.getResponse_NT(authCtx, dataset, requestedSampleId, dataSpec.script, dataSpec.sampleSettings, dataSpec.script.steps, request, forceRemoteCacheBuild);
            case SQL:
            case SPARKSQL:
                if(dataSpec.sampleSettings.selection != null) {
                    dataSpec.sampleSettings.selection.partitionSelectionMethod =  PartitionSelectionMethod.ALL;
                }
                // The SQL service takes the request first and the auth context late, which is a
                // different argument order from the Lino call.
                return sqlService.getResponse_NT(request, requestedSampleId, dataset, dataSpec.script, dataSpec.script.steps, dataSpec.sampleSettings, authCtx, dataSpec.engineType);
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * The Lino cache folder is named projectKey_datasetName. For project "P" and dataset "sales"
     * that is caches/shaker-full-pivot-lino/P_sales.
     */
    public void invalidateCache(Dataset ds) throws IOException {
        File cacheFolder = ApplicationConfigurator.getFile("caches/shaker-full-pivot-lino/" +
                ds.getProjectKey() + "_" + ds.getName());

        DKUFileUtils.deleteDirectory(cacheFolder);
        sqlService.invalidateDataset(ds.getFullName());
    }

    public void invalidateCacheForProject(final String projectKey) throws IOException {
        File cacheFolder = ApplicationConfigurator.getFile("caches/shaker-full-pivot-lino/");

        // Keeps entries whose name starts with the project key plus an underscore. listFiles gives
        // null when the folder is missing or unreadable, which the check below handles.
        File[] cachedDatasetDirs = cacheFolder.listFiles((dir, name) -> name.startsWith(projectKey + "_"));

        if(cachedDatasetDirs != null) {
            for(File datasetDir : cachedDatasetDirs) {
                DKUFileUtils.deleteDirectory(datasetDir);
            }
        }

        // Runs even when no Lino folders were found.
        sqlService.invalidateProject(projectKey);
    }

    /**
     * Result holder for a pivot request, with public mutable fields and no constructor logic.
     */
    public static class Response {
        public MultiCorrelation correlationResponse;
        public PivotTableResponse pivotResponse;
        public String updatedSampleId;
        public EngineSelector.EngineWithReason engine;
    }

}
