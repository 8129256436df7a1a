/*
 * Serves a plugin-defined dataset by driving a Python kernel process over a single-command socket
 * link. Each metadata query (schema, partitions, counts, content hash, existence, partitioning)
 * sends one request and reads one typed response. A shared kernel is started lazily by
 * startIfNeeded and kept in kernelLinkPair until close. Reads stream CSV rows from that shared
 * kernel through a pipe, while each writer starts its own kernel in init and closes it once the
 * write session is acknowledged. createNewKernel autowires the service fields, resolves plugin
 * settings, creates an API ticket for the kernel and sends an init request carrying the plugin
 * code and configs. A failed start or read terminates the kernel and expires its ticket.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.custom.PluginSettingsResolver.ResolvedSettings;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.ContentHashRequest;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.ContentHashResponse;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.CountRecordsRequest;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.CountRecordsResponse;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.GetPartitioningSchemeRequest;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.GetPartitioningSchemeResponse;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.GetSchemaRequest;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.GetSchemaResponse;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.InitRequest;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.InitResponse;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.ListPartitionsRequest;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.ListPartitionsResponse;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.PartitionExistsRequest;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.PartitionExistsResponse;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.ReadRowsRequest;
import com.daltetra.dip.datasets.custompython.CustomDatasetPythonKernel.WriteRowsRequest;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.RFC4180CSVParser;
import com.daltetra.dip.input.stream.InputStreamLineReader;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SecretProtectedKernelLink.AcknowledgeResponse;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.io.SingleCommandKernelLink.IOCallable;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.output.CSVOutputFormatter;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.Output.WriteMode;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.plugins.CustomPythonDatasetsService;
import com.daltetra.dip.plugins.LoadedPythonDataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.APITicketService.Ticket;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Several methods cast desc.desc to CustomPythonDatasetDesc to read plugin flags such as
 * supportAppend. Every kernel call wraps a SocketBlockLinkKernelException with the kernel's log
 * tail before rethrowing it.
 */
public class CustomPythonDatasetHandler extends AbstractCustomDatasetHandler<CustomPythonDatasetDesc> {

    /**
     * Filled by the autowire call in createNewKernel. The meta class builds this handler with new,
     * so nothing shown injects these fields before that call.
     */
    @Autowired private CustomPythonDatasetsService service;
    @Autowired private APITicketService apiTicketService;

    /**
     * Shared kernel for schema, partition, count, hash and read calls. It is null until
     * startIfNeeded runs, is reset to null after a failed read so the next call starts a fresh
     * kernel, and is closed by close().
     */
    private KernelLinkPair kernelLinkPair;

    /**
     * Bundles a kernel process with the link it talks over, so both are shut down together and the
     * kernel's API ticket is expired in the same step.
     */
    private class KernelLinkPair {
        private final CustomDatasetPythonKernel kernel;
        private final SingleCommandKernelLink link;

        private KernelLinkPair(CustomDatasetPythonKernel kernel, SingleCommandKernelLink link) {
            this.kernel = kernel;
            this.link = link;
        }

        /**
         * Kills the process without waiting, closes the link, then expires the ticket. An
         * IOException from link.close propagates, and in that case expireTicket is not reached.
         */
        public void close() throws IOException {
            if (kernel != null) {
                kernel.killNoWaitNoException(false);
                link.close();
                expireTicket();
            }
        }

        /**
         * Used on failure paths. It runs the same steps as close, but a link close failure is
         * logged instead of thrown, so the ticket is still expired and the caller's own exception
         * is the one that propagates.
         */
        private void terminate() {
            if (kernel != null) {
                kernel.killNoWaitNoException(false);
                try {
                    link.close();
                } catch (IOException e) {
                    logger.error("Failed to close socket to python connector", e);
                }
                expireTicket();
            }
        }

        /**
         * Skips expiry when the kernel holds no ticket.
         */
        private void expireTicket() {
            Ticket ticket = kernel.getTicket();
            if (ticket != null) {
                apiTicketService.expireTicket(ticket);
            }
        }
    }

