/*
 * Builds the dataset split for an ML task from one dataset by streaming the selected rows through
 * the task's preparation script into a single full-set file, then writing a JSON descriptor beside
 * it. getPolicyId turns the split parameters, and sometimes the script, into a key string.
 * updateSplitIfNeeded_NT uses that key with the expected instance ID to skip work when a matching
 * split exists. It relies on taskLoc, params, coreParams and assertionsParams held by the
 * superclass, and marks the split as being computed for the whole run.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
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
import com.daltetra.dip.utils.JSON;

import java.io.File;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Simple use of k-fold on a single dataset using the Python-based split
 * mechanism
 */
public class PyKFoldSingleDatasetSplitGenerator extends AbstractSingleDatasetSplitGenerator {
    /**
     * Filled in by Spring after construction, so these are null inside the constructor and usable
     * only from the methods.
     */
    @Autowired private ShakerStreamService shakerStreamService;
    @Autowired private AnalysisDataService analysisDataService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private TransactionService transactionService;
    @Autowired private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;
    /**
     * Auth context passed to schema inference, the shaker pipeline and the row pusher.
     */
    private AuthCtx user;

    /**
     * Stores taskLoc and params into inherited fields, not fields declared here.
     */
    public PyKFoldSingleDatasetSplitGenerator(AnalysisCoreParams coreParams, MLTaskLoc taskLoc, SplitParams params, AuthCtx user, MLAssertionsParams assertionsParams) {
        super(coreParams, assertionsParams);
        this.taskLoc = taskLoc;
        this.params = params;
        this.user = user;
    }

    @Override
    public String getPolicyId() {
        // The key lists every parameter that shapes the split; for example, 5 folds gives
        // "...,split=RANDOM_KFOLD,folds=5,...". When ssdDatasetSmartName is null, the dataset's
        // smart name relative to the analysis project is used.
        String policyId = "type=" + params.ttPolicy + ",split=RANDOM_KFOLD,folds=" + params.nFolds
                + ",splitBeforePrepare=" + params.splitBeforePrepare
                + ",ds=" + ((params.ssdDatasetSmartName == null) ? getDatasetLoc().getSmartName(taskLoc.analysisProjectKey) : params.ssdDatasetSmartName)
                + ",sel=(" + params.ssdSelection.getIdentifier()
                + "),r=" + params.ssdTrainingRatio
                + ",s=" + params.ssdSeed;
        if (params.ssdStratified) {
            policyId += ",stratified=true";
        }
        // The group column is appended only when grouping is on and a column name is set.
        if (params.ssdGrouped) {
            policyId += ",grouped=true";
            if (params.ssdGroupColumnName != null) {
                policyId += ",groups=" + params.ssdGroupColumnName;
            }
        }
        // Splitting before preparation makes the script irrelevant to the rows, so it stays out of
        // the key; otherwise an MD5 hex of the script steps means any script edit yields a new
        // key.
        if (params.splitBeforePrepare) {
            return policyId;
        } else {
            return policyId + ",script=" + DigestUtils.md5Hex(scriptStepsPrettyStr);
        }
    }

    @Override
    public void updateSplitIfNeeded_NT() throws Exception {
        String expectedPolicyId = getPolicyId();
        String expectedInstanceId = getExpectedInstanceId_NT();
        // A split with the same policy and instance IDs is reused as is.
        SplitDesc maybeExisting = findSplit(expectedPolicyId, expectedInstanceId);
        if (maybeExisting != null) {
            return;
        }

        SplitDesc newDesc = new SplitDesc(expectedPolicyId, expectedInstanceId, (SplitParams) JSON.deepCopy(params));
        newDesc.format = "csv1";

        // Cleared in the finally block, so a failed run does not leave the flag set.
        setSplitBeingComputed(taskLoc, expectedInstanceId);

        try {
            Dataset dataset = null;

            // The transaction only covers the dataset lookup and is closed before streaming
            // starts.
            try (Transaction t = transactionService.beginRead()) {
                dataset = datasetAccessService.getMandatory(getDatasetLoc());
            }
            RowFactory rf = new StreamRowFactory();
            ColumnFactory cf = new StreamColumnFactory();
            newDesc.schema = analysisDataService.getInferredSchemaForML_NT(coreParams, user);

            File fullPath = SplitUtils.getMlTaskFullSetFile(taskLoc, expectedInstanceId);

            // Writer chain: the counting file writer sits innermost, the assertions wrapper around
            // it, and the shaker pipeline runs the script and feeds the wrapper, so the count is
            // of rows after preparation.
            CountingProcessorOutput trainCounter = SplitUtils.getWriterToSingleFile(fullPath, newDesc.schema, cf);
            ProcessorOutput trainWriter = SplitUtils.wrapSplitWriterWithMLAssertionsOutput(trainCounter, fullPath, newDesc.schema, cf, assertionsParams, coreParams.script.getProjectKey(dataset));
            ProcessorOutput trainPipeline = shakerStreamService.getProcessorOutput(user, dataset.getProjectKey(), coreParams.script, trainWriter, cf, rf);

            UniversalSingleThreadPusher ustp = new UniversalSingleThreadPusher(user, dataset, trainPipeline, cf, rf);
            ustp.setDatasetSelection(params.ssdSelection);
            // On failure the pipeline is cancelled before rethrowing, and lastRowEmitted is
            // reached only after a successful push.
            try {
                ustp.push();
            } catch (Exception e) {
                trainPipeline.cancel();
                throw e;
            }
            trainPipeline.lastRowEmitted();

            newDesc.fullPath = fullPath.getName();
            newDesc.fullRows = trainCounter.getCount();

            // Written last, named after the instance ID, so the descriptor appears only once the
            // data file and row count are complete.
            JSON.prettyToFile(newDesc, new File(taskLoc.getSplitsFolder(), expectedInstanceId + ".json"));
        } finally {
            setSplitNotBeingComputed(taskLoc, expectedInstanceId);
        }
    }
}
