/*
 * Runs a user-supplied shell script as a flow recipe. setPayload stores the script text, and run()
 * then writes it to script.sh in a temporary folder and picks the interpreter: the configured
 * shell binary first, then a first-line shebang, then /bin/sh. run() also fills the process
 * environment from flow and custom variables and hands the process to execute. When pipeIn is set,
 * PipeInThread streams a source dataset as tab-separated text into the script's standard input.
 * When pipeOut is set, PipeOutThread, registered by the process execution's output consumer,
 * parses standard output as tab-separated rows into the target partition and may rewrite the
 * dataset schema from the first line.
 */
package com.daltetra.dip.recipes.code.shell;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.dataflow.common.JobProcessExecution;
import com.daltetra.dip.dataflow.exec.AbstractCodeBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.DatasetWriter;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.StreamOutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.SingleWriteTransactionTransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.types.Commandline;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The inner thread classes are non-static, so they read this runner's logger, authCtxService,
 * datasetsDAO and activity directly.
 */
public class ShellScriptRecipeRunner extends AbstractCodeBasedRecipeRunner implements RecipeRunnerWithPayload {
    /**
     * Supplies the AuthCtx used for flow variables, the process execution, and the dataset reads
     * and writes done by both pipe threads.
     */
    @Autowired
    private JobAuthCtxService authCtxService;
    /**
     * Used only to stash the current single write transaction while flow variables are computed,
     * and to restore it afterwards.
     */
    @Autowired
    private SingleWriteTransactionTransactionService singleWTxService;

    private final ShellRecipeHelper helper = new ShellRecipeHelper();

    /**
     * Null until setPayload is called; run() writes it verbatim as UTF-8 and getShellCmd scans its
     * first line for a shebang.
     */
    private String scriptData;

