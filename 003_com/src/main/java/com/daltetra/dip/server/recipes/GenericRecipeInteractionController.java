/*
 * Spring controller serving the HTTP endpoints that create, copy, list variables for and compute
 * the status of recipes of any type, handing type-specific work to the RecipeMeta that
 * RecipeRegistry finds for the recipe. Each endpoint opens a read transaction only long enough to
 * resolve the calling user and check project permissions, then does its heavier work after that
 * transaction is closed. create and copy pass the work to a RecipeCreator built for the user, and
 * emit a "recipe-create" audit event on success or a failure event before rethrowing. getStatus
 * builds a RecipeStatusComputer, turns any failure while computing into a fatal message, and adds
 * a no-fallback Spark engine choice before writing the status as JSON.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class GenericRecipeInteractionController extends DIPInternalControllerBase {
    /**
     * Injected collaborators; every endpoint resolves its user through authService and checks
     * rights through projectsService before doing any work.
     */
    @Autowired private ProjectsService projectsService;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private AchievementsService achievementsService;
    @Autowired private AuditTrailService auditTrailService;

    /**
     * Returns the creation result as the response body; the caller needs both WRITE_CONF and
     * READ_CONF on the project named inside the submitted recipe.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/generic/create")
    public @ResponseBody RecipeCreator.CreationResult create(
            HttpServletRequest req,
            @RequestParam("recipeData") SerializedRecipe recipe,
            @RequestParam("creationSettingsData") JsonObject data) throws Exception {
        try {
            // Declared outside the try-with-resources so the user context is still available after
            // the permission transaction closes.
            AuthCtx authCtx = null;
            // The transaction covers only authentication and permission checks, so create_NT runs
            // without a read transaction held by this method.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, recipe.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                projectsService.checkPerm(authCtx, recipe.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            
            // The recipe type picks the metadata, and the creator is built with the caller's auth
            // context.
            RecipeMeta meta = RecipeRegistry.getMeta(recipe.type);

            RecipeCreator creator = meta.buildCreator(authCtx);
            assert creator != null;
            
            RecipeCreator.CreationResult creationResult = creator.create_NT(recipe, data);
            
            // Reached only when creation returned without throwing, so a failed creation awards
            // nothing.
            achievementsService.win(authCtx, AchievementsService.AchievementId.LETS_GET_COOKING);

            auditTrailService.generic("recipe-create")
                    .with("projectKey", recipe.projectKey)
                    .with("recipeName", creationResult.id)
                    .with("recipeType", recipe.type)
                    .emit();

            return creationResult;
        } catch (Exception e) {
            auditTrailService.failure("recipe-create", e).emit();
            throw e;
        }
    }    
        
    /**
     * Unlike create, the result is written straight to the response; the caller needs WRITE_CONF
     * on the target project and READ_CONF on the source project, which may be the same project.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/generic/copy")
    public void copy(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String sourceProjectKey,
            @RequestParam String sourceRecipeName,
            @RequestParam String copySettingsData) throws Exception {

        try {
            AuthCtx authCtx = null;
            SerializedRecipe sourceRecipe = null;
            String sourcePayload = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                projectsService.checkPerm(authCtx, sourceProjectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

                // The recipe itself must exist, while its payload may be null and is passed on as
                // is inside the SerializedRecipeAndPayload.
                sourceRecipe = recipesDAO.getMandatory(sourceProjectKey, sourceRecipeName);
                sourcePayload = recipesDAO.getPayloadOrNull(sourceProjectKey, sourceRecipeName);
            }

            logger.info("Copying recipe " + sourceProjectKey + "." + sourceRecipeName + " to project " + projectKey);

            // The source recipe's stored type, not anything in the copy settings, decides which
            // creator performs the copy.
            RecipeMeta meta = RecipeRegistry.getMeta(sourceRecipe.type);

            RecipeCreator creator = meta.buildCreator(authCtx);
            assert creator != null;

            // Copy settings are parsed only after the permission checks, so malformed JSON fails
            // after authorization and is reported through the failure audit.
            JsonObject copySettings = JSON.parse(copySettingsData, JsonObject.class);
            RecipeCreator.CreationResult creationResult = creator.copy_NT(projectKey, new SerializedRecipe.SerializedRecipeAndPayload(sourceRecipe, sourcePayload), copySettings);
                                    
            // The client receives the result before the audit event below is emitted.
            writeJSON(resp, creationResult);

            // Reuses the "recipe-create" event name and adds origRecipeName so a copy can be told
            // apart from a plain creation.
            auditTrailService.generic("recipe-create")
                    .with("projectKey", projectKey)
                    .with("origRecipeName", sourceRecipe.name)
                    .with("recipeName", creationResult.id)
                    .with("recipeType", sourceRecipe.type)
                    .emit();

        } catch (Exception e) {
            auditTrailService.failure("recipe-create", e).emit();
            throw e;
        }
    }

    /**
     * Needs recipeData for an existing recipe or projectKey for the creation wizard; when both are
     * given, recipeData wins and projectKey is ignored.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/generic/get-variables")
    public void getVariables(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required = false) String recipeData,
            @RequestParam(required = false) String projectKey // we need projectKey at least for the creation wizard
            ) throws DKUSecurityException, IOException {
        // Blank means null, empty or whitespace only; with both blank an IllegalArgumentException
        // is thrown before any authentication.
        Preconditions.checkArgument(StringUtils.isNotBlank(recipeData) || StringUtils.isNotBlank(projectKey), "recipeData or projectKey is mandatory");
        
        if (StringUtils.isNotBlank(recipeData)) { // case this is called for an existing recipe
            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);

            VariablesExpansionLoopConfig veLoopConfig = null;
            // Only params types implementing ParamsWithVariablesExpansionLoopConfig carry a loop
            // config; for any other type null is passed and no loop expansion applies.
            if (sr.params instanceof ParamsWithVariablesExpansionLoopConfig) {
                veLoopConfig = ((ParamsWithVariablesExpansionLoopConfig) sr.params).getVariablesExpansionLoopConfig();
            }
            getVariablesInternal(req, resp, sr.projectKey, veLoopConfig);

            // The dataset reference is recorded only when a loop config exists and is enabled; the
            // wizard branch below emits no audit event at all.
            auditTrailService.generic("recipe-get-variables")
                    .with("projectKey", sr.projectKey)
                    .with("veLoopConfigDatasetRef", veLoopConfig != null && veLoopConfig.isEnabled() ? veLoopConfig.datasetRef : null)
                    .emit();
        }
        else { //else this is a creation wizard
            getVariablesInternal(req, resp, projectKey, null);
        }
    }

    /**
     * Checks READ_CONF on the given project, asks RecipeVariablesHelper for a variables context
     * that may include the loop config, and writes all its variables as JSON.
     */
    private void getVariablesInternal(HttpServletRequest req,
                                     HttpServletResponse resp,
                                     String projectKey,
                                     VariablesExpansionLoopConfig veLoopConfig) throws DKUSecurityException, IOException {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        RecipeVariablesHelper helper = new RecipeVariablesHelper();
        VariablesContext vc = helper.getVariablesContext(authCtx, projectKey, veLoopConfig);
        writeJSON(resp, vc.getAllVariables());
    }

    /**
     * Not audited; the recipe and its payload come from request parameters rather than from
     * recipesDAO, so the status is computed for exactly what the client sent.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/generic/get-status")
    public void getStatus(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String recipeData, // a serialized recipe
            @RequestParam String payloadData, // the payload of the recipe
            @RequestParam String sequenceId,
            @RequestParam String requestData // data that comes from the UI part, passed on to the status computer
            ) throws Exception {
        // Parsing comes before authentication because the project to check is read from the
        // submitted recipe.
        SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, sr.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        RecipeStatusComputer computer = RecipeRegistry.getMeta(sr).buildStatusComputer(sr, payloadData);
        // A null computer means this recipe type has no computable status, which is raised as an
        // Error and not caught by the handler below.
        if (computer == null) {
            throw new Error("Recipes of type " + sr.type + " do not have a computable status");
        }

        logger.infoV("Computing status of recipe %s.%s", sr.projectKey, sr.name);

        RecipeStatus status;
        // Catching Throwable turns any failure inside the computer into a BasicRecipeStatus with
        // one fatal top-level message, so a status object is still written.
        try {
            status = computer.getFullStatus_NT(authCtx, requestData);
        } catch (Throwable e) {
            logger.error("Failed to compute recipe status", e);
            status = new RecipeStatus.BasicRecipeStatus();
            status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute recipe status: %s", ExceptionUtils.getMessageWithCauses(e));
        }

        // The client's sequenceId is copied back unchanged into the status, on both the success
        // and the failure path.
        status.sequenceId = sequenceId;

        if (logger.isTraceEnabled()) {
            logger.trace("Send visual recipe status: " + JSON.log(status));
        }
        // Messages are gathered into allMessagesForFrontend before the engine list is changed by
        // the next call.
        status.allMessagesForFrontend = status.gatherAllMessages();

        insertSparkIfSparkWithFallbackSelected(status);

        writeJSON(resp, status);
    }

    // If a selectable Spark engine may fall back to the DSS engine, add a copy of it that runs on Spark without fallback
    private void insertSparkIfSparkWithFallbackSelected(RecipeStatus status) {
        // findAny keeps a single match, so at most one engine is added even if several qualify;
        // mayFallbackToDSSEngine is a nullable Boolean and null counts as no fallback.
        RecipeEngineStatus sparkWithFallback = status.engines.stream()
                .filter(engine -> "SPARK".equals(engine.type) && engine.isSelectable && engine.mayFallbackToDSSEngine != null && engine.mayFallbackToDSSEngine)
                .findAny()
                .orElse(null);
        if (sparkWithFallback != null) {
            // Built from the matched engine, which stays in the list unchanged; the new entry has
            // fallback disabled and a label of its own, e.g. isSparkSlow true gives "Spark
            // (slow)", while null or false gives "Spark".
            RecipeEngineStatus sparkWithoutFallback = new RecipeEngineStatus(sparkWithFallback);
            sparkWithoutFallback.mayFallbackToDSSEngine = false;
            boolean isSparkSlow = sparkWithoutFallback.isSparkSlow != null ? sparkWithoutFallback.isSparkSlow : false;
            sparkWithoutFallback.label = "Spark" + (isSparkSlow ? " (slow)" : "");
            sparkWithoutFallback.description = "Run on Spark (without fallback to DSS)";
            sparkWithoutFallback.recommended = false;
            // Appended at the end so the existing engines keep their order, and marked as not
            // recommended.
            status.engines.add(sparkWithoutFallback);
        }
    }

    /**
     * One static logger shared by all requests to this controller.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.interactioncontroller");
}
