/*
 * Builds, stores, finds, reads and deletes cached table samples on disk for datasets, streaming
 * endpoints, model predictions, model evaluations, agent conversations and model comparisons.
 * Dataset and stream samples are built inside future threads submitted to FutureService. The
 * caller waits for the final response and merges the warnings that come back. For datasets,
 * computeSample pushes the selected rows into a MemTable while a side thread may count the total
 * records, then derives SampleMetadata from both. Every file sits in a cache directory keyed by
 * resource (and, for datasets and streams, optionally by user) and is named "sample-" plus id plus
 * a suffix, which is how sampleId finds the newest id again. Model-related samples are read from
 * tab-separated files, reshaped or rounded, and then written with SampleWriter.
 */
package com.daltetra.dip.shaker;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.PipelineInterruptedException;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datalayer.memimpl.MemTableHStack;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datalayer.utils.LimitProcessorOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetRecordCount;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.SingleThreadPusherToMemTable;
import com.daltetra.dip.datasets.sample.SampleDatasetMeta;
import com.daltetra.dip.datasets.sample.SampleDatasetParams;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.input.utils.ExternalInputStreamInput;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.mec.AbstractGenAIModelEvaluation;
import com.daltetra.dip.mec.AgentEvaluationMetrics;
import com.daltetra.dip.mec.AgentModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.LLMModelEvaluation;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat;
import com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.sampleio.SampleReader;
import com.daltetra.dip.shaker.sampleio.SampleWriter;
import com.daltetra.dip.shaker.server.SampleMetadata;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleConsumer;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusher;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimplePusherFactory;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.FileSystemUserIdSanitizer;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.SerializedWarnings;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.math.NumberUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.errors.InterruptException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Only the two buildSample methods use the injected FutureService; every other member is static
 * and can be called without the Spring bean.
 */
@Service
public class SampleBuilder {
    /**
     * Receives the future runner that buildSample hands its BuildSampleFutureThread or
     * BuildStreamingSampleFutureThread to.
     */
    @Autowired
    private FutureService futureService;

    /**
     * Read once when the class is initialized, so later changes to the parameter are not seen by
     * this class. When true, dataset and streaming endpoint sample folders get an extra sub-folder
     * per sanitized user. Predicted, evaluation, agent and comparison folders are shared either
     * way.
     */
    private static final boolean perUserSamples = DKUApp.getParams().getBoolParam("dku.security.perUserCaches.tableSamples.enabled", false);

    /**
     * Line cap passed to both CSV extractors in buildPredictedDataSample_, so the prediction file
     * and the split file are cut at the same row count before being stacked side by side.
     */
    public static final int PREDICTED_SAMPLE_MAX_LINES = 50000;
    /**
     * Line cap applied by extractModelEvaluationSample, so every evaluation, agent and comparison
     * sample starts from at most this many rows per evaluation.
     */
    public static final int MODEL_EVALUATION_SAMPLE_MAX_LINES = 50000;

    /**
     * Data, metadata and warning files all start with this prefix. sampleId relies on that when it
     * asks for the newest prefixed file, and SAMPLE_ID_PATTERN strips it to get the id back.
     */
    private static final String SAMPLE_FILE_PREFIX = "sample-";

    /**
     * Background counter of a dataset's total records. The result is published through a volatile
     * field, so completeCountDatasetRecords on the calling thread sees the latest write. The field
     * stays null when the count is interrupted or fails for any reason.
     */
    public static class CountDatasetRecordsThread extends Thread {
        private final AuthCtx owner;
        private final Dataset inputDataset;

        /**
         * Written once by run and read by completeCountDatasetRecords after a bounded join. Null
         * means the count is unknown: still running, interrupted or failed.
         */
        public volatile DatasetRecordCount recordCount;

        public CountDatasetRecordsThread(AuthCtx owner, Dataset inputDataset, String threadName) {
            super(threadName);
            this.owner = owner;
            this.inputDataset = inputDataset;
        }

        @Override
        public void run() {
            // The new thread does not inherit a resource-usage context, so one is set here for the
            // sample build of this dataset, unless one is already present.
            CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(
                    ComputeResourceUsageContext.forDatasetSampleBuild(owner, inputDataset.getProjectKey(), inputDataset.getName()));

            logger.debug("Start retrieving dataset total row count");
            // try-with-resources closes the handler on both success and failure. Only the fast
            // record count is asked for, so the result may be approximate, as the isApproximate
            // flag later records.
            try(DatasetHandler handler = DatasetHandlerFactory.build(owner, inputDataset)){
                recordCount = handler.getRecordsFast();
                logger.info("Dataset total row count retrieved: " + recordCount);
            } catch (InterruptedException e) {
                // Interrupted before having completed: the record count stays null
                logger.info("Unable to retrieve dataset total row count (interrupted before completion)");
            } catch (Exception e) {
                // Any other failure is logged, not rethrown, because the sample is still valid
                // without a total count.
                logger.info("Unable to retrieve dataset total row count", e);
            }
        }
    }

    /**
     * Start a thread that tries to get the total number of records in background, so that the sample
     * does not have to wait for the count to be computed.
     * Later, just before the sample metadata is completed, the thread is given a bit more time
     * to finish. It is fine if it fails to get the record count.
     * Only done for the EXPLORE caching use case.
     * @param inputDataset The Dataset to handle
     * @return A running thread which will count the dataset records, or null if the caching use case is not EXPLORE.
     */
    public static CountDatasetRecordsThread startCountDatasetRecords(AuthCtx owner, Dataset inputDataset, CachingUseCase cachingUseCase) {
        // For every use case other than EXPLORE no thread is started. The null result makes
        // completeCountDatasetRecords return at once.
        if (cachingUseCase != CachingUseCase.EXPLORE)
            return null;

        // The thread is named after the caller with a "-ctr" suffix, so logs of both can be
        // matched, for example "worker-3" gives "worker-3-ctr".
        CountDatasetRecordsThread thread = new CountDatasetRecordsThread(owner, inputDataset, Thread.currentThread().getName() + "-ctr");
        thread.start();
        return thread;
    }

    /**
     * @return a name to uniquely identify a lock when generating this sample
     */
    public static String getComputeSampleLockName(String datasetID) {
        // The name depends only on the given id, so every caller passing the same id contends for
        // the same named lock.
        return "shaker.mem.computesample.dataset." + datasetID;
    }

    /**
     * Waits interruptibly for the dataset's named lock, so it does not delete folders while
     * another holder of that lock is working. It then removes the sample folders of every caching
     * use case for all users. Interruption while waiting surfaces as InterruptedException and
     * nothing is deleted.
     */
    public static void clearSamplesWithLock(Dataset dataset) throws IOException, InterruptedException {
        String lockName = getComputeSampleLockName(dataset.getFullName());
        logger.info("Waiting for sample computing");
        // The lock is released when the block exits, including when a deletion throws IOException.
        try (AutoCloseableLock lock = NamedLock.acquireInterruptibly(lockName)) {
            logger.info("Removing samples for " + dataset.getFullName());
            // We need better design to clear sample per dataset/recipe/... and that won't need to scan all use cases
            for (CachingUseCase useCase: CachingUseCase.values()){
                clearSamplesForAllUsers(dataset, useCase);
            }
        }
    }

    /**
     * Returns null when the file is missing, is not a regular file, or cannot be parsed. Parse
     * errors are only logged, so a corrupt metadata file yields a SampleMeta whose metadata is
     * null rather than a failure.
     */
    public static SampleMetadata getSampleMetadata(File sampleMetadataFile) {
        if (sampleMetadataFile.isFile()) {
            try {
                return JSON.parseFile(sampleMetadataFile, SampleMetadata.class);
            } catch (Exception e) {
                logger.info("Could not parse sample metadata file:" + ExceptionUtils.getMessageWithCauses(e));
                return null;
            }
        }
        return null;
    }

    /**
     * Same contract as getSampleMetadata: a missing or unreadable warnings file yields null. A
     * null result is also what a sample with no warnings gives, because dumpWarnings writes the
     * file only when there is at least one warning.
     */
    public static SerializedWarnings getSampleWarning(File sampleWarningFile) {
        if (sampleWarningFile.isFile()) {
            try {
                return JSON.parseFile(sampleWarningFile, SerializedWarnings.class);
            } catch (Exception e) {
                logger.info("Could not parse sample warnings file:" + ExceptionUtils.getMessageWithCauses(e));
                return null;
            }
        }
        return null;
    }

    /**
     * Decides whether the table is the whole dataset and what the dataset count is, using -1 for
     * unknown. Example with HEAD_SEQUENTIAL and maxRecords 1000: a 500-row dataset gives
     * whole=true, count=500, and a 5000-row dataset gives whole=false, count=-1. With another
     * method, no pushdown and 5000 rows processed into a 1000-row table: whole=false, count=5000.
     */
    public static SampleMetadata buildSampleMetadata(boolean hasPartitions, int partitionCount, boolean hasFilter, long processedRowCount, boolean memoryLimitReached, long memoryLimitInMB,
            int tableRowCount, boolean maxRecordLimitOverReached, SamplingParam selection, boolean wasSamplingPushedDownToDB) {

        SampleMetadata sampleMetadata = new SampleMetadata();
        sampleMetadata.samplingMethod = selection.samplingMethod;
        sampleMetadata.maxRecords = selection.maxRecords;
        sampleMetadata.targetRatio = selection.targetRatio;
        sampleMetadata.hasFilter = hasFilter;
        sampleMetadata.partitionCount = partitionCount;
        sampleMetadata.memoryLimitInMB = memoryLimitInMB;
        sampleMetadata.sampleRecordCount = tableRowCount;

        // With a partition selection, a filter, or a truncation at the memory limit, the table
        // cannot tell the dataset size. The count is marked unknown, and
        // completeCountDatasetRecords may fill it in later.
        if (hasPartitions || hasFilter || memoryLimitReached) {
            /* it's either a partial selection or something went wrong,
             * we either lost something due to truncation or failure
             * is it more useful to know how truncated the sample is,
             * or what a coincidence the sample size is the data size ?
             */
            sampleMetadata.sampleIsWholeDataset = false;
            // -1 is the sentinel that completeCountDatasetRecords checks before trying the
            // background count.
            sampleMetadata.datasetRecordCount = -1;
            sampleMetadata.memoryLimitReached = memoryLimitReached;
        } else {
            /* this is at least intended to be the whole dataset, unless user used a limit */
            if (selection.maxRecords > 0 && selection.samplingMethod != SamplingMethod.FULL) {
                // A limit applies only when maxRecords is positive and the method is not FULL.
                // Otherwise the else branch below treats the table as the whole dataset.
                if (selection.samplingMethod == SamplingMethod.HEAD_SEQUENTIAL) {
                    // HEAD_SEQUENTIAL relies on computeSample having asked for one extra row. If
                    // that row did not arrive, the dataset fits in the table and its row count is
                    // the exact dataset size.
                    sampleMetadata.sampleIsWholeDataset = !maxRecordLimitOverReached;
                    sampleMetadata.datasetRecordCount = !maxRecordLimitOverReached ? tableRowCount : -1;
                } else {
                    // The other methods scan the input, and processedRowCount counts every row
                    // they saw. With a database pushdown that scan happens remotely, so no count
                    // is available here.
                    if (wasSamplingPushedDownToDB) {
                        // When sampling was pushed down to the DB, the total count is not known here
                        sampleMetadata.sampleIsWholeDataset = false;
                        sampleMetadata.datasetRecordCount = -1;
                    } else {
                        // Whole only when sampling kept every processed row, for example 800
                        // processed and 800 kept. The processed count is recorded as the dataset
                        // size in either case.
                        sampleMetadata.sampleIsWholeDataset = processedRowCount == tableRowCount;
                        sampleMetadata.datasetRecordCount = processedRowCount;
                    }
                }
            } else {
                // No limit and no partial selection, so the extracted table is taken as the whole
                // dataset and its row count as the dataset count.
                sampleMetadata.sampleIsWholeDataset = true;
                sampleMetadata.datasetRecordCount = tableRowCount;
            }
        }

        return sampleMetadata;
    }