    public ShellScriptRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String payload) {
        logger.info("SET PAYLOAD " + payload);
        // A null, empty or whitespace-only script is rejected with an Error rather than an
        // Exception, so handlers that catch Exception do not absorb it.
        if (StringUtils.isBlank(payload)) {
            throw new Error("Could not find script for " + recipe.getName() + ", or script is empty.");
        }
        this.scriptData = payload;
    }

    @Override
    public synchronized void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

    /**
     * Computes the flow variables with the single write transaction stashed; the finally block
     * restores it even when the helper throws, so later steps of the run still see the
     * transaction.
     */
    private Map<String, String> getVariablesForFlow() throws CodedException, IOException, DKUSecurityException, InterruptedException {
        AuthCtx authCtx = authCtxService.getAuthCtx();
        singleWTxService.stashTheSingleTransaction();
        try {
            return helper.getVariablesForFlow_NT(authCtx, (RecipeRunnableSubgraph) subgraph, recipe.getModel());
        } finally {
            singleWTxService.unstashTheSingleTransaction();
        }
    }

    /**
     * Layers the environment in a fixed order: the base stash, then the helper's flow variables,
     * then stash.flowVariables, then custom variables under the DKU_CUSTOM_VARIABLES_ prefix. A
     * later put wins on a duplicate key, so stash.flowVariables override the helper's values for
     * the same name.
     */
    @Override
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig, String envName)
            throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        EnvironmentStash stash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig, envName);
        stash.env.putAll(getVariablesForFlow());

        if (stash.flowVariables != null) {
            for (Map.Entry<String, String> variable : stash.flowVariables.entrySet()) {
                stash.env.put(variable.getKey(), variable.getValue());
            }
        }

        if (stash.customVariables != null) {
            for (Map.Entry<String, Object> customVariable : stash.customVariables.entrySet()) {
                Object value = customVariable.getValue();
                // strings are passed as-is, only unicode-escaped
                if (value instanceof String) {
                    // Strings skip JSON serialisation and go only through the escaping writer,
                    // which writes into the StringWriter read just below.
                    try (StringWriter wr = new StringWriter(); JSON.UnicodeEscapingWriter uew = new JSON.UnicodeEscapingWriter(wr)) {
                        uew.write((String) value);
                        stash.env.put("DKU_CUSTOM_VARIABLES_" + customVariable.getKey(), wr.toString());
                    } catch (IOException e) {
                        // Both writers declare IOException, so it is rethrown unchecked to fit
                        // inside the loop.
                        throw new RuntimeException("The impossible happened", e);
                    }
                } else if (value instanceof Boolean) {
                    // Booleans and numbers get their JSON form; any other value, including null,
                    // since null matches no instanceof test, falls through to
                    // jsonWithUnicodeEscaped.
                    stash.env.put("DKU_CUSTOM_VARIABLES_" + customVariable.getKey(), JSON.json(value));
                } else if (value instanceof Number) {
                    stash.env.put("DKU_CUSTOM_VARIABLES_" + customVariable.getKey(), JSON.json(value));
                } else {
                    stash.env.put("DKU_CUSTOM_VARIABLES_" + customVariable.getKey(), JSON.jsonWithUnicodeEscaped(customVariable.getValue()));
                }
            }
        }

        return stash;
    }

    @Override
    protected JobProcessExecution getProcessExecution() {
        return new JobProcessExecution(authCtxService.getAuthCtx(), projectKey) {
            @Override
            protected void prepareExecOutputConsumer(DKUtils.ExecOutputConsumer eoc, DKUtils.LineSubscription fwr) throws Exception {
                ShellScriptRecipeMeta.ShellScriptRecipeParams params = (ShellScriptRecipeMeta.ShellScriptRecipeParams) recipe.getModel().params;
                if (params.pipeOut != null && params.pipeOut.length() > 0) {
                    Map<String, FlowComputable> outputToComputable = helper.buildRecipeOutputToComputableMap((RecipeRunnableSubgraph) subgraph,
                            recipe.getModel());
                    SerializedRecipe.RecipeOutput pipedOutput = new SerializedRecipe.RecipeOutput(params.pipeOut);
                    // The piped output name is resolved against the recipe's project key and must
                    // match one of the recipe's declared outputs by full name.
                    FlowComputable flowTarget = outputToComputable.get(pipedOutput.getLoc(recipe.getProjectKey()).getFullName());
                    if (flowTarget == null) {
                        throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "Cannot find the piped-out dataset " + params.pipeOut);
                    }
                    if (!(flowTarget instanceof FlowDataset)) {
                        throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "The piped-out target " + params.pipeOut + " is not a dataset");
                    }

                    Dataset dataset = ((FlowDataset) flowTarget).getMandatory(datasetsDAO);
                    Partition partition = subgraph.getTargetPartition(flowTarget);
                    // The write transaction is retrieved here, on the calling thread, and handed
                    // to the new thread, which attaches it itself.
                    PipeOutThread thread = new PipeOutThread(dataset, partition, params.autoInferSchema, params.expectHeaders,
                            TransactionContext.retrieveWrite());
                    eoc.withOutputConsumer(thread);
                    // Started only after registration; until handle() feeds bytes the thread
                    // blocks reading its pipe.
                    thread.start();
                } else {
                    super.prepareExecOutputConsumer(eoc, fwr);
                }
            }
        };
    }

    @Override
    public void run() throws Exception {
        // log files
        File logFile = FlowJobUtils.getJobTouchedFile("shell-recipe", "process-out.log");
        // The same log file path is passed to execute below, which is how the process output
        // becomes visible under this status entry.
        JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Shell output", logFile, "text/plain");

        // The folder is held in try-with-resources, so its close runs when the block exits, on
        // success or exception.
        try (AutoDelete tmpFolder = FlowJobUtils.getTmpFolder("shell-recipe", "run")) {
            logger.info("Dumping the script into the temporary folder into: " + tmpFolder.getAbsolutePath());

            File tmpScript = new File(tmpFolder, "script.sh");
            Files.writeString(tmpScript.toPath(), scriptData, StandardCharsets.UTF_8);

            // Based on the configured shell binary or the shebang, we'll construct a command line
            List<String> cmd = getShellCmd(scriptData);
            // The script path is always the last argument; for a shebang "#!/usr/bin/env bash" the
            // command becomes /usr/bin/env, bash, then the absolute path of script.sh.
            cmd.add(tmpScript.getAbsolutePath());
            activity.setStatusMessage("Running shell script");

            ProcessBuilder builder = new ProcessBuilder();
            // The working directory is the temporary folder, so relative paths in the script
            // resolve beside script.sh.
            builder.directory(tmpFolder);
            // The environment comes from the overridden prepareEnvStash with no extra variables,
            // no container config and no environment name.
            builder.environment().putAll(prepareEnvStash(tmpFolder, new HashMap<>(), null, null).getAsEnvVariables(true, true, true));
            builder.command(cmd);

            CodeBasedThingHelper.OptionalInputFactory optionalInput = null;
            Map<String, FlowComputable> inputToComputable = helper.buildRecipeInputToComputableMap((RecipeRunnableSubgraph) subgraph, recipe.getModel());
            ShellScriptRecipeMeta.ShellScriptRecipeParams params = (ShellScriptRecipeMeta.ShellScriptRecipeParams) recipe.getModel().params;
            // With no pipeIn, optionalInput stays null and no input feeder is created.
            if (params.pipeIn != null && params.pipeIn.length() > 0) {
                SerializedRecipe.RecipeInput pipedInput = new SerializedRecipe.RecipeInput(params.pipeIn);
                // Same resolution as for pipeOut: the name is qualified with the recipe's project
                // key and looked up among the recipe's inputs.
                FlowComputable flowSource = inputToComputable.get(pipedInput.getLoc(recipe.getProjectKey()).getFullName());
                if (flowSource == null) {
                    throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "Cannot find the piped-in dataset " + params.pipeIn);
                }
                if (!(flowSource instanceof FlowDataset)) {
                    throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "The piped-in source " + params.pipeIn + " is not a dataset");
                }
                Dataset dataset = ((FlowDataset) flowSource).getMandatory(datasetsDAO);
                List<Partition> partitions = subgraph.getSourcePartitions(flowSource);
                // Copied into a local so the anonymous factory captures the value, alongside
                // dataset and partitions.
                boolean sendHeaders = params.sendHeaders;
                optionalInput = new CodeBasedThingHelper.OptionalInputFactory() {
                    @Override
                    public Thread prepareInputFeeder(OutputStream outputStream) {
                        // The transaction is retrieved when the feeder is prepared, on the thread
                        // calling prepareInputFeeder, and attached by PipeInThread.
                        return new PipeInThread(dataset, partitions, outputStream, sendHeaders, TransactionContext.retrieveWrite());
                    }
                };
            }
            execute(builder, logFile, optionalInput, "shell", GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_RECIPE, false);

            // Reached only if execute returns normally; sizes are then recorded from the written
            // targets.
            activity.setAllSourcesCompletelyRead();
            activity.fillTargetWrittenSizes(datasetsDAO);
            activity.setStatusMessage("Done");
        }
    }

    /**
     * Writes the selected partitions of a dataset as tab-separated text into the script's standard
     * input, closing it at the end so the script sees end of input.
     */
    private class PipeInThread extends Thread {
        private final Dataset dataset;
        private final List<Partition> partitions;
        private final OutputStream scriptInput;
        private final boolean sendHeaders;
        private final RWTransactionRef t;

        public PipeInThread(Dataset dataset, List<Partition> partitions, OutputStream scriptInput, boolean sendHeaders, RWTransactionRef t) {
            this.dataset = dataset;
            this.partitions = partitions;
            this.scriptInput = scriptInput;
            this.sendHeaders = sendHeaders;
            this.t = t;
        }

        @Override
        public void run() {
            // Attached for the thread's lifetime and detached in the finally block, whatever
            // happens in between.
            TransactionContext.attach(t);
            try {
                StreamColumnFactory scf = new StreamColumnFactory();
                StreamRowFactory srf = new StreamRowFactory();

                CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
                config.setSeparatorStr("\t");
                // sendHeaders decides through parseHeaderRow whether a header line precedes the
                // data, and the separator is set to a tab explicitly.
                config.parseHeaderRow = sendHeaders;

                CSVOutputFormatter formatter = new CSVOutputFormatter(config);
                formatter.setOutputSchema(dataset.getSchema());
                StreamableDatasetSelection sel = StreamableDatasetSelection.full();
                // The full selection is narrowed to the source partitions the subgraph chose for
                // this input.
                sel.withSelectedPartitions(partitions);
                StreamOutputWriter osow = new StreamOutputWriter(scriptInput, formatter);
                try {
                    // The header will be handled by the StreamOutputWriter
                    osow.init(scf);
                    UniversalSingleThreadPusher.push(authCtxService.getAuthCtx(), dataset, sel, osow, scf, srf);
                    // Signals the writer that pushing is over, after every row has been pushed.
                    osow.lastRowEmitted();
                } catch (Exception e) {
                    // Failures while pushing are logged and not rethrown; the finally block still
                    // closes the script input.
                    logger.error("Error while sending input to script", e);
                }
            } catch (Throwable e) {
                logger.error("Failure during pipe in to shell script", e);
            } finally {
                TransactionContext.detach(t);
                try {
                    logger.info("Closing the script input");
                    // Closing is what gives the script end of file on its standard input, so it
                    // must run even after a failure.
                    scriptInput.close();
                } catch (IOException e) {
                    logger.error("Error while closing the input to script", e);
                }
            }
        }
    }

    /**
     * Bridges the process output to a dataset: handle() receives stdout bytes on the caller's
     * thread and writes them into a pipe, run() parses that pipe on this thread, and close() ends
     * the pipe, waits for parsing and reports failure.
     */
    private class PipeOutThread extends Thread implements DKUtils.BytesSubscription {
        private final Dataset dataset;
        private final Partition partition;
        private final PipedOutputStream writeToScriptOutput;
        private final InputStream scriptOutput;
        private final StreamColumnFactory columnFactory;
        private final StreamRowFactory rowFactory;
        private final boolean autoInferSchema;
        private final boolean expectHeaders;
        private final RWTransactionRef t;

        /**
         * Starts false and becomes true only after every row has been written; close() reads it
         * after join(), which makes this thread's write visible.
         */
        private boolean success;

        public PipeOutThread(Dataset dataset, Partition partition, boolean autoInferSchema, boolean expectHeaders, RWTransactionRef t) throws IOException {
            this.dataset = dataset;
            this.partition = partition;
            this.writeToScriptOutput = new PipedOutputStream();
            // A 1 MiB pipe buffer; when it is full, handle() blocks until this thread reads, so
            // writer and reader must stay on different threads.
            this.scriptOutput = new PipedInputStream(writeToScriptOutput, 1024 * 1024);
            this.autoInferSchema = autoInferSchema;
            this.expectHeaders = expectHeaders;
            this.t = t;
            this.columnFactory = new StreamColumnFactory();
            this.rowFactory = new StreamRowFactory();
        }

        @Override
        public void run() {
            TransactionContext.attach(t);
            try {
                InputStreamLineReader islr = new InputStreamLineReader(new BufferedInputStream(scriptOutput), StandardCharsets.UTF_8);
                // Each call to next fills rowBuffer with one record's fields split on tabs, and
                // returns false at end of input.
                RFC4180CSVParser csvParser = new RFC4180CSVParser(islr, '\t');

                List<String> rowBuffer = new ArrayList<>();
                List<Column> columns = new ArrayList<>();
                boolean firstRowConsumed = false;
                if (autoInferSchema) {
                    try {
                        // The first record is consumed here, so later code must decide whether it
                        // was a header or a data row.
                        if (csvParser.next(rowBuffer)) {
                            firstRowConsumed = true;
                            List<SchemaColumn> existingColumns = dataset.getSchema().getColumns();
                            List<SchemaColumn> suggestedColumns = Lists.newArrayList();
                            // With headers, the first record gives the column names; otherwise
                            // three fields, for example, give col_0, col_1 and col_2, all typed
                            // STRING.
                            if (expectHeaders) {
                                for (String columnName : rowBuffer) {
                                    suggestedColumns.add(new SchemaColumn(columnName, Type.STRING));
                                }
                            } else {
                                for (int i = 0; i < rowBuffer.size(); i++) {
                                    suggestedColumns.add(new SchemaColumn("col_" + i, Type.STRING));
                                }
                            }

                            // Existing names are registered with the transmogrifier before any new
                            // name goes through it, and also kept in a set for exact matches.
                            StringTransmogrifier transmogrifier = new StringTransmogrifier();
                            Set<String> existingColumnsNames = Sets.newHashSet();
                            for (SchemaColumn c : existingColumns) {
                                transmogrifier.addAlreadyTransmogrified(c.getName());
                                existingColumnsNames.add(c.getName());
                            }

                            Schema schema = new Schema();
                            // Merges by position up to the longer list. With headers, existing a,
                            // b, c and first record a, x give a, then transmogrified x, then c.
                            // Without headers, existing a, b and three fields give a, b, then
                            // transmogrified col_2.
                            for (int i = 0; i < Math.max(existingColumns.size(), suggestedColumns.size()); i++) {
                                if (i < suggestedColumns.size() && i < existingColumns.size()) {
                                    // we have a new suggested column and know the destination
                                    SchemaColumn suggestedColumn = suggestedColumns.get(i);

                                    if (expectHeaders) {
                                        String suggestedName = suggestedColumn.getName();
                                        // A header already present anywhere in the existing schema
                                        // is kept verbatim at this position; only unknown names
                                        // are transmogrified.
                                        String newName = existingColumnsNames.contains(suggestedName) ? suggestedName : transmogrifier.transmogrify(suggestedName);

                                        schema.addColumn(newName, suggestedColumn.getType());
                                    } else {
                                        // we're not using column names, just take the one we've found so that we can keep order
                                        schema.addColumn(existingColumns.get(i));
                                    }
                                } else if (i < suggestedColumns.size()) {
                                    // we still have new columns but no more of the existing ones
                                    // we will append them
                                    SchemaColumn suggestedColumn = suggestedColumns.get(i);
                                    schema.addColumn(transmogrifier.transmogrify(suggestedColumn.getName()), suggestedColumn.getType());
                                } else {
                                    // we have existing columns but no more of the new ones
                                    // we'll fill these with empty values when the rows arrives
                                    schema.addColumn(existingColumns.get(i));
                                }
                            }
                            // A JSON snapshot taken before the copy, so a real change can be
                            // detected afterwards.
                            String oldSchema = JSON.json(dataset.getSchema());

                            logger.info("Overriding the schema of the dataset");
                            // A serialised copy carries the merged schema into copySchema, which
                            // writes it onto the real dataset; the schema is then read back from
                            // that dataset.
                            Dataset outputDataset = Dataset.fromSerialized(dataset.serialize());
                            outputDataset.setSchema(schema);
                            ManagedDatasetsHelper.copySchema(authCtxService.getAuthCtx(), outputDataset.getSchema(), dataset);
                            schema = dataset.getSchema();
                            // Propagation and saving happen only when the stored schema actually
                            // changed.
                            if (!JSON.json(schema).equals(oldSchema)) {
                                KernelSession.propagateSchemaToJekOrBackend(dataset.getFullName(), schema);
                                datasetsDAO.save(dataset.serialize());
                            }
                            // Columns follow the dataset's resulting schema order, so field i of
                            // every row maps to column i.
                            for (SchemaColumn sc : dataset.getSchema().getColumns()) {
                                columns.add(columnFactory.column(sc.getName()));
                            }
                        } else {
                            // Empty output fails only when headers are expected; otherwise columns
                            // stay empty and, since the parser has already reached the end, no
                            // rows are written.
                            if (expectHeaders) {
                                throw new Exception("The script didn't publish any data on its output, expected at least a header line");
                            }
                            logger.info("Could not read first line of output to detect the schema");
                        }
                    } catch (Exception e) {
                        logger.error("Error while reading first line of output to detect the schema", e);
                        success = false;
                        // Returning here still runs the outer finally, which detaches the
                        // transaction and closes the pipe.
                        return;
                    }
                } else {
                    // Columns derive from the dataset passed in parameter
                    for (SchemaColumn sc : dataset.getSchema().getColumns()) {
                        columns.add(columnFactory.column(sc.getName()));
                    }
                }

                // The target partition is overwritten, and the writer is closed by
                // try-with-resources once the rows are appended or a failure occurs.
                try (DatasetWriter writer = DatasetWriter.build(authCtxService.getAuthCtx(), dataset, partition, activity.warnContext, Output.WriteMode.OVERWRITE, null,
                        columnFactory)) {
                    // expectHeaders affects row writing only together with autoInferSchema;
                    // without inference every record, the first included, is written as a row.
                    if (autoInferSchema && !expectHeaders && firstRowConsumed) {
                        // we've already consumed the first line, can't do otherwise
                        outputRow(rowBuffer, columns, writer);
                    }
                    while (csvParser.next(rowBuffer)) {
                        outputRow(rowBuffer, columns, writer);
                    }

                    success = true;
                } catch (Exception e) {
                    logger.error("Error while reading output from script", e);
                    success = false;
                }

            } catch (Throwable e) {
                logger.error("Failure during pipe out from shell script", e);
            } finally {
                TransactionContext.detach(t);
                try {
                    logger.info("Close the script output");
                    // Closes the reading end of the pipe after parsing ends.
                    scriptOutput.close();
                } catch (IOException e) {
                    logger.error("Error while closing the output from script", e);
                    // A failed close also marks the piping as failed, so close() reports it.
                    success = false;
                }
            }
        }

        /**
         * Fields pair with columns by position up to the shorter list: extra fields are dropped,
         * and with two fields and three columns the third column is not set in the row.
         */
        private void outputRow(List<String> rowBuffer, List<Column> columns, DatasetWriter writer) throws Exception {
            Row row = rowFactory.row();
            for (int i = 0; i < columns.size() && i < rowBuffer.size(); i++) {
                row.put(columns.get(i), rowBuffer.get(i));
            }
            writer.appendRow(row);
        }

        @Override
        public void handle(byte[] buffer, int count) throws IOException {
            writeToScriptOutput.write(buffer, 0, count);
        }

        @Override
        public void close() throws IOException {
            writeToScriptOutput.close();
            try {
                this.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the interruption is reported as an
                // InterruptedIOException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Failed to finish piping the script output");
            }
            if (!success) {
                // Failure in run() surfaces here, to whatever closes this output consumer.
                throw new IOException("Failed to pipe the script output");
            }
        }

    }

    /**
     * A non-empty shellBinary takes priority and is split with Ant's quote-aware parser, so "bash
     * -e" gives bash and -e. Otherwise the first line, trimmed, is used when it starts with "#!",
     * even after leading spaces. Failing both, /bin/sh is used.
     */
    private List<String> getShellCmd(String script) {
        List<String> cmd = Lists.newArrayList();

        ShellScriptRecipeMeta.ShellScriptRecipeParams params = (ShellScriptRecipeMeta.ShellScriptRecipeParams) recipe.getModel().params;
        if (params.shellBinary != null && params.shellBinary.length() > 0) {
            logger.info("Running Script with : " + params.shellBinary);
            for (String arg : Commandline.translateCommandline(params.shellBinary)) {
                cmd.add(arg);
            }
        } else {
            boolean hasShebang = false;
            Scanner scanner = new Scanner(script);
            if (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.trim().startsWith("#!")) {
                    String command = line.trim().substring(2);
                    logger.info("Running Script with : " + command);
                    for (String arg : Commandline.translateCommandline(command)) {
                        cmd.add(arg);
                    }
                    hasShebang = true;
                }
            }
            scanner.close();
            if (!hasShebang) {
                logger.info("Running Script with : " + "/bin/sh");
                cmd.add("/bin/sh");
            }
        }
        return cmd;
    }

    /**
     * Static and shared by the runner and both inner threads.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.shell");

}
