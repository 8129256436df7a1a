/*
 * Computes the fast status of a standalone evaluation recipe, which offers a single engine, DSS
 * stream. It parses the payload, runs the structure checks and recipe validation, and picks an
 * engine from the payload's engineType or by default. A failure during the checks or the engine
 * choice becomes a fatal top-level message on the returned status instead of being thrown.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.ml.prediction.flow.StandaloneEvaluationRecipePayloadParams;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.Validate;

public class StandaloneEvaluationRecipeStatusComputer extends AbstractMLRecipeStatusComputer {

    private static class StandaloneEvaluationRecipeStatus extends RecipeStatus.BasicRecipeStatus {
        public StandaloneEvaluationRecipeStatus(List<RecipeEngineStatus> engines) {
            super();
            this.engines = engines;
        }
    }

    public StandaloneEvaluationRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) {
        RecipeEngineStatus dss = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Stream", "DSS stream (single-thread)");
        // Parsed outside the try, so a malformed payload is thrown to the caller rather than
        // reported as a fatal message.
        StandaloneEvaluationRecipePayloadParams desc = JSON.parse(payload, StandaloneEvaluationRecipePayloadParams.class);
        List<RecipeEngineStatus> engines = Lists.newArrayList(dss);
        RecipeStatus status = new StandaloneEvaluationRecipeStatus(engines);
        try {
            performBasicStructureChecks(status, authCtx);
            // Only reached once the basic structure checks pass, so a failure there leaves DSS
            // unmarked by this method and selectedEngine unset.
            dss.isSelectable = true;
            checkRecipeIsValid(authCtx);
            status.selectedEngine = selectEngine(desc.engineType, engines);
            logger.info("Selected engine: " + JSON.log(status.selectedEngine));
        } catch (Throwable e) {
            logger.error("Failed to compute fast status", e);
            status.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(e));
        }
        return status;
    }

    private RecipeEngineStatus selectEngine(String userSelected, List<RecipeEngineStatus> statusList) throws IOException {
        // An explicit choice must name a selectable engine, or Validate throws, and
        // fastStatusIgnorePartitions turns that into a fatal message.
        if (userSelected != null) {
            RecipeEngineStatus selected = RecipeEngineStatus.getByType(statusList, userSelected);
            Validate.isTrue(selected.isSelectable); // user should not have been able to select it!
            return selected;
        }
        // DSS is the only preferred engine and the only one offered, so the loop and the fallback
        // both return DSS; the loop just passes over it when it is not selectable or carries a
        // warning.
        String[] preferred = new String[] { "DSS" };
        for (String type : preferred) {
            RecipeEngineStatus res = RecipeStatus.getEngineByType(statusList, type);
            if (res.isSelectable && res.statusWarnLevel == RecipeEngineStatus.WarningLevel.OK) {
                return res;
            }
        }
        return RecipeEngineStatus.getByType(statusList, "DSS"); // Else, only DSS

    }

}
