/*
 * Base for split generators that take their data from a single dataset, resolving which dataset
 * that is. It also computes an instance id that changes whenever the policy id, the dataset's
 * semantic definition, the script steps or the analysis column data change. Subclasses supply
 * `getPolicyId`. The dataset and transaction services are field-injected, so they must be wired
 * before `getExpectedInstanceId_NT` runs.
 */
package com.daltetra.dip.analysis.ml.prediction.split;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.SplitParams;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.HashFormat;
import com.daltetra.dip.dataflow.TaggableObjectHashComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSingleDatasetSplitGenerator extends PredictionSplitGenerator {

    @Autowired
    private DatasetAccessService datasetAccessService;
    
    @Autowired
    private TransactionService transactionService;

    protected AbstractSingleDatasetSplitGenerator(MLTaskLoc taskLoc, AnalysisCoreParams coreParams,
            SplitParams params, AuthCtx authCtx) {
        super(taskLoc, coreParams, params, authCtx);
        // Only checked when assertions are enabled; otherwise a mismatched policy passes silently.
        assert(params.ttPolicy == SplitParams.TrainTestPolicy.SPLIT_SINGLE_DATASET);
    }

    /**
     * Only a null split dataset name falls back to the input dataset; an empty string is resolved
     * as given.
     */
    protected DatasetLocUtils.DatasetLoc getDatasetLoc() {
        if (params.ssdDatasetSmartName == null) {
            // Fall back to the analysis input dataset
            return DatasetLocUtils.resolveSmart(coreParams.projectKey, coreParams.inputDatasetSmartName);
        } else {
            return DatasetLocUtils.resolveSmart(coreParams.projectKey, params.ssdDatasetSmartName);
        }
    }
    
    @Override
    public String getExpectedInstanceId_NT() throws IOException {
        Dataset dataset = null;
        // The read transaction covers only fetching the dataset; serializing and hashing happen
        // after it closes.
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(getDatasetLoc());            
        }
        
        // Four parts are joined with '-' and MD5-hashed into 32 hex chars. The refresher is
        // appended outside the hash, e.g. "<md5>-3", so bumping it yields a new id even when
        // nothing else changed.
        String md5 = DigestUtils.md5Hex(String.format("%s-%s-%s-%s", 
                this.getPolicyId(),
                TaggableObjectHashComputer.getJsonForHash(dataset.serialize(), HashFormat.SEMANTIC),
                scriptStepsStr,
                JSON.json(coreParams.script.analysisColumnData)));
        return md5 + "-" + params.instanceIdRefresher;
    }
}
