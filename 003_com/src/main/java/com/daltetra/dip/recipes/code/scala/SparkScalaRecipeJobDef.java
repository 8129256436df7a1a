/*
 * Plain data holder for one Spark-Scala recipe run: the project, input and output dataset
 * references, the code to execute, the flow spec, flow variables as JSON, and plugin settings that
 * are only filled for custom recipes.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.dataflow.exec.AbstractCodeBasedActivityRunner;
import com.daltetra.dip.spark.FlowDatasetRef;

import java.util.ArrayList;
import java.util.List;

public class SparkScalaRecipeJobDef {
    public List<FlowDatasetRef> inputs = new ArrayList<>();
    public List<FlowDatasetRef> outputs = new ArrayList<>();
    public String projectKey;
    public String code;

    public AbstractCodeBasedActivityRunner.FlowSpec flowSpec;

    public String flowVariables;

    public boolean isCustomRecipe;
    public String customRecipeConfig;
    public String customRecipePluginConfig;
    public String pluginResourceFolder;
}
