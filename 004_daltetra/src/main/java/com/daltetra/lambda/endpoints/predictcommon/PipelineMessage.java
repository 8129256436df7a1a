/*
 * Carries one prediction request through the pipeline: the feature table, the original query
 * items, the caller's API key, and one ignore reason per table row, where null means the row is to
 * be predicted.
 */
package com.daltetra.lambda.endpoints.predictcommon;

import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.lambda.model.api.MultiplePredictionQuery;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PipelineMessage {
    public MemTable table;
    public List<MultiplePredictionQuery.Item> itemsToPredict = new ArrayList<>();
    public QueryAPIKey apiKey;
    public Map<String, Integer> columnsSQLTypes = new HashMap<>();
    public List<PredictionResponse.IgnoreReason> prePredictIgnoreReasons = new ArrayList<>();
}
