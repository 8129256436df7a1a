/*
 * Decides whether two datasets match, first by schema and then, if asked, by content.
 * datasetsAreEqual loads both datasets and a sample byte limit inside a read transaction, then
 * calls schemasAreEqual. Only when the schemas are compatible and content comparison is requested
 * does it hand the work to CompareDatasetContentsFutureThread and block until that finishes. The
 * thread builds an in-memory sample of each dataset, limited to the chosen partitions when a
 * dataset is partitioned, and passes the two tables to findTableDifferences, which compares row
 * counts and then counts of per-row hashes. Both checks can be restricted to a list of equality
 * columns, where null means all columns.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.ShakerSamplingUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean; the nested future thread looks up this service through SpringUtils
 * instead of receiving it, so it has to stay a bean.
 */
@Service
public class DatasetComparisonService {

    /**
     * Collaborators set by constructor injection. The datasets, transaction, project and settings
     * services are used only on the calling thread; futureService runs the content comparison and
     * scenarioRunContext supplies the step run handed to it.
     */
    private final DatasetAccessService datasetAccessService;
    private final TransactionService transactionService;
    private final FutureService futureService;
    private final ProjectsDAO projectsDAO;
    private final GeneralSettingsDAO generalSettingsDAO;
    private final ScenarioRunContext scenarioRunContext;

    public DatasetComparisonService(@Autowired DatasetAccessService datasetAccessService,
                                    @Autowired TransactionService transactionService,
                                    @Autowired FutureService futureService,
                                    @Autowired ProjectsDAO projectsDAO,
                                    @Autowired GeneralSettingsDAO generalSettingsDAO,
                                    @Autowired ScenarioRunContext scenarioRunContext) {
        this.datasetAccessService = datasetAccessService;
        this.transactionService = transactionService;
        this.futureService = futureService;
        this.projectsDAO = projectsDAO;
        this.generalSettingsDAO = generalSettingsDAO;
        this.scenarioRunContext = scenarioRunContext;
    }

    /**
     * Compares the schemas of two datasets
     * @param dataset1 the first dataset to compare
     * @param dataset2 the second dataset to compare
     * @param contextProjectKey the project key in which the two datasets are being compared
     * @param equalityColumns the list of column names to use to compare the datasets
     * @return true if the two schemas are compatible
     */
    boolean schemasAreEqual(@NonNull Dataset dataset1, @NonNull Dataset dataset2, @NonNull String contextProjectKey, @Nullable List<String> equalityColumns) {
        // The equality-columns suffix is added by adjustMessageWithEqualityColumns only when a
        // column list was given.
        String schemaComparisonStartMessage = String.format("Comparing the schemas of datasets %s and %s",
                dataset1.getSmartName(contextProjectKey),
                dataset2.getSmartName(contextProjectKey));
        logger.info(adjustMessageWithEqualityColumns(schemaComparisonStartMessage, equalityColumns));
        // schema compatibility
        Schema schema1 = dataset1.getSchema();
        Schema schema2 = dataset2.getSchema();
        String schemaFilteringErrorTemplate = "Error while restricting the schema of dataset %s to the equality columns %s: %s";
        // With equality columns, both schemas are narrowed to just those columns before comparing;
        // a filtering failure on either side is logged and gives false instead of propagating.
        if (equalityColumns != null) {
            try {
                schema1 = schema1.filter(equalityColumns);
            } catch (IllegalArgumentException iae) {
                logger.warnV(schemaFilteringErrorTemplate,
                        dataset1.getSmartName(contextProjectKey),
                        equalityColumns,
                        iae.getMessage());
                return false;
            }
            // The second schema is filtered in its own try so the warning names the dataset whose
            // filtering failed.
            try {
                schema2 = schema2.filter(equalityColumns);
            } catch (IllegalArgumentException iae) {
                logger.warnV(schemaFilteringErrorTemplate,
                        dataset2.getSmartName(contextProjectKey),
                        equalityColumns,
                        iae.getMessage());
                return false;
            }
        }
        // Compatibility is judged on the possibly narrowed schemas; any non-empty list of reasons
        // makes the result false.
        List<String> incompatibilities = SchemaComparator.findIncompatibilities(dataset1, schema1, schema2, true);
        String baseSchemaComparisonOutcomeMessage = String.format("The schemas of datasets %s and %s",
                dataset1.getSmartName(contextProjectKey),
                dataset2.getSmartName(contextProjectKey));
        baseSchemaComparisonOutcomeMessage = adjustMessageWithEqualityColumns(baseSchemaComparisonOutcomeMessage, equalityColumns);
        if (!incompatibilities.isEmpty()) {
            logger.infoV("%s are incompatible, for the following reasons: %s", baseSchemaComparisonOutcomeMessage, incompatibilities);
            // The debug output prints the full, unfiltered schemas taken from the datasets, not
            // the narrowed copies that were compared.
            logger.debugV("The first dataset has schema: %s", dataset1.getSchema().prettyPrint(2));
            logger.debugV("The second dataset has schema: %s", dataset2.getSchema().prettyPrint(2));
            return false;
        }
        logger.infoV("%s are compatible", baseSchemaComparisonOutcomeMessage);

        return true;
    }

