/*
 * A mutable holder of pre-training status: the split status, a list of info messages that starts
 * empty, counts of input features, models before grid search and estimated fits, a timeout,
 * partitioning and custom-grid flags, and an optional container limit that may be null.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.coreservices.SplitsStatusService;
import com.daltetra.dip.coremodel.InfoMessage;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PreTrainStatus {
    public SplitsStatusService.SplitStatus splitStatus;
    public List<InfoMessage> messages = new ArrayList<>();
    public int nbInputFeatures;
    public int nbModelsPreGS;
    public int estimatedTotalFits;
    public int timeout;
    public boolean partitionedModelEnabled = false;
    public boolean customGridSearch;
    public boolean pluginAlgoCustomGridSearch;
    public @Nullable Integer maxConcurrentK8sContainers;
}
