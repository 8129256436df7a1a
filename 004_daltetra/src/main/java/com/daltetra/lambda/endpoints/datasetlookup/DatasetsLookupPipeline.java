package com.daltetra.lambda.endpoints.datasetlookup;

import com.daltetra.lambda.endpoints.predictcommon.PoolablePipelineWithEnrich;

/**
 * A pooled lookup pipeline: only the SQL left-join steps of the endpoint's lookups.
 */
public class DatasetsLookupPipeline extends PoolablePipelineWithEnrich {
}
