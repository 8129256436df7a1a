/*
 * Computes a fast status for an evaluation recipe. It offers two engines, Spark MLLib and DSS
 * stream, and marks one of them selectable according to whether the input saved model's backend is
 * Spark-based. Any failure is recorded as a fatal message in the returned status rather than
 * thrown.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class EvaluationRecipeStatusComputer extends AbstractMLRecipeStatusComputer {
    @Autowired
    private SavedModelsDAO smDAO;

    public EvaluationRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
        // The object is built with new rather than by Spring, so smDAO stays null until this
        // autowire call.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) {
        RecipeEngineStatus spark = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
        RecipeEngineStatus dss = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS stream (single-thread)");
        List<RecipeEngineStatus> engines = Lists.newArrayList(spark, dss);
        EvaluationRecipeStatus status = new EvaluationRecipeStatus(engines);

        try {

            performBasicStructureChecks(status, authCtx);

            // The first input under the "model" role gives the saved model. If there is no such
            // input, the exception is caught below and turned into a fatal message.
            AnyLoc modelLoc = AnyLoc.resolveSmart(recipe.projectKey, recipe.getInputsForRole("model").get(0).ref);
            SavedModel sm = smDAO.getMandatory(modelLoc);
            if (sm.miniTask.backendType.isSparkBased()) {
                spark.isSelectable = true;
            } else {
                dss.isSelectable = true;
            }
            // A Spark model writing to an evaluation store stays selectable, but its engine is
            // flagged with an ERROR-level message.
            if (!recipe.getOutputsForRole(MLConstants.ROLE_EVALUATIONSTORE).isEmpty() && spark.isSelectable) {
                spark.statusWarnLevel = RecipeEngineStatus.WarningLevel.ERROR;
                spark.statusMessage = "Cannot write to model evaluation stores";
            }
            // If this throws, selectedEngine stays unset, while the engine flags set above are
            // still in the returned status.
            checkRecipeIsValid(authCtx);

            status.selectedEngine = sm.miniTask.backendType.isSparkBased() ? spark : dss;
            logger.info("Selected engine: " + JSON.log(status.selectedEngine));

        } catch (Throwable e) {
            logger.error("Failed to compute fast status", e);
            status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                    "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
        }

        return status;
    }

    /**
     * Only sets the engine list; the remaining status fields come from BasicRecipeStatus.
     */
    private static class EvaluationRecipeStatus extends RecipeStatus.BasicRecipeStatus {
        public EvaluationRecipeStatus(List<RecipeEngineStatus> engines) {
            this.engines = engines;
        }
    }

}
