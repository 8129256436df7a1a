/*
 * Computes the fast status of a clustering training recipe. It runs the basic structure checks,
 * loads the saved model that is the recipe's "main" output and picks one engine description from
 * that model's backend type. It then validates the recipe. Errors from the lookup, the engine
 * choice or the validation do not escape: they become a fatal top-level message on the returned
 * status.
 */
package com.daltetra.dip.analysis.ml.clustering;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.AbstractMLRecipeStatusComputer;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Lists;

import org.springframework.beans.factory.annotation.Autowired;

public class ClusteringTrainingRecipeStatusComputer extends AbstractMLRecipeStatusComputer {

        /**
         * Injected by Spring. It is used to load the output saved model, and the call fails if
         * that model does not exist.
         */
        @Autowired private SavedModelsCRUDService service;

        public ClusteringTrainingRecipeStatusComputer(SerializedRecipe recipe, String payload) {
            super(recipe, payload);
        }

        @Override
        public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {

            RecipeStatus status = new RecipeStatus.BasicRecipeStatus();
            // This runs outside the try block, so an exception from the structure checks goes to
            // the caller instead of becoming a status message.
            performBasicStructureChecks(status, authCtx);
            try {

                final SavedModel sm = service.getMandatory(recipe.projectKey, recipe.getSingleOutput("main").ref);

                RecipeEngineStatus e = null;
                // If the backend type matches none of these cases, e stays null: selectedEngine is
                // null and engines holds one null entry.
                switch (sm.miniTask.backendType) {
                    case MLLIB:
                        e = new RecipeEngineStatus("SPARK", "Spark", "MLLIB", "MLLib", "Spark MLLib");
                        break;
                    case H2O:
                        e = new RecipeEngineStatus("SPARK", "Spark", "H20", "Sparkling Water", "Sparkling Water");
                        break;
                    case PY_MEMORY:
                        e = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS in-memory");
                        break;
                    case KERAS:
                        e = new RecipeEngineStatus("DSS", "DSS", "STREAM", "Streamed", "DSS streamed");
                        break;
                    case VERTICA:
                        e = new RecipeEngineStatus("SQL", "SQL", "VERTICA_ML", "Vertica ML", "In-database (Vertica ML)");
                        break;
                }

                status.selectedEngine = e;
                status.engines = Lists.newArrayList(e);

                // Validation runs after the engine is set, so a validation failure still leaves
                // the engine fields filled in.
                checkRecipeIsValid(authCtx);

            } catch (Throwable t) {
                // Catches Throwable, including an NPE from a missing miniTask, and records the
                // message chain as a fatal ERR_RECIPE_VALIDATION_FAILED message.
                logger.error("Failed to compute fast status", t);
                status.topLevelMessages.withFatal(
                        RecipeCodes.ERR_RECIPE_VALIDATION_FAILED,
                        "Failed to compute status: " + ExceptionUtils.getMessageWithCauses(t)
                );
            }

            return status;
        }
    }
