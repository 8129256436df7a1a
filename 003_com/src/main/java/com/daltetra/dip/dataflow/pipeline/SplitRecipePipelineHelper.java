/*
 * Adds split-recipe support to the visual SQL pipeline helper. parseParams loads the split params
 * through the injected service and hands their engine params to the base class. For SQL pipelines,
 * generateSqlQueries creates one pipeline element per split target. For Spark pipelines,
 * finalizeElt builds a split job definition. Both paths build a SplitRecipeHelper from the same
 * params. Validity adds two rules on top of the base checks: CENTILE mode is always rejected, and
 * RANDOM mode is rejected for SQL pipelines.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeHelper;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeHelperBuilder;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeJobDefBuilder;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.utils.FakeJobActivityBuilder;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.SplitRecipeService;
import com.daltetra.dip.shaker.resources.ResourcesGatherer;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SparkSQLDialect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipePipelineHelper extends VisualSqlRecipePipelineHelper {
    /**
     * Must be injected before parseParams runs, because parseParams calls it to load params.
     */
    @Autowired protected SplitRecipeService service;
    private SplitRecipePayloadParams params;

    public SplitRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe,
                                     String payload, PipelineType pipelineType,
                                     JobActivity jobActivity,
                                     CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        params = service.loadParams(payload, recipe);
        // Exposes the engine params of the split config to the base class.
        engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected void finalizeElt(SparkPipelineDef.SparkPipelineElt elt, JobActivity activity, SparkSQLDialect dialect, ResourcesGatherer gatherer) throws Exception {
        // The split helper is built with the Spark dialect passed in, and the job definition uses
        // the sparkSqlParams held by the base class.
        elt.split = new SplitRecipeJobDefBuilder(
                activity,
                params, buildSplitReciplePipelineHelper(activity, dialect)).build(sparkSqlParams);
    }

    @Override
    List<SqlPipelineElement> generateSqlQueries(JobActivity activity, SQLDialect dialect) throws Exception {
        List<SqlPipelineElement> result = new ArrayList<>();
        SplitRecipeHelper splitRecipeHelper = buildSplitReciplePipelineHelper(activity, dialect);
        // Returns one query per split target, keyed by target id; for example, a split into two
        // outputs yields two entries.
        Map<String, String> queriesByTargetId = splitRecipeHelper.generateSqlForAllSplits(dialect);
        for (Map.Entry<String, String> entry : queriesByTargetId.entrySet()) {
            // A fake activity is built for each target id, so the element resolves that target's
            // dataset and partition instead of the original multi-output activity.
            result.add(new SqlPipelineElement(FakeJobActivityBuilder.fakeJobActivity(activity).build(entry.getKey()), entry.getValue()));
        }
        return result;
    }

    @Override
    protected boolean isValidConfiguration() {
        // Centile mode is never pipelineable; random mode is not pipelineable with the SQL engine
        return super.isValidConfiguration()
                && params.mode != SplitRecipePayloadParams.Mode.CENTILE
                && !(this.pipelineType == PipelineType.SQL && params.mode == SplitRecipePayloadParams.Mode.RANDOM);
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        return params;
    }

    /**
     * Builds a SplitRecipeHelper for the given activity and dialect.
     */
    private SplitRecipeHelper buildSplitReciplePipelineHelper(JobActivity activity, SQLDialect dialect) throws IOException {
        // A fresh helper is built on every call from the current params.
        return new SplitRecipeHelperBuilder(activity, params, false, dialect).build();
    }
}
