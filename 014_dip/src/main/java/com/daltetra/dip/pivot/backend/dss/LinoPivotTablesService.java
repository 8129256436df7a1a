/*
 * Serves pivot-table responses for a dataset's Shaker sample from an on-disk LINO cache, and
 * builds that cache in a background future when it is missing. getResponse_NT resolves a sample ID
 * and a cache folder keyed by dataset, sample and refresh trigger, then opens the cache under a
 * named read lock. On a hit it computes the pivot at once and returns a finished FutureResponse;
 * on a miss it submits a PivotResponseFutureThread. That thread takes the write lock of the same
 * name, checks the cache again, builds it either in-process or through
 * runFutureOnFEKAndWaitForKernel, and then runs the pivot on the built folder. When the
 * application starts, the service also deletes the temporary aggregators folder.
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

/**
 * Registered as a Spring service and as a listener for DSSStartedEvent, which triggers the startup
 * cleanup in onApplicationEvent.
 */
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
     * Returns an open reader over the folder's "cache" files, or null when the folder is null or
     * not a directory, cannot be opened, or lacks a column the request needs. The caller owns a
     * non-null reader and must close it.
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
            // A cache that fails to open is deleted, so the next lookup for this folder misses and
            // a fresh build happens instead of failing again.
            DKUFileUtils.deleteDirectory(cacheFolder);
            return null;
        }

        logger.info("Cache is open");
        // A null request skips the column check, so any readable cache is accepted. The reader is
        // closed before returning null so the files are not left open.
        if (request != null && !LinoUtils.hasAllColumns(request, cacheReader)) {
            logger.info("Don't use cache, bad column");
            cacheReader.close();
            return null;
        }

        return cacheReader;
    }

    /**
     * Returns a folder inside the global LINO cache root folder, holding a running sample for <code>shakerId</code>.
     *
     * @param shakerId the ID of the Shaker
     * @param sampleId the ID of the sample
     * @param minimumRefreshTrigger new refresh trigger for sampling - any existing sample older than this will be considered invalid
     * @return a path to a folder, inside <code>caches/shaker-full-pivot-lino/</code>, that may be used for new samples.
     */
    public static File getLinoCacheFolder(String shakerId, String sampleId, long minimumRefreshTrigger) {
        Preconditions.checkNotNull(shakerId);
        Preconditions.checkNotNull(sampleId);

        // The layout is caches/shaker-full-pivot-lino/<shakerId>/<sampleId>/<refreshTrigger>. Each
        // refresh-trigger subfolder holds one built sample.
        File sampleIdFolder = ApplicationConfigurator.getFile("caches/shaker-full-pivot-lino/", shakerId, sampleId);
        if (sampleIdFolder.isDirectory()) {
            logger.debug("There are existing samples for " + shakerId + ", checking for one matching minimumRefreshTrigger=" + minimumRefreshTrigger);
            // The first qualifying subfolder in listing order wins. File.listFiles promises no
            // order, so if several subfolders qualify, which one is returned is not fixed.
            for (File f : sampleIdFolder.listFiles()) {
                // Only subfolders whose names are all digits are considered, which keeps other
                // entries away from Long.parseLong.
                if (f.isDirectory() && StringUtils.isNumeric(f.getName())) {
                    long refreshTrigger = Long.parseLong(f.getName());
                    // Example: with minimumRefreshTrigger=1000 and subfolders "900" and "1200",
                    // "900" is skipped as stale and "1200" is returned.
                    if (refreshTrigger >= minimumRefreshTrigger) {
                        logger.info("Accepted:" + f);
                        return f;
                    }
                }
            }
            logger.debug("None matched minimumRefreshTrigger");
        } else {
            logger.debug("There are no existing samples for " + shakerId);
        }
        // No matching sample: use a new folder
        long now = System.currentTimeMillis();
        // Example: now=5000 and minimumRefreshTrigger=1000 gives folder "5000". A future trigger
        // of 9000 gives "9000", so the next lookup with the same trigger passes the >= check. The
        // folder is only named here, not created.
        long usedRefreshTrigger = Math.max(now, minimumRefreshTrigger);
        return new File(sampleIdFolder, "" + usedRefreshTrigger);
    }

    /**
     * Loads the Shaker MemTable with scriptForTypes and uses it both to compute the sample ID for
     * these sampling settings and steps, and to fill the usable columns.
     */
    public ColumnSummary getColumnSummary_NT(AuthCtx authCtx, Dataset dataset, SerializedShakerScript scriptForTypes,
            SerializedShakerScript.RefreshableStreamableSelection sampleSettings, List<ScriptStep> steps) throws Exception {
        // Must be called with no transaction attached, because the MemTable is loaded through the
        // non-transactional data path.
        TransactionContext.assertNoAttachedTransaction();
        MemTable mt = shakerDataService.get_NOTRANSACTION(dataset, scriptForTypes, null, null, true, authCtx).table;
        ColumnSummary ret = new ColumnSummary();

        ret.requiredSampleId = ShakerSamplingUtils.computeSampleId(authCtx, dataset, sampleSettings, steps, mt);
        linoUtils.fillUsableColumns(mt, ret);
        return ret;
    }

    /**
     * <b>Non-Transactional</b>. If a cache with the requested ID exists, return it directly. Otherwise, submit a new non-
     * transactional task to build the cache and to apply the request, and return its ID
     */
    public FutureResponse<PivotTablesService.Response> getResponse_NT(AuthCtx authCtx, Dataset ds, String requestedSampleId,
            SerializedShakerScript scriptForTypes, SerializedShakerScript.RefreshableStreamableSelection sampleSettings, List<ScriptStep> steps,
            PivotTableRequest request) throws Exception {
        return getResponse_NT(authCtx, ds, requestedSampleId, scriptForTypes, sampleSettings, steps, request, false);
    }

    /**
     * <b>Non-Transactional</b>. If a cache with the requested ID exists, return it directly. Otherwise, submit a new non-
     * transactional task to build the cache and to apply the request, and return its ID
     */
    public FutureResponse<PivotTablesService.Response> getResponse_NT(AuthCtx authCtx, Dataset ds, String requestedSampleId,
            SerializedShakerScript scriptForTypes, SerializedShakerScript.RefreshableStreamableSelection sampleSettings, List<ScriptStep> steps,
            PivotTableRequest request, boolean forceRemoteCacheBuild) throws Exception {
        // Enforces the same no-transaction precondition. mt stays null unless it is loaded below,
        // and it may then be reused for usable columns.
        TransactionContext.assertNoAttachedTransaction();
        MemTable mt = null;

        // If no sample ID was requested, compute it now
        if (StringUtils.isBlank(requestedSampleId)) {
            logger.debug("No requestedSampleId, computing it now");
            mt = shakerDataService.get_NOTRANSACTION(ds, scriptForTypes, null, null, true, authCtx).table;
            requestedSampleId = ShakerSamplingUtils.computeSampleId(authCtx, ds, sampleSettings, steps, mt);
        }

        logger.info("Lookup cache requestedSampleId: " + requestedSampleId);
        // The same projectKey_name string keys both the cache folder and the lock name. The future
        // thread rebuilds the folder path from the same parts, so both sides look at the same
        // cache.
        String datasetPath = ds.getProjectKey() + "_" + ds.getName();
        File cacheFolder = getLinoCacheFolder(datasetPath, requestedSampleId, sampleSettings._refreshTrigger);
        String lockName = "dku.pivot.lino.cacheBuild." + datasetPath + "." + requestedSampleId;

        // The read lock is held while the cache is opened and read. PivotResponseFutureThread
        // takes the write lock of this same name to build, so a read and a build of one sample do
        // not overlap.
        try (AutoCloseableLock lock = NamedRWLock.acquireRead(lockName)) {
            // Try-with-resources accepts a null resource and simply skips close for it, so the
            // miss case needs no special handling here.
            try (LinoReader cacheReader = getCachedReader(cacheFolder, request)) {
                // Preconditions
                if (request instanceof PivotTableTensorRequest) {
                    // A null axis in a tensor request fails here with a NullPointerException,
                    // before any future is submitted or any cache is read.
                    for (AxisDef axis:((PivotTableTensorRequest) request).axes) {
                        Preconditions.checkNotNull(axis);
                    }
                }

                if (cacheReader != null) {
                    logger.info("Got cache, start execution");
                } else {
                    // The cast requires the caller's AuthCtx to be a DSSAuthCtx; any other
                    // implementation throws ClassCastException. The lock name and requested sample
                    // ID are passed on so the thread re-checks the same cache under the write
                    // lock.
                    PivotResponseFutureThread ftfd = new PivotResponseFutureThread(request, ds, scriptForTypes, sampleSettings, steps,
                            (DSSAuthCtx) authCtx, shakerDataService, futureService, lockName, requestedSampleId, forceRemoteCacheBuild);
                    return futureService.runFuture(ftfd, 0L, new TypeToken<FutureResponse<PivotTablesService.Response>>() {});
                }

                // Successful non-blocking answer
                FutureResponse<PivotTablesService.Response> fr = new FutureResponse();
                fr.hasResult=true;
                fr.result = new PivotTablesService.Response();
                fr.result.updatedSampleId = requestedSampleId;
                // Pivot values are computed straight from the cached reader, with the variables of
                // the script's context project.
                fr.result.pivotResponse = LinoUtils.fromLino(request, cacheReader, variablesService.getForProject(scriptForTypes.contextProjectKey));
                LinoUtils.enrichWithSamplingMetadata(fr.result.pivotResponse, cacheFolder);

                // Only webapp-style responses carry the dataset identity; other response types are
                // returned as produced.
                if (fr.result.pivotResponse instanceof PivotTableWebappResponse) {
                    ((PivotTableWebappResponse) fr.result.pivotResponse).projectKey = ds.getProjectKey();
                    ((PivotTableWebappResponse) fr.result.pivotResponse).datasetName = ds.getName();
                }

                // Usable columns come from the Shaker MemTable rather than from the cache. The
                // table is loaded here only if the sample-ID step did not already load it.
                if (request.computeUsableColumns) {
                    logger.debug("Computing usable columns");
                    if (mt == null) {
                        logger.debug("Need to open Shaker MemTable first");
                        mt = shakerDataService.get_NOTRANSACTION(ds, scriptForTypes, null, null, true, authCtx).table;
                    }

                    fr.result.pivotResponse.columnsSummary = new ColumnSummary();
                    linoUtils.fillUsableColumns(mt, fr.result.pivotResponse.columnsSummary);
                }
                return fr;
            }

        }
    }

    /**
     * Describes the future for the future service: the action name, a target on the dataset's
     * "charts" part, and a display name. It is built once per thread in the constructor.
     */
    public static FuturePayload buildFuturePayload(Dataset dataset) {
        FuturePayload fp = new FuturePayload();
        fp.action = "refresh_chart_script";
        fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("charts"));
        fp.displayName = "Refreshing plotted values";
        return fp;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.charts.lino.service");

    /**
     * Background task for a cache miss. It re-checks the cache under the write lock, builds it if
     * still missing, and runs the pivot. Its result is read back through getResult.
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
         * Set by execute to the sample actually used. This can differ from
         * originallyRequestedSampleId when the builder picks another sample. It is null until
         * execute has run.
         */
        String usedSampleId;
        final String originallyRequestedSampleId;
        final PivotTableRequest request;
        final boolean forceRemoteCacheBuild;

        PivotTableResponse response;

        /**
         * Because the thread is created with new, these fields are filled by the autowire call at
         * the end of the constructor, not by Spring creating the object.
         */
        @Autowired private LinoUtils linoUtils;
        @Autowired private VariablesService variablesService;

        public PivotResponseFutureThread(PivotTableRequest request, Dataset dataset, SerializedShakerScript scriptForTypeHandling, SerializedShakerScript.RefreshableStreamableSelection sampleSettings, List<ScriptStep> steps, DSSAuthCtx user, DataService shakerDataService, FutureService futureService, String rwLockName, String originallyRequestedSampleId, boolean forceRemoteCacheBuild) {
            super(user);
            this.request = request;
            this.dataset = dataset;
            this.scriptForTypeHandling = scriptForTypeHandling;
            this.sampleSettings = sampleSettings;
            this.steps = steps;
            this.rwLockName = rwLockName;
            this.shakerDataService = shakerDataService;
            this.futureService = futureService;
            this.futurePayload = buildFuturePayload(dataset);
            this.originallyRequestedSampleId = originallyRequestedSampleId;
            this.forceRemoteCacheBuild = forceRemoteCacheBuild;
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0.0;
        }

        /**
         * Runs entirely under the write lock, so concurrent futures for the same sample build the
         * cache only once. The later ones find it on the re-check.
         */
        public void execute() throws Exception {
            logger.info("Starting execution thread");
            String shakerId = dataset.getProjectKey() + "_" + dataset.getName();
            // If no matching subfolder exists yet, getLinoCacheFolder names a new one from the
            // current time. This path therefore matches the caller's path only when a cache folder
            // already existed.
            File originallyRequestedCacheFolder = getLinoCacheFolder(shakerId, originallyRequestedSampleId, sampleSettings._refreshTrigger);

            // Holding the write lock blocks readers in getResponse_NT for this sample and other
            // builders until the pivot below is done.
            try (AutoCloseableLock lock = NamedRWLock.acquireWrite(rwLockName)) {
                logger.info("Rechecking cache: " + originallyRequestedCacheFolder);
                LinoReader cacheReader = getCachedReader(originallyRequestedCacheFolder, request);
                if (cacheReader == null) {
                    logger.info("Cache is still not here, building it for real");
                    usedSampleId = forceRemoteCacheBuild ? buildLinoCacheRemotely() : buildLinoCacheLocally();
                } else {
                    logger.info("Cache got filled, not building it!");
                    // The re-check reader is closed right away. The pivot reopens the cache after
                    // resolving the folder for usedSampleId, which may name a different sample.
                    cacheReader.close();
                    usedSampleId = originallyRequestedSampleId;
                }

                if (!usedSampleId.equals(originallyRequestedSampleId)) {
                    // Only a warning: the pivot still runs on the built sample, and getResult
                    // reports the new ID as updatedSampleId.
                    logger.warnV("Built a sample different than the one initially requested: initial=%s built=%s", originallyRequestedCacheFolder, usedSampleId);
                }

                // Execute pivot itself
                File cacheFolder = getLinoCacheFolder(shakerId, usedSampleId, sampleSettings._refreshTrigger);

                // Opened directly rather than through getCachedReader, so there is no column check
                // and no deletion. An IOException propagates and fails the future.
                try (LinoReader reader = new LinoReader(cacheFolder, "cache")) {
                    response = LinoUtils.fromLino(request, reader, variablesService.getForProject(scriptForTypeHandling.contextProjectKey));
                    LinoUtils.enrichWithSamplingMetadata(response, cacheFolder);
                }

                if (response instanceof PivotTableWebappResponse) {
                    ((PivotTableWebappResponse) response).projectKey = dataset.getProjectKey();
                    ((PivotTableWebappResponse) response).datasetName = dataset.getName();
                }

                // The MemTable is always loaded here, using the thread's owner as the auth
                // context, because this path never loaded it.
                if (request.computeUsableColumns) {
                    logger.debug("Computing usable columns, opening Shaker MemTable first");
                    MemTable mt = shakerDataService.get_NOTRANSACTION(dataset, scriptForTypeHandling, null, null, true, owner).table;
                    response.columnsSummary = new ColumnSummary();
                    linoUtils.fillUsableColumns(mt, response.columnsSummary);
                }
            }
        }

        /**
         * Builds in-process. The pushed hook routes an abort of this future to the builder's
         * abortHook, and closing the try block removes the hook.
         */
        private String buildLinoCacheLocally() throws Exception {
            LinoCacheBuilderService cacheBuilderService = new LinoCacheBuilderService(request, dataset, scriptForTypeHandling, sampleSettings, steps, owner, shakerDataService);

            try (FutureAborter.AutoCloseableAbortHook abort = FutureAborter.pushAutoCloseableHook(cacheBuilderService::abortHook)) {
                cacheBuilderService.buildLinoCache();
                return cacheBuilderService.usedSampleId;
            }
        }

        /**
         * Starts the build as a separate future through runFutureOnFEKAndWaitForKernel, then
         * blocks until its final response, whose usedSampleId becomes this thread's sample.
         */
        private String buildLinoCacheRemotely() throws Exception {
            // build the pivot cache on the FEK
            LinoCacheBuilderService.BuildLinoCacheFutureThread buildThread = new LinoCacheBuilderService.BuildLinoCacheFutureThread(request, dataset, scriptForTypeHandling, sampleSettings, steps, owner, shakerDataService);
            FutureResponse<LinoCacheBuilderService.BuildLinoCacheFutureResponse> buildResponse = futureService.runFutureOnFEKAndWaitForKernel(buildThread, new TypeToken<FutureResponse<LinoCacheBuilderService.BuildLinoCacheFutureResponse>>() {});

            // While the hook is pushed, aborting this future also aborts the remote build job,
            // identified by the job ID from the first response.
            try (FutureAborter.AutoCloseableAbortHook abort = FutureAborter.pushAutoCloseableHook(() -> futureService.abort(buildResponse.jobId))) {
                // Covers an abort that arrived before the hook was pushed: the remote job is
                // aborted explicitly and the thread stops with InterruptedException instead of
                // waiting.
                if (FutureAborter.isAborted()) {
                    futureService.abort(buildResponse.jobId);
                    throw new InterruptedException("Lino cache build aborted");
                }

                // wait for the remote build and return the sample it used
                return futureService.waitForFinalResponse(buildResponse).result.usedSampleId;
            }
        }

        /**
         * Wraps the pivot response and the sample actually used. Both are null if execute did not
         * complete.
         */
        @Override
        public PivotTablesService.Response getResult() {
            PivotTablesService.Response r = new PivotTablesService.Response();
            r.pivotResponse = response;
            r.updatedSampleId = usedSampleId;
            return r;
        }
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
}
