/*
 * Status snapshot for a clustering task, with training and guessing flags, queue and guess state,
 * and a growing list of per-model entries filled through addModelIdInfo.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.GuessStatus;
import com.daltetra.dip.analysis.model.MLTaskStatus;

import java.util.ArrayList;
import java.util.List;

public class ClusteringMLTaskStatus implements MLTaskStatus {
    public ClusteringMLTask headSessionTask;
    public boolean training;
    public boolean guessing;
    public MLBaseService.MLTaskQueueStatus queueStatus;
    public GuessStatus guessStatus;

    static class ModelIdInfo {
        public String id;
        public FullModelId fullModelId;
        public boolean training;
    }

    /**
     * Appends an entry whose id is fmi.toString(); entries keep call order, and the same model
     * added twice gives two entries.
     */
    public void addModelIdInfo(FullModelId fmi, boolean training) {
        ModelIdInfo mii = new ModelIdInfo();
        mii.id = fmi.toString();
        mii.fullModelId = fmi;
        mii.training = training;
        fullModelIds.add(mii);
    }

    /**
     * Starts as an empty list so addModelIdInfo can be called right after construction.
     */
    public List<ModelIdInfo> fullModelIds = new ArrayList<>();

}
