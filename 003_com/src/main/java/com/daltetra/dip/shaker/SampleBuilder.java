/*
 * Builds, stores, reads and deletes on-disk row samples for datasets, streaming endpoints and
 * model prediction outputs, each in its own cache directory keyed by a full name or id plus a
 * sample id. Dataset and streaming samples are built inside a future thread handed to the future
 * service, which can also rebuild the thread from JSON through the registered adapters; the
 * instance buildSample methods block until the final response and merge the returned warnings into
 * the caller's context. A dataset build starts a background record-count thread, pushes rows into
 * a MemTable, derives SampleMetadata from how the push ended, fills in the count from that thread,
 * then writes the .dss1 rows, a metadata JSON and an optional warnings file. Predicted-data
 * samples read tab-separated CSV files, each capped at 50000 lines, and stack the split data
 * beside the model output. clearSamplesWithLock waits on a per-dataset named lock before deleting.
 */
package com.daltetra.dip.shaker;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.PipelineInterruptedException;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datalayer.memimpl.MemTableHStack;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datalayer.utils.LimitProcessorOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetRecordCount;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SingleThreadPusherToMemTable;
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
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLocks;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.kafka.common.errors.InterruptException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SampleBuilder {
    /**
     * Injected by Spring and used only by the two instance buildSample methods; the static helpers
     * never touch it.
     */
    @Autowired
    private FutureService futureService;

    /**
     * Line cap passed through ExtractionLimit to every CSV read in buildPredictedDataSample_, so
     * the predictions file and the split file each contribute at most this many rows before they
     * are stacked.
     */
    public static final int PREDICTED_SAMPLE_MAX_LINES = 50000;

    /**
     * Background thread that asks the dataset handler for a fast record count while the sample is
     * being pushed, so the count can overlap the push instead of following it. Its only output is
     * the volatile recordCount field, read by completeCountDatasetRecords after a bounded join.
     */
    public static class CountDatasetRecordsThread extends Thread {
        private final AuthCtx owner;
        private final Dataset inputDataset;
        /**
         * Stays null until getRecordsFast returns, and also stays null on failure or interruption;
         * volatile so the sampling thread sees the write even when it reads without a completed
         * join.
         */
        public volatile DatasetRecordCount recordCount;

        public CountDatasetRecordsThread(AuthCtx owner, Dataset inputDataset, String threadName) {
            super(threadName);
            this.owner = owner;
            this.inputDataset = inputDataset;
        }

        @Override
        public void run() {
            // Tags this thread's resource usage as sampling for the dataset, but only when the
            // thread has no context yet.
            CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forSampling(owner, inputDataset.getProjectKey(), inputDataset.getName()));
            logger.debug("Start retrieving dataset total row count");
            // The handler is closed by try-with-resources on success, on interruption and on
            // failure alike.
            try (DatasetHandler handler = DatasetHandlerFactory.build(owner, inputDataset)) {
                recordCount = handler.getRecordsFast();
                logger.info("Dataset total row count retrieved: " + recordCount);
            } catch(InterruptedException e) {
                logger.info("Unable to retrieve dataset total row count (interrupted before completion)");
            } catch (Exception e) {
                // Any other failure is also swallowed: the sample is built without a count and the
                // metadata keeps -1.
                logger.info("Unable to retrieve dataset total row count", e);
            }
        }
    }

    /**
     * The thread starts immediately and is named after the caller's thread plus "-ctr" so its log
     * lines can be matched to the build. Callers are expected to pass it to
     * completeCountDatasetRecords, which bounds the wait and interrupts it if it is still alive.
     */
    public static CountDatasetRecordsThread startCountDatasetRecords(AuthCtx owner, Dataset inputDataset) {
        CountDatasetRecordsThread thread = new CountDatasetRecordsThread(owner, inputDataset, Thread.currentThread().getName()+"-ctr");
        thread.start();
        return thread;
    }

    /**
     * Returns the NamedLocks lock under a fixed prefix plus the given name; clearSamplesWithLock
     * passes the dataset full name.
     */
    public static ReentrantLock getComputeSampleLock(String lockName) {
        return NamedLocks.getLock("shaker.mem.computesample.dataset."+lockName);
    }

    public static void clearSamplesWithLock(Dataset dataset) throws IOException, InterruptedException {
        ReentrantLock lock = SampleBuilder.getComputeSampleLock(dataset.getFullName());

        logger.info("Waiting for sample computing");

        // lockInterruptibly lets a waiting caller be interrupted; the InterruptedException then
        // leaves without the lock held, and the finally block runs only once the lock has been
        // acquired.
        lock.lockInterruptibly();
        try {
            logger.info("Removing samples for " + dataset.getFullName());
            
            SampleBuilder.clearSamples(dataset);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null both when the file is absent and when it cannot be parsed. Parse errors are
     * logged rather than thrown, so a damaged metadata file does not stop getSampleMeta from
     * describing the sample.
     */
    public static SampleMetadata getSampleMetadata(File sampleMetadataFile) {
        if(sampleMetadataFile.isFile()) {
            try {
                return JSON.parseFile(sampleMetadataFile, SampleMetadata.class);
            } catch(Exception e) {
                logger.info("Could not parse sample metadata file:" + ExceptionUtils.getMessageWithCauses(e));
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Decides whether the sample can be called the whole dataset and what record count it may
     * claim. Partitions, a filter or a hit memory cap mean the sample rows say nothing about the
     * total, so the count becomes -1. Capped non-FULL sampling is judged per method. Everything
     * else counts as the whole dataset with tableRowCount rows. A -1 count is later filled in from
     * the count thread.
     */
    public static SampleMetadata buildSampleMetadata(boolean hasPartitions,
            int partitionCount, boolean hasFilter,
            long processedRowCount,
            boolean memoryLimitReached,
            long memoryLimitInMB,
            int tableRowCount,
            boolean maxRecordLimitOverReached,
            SamplingParam selection) {
        SampleMetadata sampleMetadata = new SampleMetadata();

        sampleMetadata.samplingMethod = selection.samplingMethod;
        sampleMetadata.maxRecords = selection.maxRecords;
        sampleMetadata.targetRatio = selection.targetRatio;

        sampleMetadata.hasFilter = hasFilter;
        sampleMetadata.partitionCount = partitionCount;

        // memoryLimitReached and memoryLimitInMB are recorded only in this branch; the other
        // branches leave them at their defaults.
        if(hasPartitions|| hasFilter || memoryLimitReached) {
            sampleMetadata.sampleIsWholeDataset = false;
            sampleMetadata.datasetRecordCount = -1; // ensure that we don't try and lie on the record count
            sampleMetadata.memoryLimitReached = memoryLimitReached;
            sampleMetadata.memoryLimitInMB = memoryLimitInMB;
        } else if (selection.maxRecords > 0 && !(selection.samplingMethod == SamplingParam.SamplingMethod.FULL)) {
            if (selection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL) {
                // We can only infer that the sample is the whole dataset when
                // we know that the limit was not reached. Which means that we
                // have to have read an additional row.
                // If the limit is reached we cannot say for sure that the
                // sample is the whole dataset, unless we actually already know
                // if from the count of thread that has maybe finished by
                // now
                sampleMetadata.sampleIsWholeDataset = !maxRecordLimitOverReached;
                // -1 here hands the count over to completeCountDatasetRecords.
                sampleMetadata.datasetRecordCount = (maxRecordLimitOverReached) ? -1 : tableRowCount;
            } else {
                // Not sure if same techniques cannot be applied when we reach the end of
                // the reservoir (tableRowCount < sampleSize), though.
                sampleMetadata.sampleIsWholeDataset = processedRowCount == tableRowCount;
                sampleMetadata.datasetRecordCount = processedRowCount;
            }
        } else {
            // maxRecords <= 0 meaning no limit was set, or sampling is deactivated
            sampleMetadata.sampleIsWholeDataset = true;
            sampleMetadata.datasetRecordCount = tableRowCount;
        }
        return sampleMetadata;
    }

    /**
     * Touches the count only when the metadata left it unknown (-1). It then waits at most one
     * extra second for the count thread and reads whatever the thread published. If the count was
     * already known, it does not wait. In both cases it interrupts a thread that is still alive,
     * so counting does not outlive the build.
     */
    public static void completeCountDatasetRecords(
            CountDatasetRecordsThread countTotalRecordsThread,
            SampleMetadata sampleMetadata) throws InterruptedException {
        if(sampleMetadata.datasetRecordCount == -1) {
            if(countTotalRecordsThread.isAlive()) {
                logger.info("countTotalRecordsThread not finished yet, give it one more second to complete.");
                countTotalRecordsThread.join(1000);
            }

            DatasetRecordCount recordCount = countTotalRecordsThread.recordCount;

            // Null when the count failed, was interrupted, or did not finish within the extra
            // second; datasetRecordCount then stays -1 and recordCountIsApproximate is left
            // unchanged.
            if(recordCount != null){
                sampleMetadata.datasetRecordCount = recordCount.count;
                sampleMetadata.recordCountIsApproximate = recordCount.isApproximate;
            }
        }

        // Reached on every path, including when the count was already known, so an unfinished
        // count is stopped instead of left running.
        if(countTotalRecordsThread.isAlive()){
            countTotalRecordsThread.interrupt();
        }
    }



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
     * Summary of one stored sample: id, computeTime taken from the rows file's last-modified time
     * in milliseconds, and metadata and warnings, either of which may be null.
     */
    public static class SampleMeta {
        public String id;
        public long computeTime;
        public SampleMetadata metadata;
        public WarningsContext.SerializedWarnings warnings;
    }
    
    /**
     * All sample caches sit under the application's caches directory: dataset samples in
     * shaker-samples/<dataset full name>, streaming ones in streaming-endpoint-samples/<endpoint
     * full id>, and predicted ones in analysis-predicted-data-samples/<model id string>.
     */
    private static File datasetsSamplesDir() {
        return ApplicationConfigurator.getFile("caches", "shaker-samples");
    }
    
    private static File datasetSamplesDir(String name) {
        return ApplicationConfigurator.getFile("caches", "shaker-samples", name);
    }

    private static File streamingEndpointSamplesDir(String name) {
        return ApplicationConfigurator.getFile("caches", "streaming-endpoint-samples", name);
    }

    private static File predictedDataSamplesDir(String name) {
        return ApplicationConfigurator.getFile("caches", "analysis-predicted-data-samples", name);
    }

    /**
     * Returns null only when the .dss1 rows file is missing; a missing or unreadable metadata or
     * warnings file just leaves that field null.
     */
    public static SampleMeta getSampleMeta(Dataset dataset, String id) {
        File f = sampleFile(dataset, id);
        if (!f.exists()) {
            return null;
        }
        SampleMeta s = new SampleMeta();
        s.id = id;
        s.computeTime = f.lastModified();
        s.metadata = getSampleMetadata(metadataFile(dataset, id));
        File warningsFile = warningFile(dataset, id);
        if(warningsFile.isFile()) {
            try {
                // A warnings parse failure is logged and ignored, like the metadata one, so the
                // sample is still reported.
                s.warnings = JSON.parseFile(warningsFile, WarningsContext.SerializedWarnings.class);
            } catch(Exception e) {
                logger.info("Could not parse sample warnings file:" + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return s;
    }

    /**
     * Streaming samples are written without a metadata file, so metadata is always null here.
     */
    public static SampleMeta getSampleMeta(StreamingEndpoint streamingEndpoint, String id) {
        File f = sampleFile(streamingEndpoint, id);
        if (!f.exists()) {
            return null;
        }
        SampleMeta s = new SampleMeta();
        s.id = id;
        s.computeTime = f.lastModified();
        File warningsFile = warningFile(streamingEndpoint, id);
        if(warningsFile.isFile()) {
            try {
                s.warnings = JSON.parseFile(warningsFile, WarningsContext.SerializedWarnings.class);
            } catch(Exception e) {
                logger.info("Could not parse sample warnings file:" + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return s;
    }

    /**
     * The .warn file is written only when there is at least one warning; with zero warnings no
     * file is written, and getSampleMeta then reports null warnings unless an existing .warn file
     * with the same id is found.
     */
    public static void dumpWarnings(Dataset dataset, String id, WarningsContext.SerializedWarnings sw) throws IOException {
        if(sw.totalCount > 0){
            JSON.prettyToFile(sw, warningFile(dataset, id));
        }
    }

    public static void dumpWarnings(StreamingEndpoint streamingEndpoint, String id, WarningsContext.SerializedWarnings sw) throws IOException {
        if(sw.totalCount > 0){
            JSON.prettyToFile(sw, warningFile(streamingEndpoint, id));
        }
    }

    /**
     * Predicted samples have only the rows file, so only id and computeTime are filled in.
     */
    public static SampleMeta getPredictedDataSampleMeta(FullModelId fmi, String sampleId) {
        File f = DKUFileUtils.getWithin(predictedDataSamplesDir(fmi.toString()), "sample-"+sampleId+".dss1");
        if (!f.exists()) {
            return null;
        }
        SampleMeta s = new SampleMeta();
        s.id = sampleId;
        s.computeTime = f.lastModified();
        return s;
    }
   
    /**
     * Deletes the dataset's whole sample directory, removing every sample id in one call, without
     * taking the named lock itself; clearSamplesWithLock wraps it in that lock.
     */
    public static void clearSamples(Dataset dataset) throws IOException {
        DKUFileUtils.deleteDirectory(datasetSamplesDir(dataset.getFullName()));
    }

    public static void clearSamples(StreamingEndpoint streamingEndpoint) throws IOException {
        DKUFileUtils.deleteDirectory(streamingEndpointSamplesDir(streamingEndpoint.getFullId()));
    }

    /**
     * Dataset sample directories are named by full name, and the filter matches names that start
     * with projectKey plus "." so that project "A" does not match directories of project "AB".
     * listFiles returns null when the directory is missing or unreadable, which is why the result
     * is null-checked.
     */
    public static void clearSamplesForProject(String projectKey) throws IOException {
        File[] files = datasetsSamplesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(projectKey + ".");
            }
        });

        if(files != null) {
            for(File datasetDir : files) {
                DKUFileUtils.deleteDirectory(datasetDir);
            }
        }
    }

    public static void clearPredictedDataSamples(FullModelId fmi) throws IOException {
        DKUFileUtils.deleteDirectory(predictedDataSamplesDir(fmi.toString()));
    }
    
    /**
     * Each sample id maps to files in one directory: sample-<id>.dss1 for rows, plus
     * .metadata.json and .warn beside it.
     */
    public static File sampleFile(Dataset dataset, String sampleId) {
        return DKUFileUtils.getWithin(datasetSamplesDir(dataset.getFullName()), "sample-"+sampleId+".dss1");
    }
    public static File sampleFile(StreamingEndpoint streamingEndpoint, String sampleId) {
        return DKUFileUtils.getWithin(streamingEndpointSamplesDir(streamingEndpoint.getFullId()), "sample-"+sampleId+".dss1");
    }
    public static File metadataFile(Dataset dataset, String sampleId) {
        return DKUFileUtils.getWithin(datasetSamplesDir(dataset.getFullName()), "sample-"+sampleId+".metadata.json");
    }

    public static File warningFile(Dataset dataset, String sampleId) {
        return DKUFileUtils.getWithin(datasetSamplesDir(dataset.getFullName()), "sample-"+sampleId+".warn");
    }

    public static File warningFile(StreamingEndpoint streamingEndpoint, String sampleId) {
        return DKUFileUtils.getWithin(streamingEndpointSamplesDir(streamingEndpoint.getFullId()), "sample-"+sampleId+".warn");
    }

    /**
     * Loads the whole sample into memory; the reader is closed once the table has been returned.
     */
    public static MemTable readSample(Dataset dataset, String sampleId) throws IOException {
        try(SampleReader sr = new SampleReader(sampleFile(dataset, sampleId), dataset)) {
            return sr.readAsMemtable();
        }
    }

    public static MemTable readSample(StreamingEndpoint streamingEndpoint, String sampleId) throws IOException {
        try(SampleReader sr = new SampleReader(sampleFile(streamingEndpoint, sampleId), streamingEndpoint)) {
            return sr.readAsMemtable();
        }
    }

    /**
     * Predicted samples are opened without a dataset or endpoint, so SampleReader is given only
     * the file.
     */
    public static MemTable readPredictedSample(FullModelId fmi, String sampleId) throws IOException {
        File f = DKUFileUtils.getWithin(predictedDataSamplesDir(fmi.toString()), "sample-"+sampleId+".dss1");
        try(SampleReader sr = new SampleReader(f)) {
            return sr.readAsMemtable();
        }
    }

    /**
     * Runs the build as a future and blocks until it ends. A null user is replaced with a "none"
     * auth context, and any other user must be a DSSAuthCtx because of the cast. A null result
     * after the final response means the future failed or was aborted, and it becomes an
     * exception. Otherwise the future's warnings are merged into the caller's context.
     */
    public void buildSample(Dataset inputDataset, String id, DatasetSelectionToMemTable selection, WarningsContext warningsContext, AuthCtx user) throws Exception {
        if(user == null) {
            user = DSSAuthCtx.newNone();
        }
        BuildSampleFutureThread ft = new BuildSampleFutureThread((DSSAuthCtx)user, id, inputDataset, selection);
        try {
            FutureResponse<WarningsContext.SerializedWarnings> future = futureService.runFuture(ft, 0L,
                    new TypeToken<FutureResponse<WarningsContext.SerializedWarnings>>() {});
            // The first response may arrive without a result; in that case block on its job id
            // until the final response.
            if(!future.hasResult) {
                future = futureService.waitForFinalResponse(future.jobId);
            }
            if(future.result == null) {
                throw new Exception("Failed to build the sample, remote future failed or was aborted.");
            }
            logger.info("Received sample future result, warningsCount="+future.result.totalCount);
            // The future keeps its own WarningsContext, created in its constructor, so warnings
            // reach the caller only through this merge.
            warningsContext.merge(future.result);
        } catch(Exception e) {
            // Every failure, including the null-result one above, is logged here and rethrown
            // unchanged.
            logger.warn("Failure while building sample", e);
            throw e;
        }
    }

    /**
     * Same run-wait-merge flow as the dataset variant, using the streaming future thread.
     */
    public void buildSample(StreamingEndpoint inputStreamingEndpoint, String id, DatasetSelectionToMemTable selection, WarningsContext warningsContext, AuthCtx user) throws Exception {
        if(user == null) {
            user = DSSAuthCtx.newNone();
        }
        BuildStreamingSampleFutureThread ft = new BuildStreamingSampleFutureThread((DSSAuthCtx)user, id, inputStreamingEndpoint, selection);
        try {
            FutureResponse<WarningsContext.SerializedWarnings> future = futureService.runFuture(ft, 0L,
                    new TypeToken<FutureResponse<WarningsContext.SerializedWarnings>>() {});
            if(!future.hasResult) {
                future = futureService.waitForFinalResponse(future.jobId);
            }
            if(future.result == null) {
                throw new Exception("Failed to build the sample, remote future failed or was aborted.");
            }
            logger.info("Received sample future result, warningsCount="+future.result.totalCount);
            warningsContext.merge(future.result);
        } catch(Exception e) {
            logger.warn("Failure while building sample", e);
            throw e;
        }
    }

    /**
     * Describes the build to the future service as action build_sample, targeting the dataset's
     * "sample" part. When called from inside another future, the display name borrows that
     * future's name: for example, parent "Run recipe" gives "Building sample for Run recipe", and
     * a parent without a payload gives "Building sample for unnamed".
     */
    public static FuturePayload buildFuturePayload(FutureThread<?> parentFuture, Dataset dataset) {
        FuturePayload fp = new FuturePayload();
        fp.action = "build_sample";
        fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("sample"));

        if(parentFuture != null) {
            FuturePayload payload = parentFuture.getPayload();

            fp.displayName = "Building sample for "
            + (payload != null ? payload.displayName : "unnamed");
        } else {
            fp.displayName = "Building sample";
        }
        return fp;
    }

    /**
     * Same payload shape for a streaming endpoint target.
     */
    public static FuturePayload buildFuturePayload(FutureThread<?> parentFuture, StreamingEndpoint streamingEndpoint) {
        FuturePayload fp = new FuturePayload();
        fp.action = "build_sample";
        fp.targets.add(DSSFuturePayloadUtils.forStreamingEndpoint(streamingEndpoint).withPart("sample"));

        if(parentFuture != null) {
            FuturePayload payload = parentFuture.getPayload();

            fp.displayName = "Building sample for "
            + (payload != null ? payload.displayName : "unnamed");
        } else {
            fp.displayName = "Building sample";
        }
        return fp;
    }

    /**
     * Future that builds and stores one dataset sample; its result is the serialized warnings
     * gathered while doing so.
     */
    private static class BuildSampleFutureThread extends FutureThread<WarningsContext.SerializedWarnings> {
        private final WarningsContext warningsContext;
        private final DatasetSelectionToMemTable selection;
        private final Dataset inputDataset;
        private final String id;
        private final FuturePayload futurePayload;

        // JSON (de)serialization so that the future can be run remotely
        static {
            // Only id, dataset (full name plus serialized form), selection and owner are carried
            // across. The warnings context and payload are rebuilt by the constructor where the
            // thread is deserialized, so the display name there depends on the deserializing
            // thread.
            JSON.registerAdapter(BuildSampleFutureThread.class, new JSON.Adapter<BuildSampleFutureThread>() {
                @Override
                public BuildSampleFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
                    String id = jsonObj.get("id").getAsString();
                    String datasetFullName = jsonObj.get("datasetFullName").getAsString();
                    SerializedDataset dataset = ctx.deserialize(jsonObj.get("inputDataset"), SerializedDataset.class);
                    Dataset inputDataset = Dataset.fromSerialized(datasetFullName, dataset);
                    DatasetSelectionToMemTable selection = ctx.deserialize(jsonObj.get("selection"), DatasetSelectionToMemTable.class);
                    return new BuildSampleFutureThread(owner, id, inputDataset, selection);
                }

                @Override
                public JsonElement serialize(BuildSampleFutureThread ft, Type type, JsonSerializationContext ctx) {
                    JsonObject ret = new JsonObject();
                    ret.addProperty("id", ft.id);
                    ret.addProperty("datasetFullName", ft.inputDataset.getFullName());
                    ret.add("inputDataset", ctx.serialize(ft.inputDataset.serialize()));
                    ret.add("selection", ctx.serialize(ft.selection));
                    ret.add("owner", ctx.serialize(ft.owner));
                    return ret;
                }
            });
        }

        public BuildSampleFutureThread(DSSAuthCtx user, String id, Dataset inputDataset, DatasetSelectionToMemTable selection) {
            super(user);
            this.id = id;
            this.inputDataset = inputDataset;
            this.selection = selection;
            this.warningsContext = new WarningsContext();
            FutureThread<?> parentFuture = null;
            // When the constructing thread is itself a future, that future becomes the parent
            // whose payload names this build.
            if(currentThread() instanceof FutureThread <?>) {
                parentFuture = (FutureThread<?>)currentThread();
            }
            this.futurePayload = buildFuturePayload(parentFuture, inputDataset);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 1.0;
        }

        /**
         * Snapshot of the warnings this thread collected; buildSample merges it on the caller's
         * side.
         */
        @Override
        public WarningsContext.SerializedWarnings getResult() {
            return this.warningsContext.getOutput();
        }

        /**
         * Runs the count thread alongside the push, derives metadata from how the push ended,
         * completes the count, then writes rows, metadata and warnings in that order. Only a
         * memory-cap overflow is tolerated during the push; any other exception ends the build
         * before anything is written.
         */
        public void execute() throws Exception {
            CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forSampling(owner, inputDataset.getProjectKey(), inputDataset.getName()));
            MemTable table = new MemTable();
            long processedRowCount = -1;
            boolean memoryLimitReached = false;
            boolean maxRecordLimitOverReached = false;

            boolean selectionHasPartition = selection.hasPartition(inputDataset);
            boolean selectionHasFilter = selection.hasFilter();

            // Variable references in the filter are expanded against the project's variables
            // before pushing; this changes selection.filter in place.
            if(selection.filter != null){
                logger.debug("Expanding variables");
                VariablesContext variablesContext = SpringUtils.getBean(VariablesService.class).getContext(inputDataset.getProjectKey());
                FilterDescUtils.expand(selection.filter, variablesContext);
            }

            // Started before the push so that counting overlaps row extraction.
            CountDatasetRecordsThread countDatasetRecordsThread = startCountDatasetRecords(owner, inputDataset);

            logger.info("Pushing with wc = " + warningsContext);
            try {
                SingleThreadPusherToMemTable pusher = new SingleThreadPusherToMemTable(owner, inputDataset, table, true);
                pusher.setDatasetSelection(selection);
                pusher.setWarningsContext(warningsContext);
                // Manual limit-ish enforcement if sampling is HEAD_SEQ
                // - note that in order for this hack to work, we presume that withPartition is false and filter is null
                if(!selectionHasPartition && !selectionHasFilter
                        && selection.samplingMethod == SamplingParam.SamplingMethod.HEAD_SEQUENTIAL && selection.maxRecords > 0) {
                    // Example with maxRecords 100: the display limit is set to 100 and the push
                    // limit is raised to 101. If 101 rows come back, the last one is removed and
                    // the flag is set, so 100 rows are kept and the metadata knows more rows
                    // exist. The finally block restores maxRecords to 100 even if the push throws.
                    try {
                        selection.maxRecordsForDisplay = selection.maxRecords;

                        selection.maxRecords++;
                        pusher.push();
                    } finally {
                        if(table.nrows() >= selection.maxRecords) {
                            table.rows.remove(table.nrows() - 1);
                            maxRecordLimitOverReached = true;
                        }
                        selection.maxRecords--;
                    }
                } else {
                    pusher.push();
                }
                // Skipped when the memory cap is hit, which leaves -1; buildSampleMetadata then
                // ignores it because memoryLimitReached selects its first branch.
                processedRowCount = pusher.getProcessedRowCount();
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                logger.warn(WarningsContext.WarningType.MEMSIZE_TRUNCATED_SAMPLE + ": The sample size limit in MB was reached");
                memoryLimitReached = true;
            }
            logger.info("Done extracting sample, nrows=" + table.nrows());

            // maxStoredBytes is converted to MB by integer division, for example 104857600 gives
            // 100, and anything below 1048576 gives 0.
            SampleMetadata sampleMetadata = buildSampleMetadata(selectionHasPartition, selection.getRequestedPartitionCount(),
                    selectionHasFilter, processedRowCount,
                    memoryLimitReached, (selection.maxStoredBytes / (1024 * 1024)),
                    table.nrows(), maxRecordLimitOverReached, selection);

            // Must follow buildSampleMetadata, since it acts only on the -1 count that method may
            // leave.
            completeCountDatasetRecords(countDatasetRecordsThread, sampleMetadata);

            File f = sampleFile(inputDataset, id);
            // Creates the per-dataset cache directory on first use.
            DKUFileUtils.mkdirsParent(f);

            try(SampleWriter sw = new SampleWriter(f)) {
                sw.writeMemTable(table);
            }

            JSON.prettyToFile(sampleMetadata, metadataFile(inputDataset, id));
            dumpWarnings(inputDataset, id, this.warningsContext.getOutput());
            logger.info("Dumped sample to disk warnings=" + this.warningsContext.getTotalCount() + " fileSize=" + f.length());
        }
    }

    /**
     * Future that captures rows from a streaming endpoint: the pusher calls back onRow, rows pass
     * through the output chain into a MemTable, and capture stops at a timeout, a limit or the end
     * of the stream. The result is written like a dataset sample but without metadata.
     */
    private static class BuildStreamingSampleFutureThread extends FutureThread<WarningsContext.SerializedWarnings> implements StreamingEndpointSimpleConsumer {
        private final WarningsContext warningsContext;
        private final DatasetSelectionToMemTable selection;
        private final StreamingEndpoint inputStreamingEndpoint;
        private final String id;
        private final FuturePayload futurePayload;
        /**
         * True only while driver.run is in progress. Paired with collectingLock, so that the
         * timeout thread's check-and-interrupt cannot run after the finally block has cleared it.
         */
        private volatile boolean collecting;
        private final Object collectingLock = new Object();
        /**
         * Built at the start of execute and used by onRow, so rows must not arrive before execute
         * sets it.
         */
        private ProcessorOutput output;

        // JSON (de)serialization so that the future can be run remotely
        static {
            JSON.registerAdapter(BuildStreamingSampleFutureThread.class, new JSON.Adapter<BuildStreamingSampleFutureThread>() {
                @Override
                public BuildStreamingSampleFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject jsonObj = jsonElement.getAsJsonObject();
                    DSSAuthCtx owner = ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);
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
            if(currentThread() instanceof FutureThread <?>) {
                parentFuture = (FutureThread<?>)currentThread();
            }
            this.futurePayload = buildFuturePayload(parentFuture, inputStreamingEndpoint);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 1.0;
        }

        @Override
        public WarningsContext.SerializedWarnings getResult() {
            return this.warningsContext.getOutput();
        }

        public void execute() throws Exception {
            MemTable table = new MemTable();
            MemTableAppendingOutput tableOutput = new MemTableAppendingOutput(table);
            // -1 means no byte cap; any other value is passed to the appending output, which
            // throws once it is exceeded.
            if(selection.maxStoredBytes > -1) {
                tableOutput.setMaxMemoryUsed(selection.maxStoredBytes);
            }
            // Rows pass through the filter (when one applies), then the row limit, then the table.
            // Because the filter wraps the limit, maxRecords counts only rows that pass the
            // filter.
            output = new LimitProcessorOutput(tableOutput, selection.maxRecords);
            if (FilterDescUtils.willFilter(selection.filter)) {
                logger.info("Filter expression: " + FilterDescUtils.getFilterRepr(selection.filter));
                output = new FilterProcessorOutput(output, table, selection.filter, inputStreamingEndpoint.schema);
            }

            logger.info("Pushing with wc = " + warningsContext);
            collecting = true;
            final StreamingEndpointSimplePusher driver = new StreamingEndpointSimplePusherFactory().build(owner, inputStreamingEndpoint, true);
            // Timeout thread: for a timeout of 30 it sleeps 30000 ms, then interrupts both the
            // pusher and this future if capture is still running. With a timeout of 0 or less it
            // exits at once, and capture ends only through the stream, the limits or an error. It
            // is not stopped when capture ends early; it finishes its sleep and finds collecting
            // false.
            Thread interruptor = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (selection.timeout > 0) {
                            Thread.sleep(1000*selection.timeout);
                            synchronized (collectingLock) {
                                if(collecting) {
                                    driver.interrupt();
                                    BuildStreamingSampleFutureThread.this.interrupt();
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        logger.warn("Timeout-producing thread interrupted");
                    }
                }
            });
            interruptor.start();
            try {
                // lastRowEmitted is called only when run returns normally; on each caught
                // exception the rows gathered so far are kept and still written.
                driver.run(this, null, table, table);
                output.lastRowEmitted();
            } catch (InterruptedException e) {
                logger.info("Stream capture timeouted");
            } catch (InterruptException e) {
                logger.info("Stream capture timeouted");
            } catch (PipelineInterruptedException e) {
                logger.info("Succeeded in fetching the sample fully");
            } catch (MemTableAppendingOutput.MemTableSizeLimitReachedException e) {
                // Unlike the dataset build, hitting the memory cap here is reported through the
                // warnings context, so it ends up in the .warn file.
                warningsContext.addWarning(WarningsContext.WarningType.MEMSIZE_TRUNCATED_SAMPLE, "The sample size limit in MB was reached", logger);
            } finally {
                synchronized (collectingLock) {
                    collecting = false;
                }
                // Clears any interrupt status the timeout thread left on this thread, so that
                // status does not carry into the file writes that follow.
                Thread.interrupted();
            }
            logger.info("Done extracting sample, nrows=" + table.nrows());

            File f = sampleFile(inputStreamingEndpoint, id);
            DKUFileUtils.mkdirsParent(f);

            try(SampleWriter sw = new SampleWriter(f)) {
                sw.writeMemTable(table);
            }

            dumpWarnings(inputStreamingEndpoint, id, this.warningsContext.getOutput());
            logger.info("Dumped sample to disk warnings=" + this.warningsContext.getTotalCount() + " fileSize=" + f.length());
        }

        @Override
        public void onRow(Row row) throws Exception {
            output.emitRow(row);
        }

        @Override
        public void onNewState(String state) throws Exception {

        }
    }

    /**
     * Reads the right-hand CSV (predictions or clusters) with a header row, and the optional
     * left-hand split file with the split schema; each is tab-separated and capped at
     * PREDICTED_SAMPLE_MAX_LINES. hStackInto puts the right columns beside the left ones, so rows
     * are paired only by their position in each file. With no left file, the predictions alone
     * form the sample. The result replaces sample-<id>.dss1 under the model's predicted-samples
     * directory.
     */
    private static void buildPredictedDataSample_(File left, File right, Schema leftSchema, FullModelId fmi, String sampleId) throws Exception {
        MemTable rightTable = new MemTable();
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
        config.parseHeaderRow = true;
        CSVFormatExtractor predictedExtractor = new CSVFormatExtractor(config);
        predictedExtractor.setLimit(new ExtractionLimit(PREDICTED_SAMPLE_MAX_LINES));


        try(InputStream is = new FileInputStream(right)) {
            try(ExternalInputStreamInput eis = new ExternalInputStreamInput(is, right.getName())) {
                predictedExtractor.run(eis.getSingleSplit(), new MemTableAppendingOutput(rightTable), rightTable, rightTable);
            }
        }

        MemTable table;
        if(left != null) {
            table = new MemTable();

            // The split file is read with the split schema, then stacked side by side with the predictions
            CSVFormatExtractor testSetExtractor = new CSVFormatExtractor(CSVFormatConfig.getStandardTabExcelFormat());
            testSetExtractor.setSchema(leftSchema, false);
            testSetExtractor.setLimit(new ExtractionLimit(PREDICTED_SAMPLE_MAX_LINES));

            try(InputStream is = new FileInputStream(left)) {
                try(ExternalInputStreamInput eis = new ExternalInputStreamInput(is, left.getName())) {
                    testSetExtractor.run(eis.getSingleSplit(), new MemTableAppendingOutput(table), table, table);
                }
            }
            MemTableHStack.hStackInto(table, rightTable);
        } else {
            table = rightTable;
        }

        logger.info("Done extracting sample, got " + table.nrows() + " rows");

        File f = DKUFileUtils.getWithin(predictedDataSamplesDir(fmi.toString()), "sample-"+sampleId+".dss1");
        DKUFileUtils.mkdirsParent(f);
        try(SampleWriter sw = new SampleWriter(f)) {
            sw.writeMemTable(table);
        }
        logger.info("Dumped sample to disk");
    }

    /**
     * Uses the full split file for k-fold splits and the test split otherwise, paired with the
     * model's predicted.csv.
     */
    public static void buildPredictedSampleForPrediction(FullModelId fmi, String sampleId, SplitDesc splitDesc) throws Exception {
        File predictedFile = fmi.getModelFile("predicted.csv");
        String datasetFilename = splitDesc.params.kfold ? splitDesc.fullPath : splitDesc.testPath;
        File dataSetPath = DKUFileUtils.getWithin(fmi.getSplitFolder(), datasetFilename);
        buildPredictedDataSample_(dataSetPath, predictedFile, splitDesc.schema, fmi, sampleId);
    }

    /**
     * Pairs the full split file with the model's clustered.csv.
     */
    public static void buildPredictedSampleForClustering(FullModelId fmi, String sampleId, SplitDesc splitDesc) throws Exception {
        File sampleFile = DKUFileUtils.getWithin(fmi.getSplitFolder(), splitDesc.fullPath);
        File clustersFile = fmi.getModelFile("clustered.csv");

        buildPredictedDataSample_(sampleFile, clustersFile, splitDesc.schema, fmi, sampleId);
    }

    /**
     * No split file is stacked, so the sample holds only predicted.csv and the null schema is
     * never used.
     */
    public static void buildPredictedSampleForTimeseriesForecast(FullModelId fmi, String sampleId) throws Exception {
        File predictedFile = fmi.getModelFile("predicted.csv");
        buildPredictedDataSample_(null, predictedFile , null, fmi, sampleId);
    }

    /**
     * Shared by the static helpers and the nested thread classes.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.sample");
}
