/*
 * Plain data holder for a Spark run of a shaker recipe, covering input dataset, Spark parameters,
 * output target and schema, expanded steps and metastore settings; fields are public with no
 * checks.
 */
package com.daltetra.dip.shaker.sparkimpl;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.spark.FlowDatasetRef;

import java.util.List;
import java.util.Map;

public class ShakerSparkRecipeDef {
    public String recipeProjectKey;
    public FlowDatasetRef inputDataset;
    public ShakerRecipeParams.SparkParams sparkParams;

    public String outputDatasetFullName;
    /**
     * Nothing here sets a default, so this stays null unless assigned.
     */
    public String outputDatasetPartition;
    public Schema outputDatasetSchema;

    // Expanded steps having all functions expanded
    public List<ScriptStep> expandedSteps;
    public Map<String, String> resourceMapping;
    /**
     * Nothing here ties this flag to metastoreDatabase below.
     */
    public boolean useGlobalMetastore;
    public String metastoreDatabase;
}
