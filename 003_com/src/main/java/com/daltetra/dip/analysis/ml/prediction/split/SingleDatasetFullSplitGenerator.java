/*
 * Writes the whole selected dataset, after the preparation script, into the ML task's full-set
 * file for an instance id; no train/test cut is made here. getPolicyId encodes the parameters
 * identifying such a split, including fold settings and the stratified and grouped flags.
 * updateSplitAndSplitDesc loads the dataset in a read transaction, pushes it once into a single
 * script pipeline, and records the file name and row count in the given descriptor.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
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

public class SingleDatasetFullSplitGenerator extends AbstractSingleDatasetSplitGenerator {
    @Autowired private ShakerStreamService shakerStreamService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private TransactionService transactionService;
    @Autowired private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    
    public SingleDatasetFullSplitGenerator(MLTaskLoc taskLoc,
            AnalysisCoreParams coreParams, SplitParams params,
            AuthCtx authCtx) {
        super(taskLoc, coreParams, params, authCtx);
    }

    @Override
    public String getPolicyId() {
        // Example: streamAll false with nFolds 5 gives "type=…,split=RANDOM_KFOLD,folds=5,…";
        // streamAll true puts ",streamAll=true,kfold=" plus params.kfold in place of the split
        // part.
        String policyId = "type=" +  params.ttPolicy + (params.streamAll ? (",streamAll=true,kfold=" + params.kfold) : ",split=RANDOM_KFOLD") + 
        		",folds=" + params.nFolds + ",splitBeforePrepare=" + params.splitBeforePrepare +
        		",ds=" + (params.ssdDatasetSmartName == null ? getDatasetLoc().getSmartName(taskLoc.analysisProjectKey) : params.ssdDatasetSmartName) + ",sel=(" +
                params.ssdSelection.getIdentifier() + ")" + 
                ",r=" + params.ssdTrainingRatio + ",s=" + params.ssdSeed;
        // Flags are appended only when true, so leaving them off gives the same id as before they
        // existed.
        if (params.ssdStratified) {
        	policyId += ",stratified=true";
        }
        if (params.ssdGrouped) {
        	policyId += ",grouped=true";
        	// The group column name is added only when grouping is on and a name is set.
        	if (params.ssdGroupColumnName != null) {
        		policyId += ",groups=" + params.ssdGroupColumnName;
        	}
        }

        // With splitBeforePrepare false, the MD5 hex of scriptStepsPrettyStr is appended, so
        // script edits change the id.
        if(params.splitBeforePrepare) return policyId;
        else return policyId + ",script=" + DigestUtils.md5Hex(scriptStepsPrettyStr);
    }
    
    @Override
    public SplitDesc updateSplitAndSplitDesc(SplitDesc splitDesc, String expectedInstanceId) throws Exception {
        Dataset dataset = null;
        // The transaction covers only the lookup and is closed before streaming.
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(getDatasetLoc());
        }

        RowFactory rf = new StreamRowFactory();
        ColumnFactory cf = new StreamColumnFactory();
        File fullPath = SplitUtils.getMlTaskFullSetFile(taskLoc, expectedInstanceId);
        // Despite its name, this writer and the pipeline below target the full-set file.
        CountingProcessorOutput trainWriter = SplitUtils.getWriterToSingleFile(fullPath, splitDesc.schema, cf);
        ProcessorOutput trainPipeline = shakerStreamService.getProcessorOutput(authCtx, dataset.getProjectKey(), coreParams.script, trainWriter, cf, rf);
        UniversalSingleThreadPusher ustp = new UniversalSingleThreadPusher(authCtx, dataset, trainPipeline, cf, rf);
        ustp.setDatasetSelection(params.ssdSelection);
        try {
            ustp.push();
        } catch (Exception e) {
            // On failure the pipeline is cancelled instead of ended, and the error is rethrown.
            trainPipeline.cancel();
            throw e;
        }

        trainPipeline.lastRowEmitted();

        // Only the full-set fields are set; train and test fields of the given descriptor keep
        // their earlier values.
        splitDesc.fullPath = fullPath.getName();
        splitDesc.fullRows = trainWriter.getCount();
        return splitDesc;
    }
}
