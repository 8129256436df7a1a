/*
 * Split generator for explicit filtering on two datasets, where train and test each come from
 * their own dataset and filter. The policy id text names both datasets, selections and filters.
 * The instance id hashes that text with both datasets' semantic definitions, the script steps and
 * the analysis column data. `expandFilterParams` resolves project variables in both filters in
 * place. `updateSplitAndSplitDesc` writes each set to a task file named after the instance id.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.HashFormat;
import com.daltetra.dip.dataflow.TaggableObjectHashComputer;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.ShakerStreamService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EFTDSplitGenerator  extends PredictionSplitGenerator {    
    @Autowired
    private ShakerStreamService shakerStreamService;
    
    @Autowired
    private DatasetAccessService datasetAccessService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    
    @Autowired
    private VariablesService variablesService;

    /**
     * No fallback to the input dataset here, so both train and test dataset names must be set.
     */
    public EFTDSplitGenerator(MLTaskLoc taskLoc, AnalysisCoreParams coreParams, SplitParams params, AuthCtx authCtx) {
        super(taskLoc, coreParams, params, authCtx);
        assert(params.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_TWO_DATASETS);
    }

    /**
     * Both dataset names appear in the text, so switching either dataset changes the id. Example:
     * "type=EXPLICIT_FILTERING_TWO_DATASETS,trainSet=a,trainSel=...,trainFilter=...,testSet=b,...".
     */
    @Override
    public String getPolicyId() throws IOException {
        try {        
            String policyId = "type=" + params.ttPolicy + 
                    ",trainSet=" + params.eftdTrain.datasetSmartName + 
                    ",trainSel=" + params.eftdTrain.selection.getIdentifier() +
                    ",trainFilter=" +  FilterDescUtils.getFilterRepr(params.eftdTrain.filter) +
                    ",testSet=" + params.eftdTest.datasetSmartName + 
                    ",testSel=" + params.eftdTest.selection.getIdentifier() +
                    ",testFilter=" + FilterDescUtils.getFilterRepr(params.eftdTest.filter);
            return policyId;
        } catch (Exception e) {
            // Any failure while building the text is rethrown as an `IOException`.
            throw new IOException("Cannot create policy id", e);
        }
    }
    
    @Override
    public String getExpectedInstanceId_NT() throws IOException {
        Dataset train = null;
        Dataset test = null;
        // Both datasets are fetched inside one read transaction; hashing happens after it closes.
        try (Transaction t = transactionService.beginRead()) {
            train = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(coreParams.projectKey, params.eftdTrain.datasetSmartName));            
            test = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(coreParams.projectKey, params.eftdTest.datasetSmartName));
        }

        // Each dataset's name is concatenated directly with its semantic JSON, with no separator,
        // and '-' separates the larger parts. The refresher stays outside the MD5, e.g. "<md5>-3".
        String id = DigestUtils.md5Hex(this.getPolicyId() + 
                "-" + params.eftdTrain.datasetSmartName + TaggableObjectHashComputer.getJsonForHash(train.serialize(), HashFormat.SEMANTIC) + 
                "-" + params.eftdTest.datasetSmartName + TaggableObjectHashComputer.getJsonForHash(test.serialize(), HashFormat.SEMANTIC) + 
                "-" + scriptStepsStr + 
                "-" + JSON.json(coreParams.script.analysisColumnData))
                + "-" + params.instanceIdRefresher;
        
        return id;
    }

    @Override
    protected void expandFilterParams() {
        // Variables come from the analysis project, not from the projects the datasets are
        // resolved in.
        VariablesContext vc = variablesService.getForProject(coreParams.projectKey);
        // Mutates the filters in `params` in place, so later policy ids and pushes use the
        // expanded form.
        FilterDescUtils.expand(params.eftdTrain.filter, vc);
        FilterDescUtils.expand(params.eftdTest.filter, vc);
    }

    @Override
    public SplitDesc updateSplitAndSplitDesc(SplitDesc splitDesc, String expectedInstanceId) throws Exception {
        Dataset train = null;
        Dataset test = null;
        try (Transaction t = transactionService.beginRead()) {
            train = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(coreParams.projectKey, params.eftdTrain.datasetSmartName));
            test = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(coreParams.projectKey, params.eftdTest.datasetSmartName));
        }

        // Train is pushed first; a failing test push leaves the descriptor with the new train path
        // but its old row counts.
        File trainPath = SplitUtils.getMlTaskTrainSetFile(taskLoc, expectedInstanceId);
        long trainRows = SplitUtils.pushEFD(authCtx, trainPath, params.eftdTrain, train, splitDesc.schema, coreParams.script, shakerStreamService);
        splitDesc.trainPath = trainPath.getName();
        
        File testPath = SplitUtils.getMlTaskTestSetFile(taskLoc, expectedInstanceId);
        long testRows = SplitUtils.pushEFD(authCtx, testPath, params.eftdTest, test, splitDesc.schema, coreParams.script, shakerStreamService);
        splitDesc.testPath = testPath.getName();

        // Row counts are written only after both pushes complete.
        splitDesc.trainRows = trainRows;
        splitDesc.testRows = testRows;
        return splitDesc;
    }
}
