/*
 * Manages one write session that loads CSV data into either a dataset or a streaming endpoint, and
 * tracks its progress through a small state machine. The constructor resolves the target and, for
 * datasets, runs schema and request checks that record failures as an ERROR state instead of
 * throwing. It also opens long-lived writers for continuous mode. Data then arrives either all at
 * once, through the writeAtOnce methods, or as repeated chunks through
 * appendContinuousChunkFromCSVStream followed by closeContinuous. Every path parses RFC 4180 CSV
 * and passes each value through handleNormalizations before writing. Other threads can observe or
 * wait on the session state because enterState signals the monitor.
 */
package com.daltetra.dip.dataflow.streaming;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.ActivityRunner;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.slave.CAKernelSession;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.streamwrite.StreamWriter;
import com.daltetra.dip.datasets.streamwrite.StreamWriterFactory;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointSimpleWriter;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

class DatasetWriteSession {

    /**
     * Captures the date, the time and an optional fractional part of a datetime string, with any
     * single character between date and time. Anything trailing, such as a zone suffix, is matched
     * but discarded.
     */
    private static final Pattern DATETIMENOTZ_EXTRACTOR = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2}).([0-9]{2}:[0-9]{2}:[0-9]{2})(\\.[0-9]+)?.*");

    /**
     * Names both the application-wide parameter read in the constructor and the recipe property
     * that attemptSetLogContext may use to override it.
     */
    private static final String HEARTBEAT_FREQUENCY_PROP = "dku.writesession.heartbeatInSeconds";

    private final String id;

    private final DatasetWriteRequest writeRequest;

    /**
     * Seconds between heartbeats. It is not final because attemptSetLogContext can replace the
     * application default after construction.
     */
    private int heartbeatFrequency;

    /**
     * The job kernel session; attemptSetLogContext and sanityChecks use it only when it is
     * non-null.
     */
    private final KernelSession jekKernelSession;

    /**
     * When non-null, attemptSetLogContext skips setting any job context.
     */
    private final CAKernelSession caKernelSession;

    private WarningsContext warningsContext;

    /**
     * Only enterState changes this value, and only along transitions allowed by
     * State.isSuccessorOf.
     */
    private State state = State.INITIALIZED;

    private Throwable error;

    /**
     * Cumulative across every continuous chunk. The writeAtOnce methods overwrite it with the
     * writer's own count once parsing ends.
     */
    private long writtenRows;

    AuthCtx authCtx;

    /**
     * Volatile so that a second closeContinuous call from another thread sees the flag and returns
     * early.
     */
    private volatile boolean closed;

    /**
     * Only one of targetDataset and targetSE is set, according to writeRequest.targetType.
     */
    private Dataset targetDataset;

    private StreamingEndpoint targetSE;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;

    /**
     * Set only for continuous writes to a dataset, and released in closeContinuous.
     */
    private DatasetHandler datasetHandler;

    /**
     * Set only for continuous writes to a dataset; checkpointContinuous and getContinuousState
     * depend on it.
     */
    private StreamWriter datasetStreamWriter;

    /**
     * Shared by every writer this session builds, so the columns created in the append methods
     * match the ones the writers expect.
     */
    private ColumnFactory columnFactory = new StreamColumnFactory();

    private RowFactory rowFactory = new StreamRowFactory();

    /**
     * Set only for continuous writes to a streaming endpoint.
     */
    private StreamingEndpointSimpleWriter streamWriteProcessor;

    DatasetWriteSession(AuthCtx authCtx, DatasetWriteRequest writeRequest, KernelSession jekKernelSession, CAKernelSession caKernelSession) throws Exception {
        // Autowiring must come first, because the DAO fields used in the switch below are null
        // until it runs.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;

        this.writeRequest = Preconditions.checkNotNull(writeRequest);
        // Ten-character random identifier returned by getSessionId.
        this.id = SecretKeyGenerator.generate(10);

        // Defaults to 3600 seconds when the application parameter is absent.
        this.heartbeatFrequency = DKUApp.getParams().getIntParam(HEARTBEAT_FREQUENCY_PROP, 3600);
        logger.info("Write session has heartbeat frequency set to " + heartbeatFrequency + " seconds");

        this.jekKernelSession = jekKernelSession;
        this.caKernelSession = caKernelSession;

        switch(writeRequest.targetType) {
        case DATASET: {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(writeRequest.fullDatasetName);
            SerializedDataset sd = datasetsDAO.getMandatory(loc);
            targetDataset = Dataset.fromSerialized(sd);
            // Sanity checks run only for dataset targets. A failure leaves the session in ERROR
            // and does not make the constructor throw, so callers must check the state or
            // getError.
            sanityChecks();
            break;
        }
        case STREAMING_ENDPOINT: {
            AnyLoc loc = AnyLoc.resolveFull(writeRequest.fullStreamingEndpointId);
            targetSE = streamingEndpointsDAO.getMandatory(loc);
            break;
        }
        case MANAGED_FOLDER:
        case SAVED_MODEL:
        case MODEL_EVALUATION_STORE:
        case RETRIEVABLE_KNOWLEDGE:
            throw new Error("unreachable");
        }

        // Continuous mode opens its writers once here and keeps them open across chunks until
        // closeContinuous. Other methods leave these fields null.
        if (writeRequest.method == DatasetWriteRequest.Method.STREAM_CONTINUOUS) {
            logger.info("Initializing stuff for continuous streaming");
            if (writeRequest.targetType == FlowComputable.FCType.DATASET) {
                datasetHandler = DatasetHandlerFactory.build(authCtx, targetDataset);
                datasetStreamWriter = StreamWriterFactory.build(authCtx, datasetHandler, writeRequest.sourceId, writeRequest.splitId);
                datasetStreamWriter.setColumnFactory(columnFactory);
            } else if (writeRequest.targetType == FlowComputable.FCType.STREAMING_ENDPOINT) {
                // Uses whatever warningsContext holds at this point in construction.
                streamWriteProcessor = StreamingEndpointsRegistry.getMeta(targetSE).getSimpleWriter(authCtx, targetSE, columnFactory, warningsContext);
                streamWriteProcessor.init();
            }
        }

    }

    public void setWarningsContext(WarningsContext warningsContext) {
        this.warningsContext = warningsContext;
    }

    /**
     * Transitions: INITIALIZED goes to STREAMING or ERROR, STREAMING goes to
     * WAITING_FOR_MORE_DATA, SUCCESS or ERROR, and WAITING_FOR_MORE_DATA returns to STREAMING or
     * ends in SUCCESS or ERROR. No constant lists SUCCESS or ERROR as a predecessor, so both are
     * terminal. No state is its own successor, so re-entering the current state throws.
     */
    public enum State {
        INITIALIZED,
        STREAMING,
        WAITING_FOR_MORE_DATA(STREAMING),
        SUCCESS(STREAMING, WAITING_FOR_MORE_DATA),
        ERROR(STREAMING, INITIALIZED, WAITING_FOR_MORE_DATA);

        private State[] predecessors;

        // STREAMING's predecessors include a constant declared after it
        static {
            // The enum constructor cannot name WAITING_FOR_MORE_DATA before that constant exists.
            // This block runs after every constant has been built and replaces the empty array
            // STREAMING got from its constructor.
            STREAMING.predecessors = new State[]{INITIALIZED, WAITING_FOR_MORE_DATA};
        }

        private State(State... predecessors) {
            this.predecessors = predecessors;
        }

        /**
         * Linear scan over the predecessor list. For example, SUCCESS.isSuccessorOf(INITIALIZED)
         * is false, so a session cannot succeed before it has streamed.
         */
        public boolean isSuccessorOf(State previous) {
            for (State state : predecessors) {
                if (state == previous) {
                    return true;
                }
            }
            return false;
        }
    }

    public synchronized long getWrittenRows() {
        return writtenRows;
    }

    public synchronized void setWrittenRows(long v) {
        this.writtenRows = v;
    }


    /**
     * One-shot write from a file. The try-with-resources block closes the writer whether parsing
     * succeeds or fails, but no cancel call is made. If an exception escapes, the session stays in
     * STREAMING.
     */
    public void writeAtOnceFromCSVFile(Schema dataSchema, File dataFile) throws Exception {
        synchronized(this) {
            // Throws if the session is not in INITIALIZED or WAITING_FOR_MORE_DATA, so a second
            // one-shot write on the same session fails before opening any writer.
            enterState(State.STREAMING);
        }
        try (DatasetWriter writer = DatasetWriter.build(authCtx, getTargetDataset(),
                writeRequest.partitionSpec, warningsContext, writeRequest.writeMode,
                writeRequest.fixedId, columnFactory)) {
            try (FileInputStream fileInputStream = new FileInputStream(dataFile)) {
                appendFromCSVStream(writer, dataSchema, fileInputStream);
            }
            // Replaces the count that appendFromCSVStream built up with the writer's own figure.
            writtenRows = writer.getWrittenRows();
        }
        synchronized(this) {
            enterState(State.SUCCESS);
        }
    }

    /**
     * One-shot write from a caller-supplied stream. The stream is not closed here. On failure the
     * writer is cancelled and then still closed by the finally block, and the original exception
     * is rethrown.
     */
    public void writeAtOnceFromCSVStream(Schema dataSchema, InputStream is) throws Exception {
        synchronized(this) {
            enterState(State.STREAMING);
        }
        DatasetWriter writer = DatasetWriter.build(authCtx, getTargetDataset(),
                writeRequest.partitionSpec, warningsContext, writeRequest.writeMode,
                writeRequest.fixedId, columnFactory);
        try {
            appendFromCSVStream(writer, dataSchema, is);
            writtenRows = writer.getWrittenRows();
        } catch (Exception e) {
            try {
                writer.cancel();
            } catch (Exception e2) {
                logger.error("Unable to cancel() output writer", e2);
            }
            // TODO Move to error state
            throw e;
        } finally {
            writer.close();
        }
        synchronized(this) {
            enterState(State.SUCCESS);
        }
    }


    /**
     * Appends one chunk in continuous mode. The constructor must have opened the matching writer,
     * which means the request method was STREAM_CONTINUOUS. Each call rebuilds the column list and
     * normalization flags from the request schema, then writes rows until the CSV input is
     * exhausted.
     */
    public void appendContinuousChunkFromCSVStream(InputStream is) throws Exception {
        logger.info("Appending continuous chunk from CSV stream");
        assert writeRequest != null;
        assert writeRequest.dataSchema != null;

        List<Column> columns = new ArrayList<>();
        List<Boolean> needIntegerNormalization = new ArrayList<>();
        List<Boolean> needDateOnlyNormalization = new ArrayList<>();
        List<Boolean> needDatetimeNoTzNormalization = new ArrayList<>();

        switch(writeRequest.targetType) {
        case DATASET:
            // Each request column is looked up by name in the target dataset schema. A name that
            // is missing there gets false for all three flags, so its values are written
            // unchanged.
            for (SchemaColumn sc : writeRequest.dataSchema.getColumns()) {
                columns.add(datasetStreamWriter.getColumnFactory().column(sc.getName()));
                SchemaColumn datasetSC = targetDataset.getSchema().getColumn(sc.getName());
                if (datasetSC != null && datasetSC.getType().isInteger()) {
                    needIntegerNormalization.add(true);
                } else {
                    needIntegerNormalization.add(false);
                }
                if (datasetSC != null && datasetSC.getType() == Type.DATEONLY) {
                    needDateOnlyNormalization.add(true);
                } else {
                    needDateOnlyNormalization.add(false);
                }
                if (datasetSC != null && datasetSC.getType() == Type.DATETIMENOTZ) {
                    needDatetimeNoTzNormalization.add(true);
                } else {
                    needDatetimeNoTzNormalization.add(false);
                }
            }
            break;
        case STREAMING_ENDPOINT:
            // Same flag derivation as for datasets, but against the streaming endpoint schema and
            // with the session's own column factory.
            for (SchemaColumn sc : writeRequest.dataSchema.getColumns()) {
                columns.add(columnFactory.column(sc.getName()));
                SchemaColumn streamingEndpointSC = targetSE.schema.getColumn(sc.getName());
                if (streamingEndpointSC != null && streamingEndpointSC.getType().isInteger()) {
                    needIntegerNormalization.add(true);
                } else {
                    needIntegerNormalization.add(false);
                }
                if (streamingEndpointSC != null && streamingEndpointSC.getType() == Type.DATEONLY) {
                    needDateOnlyNormalization.add(true);
                } else {
                    needDateOnlyNormalization.add(false);
                }
                if (streamingEndpointSC != null && streamingEndpointSC.getType() == Type.DATETIMENOTZ) {
                    needDatetimeNoTzNormalization.add(true);
                } else {
                    needDatetimeNoTzNormalization.add(false);
                }
            }
            break;
        case MANAGED_FOLDER:
        case SAVED_MODEL:
        case MODEL_EVALUATION_STORE:
        case RETRIEVABLE_KNOWLEDGE:
            throw new Error("unreachable");
        }

        synchronized(this) {
            // STREAMING is allowed from INITIALIZED, for the first chunk, and from
            // WAITING_FOR_MORE_DATA, for later chunks. Two chunks running at once are rejected
            // because STREAMING cannot follow itself.
            enterState(State.STREAMING);
        }

        BufferedInputStream bis = new BufferedInputStream(is);
        InputStreamLineReader islr = new InputStreamLineReader(bis, StandardCharsets.UTF_8);
        RFC4180CSVParser csvParser = new RFC4180CSVParser(islr, ',');
        // Reused for every record; handleNormalizations copies values out before the next parse
        // fills it again.
        List<String> rowBuffer = new ArrayList<>();

        switch(writeRequest.targetType) {
        case DATASET:
            assert (datasetStreamWriter != null);
            while (csvParser.next(rowBuffer)) {
                Row row = rowFactory.row();
                handleNormalizations(row, rowBuffer, needIntegerNormalization, needDateOnlyNormalization, needDatetimeNoTzNormalization, columns);
                datasetStreamWriter.append(row);
                // writtenRows keeps counting across chunks, so this logs every 10,000 rows in
                // total, not per chunk.
                if (++writtenRows % 10000L == 0L) {
                    logger.info("Emitted " + writtenRows + " rows");
                }
            }
            break;
        case STREAMING_ENDPOINT:
            while (csvParser.next(rowBuffer)) {
                Row row = rowFactory.row();
                handleNormalizations(row, rowBuffer, needIntegerNormalization, needDateOnlyNormalization, needDatetimeNoTzNormalization, columns);
                streamWriteProcessor.processRow(row);
                if (++writtenRows % 10000L == 0L) {
                    logger.info("Emitted " + writtenRows + " rows");
                }
            }
            break;
        case MANAGED_FOLDER:
        case SAVED_MODEL:
        case MODEL_EVALUATION_STORE:
        case RETRIEVABLE_KNOWLEDGE:
            throw new Error("unreachable");
        }

        synchronized(this) {
            // Reached only when the whole chunk was parsed. If an exception is thrown, the state
            // stays STREAMING.
            enterState(State.WAITING_FOR_MORE_DATA);
        }
    }

    /**
     * Only valid for continuous dataset writes, the only case where datasetStreamWriter is
     * assigned.
     */
    public void checkpointContinuous(String newState) throws Exception {
        datasetStreamWriter.checkpoint(newState);
    }

    public String getContinuousState() throws Exception {
        return datasetStreamWriter.getRecordedState();
    }

    /**
     * Ends a continuous session: it cancels the writer when failed is true and finalizes it
     * otherwise. The state then moves to SUCCESS in both cases, so at least one chunk must already
     * have moved the session out of INITIALIZED, or enterState throws.
     */
    public void closeContinuous(boolean failed) throws Exception {
        if (closed) {
            return;
        }

        // The flag is set before closing, so a close that throws is never attempted again by a
        // later call.
        closed = true;
        switch(writeRequest.targetType) {
        case DATASET:
            try {
                if (failed) {
                    datasetStreamWriter.cancel();
                } else {
                    datasetStreamWriter.close();
                }
            } finally {
                // The handler is released even when closing or cancelling the stream writer
                // throws.
                datasetHandler.close();
            }
            break;
        case STREAMING_ENDPOINT:
            if (failed) {
                streamWriteProcessor.cancel();
            } else {
                streamWriteProcessor.postProcess();
            }
            break;
        case MANAGED_FOLDER:
        case SAVED_MODEL:
        case MODEL_EVALUATION_STORE:
        case RETRIEVABLE_KNOWLEDGE:
            throw new Error("unreachable");
        }
        synchronized(this) {
            enterState(State.SUCCESS);
        }
    }

    /**
     * Shared parser for the one-shot writes. Columns, rows and the schema used for flag lookup all
     * come from the writer, not from the session fields, and every row passes through
     * writer.appendRow.
     */
    private void appendFromCSVStream(DatasetWriter writer, Schema dataSchema, InputStream is) throws IOException, Exception {
        List<Column> columns = new ArrayList<>();
        List<Boolean> needIntegerNormalization = new ArrayList<>();
        List<Boolean> needDateOnlyNormalization = new ArrayList<>();
        List<Boolean> needDatetimeNoTzNormalization = new ArrayList<>();

        for (SchemaColumn sc : dataSchema.getColumns()) {
            columns.add(writer.columnFactory.column(sc.getName()));
            SchemaColumn datasetSC = writer.dataset.getSchema().getColumn(sc.getName());
            if (datasetSC != null && datasetSC.getType().isInteger()) {
                needIntegerNormalization.add(true);
            } else {
                needIntegerNormalization.add(false);
            }
            if (datasetSC != null && datasetSC.getType() == Type.DATEONLY) {
                needDateOnlyNormalization.add(true);
            } else {
                needDateOnlyNormalization.add(false);
            }
            if (datasetSC != null && datasetSC.getType() == Type.DATETIMENOTZ) {
                needDatetimeNoTzNormalization.add(true);
            } else {
                needDatetimeNoTzNormalization.add(false);
            }
        }

        BufferedInputStream bis = new BufferedInputStream(is);
        InputStreamLineReader islr = new InputStreamLineReader(bis, StandardCharsets.UTF_8);
        RFC4180CSVParser csvParser = new RFC4180CSVParser(islr, ',');
        List<String> rowBuffer = new ArrayList<>();

        while (csvParser.next(rowBuffer)) {
            Row row = writer.rowFactory.row();
            handleNormalizations(row, rowBuffer, needIntegerNormalization, needDateOnlyNormalization, needDatetimeNoTzNormalization, columns);
            writer.appendRow(row);
            // Increments the session counter per row and logs every 10,000; the caller later
            // overwrites the counter with the writer's total.
            if (++writtenRows % 10000L == 0L) {
                logger.info("Emitted " + writtenRows + " rows");
            }
        }
    }

    /**
     * Puts each parsed value into the row, rewriting it first according to the flags at the same
     * index. All lists are indexed by column position. Only the first min(columns, values)
     * positions are filled, so extra CSV fields are dropped and missing ones leave their columns
     * unset.
     */
    private void handleNormalizations(Row row, List<String> rowBuffer, List<Boolean> needIntegerNormalization,
            List<Boolean> needLocalDateNormalization, List<Boolean> needLocalDatetimeNormalization, List<Column> columns) {
        for (int i = 0; i < columns.size() && i < rowBuffer.size(); i++) {
            String v = rowBuffer.get(i);
            // Strips a trailing ".0" from values bound for integer columns, for example "42.0"
            // becomes "42". Values shorter than three characters, such as ".0", are left
            // untouched.
            if (needIntegerNormalization.get(i) && v.length() >= 3 && StringUtils.contains(v, '.')
                    && StringUtils.endsWith(v, ".0")) {
                v = v.substring(0, v.length() - 2);
            }
            // Keeps only the first ten characters for date-only columns, for example
            // "2021-03-04T00:00:00Z" becomes "2021-03-04".
            if (needLocalDateNormalization.get(i) && v.length() > 10) {
                v = v.substring(0, 10);
            }
            // Applied only when character 10 is a 'T'. For example,
            // "2021-03-04T05:06:07.123+01:00" becomes "2021-03-04 05:06:07.123". Without a
            // fraction, group 3 is null and defaultIfBlank turns it into an empty string.
            if (needLocalDatetimeNormalization.get(i) && v.length() >= 19 && v.charAt(10) == 'T') {
                Matcher m = DATETIMENOTZ_EXTRACTOR.matcher(v);
                if (m.matches()) {
                    v = m.group(1) + " " + m.group(2) + StringUtils.defaultIfBlank(m.group(3), "");
                }
            }
            row.put(columns.get(i), v);
        }
    }

    /**
     * Applies only to job-kernel sessions that have an activity id. It sets the job and current
     * activity on the calling thread, then looks through the activity's recipe properties for a
     * heartbeat override.
     */
    public void attemptSetLogContext() {
        if (caKernelSession == null && StringUtils.isNotBlank(writeRequest.activityId)) {
            ActivityRunner arunner = jekKernelSession.getJobRunner().getActivityRunner(writeRequest.activityId);
            JobContext.setJob(jekKernelSession.jobProjectKey, jekKernelSession.jobId, jekKernelSession.job);
            JobActivity activity = arunner.getActivity();
            JobContext.setCurrentActivityInThread(activity);
            // Now that the job is set, we can extract stuff out of the recipe or the job definition
            if ((activity != null) && (activity.getSubgraph() instanceof RecipeRunnableSubgraph)) {
                RecipeRunnableSubgraph recipeRunnableSubgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
                if (recipeRunnableSubgraph.getRecipe() != null) {
                    SerializedRecipe recipe = recipeRunnableSubgraph.getRecipe().getModel();
                    for (AbstractSQLConnection.CustomDatabaseProperty prop : recipe.dkuProperties) {
                        if (HEARTBEAT_FREQUENCY_PROP.equals(prop.name)) {
                            try {
                                // When several matching properties are present, the last one that
                                // parses wins. A value that does not parse keeps the previous
                                // frequency.
                                heartbeatFrequency = Integer.parseInt(prop.value);
                                logger.info("Write session fine-tuned heartbeat frequency to " + heartbeatFrequency + " seconds");
                            } catch (Exception e) {
                                logger.warn("Unable to parse heartbeat frequency property", e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Column names in schema order, used only for the warning logs in sanityChecks.
     */
    private List<String> getColNames(Schema schema) {
        List<String> colNames = new ArrayList<>(schema.getColumns().size());
        for (SchemaColumn col : schema.getColumns()) {
            colNames.add(col.getName());
        }
        return colNames;
    }

    /**
     * Validates a dataset target. Partition dimensions are removed from deep copies, so neither
     * the request schema nor the dataset schema is modified. The copies are normalized with
     * fixSchemaForComparison and compared by column count only; names and types are not checked
     * here.
     */
    private void sanityChecks() {
        try {
            Schema dataSchema = writeRequest.dataSchema;
            Schema targetSchema = targetDataset.getSchema();
            Schema dataSchemaCopy = JSON.deepCopy(dataSchema);
            Schema targetSchemaCopy = JSON.deepCopy(targetSchema);
            if (targetDataset.getPartitioningSchema().isPartitioned()) {
                for (String dimName : targetDataset.getPartitioningSchema().getDimensionNames()) {
                    dataSchemaCopy.removeColumn(dimName);
                    targetSchemaCopy.removeColumn(dimName);
                }
            }
            SchemaUtils.fixSchemaForComparison(targetDataset.getType(), targetSchemaCopy, dataSchemaCopy);
            if (dataSchemaCopy.getColumns().size() != targetSchemaCopy.getColumns().size()) {
                logger.warn("Columns in data:" + JSON.prettyLog(getColNames(dataSchemaCopy)));
                logger.warn("Columns in target:" + JSON.prettyLog(getColNames(targetSchemaCopy)));
                throw new RuntimeException("Schema incompatibility: " + dataSchemaCopy.getColumns().size() + " columns in data, "
                        + targetSchemaCopy.getColumns().size() + " columns in target dataset.");
            }

            // FILE mode needs a path that names an existing regular file, checked when the session
            // is created.
            if (writeRequest.method == DatasetWriteRequest.Method.FILE) {
                if (StringUtils.isBlank(writeRequest.dataFilePath)) {
                    throw new RuntimeException("The dataFilePath parameter is required in FILE mode");
                } else if (!new File(writeRequest.dataFilePath).isFile()) {
                    throw new RuntimeException("The file " + writeRequest.dataFilePath + " doesn't exist");
                }
            }
            // With a job kernel session, the request must name an activity that the session knows.
            if (jekKernelSession != null && (writeRequest.activityId == null || jekKernelSession.getActivityById(writeRequest.activityId) == null)) {
                throw new RuntimeException("The activity " + writeRequest.activityId + " doesn't exist.");
            }
        } catch (Throwable t) {
            logger.info("Error in session init", t);
            setError(t);
            enterState(State.ERROR);
        }
    }

    public String getSessionId() {
        return id;
    }

    public int getHeartbeatFrequency() {
        return heartbeatFrequency;
    }

    public DatasetWriteRequest getWriteRequest() {
        return writeRequest;
    }

    /**
     * Every state change passes through here. notifyAll wakes threads blocked in
     * blockUntilStateIsOneOf, and a forbidden transition leaves the state unchanged.
     */
    public synchronized void enterState(State newState) {
        if (newState.isSuccessorOf(state)) {
            state = newState;
            notifyAll();
        } else {
            throw new RuntimeException("Forbidden state transition : " + this.state + " -> " + newState);
        }
    }

    /**
     * The one-second timeout makes the loop re-check the state even without a notification; wait
     * releases the monitor so enterState can run.
     */
    public synchronized void blockUntilStateIsOneOf(State... states) throws InterruptedException {
        while (!isInState(states)) {
            wait(1000);
        }
    }

    public synchronized boolean isInState(State... states) {
        return Arrays.asList(states).contains(state);
    }

    /**
     * ERROR and SUCCESS are the terminal states of State.
     */
    public synchronized boolean isFinished() {
        return isInState(State.ERROR, State.SUCCESS);
    }

    public synchronized Throwable getError() {
        return error;
    }

    public synchronized void setError(Throwable t) {
        this.error = t;
    }

    /**
     * Keeps the first error recorded, so later failures caused by it do not replace the root
     * cause.
     */
    public synchronized void setErrorIfNoneYet(Throwable t) {
        if (error == null) {
            this.error = t;
        }
    }

    /**
     * Null for streaming endpoint targets, since the constructor only resolves a dataset for
     * DATASET requests.
     */
    public synchronized Dataset getTargetDataset() {
        return targetDataset;
    }

    public synchronized State getState() {
        return state;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets");

}
