/*
 * Plain data holder for one sync recipe run: project key, input streaming endpoint, an output that
 * is either a streaming endpoint or a dataset, metastore settings and Spark parameters.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.FlowStreamingEndpointRef;

public class SparkCSyncRecipeDef {
    public String recipeProjectKey;
    public FlowStreamingEndpointRef input;
    public FlowStreamingEndpointRef outputSE;
    public FlowDatasetRef outputDS;
    public boolean useGlobalMetastore;
    public String metastoreDatabase;
    public CSyncRecipeParams.SparkParams sparkParams;
}
