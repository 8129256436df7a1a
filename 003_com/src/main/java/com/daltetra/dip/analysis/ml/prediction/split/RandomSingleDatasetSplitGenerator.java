/*
 * Makes a random train/test split for an ML task fed by one dataset, writing the task's train and
 * test files for a given instance id. getPolicyId builds a string from the parameters that shape
 * the split. updateSplitAndSplitDesc loads the dataset in a read transaction, pushes it once
 * through a random splitter into two preparation-script pipelines, and stores file names and row
 * counts in the descriptor it was given.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.prediction.split.SplitUtils.RandomSplitter;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.SplitParams.SplitMode;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.input.utils.CountingProcessorOutput;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RandomSingleDatasetSplitGenerator extends AbstractSingleDatasetSplitGenerator {
    @Autowired private ShakerStreamService shakerStreamService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private TransactionService transactionService;
    @Autowired private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    
    public RandomSingleDatasetSplitGenerator(MLTaskLoc taskLoc,
            AnalysisCoreParams coreParams, SplitParams params,
            AuthCtx authCtx) {
        super(taskLoc, coreParams, params, authCtx);
        // Checked only when assertions are enabled.
        assert params.ssdSplitMode == SplitMode.RANDOM;
    }

    @Override
    public String getPolicyId() {
        // Example:
        // "type=SPLIT_SINGLE_DATASET,split=RANDOM,splitBeforePrepare=false,ds=sales,sel=(…),r=0.8,s=42".
        // When params carry no smart name, the dataset location's smart name relative to the
        // analysis project is used.
        String policyId = "type=" +  params.ttPolicy + ",split=RANDOM,splitBeforePrepare=" + params.splitBeforePrepare +
        		",ds=" + (params.ssdDatasetSmartName == null ? getDatasetLoc().getSmartName(taskLoc.analysisProjectKey) : params.ssdDatasetSmartName) + ",sel=(" +
                params.ssdSelection.getIdentifier() + ")" + 
                ",r=" + params.ssdTrainingRatio + ",s=" + params.ssdSeed;
        // With splitBeforePrepare false, the MD5 hex of scriptStepsPrettyStr is appended, so
        // editing the script steps changes the id; with it true the script has no effect on the
        // id.
        if(params.splitBeforePrepare) return policyId;
        else return policyId + ",script=" + DigestUtils.md5Hex(scriptStepsPrettyStr);
    }
    
    @Override
    public SplitDesc updateSplitAndSplitDesc(SplitDesc splitDesc, String expectedInstanceId) throws Exception {
        Dataset dataset = null;
        // The transaction only covers the lookup and is closed before any row is streamed.
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(getDatasetLoc());
        }

        RowFactory rf = new StreamRowFactory();
        ColumnFactory cf = new StreamColumnFactory();
        // File names depend on expectedInstanceId, so each instance writes its own pair of files.
        File trainPath = SplitUtils.getMlTaskTrainSetFile(taskLoc, expectedInstanceId);
        CountingProcessorOutput trainWriter = SplitUtils.getWriterToSingleFile(trainPath, splitDesc.schema, cf);
        // Both pipelines run the script from coreParams, applied to rows after the splitter has
        // routed them.
        ProcessorOutput trainPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), coreParams.script, trainWriter, cf, rf);
        File testPath = SplitUtils.getMlTaskTestSetFile(taskLoc, expectedInstanceId);
        CountingProcessorOutput testWriter = SplitUtils.getWriterToSingleFile(testPath, splitDesc.schema, cf);
        ProcessorOutput testPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), coreParams.script, testWriter, cf, rf);
        RandomSplitter splitter = new SplitUtils.RandomSplitter(trainPipeline, testPipeline, params.ssdSeed, params.ssdTrainingRatio);
        UniversalSingleThreadPusher ustp = new UniversalSingleThreadPusher(authCtx, dataset, splitter, cf, rf);
        ustp.setDatasetSelection(params.ssdSelection);
        try {
            ustp.push();
        } catch (Exception e) {
            // On failure neither pipeline is ended normally; both are cancelled and the error is
            // rethrown.
            trainPipeline.cancel();
            testPipeline.cancel();
            throw e;
        }

        // Ends the stream on the splitter, the push target, after a successful push.
        splitter.lastRowEmitted();

        splitDesc.trainPath = trainPath.getName();
        splitDesc.testPath = testPath.getName();
        // Counts are read after the stream is ended, so they include all rows written.
        splitDesc.trainRows = trainWriter.getCount();
        splitDesc.testRows = testWriter.getCount();
        // Returns the same descriptor instance it received, now updated.
        return splitDesc;
    }
}