    /**
     * Completes this sample metadata with dataset record count.
     * The thread may already be finished and counted the records,
     * or will wait one more second to finish its job, or will
     * just never finish. It doesn't matter because we will see
     * the result later or not, and we won't have to block more
     * than a second at most.
     */
    public static void completeCountDatasetRecords(CountDatasetRecordsThread countTotalRecordsThread, SampleMetadata sampleMetadata) throws InterruptedException {
        // Null when the use case is not EXPLORE or when computeSample already knew a static count
        // and started no thread.
        if (countTotalRecordsThread == null)
            return;

        // the record count wasn't available when calling buildSampleMetadata, give it a chance now
        if (sampleMetadata.datasetRecordCount == -1) {
            // Give the thread a bit time to complete in case it's not finished yet
            if (countTotalRecordsThread.isAlive()) {
                logger.info("countTotalRecordsThread not finished yet, give it one more second to complete.");
                // join(1000) waits at most one second and may return while the thread is still
                // running, which bounds how long the sample build blocks.
                countTotalRecordsThread.join(1000);
            }
            // Read after the wait. A non-null value is a finished count even if the join timed out
            // just before the thread ended.
            DatasetRecordCount recordCount = countTotalRecordsThread.recordCount;
            if (recordCount != null) {
                // Record counts can be approximate. Only an exact count equal to the sample size
                // can prove the sample is the whole dataset, for example an exact 800 against 800
                // sample rows. An approximate 800 fills the count but leaves the flag as it was.
                sampleMetadata.datasetRecordCount = recordCount.count;
                sampleMetadata.recordCountIsApproximate = recordCount.isApproximate;
                if (!sampleMetadata.recordCountIsApproximate && sampleMetadata.datasetRecordCount == sampleMetadata.sampleRecordCount) {
                    sampleMetadata.sampleIsWholeDataset = true;
                }
            }
        }

        // A still-running counter is interrupted. Its run method catches InterruptedException, and
        // any value it sets later is not read here.
        if (countTotalRecordsThread.isAlive())
            countTotalRecordsThread.interrupt();
    }

    /**
     * Subclass of IOException, so it passes through every method here declared to throw
     * IOException without extra throws clauses.
     */
    public static class SampleBuildException extends IOException {
        private static final long serialVersionUID = 1L;

        public SampleBuildException(String message) {
            super(message);
        }

        public SampleBuildException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Regular sample metadata, for a resource that is a dataset or a stream.
     */
    public static class SampleMeta {
        public String id;
        /**
         * Epoch milliseconds: the data file's modification time when read back from disk, and the
         * current time when computeSample builds it.
         */
        public long computeTime;
        public SampleMetadata metadata;
        public SerializedWarnings warnings;

        public SampleMeta() {
        }

        public SampleMeta(String id, long computeTime, SampleMetadata metadata, SerializedWarnings warnings) {
            this.id = id;
            this.computeTime = computeTime;
            this.metadata = metadata;
            this.warnings = warnings;
        }
    }

    /**
     * In-memory result of computeSample. BuildSampleFutureThread writes its table and metadata to
     * disk.
     */
    public static class Sample {
        public SampleMeta meta;
        public MemTable data;

        public Sample(SampleMeta metadata, MemTable data) {
            this.meta = metadata;
            this.data = data;
        }
    }

    /**
     * Root of all dataset sample folders. clearSamplesForProject scans its direct children.
     */
    private static File datasetsSamplesDir() {
        return ApplicationConfigurator.getFile("caches", "shaker-samples");
    }

    /**
     * Folder name is the dataset full name followed by the use case suffix. clearSamplesForProject
     * finds these folders by the prefix project key plus a dot.
     */
    private static File datasetSamplesDirForAllUsers(String datasetName, CachingUseCase cachingUseCase) {
        String directoryName = datasetName + cachingUseCase.getSuffix();
        return ApplicationConfigurator.getFile("caches", "shaker-samples", directoryName);
    }

    /**
     * When per-user samples are on, each user gets a sanitized sub-folder under the shared base.
     * Deleting the base, as clearSamplesForAllUsers does, therefore removes every user's samples
     * at once.
     */
    private static File datasetSamplesDirForUser(AuthCtx user, String datasetName, CachingUseCase cachingUseCase) {
        File base = datasetSamplesDirForAllUsers(datasetName, cachingUseCase);
        return perUserSamples
            ? ApplicationConfigurator.getFile(base, FileSystemUserIdSanitizer.sanitize(user))
            : base;
    }

    /**
     * Shared base folder for one streaming endpoint's samples. Callers pass the endpoint's full
     * id.
     */
    private static File streamingEndpointSamplesDirForAllUsers(String name /* name or full id */ ) {
        return ApplicationConfigurator.getFile("caches", "streaming-endpoint-samples", name);
    }

    /**
     * Mirrors datasetSamplesDirForUser for streaming endpoints: a per-user sub-folder only when
     * perUserSamples is true.
     */
    private static File streamingEndpointSamplesDirForUser(AuthCtx authCtx, String name /* name or full id */) {
        File base = streamingEndpointSamplesDirForAllUsers(name);
        return perUserSamples
                ? ApplicationConfigurator.getFile(base, FileSystemUserIdSanitizer.sanitize(authCtx))
                : base;
    }

    /**
     * Keyed by the model id's string form. Not split per user.
     */
    private static File predictedDataSamplesDir(String id) {
        return ApplicationConfigurator.getFile("caches", "analysis-predicted-data-samples", id);
    }

    /**
     * Keyed by the evaluation id's string form. Shared by readModelEvaluationSample,
     * getModelEvaluationSampleMeta and buildModelEvaluationSample.
     */
    private static File modelEvaluationSamplesDir(String id) {
        return ApplicationConfigurator.getFile("caches", "model-evaluation-samples", id);
    }

    /**
     * Agent conversation samples are kept apart from evaluation samples even though both are keyed
     * by a FullModelEvaluationId.
     */
    private static File agentConversationSamplesDir(String id) {
        return ApplicationConfigurator.getFile("caches", "agent-conversation-samples", id);
    }

    /**
     * Two levels, project then comparison id, so one project's comparisons can be listed or
     * removed together.
     */
    private static File modelComparisonSamplesDir(String projectKey, String modelComparisonId) {
        return ApplicationConfigurator.getFile("caches", "model-comparison-samples", projectKey, modelComparisonId);
    }

    /**
     * Root used when listModelComparisonSamples is asked for all projects.
     */
    private static File rootModelComparisonSamplesDir() {
        return ApplicationConfigurator.getFile("caches", "model-comparison-samples");
    }

    /**
     * Per-project folder used by listModelComparisonSamples for a single project.
     */
    private static File modelComparisonSamplesDir(String projectKey) {
        return ApplicationConfigurator.getFile("caches", "model-comparison-samples", projectKey);
    }

    /**
     * The data file alone decides whether the sample exists. Its modification time becomes
     * computeTime, while metadata and warnings are optional and may come back null.
     */
    public static SampleMeta getSampleMeta(AuthCtx authCtx, Dataset dataset, String id, CachingUseCase cachingUseCase) {
        File f = sampleFile(authCtx, dataset, id, cachingUseCase);
        if (!f.exists()) {
            return null;
        }

        SampleMeta s = new SampleMeta();
        s.id = id;
        s.computeTime = f.lastModified();
        s.metadata = getSampleMetadata(metadataFile(authCtx, dataset, id, cachingUseCase));
        s.warnings = getSampleWarning(warningFile(authCtx, dataset, id, cachingUseCase));

        return s;
    }

