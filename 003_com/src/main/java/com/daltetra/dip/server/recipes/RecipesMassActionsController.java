/*
 * Exposes HTTP endpoints under /api/flow/recipes/mass-actions that inspect or change settings on
 * many recipes in one request, each taking a JSON array of recipe references. Most actions come in
 * pairs: a start-* or test-* endpoint previews the change inside a read transaction and returns
 * messages, and the matching set-* or change-* endpoint applies it inside a write transaction and
 * commits it. Every endpoint resolves the calling user and then runs
 * checkWriteConfOnAllSourceProject before handing the references to RecipesMassActionsService or
 * RecipesEnginesService. The four convert endpoints use the transaction only for the authorization
 * step and run the conversion after it has closed.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.RecipesEnginesService;
import com.daltetra.dip.server.services.RecipesEnginesService.EnginesChangeStartResponse;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Responses are serialized with writeJSON, which this class calls but does not define, so it comes
 * from DIPInternalControllerBase.
 */
@Controller
@RequestMapping("/api/flow/recipes/mass-actions")
public class RecipesMassActionsController extends DIPInternalControllerBase {
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private RecipesEnginesService recipesEnginesService;
    /**
     * Handles the per-setting edits here (Impala write mode, Hive engine, Spark config, Spark
     * engine, pipelineability, code env), while recipesEnginesService handles engine changes and
     * the Impala or Hive conversions.
     */
    @Autowired
    private RecipesMassActionsService recipesMassActionsService;

    /**
     * Preview step for the Impala write mode change; it runs in a read transaction and changes
     * nothing, which is why it is marked as not needing an audit entry.
     */
    @AuditNotNeeded
    @RequestMapping("/start-set-impala-write-mode")
    public void startSetImpalaWriteMode(HttpServletRequest req, HttpServletResponse resp,
                                                                   @RequestParam String recipes) throws Exception {
        // The recipes parameter must be a JSON array of references; it is parsed before any
        // transaction opens, so malformed input fails before the user or permissions are looked
        // up.
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (Transaction t = transactionService.beginRead()) {
            // The order inside the block is fixed: resolve the user, check WRITE_CONF on every
            // referenced project, then call the service, so the service only ever runs for an
            // authorized user.
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesMassActionsService.startSetImpalaWriteMode(refs, authCtx);
        }
        // Written after the try block, so the transaction is already closed when the response body
        // is produced.
        writeJSON(resp, ret);
    }

