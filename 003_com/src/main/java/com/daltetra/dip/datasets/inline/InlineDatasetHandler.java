/*
 * Stores an inline dataset's rows, and an optional record of changes, as serialized InlineData
 * objects at projects/<key>/datasets/<name>.data and .changes. Reads and writes check
 * TransactionContext first. With an attached transaction they join it and leave the commit to the
 * caller; otherwise they open their own transaction and commit any writes with a message. Flows
 * read the rows through InlineDataSplit, while getAsMemTable and getAsList return the same rows in
 * memory. The dataset always has one partition with a null id, and its readiness hash comes from
 * the data file's size and modification time.
 */
package com.daltetra.dip.datasets.inline;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.EditableDatasetConfig;
import com.daltetra.dip.datasets.EditableDatasetHandler;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.formats.JSONFormatConfig;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.output.ForwardToBackendOutput;
import com.daltetra.dip.output.InlineDataOutput;
import com.daltetra.dip.output.InlineDataOutputWriter.InlineData;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.FileUploadService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class InlineDatasetHandler implements RowOrientedDatasetHandler, EditableDatasetHandler {

    /**
     * Set only by the autowire call in the constructor, so it is null before that call.
     */
    @Autowired private TransactionService transactionService;

    public static final String INLINE_TYPE = "Inline";

    public static class  InlineDatasetMeta extends DatasetHandler.NonFSMeta<InlineDatasetHandler, InlineDatasetConfig> {

        @Override
        public String getType() {
            return INLINE_TYPE;
        }

        @Override
        public Class<? extends DatasetParams> paramsClass() {
            return InlineDatasetConfig.class;
        }

        @Override
        public DatasetHandler build(AuthCtx authCtx,  @Unmodified Dataset dataset) {
            return new InlineDatasetHandler(authCtx, dataset);
        }

        @Override
        public boolean isFSLike() {
            return false;
        }

        @Override
        public boolean isFS() {
            return false;
        }

        @Override
        public boolean isReadable() {
            return true;
        }

        @Override
        public boolean isWritable() {
            return false;
        }

        @Override
        public boolean isParallelWritable() {
            return true;
        }

        /**
         * The connection, creation settings and useExistingParams are all ignored: the dataset is
         * marked managed, typed Inline and given a fresh default InlineDatasetConfig, which
         * replaces any existing params.
         */
        @Override
        public void fillManagedDatasetParams(Dataset dataset, DSSConnection _dssConnection, ManagedDatasetsCreationService.ManagedDatasetCreationSpecificSettings unused, boolean useExistingParams) {

            dataset.setManaged(true);
            dataset.setType(getType());

            InlineDatasetConfig config = new InlineDatasetConfig();
            dataset.setParams(config);
        }
    }
    public static final InlineDatasetMeta META = new InlineDatasetMeta();

    /**
     * One split covering the whole dataset; the filter is kept as given and is null when the split
     * comes from getSingleSplit.
     */
    class InlineDataSplit extends RowsInputSplit {
        protected InputFilter filter;
        InlineDataSplit(InputFilter filter) {
            this.filter = filter;
        }

        @Override
        public String getDesc() {
            return "Inline data";
        }

        @Override
        public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            // Stays null if reading fails, and then no rows are emitted.
            InlineData obj = null;

            try {
                // Reuses the caller's transaction when one is attached; otherwise opens a short
                // read transaction that try-with-resources closes.
                if (TransactionContext.hasAttachedTransaction()) {
                    TransactionRef t = TransactionContext.retrieveRead();
                    obj = (InlineData) t.readObject(rData, InlineData.class);
                }
                else {
                    try (Transaction t = transactionService.beginRead()) {
                        obj = (InlineData) t.readObject(rData, InlineData.class);
                    }
                }
            } catch (Exception e) {
                // Any read failure is logged and swallowed, so push emits no rows instead of
                // throwing.
                logger.warn("Failed to load inline data.", e);
            }

            if (obj != null && obj.schema != null) {

                // Columns follow schema order and cell i of each stored line goes to schema column
                // i. A line shorter than the schema throws IndexOutOfBoundsException outside the
                // catch, and extra cells are ignored.
                List<Column> cols = new ArrayList<>();
                for (SchemaColumn sc : obj.schema.columns) {
                    cols.add(cf.column(sc.getName()));
                }

                long emitted = 0;
                for(ArrayList<String> line : obj.data) {
                    Row row = rf.row();
                    for (int i = 0; i < cols.size(); i++) {
                        row.put(cols.get(i), line.get(i));
                    }
                    out.emitRow(row);
                    emitted++;

                    // Stops once the count reaches a positive maxRecords. With maxRecords 3, the
                    // third row is emitted and the loop ends; 0 or a negative value means no
                    // limit.
                    if (limit != null && limit.maxRecords > 0 && limit.maxRecords == emitted) {
                        break;
                    }
                }
            }
            return 0;
        }
    }

    private Dataset dataset;
    /**
     * configDir is <base folder>/config; rData and rChanges are resolved against it for local file
     * checks and passed as-is to transactions.
     */
    private File configDir;
    private RelFile rData;
    private RelFile rChanges;

    private AuthCtx authCtx;

    public InlineDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        this.authCtx = authCtx;
        // Must run before any use of transactionService, because that field is filled only by
        // autowiring.
        SpringUtils.getInstance().autowire(this);

        this.dataset = dataset;
        // Creates the dataset's local upload directory; mkdirs leaves an existing directory as it
        // is.
        File datasetDir = FileUploadService.localDatasetDir(dataset.getProjectKey(), dataset.getName());
        datasetDir.mkdirs();
        configDir = new File(ApplicationConfigurator.getBaseFolder(), "config");
        // Both paths are built from the dataset name, which is why rename has to move the files.
        rData = new RelFile("projects", dataset.getProjectKey(), "datasets", dataset.getName() + ".data");
        rChanges = new RelFile("projects", dataset.getProjectKey(), "datasets", dataset.getName() + ".changes");
    }

    @Override
    public void close() {
    }

    @Override
    public void clearAllData() throws Exception {
        // Writes an empty InlineData instead of deleting the file, so the data file stays in place
        // for getReadiness; only the changes record is removed.
        if (TransactionContext.hasAttachedTransaction()) {
            RWTransactionRef t = TransactionContext.retrieveWrite();
            t.writeObject(rData, new InlineData());
            t.deleteFile(rChanges);
        }
        else {
            // Without an attached transaction, a DSS-level write transaction is opened and
            // committed here; the attached branch leaves the commit to the caller.
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                t.writeObject(rData, new InlineData());
                t.deleteFile(rChanges);
                t.commit("Clear " + dataset.getFullName());
            }
        }
    }

    /**
     * Same transaction pattern as clearAllData, touching only the .changes file.
     */
    public void clearChanges() throws Exception {
        logger.info("Drop changes record file");
        if (TransactionContext.hasAttachedTransaction()) {
            RWTransactionRef t = TransactionContext.retrieveWrite();
            t.deleteFile(rChanges);
        }
        else {
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                t.deleteFile(rChanges);
                t.commit("Clear changes in " + dataset.getFullName());
            }
        }
    }

    /**
     * The _T methods require an attached read-write transaction, which setInlineData_T asserts
     * before writing.
     */
    public void setData_T(@Nullable InlineData data) throws IOException {
        setInlineData_T(rData, data);
    }

    public void setChanges_T(@Nullable InlineData changes) throws IOException {
        setInlineData_T(rChanges, changes);
    }

    private void setInlineData_T(RelFile rFile, @Nullable InlineData content) throws IOException {
        TransactionContext.assertAttachedRWTransaction();
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Null content deletes the file rather than writing an empty object, unlike clearAllData.
        if (content != null) {
            t.writeObject(rFile, content);
        }
        else {
            t.deleteFile(rFile);
        }
    }

    /**
     * Takes the attached write transaction directly, so it must be called inside one. Each file is
     * moved only if it exists, and this handler's rData and rChanges keep pointing at the old name
     * afterwards.
     */
    public void rename(String newName) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        if (t.exists(rData)) {
            RelFile newData = new RelFile("projects", dataset.getProjectKey(), "datasets", newName + ".data");
            t.moveFile(rData, newData);
        }
        if (t.exists(rChanges)) {
            RelFile newChanges = new RelFile("projects", dataset.getProjectKey(), "datasets", newName + ".changes");
            t.moveFile(rChanges, newChanges);
        }
    }

    @Override
    public InlineDataOutput buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        ForwardToBackendOutput fwdOutput = null;
        // Outside the backend process the output also gets a ForwardToBackendOutput built from the
        // dataset and its schema; in the backend that argument is null.
        if(DKUApp.getProcessType() != MainLoggingConfigurator.ProcessType.BACKEND) {
            fwdOutput = new ForwardToBackendOutput(dataset, dataset.getSchema());
        }
        // Rows are written to the .data file with the current dataset schema.
        return new InlineDataOutput(authCtx, rData, dataset.getSchema(), fwdOutput);
    }

    @Override
    public InlineDataOutput buildDataOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        // Same target as buildOutput, but it never forwards to the backend.
        return new InlineDataOutput(authCtx, rData, dataset.getSchema(), null);
    }

    @Override
    public InlineDataOutput buildChangesOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
        // With tracking on, changes go to the .changes file with the dataset schema.
        if (dataset.getParamsAs(EditableDatasetConfig.class).keepTrackOfChanges()) {
            return new InlineDataOutput(authCtx, rChanges, dataset.getSchema(), null);
        }
        else {
            // in case the "keep track" field has been deactivated
            clearChanges();
            // The stale changes record has just been removed, and the returned output gets no
            // file, schema or forwarding.
            return new InlineDataOutput(authCtx, null, null, null);
        }
    }

    @Override
    public String suggestName() {
        return "Inline_dataset";
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new InlineDatasetTestHandler(authCtx, this, this, dataset);
    }

    public void initMetadata() {
        dataset.setManaged(true);
        dataset.setFormatType("json");
        JSONFormatConfig jsonConfig = new JSONFormatConfig(false, true, null);
        jsonConfig.headerRow = true;
        dataset.setFormatParams(jsonConfig);
        // uploadBoxId is cleared on the object returned by JSON.deepCopy, and that object is then
        // stored as the dataset params.
        InlineDatasetConfig params = JSON.deepCopy(dataset.getParamsAs(InlineDatasetConfig.class));
        params.uploadBoxId = null;
        dataset.setParams(params);
    }

    @Override
    public MemTable getDataAsMemTable() throws Exception {
        return getAsMemTable(rData);
    }

    @Override
    public MemTable getChangesAsMemTable() throws Exception {
        // With tracking off, both branches return null; the first only logs when no local changes
        // file exists.
        if (dataset.getParamsAs(EditableDatasetConfig.class).keepTrackOfChanges()) {
            return getAsMemTable(rChanges);
        } else {
            // in case the "keep track" field has been deactivated
            if (!rChanges.resolve(configDir).exists()) {
                logger.info("No changes file. Proceed without.");
                return null;
            }

            return null;
        }
    }

    /**
     * Reads through the transaction attached to the current context. Any failure while reading or
     * copying, such as a null object or schema, is logged, and the MemTable is returned as filled
     * so far, often empty.
     */
    public MemTable getAsMemTable(RelFile rFile) throws Exception {
        TransactionRef t = TransactionContext.retrieveRead();
        MemTable mt = new MemTable();
        try {
            InlineData obj = (InlineData) t.readObject(rFile, InlineData.class);

            List<Column> cols = new ArrayList<>();
            for (SchemaColumn sc : obj.schema.columns) {
                cols.add(mt.column(sc.getName()));
            }

            for(ArrayList<String> line : obj.data) {
                Row row = mt.row();
                for (int i = 0; i < cols.size(); i++) {
                    row.put(cols.get(i), line.get(i));
                }
                mt.appendRow(row);
            }
        } catch (Exception e) {
            logger.warn("Data not found, continue with empty data object");
        }
        return mt;
    }

    @Override
    public ArrayList<ArrayList<String>> getDataAsList() throws Exception {
        return getAsList(rData);
    }

    @Override
    public ArrayList<ArrayList<String>> getChangesAsList() throws Exception {
        if (dataset.getParamsAs(EditableDatasetConfig.class).keepTrackOfChanges()) {
            // Existence is checked on the local file under configDir, not through a transaction.
            // Null means tracking is off or there is no changes file, whereas getAsList alone
            // would give an empty list.
            if (!rChanges.resolve(configDir).exists()) {
                logger.info("No changes file. Proceed without.");
                return null;
            }
            return getAsList(rChanges);
        }
        return null;
    }

    public @Nullable InlineData getDataAsInlineData() throws Exception {
        return getAsInlineData(rData);
    }

    public @Nullable InlineData getChangesAsInlineData() throws Exception {
        return getAsInlineData(rChanges);
    }

    /**
     * Never null: a null result from getAsInlineData gives a new empty list; otherwise the stored
     * data list itself is returned.
     */
    public @NonNull ArrayList<ArrayList<String>> getAsList(RelFile rFile) throws Exception {
        InlineData inlineData = getAsInlineData(rFile);
        return inlineData == null ? new ArrayList<>() : inlineData.data;
    }

    public @Nullable InlineData getAsInlineData(RelFile rFile) throws Exception {
        if (TransactionContext.hasAttachedTransaction()) {
            TransactionRef t = TransactionContext.retrieveRead();
            // Only this branch checks for the file and returns null when it is missing; the branch
            // with its own transaction reads directly.
            if (!t.isFile(rFile)) {
                logger.info("No data file. Proceed without.");
                return null;
            }
            return (InlineData) t.readObject(rFile, InlineData.class);
        }
        try (Transaction t = transactionService.beginRead()) {
            return (InlineData) t.readObject(rFile, InlineData.class);
        }
    }

    @Override
    public void clearPartitions(List<Partition> partitionIdentifiers) throws Exception {
        // The partition list is ignored, and every call clears all the data.
        clearAllData();
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }

    @Override
    public long getDataFileSize() {
        // Measures the data file on local disk, returning 0 when it is absent.
        File root = rData.resolve(configDir);
        if (!root.exists()) {
            return 0;
        }
        return FileUtils.sizeOf(root);
    }

    @Override
    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public DatasetHandler.DatasetMeta<?, ?> getMeta() {
        return META;
    }

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException {
        // Nothing to do
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        // A single unpartitioned partition with a null id; handler methods that take a partition
        // ignore it.
        return Lists.newArrayList(new Partition(null));
    }

    @Override
    public long getRecords() throws Exception {
        // Loads the whole data file to count its lines, giving 0 when getAsList finds no data.
        return getDataAsList().size();
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        // Same count for any partition, since there is only one.
        return getRecords();
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        File root = rData.resolve(configDir);
        if (root.exists()) {
            String hash;
            try {
                BasicFileAttributes attr = Files.readAttributes(root.toPath(), BasicFileAttributes.class);
                // The identifier joins full path, size and modification time, so rewriting the
                // file with a new size or time changes the MD5 hash, and with it the readiness
                // value.
                String identifier = rData.getFullPath() + "=" + attr.size() + "@" + attr.lastModifiedTime();
                hash = DKUtils.md5Base64(identifier);
                logger.infoV("Computed hash for identifier '%s': '%s'", identifier, hash);
            } catch (IOException e) {
                return DatasetReadiness.error(e);
            }

            // With notReadyIfEmpty set, readiness depends on whether the single split yields rows,
            // checked by Utils.getReadinessNotEmpty with the same hash.
            if (dataset.getParams().isNotReadyIfEmpty()) {
                try {
                    logger.info("Checking whether partition " + p.id() + " is empty");
                    return Utils.getReadinessNotEmpty((RowsInputSplit)getPartitionSplit(p), hash);
                } catch (Exception e) {
                    return DatasetReadiness.error(e);
                }
            } else {
                return DatasetReadiness.ready(hash);
            }
        } else {
            // A missing data file, for example after clearAllDataAndStructure, makes the dataset
            // not ready rather than in error.
            return DatasetReadiness.notReady(new FileNotFoundException("File does not exist: " + root.getAbsolutePath()));
        }
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return true;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
    }

    @Override
    public void createManaged() throws Exception {
    }

    /**
     * Deletes both files outright, unlike clearAllData, so getReadiness then reports not ready.
     */
    @Override
    public void clearAllDataAndStructure() throws Exception {
        if (TransactionContext.hasAttachedTransaction()) {
            RWTransactionRef t = TransactionContext.retrieveWrite();
            t.deleteFile(rData);
            t.deleteFile(rChanges);
        }
        else {
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                t.deleteFile(rData);
                t.deleteFile(rChanges);
                t.commit("Drop " + dataset.getFullName());
            }
        }
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        // Checked only when assertions are enabled.
        assert (filter != null) : "Filter is required";
        FilterResultWithSplits ret = new FilterResultWithSplits();
        // Asks for refiltering and returns the whole dataset as one split inside the single
        // null-id partition.
        ret.setNeedsRefilter(true);
        ret.withMatchingPartition(new Partition(null)).withSplit(new InlineDataSplit(filter));
        return ret;
    }

    @Override
    public boolean outputHandlesClear() {
        return true;
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // Built with a null filter; getSampleSplit and getPartitionSplit return this same kind of
        // split.
        return new InlineDataSplit(null);
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        return getSingleSplit();
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return getSingleSplit(); // partition is ignored
    }

    /**
     * Shared by all handlers and by their InlineDataSplit instances.
     */
    static DKULogger logger = DKULogger.getLogger("dku.datasets.inline");

}
