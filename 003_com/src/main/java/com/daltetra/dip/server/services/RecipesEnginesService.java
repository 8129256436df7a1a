/*
 * Serves bulk operations on a list of recipe references: it reports which execution engines the
 * selected recipes can share, switches their engine, and converts recipes between the Hive and
 * Impala types. Engine operations read each recipe through RecipesDAO, ask its RecipeMeta for a
 * status or an updated payload, and save each recipe on its own through RecipeSaveService. Each
 * Hive/Impala conversion pairs a test method, which can try to build an execution plan under the
 * target type, with a convert method. The convert method can run that test first, then rewrites
 * every recipe's type inside one write transaction that is committed at the end.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.impala.ImpalaConfigurator;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecipesEnginesService {

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private RecipeSaveService recipesSaveService;

    @Autowired
    private ExecutionPlanService executionPlanService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Sentinel engine accepted by changeEngines; it is turned into a null engine before it reaches
     * RecipeMeta.setEngine.
     */
    public static final String DEFAULT_ENGINE = "__AUTO__";

    /**
     * currentEngine is set only when every multi-engine recipe has the same selected engine.
     * engines holds one merged entry per engine type reported by any recipe. Warnings about
     * recipes that cannot change engine go into the inherited InfoMessages.
     */
    public static class EnginesChangeStartResponse extends InfoMessages {
        public String currentEngine;
        public List<MultiRecipeEngineStatus> engines = new ArrayList<>();
    }

    /**
     * Status of one engine aggregated over several recipes. recommended and isSelectable are set
     * true before merging, and mergeEngineStatus can only lower them. messages gathers every
     * recipe's errors and warnings for this engine.
     */
    static class MultiRecipeEngineStatus {
        public String type;
        public String typeLabel;
        public boolean isSelectable = true;
        public InfoMessages messages = new InfoMessages();
        public boolean recommended;
    }

    /**
     * Makes two passes. The first computes each multi-engine recipe's fast status, ignoring
     * partitions, and records every engine type. The second builds one aggregated status per type
     * by merging all recipes' lists. Example: recipe A offers engines X and Y and recipe B offers
     * only Y; Y merges both entries, while X becomes unselectable with a fatal message because B
     * lacks it.
     */
    public EnginesChangeStartResponse startChangeEngines(List<TaggableObjectRef> refs, AuthCtx authCtx) throws Exception {
        // a) determine the set of common engines
        // b) determine the current engine
        EnginesChangeStartResponse ret = new EnginesChangeStartResponse();
        // Keyed by engine type, so a type reported by several recipes appears once; the label from
        // the last recipe processed is kept.
        Map<String, String> allEngineTypes = new HashMap<>();
        // Keyed by full recipe name, the same key the second pass looks up. Recipes skipped as not
        // multi-engine never get an entry.
        Map<String, List<RecipeEngineStatus>> allEngineStatuses = new HashMap<>();
        // commonEngine holds the first multi-engine recipe's selected engine type, or null if it
        // has none. firstRecipe is cleared only after a multi-engine recipe is processed, because
        // skipped recipes reach continue first.
        boolean allSameEngine = true;
        boolean firstRecipe = true;
        String commonEngine = null;
        for (TaggableObjectRef ref : refs) {
            AnyLoc loc = ref.getLoc().resolved();
            SerializedRecipe sr = recipesDAO.getMandatoryUnsafe(loc);
            RecipeMeta meta = RecipeRegistry.getMeta(sr);
            if (!meta.getRecipeDesc().isMultiEngine) {
                ret.withWarning(RecipeCodes.ERR_RECIPE_CANNOT_CHANGE_ENGINE, "Cannot change the engine of " + sr.type + " recipes");
                continue;
            }
            String payload = recipesDAO.getPayloadOrNull(loc.getProjectKey(), loc.getId());
            RecipeStatusComputer computer = meta.buildStatusComputer(sr, payload);
            RecipeStatus recipeStatus = computer.fastStatusIgnorePartitions(authCtx);
            for (RecipeEngineStatus eng : recipeStatus.engines) {
                allEngineTypes.put(eng.type, eng.typeLabel);
            }
            allEngineStatuses.put(loc.getFullName(), recipeStatus.engines);
            // After the first multi-engine recipe, any later recipe whose selected engine, or lack
            // of one, differs clears allSameEngine.
            if (!firstRecipe && (commonEngine == null ? recipeStatus.selectedEngine != null : (recipeStatus.selectedEngine == null || !commonEngine.equals(recipeStatus.selectedEngine.type)))) {
                allSameEngine = false;
            } else {
                // Reached for the first recipe and for later recipes that match, so overwriting
                // commonEngine with a non-null selection writes the same value. Example:
                // selections X, X, Y clear allSameEngine on the third recipe.
                if (recipeStatus.selectedEngine != null) {
                    commonEngine = recipeStatus.selectedEngine.type;
                }
            }
            firstRecipe = false;
        }
        // If no recipe is multi-engine, allSameEngine stays true and currentEngine is set to null.
        if (allSameEngine) {
            ret.currentEngine = commonEngine;
        }
        // HashMap iteration order is unspecified, so the order of engines in the response is not
        // fixed.
        for (Map.Entry<String, String> entry : allEngineTypes.entrySet()) {
            MultiRecipeEngineStatus engineStatus = new MultiRecipeEngineStatus();
            engineStatus.type = entry.getKey();
            engineStatus.typeLabel = entry.getValue();
            engineStatus.recommended = true;
            engineStatus.isSelectable = true;
            for (TaggableObjectRef ref : refs) {
                AnyLoc loc = ref.getLoc().resolved();
                String recipeFullId = loc.getFullName();
                List<RecipeEngineStatus> recipeStatuses = allEngineStatuses.get(recipeFullId);
                // Null for recipes skipped as not multi-engine, so those recipes never make an
                // engine unselectable.
                if (recipeStatuses != null) {
                    mergeEngineStatus(engineStatus, recipeFullId, recipeStatuses);
                }
            }
            ret.engines.add(engineStatus);
        }
        return ret;
    }

    /**
     * Only the first entry whose type matches is used, because of the break. If no entry matches,
     * the engine is marked not selectable with a fatal message, so one recipe lacking an engine
     * blocks it for the whole batch.
     */
    private void mergeEngineStatus(MultiRecipeEngineStatus mainStatus, String recipeFullId, List<RecipeEngineStatus> recipeStatuses) {
        // Combines all the statuses from all recipes
        // The aggregated status of multiple recipes:
        // 1) is recommended if all recipes recommend this engine
        // 2) contains all warnings and errors
        // 3) is selectable only if it is selectable for all recipes
        boolean found = false;
        for (RecipeEngineStatus es : recipeStatuses) {
            if (!es.type.equals(mainStatus.type)) continue;
            if (!es.recommended) mainStatus.recommended = false;
            if (!es.isSelectable) mainStatus.isSelectable = false;
            // ERROR levels become fatal messages and WARN levels become warnings, both under the
            // generic code. Other levels add no message.
            if (es.statusWarnLevel == RecipeEngineStatus.WarningLevel.ERROR) {
                mainStatus.messages.withFatal(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, es.statusMessage);
            }
            if (es.statusWarnLevel == RecipeEngineStatus.WarningLevel.WARN) {
                mainStatus.messages.withWarning(RecipeCodes.ERR_RECIPE_GENERIC_ERROR, es.statusMessage);
            }
            found = true;
            break;
        }
        if (!found) {
            mainStatus.isSelectable = false;
            mainStatus.messages.withFatal(RecipeCodes.ERR_RECIPE_CANNOT_CHANGE_ENGINE, "Some recipes don't support this engine");
        }
    }

    /**
     * Throws IllegalArgumentException from Preconditions when engine is null, empty or whitespace.
     * Otherwise it returns an empty InfoMessages.
     */
    public InfoMessages testChangeEngines(List<TaggableObjectRef> refs, String engine, AuthCtx authCtx) throws Exception {
        Preconditions.checkArgument(StringUtils.isNotBlank(engine), "Engine not specified");
        InfoMessages messages = new InfoMessages();
        // Engine compatibility of the recipes is not checked here
        return messages;
    }

    /**
     * Turns DEFAULT_ENGINE into null so that setEngine never sees the sentinel. Every other value,
     * null included, passes through unchanged.
     */
    public void changeEngines(List<TaggableObjectRef> refs, String engine, AuthCtx authCtx) throws Exception {
        String selectedEngine;
        if (DEFAULT_ENGINE.equals(engine)) {
            selectedEngine = null;
        } else {
            selectedEngine = engine;
        }
        doChangeEngines(refs, selectedEngine, authCtx);
    }

    /**
     * No transaction is opened here, and each recipe is passed to save inside the loop. If a later
     * recipe throws, the earlier ones have already been handed to save.
     */
    public void doChangeEngines(List<TaggableObjectRef> refs, String engine, AuthCtx authCtx) throws Exception {
        for (TaggableObjectRef ref : refs) {
            AnyLoc loc = ref.getLoc().resolved();
            SerializedRecipe sr = recipesDAO.getMandatory(loc);
            RecipeMeta meta = RecipeRegistry.getMeta(sr);
            if (!meta.getRecipeDesc().isMultiEngine) {
                logger.info("Cannot change engine for " + sr.getFullId() + ". Skiping.");
                continue;
            }
            logger.info("Change engine for " + sr.getFullId());
            String payload = recipesDAO.getPayloadOrNull(loc.getProjectKey(), loc.getId());
            // setEngine returns the rewritten payload, which is saved together with the recipe.
            // engine may be null here.
            String updatedPayload = meta.setEngine(sr, payload, engine);
            recipesSaveService.save(authCtx, ref.projectKey, sr, updatedPayload);
        }
    }

    /**
     * Returns a fatal result at once when Impala is not available. Otherwise it checks in a read
     * transaction that every recipe is Hive, throwing on the first that is not, even when no plan
     * check is asked for. When checking, it builds plans outside the transaction. Each failure
     * becomes its own fatal message, so every recipe is tried.
     */
    public InfoMessages testConvertToImpala_NT(List<TaggableObjectRef> refs, AuthCtx authCtx, boolean checkRecipesRunOnImpala) throws IOException {
        InfoMessages results = new InfoMessages();
        if (!ImpalaConfigurator.impalaAvailableBase()) {
            results.withFatal(RecipeCodes.ERR_RECIPE_IMPALA_NOT_ENABLED, "");
            return results;
        }
        Map<String, SerializedRecipe> recipes = new HashMap<>(refs.size());
        Map<String, String> scripts = new HashMap<>(refs.size());
        try (Transaction t = transactionService.beginRead()) {
            for (TaggableObjectRef ref : refs) {
                AnyLoc loc = ref.getLoc().resolved();
                SerializedRecipe sr = recipesDAO.getMandatory(loc);
                if (!HiveRecipeMeta.META.getType().equals(sr.type)) {
                    throw ErrorContext.iaef("Only Hive recipes can be converted to Impala. %s is of type %s", loc.getId(), sr.type);
                }
                if(!checkRecipesRunOnImpala) {
                    continue;
                }
                // If checking, transform the recipe type to impala then try to create an execution plan
                sr.type = "impala";
                String script = recipesDAO.getPayloadOrNull(loc.getProjectKey(), loc.getId());
                // Both maps use the full name so the planning loop can find each recipe together
                // with its script.
                recipes.put(loc.getFullName(), sr);
                scripts.put(loc.getFullName(), script);
            }
        }
        // Without the plan check, the result is empty once every recipe has passed the type check.
        if(!checkRecipesRunOnImpala) {
            logger.info("Don't check if recipes run on Impala");
            return results;
        }

        // Try to create an execution plan for all the recipes to check if Impala is supported
        for (TaggableObjectRef ref : refs) {
            AnyLoc loc = ref.getLoc().resolved();
            // Every exception is caught, so one recipe's failure does not stop validation of the
            // rest.
            try {
                SerializedRecipe sr = recipes.get(loc.getFullName());
                String script = scripts.get(loc.getFullName());
                executionPlanService.getImpalaExecutionPlan(sr, script, authCtx);
            } catch (Exception e) {
                logger.error("Failed to validate recipe on Impala", e);
                results.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Validation failed for recipe " + loc.getId() + ":\n" + e.getMessage());
            }
        }
        return results;
    }

    /**
     * Unlike the test method, a missing Impala setup throws here. With checking on, the first
     * fatal message from the test is thrown as an IllegalArgumentException before anything is
     * written. Every recipe is then re-read and retyped in one write transaction. A type mismatch
     * throws before commit is reached.
     */
    public void convertToImpala_NT(List<TaggableObjectRef> refs, AuthCtx authCtx, boolean checkRecipesRunOnImpala) throws IOException, UnauthorizedException, DKUSecurityException, CodedException {
        if (!ImpalaConfigurator.impalaAvailableBase()) {
            throw new IllegalArgumentException("Impala is not enabled");
        }
        if (checkRecipesRunOnImpala) {
            InfoMessages messages = testConvertToImpala_NT(refs, authCtx, true);
            if (messages.anyFatal()) {
                throw new IllegalArgumentException(messages.firstFatal().toString());
            }
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            for (TaggableObjectRef ref : refs) {
                AnyLoc loc = ref.getLoc().resolved();
                SerializedRecipe sr = recipesDAO.getMandatory(loc);
                if (!HiveRecipeMeta.META.getType().equals(sr.type)) {
                    throw ErrorContext.iaef("Only Hive recipes can be converted to impala. %s is of type %s", loc.getId(), sr.type);
                }
                recipesSaveService.changeType(loc.getProjectKey(), loc.getId(), ImpalaRecipeMeta.META.getType());
            }
            // Reached only after every recipe has passed the type check and been retyped.
            t.commit("Converted recipes to Impala");
        }
    }

    /**
     * Mirrors testConvertToImpala_NT with the roles of Hive and Impala swapped. It has no
     * availability check, and Hive plans are built with default HiveRecipeParams.
     */
    public InfoMessages testConvertToHive_NT(List<TaggableObjectRef> refs, AuthCtx authCtx, boolean checkRecipesRunOnHive) throws IOException {
        InfoMessages results = new InfoMessages();
        Map<String, SerializedRecipe> recipes = new HashMap<>(refs.size());
        Map<String, String> scripts = new HashMap<>(refs.size());
        try (Transaction t = transactionService.beginRead()) {
            for (TaggableObjectRef ref : refs) {
                AnyLoc loc = ref.getLoc().resolved();
                SerializedRecipe sr = recipesDAO.getMandatory(loc);
                if (!ImpalaRecipeMeta.META.getType().equals(sr.type)) {
                    throw ErrorContext.iaef("Only impala recipes can be converted to hive. %s is of type %s", loc.getId(), sr.type);
                }
                if(!checkRecipesRunOnHive) {
                    continue;
                }
                // If checking, transform the recipe type to Hive then try to create an execution plan
                sr.type = "hive";
                String script = recipesDAO.getPayloadOrNull(loc.getProjectKey(), loc.getId());
                recipes.put(loc.getFullName(), sr);
                scripts.put(loc.getFullName(), script);
            }
        }

        // Without the plan check, the result is empty once every recipe has passed the Impala type
        // check.
        if(!checkRecipesRunOnHive) {
            logger.info("Don't check if recipes run on Hive");
            return results;
        }

        // Try to create an execution plan for all the recipes to check if Hive is supported
        for (TaggableObjectRef ref : refs) {
            AnyLoc loc = ref.getLoc().resolved();
                try {
                    SerializedRecipe sr = recipes.get(loc.getFullName());
                    String script = scripts.get(loc.getFullName());
                    executionPlanService.getHiveExecutionPlan(sr, script, authCtx, new HiveRecipeMeta.HiveRecipeParams());
                } catch (Exception e) {
                    logger.error("Failed to validate recipe on Hive", e);
                    results.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Validation failed for recipe " + loc.getId() + ":\n" + e.getMessage());
                }
        }
        return results;
    }

    /**
     * Mirrors convertToImpala_NT but has no availability check. Checking reuses
     * testConvertToHive_NT and throws its first fatal message before the write transaction opens.
     */
    public void convertToHive_NT(List<TaggableObjectRef> refs, AuthCtx authCtx, boolean checkRecipesRunOnHive) throws IOException, UnauthorizedException, DKUSecurityException, CodedException {
        if (checkRecipesRunOnHive) {
            InfoMessages messages = testConvertToHive_NT(refs, authCtx, true);
            if (messages.anyFatal()) {
                throw new IllegalArgumentException(messages.firstFatal().toString());
            }
        }
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            for (TaggableObjectRef ref : refs) {
                AnyLoc loc = ref.getLoc().resolved();
                SerializedRecipe sr = recipesDAO.getMandatory(loc);
                if (!ImpalaRecipeMeta.META.getType().equals(sr.type)) {
                    throw ErrorContext.iaef("Only Impala recipes can be converted to Hive. %s is of type %s", loc.getId(), sr.type);
                }
                recipesSaveService.changeType(loc.getProjectKey(), sr.name, HiveRecipeMeta.META.getType());
            }
            // Reached only after every recipe has been checked as Impala and retyped.
            t.commit("Converted recipes to Hive");
        }
    }

    /**
     * Shared logger for engine changes and conversions.
     */
    static DKULogger logger = DKULogger.getLogger("dku.recipes.engines");
}
