/*
 * Runs a data-preparation script over an in-memory sample of either a dataset or a streaming
 * endpoint and returns the transformed table with a change and error report. run() first obtains
 * the sample, either computed directly in memory or read from an on-disk cache under a named lock
 * and built on a cache miss, then runs each top-level step in order, recursing into groups. The
 * step runners share the table held in twr, the per-step progress tracker, the warnings context
 * and the memory limit that getResolvedSampleSettings sets, so that method must run before any
 * step does. A step marked preview ends execution early through an internal exception, and a
 * failing step is rethrown with a tree of per-step errors.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.ProcessorWithResolvedParams;
import com.daltetra.dip.ProcessorWithResourceFiles;
import com.daltetra.dip.ProcessorWithSingleCopyAdditionalInputs;
import com.daltetra.dip.ProcessorWithSubProcess;
import com.daltetra.dip.SingleCopyAdditionalInputsLoader;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject.LimitsSettings;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.ColumnDeletionSensitiveProcessor;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SingleInputSingleOutputRowProcessor;
import com.daltetra.dip.datalayer.SingleRowProcessor;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTable.MemTableChange;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput.MemTableSizeLimitReachedException;
import com.daltetra.dip.datalayer.memimpl.MemTableSISOWrapper.MemoryAggregationOutput;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.SampleBuilder.Sample;
import com.daltetra.dip.shaker.SampleBuilder.SampleMeta;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep.StepCodes;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.SerializedShakerScript.ShakerExplorationSampleSettings;
import com.daltetra.dip.shaker.model.ShakerSamplingUtils;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.MemTableProcessor;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.SerializedWarnings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MemScriptRunner {

    /**
     * Exactly one of inputDS and inputSE is set, depending on the constructor; every helper below
     * branches on inputDS != null and treats null as "input is a streaming endpoint".
     */
    private Dataset inputDS;
    /**
     * Passed to dataset sample lookups only; the streaming endpoint constructor fixes it to
     * EXPLORE.
     */
    private CachingUseCase cachingUseCase;
    private StreamingEndpoint inputSE;
    private final String projectKey;
    private final SerializedShakerScript script;
    private final String requestedSampleId;
    /**
     * The report under construction: created in run() and then filled in by the sample methods and
     * the step runners, which all read and write this shared field.
     */
    private TableWithReport twr;

    /**
     * Error tree that mirrors the script: the root gets one child per top-level step, a group
     * child gets one child per sub-step, and error is set only on the processor step that failed.
     */
    public static class StepExceptionState {
        SerializedError error;
        List<StepExceptionState> children = new ArrayList<StepExceptionState>();
    }

    /**
     * Wraps the step's original exception so that run() can tell step failures apart from other
     * errors and rethrow them together with the error tree.
     */
    public static class StepRunException extends Exception {
        private static final long serialVersionUID = 1L;
        public StepRunException(Exception e) {
            super(e);
        }
    }


    /**
     * Result of run(): the processed table plus the sample used, the initial size, the accumulated
     * changes, the errors, the warnings and the preview counts.
     */
    public static class TableWithReport {
        public MemTable table;
        public boolean isPreviewMode;
        public int initialRows;
        public int initialCols;
        public int previewRowsAdded;
        public int previewRowsDeleted;
        /**
         * Root change of the run; each top-level step appends one entry to its groupStepsChanges,
         * in step order.
         */
        public MemTableChange scriptChange;
        public StepExceptionState rootError;

        public SampleMeta usedSample;
        /**
         * True only when the on-disk path had a cache miss and built the sample itself.
         */
        public boolean builtSample;
        public SerializedWarnings warnings;
        public String filtersSignature;
        public boolean[] filters;
        public List<FilterFacet> facets;
        public DataService.ShakerRecipeSchema newRecipeSchema;
    }

    /**
     * Control-flow signal thrown right after a preview step; the processor wrapper rethrows it
     * untouched so it is not recorded as an error, and run() catches it to stop the step loop.
     */
    private static class AfterPreviewException extends Exception {
        private static final long serialVersionUID = 1L;
    }


    /**
     * Records per-step timing and row counts; endOfStep appends to previousSteps, whose last entry
     * is read for the per-step log line.
     */
    private final ScriptExecutionProgress progress = new ScriptExecutionProgress();
    /**
     * Collects warnings from sample building, from a cached sample's metadata and from the step
     * checks; its output is copied into the report at the end of run().
     */
    private final WarningsContext warningsContext = new WarningsContext();

    /**
     * One accessor for additional inputs, shared by every step of the run; its column-factory
     * messages are read after each step that has additional inputs.
     */
    private final StreamedAdditionalInputAccessor asr;

    private final SampleBuilder sampleBuilder;
    private final AuthCtx user;
    private final Params appParams;
    /**
     * Effective processed-table memory limit, set as a side effect of getResolvedSampleSettings; a
     * value of zero or below disables the per-row checks, since those only fire when the limit is
     * > 0.
     */
    private long processedMaxMemory;
    /**
     * Only the seven-argument constructor sets this; otherwise it stays false and run() takes the
     * on-disk path.
     */
    private boolean inMemory;

    /**
     * These fields are injected by the SpringUtils autowire call in the constructors, not by the
     * container creating this object.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsDAO projectsDAO;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TranslationService translationService;

    /**
     * Same as the six-argument constructor, but it can also enable the in-memory sample path.
     */
    public MemScriptRunner(SerializedShakerScript dataView, Dataset inputDS, String requestedSampleId, SampleBuilder sampleBuilder, AuthCtx user, CachingUseCase cachingUseCase, boolean inMemory) {
        this(dataView, inputDS, requestedSampleId, sampleBuilder, user, cachingUseCase);
        this.inMemory = inMemory;
    }

    public MemScriptRunner(SerializedShakerScript dataView, Dataset inputDS, String requestedSampleId, SampleBuilder sampleBuilder, AuthCtx user, CachingUseCase cachingUseCase) {
        this.script = dataView;
        this.inputDS = inputDS;
        this.cachingUseCase = cachingUseCase;
        this.projectKey = dataView.getProjectKey(inputDS);
        this.requestedSampleId = requestedSampleId;
        this.sampleBuilder = sampleBuilder;
        this.user = user;
        // Autowiring must happen before asr is created, because the accessor is given datasetsDAO,
        // which is null until injected.
        SpringUtils.getInstance().autowire(this);
        this.asr = new StreamedAdditionalInputAccessor(user, projectKey, datasetsDAO);
        appParams = DKUApp.getParams();
    }

    /**
     * Streaming endpoint variant: inputDS stays null, so every helper picks its endpoint branch,
     * and inMemory stays false, so run() always uses the on-disk cache.
     */
    public MemScriptRunner(SerializedShakerScript dataView, StreamingEndpoint inputSE, String requestedSampleId, SampleBuilder sampleBuilder, AuthCtx user) {
        this.script = dataView;
        this.inputSE = inputSE;
        this.cachingUseCase = CachingUseCase.EXPLORE;
        this.projectKey = inputSE.getProjectKey();
        this.requestedSampleId = requestedSampleId;
        this.sampleBuilder = sampleBuilder;
        this.user = user;
        SpringUtils.getInstance().autowire(this);

        this.asr = new StreamedAdditionalInputAccessor(user, projectKey, datasetsDAO);
        appParams = DKUApp.getParams();
    }

    /**
     * Returns the caller's requested id unchanged, otherwise computes it from the resolved
     * settings; that computation opens a read transaction and updates processedMaxMemory.
     */
    public String getRequiredSampleId() throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (requestedSampleId != null) {
            return requestedSampleId;
        }
        try (AutocloseableFutureProgressState checking = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.CHECKING_SAMPLE_READY", "Checking if sample is ready"))) {
            ShakerExplorationSampleSettings resolved = getResolvedSampleSettings();
            String currentSampleId = computeSampleId(resolved);
            logger.debug("Computed required sample id=" + currentSampleId);
            return currentSampleId;
        }
    }

    /**
     * Caps the script's sample and processed memory limits with the global and project hard
     * limits, where -1 means "no limit". Example: script sample max 100, global hard 50, project
     * hard -1 gives a hard limit of 50 and an effective sample max of 50; script -1 with hard 50
     * also gives 50; all -1 leaves -1.
     */
    private ShakerExplorationSampleSettings getResolvedSampleSettings() throws IOException {
        long sampleMaxMemory = script.explorationSampling.selection.maxStoredBytes;
        this.processedMaxMemory = script.maxProcessedMemTableBytes;
        logger.traceV("Script settings sampleMax=%d processedMax=%d", sampleMaxMemory, processedMaxMemory);

        // Now get hard limits for this project / user
        try (Transaction t = transactionService.beginRead()) {
            // Only checked when assertions are enabled; without them a null project key reaches
            // the DAO lookup.
            assert(script.contextProjectKey != null);
            LimitsSettings projectLimits = projectsDAO.getMandatoryUnsafe(script.contextProjectKey).settings.limitsSettings;
            LimitsSettings globalLimits = generalSettingsDAO.getUnsafe().limits;

            // Hard limit is the smaller of the global and project values when both are set,
            // whichever one is set otherwise, and -1 when neither is set; note that 0 counts as
            // set.
            long sampleMaxMemoryHard = -1;
            if (globalLimits.memSampleBytes.hard > -1 && projectLimits.memSampleBytes.hard > -1) {
                sampleMaxMemoryHard = Math.min(globalLimits.memSampleBytes.hard, projectLimits.memSampleBytes.hard);
            } else if (globalLimits.memSampleBytes.hard > -1) {
                sampleMaxMemoryHard = globalLimits.memSampleBytes.hard;
            } else if (projectLimits.memSampleBytes.hard > -1) {
                sampleMaxMemoryHard = projectLimits.memSampleBytes.hard;
            }
            if (sampleMaxMemoryHard > -1 && sampleMaxMemory > -1) {
                sampleMaxMemory = Math.min(sampleMaxMemory, sampleMaxMemoryHard);
            } else if (sampleMaxMemoryHard > -1) {
                sampleMaxMemory = sampleMaxMemoryHard;
            }

            // Same combination rule as for the sample limit, applied to the processed-table limit,
            // which is stored in the field rather than returned.
            long processedMaxMemoryHard = -1;
            if (globalLimits.shakerMemTableBytes.hard > -1 && projectLimits.shakerMemTableBytes.hard > -1) {
                processedMaxMemoryHard = Math.min(globalLimits.shakerMemTableBytes.hard, projectLimits.shakerMemTableBytes.hard);
            } else if (globalLimits.shakerMemTableBytes.hard > -1) {
                processedMaxMemoryHard = globalLimits.shakerMemTableBytes.hard;
            } else if (projectLimits.shakerMemTableBytes.hard > -1) {
                processedMaxMemoryHard = projectLimits.shakerMemTableBytes.hard;
            }
            
            if (processedMaxMemoryHard > -1 && processedMaxMemory > -1) {
                processedMaxMemory = Math.min(processedMaxMemory, processedMaxMemoryHard);
            } else if (processedMaxMemoryHard > -1) {
                processedMaxMemory = processedMaxMemoryHard;
            }
        }

        logger.traceV("Processing with sampleMax=%d processedMax=%d", sampleMaxMemory, processedMaxMemory);
        // The deep copy keeps the capped maxStoredBytes from being written back into the script's
        // own settings.
        ShakerExplorationSampleSettings resolved = JSON.deepCopy(script.explorationSampling);
        resolved.selection.maxStoredBytes = sampleMaxMemory;
        return resolved;
    }

    public TableWithReport run() throws Exception {
        twr = new TableWithReport();
        // The in-memory path applies only to datasets; a streaming endpoint always goes through
        // the disk cache.
        if(inMemory && inputDS != null){
            logger.info("Getting sample in memory id="
                    + requestedSampleId);
            twr = buildSampleInMemory_DANGEROUS();
        }
        else{
            twr = getOrBuildSampleOnDisk();
        }

        // Progress states 1 to 4 mark the phases: sample id resolved, sample available, steps
        // running, steps done.
        FutureProgress.updateState(3);

        try (TimeCtx mc = DSSMetrics.timeCtx("dku.shaker.scriptrunner.steps.process");
             AutocloseableFutureProgressState shaking = FutureProgress.pushAutoCloseableState("Running steps", script.steps.size(), FutureProgressState.StateUnit.NONE)) {
            shaking.important = true;
            // The root change is created before the impact depth is raised, so the changes
            // collected after the loop cover every step of the run.
            twr.scriptChange = twr.table.createMemTableChange();
            twr.table.increaseImpactDepth();

            // A child is added before each step runs, so children.get(i) always matches step i,
            // including the step that failed.
            twr.rootError = new StepExceptionState();
            int i = 0;
            try {
                for (; i < script.steps.size(); ++i) {
                    StepExceptionState se = new StepExceptionState();
                    twr.rootError.children.add(se);
                    shaking.increment(1);
                    ScriptStep step = script.steps.get(i);
                    initAndRunGenericStep(i, step, twr.scriptChange, se, processedMaxMemory);
                }
            } catch (AfterPreviewException e) {
                twr.isPreviewMode = true;
                logger.info("Stopped before end (preview)");
            } catch (StepRunException e) {
                logger.warn("Fatal error while running script", e);
                Throwable underlying = e.getCause();
                // The error tree is attached so that the caller can see which step, or which
                // sub-step of a group, failed.
                throw new ApplicativeException("STEP_RUN_EXCEPTION", "Error while running a script step", ExceptionUtils.getMessageWithCauses(underlying), twr.rootError);
            }

            // Only reached when no step failed; this closes the depth opened before the loop and
            // collects the root-level changes.
            twr.table.getAndResetChanges(twr.scriptChange);
            twr.table.decDepth();
        }

        // Compaction is skipped once a preview step has turned change tracking on.
        if (!twr.table.changeTracking) {
            twr.table.compact();
        }

        FutureProgress.updateState(4);

        // getOutput may be null, hence the null check before logging the count.
        twr.warnings = warningsContext.getOutput();
        if (twr.warnings != null && twr.warnings.totalCount > 0)
            logger.info("Encountered " + twr.warnings.totalCount + " warnings");

        return twr;
    }


    /**
     * Computes the sample directly into memory with no cache lookup, no disk file and no lock;
     * builtSample stays false on this path.
     */
    private TableWithReport buildSampleInMemory_DANGEROUS() throws Exception {
        logger.info("Computing in memory only");
        FutureProgress.updateState(1);
        ShakerExplorationSampleSettings resolved = getResolvedSampleSettings();
        String usedSampleId = ShakerSamplingUtils.computeSampleId(user, inputDS, resolved);
        logger.info("Will build sample: " + usedSampleId);

        FutureProgress.updateState(2);
        // The sample's metadata is kept so that the report says which sample the table came from.
        try (AutocloseableFutureProgressState building = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.COMPUTING_SAMPLE", "Computing sample"))) {
            Sample sample = SampleBuilder.computeSample(inputDS, usedSampleId, resolved.selection,
                    warningsContext, user, cachingUseCase);
            twr.table = sample.data;
            twr.usedSample = sample.meta;
        }
        twr.initialRows = twr.table.nrows();
        twr.initialCols = twr.table.ncols();
        logger.info("Reading sample done, read " + twr.table.nrows() + " rows: " + twr.table.getStats());
        return twr;
    }

    /**
     * Serializes sample work per input: the lock name comes from the dataset full name or the
     * endpoint id, so concurrent runs on the same input wait here. The lock is taken under a
     * progress state so the wait is visible, and it is released in the finally block.
     */
    private TableWithReport getOrBuildSampleOnDisk() throws Exception {
        // Retrieve or build sample
        String name;
        if(inputDS != null){
            name = inputDS.getFullName();
        }
        else{
            name = inputSE.getFullId();
        }

        final ShakerExplorationSampleSettings resolved = getResolvedSampleSettings();
        AutoCloseableLock lock;
        try (AutocloseableFutureProgressState waiting = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.WAITING_OTHER_SAMPLE", "Waiting for other sample computation"))) {
            final String lockName = SampleBuilder.getComputeSampleLockName(name);
            lock = NamedLock.acquireInterruptibly(lockName);
        }
        try {
            SampleMeta sampleToRead;
            // A requested id whose sample is missing falls through to the build branch, which uses
            // the computed id rather than the requested one.
            if (requestedSampleId != null) {
                logger.info("Getting sample id=" + requestedSampleId);
                sampleToRead = getSampleMeta(requestedSampleId);
            } else {
                try (AutocloseableFutureProgressState checking = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.CHECKING_SAMPLE_READY", "Checking if sample is ready"))) {
                    String currentSampleId = computeSampleId(resolved);
                    logger.trace(() -> "Computed required sample id=" + currentSampleId);
                    sampleToRead = getSampleMeta(currentSampleId);
                    // For computed ids starting with "s~" that have no cached sample, a second
                    // lookup is tried under the legacy id, which may be null, in which case the
                    // miss stands.
                    if (currentSampleId.startsWith("s~") && sampleToRead == null) {
                        String legacySampleId = deriveLegacySampleId(currentSampleId, resolved);
                        if (legacySampleId != null) {
                            sampleToRead = getSampleMeta(legacySampleId);
                        }
                    }
                }
            }
            FutureProgress.updateState(1);
            if (sampleToRead != null) {
                logger.info("Sample cache hit id=" + sampleToRead.id);
                if (sampleToRead.warnings != null) {
                    warningsContext.merge(sampleToRead.warnings);
                }
            } else {
                // clear and build sample
                clearSamples();

                // Recomputed from the resolved settings, so the built sample's id may differ from
                // a requested id.
                String usedSampleId = computeSampleId(resolved);
                logger.infoV("Sample cache miss, will build sample id=%s sampleMax=%d", usedSampleId,
                        resolved.selection.maxStoredBytes);
                try (AutocloseableFutureProgressState building = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.BUILDING_SAMPLE", "Building sample"))) {
                    buildSample(resolved, usedSampleId);
                }
                // Reread after building so the report holds the stored metadata; the assert below
                // relies on this lookup finding the sample just built.
                sampleToRead = getSampleMeta(usedSampleId);
                twr.builtSample = true;
            }
            // Only checked when assertions are enabled.
            assert (sampleToRead != null);

            FutureProgress.updateState(2);

            logger.info("Opening sample " + sampleToRead.id + " fileSize=" + sampleFile(sampleToRead.id).length());
            twr.usedSample = sampleToRead;
            try (TimeCtx mc = DSSMetrics.timeCtx("dku.shaker.scriptrunner.sample.read");
                 AutocloseableFutureProgressState reading = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.READING_SAMPLE", "Reading sample"))) {
                twr.table = readSample(sampleToRead.id);
                twr.initialRows = twr.table.nrows();
                twr.initialCols = twr.table.ncols();
                logger.info("Reading sample done, read " + twr.table.nrows() + " rows: " + twr.table.getStats());
            }
        } finally {
            lock.close();
        }
        return twr;
    }

    /**
     * This helper and the ones below dispatch to the dataset or endpoint variant; only the dataset
     * variants take the caching use case.
     */
    private File sampleFile(String sampleId) {
        if(inputDS != null){
            return SampleBuilder.sampleFile(user, inputDS, sampleId, cachingUseCase);
        }
        return SampleBuilder.sampleFile(user, inputSE, sampleId);
    }

    private SampleMeta getSampleMeta(String sampleId) {
        if(inputDS != null){
            return SampleBuilder.getSampleMeta(user, inputDS, sampleId, cachingUseCase);
        }
        return SampleBuilder.getSampleMeta(user, inputSE, sampleId);
    }

    private String computeSampleId(ShakerExplorationSampleSettings sampleSettings) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if(inputDS != null){
            return ShakerSamplingUtils.computeSampleId(user, inputDS, sampleSettings);
        }
        return ShakerSamplingUtils.computeSampleId(user, inputSE, sampleSettings);
    }

    /**
     * May return null; the only caller checks for it before looking the id up.
     */
    @Nullable
    private String deriveLegacySampleId(String sampleId, ShakerExplorationSampleSettings sampleSettings) {
        if(inputDS != null){
            return ShakerSamplingUtils.deriveLegacySampleId(sampleId, inputDS, sampleSettings);
        }
        return ShakerSamplingUtils.deriveLegacySampleId(sampleId, inputSE);
    }

    private void clearSamples() throws IOException {
        if(inputDS != null){
            SampleBuilder.clearSamplesForUser(user, inputDS, cachingUseCase);
        }
        else{
            SampleBuilder.clearSamplesForUser(user, inputSE);
        }
    }

    /**
     * For datasets, the last argument is true only when the requested sample id equals "-1".
     */
    private void buildSample(ShakerExplorationSampleSettings resolved, String usedSampleId) throws Exception {
        if(inputDS != null){
            sampleBuilder.buildSample(inputDS, usedSampleId,
                    resolved.selection,
                    warningsContext, user, cachingUseCase,
                    requestedSampleId != null && requestedSampleId.equals("-1"));
        }
        else{
            sampleBuilder.buildSample(inputSE, usedSampleId,
                    resolved.selection,
                    warningsContext, user);
        }
    }

    private MemTable readSample(String sampleId) throws IOException {
        if(inputDS != null){
            return SampleBuilder.readSample(user, inputDS, sampleId, cachingUseCase);
        }
        return SampleBuilder.readSample(user, inputSE, sampleId);
    }

    /**
     * Records a failure in se, with stack and log-tail details governed by the application
     * configuration, and wraps it in StepRunException; AfterPreviewException passes through so
     * preview is not treated as an error.
     */
    private void initAndRunProcessorStep(ProcessorScriptStep step, MemTableChange curChange, StepExceptionState se, long maxMemoryUsed) throws Exception {
        try {
            initAndRunProcessorStep_(step, curChange, maxMemoryUsed);
        } catch (AfterPreviewException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("Failed to init/run step " + JSON.log(step), e);
            se.error = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
            throw new StepRunException(e);
        }
    }

    /**
     * Runs one processor step against the shared table and appends exactly one change entry to
     * curChange, even when the step is disabled.
     */
    private void initAndRunProcessorStep_(ProcessorScriptStep step, MemTableChange curChange, long maxMemoryUsed) throws Exception {
        // Created first so that a disabled step still contributes an (empty) change and the
        // entries stay aligned with the steps.
        MemTableChange processorChange = twr.table.createMemTableChange();
        // A disabled step still records progress and an empty change at its own depth, so it shows
        // up in the report with no effect.
        if (step.disabled) {
            progress.beginningOfStep(step.name, twr.table.nrows());

            logger.info("NOT executing script step " + step + ": disabled");
            progress.endOfStep(twr.table.nrowsNotDeleted());
            twr.table.increaseImpactDepth();
            twr.table.getAndResetChanges(processorChange);
            twr.table.decDepth();
            curChange.groupStepsChanges.add(processorChange);
            return;
        }

        // The first preview step compacts the table and then turns on change tracking, which the
        // created and deleted row counts and the impacted-only mode read below.
        if (step.preview && !twr.table.changeTracking) {
            twr.table.compact();
            twr.table.trackChanges();
        }

        logger.info("Executing script step: " + step.type);

        ShakerUtils.warnDeprecatedPythonVersion(warningsContext, projectKey, step);

        // Used in memory-limit exceptions; falls back to the step type when the step has no name.
        String processorNameForException = StringUtils.isBlank(step.name) ? step.type : step.name;

        progress.beginningOfStep(step.name, twr.table.nrows());

        // Raising the depth before the processor runs lets the change read at the end cover only
        // this step.
        twr.table.increaseImpactDepth();
        final ProcessorMeta<?, ?> meta = BaseProcessorsFactory.getMeta(step);
        Processor baseProcessor = BaseProcessorsFactory.build(step, BaseProcessorsFactory.PipelineContext.sharedPipelineContext());
        // Optional capabilities are prepared in this order, before any init or row processing:
        // required resource files, then resolved parameters, then a spawned subprocess.
        if (baseProcessor instanceof ProcessorWithResourceFiles) {
           ProcessorWithResourceFiles withResourceFiles = (ProcessorWithResourceFiles) baseProcessor;
           withResourceFiles.setRequiredFiles(withResourceFiles.gatherRequirements());
        }
        if (baseProcessor instanceof ProcessorWithResolvedParams) {
           ProcessorWithResolvedParams withResolvedParams = (ProcessorWithResolvedParams) baseProcessor;
           withResolvedParams.resolve(user, projectKey);
        }
        if (baseProcessor instanceof ProcessorWithSubProcess) {
           ProcessorWithSubProcess withSubProcess = (ProcessorWithSubProcess) baseProcessor;
           withSubProcess.spawn(user, projectKey, true, null);
        }
        // A whole-table processor works on the table in one call, with no per-row memory check
        // here.
        if (baseProcessor instanceof MemTableProcessor) {
            try (AutocloseableFutureProgressState processingState = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.PROCESSING_ROWS", "Processing rows"), twr.table.rows.size(), StateUnit.RECORDS)) {
                ((MemTableProcessor) baseProcessor).process(twr.table);
            }
        } else if (baseProcessor instanceof SingleRowProcessor) {
            // Row-at-a-time processor that edits rows in place; the table is its column factory,
            // so the columns it creates are added to this table.
            SingleRowProcessor srp = (SingleRowProcessor) baseProcessor;
            srp.setColumnFactory(twr.table);
            try {
                srp.init();
            } catch (Exception e) {
                logger.error("Failed to init " + JSON.log(step), e);
                throw e;
            }
            // Additional inputs are loaded after init and before the first row.
            initAdditionalInputs(srp);

            try (AutocloseableFutureProgressState processingState = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.PROCESSING_ROWS", "Processing rows"), twr.table.rows.size(), StateUnit.RECORDS)) {
                int rec = 0;
                long memoryUsed = 0;
                int rowsProcessed = 0;
                // Every 1000th visited row (rec 0, 1000, 2000, ...) updates progress and checks
                // for interruption; rec also counts deleted rows, which are skipped.
                for (MemRow row : twr.table.rows) {
                    if (rec++ % 1000 == 0) {
                        FutureProgress.updateState(rec);
                        FutureProgressState.checkInterrupt();
                    }
                    if (row.isDeleted()) {
                        continue;
                    }
                    srp.processRow(row);
                    // Memory is summed over processed rows only. Example: a limit of 100 with rows
                    // of 40 each throws after the third row, with rowsProcessed 3 and memoryUsed
                    // 120.
                    memoryUsed += row.getMemoryUsed();
                    rowsProcessed++;
                    if (maxMemoryUsed > 0 && memoryUsed > maxMemoryUsed) {
                        throw new MemTableSizeLimitReachedException(rowsProcessed, memoryUsed, processorNameForException);
                    }
                }
                srp.postProcess();
            } catch (Exception e) {
                logger.error("Failed to processor rows " + JSON.log(step), e);
                srp.cancel();
                throw e;
            }
        } else if (baseProcessor instanceof SingleInputSingleOutputRowProcessor) {
            // Single-input single-output processor: rows are written to a separate in-memory
            // output, which then replaces the table's rows.
            SingleInputSingleOutputRowProcessor siso = (SingleInputSingleOutputRowProcessor) baseProcessor;
            MemoryAggregationOutput out = new MemoryAggregationOutput(processorNameForException);
            siso.setProcessorOutput(out);
            out.setMaxMemoryUsed(maxMemoryUsed);

            siso.setFactories(twr.table, twr.table);

            try {
                siso.init();
            } catch (Exception e) {
                logger.error("Failed to init " + JSON.log(step), e);
                throw e;
            }
            initAdditionalInputs(siso);
            try {
                try (AutocloseableFutureProgressState processingState = FutureProgress.pushAutoCloseableState(translationService.translate("MEM_SCRIPT_RUNNER.LABEL.PROCESSING_ROWS", "Processing rows"), twr.table.rows.size(), StateUnit.RECORDS)) {
                    int rec = 0;
                    long memoryUsed = 0;
                    // Example: 5000 initial rows give max(30000, 15000) = 30000; 20000 initial
                    // rows give 60000. Once the output exceeds this, the remaining input rows are
                    // not fed, but postProcess still runs.
                    final int maxSize = Math.max(30000, twr.initialRows * 3); // cap on the number of output rows kept
                    for (MemRow r : twr.table.rows) {
                        if (rec++ % 1000 == 0) {
                            FutureProgress.updateState(rec);
                            FutureProgressState.checkInterrupt();
                        }
                        if (r.isDeleted()) {
                            continue;
                        }
                        // Only the rows appended by this input row are added to the memory total,
                        // so each output row is counted once.
                        int prevNbRows = out.rows.size();
                        siso.processRow(r);
                        for (int k = prevNbRows; k < out.rows.size(); ++k) {
                            memoryUsed += ((MemRow) out.rows.get(k)).getMemoryUsed();
                        }
                        if (maxMemoryUsed > 0 && memoryUsed > maxMemoryUsed) {
                            // Reports rec, the number of input rows visited including deleted
                            // ones, not the output row count.
                            throw new MemTableSizeLimitReachedException(rec, memoryUsed, processorNameForException);
                        }
                        if (out.rows.size() > maxSize)
                            break;
                    }
                    siso.postProcess();
                }
            } catch (Exception e) {
                logger.error("Failed to process rows " + JSON.log(step), e);
                siso.cancel();
                throw e;
            }
            // The table's rows are replaced by the output; each is cast to MemRow, relying on the
            // table having been set as the row factory above.
            twr.table.rows.clear();
            for (Row r : out.rows) {
                twr.table.rows.add((MemRow) r);
            }
        } else {
            // An Error is not caught by the catch (Exception) in initAndRunProcessorStep, so this
            // case is neither recorded in se nor wrapped in StepRunException.
            throw new Error("Don't know how to run processor for step type " + step.type + ": " + baseProcessor.getClass());
        }

        progress.endOfStep(twr.table.nrowsNotDeleted());
        // The last entry of previousSteps is the one endOfStep just added for this step.
        logger.info("Step done, time=" + progress.previousSteps.get(progress.previousSteps.size() - 1).timeMS + " rows=" + twr.table.nrows());

        // In impacted-only preview, the change is read without being reset, the table is cut down
        // to the rows the step touched, and the impacts are cleared; otherwise the change is read
        // and reset.
        if (step.preview && script.previewMode == SerializedShakerScript.PreviewMode.IMPACTED_ONLY) {
            twr.table.getChangeNoModify(processorChange);
            twr.table.keepOnlyImpactedRows();
            logger.info("After keep only impacted rows, have" + twr.table.rows.size());
            twr.table.resetImpacts();
        } else {
            twr.table.getAndResetChanges(processorChange);
        }
        twr.table.decDepth();
        // Messages are gathered after the depth has been restored, into this step's own change.
        twr.table.addAndResetMessages(processorChange);

        // Warns only when the processor is sensitive to deleted columns and the table has any.
        if (baseProcessor instanceof ColumnDeletionSensitiveProcessor && twr.table.hasAnyPreviouslyDeletedColumns()) {
            InfoMessage warning = ((ColumnDeletionSensitiveProcessor) baseProcessor).getDeletedColumnsWarningMessage();
            if (warning != null) {
                processorChange.messages.add(warning);
            }
        }
        // Appends the shared accessor's column-factory message for steps that have additional
        // inputs.
        addAdditionalInputsMessages(baseProcessor, processorChange);

        // The processor has already run at this point; a step disabled by the administrator only
        // gains a warning message.
        if (ProcessorLibraryDesc.disabledByAdmin(appParams, meta)) {
            processorChange.messages.add(InfoMessage.warning(StepCodes.WARN_SCRIPTSTEP_DISABLED_BY_ADMIN, meta.getName()));
        }

        // The report is attached below after this add; since the same object is stored, it still
        // shows up in the entry.
        curChange.groupStepsChanges.add(processorChange);

        if (baseProcessor instanceof ProcessorWithRecordedReport) {
            processorChange.recordedReport = ((ProcessorWithRecordedReport) baseProcessor).getRecordedReport();
        }

        // The preview counts come from this step's change alone, then the exception stops the
        // script after this step.
        if (step.preview) {
            twr.previewRowsAdded = processorChange.createdRows;
            twr.previewRowsDeleted = processorChange.deletedRows;
            throw new AfterPreviewException();
        }
    }

    /**
     * Runs a group like one step: every sub-step writes its change into groupChange and its error
     * into a child of se, and the group appends one entry to curChange. A sub-step marked preview
     * ends the group there, since its exception propagates out of the loop below.
     */
    private void initAndRunGroupStep(GroupScriptStep group, MemTableChange curChange, StepExceptionState se, long maxMemoryUsed) throws Exception {
        MemTableChange groupChange = twr.table.createMemTableChange();
        // A disabled group adds an empty change and never runs or records its sub-steps.
        if (group.disabled) {
            logger.info("NOT executing group script step " + group + ": disabled");
            twr.table.increaseImpactDepth();
            twr.table.getAndResetChanges(groupChange);
            twr.table.decDepth();
            curChange.groupStepsChanges.add(groupChange);
            return;
        }

        // Same rule as for a single preview step: compact, then enable tracking before anything
        // runs.
        if (group.preview && !twr.table.changeTracking) {
            twr.table.compact();
            twr.table.trackChanges();
        }

        logger.info("Executing script group with  " + group.steps.size() + " steps");

        twr.table.increaseImpactDepth();
        for (ProcessorScriptStep pss : group.steps) {
            StepExceptionState subException = new StepExceptionState();
            se.children.add(subException);
            initAndRunProcessorStep(pss, groupChange, subException, maxMemoryUsed);
        }
        // Impacted-only preview applies to the group's combined effect, not to each sub-step.
        if (group.preview && script.previewMode == SerializedShakerScript.PreviewMode.IMPACTED_ONLY) {
            twr.table.getChangeNoModify(groupChange);
            twr.table.keepOnlyImpactedRows();
            twr.table.resetImpacts();
        } else {
            twr.table.getAndResetChanges(groupChange);
        }
        twr.table.decDepth();

        // Lifts each sub-step's messages into the group change so they are visible at group level.
        for (MemTableChange stepChange : groupChange.groupStepsChanges) {
            groupChange.messages.addAll(stepChange.messages);
        }

        curChange.groupStepsChanges.add(groupChange);

        // Preview counts cover the whole group.
        if (group.preview) {
            twr.previewRowsAdded = groupChange.createdRows;
            twr.previewRowsDeleted = groupChange.deletedRows;
            throw new AfterPreviewException();
        }
    }


    /**
     * Steps whose metaType is neither GROUP nor PROCESSOR match no case and are skipped silently;
     * processor steps are timed under a metric name that includes the step type.
     */
    private void initAndRunGenericStep(int stepIdx, ScriptStep step, MemTableChange curChange, StepExceptionState se, long maxMemoryUsed) throws Exception {
        logger.info("Executing script step " + stepIdx + ": " + step.metaType);
        switch (step.metaType) {
            case GROUP:
                assert (step instanceof GroupScriptStep);
                initAndRunGroupStep((GroupScriptStep) step, curChange, se, maxMemoryUsed);
                break;
            case PROCESSOR:
                assert (step instanceof ProcessorScriptStep);
                try (TimeCtx pc = DSSMetrics.timeCtx("dku.shaker.scriptrunner.step." + (((ProcessorScriptStep) step).type) + ".process")) {
                    initAndRunProcessorStep((ProcessorScriptStep) step, curChange, se, maxMemoryUsed);
                }
                break;
        }
    }


    /**
     * Builds the loader and prepares the load inside a read transaction, then runs the returned
     * callable after the transaction has closed, and only then hands the loaded inputs to the
     * processor. The unchecked cast assumes the loader type the caller expects.
     */
    private void initAdditionalInputs(Processor processor) throws Exception {
        if (processor instanceof ProcessorWithSingleCopyAdditionalInputs) {
            final TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader> withAdditionalInputs = (ProcessorWithSingleCopyAdditionalInputs<SingleCopyAdditionalInputsLoader>) processor;
            SingleCopyAdditionalInputsLoader loader;
            Callable<Void> untransactioned;
            try (Transaction t = transactionService.beginRead()) {
                loader = withAdditionalInputs.buildLoader();
                untransactioned = loader.loadAdditionalInputs(asr);
            }
            untransactioned.call();
            withAdditionalInputs.setAdditionalInputs(loader);
        }
    }

    /**
     * Creates the message list if it is missing, so the add below cannot hit null.
     */
    private void addAdditionalInputsMessages(Processor processor, MemTableChange processorChange) throws Exception {
        if (processor instanceof ProcessorWithSingleCopyAdditionalInputs<?>) {
            if (processorChange.messages == null) {
                processorChange.messages = new ArrayList<InfoMessage>();
            }
            InfoMessage unknownColumnInfoMessage = asr.getColumnFactoryMessages();
            if (unknownColumnInfoMessage != null) {
               processorChange.messages.add(asr.getColumnFactoryMessages());
            }
        }
    }

    /**
     * One static logger, shared by every runner instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.shaker.runner");
}