    /**
     * Stream samples have no metadata file, so only warnings are loaded. A parse failure is logged
     * and leaves warnings null instead of failing the lookup.
     */
    public static SampleMeta getSampleMeta(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, String id) {
        File f = sampleFile(authCtx, streamingEndpoint, id);
        if (!f.exists()) {
            return null;
        }

        SampleMeta s = new SampleMeta();
        s.id = id;
        s.computeTime = f.lastModified();
        File warningsFile = warningFile(authCtx, streamingEndpoint, id);
        if (warningsFile.isFile()) {
            try {
                s.warnings = JSON.parseFile(warningsFile, SerializedWarnings.class);
            } catch (Exception e) {
                logger.info("Could not parse sample warnings file:" + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return s;
    }

    public static void dumpWarnings(AuthCtx authCtx, Dataset dataset, String id, SerializedWarnings sw, CachingUseCase cachingUseCase) throws IOException {
        // Nothing is written when there are no warnings, so a missing warnings file means zero
        // warnings to the readers above.
        if (sw.totalCount > 0) {
            JSON.prettyToFile(sw, warningFile(authCtx, dataset, id, cachingUseCase));
        }
    }

    public static void dumpWarnings(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, String id, SerializedWarnings sw) throws IOException {
        // Same rule as the dataset variant: the file exists only when at least one warning was
        // collected.
        if (sw.totalCount > 0) {
            JSON.prettyToFile(sw, warningFile(authCtx, streamingEndpoint, id));
        }
    }

    /**
     * Used for model-related samples, which have neither metadata nor warning files, so those two
     * fields stay null.
     */
    public static SampleMeta getSampleMetaFromSampleFile(File sampleFile, String sampleId) {
        if (!sampleFile.exists())
            return null;

        SampleMeta s = new SampleMeta();
        s.id = sampleId;
        s.computeTime = sampleFile.lastModified();
        return s;
    }

    public static SampleMeta getPredictedDataSampleMeta(FullModelId fmi, String sampleId) {
        // The file name follows sampleFilename, for example id "abc" gives "sample-abc.dss1" in
        // the model's predicted-data folder.
        String filename = sampleFilename(sampleId, DSS1_SUFFIX);
        File f = DKUFileUtils.getWithin(predictedDataSamplesDir(fmi.toString()), filename);
        return getSampleMetaFromSampleFile(f, sampleId);
    }

    /**
     * Same lookup as getPredictedDataSampleMeta, but inside the evaluation's sample folder.
     */
    public static SampleMeta getModelEvaluationSampleMeta(FullModelEvaluationId fme, String sampleId) {
        String filename = sampleFilename(sampleId, DSS1_SUFFIX);
        File f = DKUFileUtils.getWithin(modelEvaluationSamplesDir(fme.toString()), filename);
        return getSampleMetaFromSampleFile(f, sampleId);
    }

    /**
     * Same lookup, in the agent conversation folder of the evaluation.
     */
    public static SampleMeta getAgentConversationSampleMeta(FullModelEvaluationId fme, String sampleId) {
        String filename = sampleFilename(sampleId, DSS1_SUFFIX);
        File f = DKUFileUtils.getWithin(agentConversationSamplesDir(fme.toString()), filename);
        return getSampleMetaFromSampleFile(f, sampleId);
    }

    /**
     * Looks for the data file under the project and comparison folders.
     */
    public static SampleMeta getModelComparisonsSampleMeta(String projectKey, String modelComparisonId, String sampleId) {
        String filename = sampleFilename(sampleId, DSS1_SUFFIX);
        File f = DKUFileUtils.getWithin(modelComparisonSamplesDir(projectKey, modelComparisonId), filename);
        return getSampleMetaFromSampleFile(f, sampleId);
    }
    
    /**
     * With allProjects the walk starts at the root and covers every project. Otherwise it covers
     * one project. FileUtils.listFiles with null extensions and recursion returns every file
     * found, not only data files.
     */
    public static Collection<File> listModelComparisonSamples(String projectKey, boolean allProjects) {
        File dir;
        if (allProjects) {
            dir = rootModelComparisonSamplesDir();
        } else {
            dir = modelComparisonSamplesDir(projectKey);
        }
        // A missing folder yields an empty list instead of an exception, so callers can iterate
        // without checks.
        if (dir.isDirectory() && dir.exists()) {
        	return FileUtils.listFiles(dir, null, true);
        } else {
        	return Collections.emptyList();
        }
    }

    /**
     * With per-user samples on, only this user's sub-folder is removed. Otherwise this is the
     * shared folder of the use case.
     */
    public static void clearSamplesForUser(AuthCtx user, Dataset dataset, CachingUseCase cachingUseCase) throws IOException {
        DKUFileUtils.deleteDirectory(datasetSamplesDirForUser(user, dataset.getFullName(), cachingUseCase));
    }

    /**
     * Same per-user rule for a streaming endpoint, keyed by its full id.
     */
    public static void clearSamplesForUser(AuthCtx user, StreamingEndpoint streamingEndpoint) throws IOException {
        DKUFileUtils.deleteDirectory(streamingEndpointSamplesDirForUser(user, streamingEndpoint.getFullId()));
    }

    /*
     * Remove all samples for all users
     */
    public static void clearSamplesForAllUsers(Dataset dataset, CachingUseCase cachingUseCase) throws IOException {
        // Deletes the base folder, which contains every user's sub-folder when per-user samples
        // are on.
        DKUFileUtils.deleteDirectory(datasetSamplesDirForAllUsers(dataset.getFullName(), cachingUseCase));
    }

    public static void clearSamplesForProject(String projectKey) throws IOException {
        // The trailing dot keeps project keys from matching by prefix, for example "AB" matches
        // "AB.sales" but not "ABC.sales". listFiles returns null when the root is missing or
        // unreadable, and then nothing is deleted.
        File[] files = datasetsSamplesDir().listFiles((dir, name) -> name.startsWith(projectKey + "."));
        if (files != null) {
            for (File datasetDir : files) {
                DKUFileUtils.deleteDirectory(datasetDir);
            }
        }
    }

    /**
     * Removes every predicted-data sample of the model.
     */
    public static void clearPredictedDataSamples(FullModelId fmi) throws IOException {
        DKUFileUtils.deleteDirectory(predictedDataSamplesDir(fmi.toString()));
    }

    /**
     * Removes every evaluation sample of the evaluation.
     */
    public static void clearModelEvaluationSamples(FullModelEvaluationId fme) throws IOException {
        DKUFileUtils.deleteDirectory(modelEvaluationSamplesDir(fme.toString()));
    }

    /**
     * Removes every agent conversation sample of the evaluation.
     */
    public static void clearAgentConversationSamples(FullModelEvaluationId fme) throws IOException {
        DKUFileUtils.deleteDirectory(agentConversationSamplesDir(fme.toString()));
    }

    /**
     * Removes the samples of one comparison and leaves the project's other comparisons in place.
     */
    public static void clearModelComparisonSamples(String projectKey, String modelComparison) throws IOException {
        DKUFileUtils.deleteDirectory(modelComparisonSamplesDir(projectKey, modelComparison));
    }

    /**
     * Returns the id of the most recently written prefixed file in the user's folder for this use
     * case. It returns null when the folder is missing, holds no prefixed file, or the name does
     * not match. Metadata and warning files share the prefix, but the id is the same whichever of
     * them is newest, for example "sample-abc123.metadata.json" gives "abc123".
     */
    public static String sampleId(AuthCtx authCtx, Dataset dataset, CachingUseCase cachingUseCase) {
        File folderDatasetSample = datasetSamplesDirForUser(authCtx, dataset.getFullName(), cachingUseCase);
        if (!folderDatasetSample.isDirectory())
            return null;
        File anyFileInDatasetSample = DKUFileUtils.newestFile(folderDatasetSample, SAMPLE_FILE_PREFIX);
        if (anyFileInDatasetSample == null)
            return null;
        Matcher sampleIdMatcher = SAMPLE_ID_PATTERN.matcher(anyFileInDatasetSample.getName());
        if (!sampleIdMatcher.find())
            return null;
        String id = sampleIdMatcher.group(1);
        return id;
    }

    /**
     * Data file path, for example id "abc" gives "sample-abc.dss1" in the user's folder for the
     * use case.
     */
    public static File sampleFile(AuthCtx authCtx, Dataset dataset, String sampleId, CachingUseCase cachingUseCase) {
        return DKUFileUtils.getWithin(datasetSamplesDirForUser(authCtx, dataset.getFullName(), cachingUseCase), sampleFilename(sampleId, DSS1_SUFFIX));
    }

    /**
     * Data file path of a stream sample, in the user's folder for the endpoint.
     */
    public static File sampleFile(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, String sampleId) {
        return DKUFileUtils.getWithin(streamingEndpointSamplesDirForUser(authCtx, streamingEndpoint.getFullId()), sampleFilename(sampleId, DSS1_SUFFIX));
    }

    /**
     * Metadata sits next to the data file with the same id and a ".metadata.json" suffix.
     */
    public static File metadataFile(AuthCtx authCtx, Dataset dataset, String sampleId, CachingUseCase cachingUseCase) {
        return DKUFileUtils.getWithin(datasetSamplesDirForUser(authCtx, dataset.getFullName(), cachingUseCase), sampleFilename(sampleId, ".metadata.json"));
    }

    /**
     * The ".warn" file is written by dumpWarnings and read by getSampleWarning.
     */
    public static File warningFile(AuthCtx authCtx, Dataset dataset, String sampleId, CachingUseCase cachingUseCase) {
        return DKUFileUtils.getWithin(datasetSamplesDirForUser(authCtx, dataset.getFullName(), cachingUseCase), sampleFilename(sampleId, ".warn"));
    }

    /**
     * Stream counterpart of the ".warn" file.
     */
    public static File warningFile(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, String sampleId) {
        return DKUFileUtils.getWithin(streamingEndpointSamplesDirForUser(authCtx, streamingEndpoint.getFullId()), sampleFilename(sampleId, ".warn"));
    }

    /**
     * Reads the whole sample. The reader is closed by try-with-resources even when reading fails.
     */
    public static MemTable readSample(AuthCtx authCtx, Dataset dataset, String sampleId, CachingUseCase cachingUseCase) throws IOException {
        try (SampleReader sr = new SampleReader(sampleFile(authCtx, dataset, sampleId, cachingUseCase), dataset)) {
            return sr.readAsMemtable();
        }
    }
    
    /**
     * Reads at most maxRows rows. The preview path uses it to take a prefix of an EXPLORE sample.
     */
    public static MemTable readSample(AuthCtx authCtx, Dataset dataset, String sampleId, CachingUseCase cachingUseCase, long maxRows) throws IOException {
        try (SampleReader sr = new SampleReader(sampleFile(authCtx, dataset, sampleId, cachingUseCase), dataset, maxRows)) {
            return sr.readAsMemtable();
        }
    }    

    /**
     * Stream variant, which passes the endpoint to the reader instead of a dataset.
     */
    public static MemTable readSample(AuthCtx authCtx, StreamingEndpoint streamingEndpoint, String sampleId) throws IOException {
        try (SampleReader sr = new SampleReader(sampleFile(authCtx, streamingEndpoint, sampleId), streamingEndpoint)) {
            return sr.readAsMemtable();
        }
    }

    /**
     * Reads a file with no dataset or endpoint given. It is used for model-related samples, which
     * only exist as files.
     */
    public static MemTable readSample(File sampleFile) throws IOException {
        try (SampleReader sr = new SampleReader(sampleFile)) {
            return sr.readAsMemtable();
        }
    }

    public static MemTable readPredictedSample(FullModelId fmi, String sampleId) throws IOException {
        // Same naming scheme as getPredictedDataSampleMeta, so a meta lookup and a read with the
        // same id hit the same file.
        File f = DKUFileUtils.getWithin(predictedDataSamplesDir(fmi.toString()), sampleFilename(sampleId, DSS1_SUFFIX));
        return readSample(f);
    }

    public static MemTable readModelEvaluationSample(FullModelEvaluationId fme, String sampleId) throws IOException {
        // Reads the evaluation sample written by buildModelEvaluationSample.
        File f = DKUFileUtils.getWithin(modelEvaluationSamplesDir(fme.toString()), sampleFilename(sampleId, DSS1_SUFFIX));
        return readSample(f);
    }

    public static MemTable readAgentConversationSample(FullModelEvaluationId fme, String sampleId) throws IOException {
        // Reads the sample written by buildAgentConversationSample.
        File f = DKUFileUtils.getWithin(agentConversationSamplesDir(fme.toString()), sampleFilename(sampleId, DSS1_SUFFIX));
        return readSample(f);
    }

    public static MemTable readModelComparisonSample(String projectKey, String modelComparisonId, String sampleId) throws IOException {
        // Reads the sample written by buildModelComparisonSample.
        File f = DKUFileUtils.getWithin(modelComparisonSamplesDir(projectKey, modelComparisonId), sampleFilename(sampleId, DSS1_SUFFIX));
        return readSample(f);
    }

    /******************
     * Sample build methods
     ******************/

    /*
     * Build sample is a future thread API, call compute sample to get the Sample object
     */
    public void buildSample(Dataset inputDataset, String id, DatasetSelectionToMemTable selection, WarningsContext warningsContext, AuthCtx user, CachingUseCase cachingUseCase, boolean isForceBuild)
            throws Exception {
        // A missing user becomes an empty auth context. Any other AuthCtx must be a DSSAuthCtx, or
        // the cast below throws ClassCastException.
        if (user == null) {
            user = DSSAuthCtx.newNone();
        }

        BuildSampleFutureThread ft =  new BuildSampleFutureThread((DSSAuthCtx) user, id, inputDataset, selection, cachingUseCase, isForceBuild);
        try {
            // The TypeToken carries the generic response type so the SerializedWarnings result can
            // be decoded.
            FutureResponse<SerializedWarnings> future = futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<SerializedWarnings>>(){});
            future = futureService.waitForFinalResponse(future);
            // A null result is how a failed or aborted future shows up here, so it is turned into
            // an exception instead of merging nothing.
            if (future.result == null) {
                throw new Exception("Failed to build the sample, remote future failed or was aborted.");
            }
            logger.info("Received sample future result, warningsCount=" + future.result.totalCount);
            // Warnings collected inside the future are copied into the caller's context, so the
            // caller sees them as if it had built the sample itself.
            warningsContext.merge(future.result);
        } catch (Exception e) {
            logger.warn("Failure while building sample", e);
            throw e;
        }
    }

    /**
     * Runs the whole build in the current process and returns the table and metadata without
     * writing anything. The steps run in order: validate the filter, look for a static count,
     * start the optional counter, push rows, build metadata, then fill in the count.
     */
    public static Sample computeSample(Dataset inputDataset, String id, DatasetSelectionToMemTable selection, WarningsContext warningsContext, AuthCtx user, CachingUseCase cachingUseCase)
            throws Exception {
        // In the backend process this only publishes an event carrying a RuntimeException; the
        // computation still goes on.
        if (ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
            final String message = "Backend should never compute sample in memory";
            SpringUtils.<IReflectedEventsService>getBean(IReflectedEventsService.class)
                       .publish(new IReflectedEventsService.ReflectedEvent(message, new RuntimeException(message)));
        }

        // Project variables are expanded before the filter is checked against the schema. A schema
        // mismatch is rethrown as IllegalArgumentException with a user-facing message and the
        // original as cause.
        if (selection.filter != null) {
            VariablesContext variablesContext = SpringUtils.<VariablesService>getBean(VariablesService.class).getForProject(inputDataset.getProjectKey());
            FilterDescUtils.expand(selection.filter, variablesContext);
            if (FilterDescUtils.willFilter(selection.filter)) {
                try {
                    FilterDescUtils.checkAstWrtSchema(selection.filter, inputDataset.getSchema());
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("The sample filter is invalid. Review or remove the affected filters, then try again", e);
                }
            }
        }

        // When the dataset metadata already carries a row count, no counter thread is started, and
        // that count overrides the computed one below.
        int staticDatasetRecordCount = getStaticRecordCount(inputDataset);

        // Start row count in background only if the count is not already known
        CountDatasetRecordsThread countDatasetRecordsThread = staticDatasetRecordCount < 0 ? startCountDatasetRecords(user, inputDataset, cachingUseCase) : null;

        MemTable table = new MemTable();
        // Stays -1 when the memory limit is hit, because getProcessedRowCount is never reached on
        // that path.
        long processedRowCount = -1;
        boolean memoryLimitReached = false;
        boolean maxRecordLimitOverReached = false; // true when the dataset has more rows than maxRecords
        boolean selectionHasPartition = selection.hasPartition(inputDataset);
        boolean selectionHasFilter = selection.hasFilter();
        boolean wasSamplingPushedDownToDB = false;
        try {
            SingleThreadPusherToMemTable pusher = new SingleThreadPusherToMemTable(user, inputDataset, table, true);
            pusher.setDatasetSelection(selection);
            pusher.setWarningsContext(warningsContext);
            // Only for plain head sampling with a positive limit: ask for one row more than
            // requested. With maxRecords 1000, up to 1001 rows are fetched. If 1001 arrive, the
            // last one is dropped and the flag is set. If the dataset has 700 rows, the table
            // keeps 700 and the flag stays false.
            if (!selectionHasPartition && !selectionHasFilter && selection.samplingMethod == SamplingMethod.HEAD_SEQUENTIAL && selection.maxRecords > 0) {
                /* Trying to fetch one more row than needed to know if the full dataset was extracted */
                try {
                    // Keeps the requested count visible while maxRecords is raised by one for the
                    // push.
                    selection.maxRecordsForDisplay = selection.maxRecords;
                    selection.maxRecords = selection.maxRecords + 1; /* fetch one more row */
                    pusher.push();
                } finally {
                    /* if we fetched one more row than expected, remove the last */
                    if (table.nrows() >= selection.maxRecords) {
                        table.rows.remove(table.nrows() - 1);
                        maxRecordLimitOverReached = true;
                    }
                    // Restores the requested limit, so buildSampleMetadata and the serialized
                    // selection see the value the caller asked for.
                    selection.maxRecords = selection.maxRecords - 1;
                }
            } else {
                pusher.push();
            }
            processedRowCount = pusher.getProcessedRowCount();
            wasSamplingPushedDownToDB = pusher.wasSamplingPushedDownToDB();
        } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
            logger.warn(WarningType.MEMSIZE_TRUNCATED_SAMPLE + ": The sample size limit in MB was reached");
            memoryLimitReached = true;
        }

        logger.info("Done extracting sample, nrows=" + table.nrows());

        // The byte limit is given in whole megabytes by integer division, for example 104857600
        // bytes gives 100. A non-positive limit gives 0.
        SampleMetadata sampleMetadata = buildSampleMetadata(
        		selectionHasPartition,
        		selection.getRequestedPartitionCount(),
        		selectionHasFilter,
        		processedRowCount,
        		memoryLimitReached,
        		selection.maxStoredBytes > 0 ? selection.maxStoredBytes / (1024 * 1024) : 0,
                table.nrows(),
                maxRecordLimitOverReached,
                selection,
                wasSamplingPushedDownToDB
        );

        // A static count replaces whatever buildSampleMetadata derived, including the -1 sentinel.
        // sampleIsWholeDataset is not recomputed on this path.
        if (staticDatasetRecordCount >= 0) {
            sampleMetadata.datasetRecordCount = staticDatasetRecordCount;
        } else {
            completeCountDatasetRecords(countDatasetRecordsThread, sampleMetadata);
        }

        // Warnings are snapshotted after the push, so they include those raised while extracting
        // rows.
        SampleMeta s = new SampleMeta(id, new Date().getTime(), sampleMetadata, warningsContext.getOutput());

        return new Sample(s, table);
    }

    public void buildSample(StreamingEndpoint inputStreamingEndpoint, String id, DatasetSelectionToMemTable selection, WarningsContext warningsContext, AuthCtx user)
            throws Exception {
        // Same flow as the dataset buildSample: empty auth context when missing, future run, null
        // result treated as failure, warnings merged.
        if (user == null) {
            user = DSSAuthCtx.newNone();
        }

        BuildStreamingSampleFutureThread ft = new BuildStreamingSampleFutureThread((DSSAuthCtx)user, id, inputStreamingEndpoint, selection);
        try {
            // The response is decoded with the same SerializedWarnings type as the dataset path.
            FutureResponse<SerializedWarnings> future = futureService.runFuture(ft, 0L, new TypeToken<FutureResponse<SerializedWarnings>>(){});
            future = futureService.waitForFinalResponse(future);
            if (future.result == null) {
                throw new Exception("Failed to build the sample, remote future failed or was aborted.");
            }
            logger.info("Received sample future result, warningsCount=" + future.result.totalCount);
            warningsContext.merge(future.result);
        } catch (Exception e) {
            logger.warn("Failure while building sample", e);
            throw e;
        }
    }

    public static FuturePayload buildFuturePayload(FutureThread<?> parentFuture, Dataset dataset) {
        // The future is described as a "build_sample" action on the dataset's "sample" part. When
        // called from inside another future, its display name is reused, for example a parent
        // named "Explore X" gives "Building sample for Explore X". A parent with no payload gives
        // "unnamed".
        FuturePayload fp = new FuturePayload();
        fp.action = "build_sample";
        fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("sample"));
        if (parentFuture != null) {
            FuturePayload payload = parentFuture.getPayload();
            fp.displayName = "Building sample for " + (payload != null ? payload.displayName : "unnamed");
        } else {
            fp.displayName = "Building sample";
        }
        return fp;
    }

