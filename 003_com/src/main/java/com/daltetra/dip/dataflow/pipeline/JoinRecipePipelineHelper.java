/*
 * Lets a join recipe take part in a pipeline, producing one SQL query per join output. parseParams
 * builds the join helper and params; generateSqlQueries initializes the inputs on that helper,
 * then runs a join runner set up for SQL generation and collects one element per nested output
 * runner. For Spark pipelines, finalizeElt turns those elements into a single Spark SQL query job
 * keyed by output dataset name.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeHelper;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeRunner;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeSingleOutputRunner;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryJobDefBuilder;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JoinRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    /**
     * Created in parseParams and reused by generateSqlQueries, so the latter needs parsing first.
     */
    private JoinRecipeHelper joinHelper;

    private JoinRecipePayloadParams params;

    public JoinRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload,
            PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        joinHelper = new JoinRecipeHelper();
        params = joinHelper.loadParams(payload, recipe);

        this.engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer)
            throws Exception {
        elt.type = "spark_sql_query";
        SparkSQLQueryJobDefBuilder builder = new SparkSQLQueryJobDefBuilder(activity);
        // Each element maps its target dataset's full name to its query, so two outputs give a
        // two-entry map; Collectors.toMap throws IllegalStateException if two elements share a
        // full name.
        Map<String, String> queriesByOutputFullName = generateSqlQueries(activity, dialect).stream().collect(
                Collectors.toMap(sqlPipelineElement -> sqlPipelineElement.targetFlowDataset.getFullName(),
                        sqlPipelineElement -> sqlPipelineElement.sqlQuery));
        // The output schema overwrite choice and read settings come from the inherited Spark SQL
        // params.
        elt.sparkSQL = builder.buildJobDef(queriesByOutputFullName, sparkSqlParams.overwriteOutputSchema, false,
                sparkSqlParams.readParams);
    }

    @Override
    List<SqlPipelineElement> generateSqlQueries(JobActivity activity, SQLDialect dialect) throws Exception {
        // Inputs are initialized on the join helper first; the runner then receives the raw
        // payload and is prepared for SQL generation before its nested runners are read.
        joinHelper.initInputDatasets(activity, params, false, dialect, false);
        JoinRecipeRunner runner = new JoinRecipeRunner(activity);
        runner.setPayload(payload);
        runner.initForSQLGeneration();

        List<SqlPipelineElement> pipelines = new ArrayList<>();
        for (JoinRecipeSingleOutputRunner nestedRunner : runner.getNestedRunners()) {
            // Each element pairs a nested runner's activity with the SQL it generates for the
            // dialect, keeping the runners' order.
            pipelines.add(new SqlPipelineElement(nestedRunner.getActivity(), nestedRunner.generateSQL(dialect)));
        }
        return pipelines;
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        return params;
    }

}
