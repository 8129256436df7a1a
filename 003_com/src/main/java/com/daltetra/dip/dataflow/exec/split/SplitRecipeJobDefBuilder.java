/*
 * Builds a SplitRecipeJobDef for the Spark SQL engine from the runnable subgraph, the payload and
 * a SplitRecipeHelper. The helper supplies effective conditions, random shares and the base output
 * schema. build reads from the first source dataset and computes each output's schema, dropping
 * partition columns where the dataset forbids them. It files each target under outputs or
 * emptyOutputs, depending on whether the helper has a condition or share for it. Finally it sets
 * the seed, the preparation query, the schema overwrite flag and the metastore database.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryJobDefBuilder;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipeJobDefBuilder {
    /**
     * Both fields are injected by the autowire call in the constructor.
     */
    @Autowired private SplitRecipeService splitService;
    @Autowired private DatasetsDAO datasetsDAO;

    private final JobActivity activity;
    private final RecipeRunnableSubgraph subgraph;
    private final SplitRecipePayloadParams params;
    private final boolean lowerCaseColumns;

    /**
     * Must already hold effectiveConditions or randomOutputs for the payload's mode, plus the base
     * output schema.
     */
    private SplitRecipeHelper splitHelper;

    public SplitRecipeJobDefBuilder(JobActivity activity, SplitRecipePayloadParams params,
            SplitRecipeHelper splitHelper) {
        this.splitHelper = splitHelper;
        // Autowiring happens inside the constructor, so the injected DAO is ready before build is
        // called.
        SpringUtils.getInstance().autowire(this);
        this.params = params;
        this.activity = activity;
        this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        lowerCaseColumns = false;
    }

    public SplitRecipeJobDef build(SparkSQLExecutor.SparkSQLExecutorParams sparkSQLParams) throws IOException {
        // Only the first source dataset is read.
        FlowDataset source = subgraph.getSourceDatasets().get(0);

        Schema baseOutputSchema = splitHelper.getBaseOutputSchema();

        SparkSQLDialect dialect = new SparkSQLDialect();

        SplitRecipeJobDef jobDef = new SplitRecipeJobDef();

        // Deep-copied so that changes made while building the input reference do not alter the
        // payload parameters.
        jobDef.readParams = JSON.deepCopy(params.engineParams.sparkSQL.readParams);

        FlowRecipe recipe = subgraph.getRecipe();

        jobDef.input = SparkRecipeUtils.getInputFlowDatasetRef(source, jobDef.readParams, false, recipe, activity, datasetsDAO);

        for (FlowDataset out: subgraph.getTargetsDatasets()) {
            String outputFullName = out.getFullName();

            Dataset outputDS = out.getMandatory(datasetsDAO);

            Schema outputSchema = new Schema();
            PartitioningScheme partitioningScheme = outputDS.getPartitioningSchema();
            // Partition columns are dropped only if the dataset forbids them in its schema and is
            // actually partitioned. Example: dimensions [day] and base columns [day, x] give [x].
            boolean shouldSkipPartitionColumns = DatasetInspector.arePartitioningColumnsForbiddenInSchema(outputDS) && partitioningScheme != null && partitioningScheme.isPartitioned();
            for (SchemaColumn column : baseOutputSchema.columns) {
                if (shouldSkipPartitionColumns && partitioningScheme.getDimensionNames().contains(column.getName())) {
                    continue;
                }
                outputSchema.addColumn(column);
            }

            if (lowerCaseColumns) {
                SchemaUtils.lowerCase(outputSchema);
            }

            // Whether the helper targets this output decides between a real output and an empty
            // one.
            if (datasetInConditions(outputFullName)) {
                SplitRecipeJobDef.SplitRecipeOutputDef od = new SplitRecipeJobDef.SplitRecipeOutputDef(
                    outputFullName,
                    subgraph.getTargetPartition(out).id(),
                    params.mode == SplitRecipePayloadParams.Mode.RANDOM ? null : splitHelper.effectiveConditions.get(outputFullName).toSQL(dialect),
                    params.mode == SplitRecipePayloadParams.Mode.RANDOM ? splitHelper.randomOutputs.get(outputFullName) : null,
                    SparkSQLQueryJobDefBuilder.findWriteMode(outputDS, recipe.getModel()));
                od.outputSchema = outputSchema.columns;
                jobDef.outputs.add(od);
            
            } else {
                // Empty outputs keep the schema, partition and write mode, so they are still
                // written, just with no rows.
                SplitRecipeJobDef.SplitRecipeOutputDef od = new SplitRecipeJobDef.SplitRecipeOutputDef(
                        outputFullName,
                        subgraph.getTargetPartition(out).id(),
                        null, null,
                        SparkSQLQueryJobDefBuilder.findWriteMode(outputDS, recipe.getModel()));
                    od.outputSchema = outputSchema.columns;
                jobDef.emptyOutputs.add(od);
            }
        }

        jobDef.splitMode = params.mode;
        if (params.mode == SplitRecipePayloadParams.Mode.RANDOM) {
            jobDef.randomSeed = params.seed;
        }

        // The preparation query is the helper's enriched input, rendered in the same Spark SQL
        // dialect.
        jobDef.prepareSqlQuery = splitHelper.enrichInputDatasetOrTable(dialect, true).toSQL(dialect);
        jobDef.writeSchema = params.engineParams.sparkSQL.overwriteOutputSchema;

        jobDef.useGlobalMetastore = sparkSQLParams.useGlobalMetastore;
        if (jobDef.useGlobalMetastore) {
            jobDef.metastoreDatabase = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
            // Null means no database was found among the recipe's inputs and outputs.
            if (jobDef.metastoreDatabase == null) {
                logger.warn("Could not find a metastore database to use from recipe inputs/outputs, will use default");
                jobDef.metastoreDatabase = ""; // pass an empty "override"
            }
        }

        return jobDef;
    }


    /**
     * Looks in the random shares or the effective conditions, matching the map that build reads
     * for the same mode.
     */
    private boolean datasetInConditions(String datasetFullName) {
        if (params.mode == SplitRecipePayloadParams.Mode.RANDOM) {
            return splitHelper.randomOutputs.containsKey(datasetFullName);
        } else {
            return splitHelper.effectiveConditions.containsKey(datasetFullName);
        }
    }

    private static Logger logger = Logger.getLogger("dip.split.spark.jobdef.builder");

}