    /**
     * Starts no kernel. The first query, read or writer init creates one.
     */
    public CustomPythonDatasetHandler(AuthCtx authCtx, LoadedPythonDataset desc, @Unmodified Dataset dataset) {
        super(authCtx, desc, dataset);
    }

    /**
     * Only the shared query kernel is closed here. Writer kernels are closed by their own writer
     * on completion and terminated by cancel.
     */
    @Override
    public void close() throws IOException {
        if (kernelLinkPair != null) {
            kernelLinkPair.close();
        }
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return new CustomPythonDatasetMeta((LoadedPythonDataset) desc);
    }

    /**
     * Writes go through one dedicated kernel per writer and are reported as non-parallel, the same
     * answer the meta class gives.
     */
    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }

    /**
     * Reuses an existing kernel, so every query after the first shares one process and one link
     * until close or a failed read.
     */
    private void startIfNeeded() throws Exception {
        if (kernelLinkPair == null) {
            kernelLinkPair = createNewKernel();
        }
    }

    /**
     * Each call starts a separate process. If anything fails after the pair is built, terminate
     * kills it and expires the ticket created just above, and the original exception is rethrown.
     */
    private KernelLinkPair createNewKernel() throws Exception {
        // Injects service and apiTicketService into this handler, which the lines below need.
        SpringUtils.getInstance().autowire(this);
        String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(desc.ownerPluginId);
        String code = service.getCode(desc.datasetType);
        // Expands the plugin-level and dataset-level configuration from params.customConfig within
        // the dataset's project. Both objects go to the Python side in the init request.
        ResolvedSettings expandedPluginSettings = service.getExpandedPluginSettings(desc.datasetType, authCtx, dataset.getProjectKey(), params.customConfig);
        JsonObject config = expandedPluginSettings.config;
        JsonObject pluginConfig = expandedPluginSettings.pluginConfig;
        // always use a new single command link
        String ticketIdentifier = SecretKeyGenerator.generateSmall();
        // The ticket name joins the project key with a random suffix, so several kernels for one
        // project get distinct names. The ticket is handed to the kernel and expired when the pair
        // is closed or terminated.
        Ticket ticket = apiTicketService.createTicket(authCtx, "custom-dataset-" + dataset.getProjectKey() + "-" + ticketIdentifier, null);
        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
        // Each link gets its own newly generated secret, passed with the configured port range to
        // the link constructor.
        String secret = SecretKeyGenerator.generate(16);
        SingleCommandKernelLink link = new SingleCommandKernelLink(secret, dssPortRange);
        CustomDatasetPythonKernel kernel = new CustomDatasetPythonKernel(authCtx, link, service.getResourceFolder(desc.datasetType), service.getLibFolder(desc.datasetType), dataset.getProjectKey(), envName, ticket);
        KernelLinkPair kernelPair = new KernelLinkPair(kernel, link);
        try {
            kernel.start();
            InitRequest initRequest = new InitRequest(code, config, pluginConfig);
            // Synchronous handshake that sends the plugin code and both configs. A false ok
            // becomes an IOException so it follows the same cleanup path as a transport failure.
            InitResponse initResponse = link.execute(initRequest, InitResponse.class, "Failed to initialize kernel");
            if (!initResponse.ok) {
                throw new IOException("Failed to create python kernel for dataset");
            }
    
            return kernelPair;
        } catch (Exception e) {
            // The log tail is attached before terminate kills the kernel, so the Python-side
            // output is carried by the exception.
            if (e instanceof SocketBlockLinkKernelException) {
                ((SocketBlockLinkKernelException)e).withLogTail(kernel);
            }
            kernelPair.terminate();
            throw e;
        }
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        return new CustomPythonOutput(targetPartition);
    }

    class CustomPythonOutput implements Output {
        private final Partition targetPartition;

        CustomPythonOutput(Partition targetPartition) {
            this.targetPartition = targetPartition;
        }

        @Override
        public OutputWriter getWriter(WriteMode mode) throws IOException {
            // APPEND is refused with IllegalArgumentException unless the plugin descriptor sets
            // supportAppend. Every other mode passes through unchecked.
            boolean supportAppend = ((CustomPythonDatasetDesc)desc.desc).supportAppend;

            if (!supportAppend) {
                if (mode == WriteMode.APPEND) {
                    throw new IllegalArgumentException("Unsupported APPEND mode for custom python dataset " + desc.id);
                }
            }

            return new CustomPythonOutputWriter(targetPartition, mode);
        }
    }

    /**
     * Streams rows as CSV into a pipe whose reading end is handed to a dedicated kernel by an
     * async write request. Expected call order is init, then emitRow for each row, then
     * lastRowEmitted, or cancel to abort.
     */
    class CustomPythonOutputWriter extends OutputWriter {
        private final Partition targetPartition;
        private final WriteMode writeMode;

        /**
         * Writing end of the pipe created in init. Closing it marks the end of the kernel's input.
         */
        private OutputStream outputStream;
        private ColumnFactory cf;
        private CSVOutputFormatter formatter;
        private KernelLinkPair writeKernelLinkPair;
        /**
         * Result of the async write request. Calling it yields the kernel's acknowledgement of the
         * whole write session.
         */
        private IOCallable<AcknowledgeResponse> writeExceptions;

        CustomPythonOutputWriter(Partition targetPartition, WriteMode writeMode) {
            this.targetPartition = targetPartition;
            this.writeMode= writeMode;
        }

        @Override
        public void emitRow(Row row) throws Exception {
            try {
                formatter.format(row, cf, outputStream);
            } catch (IOException e) {
                // A "pipe closed" IOException means the reading side stopped early. Fetching the
                // acknowledgement first lets a kernel-reported failure be thrown in place of the
                // bare pipe error. If the kernel reports ok, the pair is closed and the pipe error
                // is rethrown.
                if (e.getMessage().toLowerCase().contains("pipe closed")) {
                    checkWritingSessionCompletion();
                }
                throw e;
            }
        }

        @Override
        public void lastRowEmitted() throws Exception {
            logger.info("Last Row emitted on Custom output writer");
            // The footer is written before the close, and the close comes before the
            // acknowledgement, because closing the stream is what ends the kernel's input.
            formatter.footer(cf, outputStream);
            outputStream.close();
            checkWritingSessionCompletion();
        }

        /**
         * Turns a not-ok acknowledgement into a SocketBlockLinkKernelException carrying the
         * kernel's error and log tail. On success it logs the kernel-side row count and closes
         * this writer's kernel pair.
         */
        private void checkWritingSessionCompletion() throws IOException {
            try {
                AcknowledgeResponse writeResponse = writeExceptions.call();
                if (!writeResponse.ok) {
                    throw new SocketBlockLinkKernelException("Failed to write to python dataset", writeResponse.error);
                }
                logger.info("Wrote " + writeResponse.count + " rows from kernel POV");
            } catch (SocketBlockLinkKernelException e) {
                e.withLogTail(writeKernelLinkPair.kernel);
                throw e;
            }
            writeKernelLinkPair.close();
        }

        @Override
        public void init(ColumnFactory cf) throws Exception {
            // Creates a kernel separate from the handler's shared kernelLinkPair, owned by this
            // writer alone.
            writeKernelLinkPair = createNewKernel();
            // Writes assume no forced partitioning scheme is set. The dataset's own scheme is what
            // gets sent.
            assert forcedPartitioningScheme == null;
            Schema schema = dataset.getSchema();
            // A null schema, a null column list and an empty column list are all treated alike.
            // Each is rejected below after the new kernel is terminated.
            if (schema == null || schema.getColumns() == null || schema.getColumns().size() == 0) {
                schema = null;
            }

            if (schema == null) {
                writeKernelLinkPair.terminate();
                throw new Exception("Write with no schema not yet supported");
            }

            PartitioningScheme partitioning = dataset.getPartitioningSchema();
            // The target partition id is sent along with the dataset's partitioning scheme in the
            // write request.
            String partitionId = targetPartition.id();
            // The input end goes to the async request, while emitRow fills the output end. Java
            // piped streams expect their two ends to be used from different threads.
            PipedInputStream pis = new PipedInputStream();
            this.outputStream = new PipedOutputStream(pis);

            writeExceptions = writeKernelLinkPair.link.executeAsync(new WriteRowsRequest(schema, partitioning, partitionId, writeMode), pis, AcknowledgeResponse.class, "Failed to write rows");

            // Starts from the standard tab format and switches the separator to a comma. This
            // matches the comma-separated parser that remotePush uses on reads.
            CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
            config.setSeparatorStr(",");
            config.parseHeaderRow = false;
            this.formatter = new CSVOutputFormatter(config);
            this.formatter.setOutputSchema(schema);
            // The header is written during init, so the kernel starts receiving data before the
            // first row is emitted.
            this.formatter.header(cf, outputStream);
        }

        @Override
        public long writtenBytes() throws IOException {
            // Byte count is not tracked for this output and is always reported as 0.
            return 0;
        }

        @Override
        public void cancel() throws Exception {
            // Kills this writer's kernel and expires its ticket. A failure closing the link is
            // only logged.
            writeKernelLinkPair.terminate();
        }
    }

    @Override
    public Schema getSchema() throws Exception {
        // Uses the shared kernel, starting it if needed. The same execute-and-attach-log-tail
        // pattern repeats in each query method below.
        startIfNeeded();
        try {
            GetSchemaResponse response = kernelLinkPair.link.execute(new GetSchemaRequest(), GetSchemaResponse.class, "Failed to get schema");
            return response.schema;
        } catch (SocketBlockLinkKernelException e) {
            e.withLogTail(kernelLinkPair.kernel);
            throw e;
        }
    }

    @Override
    protected List<String> getRemoteListPartitions(PartitioningScheme scheme) throws Exception {
        startIfNeeded();
        try {
            ListPartitionsRequest req = new ListPartitionsRequest(scheme);
            // Returns the partition ids the kernel reports for the given scheme.
            ListPartitionsResponse response = kernelLinkPair.link.execute(req, ListPartitionsResponse.class, "Failed to list partitions");
            return response.partitions;
        } catch (SocketBlockLinkKernelException e) {
            e.withLogTail(kernelLinkPair.kernel);
                    throw e;
                }
    }

    @Override
    protected long getRemoteCountRecords() throws Exception {
        startIfNeeded();
        try {
            // A null partition id asks for the whole dataset's count.
            // getRemotePartitionCountRecords differs: it sends the string NP when its partition is
            // null.
            CountRecordsRequest req = new CountRecordsRequest(dataset.getPartitioningSchema(), null);
            CountRecordsResponse response = kernelLinkPair.link.execute(req, CountRecordsResponse.class, "Failed to get record count");
            return response.count;
        } catch (SocketBlockLinkKernelException e) {
            e.withLogTail(kernelLinkPair.kernel);
            throw e;
        }
    }

    @Override
    protected long getRemotePartitionCountRecords(Partition partition) throws Exception {
        startIfNeeded();
        try {
            // With no partition, the literal id NP is sent. Content hash, existence and remotePush
            // use the same substitution.
            String partitionId = partition != null ? partition.id() : "NP";
            CountRecordsRequest req = new CountRecordsRequest(dataset.getPartitioningSchema(), partitionId);
            CountRecordsResponse response = kernelLinkPair.link.execute(req, CountRecordsResponse.class, "Failed to get record count");
            return response.count;
        } catch (SocketBlockLinkKernelException e) {
            e.withLogTail(kernelLinkPair.kernel);
            throw e;
        }
    }

    @Override
    protected @Nullable String getRemoteContentHash(Partition partition) throws Exception {
        startIfNeeded();
        try {
            String partitionId = partition != null ? partition.id() : "NP";
            ContentHashRequest req = new ContentHashRequest(dataset.getPartitioningSchema(), partitionId);
            ContentHashResponse response = kernelLinkPair.link.execute(req, ContentHashResponse.class, "Failed to get content hash");
            // Returned as received, and may be null, as the signature allows.
            return response.contentHash;
        } catch (SocketBlockLinkKernelException e) {
            e.withLogTail(kernelLinkPair.kernel);
            throw e;
        }
    }

    @Override
    protected boolean getRemotePartitionExists(PartitioningScheme scheme, Partition partition) throws Exception {
        startIfNeeded();
        try {
            String partitionId = partition != null ? partition.id() : "NP";
            PartitionExistsRequest req = new PartitionExistsRequest(dataset.getPartitioningSchema(), partitionId);
            // Returns the exists flag from the kernel's response.
            PartitionExistsResponse response = kernelLinkPair.link.execute(req, PartitionExistsResponse.class, "Failed to check partition existence");
            return response.exists;
        } catch (SocketBlockLinkKernelException e) {
            e.withLogTail(kernelLinkPair.kernel);
            throw e;
        }
    }

    @Override
    protected long remotePush(ProcessorOutput output, ColumnFactory cf, RowFactory rf, long maxRecords, Partition partition) throws Exception {
        startIfNeeded();

        Schema schema;
        // When this flag is set, the schema comes from the kernel's own report through getSchema.
        // Otherwise the dataset's declared schema is used.
        if (useReadInfoSchemaRatherThanDatasetSchema) {
            // Establish schema
            schema = getSchema();
        } else {
            // Use the declared schema from the dataset setup
            schema = dataset.getSchema();
        }

        // An empty column list is treated as no schema. The request then carries null and
        // schemaColumns stays empty.
        if (schema != null && schema.getColumns().size() == 0) {
            schema = null;
        }

        String partitionId = partition != null ? partition.id() : "NP";
        PartitioningScheme partitioning;
        // A forced partitioning scheme overrides the dataset's own scheme for this read.
        if (forcedPartitioningScheme != null) {
            partitioning = forcedPartitioningScheme;
        } else {
            partitioning = dataset.getPartitioningSchema();
        }

        // Columns are resolved once, in schema order, because each CSV field is matched to a
        // column by its position.
        List<Column> schemaColumns = new ArrayList<>();
        if (schema != null) {
            for (SchemaColumn sc : schema.getColumns()) {
                schemaColumns.add(cf.column(sc.getName()));
            }
        }

        logger.info("Asking custom dataset to push with settings: schema=" + JSON.log(schema) + " partitioning=" + JSON.log(partitioning) + " limit=" + maxRecords + " partitionId=" + partitionId);

        int readRows = 0;
        // maxRecords is sent to the kernel and also enforced locally below.
        ReadRowsRequest generateRequest = new ReadRowsRequest(schema, partitioning, partitionId, maxRecords);
        PipedOutputStream pos = new PipedOutputStream();
        // Note: pis is read in this thread, pos is written to in the executeStreamAsync closure
        PipedInputStream pis = new PipedInputStream(pos);
        // Parses comma-separated UTF-8 lines from the pipe, one List<String> of fields per record.
        RFC4180CSVParser parser = new RFC4180CSVParser(new InputStreamLineReader(pis, StandardCharsets.UTF_8), ',');
        // The kernel side writes into pos asynchronously. This method must keep reading pis, or
        // that writer blocks once the pipe buffer fills.
        IOCallable<Void> commandResult = kernelLinkPair.link.executeStreamAsync(generateRequest, pos);
        // For the duration of the try block, an abort hook closes the shared link, so a cancelled
        // read stops blocking on the pipe.
        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run () {
                try {
                    kernelLinkPair.link.close();
                } catch (Exception e) {
                    logger.error("Failed to close socket to abort dataset read", e);
                }
            }
        })) {
            List<String> out = new ArrayList<>();
            while (parser.next(out)) {
                // The limit is checked before a row is built. With maxRecords 3, the fourth parsed
                // record breaks the loop and exactly 3 rows are emitted. A value of 0 or below
                // means no limit.
                if (maxRecords > 0 && readRows >= maxRecords) {
                    break;
                }
                Row r = rf.row();

                if (out.size() == schemaColumns.size()) {
                    // good case
                    for (int i = 0 ; i < out.size(); i++) {
                        r.put(schemaColumns.get(i), out.get(i));
                    }
                } else if (out.size() == schemaColumns.size() + 1) {
                    // One field beyond the schema holds a JSON object of out-of-schema values. For
                    // a 2-column schema, a 3-field record fills both columns and then unpacks the
                    // JSON keys into columns named after them.
                    for (int i = 0 ; i < schemaColumns.size(); i++) {
                        r.put(schemaColumns.get(i), out.get(i));
                    }
                    // Last column is out-of-schema parse
                    String outOfSchema = out.get(out.size() - 1);
                    // Parse it and inject all fields. It might not be flat json, that's OK
                    JsonObject jo = JSON.parse(outOfSchema, JsonObject.class);
                    for (java.util.Map.Entry<String, JsonElement> entry : jo.entrySet()) {
                        // A primitive is stored by its string form, so a JSON string loses its
                        // quotes. Objects and arrays are stored as JSON text, a JSON null is
                        // stored as the text null, and only Java-null values are skipped.
                        if (entry.getValue() != null && entry.getValue().isJsonPrimitive()) {
                            r.put(cf.column(entry.getKey()), entry.getValue().getAsString().toString());
                        } else if (entry.getValue() != null) {
                            r.put(cf.column(entry.getKey()), entry.getValue().toString());
                        }
                    }
                } else {
                    // Any other field count aborts the read, for example 4 fields against a
                    // 2-column schema.
                    throw new Exception("Got unexpected number of cols, schema has " + schemaColumns.size() + "  data has " + out.size());
                }
                readRows++;
                output.emitRow(r);
            }
        } catch (Exception e) {
            // A failed read leaves the stream call unfinished, so the kernel is dropped and the
            // next call starts a fresh one.
            pis.close();
            kernelLinkPair.terminate();
            kernelLinkPair = null;
            throw e;
        }
        // Eat everything left in the stream to unblock python write task
        byte[] devNull = new byte[1024 * 1024];
        long extra = 0;
        // Loops until read returns -1, which happens once the writing side closes pos. Bytes are
        // discarded and only counted.
        for (int read = pis.read(devNull) ; read >= 0 ; read = pis.read(devNull)) {
            extra += read;
        }
        if (extra > 0) {
            logger.info("Read " + extra + " bytes after getting enough rows");
        }

        // Waits on the async stream call, so a failure that happened while the kernel was writing
        // surfaces here.
        commandResult.call();

        // Final acknowledgement of the read session. Its count is only logged, and the value
        // returned is the locally counted rows.
        AcknowledgeResponse ack = kernelLinkPair.link.acknowledgeLastCall(kernelLinkPair.kernel, "finish_read_session", "Failure while reading data from dataset");
        logger.info("Read " + readRows + " (" + ack.count + " from kernel POV)");
        return readRows;
    }

    @Override
    protected PartitioningScheme getRemotePartitioningScheme() throws Exception {
        startIfNeeded();
        try {
            GetPartitioningSchemeRequest req = new GetPartitioningSchemeRequest();
            GetPartitioningSchemeResponse response = kernelLinkPair.link.execute(req, GetPartitioningSchemeResponse.class, "Failed to get partitioning");
            // Returns the partitioning scheme the kernel reports for the dataset.
            return response.partitioning;
        } catch (SocketBlockLinkKernelException e) {
            e.withLogTail(kernelLinkPair.kernel);
            throw e;
        }
    }

    /**
     * Logger shared by the handler and its inner classes.
     */
    private static final Logger logger = Logger.getLogger("dku.datasets.custompython");
}
