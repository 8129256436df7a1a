/*
 * Runs bulk edits on lists of recipes: changing the Impala write mode, Hive engine, Spark config,
 * Spark engine, code env and pipeline settings. Most settings come in pairs: a check method that
 * sorts the selected recipes and returns fatal or warning messages, and an apply method that loads
 * each recipe, rewrites its payload through its recipe meta and saves it. The private engine
 * helpers decide which recipes are affected, first by recipe type and otherwise by a fast status
 * computed from the stored payload. Apply methods repeat that engine check on their own, so they
 * do not rely on the check method being called first.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper.PipelineType;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelperException;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelperFactory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams.SparkExecutionEngine;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta.HiveExecutionEngine;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton; it keeps no state between calls beyond the injected services and the static
 * logger, and each method works only on its arguments.
 */
@Service
public class RecipesMassActionsService {

    @Autowired
    private RecipesDAO recipesDAO;

    /**
     * Save service used by changeCodeEnv.
     */
    @Autowired
    private RecipeSaveService recipesSaveService;

    /**
     * Save service used by setPipelineability; it has the same type as the field above.
     */
    @Autowired
    private RecipeSaveService recipeSaveService;

    /**
     * Sets any when at least one recipe runs on Impala and clears all as soon as one does not.
     * Example: three recipes, two on Impala and one not, give any=true and all=false, so one
     * warning is returned. An empty list leaves any false, so a fatal message is returned. A
     * recipe that throws adds its own fatal message but changes neither flag.
     */
    public InfoMessages startSetImpalaWriteMode(List<TaggableObjectRef> refs, AuthCtx authCtx) {
        InfoMessages ret = new InfoMessages();
        boolean any = false;
        boolean all = true;
        for (TaggableObjectRef ref: refs) {
            try {
                SerializedRecipe recipe = recipesDAO.getMandatory(ref.getLoc());
                if (hasImpalaEngine(recipe, authCtx)) {
                    any = true;
                } else  {
                    all = false;
                }
            } catch (Exception e) {
                // The exception is caught per recipe, so one unreadable recipe does not stop the
                // check of the rest.
                logger.error("Faield to check Impala status", e);
                ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        if (!any) {
            ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "The specified recipes don't run on Impala");
        } else if (!all) {
            ret.withWarning(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Some recipes don't run on Impala, this will have no effect on them.");
        }
        return ret;
    }

    /**
     * Same any/all classification as startSetImpalaWriteMode, tested with hasHiveEngine; an empty
     * list or no Hive recipe ends in a fatal message.
     */
    public InfoMessages startSetHiveEngine(List<TaggableObjectRef> refs, AuthCtx authCtx) {
        InfoMessages ret = new InfoMessages();
        boolean any = false;
        boolean all = true;
        for (TaggableObjectRef ref: refs) {
            try {
                SerializedRecipe recipe = recipesDAO.getMandatory(ref.getLoc());
                if (hasHiveEngine(recipe, authCtx)) {
                    any = true;
                } else  {
                    all = false;
                }
            } catch (Exception e) {
                logger.error("Faield to check Hive status", e);
                ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        if (!any) {
            ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "The specified recipes don't run on Hive");
        } else if (!all) {
            ret.withWarning(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Some recipes don't run on Hive, this will have no effect on them.");
        }
        return ret;
    }

    /**
     * Rewrites and saves the payload of each Impala recipe. Other recipes are only logged. Each
     * recipe has its own catch, so a failure adds a fatal message and the loop goes on; recipes
     * saved before the failure stay saved.
     */
    public InfoMessages setImpalaWriteMode(Collection<TaggableObjectRef> refs, boolean runInStreamMode, AuthCtx authCtx) {
        InfoMessages ret = new InfoMessages();
        for (TaggableObjectRef ref: refs) {
            try {
                AnyLoc loc = ref.getLoc();
                SerializedRecipe sr = recipesDAO.getMandatory(loc);
                if (hasImpalaEngine(sr, authCtx)){
                    // The payload is read only for matching recipes; the loc is used as given, not
                    // resolved.
                    final String payload = recipesDAO.getPayloadOrNull(loc.getProjectKey(), loc.getId());
                    logger.info("Setting Impala stream mode for recipe " + sr.getId());
                    // The recipe's meta builds the new payload text from the current one; the
                    // returned string is what gets saved.
                    final String newPayload = RecipeRegistry.getMeta(sr).setImpalaMode(sr, payload, runInStreamMode);
                    recipesDAO.save(sr.projectKey, sr.name, sr, newPayload);
                } else {
                    logger.info("Recipe " + sr.getId() + " does not run on Impala. Skipping.");
                }
            } catch (Exception e) {
                logger.error("Failed to set Impala write mode", e);
                ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    /**
     * Mirrors setImpalaWriteMode, with HiveExecutionEngine passed to the meta's setHiveEngine;
     * errors are caught and reported per recipe.
     */
    public InfoMessages setHiveEngine(Collection<TaggableObjectRef> refs, HiveExecutionEngine executionEngine, AuthCtx authCtx) {
        InfoMessages ret = new InfoMessages();
        for (TaggableObjectRef ref: refs) {
            try {
                AnyLoc loc = ref.getLoc();
                SerializedRecipe sr = recipesDAO.getMandatory(loc);
                if (hasHiveEngine(sr, authCtx)){
                    final String payload = recipesDAO.getPayloadOrNull(loc.getProjectKey(), loc.getId());
                    logger.info("Setting Hive engine for recipe " + sr.getId());
                    final String newPayload = RecipeRegistry.getMeta(sr).setHiveEngine(sr, payload, executionEngine);
                    recipesDAO.save(sr.projectKey, sr.name, sr, newPayload);
                } else {
                    logger.info("Recipe " + sr.getId() + " does not run on Hive. Skipping.");
                }
            } catch (Exception e) {
                logger.error("Failed to set Hive engine", e);
                ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return ret;
    }

    /**
     * Same classification as the other check methods, using hasSparkEngine. It is declared to
     * throw, but exceptions inside the loop are caught and turned into messages.
     */
    public InfoMessages startSetSparkConfig(List<TaggableObjectRef> refs, AuthCtx authCtx)  throws Exception {
        InfoMessages ret = new InfoMessages();
        boolean any = false;
        boolean all = true;
        for (TaggableObjectRef ref: refs) {
            try {
                SerializedRecipe recipe = recipesDAO.getMandatory(ref.getLoc());
                if (hasSparkEngine(recipe, authCtx)) {
                    any = true;
                } else  {
                    all = false;
                }
            } catch (Exception e) {
                logger.error("Faield to check Spark status", e);
                ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        if (!any) {
            ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "The specified recipes don't run on Spark");
        } else if (!all) {
            ret.withWarning(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Some recipes don't run on Spark, this will have no effect on them.");
        }
        return ret;
    }

    /**
     * Unlike the Impala and Hive apply methods, it has no per-recipe catch: the first exception
     * leaves the method, recipes already saved keep their new config, and later ones are not
     * touched. When it returns normally, the message list is empty.
     */
    public InfoMessages setSparkConfig(List<TaggableObjectRef> refs, SparkOverrideConfig config, AuthCtx authCtx)  throws Exception {
        InfoMessages ret = new InfoMessages();
        for (TaggableObjectRef ref: refs) {
            // The loc is resolved before it is used for the lookup and the payload read.
            AnyLoc loc = ref.getLoc().resolved();
            SerializedRecipe sr = recipesDAO.getMandatory(loc);
            // The payload is read before the engine check, so it is read for skipped recipes too.
            final String payload = recipesDAO.getPayloadOrNull(loc.getProjectKey(), loc.getId());
            if (hasSparkEngine(sr, authCtx)){
                logger.info("Setting spark engine for recipe " + sr.getId());
                final String newPayload = RecipeRegistry.getMeta(sr).setSparkConf(sr, payload, config);
                recipesDAO.save(sr.projectKey, sr.name, sr, newPayload);
            } else {
                logger.info("Recipe " + sr.getId() + " does not run on Spark. Skipping.");
            }
        }
        return ret;
    }

    /**
     * Same logic and messages as startSetSparkConfig.
     */
    public InfoMessages startSetSparkEngine(List<TaggableObjectRef> refs, AuthCtx authCtx)  throws Exception {
        InfoMessages ret = new InfoMessages();
        boolean any = false;
        boolean all = true;
        for (TaggableObjectRef ref: refs) {
            try {
                SerializedRecipe recipe = recipesDAO.getMandatory(ref.getLoc());
                if (hasSparkEngine(recipe, authCtx)) {
                    any = true;
                } else  {
                    all = false;
                }
            } catch (Exception e) {
                logger.error("Faield to check Spark status", e);
                ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        if (!any) {
            ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "The specified recipes don't run on Spark");
        } else if (!all) {
            ret.withWarning(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Some recipes don't run on Spark, this will have no effect on them.");
        }
        return ret;
    }

    /**
     * Same flow as setSparkConfig, but it calls the meta's setSparkEngine with the chosen engine.
     * Any exception stops the loop, and the returned messages are always empty.
     */
    public InfoMessages setSparkEngine(List<TaggableObjectRef> refs, SparkExecutionEngine engine, AuthCtx authCtx)  throws Exception {
        InfoMessages ret = new InfoMessages();
        for (TaggableObjectRef ref: refs) {
            AnyLoc loc = ref.getLoc().resolved();
            SerializedRecipe sr = recipesDAO.getMandatory(loc);
            final String payload = recipesDAO.getPayloadOrNull(loc.getProjectKey(), loc.getId());
            if (hasSparkEngine(sr, authCtx)){
                logger.info("Setting spark engine for recipe " + sr.getId());
                final String newPayload = RecipeRegistry.getMeta(sr).setSparkEngine(sr, payload, engine);
                recipesDAO.save(sr.projectKey, sr.name, sr, newPayload);
            } else {
                logger.info("Recipe " + sr.getId() + " does not run on Spark. Skipping.");
            }
        }
        return ret;
    }

    /**
     * Changes the code env of recipes whose meta implements MetaWithSelectableCodeEnv and logs the
     * rest. It returns an InfoMessages that is always empty, typed as Object. Exceptions propagate
     * and stop the loop.
     */
    public Object changeCodeEnv(AuthCtx authCtx, List<TaggableObjectRef> refs, CodeEnvSelection envSelection) throws IOException, DKUSecurityException, com.daltetra.dip.exceptions.CodedException {
        InfoMessages ret = new InfoMessages();
        for (TaggableObjectRef ref: refs) {
            AnyLoc loc = ref.getLoc().resolved();
            SerializedRecipe sr = recipesDAO.getMandatory(loc);
            RecipeMeta meta = RecipeRegistry.getMeta(sr);
            if (meta instanceof MetaWithSelectableCodeEnv) {
                logger.info("Change code env for " + sr.getFullId());
                // The params are read as the meta's params class, and the cast on the next line
                // assumes that class implements ParamsWithSelectableCodeEnv; otherwise a
                // ClassCastException leaves the method.
                RecipeParams  params = sr.getParamsAs(meta.paramsClass());
                ((ParamsWithSelectableCodeEnv)params).setCodeEnvSelection(envSelection);
                // Saved through the save service with a null payload, under the ref's project key
                // rather than the recipe's.
                recipesSaveService.save(authCtx, ref.projectKey, sr, null);
            } else {
                logger.info("Cannot change code env for " + sr.getFullId() + ". Skiping.");
            }
        }
        return ret;
    }

    /**
     * Builds a new helper for each recipe from the pipeline type and asks whether pipelineability
     * can be set. The any/all flags then give a fatal message when no recipe qualifies, including
     * an empty list, and a warning when only some do.
     */
    public InfoMessages startSetPipelineability(List<TaggableObjectRef> refs,
                                                PipelineType pipelineType,
                                                AuthCtx authCtx) {
        InfoMessages ret = new InfoMessages();
        boolean any = false;
        boolean all = true;
        for (TaggableObjectRef ref: refs) {
            try {
                SerializedRecipe recipe = recipesDAO.getMandatory(ref.getLoc());
                if (new RecipePipelineHelperFactory(pipelineType).build(recipe, authCtx).canSetPipelineability()) {
                    any = true;
                } else  {
                    all = false;
                }
            } catch (Exception e) {
                // The log names the recipe by its full name, unlike the other check methods.
                logger.errorV(e, "Failed to check pipelineability for recipe %s", ref.getLoc().getFullName());
                ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, ExceptionUtils.getMessageWithCauses(e));
            }
        }
        if (!any) {
            ret.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "The specified recipes are not pipelineable");
        } else if (!all) {
            ret.withWarning(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, "Some recipes are not pipelineable, this will have no effect on them.");
        }

        return ret;
    }

    /**
     * Checks nothing beforehand: every ref is loaded and gets the allowStart and allowMerge flags
     * through the helper. The first exception stops the loop and leaves earlier saves in place.
     */
    public void setPipelineability(List<TaggableObjectRef> recipesRefs,
                                      PipelineType pipelineType,
                                      boolean allowStart,
                                      boolean allowMerge,
                                      AuthCtx authCtx)
            throws IOException, DKUSecurityException, CodedException, RecipePipelineHelperException {
        for (TaggableObjectRef ref: recipesRefs) {
            SerializedRecipe sr = recipesDAO.getMandatoryUnsafe(ref.getLoc());
            String payload = new RecipePipelineHelperFactory(pipelineType).build(sr, authCtx).setPipelineability(allowStart, allowMerge);
            // The payload returned by the helper is saved with the recipe under the recipe's own
            // project key.
            recipeSaveService.save(authCtx, sr.projectKey, sr, payload);
        }
    }

    /**
     * Checks the type by substring, so any type containing "spark" counts without reading the
     * payload. Other types get a fast status that ignores partitions, and the selected engine type
     * is compared to "SPARK". The constant is on the left of equals, so a null engine type gives
     * false.
     */
    private boolean hasSparkEngine(SerializedRecipe recipe, AuthCtx authCtx) throws Exception {
        if (recipe.type.contains("spark")) {
            return true;
        } else {
            final String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            final RecipeStatus status = RecipeRegistry.getMeta(recipe).buildStatusComputer(recipe, payload).fastStatusIgnorePartitions(authCtx);
            return "SPARK".equals(status.selectedEngine.type);
        }
    }

    /**
     * Checks the type by exact match with the Impala recipe type. Other types fall back to the
     * status check and must have selected engine type "IMPALA".
     */
    private boolean hasImpalaEngine(SerializedRecipe recipe, AuthCtx authCtx) throws Exception {
        if (ImpalaRecipeMeta.META.getType().equals(recipe.type)) {
            return true;
        } else {
            final String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            final RecipeStatus status = RecipeRegistry.getMeta(recipe).buildStatusComputer(recipe, payload).fastStatusIgnorePartitions(authCtx);
            return "IMPALA".equals(status.selectedEngine.type);
        }
    }

    /**
     * Same pattern as hasImpalaEngine, matching the Hive recipe type or a selected engine type of
     * "HIVE"; exceptions from the payload read or the status computation reach the caller.
     */
    private boolean hasHiveEngine(SerializedRecipe recipe, AuthCtx authCtx) throws Exception {
        if (HiveRecipeMeta.META.getType().equals(recipe.type)) {
            return true;
        } else {
            final String payload = recipesDAO.getPayloadOrNull(recipe.projectKey, recipe.name);
            final RecipeStatus status = RecipeRegistry.getMeta(recipe).buildStatusComputer(recipe, payload).fastStatusIgnorePartitions(authCtx);
            return "HIVE".equals(status.selectedEngine.type);
        }
    }

    /**
     * Static, so it exists once the class is loaded, before any instance method runs, even though
     * it is declared last.
     */
    static DKULogger logger  = DKULogger.getLogger("dip.recipes.massactions");
}