    public static FuturePayload buildFuturePayload(FutureThread<?> parentFuture, StreamingEndpoint streamingEndpoint) {
        // Same payload shape as the dataset variant, targeting the streaming endpoint's "sample"
        // part.
        FuturePayload fp = new FuturePayload();
        fp.action = "build_sample";
        fp.targets.add(DSSFuturePayloadUtils.forStreamingEndpoint(streamingEndpoint).withPart("sample"));
        if (parentFuture != null) {
            FuturePayload payload = parentFuture.getPayload();
            fp.displayName = "Building sample for " + (payload != null ? payload.displayName : "unnamed");
        } else {
            fp.displayName = "Building sample";
        }
        return fp;
    }

    /**
     * Future that builds and persists one dataset sample. A JSON adapter is registered so the
     * future can be serialized and rebuilt. Only id, dataset, selection, owner, use case and the
     * force flag travel; the warnings context and payload are recreated by the constructor.
     */
    private static class BuildSampleFutureThread extends FutureThread<SerializedWarnings> {
        private final WarningsContext warningsContext;
        private final DatasetSelectionToMemTable selection;
        private final Dataset inputDataset;
        private final CachingUseCase cachingUseCase;
        private final boolean isForceBuild;
        private final String id;
        private final FuturePayload futurePayload;

