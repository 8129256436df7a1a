/*
 * Fits a top-N recipe into the visual SQL pipeline flow. The top-N service parses the payload into
 * params, and those params supply the engine settings and container selection. To build SQL, it
 * resolves the recipe's single "main" input into a dataset and passes it to the top-N service
 * together with the flow recipe taken from the activity. Its configuration is valid only when the
 * base rules hold and the recipe has exactly one input and one output.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.TopNRecipeService;
import com.daltetra.dip.sql.SQLDialect;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class TopNRecipePipelineHelper extends VisualSqlRecipePipelineHelper {

    /**
     * Both services are injected by the base initialize before parseParams or generateSqlQuery use
     * them.
     */
    @Autowired
    private TopNRecipeService topnService;
    @Autowired
    private DatasetsDAO datasetsDAO;

    private TopNRecipePayloadParams params;

    public TopNRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, PipelineType pipelineType, JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void assertConfiguration() {
        // Runs only when the JVM has assertions enabled; otherwise nothing is checked here.
        assert isValidConfiguration();
    }

    @Override
    protected void parseParams() {
        // engineParams must be set before the engine-specific base initializers run, since they
        // read it unchecked.
        this.params = topnService.loadParams(payload, recipe);
        this.engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        // The "main" role is expected to hold one input; with assertions off, an empty list would
        // fail at get(0) instead.
        List<SerializedRecipe.RecipeInput> in = recipe.getInputsForRole("main");
        assert in.size() == 1;
        // The cast assumes the activity's subgraph is a recipe subgraph; any other kind throws
        // ClassCastException.
        FlowRecipe fr = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
        // Resolves the input's location within the recipe's project; getMandatory is used for a
        // dataset that must exist.
        Dataset inputDS = Dataset.fromSerialized(datasetsDAO.getMandatory(in.get(0).getLoc(recipe.getProjectKey())));
        return topnService.generateSQL(activity, fr, dialect, inputDS, params, "main", true);
    }

    @Override
    protected boolean isValidConfiguration() {
        // Short-circuits, so the input and output count check runs only when the base check
        // passes.
        return super.isValidConfiguration() && isSingleInputAndOuput();
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        return params;
    }

    private boolean isSingleInputAndOuput() {
        // Counts flattened inputs and outputs across all roles, so two inputs in different roles
        // also fail this check.
        return recipe.getFlatInputs().size() == 1 && recipe.getFlatOutputs().size() == 1;
    }
}
