/*
 * Answers pivot table requests from a LINO cache built from a dataset sample, and builds that
 * cache in a background future when no usable one exists. getResponse_NT works out the sample id,
 * locates the folder with getLinoCacheFolder and, under a named read lock, tries getCachedReader.
 * On a hit it computes the pivot directly; otherwise it starts PivotResponseFutureThread. That
 * thread takes the write lock of the same name, rechecks the cache, builds it with
 * LinoCacheBuilderService if it is still missing, and then computes the response from the folder.
 * Cache folders sit under caches/shaker-full-pivot-lino, keyed by project and dataset name, sample
 * id and a numeric refresh trigger; on startup the service also deletes tmp/aggregators.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.maps.PivotTableWebappResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.ShakerSamplingUtils;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedRWLock;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class LinoPivotTablesService implements ApplicationListener<DSSStartedEvent> {

    @Autowired
    private DataService shakerDataService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private LinoUtils linoUtils;
    @Autowired
    private VariablesService variablesService;

    /**
     * Returns an open reader only when the folder exists, opens with base name "cache", and holds
     * every column the request needs; a null request skips that test. The caller must close the
     * reader. An unreadable cache is deleted so the next lookup rebuilds it, while a reader
     * lacking columns is closed and null is returned, leaving the folder on disk.
     */
    public static LinoReader getCachedReader(File cacheFolder, PivotTableRequest request) throws IOException {
        if (cacheFolder == null || !cacheFolder.isDirectory()) {
            logger.info("No cache");
            return null;
        }
        logger.info("Open cache: " + cacheFolder);
        LinoReader cacheReader;
        try {
            cacheReader = new LinoReader(cacheFolder, "cache");
        } catch (IOException e) {
            logger.info("Invalid cache", e);
            DKUFileUtils.deleteDirectory(cacheFolder);
            return null;
        }
        logger.info("Cache is open");
        if (request != null && !LinoUtils.hasAllColumns(request, cacheReader)) {
            logger.info("Don't use cache, bad column");
            cacheReader.close();
            return null;
        }
        return cacheReader;
    }

    /**
     * Creates nothing on disk. It scans the sample folder for numeric subfolders and returns the
     * first whose value is at least minimumRefreshTrigger. Otherwise it names a new subfolder
     * after the larger of the current time in milliseconds and the minimum. With minimum 1000 and
     * subfolders 500 and 1200, 500 is skipped and 1200 is returned. With no match, now 5000 and
     * minimum 1000, the result is .../5000; with minimum 9000 it is .../9000.
     */
    public static File getLinoCacheFolder(String shakerId, String sampleId, long minimumRefreshTrigger) {
        Preconditions.checkNotNull(shakerId);
        Preconditions.checkNotNull(sampleId);
        File sampleIdFolder = ApplicationConfigurator.getFile("caches/shaker-full-pivot-lino/", shakerId, sampleId);
        if (sampleIdFolder.isDirectory()) {
            logger.debug("There are existing samples for " + shakerId + ", checking for one matching minimumRefreshTrigger=" + minimumRefreshTrigger);
            // listFiles gives no guaranteed order, so when several subfolders qualify, whichever
            // is listed first is chosen.
            for (File f : sampleIdFolder.listFiles()) {
                // Plain files and non-numeric names are ignored.
                if (f.isDirectory() && StringUtils.isNumeric(f.getName())) {
                    long refreshTrigger = Long.parseLong(f.getName());
                    if (refreshTrigger >= minimumRefreshTrigger) { //a later cache can be used
                        logger.info("Accepted:" + f);
                        return f;
                    }
                }
            }
            logger.debug("None matched minimumRefreshTrigger");
        } else {
            logger.debug("There are no existing samples for " + shakerId);
        }

        long now = System.currentTimeMillis();
        // Taking the maximum makes the new folder satisfy the trigger itself, so a later lookup
        // with the same minimum accepts it.
        long usedRefreshTrigger = Math.max(now, minimumRefreshTrigger);

        return new File(sampleIdFolder, "" + usedRefreshTrigger);
    }

    /**
     * Computes, from the type-handling table alone, the sample id that a later getResponse_NT call
     * can pass as requestedSampleId, plus the usable columns; it reads no cache. It must be called
     * with no transaction attached.
     */
    public ColumnSummary getColumnSummary_NT(AuthCtx authCtx, Dataset dataset, SerializedShakerScript scriptForTypes, SerializedShakerScript.RefreshableStreamableSelection sampleSettings, List<ScriptStep> steps) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        MemTable mt = this.shakerDataService.get_NOTRANSACTION(dataset, scriptForTypes, null, null, true, authCtx).table;
        ColumnSummary ret = new ColumnSummary();
        ret.requiredSampleId = ShakerSamplingUtils.computeSampleId(authCtx, dataset, sampleSettings, steps, mt);
        this.linoUtils.fillUsableColumns(mt, ret);
        return ret;
    }

    /**
     * Returns a completed FutureResponse on a cache hit; otherwise returns what
     * futureService.runFuture gives for a new PivotResponseFutureThread.
     */
    public FutureResponse<PivotTablesService.Response> getResponse_NT(AuthCtx authCtx, Dataset ds, String requestedSampleId,
                                                                      SerializedShakerScript scriptForTypes, SerializedShakerScript.RefreshableStreamableSelection sampleSettings,
                                                                      List<ScriptStep> steps, PivotTableRequest request) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        MemTable mt = null;
        // The table loaded here is kept in mt so that the usable-columns step below need not load
        // it again.
        if (StringUtils.isBlank(requestedSampleId)) { //blank means not specified
            logger.debug("No requestedSampleId, computing it now");
            mt = this.shakerDataService.get_NOTRANSACTION(ds, scriptForTypes, null, null, true, authCtx).table;
            requestedSampleId = ShakerSamplingUtils.computeSampleId(authCtx, ds, sampleSettings, steps, mt);
        }
        logger.info("Lookup cache requestedSampleId: " + requestedSampleId);
        String datasetPath = ds.getProjectKey() + "_" + ds.getName();
        File cacheFolder = getLinoCacheFolder(datasetPath, requestedSampleId, sampleSettings._refreshTrigger);
        // The lock name covers dataset and sample id, so PivotResponseFutureThread can take the
        // write side of the same lock for this sample.
        String lockName = "dku.pivot.lino.cacheBuild." + datasetPath + "." + requestedSampleId;
        // using read lock here to ensure that we don't have some writer half-way into writing new files
        try (AutoCloseableLock lock = NamedRWLock.acquireRead(lockName); LinoReader cacheReader = getCachedReader(cacheFolder, request)) {
            // A null axis fails here with NullPointerException before any work, and the try block
            // still releases the lock and the reader.
            if (request instanceof PivotTableTensorRequest) {
                for (AxisDef axis : ((PivotTableTensorRequest) request).axes) {
                    Preconditions.checkNotNull(axis);
                }
            }
            if (cacheReader != null) {
                logger.info("Got cache, start execution");
                FutureResponse<PivotTablesService.Response> fr = new FutureResponse<>();
                fr.hasResult = true;
                fr.result = new PivotTablesService.Response();
                fr.result.updatedSampleId = requestedSampleId;
                // Variables come from the script's context project, not from ds.
                fr.result.pivotResponse = LinoUtils.fromLino(request, cacheReader, variablesService.getForProject(scriptForTypes.contextProjectKey));
                LinoUtils.enrichWithSamplingMetadata(fr.result.pivotResponse, cacheFolder);
                if (fr.result.pivotResponse instanceof PivotTableWebappResponse) {
                    ((PivotTableWebappResponse) fr.result.pivotResponse).projectKey = ds.getProjectKey();
                    ((PivotTableWebappResponse) fr.result.pivotResponse).datasetName = ds.getName();
                }

                // Usable columns are computed only on request, and the table is loaded only if it
                // was not already loaded for the sample id.
                if (request.computeUsableColumns) {
                    logger.debug("Computing usable columns");
                    if (mt == null) {
                        logger.debug("Need to open Shaker MemTable first");
                        mt = this.shakerDataService.get_NOTRANSACTION(ds, scriptForTypes, null, null, true, authCtx).table;
                    }
                    fr.result.pivotResponse.columnsSummary = new ColumnSummary();
                    this.linoUtils.fillUsableColumns(mt, fr.result.pivotResponse.columnsSummary);
                }
                return fr;
            } else {
                // With no usable cache, the build and the pivot move to a background thread. It
                // receives the lock name and sample id used for this lookup, so it can recheck the
                // same folder under the write lock.
                PivotResponseFutureThread ftfd = new PivotResponseFutureThread(request, ds, scriptForTypes, sampleSettings, steps, (DSSAuthCtx) authCtx, this.shakerDataService, this.futureService, lockName, requestedSampleId);
                return this.futureService.runFuture(ftfd, 0, new TypeToken<FutureResponse<PivotTablesService.Response>>() {
                });
            }
        }
    }

    /**
     * Shared by both future threads: it labels the future as a chart refresh whose target is the
     * dataset's charts part.
     */
    public static FuturePayload buildFuturePayload(Dataset dataset) {
        FuturePayload fp = new FuturePayload();
        fp.action = "refresh_chart_script";
        fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("charts"));
        fp.displayName = "Refreshing plotted values";
        return fp;
    }

    @Override
    public void onApplicationEvent(DSSStartedEvent dssStartedEvent) {
        try {
            File rootAggregators = ApplicationConfigurator.getFile("tmp", "aggregators");
            if (rootAggregators.exists()) {
                DKUFileUtils.forceDelete(rootAggregators);
            }

        } catch (IOException e) {
            logger.error("Cannot delete temporary folder for aggregators", e);
        }
    }

    /**
     * Runs the slow path of getResponse_NT: it builds the cache if it is still missing and then
     * computes the pivot; its result carries the response and the sample id actually used.
     */
    public static class PivotResponseFutureThread extends FutureThread<PivotTablesService.Response> {

        final DataService shakerDataService;
        final FutureService futureService;
        final SerializedShakerScript scriptForTypeHandling;
        final List<ScriptStep> steps;
        final FuturePayload futurePayload;
        private final String rwLockName;
        final SerializedShakerScript.RefreshableStreamableSelection sampleSettings;
        final Dataset dataset;
        /**
         * Holds either the id the builder produced or, if the cache was filled while waiting for
         * the lock, the originally requested one.
         */
        String usedSampleId;

        final String originallyRequestedSampleId;

        final PivotTableRequest request;

        PivotTableResponse response;

        /**
         * These fields are supplied by the autowire call in the constructor, since the thread is
         * created with new rather than by Spring.
         */
        @Autowired
        private LinoUtils linoUtils;
        @Autowired
        private VariablesService variablesService;

        public PivotResponseFutureThread(
                PivotTableRequest request,
                Dataset dataset, SerializedShakerScript scriptForTypeHandling,
                SerializedShakerScript.RefreshableStreamableSelection sampleSettings,
                List<ScriptStep> steps, DSSAuthCtx user,
                DataService shakerDataService,
                FutureService futureService, String rwLockName, String originallyRequestedSampleId) {
            super(user);
            this.request = request;
            this.dataset = dataset;
            this.scriptForTypeHandling = scriptForTypeHandling;
            this.sampleSettings = sampleSettings;
            this.steps = steps;
            this.rwLockName = rwLockName;
            this.shakerDataService = shakerDataService;
            this.futureService = futureService;
            this.futurePayload = LinoPivotTablesService.buildFuturePayload(dataset);
            this.originallyRequestedSampleId = originallyRequestedSampleId;
            SpringUtils.getInstance().autowire(this);
        }

        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        public void execute() throws Exception {
            logger.info("Starting execution thread");
            String shakerId = dataset.getProjectKey() + "_" + dataset.getName();
            File originallyRequestedCacheFolder = getLinoCacheFolder(shakerId, originallyRequestedSampleId, sampleSettings._refreshTrigger);
            // The lock is named after the originally requested sample, matching the read lock
            // taken in getResponse_NT.
            try (AutoCloseableLock lock = NamedRWLock.acquireWrite(this.rwLockName)) {
                logger.info("Rechecking cache: " + originallyRequestedCacheFolder);
                // Another thread may have built this cache while this one waited for the lock;
                // rechecking avoids building it twice.
                LinoReader cacheReader = getCachedReader(originallyRequestedCacheFolder, request); //try again
                if (cacheReader == null) { // ok ready to build cache
                    logger.info("Cache is still not here, building it for real");
                    LinoCacheBuilderService cacheBuilderService = new LinoCacheBuilderService(request, dataset, scriptForTypeHandling, sampleSettings, steps, this.owner, this.shakerDataService);
                    // Same abort-hook pattern as BuildLinoCacheFutureThread: an abort during the
                    // build deletes the partial folder.
                    try (FutureAborter.AutoCloseableAbortHook abort = FutureAborter.pushAutoCloseableHook(cacheBuilderService::abortHook)) {
                        cacheBuilderService.buildLinoCache();
                        usedSampleId = cacheBuilderService.usedSampleId;
                    }
                } else {
                    logger.info("Cache got filled, not building it!");
                    cacheReader.close();
                    usedSampleId = originallyRequestedSampleId;
                }
                // The builder recomputes the sample id, so it can differ from the requested one;
                // the response is then read from the built sample's folder.
                if (!usedSampleId.equals(originallyRequestedSampleId))  {
                    logger.warnV("Built a sample different than the one initially requested: initial=%s built=%s", originallyRequestedCacheFolder, usedSampleId);
                }

                // Looking up again with the same trigger finds the folder just built, because its
                // name is at least that trigger.
                File cacheFolder = getLinoCacheFolder(shakerId, usedSampleId, sampleSettings._refreshTrigger);
                // we have the cache, do the compute
                try (LinoReader reader = new LinoReader(cacheFolder, "cache")) {
                    response = LinoUtils.fromLino(request, reader, variablesService.getForProject(scriptForTypeHandling.contextProjectKey));
                    LinoUtils.enrichWithSamplingMetadata(response, cacheFolder);
                }
                if (this.response instanceof PivotTableWebappResponse) { //set the project key and dataset name on webapp responses
                    ((PivotTableWebappResponse) this.response).projectKey = dataset.getProjectKey();
                    ((PivotTableWebappResponse) this.response).datasetName = dataset.getName();
                }

                // Unlike the cache-hit path, the table is always loaded here, because no earlier
                // step kept it.
                if (request.computeUsableColumns) {
                    logger.debug("Computing usable columns, opening Shaker MemTable first");
                    MemTable mt = shakerDataService.get_NOTRANSACTION(dataset, scriptForTypeHandling, null, null, true, owner).table;
                    response.columnsSummary = new ColumnSummary();
                    linoUtils.fillUsableColumns(mt, response.columnsSummary);
                }
            }
        }

        /**
         * Both fields are null if execute failed before setting them.
         */
        public PivotTablesService.Response getResult() {
            PivotTablesService.Response r = new PivotTablesService.Response();
            r.pivotResponse = response;
            r.updatedSampleId = usedSampleId;
            return r;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.charts.lino.service");
}
