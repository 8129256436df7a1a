/*
 * Holds the status of a prediction ML task: whether it is training or guessing, its queue and
 * guess status, and one entry per model. Callers record models through addModelIdInfo, which
 * stores each model id with its text form, training flag and container usage metrics.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTaskStatus;
import com.daltetra.dip.distributed.metrics.ContainerUsageMetrics;

import java.util.ArrayList;
import java.util.List;

public class PredictionMLTaskStatus implements MLTaskStatus {
    public PredictionMLTask headSessionTask;

    static class ModelIdInfo {
        public String id;
        public FullModelId fullModelId;
        public boolean training;
        ContainerUsageMetrics containerUsageMetrics;
    }

    public void addModelIdInfo(FullModelId fmi, boolean training, ContainerUsageMetrics containerUsageMetrics) {
        // Partition ids are dropped, so the list holds only whole models.
        if (fmi.isModelPartition()) {
            return;
        }
        ModelIdInfo mii = new ModelIdInfo();
        mii.id = fmi.toString();
        mii.fullModelId = fmi;
        mii.training = training;
        mii.containerUsageMetrics = containerUsageMetrics;
        fullModelIds.add(mii);
    }

    public List<ModelIdInfo> fullModelIds = new ArrayList<>();
    /**
     * Task-wide flag, separate from each model entry's own training flag.
     */
    public boolean training;
    public boolean guessing;
    public MLBaseService.MLTaskQueueStatus queueStatus;
    public GuessStatus guessStatus;
}
