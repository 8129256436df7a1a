/*
 * Exposes the answers of one labeling task as a read-only, unpartitioned dataset. The handler
 * reads its params from the dataset and gets its services by autowiring itself. Every read request
 * is served through a single AnnotationSplit, which streams answers from LabelingAnswerCRUDService
 * as rows whose columns mirror getSchema. Writing and managed creation raise errors, while clear
 * requests are only logged. The params' view selects which answers are listed and counted, and the
 * ALL view adds annotator and status columns to both the schema and the rows.
 */
package com.daltetra.dip.datasets.labeling;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.FilterResultWithSplits;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.labeling.BaseLabelingAnswer;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.LabelingAnswerCRUDService;
import com.daltetra.dip.labeling.LabelingService;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class LabelsDatasetHandler implements RowOrientedDatasetHandler {

    @Autowired
    private LabelingAnswerCRUDService labelingAnswerCRUDService;
    
    @Autowired
    private LabelingService labelingService;

    private final LabelsDatasetParams params;
    private final Dataset dataset;
    private final AuthCtx authCtx;
    
    public static final LabelsDatasetMeta META = new LabelsDatasetMeta();

    public LabelsDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset) {
        this.dataset = dataset;
        this.authCtx = authCtx;
        this.params = this.dataset.getParamsAs(LabelsDatasetParams.class);
        // Instances are built with new, as LabelsDatasetMeta.build does, so the two service fields
        // are filled only by this call; no method that uses them may run before it.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Fetches the task again from LabelingService on every call, using the dataset's project key
     * and the task id from params.
     */
    private LabelingTask getLabelingTask() throws IOException {
        return labelingService.getLabelingTask(dataset.getProjectKey(), params.labelingTaskId);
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
    public void close() {
        // No-op
    }

    @Override
    public DatasetTestHandler buildTestHandler() throws IOException {
        return new LabelsDatasetTestHandler(this);
    }

    @Override
    public void checkConfiguration() throws IllegalArgumentException, IOException {
        // Only the presence of both values is checked here; whether the task actually exists comes
        // out later, when getLabelingTask is called.
        if (params.labelingTaskId == null) {
            throw ErrorContext.ice("Missing input labeling task id");
        }
        if (params.labelingTaskType == null) {
            throw ErrorContext.ice("Missing input labeling task type");
        }
    }

    @Override
    public String suggestName() {
        return "labels";
    }

    @Override
    public List<Partition> listPartitions() throws Exception {
        // One partition with a null id stands for the whole dataset, and partitionExists accepts
        // any partition to match it.
        return Lists.newArrayList(new Partition(null));
    }

    @Override
    public boolean partitionExists(Partition p) throws Exception {
        return true;
    }

    @Override
    public boolean isParallelWritable() throws Exception {
        return false;
    }

    @Override
    public boolean executeFastPostCreateOperations() throws Exception {
        // Override default behaviour to change auto refresh sample to always be true
        ExploresService exploresService = SpringUtils.getBean(ExploresService.class);
        // Loads the dataset's explore settings, switches automatic sample refresh on and saves
        // them back under the same project and name.
        DatasetExploreSettings exploreSettings = exploresService.get(dataset.getProjectKey(), dataset.getName());
        exploreSettings.script.explorationSampling.autoRefreshSample = true;
        exploresService.save(dataset.getProjectKey(), dataset.getName(), exploreSettings);
        return false;
    }

    @Override
    public boolean executeSlowPostCreateOperations_NT() throws Exception {
        return false;
    }

    @Override
    public void executePreRenameOperations() {
        // Nothing to do
    }

    @Override
    public void createManaged() throws Exception {
        // A Labels dataset cannot be created as managed storage; LabelsDatasetMeta's
        // managed-creation hooks refuse as well.
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot manage a Labeling dataset");
    }

    @Override
    public void clearAllData() throws Exception {
        // The answers live in the labeling service, so each clear request is only logged and
        // leaves the data unchanged.
        logger.info("Request to clear a labeling dataset: ignored.");
    }

    @Override
    public void clearPartitions(List<Partition> partitions) throws Exception {
        logger.info("Request to clear partitions of a labeling dataset: ignored.");
    }

    @Override
    public void clearAllDataAndStructure() throws Exception {
        logger.info("Request to clear a labeling dataset and its structure: ignored.");
    }

    @Override
    public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext)
            throws Exception {
        // Refused with a CodedException, in line with LabelsDatasetMeta.isWritable returning
        // false.
        throw new CodedException(DatasetCodes.ERR_DATASET_ACTION_NOT_SUPPORTED, "Cannot write on a Labeling dataset");
    }

    @Override
    public boolean outputHandlesClear() {
        // Throws an Error instead of answering, since no output can ever be built for this
        // dataset.
        throw new Error("Cannot write on a Labeling dataset");
    }

    @Override
    public long getPartitionRecords(Partition p) throws Exception {
        // Every partition is the whole dataset, so the result is the total answer count for the
        // view.
        return getRecords();
    }

    @Override
    public DatasetReadiness getReadiness(Partition p, ComputableHashComputer.@Nullable ReadinessComputationSession session) {
        // Always reported ready, with no readiness data attached.
        return DatasetReadiness.ready(null);
    }

    @Override
    public RowsInputSplit getSampleSplit() throws Exception {
        return getSingleSplit();
    }

    @Override
    public FilterResultWithSplits getFilterSplits(InputFilter filter) throws Exception {
        // The filter is not applied at split level: the single partition and the full split are
        // returned whatever the filter holds.
        return new FilterResultWithSplits().withMatchingPartition(new Partition(null)).withSplit(getSingleSplit());
    }

    @Override
    public InputSplit getPartitionSplit(Partition partition) throws Exception {
        return getSingleSplit();
    }

    @Override
    public RowsInputSplit getSingleSplit() throws Exception {
        // Each call builds a new split around a freshly fetched task, and the split's constructor
        // runs the task's minimal-precondition check.
        return new AnnotationSplit(getLabelingTask());
    }

    @Override
    public long getRecords() throws Exception {
        // Counts the answers for this task and view, as seen through the handler's auth context.
        return labelingAnswerCRUDService.countAnswers(authCtx, dataset.getProjectKey(), params.labelingTaskId, params.view);
    }

    Schema getSchema() throws IOException {
        return getSchema(params, getLabelingTask());
    }

    /**
     * The columns and their order mirror AnnotationSplit.push and addColumns. For example, a task
     * with an id column, no data or pre-label column and comments off, read with view ALL, gives
     * labeling_task_id, the id column, annotation_date, reviewer, the label column, annotator and
     * status. A task that lacks its minimal preconditions yields an empty schema instead of an
     * exception.
     */
    public static Schema getSchema(LabelsDatasetParams params, LabelingTask labelingTask) {
        if (!labelingTask.hasMinimalPreconditions()) {
            logger.info("Cannot compute actual schema of labels dataset, labeling task missing some preconditions");
            return new Schema();
        }

        List<SchemaColumn> columns = Lists.newArrayList();
        columns.add(new SchemaColumn("labeling_task_id", Type.STRING));

        if (labelingTask.idColumn != null) {
            columns.add(new SchemaColumn(labelingTask.idColumn, Type.STRING));
        }

        if (labelingTask.dataColumn() != null) {
            columns.add(new SchemaColumn(labelingTask.dataColumn(), Type.STRING));
        }

        if (labelingTask.preLabelColumn != null) {
            columns.add(new SchemaColumn(labelingTask.getPreLabelOutputColumnName(), Type.STRING));
        }

        columns.add(new SchemaColumn("annotation_date", Type.BIGINT));
        columns.add(new SchemaColumn("reviewer", Type.STRING));

        if (labelingTask.hasCommentsEnabled()) {
            columns.add(new SchemaColumn(labelingTask.commentSettings.columnName, Type.STRING));
        }
       
        columns.add(new SchemaColumn(labelingTask.labelColumnName, Type.STRING));

        if (params.view == LabelsDatasetParams.View.ALL) {
            columns.add(new SchemaColumn("annotator", Type.STRING));
            columns.add(new SchemaColumn("status", Type.STRING));
        }

        return new Schema(columns, true);
    }

    /**
     * Any failure is logged at info level and turned into 0, so callers always get a value.
     */
    public long getLastUpdate() {
        try {
            return labelingAnswerCRUDService.getLastUpdateForLabelsDataset(authCtx, dataset.getProjectKey(), params.labelingTaskId, params.view);
        } catch (Exception e) {
            logger.info("Failed to get last updated answer", e);
            return 0;
        }
    }

    /**
     * Values written to the status column in the ALL view; getStatus maps each answer to one of
     * them.
     */
    static enum LabelsDatasetAnswerStatus {
        PENDING_REVIEW,
        REVIEWED,
        VERIFIED,
    }

    /**
     * Split that reads all answers of the task in one pass. It is an inner class so that it can
     * use the handler's params, auth context and answer service.
     */
    class AnnotationSplit extends RowsInputSplit {
        private final LabelingTask labelingTask;

        AnnotationSplit(LabelingTask labelingTask) {
            // The task's precondition check runs before the task is stored, so it happens once,
            // when the split is built.
            labelingTask.checkMinimalPreconditions();
            this.labelingTask = labelingTask;
        }

        @Override
        public long push(final ProcessorOutput out, final ColumnFactory cf, final RowFactory rf, final @Nullable ExtractionLimit limit, final InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
            long rowsPushed = 0;
            // The whole answer list is fetched at once; the limit below only stops the emitting of
            // rows.
            List<? extends LabelingAnswerCRUDService.BaseLabelingAnswerWithOutputData<?>> answers = labelingAnswerCRUDService.listAllForLabelsDataset(authCtx, dataset.getProjectKey(), params.labelingTaskId, params.view);

            for (LabelingAnswerCRUDService.BaseLabelingAnswerWithOutputData<?> answerWithOutputData : answers) {
                push(answerWithOutputData, out, rf, cf);
                rowsPushed++;

                // A negative maxRecords means no limit. With maxRecords 2 and five answers, two
                // rows are emitted and 2 is returned; with maxRecords 0 one row is still emitted,
                // because the check runs after each push.
                if (limit != null && limit.maxRecords >= 0 && rowsPushed >= limit.maxRecords) {
                    break;
                }
            }

            // With no answers, the columns are still declared, so the output keeps the schema's
            // column set even at zero rows.
            if (rowsPushed == 0) {
                addColumns(cf);
            }

            return rowsPushed;
        }

        LabelsDatasetAnswerStatus getStatus(BaseLabelingAnswer answer) {
            // Verified answers are checked first. A LabelingAnswer is mapped by its own status,
            // and any other status or answer class throws IllegalArgumentException.
            if (answer instanceof VerifiedLabelingAnswer) {
                return LabelsDatasetAnswerStatus.VERIFIED;
            } else if (answer instanceof LabelingAnswer) {
                switch (((LabelingAnswer) answer).status) {
                    case REVIEWED:
                        return LabelsDatasetAnswerStatus.REVIEWED;
                    case PENDING_REVIEW:
                        return LabelsDatasetAnswerStatus.PENDING_REVIEW;
                    default:
                        throw new IllegalArgumentException("Unreachable");
                }
            } else {
                throw new IllegalArgumentException("Unreachable");
            }
        }

        private void push(LabelingAnswerCRUDService.BaseLabelingAnswerWithOutputData<?> answerWithOutputData, ProcessorOutput out, RowFactory rf, ColumnFactory cf) throws Exception {
            BaseLabelingAnswer answer = answerWithOutputData.answer;
            Row row = rf.row();

            // The columns and conditions here follow getSchema and addColumns, so each row fills
            // the same columns in the same order.
            row.put(cf.column("labeling_task_id"), params.labelingTaskId);

            if (labelingTask.idColumn != null) {
                row.put(cf.column(labelingTask.idColumn), answer.recordId);
            }

            // The data and pre-label cells are set only when the answer carries a value, so for
            // other answers those cells stay unset.
            if (answerWithOutputData.data != null && labelingTask.dataColumn() != null) {
                row.put(cf.column(labelingTask.dataColumn()), answerWithOutputData.data);
            }

            if (labelingTask.preLabelColumn != null && answerWithOutputData.preLabel != null) {
                row.put(cf.column(labelingTask.getPreLabelOutputColumnName()), answerWithOutputData.preLabel.format());
            }

            row.put(cf.column("annotation_date"), answer.creationTime);
            row.put(cf.column("reviewer"), answer.reviewer);

            if (labelingTask.hasCommentsEnabled()) {
                row.put(cf.column(labelingTask.commentSettings.columnName), answer.label.comment);
            }
            
            row.put(cf.column(labelingTask.labelColumnName), answer.label.format());

            if (params.view == LabelsDatasetParams.View.ALL) {
                // Only a LabelingAnswer supplies an annotator id; any other answer class gets null
                // in the annotator column.
                String annotatorId = null;
                if (answer instanceof LabelingAnswer) {
                    annotatorId = ((LabelingAnswer) answer).annotatorId;
                }

                row.put(cf.column("annotator"), annotatorId);
                row.put(cf.column("status"), getStatus(answer).name());
            }

            out.emitRow(row);
        }

        /**
         * Declares the same columns as push, under the same conditions and in the same order, but
         * without emitting a row.
         */
        private void addColumns(ColumnFactory cf) {
            cf.column("labeling_task_id");

            if (labelingTask.idColumn != null) {
                cf.column(labelingTask.idColumn);
            }

            if (labelingTask.dataColumn() != null) {
                cf.column(labelingTask.dataColumn());
            }

            if (labelingTask.preLabelColumn != null) {
                cf.column(labelingTask.getPreLabelOutputColumnName());
            }

            cf.column("annotation_date");
            cf.column("reviewer");

            if (labelingTask.hasCommentsEnabled()) {
                cf.column(labelingTask.commentSettings.columnName);
            }

            cf.column(labelingTask.labelColumnName);

            if (params.view == LabelsDatasetParams.View.ALL) {
                cf.column("annotator");
                cf.column("status");
            }
        }

        @Override
        public String getDesc() {
            return "annotations";
        }
    }

    private static final Logger logger = Logger.getLogger("dku.datasets.labeling");
}
