/*
 * Streams a dataset's rows into an HTTP response, either through a prepared script and a schema
 * the caller supplies (streamPreparedDataset) or directly in a requested format with optional
 * column, partition, filter, sampling and coloring choices (doStream). Both paths build a row
 * selection, wrap the response output stream in a StreamOutputWriter, and let a
 * UniversalSingleThreadPusher drive rows from the dataset into that writer. When a read session id
 * is given, a per-session semaphore is held for the whole stream and any failure is stored in a
 * cache instead of being thrown. verifyRead then waits for that semaphore and rethrows the stored
 * failure, so a client whose download already started can learn afterwards whether the read
 * succeeded.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutputToSIP;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.export.ExportUtils;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.input.TableColoring;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.output.JSONObjectOutputFormatter;
import com.daltetra.dip.output.OutputFormatter;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.DatasetExploreSettingsDAO;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetStreamService {

    /**
     * Failures of streams that ran with a read session id, keyed by that id; written by both
     * stream methods and read by verifyRead.
     */
    private Cache<String, Exception> readFailures;

    @PostConstruct
    public void init() {
        // For these three process types the cache has no size limit and no expiry; every other
        // process reads both limits from the application params.
        if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.JEK
                || DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.CDE
                || DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.FEK) {
            readFailures = CacheBuilder.newBuilder().build();
        } else {
            // Defaults are 10000 entries and 3600 seconds after write, so an unverified failure
            // can be evicted and a later verifyRead would then report success.
            Params params = ApplicationConfigurator.getParams();
            long cacheMaximumSize = params.getLongParam("dku.caches.dataset.readFailures.maximumSize", 10000);
            long cacheExpirationSeconds = params.getLongParam("dku.caches.dataset.readFailures.expireAfterWriteS", 3600);
            readFailures = CacheBuilder.newBuilder()
                    .maximumSize(cacheMaximumSize)
                    .expireAfterWrite(cacheExpirationSeconds, TimeUnit.SECONDS)
                    .build();
        }
    }

    /**
     * Read session id to the semaphore held by the stream currently using that id; an entry exists
     * only while a stream with a session id is running.
     */
    private final ConcurrentHashMap<String, Semaphore> readSessionLocks = new ConcurrentHashMap<>();

    @Autowired
    private ShakerStreamService shakerStreamService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetExploreSettingsDAO exploreSettingsDAO;

    /**
     * The script turns the dataset's rows into the output, so the formatter is given the requested
     * output schema rather than the dataset schema; sampling is a JSON SamplingParam and
     * partitions a JSON array of partition ids, and either may be blank.
     */
    public void streamPreparedDataset(HttpServletResponse resp, String fullDatasetName, String script, String requestedOutputSchema,
            String partitions, String sampling, DatasetLocUtils.DatasetLoc ds, Dataset dataset, AuthCtx authCtx, String contextProjectKey,
            String readSessionId) throws Exception {

        // The output is always the standard tab-separated CSV format, whatever the dataset's own
        // format.
        FormatParams oFP = CSVFormatConfig.getStandardTabExcelFormat();
        OutputFormatter of = FormatFactory.buildFormatter(authCtx, dataset.getProjectKey(), "csv", oFP);

        // Special ! we use the output schema requested by the webapp, *not the input schema*
        of.setOutputSchema(JSON.parse(requestedOutputSchema, Schema.class));
        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();
        StreamOutputWriter owr = new StreamOutputWriter(resp.getOutputStream(), of);
        owr.init(scf);
        // A non-blank contextProjectKey overrides the one carried inside the serialized script.
        SerializedShakerScript scriptObj = JSON.parse(script, SerializedShakerScript.class);
        if (StringUtils.isNotBlank(contextProjectKey)) {
            scriptObj.contextProjectKey = contextProjectKey;
        }
        logger.infoV("Starting to stream dataset %s with output schema %s", fullDatasetName, JSON.log(requestedOutputSchema));
        // Rows pushed below go through the script's processors into owr, which writes them to the
        // response.
        ProcessorOutputToSIP pipelineOut = shakerStreamService.getProcessorOutput(authCtx, ds.getProjectKey(), scriptObj, owr, scf, srf);

        UniversalSingleThreadPusher pusher = new UniversalSingleThreadPusher(authCtx, dataset, pipelineOut, scf, srf);

        final StreamableDatasetSelection datasetSelection;
        // A blank sampling string means the whole dataset is read.
        if (StringUtils.isBlank(sampling)) {
            datasetSelection = StreamableDatasetSelection.full();
        } else {
            SamplingParam sp = JSON.parse(sampling, SamplingParam.class);
            datasetSelection = StreamableDatasetSelection.fromSamplingParam(sp);
        }

        updateSelectionWithFilter(datasetSelection, partitions);

        pusher.setDatasetSelection(datasetSelection);

        // The lock is taken before the try block, so if the id is already in use the exception
        // propagates and the finally block never removes the other stream's lock.
        Semaphore readSessionLock = null;
        if (StringUtils.isNotBlank(readSessionId)) {
            readSessionLock = acquireReadSessionLock(readSessionId);
        }

        try {
            pusher.push();
            // Called only after push returns normally, to mark the end of the rows.
            pipelineOut.lastRowEmitted();
        } catch (Exception e) {
            if (StringUtils.isNotBlank(readSessionId)) {
                // The failure is stored before the finally block releases the lock, so a
                // verifyRead waiting on the lock always finds it.
                readFailures.put(readSessionId, e);
            } else {
                // Without a read session, the failure is reported to the caller directly
                throw e;
            }
        } finally {
            // After release a waiting verifyRead proceeds; after removal a new verifyRead skips
            // the wait and reads the cache directly, which already holds any failure.
            if (readSessionLock != null) {
                readSessionLock.release();
                readSessionLocks.remove(readSessionId);
            }
        }
    }

    /**
     * Partitions is a JSON string array: for example ["p1","p2"] switches the selection to
     * SELECTED with the list p1, p2; blank leaves the selection unchanged.
     */
    private static void updateSelectionWithFilter(DatasetSelection selection, String partitions) {
        if (StringUtils.isBlank(partitions)) return;

        if (!StringUtils.isBlank(partitions)) {
            String[] partitionArray = JSON.parse(partitions, String[].class);
            selection.partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.SELECTED;
            selection.selectedPartitions = Lists.newArrayList(partitionArray);
        }
    }

    /**
     * Here partitions is a partition spec resolved against the dataset's partitioning schema,
     * filterExpression is a GREL expression, and a null sampling means the full dataset.
     */
    public void doStream(HttpServletResponse resp, AuthCtx authCtx, Dataset dataset, String format, JsonObject formatParams,
                         List<String> columns, String partitions, String filterExpression, SamplingParam sampling, String readSessionId) throws Exception {
        Schema datasetSchema = dataset.getSchema();

        // Compute the restricted schema based on column selection: it will be used for
        // both output and streaming, it must be consistent
        Schema outputSchema = getRestrictedSchema(datasetSchema, columns);

        if (sampling == null) {
            sampling = SamplingParam.newFull();
        }
        StreamableDatasetSelection datasetSelection = StreamableDatasetSelection.fromSamplingParam(sampling);

        // Unlike streamPreparedDataset, partitions is parsed as a spec by PartitionFactory rather
        // than as a JSON array.
        if (!StringUtils.isBlank(partitions)) {
            datasetSelection.withSelectedPartitions(PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), partitions));
        }
        if (!StringUtils.isBlank(filterExpression)) {
            datasetSelection.filter = FilterDesc.grelFilter(filterExpression);
        }

        OutputFormatter formatter;
        String formatType = format;
        // "memory-json" bypasses the format lookup and always writes JSON objects; every other
        // value is resolved through DatasetReadAPIUtils.
        if("memory-json".equals(format)) {
            formatter = new JSONObjectOutputFormatter();
            resp.setContentType("application/json; charset=UTF-8");
        } else {
            DatasetReadAPIUtils.FormatDef fd = DatasetReadAPIUtils.getFormatDef(format, formatParams);
            formatter = FormatFactory.buildFormatter(authCtx, dataset.getProjectKey(), fd.formatMeta.getType(), fd.params);
            // Coloring is added only when the format params ask for it; if the explore settings
            // cannot be loaded the error is logged and the export continues without coloring.
            if(fd.params != null && fd.params.getApplyColoring()) {
                DatasetExploreSettings exploreSettings = null;
                try (Transaction t = transactionService.beginRead()) {
                    exploreSettings = exploreSettingsDAO.getUnsafe(dataset.getProjectKey(), dataset.getName());
                }
                catch(Exception e) {
                    logger.error("Failed to apply coloring to dataset stream", e);
                }

                if(exploreSettings != null && exploreSettings.script != null && exploreSettings.script.coloring != null) {

                    // A whole-table scheme is replaced by COLORING_GROUPS when groups are defined,
                    // otherwise by INDIVIDUAL_COLUMNS_RULES when column rules are defined; if
                    // neither exists the scheme is left as it was.
                    if(exploreSettings.script.coloring.scheme == ColoringDefinition.TableColoringScheme.ALL_COLUMNS_VALUES
                            || exploreSettings.script.coloring.scheme == ColoringDefinition.TableColoringScheme.MEANING_AND_STATUS) {

                        if (exploreSettings.script.coloring.coloringGroups != null && exploreSettings.script.coloring.coloringGroups.size() > 0) {
                            exploreSettings.script.coloring.scheme = ColoringDefinition.TableColoringScheme.COLORING_GROUPS;
                        } else if (exploreSettings.script.coloring.individualColumnsRules != null && exploreSettings.script.coloring.individualColumnsRules.size() > 0) {
                            exploreSettings.script.coloring.scheme = ColoringDefinition.TableColoringScheme.INDIVIDUAL_COLUMNS_RULES;
                        }
                    }

                    exploreSettings.script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
                    TableColoring tableColoring = ExportUtils.convertColoring(exploreSettings.script.coloring);

                    formatter.setColoring(tableColoring);
                    exploreSettings.script.contextProjectKey = exploreSettings.script.getProjectKey(dataset);
                    // Runs the explore script on the dataset in memory; the resulting table, when
                    // present, is handed to the formatter together with the coloring.
                    MemScriptRunner.TableWithReport tableWithReport = SpringUtils.getBean(DataService.class).get_NOTRANSACTION(dataset, exploreSettings.script, null, null, false, authCtx);
                    if(tableWithReport != null && tableWithReport.table != null) {
                        formatter.setMemTable(tableWithReport.table);
                    }
                }
            }
            // formatType holds the resolved type, so the geojson check below matches it, while the
            // html check compares the raw format argument.
            formatType = fd.formatMeta.getType();
        }
        // The formatter gets the restricted schema from the column selection, so only the selected
        // columns are written.
        formatter.setOutputSchema(outputSchema);

        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();
        OutputWriter out = new StreamOutputWriter(resp.getOutputStream(), formatter);
        out.init(cf);

        // Content types are set before any row is pushed, because headers cannot change once the
        // body has started.
        if("html".equals(format)) {
            resp.setContentType("text/html");
        } else if ("geojson".equals(formatType)) {
            resp.setContentType("application/json");
        }

        // Same session handling as streamPreparedDataset: a failure is kept for verifyRead only
        // when an id is given.
        Semaphore readSessionLock = null;
        if (StringUtils.isNotBlank(readSessionId)) {
            readSessionLock = acquireReadSessionLock(readSessionId);
        }

        try {
            UniversalSingleThreadPusher.push(authCtx, dataset, datasetSelection, out, cf, rf);
            out.lastRowEmitted();
        } catch (Exception e) {
            if (StringUtils.isNotBlank(readSessionId)) {
                // With a read session, the failure is kept for a later verifyRead call
                readFailures.put(readSessionId, e);
            } else {
                // Without a read session, the failure is reported to the caller directly
                throw e;
            }
        } finally {
            // Release comes after a failure has been stored, so verifyRead never acquires the lock
            // before the failure is visible.
            if (readSessionLock != null) {
                readSessionLock.release();
                readSessionLocks.remove(readSessionId);
            }
        }
    }

    /**
     * A null list keeps the full dataset schema; otherwise columns are copied in the order given,
     * so [b, a] on a schema a, b, c yields b, a, an empty list yields a schema with no columns,
     * and an unknown name is rejected as a malformed request.
     */
    private static Schema getRestrictedSchema(Schema datasetSchema, List<String> columns) {
        if (columns == null)  {
            return datasetSchema;
        } else {
            Schema restrictedSchema = new Schema();
            for (String colName : columns) {
                if (datasetSchema.getColumn(colName) == null) {
                    throw new DKUControllerBase.MalformedRequestException("Column " + colName + " does not exist in dataset");
                }
                restrictedSchema.addColumn(datasetSchema.getColumn(colName));
            }
            return restrictedSchema;
        }
    }

    private Semaphore acquireReadSessionLock(String readSessionId) throws InterruptedException {
        // The lock is held while streaming so that verifyRead waits (with a timeout) for the read to end
        Semaphore sessionLock = new Semaphore(1);
        // The semaphore is acquired before it is published in the map, so verifyRead can never
        // find an unheld lock for a running stream.
        sessionLock.acquire();
        // putIfAbsent makes the check and the insert one atomic step; a second concurrent stream
        // with the same id fails and leaves the first stream's lock in place.
        if (readSessionLocks.putIfAbsent(readSessionId, sessionLock) != null) {
            throw ErrorContext.iaef("Read session id %s already in use", readSessionId);
        }
        // Clears any failure from an earlier read that used the same id, so verifyRead reports
        // only on this read.
        readFailures.invalidate(readSessionId);
        return sessionLock;
    }

    /**
     * Returns normally when the read finished without a stored failure, or when no read with this
     * id ran at all.
     */
    public void verifyRead(String readSessionId) throws Exception {
        logger.info("Verification call for " + readSessionId);
        Semaphore readSessionLock = readSessionLocks.get(readSessionId);
        if (readSessionLock != null) {
            long readSessionLockAcquireTimeout = ApplicationConfigurator.getParams().getLongParam("dku.datasets.readSessionLockAcquisitionTimeoutS", 30);
            logger.debugV("Read session lock still exists, trying to acquire it (timeout %d seconds)", readSessionLockAcquireTimeout);
            // Waits up to the configured seconds, 30 by default, for the running stream to release
            // the lock; the permit obtained here is not given back.
            if (!readSessionLock.tryAcquire(readSessionLockAcquireTimeout, TimeUnit.SECONDS)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_GENERIC_ERROR,
                        "Timed out when trying to acquire read session lock during read verification");
            }
        }
        // getIfPresent does not remove the entry, so repeated calls keep rethrowing the same
        // failure until it expires or the id is reused.
        Exception exception = readFailures.getIfPresent(readSessionId);
        if (exception != null) {
            logger.info("Verification has something to say: " + exception.getMessage());
            throw exception;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.stream.dataset");
}
