/*
 * Split generator for explicit filtering on a single dataset, where train and test are two
 * filtered selections of the same dataset. The policy id text captures the dataset name, both
 * selections and both filters. The instance id hashes that text with the dataset's semantic
 * definition, the script steps and the analysis column data. `expandFilterParams` resolves project
 * variables inside both filters in place. `updateSplitAndSplitDesc` writes both sets to task files
 * named after the instance id.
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
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EFSDSplitGenerator extends PredictionSplitGenerator {    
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

    public EFSDSplitGenerator(MLTaskLoc taskLoc, AnalysisCoreParams coreParams,
            SplitParams params, AuthCtx authCtx) {
        super(taskLoc, coreParams, params, authCtx);
        assert(params.ttPolicy == SplitParams.TrainTestPolicy.EXPLICIT_FILTERING_SINGLE_DATASET);
    }

    /**
     * Built from the configured dataset name as written, not the resolved location. Example:
     * "type=EXPLICIT_FILTERING_SINGLE_DATASET,dataset=ds,trainSel=...,trainFilter=...,testSel=...,testFilter=...".
     */
    @Override
    public String getPolicyId() throws IOException {
        try {        
            String policyId = "type=" + params.ttPolicy + 
                    ",dataset=" + params.efsdDatasetSmartName +
                    ",trainSel=" + params.efsdTrain.selection.getIdentifier() +
                    ",trainFilter=" +  FilterDescUtils.getFilterRepr(params.efsdTrain.filter) +
                    ",testSel=" + params.efsdTest.selection.getIdentifier() +
                    ",testFilter=" + FilterDescUtils.getFilterRepr(params.efsdTest.filter);
            return policyId;
        } catch (Exception e) {
            // Any failure while building the text, including a null selection or filter, is
            // rethrown as an `IOException`.
            throw new IOException("Cannot create policy id", e);
        }
    }
    
    private DatasetLocUtils.DatasetLoc getDatasetLoc() {
        // `isBlank` makes null, empty and whitespace-only names all fall back to the analysis
        // input dataset.
        if (StringUtils.isBlank(params.efsdDatasetSmartName)) {
            // Fall back to the analysis input dataset
            return DatasetLocUtils.resolveSmart(coreParams.projectKey, coreParams.inputDatasetSmartName);
        } else {
            return DatasetLocUtils.resolveSmart(coreParams.projectKey, params.efsdDatasetSmartName);
        }
    }
    
    @Override
    public String getExpectedInstanceId_NT() throws IOException {
        Dataset dataset = null;
        // The read transaction spans only the dataset fetch.
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(getDatasetLoc());            
        }
        
        // Same layout as the single-dataset base: parts joined by '-' and hashed with MD5, with
        // the refresher appended after the hash so changing it alone yields a new id.
        String id = DigestUtils.md5Hex(this.getPolicyId() + 
                "-" + TaggableObjectHashComputer.getJsonForHash(dataset.serialize(), HashFormat.SEMANTIC) + 
                "-" + scriptStepsStr + 
                "-" + JSON.json(coreParams.script.analysisColumnData))
                 + "-" + params.instanceIdRefresher;
        return id;
    }
    
    /**
     * Mutates the filter objects inside `params`, so the policy id and pushes made after this call
     * see the expanded filters.
     */
    @Override
    protected void expandFilterParams() {
        VariablesContext vc = variablesService.getForProject(coreParams.projectKey);
        FilterDescUtils.expand(params.efsdTrain.filter, vc);
        FilterDescUtils.expand(params.efsdTest.filter, vc);
    }

    @Override
    public SplitDesc updateSplitAndSplitDesc(SplitDesc splitDesc, String expectedInstanceId) throws Exception {
        Dataset dataset = null;
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(getDatasetLoc());
        }

        // Train is pushed first; if the test push fails, the descriptor already holds the new
        // train path but its row counts are unchanged.
        File trainPath = SplitUtils.getMlTaskTrainSetFile(taskLoc, expectedInstanceId);
        long trainRows = SplitUtils.pushEFD(authCtx, trainPath, params.efsdTrain, dataset, splitDesc.schema, coreParams.script, shakerStreamService);
        splitDesc.trainPath = trainPath.getName();
        
        File testPath = SplitUtils.getMlTaskTestSetFile(taskLoc, expectedInstanceId);
        long testRows = SplitUtils.pushEFD(authCtx, testPath, params.efsdTest, dataset, splitDesc.schema, coreParams.script, shakerStreamService);
        splitDesc.testPath = testPath.getName();
        
        // Row counts are set only after both pushes succeed.
        splitDesc.trainRows = trainRows;
        splitDesc.testRows = testRows;
        return splitDesc;
    }
}
