/*
 * Clustering variant of MLTask. The constructor fixes the task type to CLUSTERING, and the fields
 * hold the guess policy, preprocessing, modeling and sampling settings. buildResolvedCoreParams
 * copies the backend type and diagnostics settings, which this class inherits, into a new
 * core-params object and derives the execution parameters from the task itself.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.preprocessing.ClusteringPreprocessingParams;
import com.daltetra.dip.datasets.StreamableDatasetSelection;

import java.io.IOException;

public class ClusteringMLTask extends MLTask {

    public ClusteringMLTask() {
        this.taskType = MLTaskType.CLUSTERING;
    }

    /**
     * Defaults to KMEANS when nothing else is assigned.
     */
    public ClusteringGuessPolicy guessPolicy = ClusteringGuessPolicy.KMEANS;

    public ClusteringPreprocessingParams preprocessing;
    public ClusteringModelingParams modeling;
    /**
     * extractBeforePrepare starts as true unless it is set otherwise.
     */
    public static class ClusterSampling {
        public boolean extractBeforePrepare = true;

        public String datasetSmartName;
        public StreamableDatasetSelection selection;
        public int instanceIdRefresher;

    }

    public ClusterSampling sampling;

    @Override
    public ClusteringPreprocessingParams getPreprocessingParams() {
        return preprocessing;
    }

    /**
     * Builds a new object on each call; backendType and diagnosticsSettings are copied by
     * reference, and any IOException from TrainExecutionParams.fromMLTask is passed on to the
     * caller.
     */
    @Override
    public ResolvedClusteringCoreParams buildResolvedCoreParams(String projectKey) throws IOException {
        ResolvedClusteringCoreParams rccp = new ResolvedClusteringCoreParams();
        rccp.backendType = backendType;
        rccp.executionParams = TrainExecutionParams.fromMLTask(this, projectKey);
        rccp.diagnosticsSettings = diagnosticsSettings;
        return rccp;
    }

}