    /**
     * Applies the Impala write mode chosen in the preview; the audit entry records the raw recipes
     * and runInStreamMode request values.
     */
    @RequestMapping("/set-impala-write-mode")
    @AuditedCall({"msgType", "recipe-change-impala-write-mode",
                    "recipes", "${recipes}",
                    "runInStreamMode", "${runInStreamMode}"})
    public void setImpalaWriteMode(HttpServletRequest req, HttpServletResponse resp,
                                                                   @RequestParam String recipes,
                                                                   @RequestParam boolean runInStreamMode) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesMassActionsService.setImpalaWriteMode(refs, runInStreamMode, authCtx);
            // Commit happens only if the service call returned normally; with 4 references the
            // message is "Change impala write mode for 4 recipes."
            t.commit("Change impala write mode for " + refs.size() + " recipes.");
        }
        writeJSON(resp, ret);
    }

    /**
     * Preview step for the Hive engine change, following the same read-only pattern as the Impala
     * preview.
     */
    @AuditNotNeeded
    @RequestMapping("/start-set-hive-engine")
    public void startSetHiveEngine(HttpServletRequest req, HttpServletResponse resp,
                                                                   @RequestParam String recipes) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesMassActionsService.startSetHiveEngine(refs, authCtx);
        }
        writeJSON(resp, ret);
    }

    @RequestMapping("/set-hive-engine")
    @AuditedCall({"msgType", "recipe-change-hive-engine",
                    "recipes", "${recipes}",
                    "executionEngine", "${executionEngine}"})
    public void setHiveEngine(HttpServletRequest req, HttpServletResponse resp,
                                                                   @RequestParam String recipes,
                                                                   @RequestParam String executionEngine) throws Exception {
        // Enum valueOf matches the exact constant name and throws IllegalArgumentException
        // otherwise, so an unknown or wrongly cased engine fails before the references are parsed
        // or a transaction opens.
        HiveRecipeMeta.HiveExecutionEngine hiveExecutionEngine = HiveRecipeMeta.HiveExecutionEngine.valueOf(executionEngine);
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesMassActionsService.setHiveEngine(refs, hiveExecutionEngine, authCtx);
            t.commit("Change hive engine for " + refs.size() + " recipes.");
        }
        writeJSON(resp, ret);
    }

    /**
     * Preview step for a Spark configuration override across the selected recipes.
     */
    @AuditNotNeeded
    @RequestMapping("/start-set-spark-config")
    public void startSetSparkConfig(HttpServletRequest req, HttpServletResponse resp,
                                                                   @RequestParam String recipes) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesMassActionsService.startSetSparkConfig(refs, authCtx);
        }
        writeJSON(resp, ret);
    }

    /**
     * Applies one Spark override configuration to every referenced recipe; the audit entry stores
     * the raw JSON of both parameters.
     */
    @AuditedCall({"msgType", "set-spark-config",
            "recipes", "${recipes}",
            "sparkConfig", "${sparkConfig}"})
    @RequestMapping("/set-spark-config")
    public void setSparkConfig(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String recipes,
                           String sparkConfig) throws Exception {
      List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>() {
      });
      // Parsed into a single SparkOverrideConfig before the transaction, so the same config object
      // is passed for all recipes.
      SparkOverrideConfig config = JSON.parse(sparkConfig, SparkOverrideConfig.class);
      InfoMessage.InfoMessages ret;
      try (RWTransaction t = transactionService.beginWriteForUI(req)) {
        AuthCtx authCtx = authService.getMandatoryUser(req);
        checkWriteConfOnAllSourceProject(refs, authCtx);
        ret = recipesMassActionsService.setSparkConfig(refs, config, authCtx);
        t.commit("Changed spark config for " + refs.size() + " recipes.");
      }
      writeJSON(resp, ret);
    }

    /**
     * Preview for pipelineability; unlike the other previews it also needs the pipeline type to
     * know which kind of pipeline is being considered.
     */
    @AuditNotNeeded
    @RequestMapping("/start-set-pipelineability")
    public void startSetPipelineability(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String recipes,
                                        @RequestParam String pipelineType) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            // Converted only after the permission check, so a caller without WRITE_CONF gets the
            // security failure before an invalid pipeline type is reported.
            RecipePipelineHelper.PipelineType type = RecipePipelineHelper.PipelineType.valueOf(pipelineType);
            ret = recipesMassActionsService.startSetPipelineability(refs, type, authCtx);
        }
        writeJSON(resp, ret);
    }

    /**
     * Writes no response body; success is signalled only by the request completing, and the audit
     * entry records allowStart and allowMerge as sent.
     */
    @AuditedCall({"msgType", "set-pipelineability",
                         "recipes", "${recipes}",
                         "allowStart", "${allowStart}",
                         "allowMerge", "${allowMerge}"})
    @RequestMapping("/set-pipelineability")
    public void setPipelineability(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String recipes,
                               @RequestParam String pipelineType,
                               @RequestParam String allowStart,
                               @RequestParam String allowMerge) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            RecipePipelineHelper.PipelineType type = RecipePipelineHelper.PipelineType.valueOf(pipelineType);
            // Only the exact lowercase string "true" enables a flag; "TRUE", "1" or any other
            // value is treated as false.
            recipesMassActionsService.setPipelineability(refs, type, "true".equals(allowStart), "true".equals(allowMerge), authCtx);
            t.commit("Change spark pipelineability for " + refs.size() + " recipes.");
        }
    }

    /**
     * First step of a generic engine change; it returns an EnginesChangeStartResponse from
     * RecipesEnginesService rather than the InfoMessages the other previews return.
     */
    @AuditNotNeeded
    @RequestMapping("/start-change-engines")
    public void startChangeEngines(HttpServletRequest req, HttpServletResponse resp,
                                                                   @RequestParam String recipes) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        EnginesChangeStartResponse ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesEnginesService.startChangeEngines(refs, authCtx);
        }
        writeJSON(resp, ret);
    }

    /**
     * Dry run of an engine change for the given engine name, done in a read transaction and
     * returning messages without applying anything.
     */
    @AuditNotNeeded
    @RequestMapping("/test-change-engines")
    public void testChangeEngines(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String recipes,
                                  String engine) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesEnginesService.testChangeEngines(refs, engine, authCtx);
        }
        writeJSON(resp, ret);
    }

    /**
     * Applies the engine change; the audit entry records only the recipe list, not the chosen
     * engine.
     */
    @AuditedCall({"msgType", "set-recipes-engines",
            "recipes", "${recipes}"})
    @RequestMapping("/change-engines")
    public void changeEngines(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String recipes,
                              String engine) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            recipesEnginesService.changeEngines(refs, engine, authCtx);
            // The commit message depends on the count: one reference gives "Change recipe engine:
            // " plus its resolved full name, three give "Change 3 recipes engines", and an empty
            // list gives "Change 0 recipes engines" without touching get(0).
            if (refs.size() == 1) {
                t.commit("Change recipe engine: " + refs.get(0).getLoc().resolved().getFullName());
            } else {
                t.commit("Change " + refs.size() + " recipes engines");
            }
        }
    }

    /**
     * Switches the code environment of every referenced recipe to the one described by the
     * envSelection JSON and returns whatever the service reports.
     */
    @AuditedCall({"msgType", "set-recipes-code-env",
            "recipes", "${recipes}"})
    @RequestMapping("/change-code-env")
    public void changeCodeEnv(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String recipes,
                              @RequestParam("envSelection") String envSelectionStr) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        CodeEnvSelection envSelection = JSON.parse(envSelectionStr, CodeEnvSelection.class);
        // Typed as Object because the result is only serialized back to the client here, never
        // inspected.
        Object ret;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesMassActionsService.changeCodeEnv(authCtx, refs, envSelection);
            // Same one-versus-many commit message rule as changeEngines.
            if (refs.size() == 1) {
                t.commit("Change recipe code env: " + refs.get(0).getLoc().resolved().getFullName());
            } else {
                t.commit("Change " + refs.size() + " recipes code envs");
            }
        }
        writeJSON(resp, ret);
    }

    /**
     * Although this is only a test of the Impala conversion, it is audited, and the flag asks the
     * service whether to also check recipes that already run on Impala.
     */
    @AuditedCall({"msgType", "recipe-test-convert-to-impala",
            "recipes", "${recipes}"})
    @RequestMapping("/test-convert-to-impala")
    public void testConvertToImpala(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String recipes,
                                    @RequestParam boolean checkRecipesRunOnImpala) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        AuthCtx authCtx;
        // The write transaction only scopes user resolution and the permission check; nothing is
        // committed inside it.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
        }
        // Runs after the transaction has closed, with the authorization context captured inside
        // it, so the conversion manages its own transactional work.
        recipesEnginesService.testConvertToImpala_NT(refs, authCtx, checkRecipesRunOnImpala);
    }

    /**
     * Performs the Impala conversion using the same authorize-then-run-outside-the-transaction
     * pattern as the test endpoint.
     */
    @AuditedCall({"msgType", "recipe-convert-to-impala",
            "recipes", "${recipes}"})
    @RequestMapping("/convert-to-impala")
    public void convertToImpala(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String recipes,
                                @RequestParam boolean checkRecipesRunOnImpala) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        AuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
        }
        // Called once the transaction is closed; no response body is written by this endpoint.
        recipesEnginesService.convertToImpala_NT(refs, authCtx, checkRecipesRunOnImpala);
    }

    /**
     * Dry run of converting the selected recipes to Hive; the flag is passed through to the
     * service unchanged.
     */
    @AuditedCall({"msgType", "recipe-test-convert-to-hive",
            "recipes", "${recipes}"})
    @RequestMapping("/test-convert-to-hive")
    public void testConvertToHive(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String recipes,
                                  @RequestParam boolean checkRecipesRunOnHive) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        AuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
        }
        // Runs outside the transaction, after the permission check has passed.
        recipesEnginesService.testConvertToHive_NT(refs, authCtx, checkRecipesRunOnHive);
    }

    /**
     * Performs the Hive conversion; like the Impala conversion, it authorizes inside a transaction
     * and then calls the service after closing it.
     */
    @AuditedCall({"msgType", "recipe-convert-to-hive",
            "recipes", "${recipes}"})
    @RequestMapping("/convert-to-hive")
    public void convertToHive(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String recipes,
                              @RequestParam boolean checkRecipesRunOnHive) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        AuthCtx authCtx;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
        }
        recipesEnginesService.convertToHive_NT(refs, authCtx, checkRecipesRunOnHive);
    }

    /**
     * Preview step for switching the Spark execution engine of the selected recipes.
     */
    @AuditNotNeeded
    @RequestMapping("/start-set-spark-engine")
    public void startSetSparkEngine(HttpServletRequest req, HttpServletResponse resp,
                                                                   @RequestParam String recipes) throws Exception {
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesMassActionsService.startSetSparkEngine(refs, authCtx);
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "recipe-change-spark-engine",
            "recipes", "${recipes}",
            "executionEngine", "${executionEngine}"})
    @RequestMapping("/set-spark-engine")
    public void setSparkEngine(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String recipes,
            @RequestParam String executionEngine) throws Exception {
        // Converted by exact enum name before anything else, so a bad value fails before parsing,
        // authentication or any transaction.
        AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine = AbstractSparkRecipeParams.SparkExecutionEngine.valueOf(executionEngine);
        List<TaggableObjectRef> refs = JSON.parse(recipes, new TypeToken<ArrayList<TaggableObjectRef>>(){});
        InfoMessage.InfoMessages ret;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkWriteConfOnAllSourceProject(refs, authCtx);
            ret = recipesMassActionsService.setSparkEngine(refs, sparkExecutionEngine, authCtx);
            // With 2 references the commit message reads "Change spark engine for 2 recipes."
            t.commit("Change spark engine for " + refs.size() + " recipes.");
        }
        writeJSON(resp, ret);
    }

    /**
     * Requires WRITE_CONF on the project of each reference; a recipe list spanning several
     * projects therefore needs write configuration rights on all of them, and an empty list passes
     * with no checks.
     */
    private void checkWriteConfOnAllSourceProject(List<TaggableObjectRef> refs, AuthCtx authCtx) throws DKUSecurityException {
        Set<String> authorizedProjectKeys = new HashSet<>();
        for(TaggableObjectRef ref : refs) {
            // Each reference's location is resolved to find its owning project key, so references
            // that cannot be resolved fail here before any permission check for them.
            String projectKey = ref.getLoc().resolved().getProjectKey();
            if(authorizedProjectKeys.contains(projectKey)) {
                continue;
            }
            // If checkPerm throws, the loop stops at the first project that fails and the calling
            // endpoint never reaches its service call or commit.
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
    }


    static DKULogger logger = DKULogger.getLogger("dip.controllers.recipes");

}
