/*
 * Produces a quick status for a prediction training recipe. It runs the base structure checks,
 * loads the saved model behind the recipe's "main" output, and reports exactly one engine, picked
 * from that model's backend type. The recipe validity check runs last, so a failure there keeps
 * the status from being returned.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.AbstractMLRecipeStatusComputer;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Lists;

import org.springframework.beans.factory.annotation.Autowired;

public class PredictionTrainingRecipeStatusComputer extends AbstractMLRecipeStatusComputer {

    /**
     * Field-injected by Spring. It must be wired before fastStatusIgnorePartitions runs, because
     * that method reads the saved model through it.
     */
    @Autowired
    private SavedModelsCRUDService service;

    public PredictionTrainingRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        RecipeStatus ret = new RecipeStatus.BasicRecipeStatus();

        performBasicStructureChecks(ret, authCtx);

        // The saved model for the output named "main" is what decides the engine, not the recipe
        // itself.
        SavedModel savedModel = service.getMandatory(recipe.projectKey, recipe.getSingleOutput("main").ref);
        RecipeEngineStatus engine = null;
        // A backend type with no case here leaves engine null. selectedEngine is then null, and
        // engines holds a single null entry.
        switch (savedModel.miniTask.backendType) {
        case H2O:
            engine = new RecipeEngineStatus("SPARK", "Spark", "H20", "Sparkling Water", "Sparkling Water");
            break;
        case MLLIB:
            engine = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
            break;
        case PY_MEMORY:
            engine = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS in-memory");
            break;
        // DEEP_HUB falls through to KERAS, so both report the same streamed engine.
        case DEEP_HUB:
        case KERAS:
            engine = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Streamed", "DSS streamed");
            break;
        case VERTICA:
            engine = new RecipeEngineStatus("SQL", "SQL", "VERTICA_ML", "Vertica ML", "In-database (Vertica ML)");
            break;
        }
        ret.selectedEngine = engine;
        ret.engines = Lists.newArrayList(engine);

        checkRecipeIsValid(authCtx);
        return ret;
    }
}
