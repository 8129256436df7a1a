/*
 * Serves pivot-table chart data over a model's predicted rows, backed by an on-disk columnar cache
 * stored per model and per sample. getResponse_NT answers straight from the cache when a usable
 * one exists. Otherwise it starts a PivotFutureThread, which recomputes the predicted table,
 * writes the cache and answers from it. All readers and writers locate the cache through
 * getCacheFolder, keyed by the model id and the charts sampling's sample id. The synchronized
 * methods serialize cache lookups on the service instance, while the future thread builds the
 * cache outside that lock.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.LinoUtils;
import com.daltetra.dip.pivot.backend.dss.ShakerToLino;
import com.daltetra.dip.pivot.backend.dss.aggregators.LinoColumnFactory;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.shaker.TableToSchema;
import com.daltetra.dip.shaker.analysis.MultiCorrelator;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionPivotTablesService {

    private static DKULogger logger = DKULogger.getLogger("dku.reports");

    TypeInferrer2 typeInferrer = new TypeInferrer2();

    @Autowired private PredictedDataService predictedDataService;
    @Autowired private FutureService futureService;
    @Autowired private LinoUtils linoUtils;
    @Autowired private VariablesService variablesService;

    /**
     * The charts sampling decides the cache folder and the reported sample id. The predicted table
     * itself is computed with the exploration sampling returned below.
     */
    private SerializedShakerScript.RefreshableStreamableSelection chartsSamplingToUse(SerializedShakerScript predictedScript) {
        return predictedScript.getExpandedVizSampling();
    }

    private SerializedShakerScript.ShakerExplorationSampleSettings exploreSamplingToUse(SerializedShakerScript predictedScript) {
        return predictedScript.explorationSampling;
    }

    /**
     * Resolves caches/predicted-charts/<model id>/<sample id>. Changing the charts sampling
     * changes the sample id and so points at a different folder.
     */
    private File getCacheFolder(FullModelId fmi) throws IOException, NotFoundException {
        File cachesFolder = ApplicationConfigurator.getFile("caches/predicted-charts/" + fmi.toString());
        MLTask task = fmi.getHeadMLTask();
        return new File(cachesFolder, PredictedDataService.getSampleId(fmi, chartsSamplingToUse(task.predictionDisplayScript)));
    }

    /**
     * Computes a fresh, uncached table only to list its usable columns. It writes no cache, but
     * reports the sample id the cache would need.
     */
    public ColumnSummary getColumnSummary_NT(FullModelId fmi) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        MLTask task = fmi.getHeadMLTask();
        ColumnSummary ret = new ColumnSummary();
        ret.requiredSampleId = PredictedDataService.getSampleId(fmi, chartsSamplingToUse(task.predictionDisplayScript));
        MemScriptRunner.TableWithReport twr = predictedDataService.getUncachedUnfiltered_NOTRANSACTION(fmi, exploreSamplingToUse(task.predictionDisplayScript));
        linoUtils.fillUsableColumns(twr.table, ret);
        return ret;
    }

    /**
     * Returns null when no cache exists yet. Java's try-with-resources skips close() for a null
     * resource, so that path is safe from a NullPointerException.
     */
    public synchronized LinoColumnFactory getColumnsFactory(FullModelId fmi) throws IOException {
        File cacheFolder = getCacheFolder(fmi);
        try (LinoReader cacheReader = LinoUtils.getCachedReader(cacheFolder, null)) {
            if (cacheReader == null) {
                return null;
            } else {
                return new LinoColumnFactory(cacheReader);
            }
        }
    }

    public synchronized FutureResponse<Response> getResponse_NT(PivotTableRequest request, FullModelId fmi, AuthCtx user) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        logger.info("Lookup cache");

        File cacheFolder = getCacheFolder(fmi);
        try (LinoReader cacheReader = LinoUtils.getCachedReader(cacheFolder, request)) {
            // A null axis in a tensor request fails here with NullPointerException before any data
            // is read or computed.
            if (request instanceof PivotTableTensorRequest) {
                for (AxisDef axis : ((PivotTableTensorRequest) request).axes) {
                    Preconditions.checkNotNull(axis);
                }
            }

            // Relative date filters are expanded before either branch, so cached and freshly
            // computed answers apply the same filters.
            FilterUtils.expandRelativeDateFilters(request);

            if (cacheReader != null) {
                logger.info("Got cache, start execution");

                FutureResponse<Response> fr = new FutureResponse<>();
                fr.hasResult = true;
                fr.result = new Response();
                // Cached answers report the fixed sample id "anysample" instead of a computed one.
                fr.result.updatedSampleId = "anysample";
                fr.result.pivotResponse = LinoUtils.fromLino(request, cacheReader, variablesService.getForProject(fmi.getProjectKey()));

                return fr;
            } else {

                // Throws ClassCastException if the caller's AuthCtx is not a DSSAuthCtx.
                PivotFutureThread ftfd = new PivotFutureThread(fmi, request, (DSSAuthCtx) user);

                // The anonymous TypeToken subclass captures the generic type
                // FutureResponse<Response>, which Gson needs because generics are erased at
                // runtime.
                return futureService.runFuture(ftfd, 2000, new TypeToken<FutureResponse<Response>>() {});
            }
        }
    }

    /**
     * This service fills only pivotResponse and updatedSampleId.
     */
    public static class Response {
        public MultiCorrelator.MultiCorrelation correlationResponse;
        public PivotTableResponse pivotResponse;
        public String updatedSampleId;
    }

    /**
     * Builds the future's payload: a refresh action aimed at the model's "prediction_plot" part.
     */
    public static FuturePayload buildFuturePayload(
            FullModelId fmi,
            PivotTableRequest request) {
        FuturePayload fp = new FuturePayload();
        fp.action = "refresh_scatterplot";
        fp.targets.add(DSSFuturePayloadUtils.forFMI(fmi).withPart("prediction_plot"));
        fp.displayName = "Refreshing predicted values plot";
        return fp;
    }

    /**
     * An inner, non-static class, so it uses the enclosing service's injected services and
     * getCacheFolder. usedSampleId and response are written by execute and read by getResult.
     */
    class PivotFutureThread extends FutureThread<Response> {
        final FullModelId fmi;
        String usedSampleId;
        final PivotTableRequest request;
        PivotTableResponse response;

        final private FuturePayload futurePayload;

        public PivotFutureThread(FullModelId fmi, PivotTableRequest request, DSSAuthCtx user) {
            super(user);
            this.fmi = fmi;
            this.request = request;
            this.futurePayload = PredictionPivotTablesService.buildFuturePayload(fmi, request);
        }

        @Override
        public FuturePayload getPayload() {
            return this.futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        public void execute() throws Exception {

            MLTask task = fmi.getHeadMLTask();

            MemScriptRunner.TableWithReport twr = predictedDataService.getUncachedUnfiltered_NOTRANSACTION(fmi, exploreSamplingToUse(task.predictionDisplayScript));
            Schema schema = TableToSchema.inferSchemaSimple(twr.table, false);

            // Rejects requests that name columns missing from the inferred schema.
            LinoUtils.checkAllColumns(schema.getColumns(), request);

            List<SchemaColumn> linoableColumns = LinoUtils.getLinoableColumns(twr.table);

            // A null request skips this test. Otherwise a request using any column that cannot be
            // stored in the cache fails with NotImplementedException before anything is written.
            if (request != null && !LinoUtils.allColumnsAreLinoable(linoableColumns, request)) {
                throw new NotImplementedException();
            }

            logger.info("Will build and use a cache, computing new hash");

            // Recorded before the build, so getResult reports the sample id the cache folder was
            // keyed on.
            this.usedSampleId = PredictedDataService.getSampleId(fmi, chartsSamplingToUse(task.predictionDisplayScript));
            File cacheFolder = getCacheFolder(fmi);
            DKUFileUtils.mkdirs(cacheFolder);

            // The progress state is popped when the try block exits, even if the build throws.
            try (FutureProgress.AutocloseableFutureProgressState buildState = FutureProgress.pushAutoCloseableState("Building cache")) {
                // Build cache
                ShakerToLino.fromPredictedMemTable(twr.table, cacheFolder, "cache", linoableColumns, 50000);
            }

            // Reads back the cache just written. The name "cache" must match the one passed to
            // ShakerToLino above.
            try (LinoReader reader = new LinoReader(cacheFolder, "cache")) {
                this.response = LinoUtils.fromLino(request, reader, variablesService.getForProject(fmi.getProjectKey()));
            }
        }

        @Override
        public Response getResult() {
            // If execute did not finish, pivotResponse and updatedSampleId stay null.
            Response r = new Response();
            r.pivotResponse = response;
            r.updatedSampleId = usedSampleId;
            return r;
        }
    }
}