        static {
            // Registered when the class is initialized, which happens no later than the first
            // construction, before such a thread can be serialized.
            JSON.registerAdapter(BuildSampleFutureThread.class, new JSON.Adapter<BuildSampleFutureThread>() {
                @Override
                public BuildSampleFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx)
                        throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = (DSSAuthCtx)ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    String id = jsonObj.get("id").getAsString();
                    // The full name is sent alongside the serialized dataset because
                    // Dataset.fromSerialized needs it to rebuild the object.
                    String datasetFullName = jsonObj.get("datasetFullName").getAsString();
                    SerializedDataset dataset = ctx.deserialize(jsonObj.get("inputDataset"), SerializedDataset.class);
                    Dataset inputDataset = Dataset.fromSerialized(datasetFullName, dataset);
                    DatasetSelectionToMemTable selection = ctx.deserialize(jsonObj.get("selection"), DatasetSelectionToMemTable.class);
                    // The use case is written with name() and read with valueOf, so enum constant
                    // names must stay the same on both sides.
                    CachingUseCase cachingUseCaseFromJson = CachingUseCase.valueOf(jsonObj.get("cachingUseCase").getAsString());
                    boolean isForceBuildFromJson = jsonObj.get("isForceBuild").getAsBoolean();
                    return new BuildSampleFutureThread(owner, id, inputDataset, selection, cachingUseCaseFromJson, isForceBuildFromJson);
                }

                @Override
                public JsonElement serialize(BuildSampleFutureThread ft, Type type, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.addProperty("id", ft.id);
                    ret.addProperty("datasetFullName", ft.inputDataset.getFullName()); // dataset full name is helpful for logs when dataset is not deserialized yet
                    ret.add("inputDataset", ctx.serialize(ft.inputDataset.serialize()));
                    ret.add("selection", ctx.serialize(ft.selection));
                    ret.add("owner", ctx.serialize(ft.owner));
                    ret.addProperty("cachingUseCase", ft.cachingUseCase.name());
                    // Written as a JSON boolean and read back with getAsBoolean. A missing
                    // property would make the get return null and the read fail.
                    ret.add("isForceBuild", ctx.serialize(ft.isForceBuild));
                    return ret;
                }
            });
        }

        public BuildSampleFutureThread(DSSAuthCtx user, String id, Dataset inputDataset, DatasetSelectionToMemTable selection, CachingUseCase cachingUseCase, boolean isForceBuild) {
            super(user);
            this.id = id;
            this.inputDataset = inputDataset;
            this.cachingUseCase = cachingUseCase;
            this.isForceBuild = isForceBuild;
            this.selection = selection;
            this.warningsContext = new WarningsContext();

            FutureThread<?> parentFuture = null;
            // The parent is detected from the thread that runs the constructor. On deserialization
            // that is whichever thread decodes the JSON, so the display name may differ from the
            // one on the sending side.
            if (currentThread() instanceof FutureThread) {
                parentFuture = (FutureThread<?>)currentThread();
            }
            this.futurePayload = SampleBuilder.buildFuturePayload(parentFuture, inputDataset);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 1;
        }

        @Override
        public SerializedWarnings getResult() {
            // Exposes the warnings gathered during execute. buildSample merges them into the
            // caller's context once the future finishes.
            return warningsContext.getOutput();
        }

