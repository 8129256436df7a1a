/*
 * Describes how to create agent review tests from dataset rows. It names the columns holding each
 * test field, and only the query column lacks a Nullable mark. It also carries sampling and
 * partition options, which by default read the first 500 records sequentially from all partitions.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public class AgentReviewCreateTestsFromDatasetRequest {
    public @Nullable String modeColumn;
    public String queryColumn;
    public @Nullable String referenceAnswerColumn;
    public @Nullable String expectationsColumn;
    public @Nullable String hitlValidationPolicyColumn;
    public @Nullable String conversationGuidanceColumn;
    public @Nullable String maxTurnsColumn;

    public SamplingParam.SamplingMethod samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
    public @Nullable Integer maxRecords = 500;
    public DatasetSelection.PartitionSelectionMethod partitionSelectionMethod = DatasetSelection.PartitionSelectionMethod.ALL;
    public @Nullable List<String> selectedPartitions;
    public @Nullable Integer latestPartitionsN;
}