    /**
     * Compares two datasets
     * @param authCtx the authentication context to use to read the datasets, contents can only be compared if
     *                the datasets are readable
     * @param contextProjectKey the project key in which the two datasets are being compared
     * @param datasetSpec1 the FlowItem spec for the first dataset to compare
     * @param datasetSpec2 the FlowItem spec for the second dataset to compare
     * @param equalityColumns the list of column names to use to compare the datasets
     * @param contentComparison true if the comparison should be made on the datasets' contents (schema only if false)
     * @return true if the two datasets are identical
     * @throws Exception if an error occurred while reading the input datasets
     */
    public boolean datasetsAreEqual(@NonNull DSSAuthCtx authCtx, @NonNull String contextProjectKey,
                                    @NonNull FlowComputableSpecification datasetSpec1,
                                    @NonNull FlowComputableSpecification datasetSpec2,
                                    @Nullable List<String> equalityColumns,
                                    boolean contentComparison) throws Exception {
        Dataset dataset1, dataset2;
        long maxSampleBytes;
        // The read transaction covers only resolving both specs against contextProjectKey and
        // reading the sample limit; it closes before the possibly long content comparison starts.
        try (Transaction t = transactionService.beginRead()) {
            dataset1 = datasetAccessService.getMandatory(datasetSpec1.getLoc(contextProjectKey));
            dataset2 = datasetAccessService.getMandatory(datasetSpec2.getLoc(contextProjectKey));
            maxSampleBytes = getMaxSampleBytes(contextProjectKey);
        }

        String datasetComparisonStartMessage = String.format("Comparing datasets %s and %s",
                dataset1.getSmartName(contextProjectKey),
                dataset2.getSmartName(contextProjectKey));
        logger.info(adjustMessageWithEqualityColumns(datasetComparisonStartMessage, equalityColumns));
        // Only the first spec's partition is logged, although each dataset's own partition spec is
        // passed to the content comparison.
        if (datasetSpec1.partitionsSpec != null) {
            logger.info(String.format("Comparison will be done on the partition: %s", datasetSpec1.partitionsSpec));
        }
        // The schema check runs first: a mismatch ends the method, and when contentComparison is
        // false a schema match is the whole answer.
        if (!schemasAreEqual(dataset1, dataset2, contextProjectKey, equalityColumns)) {
            return false;
        } else if (!contentComparison) {
            return true;
        } else {
            // Schema comparison was successful and contents should also be compared
            // Run the comparison in a future thread
            CompareDatasetContentsFutureThread
                    futureThread = new CompareDatasetContentsFutureThread(authCtx,
                    dataset1,
                    dataset2,
                    datasetSpec1.partitionsSpec,
                    datasetSpec2.partitionsSpec,
                    contextProjectKey,
                    equalityColumns,
                    maxSampleBytes,
                    scenarioRunContext.getStepRun());
            // The step run was captured from scenarioRunContext on this calling thread and passed
            // to the constructor so the future thread can restore it. waitForFinalResponse blocks,
            // so this method stays synchronous for its caller.
            FutureResponse<Boolean> future = futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<Boolean>>(){});
            future = futureService.waitForFinalResponse(future);
            return future.result;
        }
    }


    /**
     * Returns readable difference messages for two in-memory tables, empty when they match. Row
     * counts must be equal first; then each row becomes a hash of its equality-column values and
     * the number of rows per hash is compared, so row order never matters but duplicates do.
     * Example: rows A,A,B against A,B,B give two messages, A occurring 2 times against 1 and B
     * occurring 1 time against 2.
     */
    @VisibleForTesting
    List<String> findTableDifferences(@NonNull String datasetName1, @NonNull MemTable table1,
                                      @NonNull String datasetName2, @NonNull MemTable table2,
                                      @Nullable List<String> equalityColumns) {

        String contentsComparisonStartMessage = String.format("Comparing the contents of datasets %s and %s",
                datasetName1, datasetName2);
        logger.info(adjustMessageWithEqualityColumns(contentsComparisonStartMessage, equalityColumns));


        List<String> differences = new ArrayList<>();
        // A size mismatch is reported on its own and ends the comparison, so no per-row messages
        // come with it.
        if (table1.rows.size() != table2.rows.size()) {
            differences.add(String.format("The two datasets have different sizes: dataset %s has %d rows, dataset %s has %d rows",
                    datasetName1, table1.rows.size(), datasetName2, table2.rows.size()));
            return differences;
        }
        List<String> localEqualityColumns = equalityColumns;
        // Null equality columns default to every column of table1 in its column order; the same
        // list hashes both tables, so table2 is read by table1's column names.
        if (equalityColumns == null) {
            // If no equality columns are specified, we use all columns
            localEqualityColumns = table1.columnsList
                    .stream()
                    .map(MemColumn::getName)
                    .collect(Collectors.toList());
        }

        // For each row in the table, computes a hash based on the values of the considered columns
        Pair<Multimap<String, Integer>, Map<String, MemRow>> table1Maps = getTableRowHashMaps(table1, localEqualityColumns);
        Multimap<String, Integer> hashToRowIndices1 = table1Maps.first;
        Map<String, MemRow> hashToRow1 = table1Maps.second;
        Pair<Multimap<String, Integer>, Map<String, MemRow>> table2Maps = getTableRowHashMaps(table2, localEqualityColumns);
        Multimap<String, Integer> hashToRowIndices2 = table2Maps.first;
        Map<String, MemRow> hashToRow2 = table2Maps.second;

        // Walks table1's hashes. Multimap.get returns an empty collection, not null, for a hash
        // absent from table2, so such a row shows up as occurring 0 times there.
        for (Iterator<String> keys1Iterator = hashToRowIndices1.keySet().iterator(); keys1Iterator.hasNext();) {
            // For each row (based on the considered columns values), we compare the number of times it appears
            String hash = keys1Iterator.next();
            Collection<Integer> rowIndices1 = hashToRowIndices1.get(hash);
            Collection<Integer> rowIndices2 = hashToRowIndices2.get(hash);
            if (rowIndices1.size() != rowIndices2.size()) {
                MemRow mismatchedRow = hashToRow1.get(hash);
                StringBuilder errorBuilder = new StringBuilder();
                // rowIndices1 is a live view of the multimap, so this message must be built before
                // the key is removed below, which would empty it. Only the first row seen with the
                // hash is dumped, with DUMPED_ROW_SIZE_LIMIT as its size cap.
                errorBuilder.append(String.format("Row [%s] occurs %d times in dataset %s (at positions %s) but %d times in dataset %s",
                        mismatchedRow.dumpToString(localEqualityColumns, DUMPED_ROW_SIZE_LIMIT),
                        rowIndices1.size(), datasetName1, rowIndices1,
                        rowIndices2.size(), datasetName2));
                if (!rowIndices2.isEmpty()) {
                    // If there is no row with this hash in dataset2, message will be clearer if we don't mention it again
                    errorBuilder.append(String.format(" (at positions %s)", rowIndices2));
                }
                differences.add(errorBuilder.toString());
            }
            // Remove keys as they are processed, thus only remaining keys after iterating on table 1 hashs
            // will be those that don't appear in table 1
            keys1Iterator.remove();
            // Once this hash is gone from table2's multimap, only hashes table1 never produced are
            // left there.
            hashToRowIndices2.removeAll(hash);
        }
        if (hashToRowIndices2.isEmpty()) {
            return differences;
        }
        // Hashes left here exist only in table2. Because the row counts matched, each such row
        // implies a table1 hash with a higher count than in table2, and that mismatch was already
        // reported in the loop above.
        for (String hash: hashToRowIndices2.keySet()) {
            Collection<Integer> rowIndices2 = hashToRowIndices2.get(hash);
            MemRow mismatchedRow = hashToRow2.get(hash);
            differences.add(String.format("Row [%s] occurs %d times in dataset %s (at positions %s) but 0 times in dataset %s",
                    mismatchedRow.dumpToString(localEqualityColumns, DUMPED_ROW_SIZE_LIMIT),
                    rowIndices2.size(), datasetName2, rowIndices2,
                    datasetName1));
        }
        return differences;
    }

    /**
     * Collects the row's values for the equality columns, in list order, into an ArrayList,
     * Java-serializes it and takes the SHA3-256 hex digest. Equal hashes therefore need the same
     * values in the same order with the same Java types, and every value must be Serializable or
     * SerializationUtils throws. The caller passes one column list for both tables, so their
     * hashes are comparable.
     */
    @VisibleForTesting
    String getRowHash(@NonNull MemRow row, @NonNull List<String> equalityColumns) {
        ArrayList<String> equalityValues = equalityColumns.stream()
                .map(row::get)
                .collect(Collectors.toCollection(ArrayList::new));
        return DigestUtils.sha3_256Hex(SerializationUtils.serialize(equalityValues));
    }

    /**
     * For a table, computes a mapping of a hash of the equality columns and the row(s) indices that are associated to this hash
     * @param table the table to hash
     * @param equalityColumns the columns used to compute the hashes
     * @return A pair of a multimap and a map. Each hash (key of the multimap) maps to one or more row indices (values of
     * the multimap). The map maps each of these hashes to the first row the hash was seen.
     */
    @VisibleForTesting
    Pair<Multimap<String, Integer>, Map<String, MemRow>> getTableRowHashMaps(@NonNull MemTable table, @NonNull List<String> equalityColumns) {
        // HashMultimap keeps the indices for each hash in a hash set, so the positions printed in
        // difference messages are not guaranteed to be in ascending order.
        Multimap<String, Integer> hashToRowIndices = HashMultimap.create();
        Map<String, MemRow> hashToRow = new java.util.HashMap<>();
        int i = 0;
        while (i < table.rows.size()) {
            MemRow row = table.rows.get(i);
            String rowHash = getRowHash(row, equalityColumns);
            // The post-increment stores the current row's index and then advances the loop.
            // putIfAbsent keeps the first row for each hash, and that row is the one shown in
            // messages; for example, equal rows at indices 3 and 7 give indices {3, 7} and row 3.
            hashToRowIndices.put(rowHash, i++);
            hashToRow.putIfAbsent(rowHash, row);
        }
        return new Pair<>(hashToRowIndices, hashToRow);
    }

    /**
     * Computes the max sample bytes limit to apply when computing the dataset samples
     * @param projectKey the key of the project on which we are working. The maximum is computed based both on general settings and the project's setting.
     * @return the soft value of the limit to apply to the samples when computing on the dataset
     */
    private long getMaxSampleBytes(String projectKey) throws IOException {
        // Only the soft part of each memSampleBytes limit is used, and -1 means that level sets no
        // limit.
        GeneralSettingsDAO.SoftHardLimit globalLimit = generalSettingsDAO.getUnsafe().limits.memSampleBytes; // TODO not pretty
        GeneralSettingsDAO.SoftHardLimit projectLimit = projectsDAO.getMandatoryUnsafe(projectKey)
                .settings.limitsSettings.memSampleBytes; // TODO not pretty
        long resultingSoftLimit = -1L;
        // If both levels are set, the stricter one wins: a global 100000 and a project 50000 give
        // 50000. If only one is set, that one is used. If neither is set, -1 is returned.
        if (globalLimit.soft != -1 && projectLimit.soft != -1) {
            // Both have a limit, min
            resultingSoftLimit = Math.min(projectLimit.soft, globalLimit.soft);
        } else {
            if (projectLimit.soft != -1) {
                resultingSoftLimit = projectLimit.soft;
            } else if (globalLimit.soft != -1) {
                resultingSoftLimit = globalLimit.soft;
            }
        }
        return resultingSoftLimit;
    }

    /**
     * Adjust a message with mention of equality columns whenever necessary
     * @param baseMessage the message to adjust
     * @param equalityColumns the equality columns used for the comparison
     * @return an adjusted message
     */
    private String adjustMessageWithEqualityColumns(@NonNull String baseMessage, @Nullable List<String> equalityColumns) {
        // A null list leaves the message unchanged; an empty list still appends the suffix, with
        // an empty column list.
        if (equalityColumns != null) {
            baseMessage += String.format(" (restricted to columns %s)", equalityColumns);
        }
        return baseMessage;
    }

    /**
     * Runs the content comparison as a future thread. Its final fields hold exactly what
     * serdeAdapter writes, so the thread can be rebuilt from JSON. result stays null until execute
     * completes, and getResult returns it.
     */
    private static final class CompareDatasetContentsFutureThread extends FutureThread<Boolean> {
        private final Dataset dataset1;
        private final Dataset dataset2;
        private final String partitionsSpec1;
        private final String partitionsSpec2;
        private final String contextProjectKey;
        private final List<String> equalityColumns;
        private final long maxSampleBytes;
        private final StepRun currentStepRun;
        private Boolean result;
        /**
         * Both beans are fetched from Spring in the constructor instead of being passed in, so
         * instances rebuilt by serdeAdapter get them too; neither is serialized.
         */
        private final DatasetComparisonService datasetComparisonService;
        private final ScenarioRunContext scenarioRunContext;

        public CompareDatasetContentsFutureThread(DSSAuthCtx owner,
                                                  Dataset dataset1, Dataset dataset2,
                                                  String partitionsSpec1, String partitionsSpec2,
                                                  String contextProjectKey, List<String> equalityColumns,
                                                  long maxSampleBytes,
                                                  StepRun currentStepRun) {
            // The auth context becomes the inherited owner, which execute uses for sampling and
            // serdeAdapter writes out.
            super(owner);
            this.dataset1 = dataset1;
            this.dataset2 = dataset2;
            this.partitionsSpec1 = partitionsSpec1;
            this.partitionsSpec2 = partitionsSpec2;
            this.equalityColumns = equalityColumns;
            this.contextProjectKey = contextProjectKey;
            this.maxSampleBytes = maxSampleBytes;
            this.currentStepRun = currentStepRun;
            this.datasetComparisonService = SpringUtils.getBean(DatasetComparisonService.class);
            this.scenarioRunContext = SpringUtils.getBean(ScenarioRunContext.class);
        }

        @Override
        public FuturePayload getPayload(){
            return FuturePayload.newSimple("compare-dataset-contents",
                    String.format("Comparing the contents of datasets %s and %s",
                            dataset1.getSmartName(contextProjectKey),
                            dataset2.getSmartName(contextProjectKey)));
        }

        @Override
        public double getDangerosity() {
            return 1.0;
        }

        @Override
        public Boolean getResult() {
            return result;
        }

        public void execute() throws Exception {
            // Restores the step run captured on the calling thread before the log appender is
            // started, so the appender starts with that step run already set.
            this.scenarioRunContext.setStepRun(this.currentStepRun);
            scenarioRunContext.startLogAppender();
            // Each dataset is sampled with its own partition spec. An unpartitioned dataset
            // ignores its spec; a partitioned one with no spec makes getDatasetSelection throw.
            DatasetSelectionToMemTable selection1 = getDatasetSelection(dataset1, partitionsSpec1);
            SampleBuilder.Sample sample1 = getSample(owner, dataset1, selection1);
            DatasetSelectionToMemTable selection2 = getDatasetSelection(dataset2, partitionsSpec2);
            SampleBuilder.Sample sample2 = getSample(owner, dataset2, selection2);
            // Differences are computed by the looked-up service bean on the sample tables, which
            // were built under the byte limit set in getDatasetSelection.
            List<String> differences = datasetComparisonService.findTableDifferences(dataset1.getSmartName(contextProjectKey), sample1.data,
                    dataset2.getSmartName(contextProjectKey), sample2.data,
                    equalityColumns);
            String baseContentsComparisonOutcomeMessage = String.format("The contents of datasets %s and %s",
                    dataset1.getSmartName(contextProjectKey),
                    dataset2.getSmartName(contextProjectKey));
            baseContentsComparisonOutcomeMessage = datasetComparisonService.adjustMessageWithEqualityColumns(baseContentsComparisonOutcomeMessage, equalityColumns);
            // Any difference makes the result false, and every reason goes into the error log.
            if (!differences.isEmpty()) {
                logger.errorV("%s, are different, for the following reasons: %s", baseContentsComparisonOutcomeMessage, differences);
                result = false;
                return;
            }
            logger.infoV("%s are the same", baseContentsComparisonOutcomeMessage);
            result = true;
        }

        /**
         * Builds the sample settings from the selection with auto refresh off, derives the sample
         * id from them, and computes the sample for the EXPLORE caching use case. Warnings go to a
         * fresh WarningsContext that is not read afterwards.
         */
        private static SampleBuilder.Sample getSample(@NonNull AuthCtx authCtx,
                                        @NonNull Dataset ds,
                                        @NonNull DatasetSelectionToMemTable selection) throws Exception {
            SerializedShakerScript.ShakerExplorationSampleSettings sampleSettings = new SerializedShakerScript.ShakerExplorationSampleSettings()
                    .withSelection(selection)
                    .withAutoRefreshSample(false);
            return SampleBuilder.computeSample(ds,
                    ShakerSamplingUtils.computeSampleId(authCtx, ds, sampleSettings),
                    selection,
                    new WarningsContext(),
                    authCtx,
                    CachingUseCase.EXPLORE);
        }

        private DatasetSelectionToMemTable getDatasetSelection(Dataset dataset,
                                      String partitionsSpec) {
            // Starts from a full selection capped at maxSampleBytes, which is -1 when neither the
            // global nor the project settings set a soft limit.
            DatasetSelectionToMemTable selection = DatasetSelectionToMemTable.newFull()
                    .withMaxStoredBytes(maxSampleBytes);
            if (!dataset.getModel().isPartitioned()) {
                return selection;
            }
            if (StringUtils.isEmpty(partitionsSpec)) {
                throw new IllegalArgumentException("The dataset is partitioned, but no partition specification was specified");
            }
            // The partition spec string is parsed against the dataset's partitioning schema to
            // choose the partitions to read.
            return selection.withSelectedPartitions(PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(),
                    partitionsSpec));
        }


        /**
         * Writes exactly the constructor's inputs, with the datasets in their serialized form.
         * result and the two beans are left out. A field added to the class must be added to both
         * serialize and deserialize.
         */
        private static final JSON.Adapter<CompareDatasetContentsFutureThread> serdeAdapter = new JSON.Adapter<CompareDatasetContentsFutureThread>() {
            @Override
            public JsonElement serialize(CompareDatasetContentsFutureThread futureThread, java.lang.reflect.Type type, JsonSerializationContext context) {
                JsonObject ret = new JsonObject();
                ret.add("owner", context.serialize(futureThread.owner));
                ret.add("dataset1", context.serialize(futureThread.dataset1.serialize()));
                ret.add("dataset2", context.serialize(futureThread.dataset2.serialize()));
                ret.add("partitionsSpec1", context.serialize(futureThread.partitionsSpec1));
                ret.add("partitionsSpec2", context.serialize(futureThread.partitionsSpec2));
                ret.add("contextProjectKey", context.serialize(futureThread.contextProjectKey));
                ret.add("equalityColumns", context.serialize(futureThread.equalityColumns));
                ret.add("maxSampleBytes", context.serialize(futureThread.maxSampleBytes));
                ret.add("currentStepRun", context.serialize(futureThread.currentStepRun));
                return ret;
            }

            @Override
            public CompareDatasetContentsFutureThread deserialize(JsonElement jsonElement, java.lang.reflect.Type type, JsonDeserializationContext context) throws JsonParseException {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                DSSAuthCtx owner = (DSSAuthCtx) context.deserialize(jsonObject.get("owner"), DSSAuthCtx.class);
                // Datasets are rebuilt from SerializedDataset; the constructor call below then
                // looks up the beans again.
                Dataset ds1 = Dataset.fromSerialized((SerializedDataset) context.deserialize(jsonObject.get("dataset1"), SerializedDataset.class));
                Dataset ds2 = Dataset.fromSerialized((SerializedDataset) context.deserialize(jsonObject.get("dataset2"), SerializedDataset.class));
                String spec1 = (String) context.deserialize(jsonObject.get("partitionsSpec1"), String.class);
                String spec2 = (String) context.deserialize(jsonObject.get("partitionsSpec2"), String.class);
                String cProjectKey = (String) context.deserialize(jsonObject.get("contextProjectKey"), String.class);
                List<String> eqColumns = context.deserialize(jsonObject.get("equalityColumns"), new TypeToken<List<String>>(){}.getType());
                // The value is read as a primitive long and unboxed into the constructor's long
                // parameter.
                Long maxBytes = (Long) context.deserialize(jsonObject.get("maxSampleBytes"), long.class);
                StepRun stepRun = (StepRun) context.deserialize(jsonObject.get("currentStepRun"), StepRun.class);
                return new CompareDatasetContentsFutureThread(owner,
                        ds1, ds2, spec1, spec2, cProjectKey,
                        eqColumns, maxBytes, stepRun);
            }
        };

        static {
            // Registers the adapter with JSON when the nested class is initialized, which happens
            // no later than the first instance being built in datasetsAreEqual.
            JSON.registerAdapter(CompareDatasetContentsFutureThread.class, serdeAdapter);
        }

    }

    /** Cap size of dumped rows when comparing datasets */
    private static final int DUMPED_ROW_SIZE_LIMIT = 100;

    /**
     * Shared by the service and its nested future thread.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.datasets.datasetComparisonService");
}
