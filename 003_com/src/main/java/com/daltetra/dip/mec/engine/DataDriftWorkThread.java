/*
 * Runs a data drift comparison between a reference and a current model-like object inside a drift
 * kernel. compute loads the reference first and then the current one, then asks the protocol for
 * data drift using the params and both identifiers as strings. It keeps the outcome in a field
 * that getActualResults returns. The base class derives locking, filesystem rights and resource
 * usage from the reference alone.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.mec.drift.DataDriftParams;
import com.daltetra.dip.mec.drift.DataDriftResult;
import com.daltetra.dip.security.DSSAuthCtx;

import java.io.IOException;

public class DataDriftWorkThread extends DriftBaseWorkThread<DataDriftResult> {

    DataDriftParams params;
    ModelLikeId currentMe;

    public DataDriftWorkThread(DSSAuthCtx user, String projectKey, DataDriftParams params, ModelLikeId referenceMe, ModelLikeId currentMe) {
        super(user, projectKey, referenceMe);
        this.params = params;
        this.currentMe = currentMe;
    }

    /**
     * Stays null until compute has stored the protocol's answer.
     */
    DataDriftResult results;

    @Override
    protected void compute(DriftKernelProtocol protocol) throws InterruptedException, CodedException, IOException {
        protocol.loadModelLike(referenceMe);
        protocol.loadModelLike(currentMe);

        results = protocol.computeDataDrift(params, referenceMe.toString(), currentMe.toString());
    }

    @Override
    public DataDriftResult getActualResults() {
        return results;
    }

    @Override
    protected DriftKernelProtocol instantiateProtocol(SimplePythonKernel simplePythonKernel) {
        return new DriftKernelProtocol(simplePythonKernel);
    }
}
