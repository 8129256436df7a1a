/*
 * Spring controller that serves the HTTP endpoints behind visual recipes: converting a recipe to
 * another type, suggesting join conditions, testing a swapped input, suggesting auto feature
 * generation columns and relationships, and validating GREL expressions and filter ASTs. Most
 * handlers follow one pattern: open a transaction, resolve the user and check project permissions,
 * then do the heavy work (status computation, suggestions, translation) and write the result with
 * writeJSON. The two conversion endpoints use write transactions and commit; the other handlers
 * only read. Shared state is limited to the injected services and a static logger.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.autofeaturegeneration.AutoFeatureGenerationRecipeHelper;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipeService;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipeService;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeService;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator.TranslationResult;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.common.VisualSQLRecipeStatusComputer;
import com.daltetra.dip.recipes.shaker.ShakerRecipeStatusComputer;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipeStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.StepInitException;
import com.daltetra.dip.sql.DummySQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class VisualRecipesController extends DIPInternalControllerBase {

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private JoinRecipeService joinRecipeService;

    @Autowired
    private FuzzyJoinRecipeService fuzzyjoinRecipeService;

    @Autowired
    private GeoJoinRecipeService geojoinRecipeService;

    @Autowired
    private VisualSQLRecipesService visualRecipesService;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private UIAuthService authService;

    @AuditInline
    @RequestMapping("/api/flow/recipes/visual/convert")
    public void convertRecipe(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String recipeData, @RequestParam String payload, @RequestParam String target)
            throws Exception {
        // The recipe arrives as JSON from the client, not from storage, so its projectKey drives
        // the WRITE_CONF check below.
        SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);

        AuthCtx authCtx = null;
        // The first write transaction only authenticates and checks permissions, then closes.
        // authCtx is declared outside it so the status can be computed afterwards without holding
        // the transaction open.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, sr.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Only the VisualSQL and Shaker status computers support conversion. A null computer or
        // any other type falls through to the Error below.
        RecipeStatusComputer computer = RecipeRegistry.getMeta(sr).buildStatusComputer(sr, payload);
        if (computer != null && (computer instanceof VisualSQLRecipeStatusComputer
                || computer instanceof ShakerRecipeStatusComputer)) {
            VisualSQLRecipeStatus status;
            // The outer condition already restricts the computer to one of two types, so the final
            // else branch cannot be reached.
            if (computer instanceof VisualSQLRecipeStatusComputer) {
                VisualSQLRecipeStatusComputer visualSQLStatusComputer = (VisualSQLRecipeStatusComputer) computer;
                status = visualSQLStatusComputer.getStatusForConversion_NT(authCtx);
            } else if (computer instanceof ShakerRecipeStatusComputer) {
                ShakerRecipeStatusComputer shakerStatusComputer = (ShakerRecipeStatusComputer) computer;
                status = shakerStatusComputer.getStatusForConversion_NT(authCtx);
            } else {
                throw new Error("Unreachable");
            }
            // A second write transaction performs the actual conversion using the SQL and engine
            // params taken from the computed status, then commits.
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                visualRecipesService.convert(authCtx, sr, status, status.sql, target, status.engineParams);
                t.commit("Convert " + sr.type + " recipe to " + target + " recipe: " + sr.getFullId());
                // The audit event is emitted after the commit, inside the same block, so a failed
                // conversion or commit produces no recipe-save event.
                auditTrailService.generic("recipe-save")
                    .with("saveType", "convert-from-visual")
                    .with("oldRecipeType", sr.type)
                    .with("projectKey", sr.projectKey)
                    .with("recipeName", sr.name)
                    .with("newRecipeType", target)
                    .emit();
            }
        } else {
            throw new Error("Recipes of type " + sr.type + " cannot be converted");
        }
    }

    /**
     * The audit fields are filled from the request parameters of the same names through the ${...}
     * placeholders.
     */
    @AuditedCall({
        "msgType", "convert-sampling-to-split",
        "projectKey", "${projectKey}",
        "recipeName", "${recipeName}",
        "secondOutputDataset", "${secondOutputDataset}"

    })
    @RequestMapping("/api/flow/recipes/visual/convert-sampling-to-split")
    public void convertSamplingRecipeToSplitRecipe(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String recipeName,
                                @RequestParam String secondOutputDataset)
            throws Exception {

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // The recipe, its payload and the second output dataset are all loaded inside the
            // write transaction before any change is made.
            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
            String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
            // The returned dataset is discarded; the call is made only for its lookup of the named
            // dataset.
            datasetsDAO.getMandatoryUnsafe(projectKey, secondOutputDataset);

            // Only recipes whose type is exactly "sampling" pass. A null recipe or any other type
            // aborts with IllegalArgumentException, so nothing is committed.
            if(recipe == null || !"sampling".equals(recipe.type)) {
                throw new IllegalArgumentException("Only Filter recipes can be converted to Split recipes automatically.");
            }

            // The conversion uses the transaction's user rather than a separately resolved
            // AuthCtx.
            visualRecipesService.convertSamplingRecipeToSplitRecipe(t.getUser(), recipe, payload, secondOutputDataset);
            t.commit("Convert Filter to Split recipe recipe: " + recipe.getFullId());
        }

    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/join/get-suggestions")
    public void getJoinSuggestions(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String projectKey, @RequestParam String recipeData, @RequestParam String payloadData)
            throws Exception {
        // Suggestions need only READ_CONF on the given project. The recipe and payload come from
        // the request, so unsaved edits are taken into account.
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
            writeJSON(resp, joinRecipeService.suggestJoinConditions(sr, payloadData));
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/visual/test-input-replacement")
    public void testVisualRecipeInputReplacement(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String recipeData, @RequestParam String payloadData,
            @RequestParam String inputIndex, @RequestParam String newInputName) throws Exception {
        // The replacement dataset is loaded inside a read transaction. The recipe-specific test
        // then runs after the transaction is closed.
        SerializedDataset newInput = null;
        try (Transaction t = transactionService.beginRead()) {
            // WRITE_CONF is required here even though the transaction only reads.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // newInputName may point to a dataset in another project. A foreign dataset is
            // accepted only when it is available in projectKey; otherwise a SecurityException
            // stops the request before the dataset is read.
            DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, newInputName);
            if (!loc.getProjectKey().equals(projectKey)
                    && !projectsService.isObjectAvailableInProject(
                            new SmartObjectRef(loc.getProjectKey(), TaggableType.DATASET, loc.getId()), projectKey)) {
                throw new SecurityException(
                        String.format("Dataset %s is not shared with project %s", loc, projectKey));
            }
            newInput = datasetsDAO.getMandatoryUnsafe(loc);
        }
        SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
        // inputIndex must be a decimal integer, otherwise parseInt throws NumberFormatException.
        // It selects which input of the recipe is replaced.
        int index = Integer.parseInt(inputIndex);
        // Dispatch is on the recipe type string. For example, "fuzzyjoin" goes to the fuzzy join
        // service, and a type such as "sampling" reaches the default and fails.
        switch (sr.type) {
        case "join":
            writeJSON(resp, joinRecipeService.testVirtualInputReplacement(sr, payloadData, index, newInput));
            break;
        case "fuzzyjoin":
            writeJSON(resp, fuzzyjoinRecipeService.testVirtualInputReplacement(sr, payloadData, index, newInput));
            break;
        case "geojoin":
            writeJSON(resp, geojoinRecipeService.testVirtualInputReplacement(sr, payloadData, index, newInput));
            break;
        case "generate_features":
            writeJSON(resp, AutoFeatureGenerationRecipeHelper.testVirtualInputReplacement(sr, payloadData, index, newInput));
            break;
        default:
            throw ErrorContext.iaef("Cannot test input change for recipes type %s", sr.type);
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/fuzzyjoin/get-suggestions")
    public void getFuzzyJoinSuggestions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey, @RequestParam String recipeData, @RequestParam String payloadData)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
            writeJSON(resp, fuzzyjoinRecipeService.suggestJoinConditions(sr, payloadData));
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/geojoin/get-suggestions")
    public void getGeoJoinSuggestions(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String projectKey, @RequestParam String recipeData, @RequestParam String payloadData)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
            writeJSON(resp, geojoinRecipeService.suggestJoinConditions(sr, payloadData));
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/autofeaturegeneration/get-default-columns")
    public void getAutoFeatureDefaultColumns(HttpServletRequest req, HttpServletResponse resp,
                                                         @RequestParam String projectKey,
                                                         @RequestParam String newInputName,
                                                         @RequestParam String recipeData,
                                                         @RequestParam String payloadData)
            throws Exception {

        // These locals are declared outside the transaction so the suggestion can be computed
        // after it closes.
        AuthCtx authCtx;
        SerializedRecipe sr;
        Dataset dataset;

        DatasetLoc loc;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            sr = JSON.parse(recipeData, SerializedRecipe.class);
            // Permission is checked twice: READ_CONF on the recipe's project and READ_CONF on the
            // project that owns the resolved dataset, which can differ when the name refers to a
            // shared dataset.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            loc = DatasetLocUtils.resolveSmart(projectKey, newInputName);
            projectsService.checkPerm(req, loc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatoryUnsafe(loc.getProjectKey(), loc.getName());
        }

        // A new helper is created per request, so no helper state is kept between calls.
        AutoFeatureGenerationRecipeHelper helper = new AutoFeatureGenerationRecipeHelper();
        writeJSON(resp, helper.suggestDefaultColumnsForComputation_NT(dataset, sr, payloadData, authCtx, projectKey));
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/autofeaturegeneration/get-suggestions")
    public void getAutoFeatureRelationshipSuggestions(HttpServletRequest req, HttpServletResponse resp,
                                                      @RequestParam String projectKey,
                                                      @RequestParam String recipeData,
                                                      @RequestParam String payloadData)
            throws Exception {

        // Unlike the default-columns endpoint, the relationship suggestion runs inside the read
        // transaction.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
            AutoFeatureGenerationRecipeHelper helper = new AutoFeatureGenerationRecipeHelper();
            writeJSON(resp, helper.suggestRelationshipConditions_T(sr, payloadData));
        }
    }

    /**
     * JSON body returned by validateGREL. When ok is false, message carries the error and sql
     * stays unset; fullyTranslated comes from the translator's result.
     */
    static class ValidateGRELResponse {
        boolean ok;
        String message;
        String sql;
        boolean fullyTranslated;
    }

    /**
     * JSON body returned by validateAST. It matches ValidateGRELResponse, plus the GREL text
     * rebuilt from the filter tree.
     */
    static class ValidateASTResponse {
        boolean ok;
        String message;
        String sql;
        String grel;
        boolean fullyTranslated;
    }

    @AuditInline
    @RequestMapping("/api/recipes/validate-expression")
    public void validateGREL(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String schemaData,
                             @RequestParam String expression,
                             @RequestParam(required = false) String recipeData,
                             @RequestParam(required = false) String projectKey)
            throws DKUSecurityException, IOException {
        // At least one of recipeData or projectKey must be non-blank, or Guava throws
        // IllegalArgumentException. When recipeData is present, its own projectKey is used and the
        // projectKey parameter is ignored.
        Preconditions.checkArgument(StringUtils.isNotBlank(recipeData) || StringUtils.isNotBlank(projectKey), "recipeData or projectKey is mandatory");
        if (StringUtils.isNotBlank(recipeData)) {
            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
            VariablesExpansionLoopConfig veLoopConfig = null;
            // Only recipe params that implement ParamsWithVariablesExpansionLoopConfig supply a
            // loop config. For all others the config stays null.
            if (sr.params instanceof ParamsWithVariablesExpansionLoopConfig) {
                ParamsWithVariablesExpansionLoopConfig veParams = (ParamsWithVariablesExpansionLoopConfig) sr.params;
                veLoopConfig = veParams.getVariablesExpansionLoopConfig();
            }
            validateGRELInternal(req, resp, schemaData, expression, sr.projectKey, veLoopConfig);
            // The audit runs even when validation reported ok=false, because validateGRELInternal
            // catches validation errors. It does not run when authentication or the permission
            // check throws. The dataset ref is recorded only for an enabled loop config.
            auditTrailService.generic("recipe-validate-expression")
                    .with("projectKey", sr.projectKey)
                    .with("veLoopConfigDatasetRef", (veLoopConfig != null && veLoopConfig.isEnabled()) ? veLoopConfig.datasetRef : null)
                    .emit();
        } else {
            // The projectKey-only path emits no audit event.
            validateGRELInternal(req, resp, schemaData, expression, projectKey, null);
        }
    }

    private void validateGRELInternal(HttpServletRequest req, HttpServletResponse resp,
                                      String schemaData,
                                      String expression,
                                      String projectKey,
                                      VariablesExpansionLoopConfig veLoopConfig)
            throws DKUSecurityException, IOException {
        RecipeVariablesHelper helper = new RecipeVariablesHelper();

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // With a blank project key, only a logged-in user is required. No project permission
            // is checked, and the user-only variables context is used.
            if (StringUtils.isNotBlank(projectKey)) {
                projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        VariablesContext vc;
        if (StringUtils.isNotBlank(projectKey)) {
            vc = helper.getVariablesContext(authCtx, projectKey, veLoopConfig);
        } else {
            vc = helper.getVariablesContext(authCtx);
        }

        ValidateGRELResponse vgr = new ValidateGRELResponse();
        try {
            // A blank expression throws here and is caught below, so the client receives ok=false
            // with this message.
            if (StringUtils.isBlank(expression))
                throw new Exception("Filter expression is invalid");

            // Variables are expanded before parsing, so the expression and the generated SQL both
            // see substituted values.
            expression = vc.expand(expression);

            Schema schema = JSON.parse(schemaData, Schema.class);

            // The parsed schema gives the expression its column definitions. Malformed schemaData
            // fails here and is reported through the same catch.
            Expression expr = new Expression(expression, schema);
            expr.setVariablesContext(vc);

            // The SQL is generated with a DummySQLDialect rather than the dialect of any real
            // connection.
            SQLDialect dialect = new DummySQLDialect();
            GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect), schema);

            TranslationResult<String> tr = translator.translateToString(expr, false);
            vgr.sql = tr.result;
            vgr.fullyTranslated = tr.isFullyTranslated;
            vgr.ok = true;

        } catch (Exception e) {
            logger.info("Validate GREL failed.", e);
            vgr.ok = false;
            vgr.fullyTranslated = false;
            // A StepInitException reports its cause's message instead of its own.
            if (e instanceof StepInitException) {
                vgr.message = e.getCause().getMessage();
            } else {
                vgr.message = e.getMessage();
            }
        }
        // The response is written in both the success and failure cases; ok tells the client which
        // one occurred.
        writeJSON(resp, vgr);
    }

    @AuditNotNeeded
    @RequestMapping("/api/recipes/validate-ast")
    public void validateAST(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String astData, @RequestParam String projectKey) throws IOException, DKUSecurityException {
        // The variables context is taken from the project when projectKey is non-blank, after a
        // READ_CONF check, and from global variables otherwise.
        VariablesContext vc;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (StringUtils.isNotBlank(projectKey)) {
                projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
                vc = variablesService.getForProject(projectKey);
            } else {
                vc = variablesService.getForGlobal();
            }
        }

        ValidateASTResponse vgr = new ValidateASTResponse();
        try {
            FilterDesc filterDesc = JSON.parse(astData, FilterDesc.class);
            // Variables are expanded in the parsed filter tree itself, so both translations below
            // work from the same expanded tree.
            FilterDescUtils.expand(filterDesc, vc);
            vgr.grel = FilterDescUtils.translateAstToGrel(filterDesc);
            // The AST is translated to a query object and then rendered to text, both with
            // DummySQLDialect instances.
            vgr.sql = FilterDescUtils.translateAstToSql(filterDesc, null, true, new DummySQLDialect())
                .toSQL(new DummySQLDialect());
            // Unlike the GREL path, fullyTranslated is set to true whenever both translations
            // succeed.
            vgr.fullyTranslated = true;
            vgr.ok = true;
        } catch (Exception e) {
            // Only the exception message is logged here, not the stack trace as in
            // validateGRELInternal.
            logger.info("Validate AST failed: " + e.getMessage());
            vgr.ok = false;
            vgr.fullyTranslated = false;
            if (e instanceof StepInitException) {
                vgr.message = e.getCause().getMessage();
            } else {
                vgr.message = e.getMessage();
            }
        }

        writeJSON(resp, vgr);
    }

    /**
     * One static logger shared by all instances of the controller. It is read only inside the
     * handler methods.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.flow.crud");

}
