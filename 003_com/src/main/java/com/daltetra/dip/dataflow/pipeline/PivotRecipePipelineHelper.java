/*
 * Pipeline helper for pivot recipes, layered on the visual SQL helper: the payload is parsed by
 * PivotRecipeService, which also generates the pivoting SQL. A pivot recipe has a valid
 * configuration only when the base checks pass, its schema computation mode is not ALWAYS, and the
 * modalities recorded for the main output dataset's current schema are still up to date.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.VisualSQLRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.pivot.PivotElementsModalitiesSnapshot;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeSchemaComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.PivotRecipeService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.AnyLoc;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class PivotRecipePipelineHelper extends VisualSqlRecipePipelineHelper {
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private PivotRecipeService pivotService;

    private PivotRecipePayloadParams params;

    public PivotRecipePipelineHelper(AuthCtx authCtx, SerializedRecipe recipe, String payload, PipelineType pipelineType,
                                     JobActivity jobActivity, CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        super(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    protected void parseParams() {
        // Sets both params and the inherited engineParams; getParams, getContainerSelection and
        // generateSqlQuery read params and so depend on this having run.
        this.params = pivotService.loadParams(payload, recipe);
        this.engineParams = params.engineParams;
    }

    @Override
    protected ContainerExecSelection getContainerSelection() {
        return params.getContainerSelection();
    }

    @Override
    protected String generateSqlQuery(JobActivity activity, SQLDialect dialect) throws Exception {
        return pivotService.generatePivotingSQL(activity, dialect, params, true);
    }

    @Override
    protected boolean isValidConfiguration() {
        // Short-circuit order means the dataset is only loaded for the modalities check when the
        // cheaper checks already pass.
        return super.isValidConfiguration()
                && !isSchemaAlwaysComputed()
                && areModalitiesUpToDate();
    }

    @Override
    VisualSQLRecipePayloadParams getParams() {
        return this.params;
    }

    private boolean areModalitiesUpToDate() {
        // Uses the single output of the "main" role; its ref is resolved against the recipe's
        // project key.
        String outRef = recipe.getSingleOutput("main").ref;
        AnyLoc loc = AnyLoc.resolveSmart(recipe.projectKey, outRef);
        try {
            SerializedDataset mandatory = datasetsDAO.getMandatory(loc);
            Dataset d = Dataset.fromSerialized(mandatory);
            PivotElementsModalitiesSnapshot modalities = PivotRecipeSchemaComputer.getPivotElementsModalitiesIfUptodate(params, d.getSchema());
            // A null snapshot means the stored modalities do not match the output schema, so the
            // recipe is not pipelineable.
            return modalities != null;
        } catch (IOException e) {
            logger.warnV(e, "Unable to get dataset %s to get pivot recipe modalities", loc.getFullName());
            // An unreadable output dataset is treated as stale modalities, making the
            // configuration invalid.
            return false;
        }
    }

    private boolean isSchemaAlwaysComputed() {
        return params.schemaComputation == PivotRecipePayloadParams.SchemaComputation.ALWAYS;
    }
}
