/*
 * Runs a visual recipe by loading each input dataset into a temporary H2 database, running SQL
 * produced by a subclass against those tables, and streaming the result rows into each output
 * dataset. init() works out the effective write mode of every output and builds a directory-size
 * monitor. run() then starts the monitor, loads the inputs, calls onPreQuery once, and for each
 * output asks getSql for a query and streams its result. notifyBeforeAborting may run on another
 * thread, including the monitor itself. It shares abortNotified, runningStatement and
 * runTerminated with run() under this object's lock, cancelling the running statement and waiting
 * for run() to finish. init() must be called before run(), which uses the monitor and write modes
 * it prepares.
 */
package com.daltetra.dip.dataflow.exec.h2;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.ActivityAbortedException;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeHelper;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.utils.FilterProcessorOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class H2RecipeRunner implements AbortableRecipeRunner, Initializable {

    private static final DKULogger logger = DKULogger.getLogger("dku.h2");

    @Autowired
    private JobAuthCtxService authCtxService;

    @Autowired
    private H2dbFactory h2dbFactory;

    private static final long DEFAULT_DIRECTORY_SIZE_POLL_INTERVAL_SECONDS = 10;
    /**
     * Default size cap in MB across all monitored directories, used when the parameter is not set;
     * it becomes 20000 * 1024 * 1024 = 20,971,520,000 bytes in the monitor.
     */
    private static final int DEFAULT_DIRECTORY_MAX_SIZE_MB = 20000;

    private final JobActivity activity;
    private final DatasetsDAO datasetsDAO;

    private final RecipeRunnableSubgraph subgraph;
    private final FlowRecipe recipe;
    private final List<H2RecipeRunnerInput> sourceFlowDatasets;
    private final List<H2RecipeRunnerOutput> targetFlowDatasets;

    /**
     * Set to true only in run()'s finally block while holding the lock; notifyBeforeAborting waits
     * on this object until it turns true.
     */
    boolean runTerminated;

    // notifyBeforeAborting() and run() race against each other. Mutex abortNotified access.
    private volatile boolean abortNotified;
    /**
     * Created in init() and started in run(), so calling run() without init() fails on a null
     * monitor.
     */
    private DirectorySizeMonitorThread directorySizeMonitorThread;
    /**
     * Non-null only while stmt.execute is in progress, so notifyBeforeAborting can cancel the
     * query that is actually running; both sides access it under the lock.
     */
    private Statement runningStatement;
    /**
     * Owns the H2 database built in the constructor; run() closes that database through
     * try-with-resources once all outputs are written.
     */
    private final DatasetToH2Loader h2Loader;

    /**
     * When non-null, the same list is passed to the loader for every input; when null, the loader
     * receives null.
     */
    List<String> requiredColumnsForAllInputs;

    /**
     * Overwritten for each output in run() and read by runQueryToDataset, so it holds the query of
     * the output currently being processed.
     */
    String sqlQuery;

    /**
     * Describes one input: a null preSelection is replaced by a full selection in run();
     * virtualColumns is not set by the constructor and stays null unless the caller assigns it.
     */
    public static class H2RecipeRunnerInput {
        public StreamableDatasetSelection preSelection;
        public FlowDataset flowDataset;
        public List<JoinRecipeHelper.SimpleVirtualColumn> virtualColumns;

        public H2RecipeRunnerInput(FlowDataset flowDataset,
                                   StreamableDatasetSelection preSelection) {
            this.flowDataset = flowDataset;
            this.preSelection = preSelection;
        }
    }

    /**
     * Describes one output; writeMode is left unset here and filled in by init() before run()
     * reads it.
     */
    public static class H2RecipeRunnerOutput {
        public FilterDesc postFilter;
        public FlowDataset flowDataset;
        Output.WriteMode writeMode;

        public H2RecipeRunnerOutput(FlowDataset flowDataset, FilterDesc postFilter) {
            this.flowDataset = flowDataset;
            this.postFilter = postFilter;
        }
    }

    public H2RecipeRunner(JobActivity activity,
                          DatasetsDAO datasetsDAO,
                          StreamableDatasetSelection preSelection,
                          FilterDesc postFilter) throws Exception {
        // Convenience form for recipes with exactly one source and one target, wrapping each in a
        // single-element list.
        this(activity, datasetsDAO,
             Lists.newArrayList(new H2RecipeRunnerInput(activity.getSubgraph().getSingleSourceDataset(), preSelection)),
             Lists.newArrayList(new H2RecipeRunnerOutput(activity.getSubgraph().getSingleTargetDataset(), postFilter)));
    }

    public H2RecipeRunner(JobActivity activity,
                          DatasetsDAO datasetsDAO,
                          List<H2RecipeRunnerInput> sourceFlowDatasets,
                          List<H2RecipeRunnerOutput> targetFlowDatasets) throws Exception {
        // Must run first: authCtxService and h2dbFactory are injected here and are used a few
        // lines below to build the loader.
        SpringUtils.getInstance().autowire(this);
        this.activity = Preconditions.checkNotNull(activity);
        this.datasetsDAO = Preconditions.checkNotNull(datasetsDAO);
        this.sourceFlowDatasets = sourceFlowDatasets;
        this.targetFlowDatasets = targetFlowDatasets;
        subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        recipe = subgraph.getRecipe();
        // Fails with an IllegalArgumentException when the recipe model has no project key, because
        // the H2 database and smart names are resolved per project.
        Validate.notNull(recipe.getModel().projectKey);
        h2Loader = new DatasetToH2Loader(authCtxService.getAuthCtx(), activity.warnContext, recipe.getProjectKey(), h2dbFactory.createFor(recipe.getProjectKey()));
    }

    public void setRequiredColumns(List<String> requiredColumns) {
        this.requiredColumnsForAllInputs = requiredColumns;
    }

    /**
     * Receives a job activity whose only inputs are datasets pointing at the H2 tables loaded for
     * this run, so the query targets those tables; returning null makes run() throw an Error.
     */
    protected abstract String getSql(H2DB h2db, FlowDataset targetFlowDataset, JobActivity activity) throws Exception;

    /**
     * Hook called once after every input is loaded and before any output query runs; the default
     * does nothing.
     */
    protected void onPreQuery(H2DB dth) throws Exception {

    }

    @Override
    public void init() throws Exception {
        logger.info("Init H2 recipe runner");
        for (H2RecipeRunnerOutput target : targetFlowDatasets) {
            FlowDataset targetFlowDataset = target.flowDataset;
            Dataset ds = targetFlowDataset.getMandatory(datasetsDAO);
            try (DatasetHandler dh = DatasetHandlerFactory.build(authCtxService.getAuthCtx(), ds)) {
                // Figure out the real write mode for the output: if it's OVERWRITE and the handler handles the clear,
                // clear the target partition ourselves (unless the output does it) and use APPEND mode instead.
                DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(targetFlowDataset.getFullName());
                SerializedRecipe.RecipeOutput recipeOutput = subgraph.getRecipe().getModel().getOutputAnyRole(loc.getSmartName(recipe.getProjectKey()));
                Output.WriteMode writeMode = recipeOutput.getWriteMode();
                logger.info("Write mode : " + writeMode);
                // Example: an OVERWRITE output whose handler supports clearing gets its target
                // partition cleared here (unless the output clears it itself) and is then written
                // in APPEND mode. Any other combination keeps the mode from the recipe.
                if (writeMode == Output.WriteMode.OVERWRITE && dh.getMeta().handlesClearForOverwriteMode()) {
                    if (!dh.outputHandlesClear()) {
                        dh.clearPartitions(Lists.newArrayList(activity.getSubgraph().getTargetPartition(targetFlowDataset)));
                    }
                    // The partition has been cleared, so the writer appends
                    writeMode = Output.WriteMode.APPEND;
                    logger.info("Cleared FS dataset. Write mode : " + writeMode);
                }
                target.writeMode = writeMode;
            }
        }

        // Both the current job activity folder and the JVM temp directory (when the property is
        // set) count toward the size cap, since data loaded into H2 may land in either.
        List<File> directoriesToMonitor = new ArrayList<>();
        directoriesToMonitor.add(FlowJobUtils.getCurrentJobActivityFolder());
        String tempDirectory = System.getProperty("java.io.tmpdir");
        if (StringUtils.isNotBlank(tempDirectory)) {
            directoriesToMonitor.add(new File(tempDirectory));
        }
        // A zero or negative value for either parameter makes the monitor thread exit without
        // monitoring.
        long pollIntervalSeconds = DKUApp.getParams().getLongParam("dku.recipes.visual.h2based.directorySize.pollIntervalSeconds", DEFAULT_DIRECTORY_SIZE_POLL_INTERVAL_SECONDS);
        int directoryMaxSizeMB = DKUApp.getParams().getIntParam("dku.recipes.visual.h2based.directorySize.maxMB", DEFAULT_DIRECTORY_MAX_SIZE_MB);
        this.directorySizeMonitorThread = new DirectorySizeMonitorThread(directoriesToMonitor, directoryMaxSizeMB, pollIntervalSeconds, this);
    }

    @Override
    public void run() throws Exception {
        try {
            // Started before loading so the disk used while copying inputs into H2 is also
            // watched.
            directorySizeMonitorThread.start();
            try (H2DB h2db = h2Loader.h2db) {
                activity.setStatusMessage("Setting temporary database");
                // Each input is loaded into an H2 table named by the source dataset's full name,
                // the same name the generated recipe refers to further down.
                for (H2RecipeRunnerInput sourceFlowDataset : sourceFlowDatasets) {
                    FlowDataset fd = sourceFlowDataset.flowDataset;
                    StreamableDatasetSelection sel = sourceFlowDataset.preSelection == null ? StreamableDatasetSelection.full() : sourceFlowDataset.preSelection;
                    Dataset source = fd.getMandatory(datasetsDAO);

                    List<String> requiredColumns = null;
                    if (requiredColumnsForAllInputs != null) {
                        requiredColumns = requiredColumnsForAllInputs;
                    }
                    List<JoinRecipeHelper.SimpleVirtualColumn> virtualColumns = sourceFlowDataset.virtualColumns;
                    h2Loader.load(source, sel, source.getFullName(), requiredColumns, virtualColumns);
                }

                onPreQuery(h2db);

                for (H2RecipeRunnerOutput target : targetFlowDatasets) {
                    FlowDataset targetFlowDataset = target.flowDataset;
                    Output.WriteMode writeMode = target.writeMode;
                    FilterDesc postFilter = target.postFilter;

                    Dataset outputDataset = targetFlowDataset.getMandatory(datasetsDAO);
                    Partition targetPartition = activity.getSubgraph().getTargetPartition(targetFlowDataset);

                    // Non-SQL outputs assume UTC for values without a timezone; SQL outputs use
                    // their configured zone, or the JVM default when none is configured.
                    DateTimeZone assumedTz = DateTimeZone.UTC;
                    if (DatasetInspector.isSQL(outputDataset)) {
                        String timezone_id = outputDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(outputDataset.getProjectKey()).getAssumedJavaTzForUnknownTz();
                        if (timezone_id != null && timezone_id.length() > 0) {
                            assumedTz = DateTimeZone.forID(timezone_id);
                        } else {
                            assumedTz = DateTimeZone.getDefault();
                        }
                    }


                    // A minimal recipe with only the project key and type is assembled so getSql
                    // builds its query against the loaded H2 tables instead of the real input
                    // datasets.
                    SerializedRecipe sr = new SerializedRecipe();
                    sr.projectKey = recipe.getModel().projectKey;
                    sr.type = subgraph.getRecipe().getModel().type;
                    FlowRecipe fr = new FlowRecipe(sr);

                    for (H2RecipeRunnerInput sourceFlowDataset : sourceFlowDatasets) {
                        Dataset source = sourceFlowDataset.flowDataset.getMandatory(datasetsDAO);
                        Dataset fakeSource = new Dataset();
                        AbstractSQLDatasetHandler.AbstractSQLConfig config = new H2TemporarySQLConfig();
                        // The table name equals the source's full name, matching the name passed
                        // to h2Loader.load above, so the query finds the loaded data.
                        config.table = source.getFullName();
                        fakeSource.setParams(config);
                        fakeSource.setFullName(source.getFullName());
                        fakeSource.setSchema(source.getSchema());

                        fr.addPredecessor(new FlowDataset(fakeSource), null);
                    }
                    // The successor is the real target, so the query is generated for the actual
                    // output dataset and its schema.
                    fr.addSuccessor(targetFlowDataset, null);

                    JobActivity fakeActivity = new JobActivity(new RecipeRunnableSubgraph(fr));
                    this.sqlQuery = getSql(h2db, targetFlowDataset, fakeActivity);

                    if (sqlQuery == null) {
                        // An Error is not caught by the catch (Exception) below, so it propagates
                        // unchanged; the finally block still stops the monitor and marks the run
                        // terminated.
                        throw new Error("Could not find SQL query for " + recipe.getName());
                    }

                    runQueryToDataset(h2db, outputDataset, writeMode, postFilter, targetPartition, assumedTz);
                }
            }
        } catch (Exception e) {
            // After an abort, check() replaces the exception with a directory-size error when the
            // monitor crossed its threshold; otherwise it returns and handling continues.
            if (abortNotified) {
                directorySizeMonitorThread.check(e);
            }

            // Any IOException in the cause chain whose message reports a full device is turned
            // into a coded out-of-space error; other exceptions are rethrown as they are.
            if (findCauseMatching(e, cause -> {
                return cause instanceof IOException && cause.getMessage() != null && cause.getMessage().contains("No space left on device");
            })) {
                throw new CodedIOException(MiscCodes.ERR_MISC_ENOSPC, "Running recipe filled up disk space.");
            }

            throw e;
        } finally {
            // Stops the monitor and wakes notifyBeforeAborting, which waits on this lock for
            // runTerminated; this runs on every exit path, including an Error.
            synchronized(this) {
                directorySizeMonitorThread.disable();
                runTerminated = true;
                notifyAll();
            }
        }
    }

    /**
     * Streams the result of sqlQuery from the H2 connection into the target partition of
     * outputDataset, optionally through a post-filter, checking for abort before, after and during
     * row emission.
     */
    private void runQueryToDataset(H2DB h2db, Dataset outputDataset, Output.WriteMode writeMode, FilterDesc postFilter,
                                   Partition targetPartition, DateTimeZone assumedTz) throws Exception {
        logger.info("Opening writer");
        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();

        // The streamer writes with the write mode that init() settled on, so an overwrite already
        // cleared there is done as an append.
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtxService.getAuthCtx(), outputDataset, targetPartition, cf, activity.warnContext, writeMode);
        ProcessorOutput out = streamer.getAsOutput();
        // The post-filter wrapper is added only when the filter would actually remove rows, so an
        // empty filter costs nothing.
        if (postFilter != null && FilterDescUtils.willFilter(postFilter)) {
            out = new FilterProcessorOutput(out, cf, postFilter, outputDataset.getSchema());
        }
        logger.info("Opening reader");

        SQLConnectionProvider.SQLConnectionData connData = h2db.getConnData();
        SQLConnectionProvider.SQLConnectionWrapper conn = h2db.getConn();

        ExecutionPlanService eps = new ExecutionPlanService();
        // The plan is computed and logged before the query runs, for diagnosis only; it does not
        // affect execution.
        ExecutionPlanService.ExecutionPlan plan = eps.getExecutionPlan(conn, connData, sqlQuery);
        logger.info("Execution plan is\n" + plan);

        try(Statement stmt = SQLUtils.getProperlyStreamableStatement(connData, conn)) {
            activity.setStatusMessage("Running recipe");

            // Checking the flag and publishing the statement under the same lock as
            // notifyBeforeAborting means either the abort is seen here and nothing runs, or the
            // abort sees the statement and cancels it.
            synchronized (this) {
                if (abortNotified) {
                    throw new ActivityAbortedException();
                }
                runningStatement = stmt;
            }

            logger.info("Execute statement: ");
            logger.info(sqlQuery);
            stmt.execute(sqlQuery);

            // Once execute returns, the statement is unpublished so a later abort does not cancel
            // a finished statement; an abort that arrived during execution is raised here.
            synchronized (this) {
                runningStatement = null;
                if (abortNotified) {
                    throw new ActivityAbortedException();
                }
            }

            ResultSet rs = stmt.getResultSet();
            ResultSetMetaData meta = rs.getMetaData();

            List<Column> columns = new ArrayList<>();
            List<SchemaColumn> schemaColumns = new ArrayList<>();

            // build the columns from the output dataset schema
            for (SchemaColumn sc : outputDataset.getSchema().columns) {
                columns.add(cf.column(sc.getName()));
                // The timestamp-without-timezone-as-date option is kept only for datasets that are
                // not managed; for managed outputs it is always false.
                schemaColumns.add(new SchemaColumn(sc).withTimestampNoTzAsDate(sc.timestampNoTzAsDate && !outputDataset.isManaged()));
            }

            // Example: 5 result columns against a 4-column schema fails here, while 3 result
            // columns are accepted and only the first 3 schema columns get values.
            if (meta.getColumnCount() > schemaColumns.size()) {
                throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INCOMPATIBLE_SCHEMA,
                        String.format("Expected %s columns but output schema contains %s. " +
                                "Try to propagate the schema of the input(s) dataset(s) first.", meta.getColumnCount(), schemaColumns.size()));
            }

            activity.setStatusMessage("Emitting rows");
            logger.info("Starting to emit rows with " + columns.size() + " columns: " + columns);
            int rows = 0;
            while (rs.next()) {
                // The statement has already run, so the only way to stop a long result is this
                // per-row check of the volatile flag.
                if (abortNotified) {
                    throw new ActivityAbortedException();
                }

                Row r = rf.row();
                for(int i = 1; i <= meta.getColumnCount(); i++) {
                    String v = connData.getDialect().getValueAsDSSString(rs, meta.getColumnType(i), i, schemaColumns.get(i - 1), true,
                            schemaColumns.get(i - 1).timestampNoTzAsDate, assumedTz);
                    r.put(columns.get(i - 1), v);
                }

                out.emitRow(r);
                rows++;
                // Progress is logged every 10,000 rows, for example at rows 10000 and 20000.
                if (rows % 10000 == 0) {
                    logger.infoV("Emitted %d rows", rows);
                }
            }
            // Signals the end of data to the streamer; reached only when every row was read
            // without an abort or failure.
            out.lastRowEmitted();
        } catch (RuntimeException e) {
            logger.error("Query failed", e);
            throw e;
        }
    }

    /**
     * Applies the predicate to the given throwable and then to each cause in turn, stopping at the
     * first match. At the end of the chain it is called once with null, and any exception from
     * those later calls counts as no match. Example: a RuntimeException wrapping an IOException
     * with a full-device message fails the first test and matches on the cause.
     */
    private boolean findCauseMatching(Throwable cause, Function<Throwable, Boolean> predicate) {
        assert cause != null;

        Throwable currentCause = cause;
        boolean causeMatchesPredicate = predicate.apply(currentCause);
        while (currentCause != null && ! causeMatchesPredicate) {
            currentCause = currentCause.getCause();
            try {
                causeMatchesPredicate = predicate.apply(currentCause);
            } catch (Exception ignored) {
            }
        }

        return causeMatchesPredicate;
    }

    @Override
    public void notifyBeforeAborting() {
        Statement statementToKill;
        DatasetToH2Loader h2LoaderToKill;
        synchronized (this) {
            if (abortNotified) {
                return;
            }
            abortNotified = true;
            statementToKill = runningStatement;
            h2LoaderToKill = h2Loader;
        }
        if (statementToKill != null) {
            try {
                statementToKill.cancel();
            } catch (SQLException e) {
                logger.error("Unable to cancel statement");
            }
        }
        if (h2LoaderToKill != null) {
            h2LoaderToKill.notifyAbort();
        }
        // wait() releases the lock, letting run()'s finally block set runTerminated and call
        // notifyAll to end this loop.
        synchronized (this) {

            long start = System.currentTimeMillis();
            while (!runTerminated) {
                long end = System.currentTimeMillis();
                // After about 15 seconds of waiting, the method gives up and returns without
                // waiting further.
                if (end - start > 15 * 1000) {
                    // When the monitor triggered the abort, shutting down the H2 database unblocks
                    // run(), which then reports the directory-size error.
                    if (directorySizeMonitorThread.exceededSize > 0) {
                        // we want to abort the activity with the associated error
                        if (h2LoaderToKill != null) {
                            try {
                                h2LoaderToKill.h2db.shutdown();
                                // the above line should have unblocked the run() method ; when it exits, a custom exception is thrown
                                // so we need to return
                            } catch (SQLException | DKUSecurityException | InterruptedException e) {
                                logger.error(e);
                            }
                            // whatever the reason, we need to bail out and let the recipe finish correctly
                        }
                    } else {
                        logger.error("The H2 runner cannot be properly stopped. It'll be killed abruptly with the JEK.");
                    }
                    return;
                }
                logger.info("Waiting for the H2 runner to terminate...");
                try {
                    wait(5000);
                }
                catch (InterruptedException e){
                    // Restores the interrupt flag instead of swallowing it; the loop keeps
                    // checking runTerminated and the 15-second limit.
                    Thread.currentThread().interrupt();
                }
            }
            logger.info("H2 runner terminated!");
        }
    }


    @VisibleForTesting
    static class DirectorySizeMonitorThread extends Thread{

        private final List<File> directoriesToMonitor;
        private final long maxSizeInBytes;
        private final long pollIntervalInMs;
        private final AbortableRecipeRunner abortableRecipeRunner;
        private final AtomicBoolean enabled = new AtomicBoolean(false);
        /**
         * Stays 0 until the cap is crossed, then holds the total bytes seen; a positive value
         * tells the runner that the monitor caused the abort.
         */
        private long exceededSize = 0;

        public DirectorySizeMonitorThread(List<File> directoriesToMonitor, int maxSizeInMB, long pollIntervalInSeconds,
                                   AbortableRecipeRunner abortableRecipeRunner) {
            // Null directories are dropped, so a null entry neither breaks the size sum nor counts
            // as a directory.
            this.directoriesToMonitor = directoriesToMonitor.stream().filter(Objects::nonNull).collect(Collectors.toList());
            // The long arithmetic avoids int overflow: 20000 MB is 20,971,520,000 bytes, far above
            // the int maximum of 2,147,483,647.
            maxSizeInBytes = maxSizeInMB * 1024L * 1024L;
            pollIntervalInMs = pollIntervalInSeconds * 1000;
            this.abortableRecipeRunner = abortableRecipeRunner;
        }

        @Override
        public void run() {

            if (maxSizeInBytes <= 0 || pollIntervalInMs <=0) {
                logger.info("Max size or polling interval not greater than 0, not monitoring activity directory size");
                return;
            }

            if (directoriesToMonitor.isEmpty()) {
                logger.warn("No directories to monitor, monitor thread exiting");
                return;
            }

            String directoryNames = getDirectoryNames();

            // Monitoring is considered active only from here until disable() is called, either by
            // this thread or by the runner.
            enabled.set(true);
            logger.infoV("Start monitoring size of directories: %s, max size %d bytes, polling interval %d milliseconds", directoryNames, maxSizeInBytes, pollIntervalInMs);

            while(enabled.get()) {
                try {
                    // Sizes are summed across all directories on each poll; a failure while
                    // measuring is caught by the generic catch below and the loop continues.
                    long size = directoriesToMonitor.stream().mapToLong(FileUtils::sizeOfDirectory).sum();

                    // enabled is checked again so that a run() that has just finished and disabled
                    // the monitor during the size scan does not trigger a late abort.
                    if (size > maxSizeInBytes && enabled.get()) {
                        exceededSize = size;

                        logger.errorV("Directory(s) '%s' size over threshold, aborting activity: %d bytes (threshold is %d bytes)", directoryNames, exceededSize, maxSizeInBytes);

                        // disable this *before* giving control away
                        disable();
                        // This call blocks this thread until the runner terminates or the
                        // 15-second wait in notifyBeforeAborting ends.
                        abortableRecipeRunner.notifyBeforeAborting();
                        return;
                    } else {
                        logger.info("Directory size monitoring: " + directoryNames + " has " + size + "B");
                    }

                    Thread.sleep(pollIntervalInMs);

                } catch (InterruptedException e) {
                    logger.warn("Directory size monitoring interrupted: " + directoryNames);
                    disable();
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    logger.warn("Directory size monitoring error: " + directoryNames, e);
                }
            }
        }

        private String getDirectoryNames() {
            return directoriesToMonitor.stream().map(File::toString).collect(Collectors.joining(", "));
        }

        /**
         * Called by the runner when run() finishes and by this thread before it aborts; it only
         * stops the polling loop and does not interrupt a sleep in progress.
         */
        public void disable() {
            enabled.set(false);
        }

        /**
         * Turns an exception raised during an abort into a coded directory-size error only when
         * the threshold was crossed, logging the original exception first; otherwise it returns
         * and the caller keeps handling the original.
         */
        public void check(Exception e) {
            if (exceededSize > 0) {
                logger.warn("Job directory max size overrun likely caused recipe runner to exit early, logging original exception", e);
                String message = String.format("%s: job activity directory(s) '%s' size over threshold, activity aborted: %d bytes (threshold is %d bytes)", RecipeCodes.ERR_ACTIVITY_DIRECTORY_SIZE_LIMIT_REACHED, getDirectoryNames(), exceededSize, maxSizeInBytes);
                throw new CodedRuntimeException(RecipeCodes.ERR_ACTIVITY_DIRECTORY_SIZE_LIMIT_REACHED, message);
            }
        }
    }
}
