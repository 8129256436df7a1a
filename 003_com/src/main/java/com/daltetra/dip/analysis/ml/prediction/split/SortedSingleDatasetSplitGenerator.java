/*
 * Builds a sorted train/test split for one dataset. Rows are pulled from the dataset selection and
 * sorted on the chosen column by a sorter that can spill to a temporary folder. The leading share
 * of the sorted stream goes to the train file and the rest to the test file. Both outputs pass
 * through the analysis script before being written as CSV, and the writers' row counts are stored
 * in the returned descriptor. getPolicyId describes the settings the split depends on, and
 * updateSplitAndSplitDesc does the work when the base class's update flow calls it.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPuller;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.Instant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SortedSingleDatasetSplitGenerator extends AbstractSingleDatasetSplitGenerator {

    @Autowired
    private ShakerStreamService shakerStreamService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;

    public SortedSingleDatasetSplitGenerator(MLTaskLoc taskLoc, AnalysisCoreParams coreParams, SplitParams params, AuthCtx authCtx) {
        super(taskLoc, coreParams, params, authCtx);
        // Only meant for the SORTED split mode; the factory picks this class in exactly that case.
        assert params.ssdSplitMode == SplitParams.SplitMode.SORTED;
    }

    @Override
    public String getPolicyId() {
        // Any change to policy, fold count, dataset, selection, ratio, column or direction yields
        // a different string. An explicit dataset smart name wins over the one derived from the
        // task's project.
        String ret = "type=" + params.ttPolicy 
                + (params.kfold ? ",split=SORTED_KFOLD,folds=" +  params.nFolds : ",split=SORTED")
                + ",splitBeforePrepare=" + params.splitBeforePrepare
                + ",ds=" + (params.ssdDatasetSmartName == null ? getDatasetLoc().getSmartName(taskLoc.analysisProjectKey) : params.ssdDatasetSmartName)
                + ",sel=(" + params.ssdSelection.getIdentifier()
                + "),r=" + params.ssdTrainingRatio;
        ret = ret + ",c=" + params.ssdColumn + ",ascending=" + params.testOnLargerValues;
        // When the split is not done before preparation, an MD5 of the pretty-printed script steps
        // is appended, so editing the steps changes the id.
        if (params.splitBeforePrepare) {
            return ret;
        } else {
            return ret + ",script=" + DigestUtils.md5Hex(scriptStepsPrettyStr);
        }
    }
    
    @Override
    public SplitDesc updateSplitAndSplitDesc(SplitDesc splitDesc, String expectedInstanceId) throws Exception {
        
        // A new split should be generated: compute, write train and test files
        Dataset dataset;
        // The read transaction only covers the dataset lookup and is closed before any rows are
        // read.
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(getDatasetLoc());
        }

        RowFactory rf = new StreamRowFactory();
        ColumnFactory cf = new StreamColumnFactory();

        File trainPath = SplitUtils.getMlTaskTrainSetFile(taskLoc, expectedInstanceId);
        CountingProcessorOutput trainWriter = SplitUtils.getWriterToSingleFile(trainPath, splitDesc.schema, cf);
        // Each writer sits behind its own script pipeline, so rows emitted below are transformed
        // before they are counted and written.
        ProcessorOutput trainPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), coreParams.script, trainWriter, cf, rf);

        File testPath = SplitUtils.getMlTaskTestSetFile(taskLoc, expectedInstanceId);
        CountingProcessorOutput testWriter = SplitUtils.getWriterToSingleFile(testPath, splitDesc.schema, cf);
        ProcessorOutput testPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), coreParams.script, testWriter, cf, rf);
        
        Sorter.MergeSortParams mergeSortParams = new Sorter.MergeSortParams();
                
        // The millisecond suffix keeps two sort runs for the same instance id from sharing a temp
        // folder.
        File tmpFolder = new File(taskLoc.getSplitsFolder(), "tmp-sort-" + expectedInstanceId + "-" + Instant.now().getMillis());
        tmpFolder.mkdirs();
        
        // Closing the storage at the end of this block also happens when the split fails.
        try (SpilledRowsStorage storage = new SpilledRowsStorage(tmpFolder, SpilledRowsStorage.factoryColumnsOfSchema(cf, splitDesc.schema), mergeSortParams)) {
            
            // There is a single sort key. The train loop takes the leading rows of the sorted
            // stream, so the direction flag decides which end of the column's range lands in the
            // test set.
            Sorter.SortSpec spec = new Sorter.SortSpec(params.ssdColumn, params.testOnLargerValues);
            List<Sorter.SortSpec> specs = new ArrayList<>();
            specs.add(spec);
            
            Sorter sorter = new Sorter(specs, splitDesc.schema, cf, storage, rf, cf, mergeSortParams);
        
            Column column = cf.getColumn(params.ssdColumn);

            RowInputStream input = UniversalSingleThreadPuller.pull(authCtx, dataset, params.ssdSelection, cf);

            // The returned count drives the threshold below. The end of input and the end of
            // writing must both be signalled before read() can iterate the merged result.
            long rowCount = sorter.emitAndCountOnlyValidRowsForColumn(input, params.ssdColumn);
            sorter.lastRowEmitted();

            storage.doneWriting();

            SortedRowsIterator iterator = sorter.read();

            // The cast truncates: 10 rows at ratio 0.75 give 7.5, hence 7 train rows and the
            // remaining 3 for test. Zero rows give a threshold of 0.
            long indexThreshold = (long) (rowCount * params.ssdTrainingRatio);

            RowAndSortMark row = null;

            for (long index = 0; index < indexThreshold && iterator.hasNext(); index++) {
                row = iterator.next();
                trainPipeline.emitRow(row.row.row);
            }

            // row stays null when no row went to train, as with an empty input or a tiny ratio, so
            // nothing is logged then.
            if (row != null) {
                logger.info("Sorted train/test split: threshold = " + row.row.row.get(column));
            }

            // Whatever the iterator still holds after the threshold goes to test.
            while (iterator.hasNext()) {
                row = iterator.next();
                testPipeline.emitRow(row.row.row);
            }

            trainPipeline.lastRowEmitted();
            testPipeline.lastRowEmitted();
        } 
        catch (Exception e) {
            // On failure both pipelines are cancelled and the exception is rethrown, so the
            // descriptor is neither filled here nor saved by the caller.
            logger.error("Failed creating sorted splits: ", e);
            trainPipeline.cancel();
            testPipeline.cancel();

            throw e;
        }

        // Only file names are stored; the files sit in the task's splits folder.
        splitDesc.trainPath = trainPath.getName();
        splitDesc.testPath = testPath.getName();

        // The counts come from the writers, so they reflect rows left after the script and can
        // differ from rowCount.
        splitDesc.trainRows = trainWriter.getCount();
        splitDesc.testRows = testWriter.getCount();
        return splitDesc;
    }

    DKULogger logger = DKULogger.getLogger("dku.ml.prediction.split");
    
}
