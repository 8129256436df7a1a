/*
 * Computes the quick status of a clustering training recipe. It runs the shared structure checks,
 * reads the payload as clustering parameters and maps the chosen backend to one engine
 * description. That engine is both the only listed engine and the selected one, and the base-class
 * validity check runs last.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.ml.AbstractMLRecipeStatusComputer;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringClusterRecipePayloadParams;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

public class ClusterRecipeStatusComputer extends AbstractMLRecipeStatusComputer {
    
    public ClusterRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        RecipeStatus status = new RecipeStatus.BasicRecipeStatus();
        // Structure checks write into status before the payload is parsed; any exception from here
        // on propagates to the caller, because this method declares throws Exception and catches
        // nothing.
        performBasicStructureChecks(status, authCtx);
        
        ClusteringClusterRecipePayloadParams desc = JSON.parse(payload, ClusteringClusterRecipePayloadParams.class);
        
        RecipeEngineStatus engine = null;
        // A backend with no case leaves engine null, so engines becomes a one-element list holding
        // null and selectedEngine is null.
        switch (desc.backendType) {
        case H2O: engine = new RecipeEngineStatus("SPARK", "Spark", "H20", "Sparkling Water", "Sparkling Water"); break;
        case MLLIB: engine = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib"); break;
        case PY_MEMORY: engine = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS in-memory"); break;
        case KERAS: engine = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Streamed", "DSS streamed"); break;
        case VERTICA: engine = new RecipeEngineStatus("SQL", "SQL", "VERTICA_ML", "Vertica ML", "In-database (Vertica ML)"); break;
        default:
        }
        status.engines = Lists.newArrayList(engine);
        status.selectedEngine = engine;

        checkRecipeIsValid(authCtx);
        return status;
    }
}