        /**
         * Reuses a matching EXPLORE sample for a non-forced PREVIEW request, or else computes from
         * scratch. It then writes the data file, the metadata file and the warnings file, in that
         * order, into the owner's folder for the requested use case.
         */
        public void execute() throws Exception {
            CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(
                    ComputeResourceUsageContext.forDatasetSampleBuild(owner, inputDataset.getProjectKey(), inputDataset.getName()));

            MemTable table = null;
            SampleMetadata sampleMetadata = null;

            // Check non preview sample availability (only for preview caching use case)
            if (cachingUseCase == CachingUseCase.PREVIEW && !isForceBuild){
                // Search non preview sample matching preview sample request
                SampleMeta nonPreviewSampleMeta = PreviewSampleHelper.findNonPreviewSampleForPreview(getOwner(), inputDataset, id, selection);

                // A matching non-preview sample was found: its warnings are merged and at most
                // maxRecords of its rows are read. Metadata is derived from the found sample's
                // metadata and the number of rows actually read.
                if (nonPreviewSampleMeta != null){
                    // Found matching non preview sample, we'll reuse it for our preview

                    if (nonPreviewSampleMeta.warnings != null)
                        warningsContext.merge(nonPreviewSampleMeta.warnings); // Copy sample warnings
                    SampleBuilder.logger.info("Using non-preview sample for preview, wc=" + warningsContext);

                    // Read the non-preview (EXPLORE) sample, up to maxRecords rows
                    table = SampleBuilder.readSample(getOwner(), inputDataset, nonPreviewSampleMeta.id, CachingUseCase.EXPLORE, selection.maxRecords);
                    // The row count may be below maxRecords when the EXPLORE sample itself is
                    // smaller.
                    SampleBuilder.logger.info("Done using non-preview sample for preview, nrows=" + table.nrows());

                    // Build sample metadata from the non-preview sample ones
                    sampleMetadata = PreviewSampleHelper.buildPreviewSampleMetadataFromNonPreview(nonPreviewSampleMeta.metadata, selection, table.nrows());
                }
            }

            // Non preview sample matching PREVIEW dataset does not exist, compute the sample from scratch
            if (table == null){
                // Reached when the use case is not PREVIEW, the build is forced, or no reusable
                // sample was found. computeSample adds its warnings to this thread's context.
                Sample s = computeSample(inputDataset, id, selection, warningsContext, owner, cachingUseCase);
                table = s.data;
                sampleMetadata = s.meta.metadata;
            }

            // Parent folders are created first because the use-case and per-user folders may not
            // exist yet, for example after a clear.
            File f = sampleFile(getOwner(), inputDataset, id, cachingUseCase);
            DKUFileUtils.mkdirsParent(f);
            try (SampleWriter sw = new SampleWriter(f)) {
                sw.writeMemTable(table);
            }

            // The metadata file shares the sample id, so getSampleMeta can pair it with the data
            // file.
            JSON.prettyToFile(sampleMetadata, metadataFile(getOwner(), inputDataset, id, cachingUseCase));

            // Writes the warnings file only when there is at least one warning.
            dumpWarnings(getOwner(), inputDataset, id, warningsContext.getOutput(), cachingUseCase);

            SampleBuilder.logger.info("Dumped sample to disk warnings=" + warningsContext.getTotalCount() + " fileSize=" + f.length());
        }
    }

    /**
     * Future that captures rows from a streaming endpoint until the row limit, the memory limit,
     * the end of the stream or a timeout. A side thread enforces the timeout. The collecting flag,
     * guarded by collectingLock, makes sure that side thread never interrupts after capture has
     * ended.
     */
    private static class BuildStreamingSampleFutureThread extends FutureThread<SerializedWarnings> implements StreamingEndpointSimpleConsumer {
        private final WarningsContext warningsContext;
        private final DatasetSelectionToMemTable selection;
        private final StreamingEndpoint inputStreamingEndpoint;
        private final String id;
        private final FuturePayload futurePayload;
        /**
         * Checked and cleared only while holding collectingLock, so the timeout thread's
         * check-then-interrupt cannot interleave with the end of capture.
         */
        private volatile boolean collecting;
        private final Object collectingLock = new Object();
        /**
         * Built in execute before the driver starts. onRow pushes every row through it.
         */
        private ProcessorOutput output;

        static {
            JSON.registerAdapter(BuildStreamingSampleFutureThread.class, new JSON.Adapter<BuildStreamingSampleFutureThread>() {
                @Override
                public BuildStreamingSampleFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx)
                        throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = (DSSAuthCtx)ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    String id = jsonObj.get("id").getAsString();
                    StreamingEndpoint streamingEndpoint = ctx.deserialize(jsonObj.get("inputStreamingEndpoint"), StreamingEndpoint.class);
                    DatasetSelectionToMemTable selection = ctx.deserialize(jsonObj.get("selection"), DatasetSelectionToMemTable.class);
                    return new BuildStreamingSampleFutureThread(owner, id, streamingEndpoint, selection);
                }

                @Override
                public JsonElement serialize(BuildStreamingSampleFutureThread ft, Type type, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.addProperty("id", ft.id);
                    ret.add("inputStreamingEndpoint", ctx.serialize(ft.inputStreamingEndpoint));
                    ret.add("selection", ctx.serialize(ft.selection));
                    ret.add("owner", ctx.serialize(ft.owner));
                    return ret;
                }
            });
        }

        public BuildStreamingSampleFutureThread(DSSAuthCtx user, String id, StreamingEndpoint inputStreamingEndpoint, DatasetSelectionToMemTable selection) {
            super(user);
            this.id = id;
            this.inputStreamingEndpoint = inputStreamingEndpoint;
            this.selection = selection;
            this.warningsContext = new WarningsContext();

            FutureThread<?> parentFuture = null;
            if (currentThread() instanceof FutureThread) {
                parentFuture = (FutureThread<?>)currentThread();
            }
            this.futurePayload = SampleBuilder.buildFuturePayload(parentFuture, inputStreamingEndpoint);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 1;
        }

        @Override
        public SerializedWarnings getResult() {
            return warningsContext.getOutput();
        }

        public void execute() throws Exception {
            MemTable table = new MemTable();
            MemTableAppendingOutput tableOutput = new MemTableAppendingOutput(table);
            // A negative byte limit leaves the table output's default in place.
            if (selection.maxStoredBytes > -1) {
                tableOutput.setMaxMemoryUsed(selection.maxStoredBytes);
            }
            // Rows pass the optional filter first and then the row limit, so the limit counts only
            // rows that pass the filter.
            output = new LimitProcessorOutput(tableOutput, selection.maxRecords);
            if (FilterDescUtils.willFilter(selection.filter)){
                SampleBuilder.logger.info("Filter expression: " + FilterDescUtils.getFilterRepr(selection.filter));
                output = new FilterProcessorOutput(output, table, selection.filter, inputStreamingEndpoint.schema);
            }

            // Try until the total time is reached to consume the 
            // stream in background. Once it's completed, simply 
            // stop consuming the stream. It's fine to interrupt 
            // here
            // TODO Capture warnings in processor output
            collecting = true;
            // The pusher runs with the future owner's identity.
            StreamingEndpointSimplePusher driver = new StreamingEndpointSimplePusherFactory().build(owner, inputStreamingEndpoint, true);
            // Sleeps for the timeout in seconds, for example 30 gives 30000 ms, then interrupts
            // both the driver and this future if capture is still running. With a timeout of zero
            // or less it returns at once, and capture ends only by limit, memory or stream end.
            Thread interruptor = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Wait for the timeout before interrupting the sample fetcher
                    try {
                        if (selection.timeout > 0) {
                            Thread.sleep(selection.timeout * /* ms */ 1000L);
                            synchronized (collectingLock) {
                                if(collecting){
                                    driver.interrupt();
                                    BuildStreamingSampleFutureThread.this.interrupt();
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        SampleBuilder.logger.warn("Timeout-producing thread interrupted");
                    }
                }
            });
            interruptor.start();
            try {
                // Blocks while the stream is read. Every row reaches onRow, and lastRowEmitted is
                // called only when run returns normally.
                driver.run(this, null, table, table, inputStreamingEndpoint.schema);
                output.lastRowEmitted();
            } catch (InterruptedException | InterruptException e) {
                SampleBuilder.logger.info("Stream capture timeouted");
            } catch (PipelineInterruptedException e) {
                SampleBuilder.logger.info("Succeeded in fetching the sample fully");
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                warningsContext.addWarning(WarningType.MEMSIZE_TRUNCATED_SAMPLE, "The sample size limit in MB was reached", SampleBuilder.logger);
            } finally {
                // Cleared under the lock, so a timeout firing after this point sees false and
                // interrupts nothing.
                synchronized (collectingLock) {
                    collecting = false;
                }
                // Clears any interrupt already delivered, so the file writes below are not hit by
                // it. The timeout thread is left to finish its sleep and then does nothing.
                Thread.interrupted(); // Reset interrupted state status, if it's set
            }
            SampleBuilder.logger.info("Done extracting sample, nrows=" + table.nrows());

            // Only the data and warning files are written for streams. No metadata file exists,
            // which is why getSampleMeta for streams skips it.
            File f = sampleFile(getOwner(), inputStreamingEndpoint, id);
            DKUFileUtils.mkdirsParent(f);
            try (SampleWriter sw = new SampleWriter(f)) {
                sw.writeMemTable(table);
            }

            dumpWarnings(getOwner(), inputStreamingEndpoint, id, warningsContext.getOutput());

            SampleBuilder.logger.info("Dumped sample to disk warnings=" + warningsContext.getTotalCount() + " fileSize=" + f.length());
        }

        /**
         * Called by the driver for each captured row. The row goes through the filter, limit and
         * memory-capped table chain built in execute.
         */
        public void onRow(Row row) throws Exception{
            output.emitRow(row);
        }

        @Override
        public void onNewState(String newState) throws Exception {
            // Ignore
        }

    }

    /**
     * Creates the parent folders and writes the table with SampleWriter. The model-related
     * builders use it for their final write.
     */
    public static void writeResultSample(File sampleFile, MemTable table) throws IOException{
        DKUFileUtils.mkdirsParent(sampleFile);
        try (SampleWriter sw = new SampleWriter(sampleFile)) {
            sw.writeMemTable(table);
        }
        logger.info("Dumped sample to disk");
    }

    /**
     * Builds a model's predicted-data sample. The prediction file on the right is read with its
     * header row. The split file on the left has no header and takes its columns from leftSchema.
     * Both are capped at the same line count, and the prediction columns are stacked beside the
     * split columns row by row. With no left file the predictions alone form the sample.
     */
    private static void buildPredictedDataSample_(File left, File right, Schema leftSchema, FullModelId fmi, String sampleId) throws Exception {
        MemTable rightTable = new MemTable();
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
        // The header row names the columns of the prediction file, since no schema is given for
        // it.
        config.parseHeaderRow = true;
        CSVFormatExtractor predictedExtractor = new CSVFormatExtractor(config);
        predictedExtractor.setLimit(new ExtractionLimit(PREDICTED_SAMPLE_MAX_LINES));
        try (InputStream is = new FileInputStream(right);
                ExternalInputStreamInput eis = new ExternalInputStreamInput(is, right.getName(), right::lastModified)) {
                predictedExtractor.run(eis.getSingleSplit(),  new MemTableAppendingOutput(rightTable), rightTable, rightTable);
        }

        MemTable table;
        if (left != null) {
            table = new MemTable();
            CSVFormatExtractor testSetExtractor = new CSVFormatExtractor(CSVFormatConfig.getStandardTabExcelFormat());
            // The split file carries no header here, so the split schema supplies its column
            // names.
            testSetExtractor.setSchema(leftSchema, false);
            testSetExtractor.setLimit(new ExtractionLimit(PREDICTED_SAMPLE_MAX_LINES));
            try (InputStream is = new FileInputStream(left);
                    ExternalInputStreamInput eis = new ExternalInputStreamInput(is, left.getName(), left::lastModified)) {
                testSetExtractor.run(eis.getSingleSplit(), new MemTableAppendingOutput(table), table, table);
            }
            // Row i of the predictions is joined to row i of the split file, which relies on both
            // files listing rows in the same order.
            MemTableHStack.hStackInto(table, rightTable);
        } else {
            table = rightTable;
        }

        logger.info("Done extracting sample, got " + table.nrows() + " rows" );

        File f = DKUFileUtils.getWithin(predictedDataSamplesDir(fmi.toString()), sampleFilename(sampleId, DSS1_SUFFIX));
        writeResultSample(f, table);
    }

    public static void buildPredictedSampleForPrediction(FullModelId fmi, String sampleId, SplitDesc splitDesc) throws Exception {
        File predictedFile = fmi.getModelFile("predicted.csv");
        // k-fold models take the full split file. Others take the test split.
        String datasetFilename = splitDesc.params.kfold ? splitDesc.fullPath : splitDesc.testPath;
        File dataSetPath = DKUFileUtils.getWithin(fmi.getSplitFolder(), datasetFilename);
        buildPredictedDataSample_(dataSetPath, predictedFile, splitDesc.schema, fmi, sampleId);
    }

    public static void buildPredictedSampleForClustering(FullModelId fmi, String sampleId, SplitDesc splitDesc) throws Exception {
        // Clustering pairs the full split file with the cluster assignments file.
        File sampleFile = DKUFileUtils.getWithin(fmi.getSplitFolder(), splitDesc.fullPath);
        File clustersFile = fmi.getModelFile("clustered.csv");
        buildPredictedDataSample_(sampleFile, clustersFile, splitDesc.schema, fmi, sampleId);
    }

    public static void buildPredictedSampleForTimeseriesForecast(FullModelId fmi, String sampleId) throws Exception {
        File predictedFile = fmi.getModelFile("predicted.csv");
        // Time series forecasts have no split file to stack with, so the schema is not needed and
        // passes as null.
        buildPredictedDataSample_(null, predictedFile, null, fmi, sampleId);
    }

    public static void buildModelEvaluationSample(FullModelEvaluationId fme, String sampleId) throws Exception {
        // The table comes from the evaluation's sample file and its schema file, capped at the
        // evaluation line limit.
        MemTable sampleTable = extractModelEvaluationSample(fme);

        logger.info("Done extracting sample, got " + sampleTable.nrows() + " rows" );

        File f = DKUFileUtils.getWithin(modelEvaluationSamplesDir(fme.toString()), sampleFilename(sampleId, DSS1_SUFFIX));
        DKUFileUtils.mkdirsParent(f);
        try (SampleWriter sw = new SampleWriter(f)) {
            // Round number to 3 decimals
            for (int i = 0; i < sampleTable.rows.size(); i++) {
                Row row = sampleTable.rows.get(i);
                for (MemColumn column : sampleTable.columnsList) {
                    String value = row.get(column);
                    if (NumberUtils.isParsable(value)){
                        BigDecimal number = new BigDecimal(value);
                        number = number.setScale(3, RoundingMode.HALF_UP);
                        value = number.toString();
                        row.put(column, value);
                    }
                }
            }
            sw.writeMemTable(sampleTable);
        }
        logger.info("Dumped sample to disk");
    }

    /**
     * Collapses an evaluation's per-turn rows into one row per conversation id. The input comes
     * from turn zero, and the conversation id plus conversation-level metric columns come from the
     * turn that has a parsed trajectory. The result is written to the agent conversation folder of
     * the target evaluation.
     */
    public static Map<AbstractGenAIModelEvaluation, Integer> buildAgentConversationSample(FullModelEvaluationId fme, AgentModelEvaluation agentMe, String sampleId) throws Exception {
        MemTable result = new MemTable();
        Map<String, JsonObject> resultRowByConversationId = new HashMap<>();

        // Get the columns used in agent evaluation
        MemTable meTable = extractModelEvaluationSample(agentMe.ref);
        // Interaction-log inputs use the reconstructed input and the log's conversation id column.
        // Other formats use the column names configured on the evaluation.
        String inputColumnName = agentMe.inputFormat == GenAiEvalInputFormat.AGENT_INTERACTION_LOGS ? "dkuReconstructedInput" : agentMe.inputColumnName;
        String conversationIdColumnName = agentMe.inputFormat == GenAiEvalInputFormat.AGENT_INTERACTION_LOGS ? LLMInteractionLogColumn.CONVERSATION_ID.key : agentMe.conversationIdColumnName;
        String conversationTurnColumnName = "dkuParsedChatTurnNumber";
        String conversationTrajectoryColumnName = "dkuParsedChatTrajectory";
        // Both column names are required because rows are grouped by one and seeded from the
        // other. A missing one stops the build with the evaluation's name in the message.
        if (StringUtils.isEmpty(inputColumnName)) {
            throw new InvalidParameterException(String.format("Input column name of evaluation %s is empty", agentMe.userMeta.name));
        }
        if (StringUtils.isEmpty(conversationIdColumnName)) {
            throw new InvalidParameterException(String.format("Conversation ID column name of evaluation %s is empty", agentMe.userMeta.name));
        }

        // Define conversation columns with their source
        List<String> customMetricColumnNames = agentMe.customMetrics.stream().map(m -> m.name).toList();
        // Custom turn-level metrics and traits are not copied as is. Their per-conversation
        // aggregates, listed below, are copied instead.
        List<String> customTraitColumnNames = agentMe.customTraits.stream().map(t -> t.name).toList();
        List<String> customConversationMetricColumnNames = agentMe.customConversationMetrics.stream().map(m -> m.name).toList();
        List<String> customConversationTraitColumnNames = agentMe.customConversationTraits.stream().map(t -> t.name).toList();
        // Built-in conversation columns. A missing one is logged by getConversationMetricColumns,
        // except the duration for formats other than interaction logs.
        List<String> builtInConversationMetricsColumnNames = List.of("conversationDurationSeconds", "turnCount", "totalAcceptedOrEditedToolExecutions", "totalRejectedToolExecutions");
        List<String> aggregatedConversationMetricColumnNames = new ArrayList<>(GenAIEvaluationUtils.getConversationAggregatedColumns(GenAIEvaluationUtils.EvalRecipesDatasetsSchemas.AGENT_OUTPUT_DATASET_TURN_LEVEL_METRICS));

        // Add aggregated custom metrics and traits at end of conversation metrics
        List<String> customConversationMetricAndTraitColumnNames = new ArrayList<>();
        // Order of the conversation columns: custom conversation metrics, custom conversation
        // traits, then sum and average of each custom turn metric, then the average of each custom
        // turn trait. A custom metric "m" thus adds two names.
        customConversationMetricAndTraitColumnNames.addAll(customConversationMetricColumnNames);
        customConversationMetricAndTraitColumnNames.addAll(customConversationTraitColumnNames);
        // aggregated custom metrics
        List<String> aggregatedCustomMetricNames = customMetricColumnNames.stream()
                .flatMap(columnName -> Stream.of(AgentEvaluationMetrics.getConversationAggregatedSumMetricName(columnName), AgentEvaluationMetrics.getConversationAggregatedAvgMetricName(columnName)))
                .toList();
        customConversationMetricAndTraitColumnNames.addAll(aggregatedCustomMetricNames);
        // aggregated custom traits
        List<String> aggregatedTraitNames = customTraitColumnNames.stream()
                .map(AgentEvaluationMetrics::getConversationAggregatedAvgMetricName)
                .toList();
        customConversationMetricAndTraitColumnNames.addAll(aggregatedTraitNames);

        // Add involved columns in column list to create JsonObjects only with these columns
        Map<String, MemColumn> conversationMetricColumns = getConversationMetricColumns(meTable, builtInConversationMetricsColumnNames, customConversationMetricAndTraitColumnNames, aggregatedConversationMetricColumnNames, agentMe.inputFormat);

        // Rows are grouped in a HashMap, so the order of conversations in the sample follows
        // HashMap iteration and not the order of the input rows.
        fillResultRowsByConversationId(meTable, resultRowByConversationId, conversationIdColumnName, conversationTurnColumnName, conversationTrajectoryColumnName, inputColumnName, conversationMetricColumns);

        Map<AbstractGenAIModelEvaluation, Integer> nbOfIgnoredRowsPerMe = new HashMap<>();

        // Create MemTable from JsonRows
        for (JsonObject row : resultRowByConversationId.values()) {
            // Each conversation's JSON object becomes one row of the result table.
            result.addRowFromJsonObject(row);
        }

        logger.info("Done extracting sample, got " + result.nrows() + " rows" );

        File f = DKUFileUtils.getWithin(agentConversationSamplesDir(fme.toString()), sampleFilename(sampleId, DSS1_SUFFIX));
        writeResultSample(f, result);
        return nbOfIgnoredRowsPerMe;
    }


    /**
     * Formats a numeric metric value, preserving scientific notation for very small values.
     * This prevents small values like 0.00145324 from being rounded to 0.001.
     *
     * @param value the metric value to format
     * @return string representation: scientific notation (e.g., "1.45E-03") for non-zero values with absolute value < 0.001,
     *         or rounded to 3 decimals otherwise
     */
    private static String formatNumericMetric(BigDecimal value) {
        // Values below 0.001 in absolute value but not zero are written in two-decimal scientific
        // notation, for example -0.0005 gives "-5.00E-04". Zero gives "0.000", 0.001 gives "0.001"
        // and 12.3456 gives "12.346". Locale.ENGLISH keeps the decimal separator a dot.
        BigDecimal absValue = value.abs();

        // Use scientific notation for very small non-zero values
        if (absValue.compareTo(new BigDecimal("0.001")) < 0 && absValue.signum() != 0) {
            return String.format(Locale.ENGLISH, "%.2E", value);
        }

        // Otherwise round to 3 decimals
        return value.setScale(3, RoundingMode.HALF_UP).toString();
    }

    private static Map<String, MemColumn> getConversationMetricColumns(MemTable meTable,
                                                                       List<String> builtInConversationMetricsColumnNames,
                                                                       List<String> customConversationMetricAndTraitColumnNames,
                                                                       List<String> aggregatedConversationMetricColumnNames,
                                                                       GenAiEvalInputFormat inputFormat) {
        // Insertion order fixes the column order: custom, then built-in, then aggregated. A name
        // listed twice keeps its first position. Missing custom or built-in columns are logged,
        // and missing aggregated columns are skipped silently.
        Map<String, MemColumn> conversationMetricColumns = new LinkedHashMap<>();
        for (String columnName : customConversationMetricAndTraitColumnNames) {
            MemColumn column = meTable.getColumn(columnName);
            if (column != null) {
                conversationMetricColumns.put(columnName, column);
            } else {
                logger.warn(String.format("Expected custom conversation metric column %s", columnName));
            }
        }
        for (String columnName : builtInConversationMetricsColumnNames) {
            MemColumn column = meTable.getColumn(columnName);
            if (column != null) {
                conversationMetricColumns.put(columnName, column);
            } else if (columnName.equals("conversationDurationSeconds") && !inputFormat.equals(GenAiEvalInputFormat.AGENT_INTERACTION_LOGS)) {
                // Duration is only expected for agent interaction logs
            } else {
                logger.warn(String.format("Expected technical conversation metric column %s", columnName));
            }
        }
        for (String columnName : aggregatedConversationMetricColumnNames) {
            MemColumn column = meTable.getColumn(columnName);
            if (column != null) {
                conversationMetricColumns.put(columnName, column);
            }
        }
        return conversationMetricColumns;
    }

    private static void fillResultRowsByConversationId(MemTable meTable,
                                                       Map<String, JsonObject> resultRowByConversationId,
                                                       String conversationIdColumnName,
                                                       String conversationTurnColumnName,
                                                       String conversationTrajectoryColumnName,
                                                       String inputColumnName,
                                                       Map<String, MemColumn> conversationMetricColumns) {
        // Iterate on all turns of all conversations
        MemTable.RowsIterator rows = meTable.getInterruptibleRows();
        // Uses the table's interruptible iterator, so a long scan can be stopped by interrupting
        // the thread.
        while (rows.hasNext()) {
            MemRow row = rows.next();
            // Rows with no conversation id are skipped, since there is no conversation to attach
            // them to.
            String conversationId = row.get(conversationIdColumnName);
            if (conversationId == null) {
                continue;
            }
            // The first row seen for a conversation creates its JSON object. Later rows of the
            // same id add properties to it, and a later value for the same property replaces the
            // earlier one.
            JsonObject resultRow = resultRowByConversationId.computeIfAbsent(conversationId, id -> new JsonObject()); // save into map by conversation id
            String turnNumber = row.get(conversationTurnColumnName);
            // Fill input columns
            boolean isFirstTurn = isFirstConversationTurn(turnNumber);
            if (isFirstTurn) {
                // Keep first turn input
                String value = row.get(inputColumnName);
                resultRow.addProperty(inputColumnName, value);
            }

            // Fill conversation level columns using the last turn, the one with a parsed trajectory
            String parsedConversationTrajectory = row.get(conversationTrajectoryColumnName);
            // A non-empty parsed trajectory marks the last turn. A conversation with no such row
            // ends up with only the input property.
            boolean isLastTurn = !StringUtils.isEmpty(parsedConversationTrajectory);
            if (isLastTurn) {
                // Extract only columns with metrics or traits at conversation level
                if (NumberUtils.isParsable(conversationId)) {
                    BigDecimal number = new BigDecimal(conversationId);
                    number = number.setScale(3, RoundingMode.HALF_UP);
                    resultRow.addProperty(conversationIdColumnName, number.toString());
                } else {
                    resultRow.addProperty(conversationIdColumnName, conversationId);
                }

                for (Map.Entry<String, MemColumn> conversationMetricEntry : conversationMetricColumns.entrySet()) {
                    String columnName = conversationMetricEntry.getKey();
                    String value = row.get(conversationMetricEntry.getValue());
                    // NumberUtils.isCreatable accepts exponent forms such as "1.2E-5", so metrics
                    // already in scientific notation are formatted too.
                    if (NumberUtils.isCreatable(value)) {
                        BigDecimal number = new BigDecimal(value);
                        // Preserve scientific notation for very small values (< 0.001) to avoid losing precision
                        value = formatNumericMetric(number);
                    }
                    resultRow.addProperty(columnName, value);
                }
            }
        }
    }

    /**
     * Turn "0", "0.0" and "0.000" all count as first. Null, blank, non-numeric and exponent forms
     * count as not first.
     */
    private static boolean isFirstConversationTurn(String turnNumber) {
        if (!NumberUtils.isParsable(turnNumber)) { // does not work for scientific notation
            return false;
        }
        return BigDecimal.ZERO.compareTo(new BigDecimal(turnNumber)) == 0;
    }

    /**
     * Joins the samples of several evaluations on their input value. Each evaluation's columns get
     * a " for <name>" suffix, and "Input" is shared. A merged row is kept only when its number of
     * properties equals the sample schema's column count. Otherwise it is counted as ignored for
     * each evaluation whose output it contains. Example: with evaluations A and B, an input
     * present only in A lacks B's columns, so it is dropped and counted once for A.
     */
    public static Map<AbstractGenAIModelEvaluation, Integer> buildModelComparisonSample(List<AbstractGenAIModelEvaluation> genAIModelEvaluations, String sampleId, Schema sampleSchema, String modelComparisonId, String projectKey) throws Exception {
        MemTable sampleTable = new MemTable();

        // Get all row samples by me
        Map<AbstractGenAIModelEvaluation, MemTable> allTables = new LinkedHashMap<>();
        for (AbstractGenAIModelEvaluation me: genAIModelEvaluations) {
            // Every evaluation's table is loaded before merging, each capped at the evaluation
            // line limit.
            allTables.put(me, extractModelEvaluationSample(me.ref));
        }

        Map<String, JsonObject> rowByInput = new LinkedHashMap<>();

        for (AbstractGenAIModelEvaluation me: genAIModelEvaluations) {
            MemTable table = allTables.get(me);
            // Prompt and agent-log formats use the parsed input and output columns. Other formats
            // use the configured names.
            String inputColumnName = me.inputFormat.isPromptOrAgentLogs() ? "dkuReconstructedInput" : me.inputColumnName;
            String outputColumnName = me.inputFormat.isPromptOrAgentLogs() ? "dkuParsedOutput" : me.outputColumnName;
            String contextColumnName = null;
            String actualToolCallsColumnName = null;
            String referenceToolCallsColumnName = null;
            String conversationIdColumnName = null;
            String conversationSortingKeyColumnName = null;

            if (me instanceof LLMModelEvaluation llmme) {
                // LLMME
                contextColumnName = llmme.inputFormat.isPromptOrAnswers() ? "dkuParsedContexts" : llmme.contextColumnName; // llmme
            }
            if (me instanceof AgentModelEvaluation agentme) {
                // AgentME
                actualToolCallsColumnName = agentme.inputFormat.isPromptOrAgentLogs() ? "dkuParsedTrajectory" : agentme.actualToolCallsColumnName; // agentme
                referenceToolCallsColumnName = agentme.referenceToolCallsColumnName; // agentme
                // Conversation id and sorting key columns are mapped only when the agent
                // evaluation has conversations.
                if (agentme.hasConversations) {
                    conversationIdColumnName = agentme.conversationIdColumnName; // agentme
                    conversationSortingKeyColumnName = agentme.conversationSortingKeyColumnName; // agentme
                }
            }

            String meName = me.userMeta.name;
            MemTable.RowsIterator rows = table.getInterruptibleRows();
            while (rows.hasNext()) {
                MemRow row = rows.next();

                // This value is the join key. LinkedHashMap accepts null, so all rows whose input
                // is null merge into one entry.
                String inputValue = row.get(inputColumnName);

                // A new object is used for an unseen input. Repeated inputs, within one evaluation
                // or across several, merge into the same object, and a later value for the same
                // property replaces the earlier one.
                JsonObject aggregatedRow = rowByInput.getOrDefault(inputValue, new JsonObject());
                for (MemColumn column : table.columnsList) {
                    String columnName = column.getName();
                    String value = row.get(columnName);
                    // Same rounding as buildModelEvaluationSample, and the rounded value is what
                    // every property below receives.
                    if (NumberUtils.isParsable(value)){ // does not work for scientific notation
                        BigDecimal number = new BigDecimal(value);
                        number = number.setScale(3, RoundingMode.HALF_UP);
                        value = number.toString();
                    }

                    // A column can match several roles and then fills each of them. Only a column
                    // matching none gets the generic name, for example "score" in evaluation "A"
                    // becomes "score for A".
                    boolean isHandledColumn = false;
                    if (columnName.equals(inputColumnName)){
                        // The unsuffixed "Input" property is shared by all evaluations, which is
                        // what lets their rows line up in one record.
                        aggregatedRow.addProperty("Input", value);
                        isHandledColumn = true;
                    }
                    if (columnName.equals(outputColumnName)){
                        aggregatedRow.addProperty("Output for " + meName, value);
                        isHandledColumn = true;
                    }
                    if (columnName.equals(me.groundTruthColumnName)) { // all
                        aggregatedRow.addProperty("Ground truth for " + meName, value);
                        isHandledColumn = true;
                    }
                    if (columnName.equals(contextColumnName)) { // llmme
                        aggregatedRow.addProperty("Context for " + meName, value);
                        isHandledColumn = true;
                    }
                    if (columnName.equals(actualToolCallsColumnName)) { // ame
                        aggregatedRow.addProperty("Actual tool calls for " + meName, value);
                        isHandledColumn = true;
                    }
                    if (columnName.equals(referenceToolCallsColumnName)) { // ame
                        aggregatedRow.addProperty("Reference tool calls for " + meName, value);
                        isHandledColumn = true;
                    }
                    if (columnName.equals(conversationIdColumnName)) { // ame hasConversation == true
                        aggregatedRow.addProperty("Conversation Id for " + meName, value);
                        isHandledColumn = true;
                    }
                    if (columnName.equals(conversationSortingKeyColumnName)) { // ame hasConversation == true
                        aggregatedRow.addProperty("Conversation Sorting key for " + meName, value);
                        isHandledColumn = true;
                    }
                    if (!isHandledColumn) {
                        aggregatedRow.addProperty(columnName + " for " + meName, value);
                    }
                }
                rowByInput.put(inputValue, aggregatedRow);
            }
        }

        // Count, per evaluation, the rows ignored because they don't have all the sample columns
        Map<AbstractGenAIModelEvaluation, Integer> nbOfIgnoredRowsPerMe = new HashMap<>(); // AbstractME -> count


        // Create MemTable from JsonRows
        for (JsonObject row : rowByInput.values()) {
            // Completeness is judged by property count alone, against the number of columns in the
            // supplied schema.
            if (row.keySet().size() == sampleSchema.columns.size()) {
                sampleTable.addRowFromJsonObject(row);
            } else {
                // Fill nbOfIgnoredRowsPerMe
                for (AbstractGenAIModelEvaluation me: genAIModelEvaluations) {
                    // Check for output of this me
                    if (row.keySet().contains("Output for " + me.userMeta.name)) {
                        // A row is charged to an evaluation only when it holds that evaluation's
                        // output property.
                        nbOfIgnoredRowsPerMe.put(me, nbOfIgnoredRowsPerMe.getOrDefault(me, 0) + 1);
                    }
                }
            }
        }

        logger.info("Done extracting sample, got " + sampleTable.nrows() + " rows" );

        File f = DKUFileUtils.getWithin(modelComparisonSamplesDir(projectKey, modelComparisonId), sampleFilename(sampleId, DSS1_SUFFIX));
        // The comparison sample goes under the project and comparison folders, where
        // readModelComparisonSample and listModelComparisonSamples look.
        writeResultSample(f, sampleTable);
        return nbOfIgnoredRowsPerMe;
    }

    /**
     * Reads an evaluation's tab-separated sample together with its JSON schema. Both files must
     * exist, or an IllegalArgumentException asks for a new evaluation run. Rows are capped at the
     * evaluation line limit.
     */
    private static MemTable extractModelEvaluationSample(FullModelEvaluationId fme) throws Exception {
        File sampleFile = fme.getSampleWithMetricsFile();
        File sampleSchemaFile =  fme.getSampleWithMetricsSchemaFile();

        if (sampleFile.exists() && sampleSchemaFile.exists()) {
            Schema sampleSchema = JSON.parseFile(sampleSchemaFile, Schema.class);
            MemTable sampleTable = new MemTable();
            CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
            config.parseHeaderRow = false; // columns come from the separate schema file
            CSVFormatExtractor sampleExtractor = new CSVFormatExtractor(config);
            sampleExtractor.setLimit(new ExtractionLimit(MODEL_EVALUATION_SAMPLE_MAX_LINES));
            sampleExtractor.setSchema(sampleSchema, false);
            try (InputStream is = new FileInputStream(sampleFile);
                    ExternalInputStreamInput eis = new ExternalInputStreamInput(is, sampleFile.getName(), sampleFile::lastModified)) {
                sampleExtractor.run(eis.getSingleSplit(), new MemTableAppendingOutput(sampleTable), sampleTable, sampleTable);
            }
            return sampleTable;
        } else {
            throw new IllegalArgumentException("Missing sample in evaluationId " + fme.evaluationId + ". Try to run a new evaluation.");
        }
    }

    /**
     * For example ("abc", ".warn") gives "sample-abc.warn". SAMPLE_ID_PATTERN reverses this for
     * ids without dots.
     */
    public static String sampleFilename(String sampleId, String suffix) {
        return SAMPLE_FILE_PREFIX + sampleId + suffix;
    }

    /**
     * @param inputDataset The Dataset to handle
     * @return The pre-known dataset rows count, if available. Otherwise, -1 is returned.
     */
    private static int getStaticRecordCount(Dataset inputDataset) {
        // Only datasets whose metadata is a SampleDatasetMeta can report a count, taken for the
        // version set in their parameters. A null or negative count, or any other dataset type,
        // yields -1.
        DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(inputDataset);
        if (meta instanceof SampleDatasetMeta) {
            SampleDatasetMeta sampleDatasetMeta = (SampleDatasetMeta) meta;
            Integer rowCount = sampleDatasetMeta.getRowCount(inputDataset.getParamsAs(SampleDatasetParams.class).getVersionAsString());
            if (rowCount != null && rowCount >= 0) {
                return rowCount;
            }
        }
        return -1;
    }

    /**
     * The capture stops at the first dot because the character class has no dot, so the id comes
     * back the same whatever suffix follows. find() is enough because the file name starts with
     * the prefix.
     */
    private static final Pattern SAMPLE_ID_PATTERN = Pattern.compile(SAMPLE_FILE_PREFIX + "([A-Za-z0-9-~]+)\\..+");
    public static final String DSS1_SUFFIX = ".dss1";
    /**
     * Shared by the nested classes, which reach it as SampleBuilder.logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.sample");

   
    /**
     * The path has no use-case suffix appended, unlike datasetSamplesDirForAllUsers. The suffixed
     * folders are removed by clearSamplesForAllUsers.
     */
    public static void clearSamples(Dataset dataset) throws IOException {
        DKUFileUtils.deleteDirectory(datasetSamplesDir(dataset.getFullName()));
    }

    /**
     * Same path as streamingEndpointSamplesDirForAllUsers, so every user's samples of the endpoint
     * are removed.
     */
    public static void clearSamples(StreamingEndpoint streamingEndpoint) throws IOException {
        DKUFileUtils.deleteDirectory(streamingEndpointSamplesDir(streamingEndpoint.getFullId()));
    }
    
    /**
     * Folder named by the given name alone under the dataset samples root, used by clearSamples.
     */
    private static File datasetSamplesDir(String name) {
        return ApplicationConfigurator.getFile("caches", "shaker-samples", name);
    }

    /**
     * Same layout as streamingEndpointSamplesDirForAllUsers, used by clearSamples for endpoints.
     */
    private static File streamingEndpointSamplesDir(String name) {
        return ApplicationConfigurator.getFile("caches", "streaming-endpoint-samples", name);
    }
}
