/*
 * Assembles a Spark pipeline definition from a pipeline subgraph. Activities are ordered depth
 * first over their accessibility graph, and an element is built for each recipe activity. The
 * pipeline-wide metastore flag, Spark config and execution engine are taken from the root
 * activity. The resource files gathered while building are kept for getResourceFiles.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.utils.DatasetPartition;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

public class SparkPipelineDefBuilder {

    private SparkPipelineRunnableSubgraph subgraph;
    private List<File> resourceFiles;

    SparkPipelineDefBuilder(SparkPipelineRunnableSubgraph subgraph) {
        this.subgraph = subgraph;
    }

    /**
     * Null until buildDef has completed.
     */
    public List<File> getResourceFiles() {
        return resourceFiles;
    }

    SparkOverrideConfig getSparkConfigToUse() throws Exception {
        // Each call creates a new element builder; the settings are read from the root activity
        // only.
        SparkPipelineEltBuilder builder = new SparkPipelineEltBuilder();
        return builder.getSparkConfFromRecipeActivity(subgraph.getRoot());
    }

    AbstractSparkRecipeParams.SparkExecutionEngine getEngineToUse() throws Exception {
        SparkPipelineEltBuilder builder = new SparkPipelineEltBuilder();
        return builder.getSparkExecutionEngineFromRecipeActivity(subgraph.getRoot());
    }

    SparkPipelineDef buildDef() throws Exception {
        SparkPipelineDef pipelineDef = new SparkPipelineDef();

        SparkPipelineEltBuilder builder = new SparkPipelineEltBuilder();
        logger.info("building spark pipeline def for activities: ");
        for (JobActivity ja : subgraph.getAllIncludedActivitiesWithRoot()) {
            logger.info("  " + ja.id());
        }

        // The order returned here becomes the order of orderedElts.
        AccessibilityGraph accessibility =  new AccessibilityGraph(subgraph.getAllIncludedActivitiesWithRoot());
        List<JobActivity> activitiesInRunOrder = accessibility.orderDepthFirst();

        for (JobActivity next : activitiesInRunOrder) {
            // Activities whose subgraph is not a recipe subgraph get no element.
            if (next.getSubgraph() instanceof RecipeRunnableSubgraph) {
                SparkPipelineDef.SparkPipelineElt elt = builder.buildPipelineElt(next);
                logger.infoV("Built pipeline elt : %s", JSON.log(elt));
                pipelineDef.orderedElts.add(elt);
            }
        }

        // The same builder that built every element finalizes the definition, and its gatherer
        // supplies the resource files afterwards.
        builder.finalizePipeline(pipelineDef);
        pipelineDef.useGlobalMetastore = builder.getGlobalMetastoreFromRecipeActivity(subgraph.getRoot());

        // Inputs and outputs are the partitions at the sources and targets of the whole subgraph.
        pipelineDef.inputs = DatasetPartition.subgraphSources(subgraph);
        pipelineDef.outputs = DatasetPartition.subgraphTargets(subgraph);

        this.resourceFiles = builder.getGatherer().getResourceFiles();
        return pipelineDef;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.spark.pipeline");
}
