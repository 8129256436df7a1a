/*
 * Produces a sorted, non-random train/test split into a saved-model folder: dataset rows are
 * ordered on one column, the first share goes to train and the rest to test, and an optional full
 * set receives every row. compute spills rows into on-disk sort storage in a timestamped temporary
 * folder and counts the rows valid for the column. It cuts at rowCount times the training ratio
 * and emits each sorted row into script pipelines. The code expects mode TRAIN_SPLITTED_ONLY or
 * TRAIN_SPLITTED_AND_FULL, and the full pipeline exists only in the latter.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.prediction.flow.AbstractPredictionTrainingRecipePayloadParams.OperationMode;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.SplitParams.TrainTestPolicy;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.Sorter.SortSpec;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.Instant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SSDForcedSplitGenerator implements ForcedSplitGenerator {
    /**
     * Injected by the autowire call in the constructor.
     */
    @Autowired
    private ShakerStreamService shakerStreamService;

    private final AuthCtx authCtx;

    private final Dataset dataset;
    private final SplitParams params;
    private final File targetFolder;
    private final SerializedShakerScript script;
    private final Schema preparationOutputSchema;
    private final OperationMode operationMode;
    
    public SSDForcedSplitGenerator(AuthCtx authCtx, Dataset dataset, SplitParams params,
    								SerializedShakerScript script, Schema preparationOutputSchema, 
    								File targetFolder, OperationMode operationMode) {
        // Must run before compute uses shakerStreamService, since the instance is created with
        // new.
        SpringUtils.getInstance().autowire(this);
        assert params.ttPolicy == TrainTestPolicy.SPLIT_SINGLE_DATASET;
        
        this.authCtx = authCtx;
        this.preparationOutputSchema = preparationOutputSchema;
        this.dataset = dataset;
        this.params = params;
        this.script = script;
        this.targetFolder = targetFolder;
        this.operationMode = operationMode;
    }
    
    @Override
    public SplitDesc compute() throws Exception {
        SplitDesc newDesc = new SplitDesc();

        // DOCUMENT ATTRIBUTES
        newDesc.format = "csv1";
        newDesc.generationDate = System.currentTimeMillis();
        newDesc.params = JSON.deepCopy(params);
        // Resolved relative to the script's context project and stored only in the copied params.
        newDesc.params.ssdDatasetSmartName = dataset.getSmartName(script.contextProjectKey);
        newDesc.schema = preparationOutputSchema;

        // OPERATION
        assert(operationMode == OperationMode.TRAIN_SPLITTED_ONLY || operationMode == OperationMode.TRAIN_SPLITTED_AND_FULL);
        // The assertion above holds only with assertions enabled; any other mode is processed as
        // if splitting.
        ColumnFactory cf = new StreamColumnFactory();
        RowFactory rf = new StreamRowFactory();

        File trainPath = SplitUtils.getSavedModelTrainSetFile(targetFolder);
		CountingProcessorOutput trainWriter = SplitUtils.getWriterToSingleFile(trainPath, newDesc.schema, cf);
        ProcessorOutput trainPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), script, trainWriter, cf, rf);

        File testPath = SplitUtils.getSavedModelTestSetFile(targetFolder);
		CountingProcessorOutput testWriter = SplitUtils.getWriterToSingleFile(testPath, newDesc.schema, cf);
        ProcessorOutput testPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), script, testWriter, cf, rf);
        
        // Stays null unless mode is TRAIN_SPLITTED_AND_FULL; every use below checks the same
        // condition first.
        ProcessorOutput fullPipeline = null;
        File fullPath = null;
        CountingProcessorOutput fullWriter = null;
        if (operationMode == OperationMode.TRAIN_SPLITTED_AND_FULL) {
            fullPath = SplitUtils.getSavedModelFullSetFile(targetFolder);
			fullWriter = SplitUtils.getWriterToSingleFile(fullPath, newDesc.schema, cf);
			fullPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), script, fullWriter, cf, rf);
        }

        Sorter.MergeSortParams mergeSortParams = new Sorter.MergeSortParams();
        // The current millisecond in the name keeps separate runs from sharing a sort folder under
        // targetFolder.
        File tmpFolder = new File(targetFolder, "tmp-sort-" + Instant.now().getMillis());
        tmpFolder.mkdirs();
        // try-with-resources closes the storage on success and also before the catch block below
        // runs.
        try (SpilledRowsStorage storage = new SpilledRowsStorage(tmpFolder, SpilledRowsStorage.factoryColumnsOfSchema(cf, newDesc.schema), mergeSortParams)) {
            // Test takes the tail of the sorted order, so this direction flag decides which end of
            // the column's values becomes the test set.
            SortSpec spec = new SortSpec(params.ssdColumn, params.testOnLargerValues);
            List<SortSpec> specs = new ArrayList<SortSpec>();
            specs.add(spec);
            Sorter sorter = new Sorter(specs, newDesc.schema, cf, storage, rf, cf, mergeSortParams);

            // Used only to log the threshold value.
            Column column = cf.getColumn(params.ssdColumn);
            RowInputStream input = UniversalSingleThreadPuller.pull(authCtx, dataset, params.ssdSelection, cf);
            // The cut point is based on this count of rows valid for the column, not on all rows
            // pulled.
            long rowCount = sorter.emitAndCountOnlyValidRowsForColumn(input, params.ssdColumn);

            sorter.lastRowEmitted();
            // Writing must be finished on both sorter and storage before sorted rows are read
            // back.
            storage.doneWriting();

            SortedRowsIterator iterator = sorter.read();
            // Example: 1000 valid rows at ratio 0.8 give 800 train rows; 999 rows give 799.2,
            // truncated to 799.
            long indexThreshold = (long) (rowCount * params.ssdTrainingRatio);
            long index = 0;
            RowAndSortMark row = null;
            // Also stops early if the iterator runs out before the threshold is reached.
            while(index < indexThreshold && iterator.hasNext()) {
                row = iterator.next();
                trainPipeline.emitRow(row.row.row);
                if (operationMode == OperationMode.TRAIN_SPLITTED_AND_FULL) {
                	// The full pipeline gets every row in the same sorted order as train then
                	// test.
                	fullPipeline.emitRow(row.row.row);
                }
                index++;
            }
            // Logs the column value of the last train row, or an empty value when no row went to
            // train.
            logger.info("Sorted train/test split: threshold = " + (row == null ? "" : row.row.row.get(column)));

            // All remaining rows after the threshold go to test.
            while(iterator.hasNext()) {
                row = iterator.next();
                testPipeline.emitRow(row.row.row);
                if (operationMode == OperationMode.TRAIN_SPLITTED_AND_FULL) {
                	fullPipeline.emitRow(row.row.row);
                }
            }

            // Train and test are ended inside the try; the full pipeline is ended only after it.
            trainPipeline.lastRowEmitted();
            testPipeline.lastRowEmitted();
        } catch (Exception e) {
            // The error is logged, all pipelines opened are cancelled, and the exception is
            // rethrown.
            logger.error("Failed creating sorted splits: ", e);
            trainPipeline.cancel();
            testPipeline.cancel();
            if (operationMode == OperationMode.TRAIN_SPLITTED_AND_FULL) {
            	fullPipeline.cancel();
            }
            throw e;
        }

        newDesc.trainPath = trainPath.getName();
        newDesc.testPath = testPath.getName();

        // Counts are read after the train and test streams are ended.
        newDesc.trainRows = trainWriter.getCount();
        newDesc.testRows = testWriter.getCount();

        if (operationMode == OperationMode.TRAIN_SPLITTED_AND_FULL) {
        	// Ended here, after the try, then its file name and count are recorded.
        	fullPipeline.lastRowEmitted();
            newDesc.fullPath = fullPath.getName();
            newDesc.fullRows = fullWriter.getCount();
        }
        
        return newDesc;
    }

    /**
     * Instance logger used by compute for the threshold and for failures.
     */
    DKULogger logger = DKULogger.getLogger("dku.ml.prediction.split");
}
