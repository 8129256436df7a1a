/*
 * Builds the serialized job definition for a Spark SQL query recipe: one input ref per source
 * dataset, plus for each target dataset an output entry with its partition, select query and write
 * mode. Statements before and after the select go to shared pre- and post-query lists.
 * buildFinalQuery is a separate step that substitutes flow variables and then project variables
 * into query text; buildJobDef splits whatever text it is given. The DAO and service fields are
 * filled by autowiring in the constructor, and every other method relies on them.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetMeta;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.formats.delta.DeltaFormat;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.FlowDatasetRef;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkSQLQueryJobDefBuilder {
    private final JobActivity activity;
    private final FlowRecipe recipe;

    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private JobAuthCtxService authCtxService;
    @Autowired
    private VariablesService variablesService;

    /**
     * Autowires before anything else, because the injected fields are used by every other method;
     * the cast assumes the activity's subgraph is a RecipeRunnableSubgraph and fails with
     * ClassCastException otherwise.
     */
    public SparkSQLQueryJobDefBuilder(JobActivity activity) {
        SpringUtils.getInstance().autowire(this);
        this.activity = activity;
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
    }

    /**
     * Single-output form: the whole query goes to the one target returned by
     * getSingleTargetDataset.
     */
    public SparkSQLQueryRecipeJobDef buildJobDef(
            String finalQuery,
            boolean overwriteOutputSchema,
            boolean useGlobalMetastore,
            InputDatasetsReadParams readParams
    ) throws IOException {
        SparkSQLQueryRecipeJobDef serialized = new SparkSQLQueryRecipeJobDef();

        // Runs first so that serialized.readParams holds its own copy before the input refs are
        // built from it.
        setupInputs(readParams, serialized, useGlobalMetastore);

        FlowDataset out = activity.getSubgraph().getSingleTargetDataset();
        setupOutput(finalQuery, serialized, out, SparkSQLQueryJobDefBuilder.findWriteMode(out.getOrNull(datasetsDAO), recipe.getModel()));
        serialized.writeSchema = overwriteOutputSchema;

        serialized.useGlobalMetastore = useGlobalMetastore;

        if (useGlobalMetastore) {
            serialized.metastoreDatabase = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);

            // With no metastore database found among inputs and outputs, an empty string is stored
            // instead of null.
            if (serialized.metastoreDatabase == null) {
                logger.warn("Could not find a metastore database to use from recipe inputs/outputs, will use default");
                serialized.metastoreDatabase = "";
            }
        }

        return serialized;
    }

    /**
     * Multi-output form: queries are keyed by output full name, and targets whose query is missing
     * or blank get no output entry. Pre- and post-queries from every output's split are appended
     * to the same shared lists, in target order.
     */
    public SparkSQLQueryRecipeJobDef buildJobDef(
        Map<String, String> finalQueries,
        boolean overwriteOutputSchema,
        boolean useGlobalMetastore,
        InputDatasetsReadParams readParams
    ) throws IOException {
        SparkSQLQueryRecipeJobDef serialized = new SparkSQLQueryRecipeJobDef();

        setupInputs(readParams, serialized, useGlobalMetastore);

        for (FlowDataset out : activity.getSubgraph().getTargetsDatasets()) {
            String finalQuery = finalQueries.get(out.getFullName());
            if (StringUtils.isNotBlank(finalQuery)) {
                setupOutput(finalQuery, serialized, out, SparkSQLQueryJobDefBuilder.findWriteMode(out.getOrNull(datasetsDAO), recipe.getModel()));
            } else {
                logger.info("Output without query, ignoring: " + out.getFullName());
            }
        }

        serialized.writeSchema = overwriteOutputSchema;
        serialized.useGlobalMetastore = useGlobalMetastore;

        if (useGlobalMetastore) {
            serialized.metastoreDatabase = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);

            if (serialized.metastoreDatabase == null) {
                logger.warn("Could not find a metastore database to use from recipe inputs/outputs, will use default");
                serialized.metastoreDatabase = "";
            }
        }

        return serialized;
    }

    /**
     * Only Delta-format or Iceberg-type datasets take a write mode from the recipe; a null
     * dataset, any other dataset, or one with no matching recipe output gets OVERWRITE.
     */
    public static Output.WriteMode findWriteMode(Dataset ds, SerializedRecipe model) throws IOException {
        if (ds == null) {
            return Output.WriteMode.OVERWRITE;
        }
        if (!DeltaFormat.META.getType().equals(ds.getFormatType()) && !IcebergDatasetMeta.INSTANCE.getType().equals(ds.getType())) {
            return Output.WriteMode.OVERWRITE;
        }
        
        for (SerializedRecipe.RecipeOutput output: model.getFlatOutputs()) {
            // Each output ref is resolved with the recipe's project key before it is compared with
            // the dataset location, and the first output that matches decides the mode.
            if (DatasetLocUtils.DatasetLoc.resolveSmart(model.projectKey, output.ref).equals(ds.getLoc())) {
                return output.getWriteMode();
            }            
        }
        return Output.WriteMode.OVERWRITE;
    }

    /**
     * Splits the query into statements and picks the select used for the output. For example, "SET
     * a=1; SELECT * FROM t; DROP TABLE x" gives three parts; if the select index is 1, preQueries
     * gets "SET a=1", the output gets the SELECT and postQueries gets the DROP.
     */
    private void setupOutput(String finalQuery, SparkSQLQueryRecipeJobDef serialized, FlowDataset out, Output.WriteMode writeMode) {
        // Split final query into multiple queries, looking for output select query
        SparkSQLDialect dialect = new SparkSQLDialect();
        Splitter splitter = new Splitter(dialect.getSemicolonExclusionPortionFinders());
        String[] statementSqls = splitter.split(finalQuery);
        int selectStatementIndex = SQLUtils.findLastSelectStatement(statementSqls, splitter);

        logger.info("Found " + statementSqls.length + " parts and the index of the select is " + selectStatementIndex);

        String outputFullName = out.getFullName();
        // Partition id of this target within the subgraph, stored with the output so it is written
        // into that partition.
        String outputPartition = activity.getSubgraph().getTargetPartition(out).id();
        // A negative index means no select was found: the unsplit query becomes the output query
        // and nothing is added to pre- or post-queries.
        if (selectStatementIndex < 0) {
            logger.info("Select not found, cancelling split");
            serialized.outputs.add(new SparkSQLQueryRecipeJobDef.SparkSQLQueryRecipeOutputDef(
                    outputFullName,
                    outputPartition,
                    finalQuery, writeMode
            ));
        } else {
            for (int i = 0; i < selectStatementIndex; ++i) {
                serialized.preQueries.add(statementSqls[i]);
            }
            for (int i = selectStatementIndex + 1; i < statementSqls.length; ++i) {
                serialized.postQueries.add(statementSqls[i]);
            }

            serialized.outputs.add(new SparkSQLQueryRecipeJobDef.SparkSQLQueryRecipeOutputDef(
                outputFullName,
                    outputPartition,
                statementSqls[selectStatementIndex], writeMode
            ));
        }
    }

    private void setupInputs(
            InputDatasetsReadParams readParams,
            SparkSQLQueryRecipeJobDef serialized,
            boolean useGlobalMetastore
    ) throws IOException {
        // The job definition gets its own copy of the read params, separate from the caller's
        // object.
        serialized.readParams = (InputDatasetsReadParams)JSON.deepCopy(readParams);

        // Adds one FlowDatasetRef per source dataset, in the order the subgraph returns them.
        for (FlowDataset in : activity.getSubgraph().getSourceDatasets()) {
            FlowDatasetRef fdr = SparkRecipeUtils.getInputFlowDatasetRef(
                    in,
                    serialized.readParams,
                    useGlobalMetastore,
                    recipe,
                    activity,
                    datasetsDAO
            );

            serialized.inputs.add(fdr);
        }
    }

    /**
     * Expands in two passes. First, a local map holding only partitioning and where-clause
     * variables is substituted. Then the project's variable expansion runs on that result, so flow
     * variables are resolved before global or project ones.
     */
    public String buildFinalQuery(String originalQuery) throws IOException, CodedException, DKUSecurityException {
        // Substitute main query (don't expand global/project variables)

        Map<String, String> variables = new HashMap<>();


        FlowVariables.addPartitioningVariables(authCtxService.getAuthCtx(), variables, activity.getSubgraph(), datasetsDAO);
        FlowVariables.addWhereClauseVariables(variables, activity.getSubgraph(), datasetsDAO, new SparkSQLDialect());

        String query = originalQuery;

        String finalQuery = FlowVariables.substitute(variables, query);

        // Expand variables for all queries (we can now expand global/project variables)

        finalQuery = variablesService.getForProject(recipe.getProjectKey()).expand(finalQuery);
        return finalQuery;
    }

    private static final Logger logger = Logger.getLogger("dku.spark.sparksql");
}
