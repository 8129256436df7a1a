/*
 * Serves the HTTP endpoints that the recipe editor calls to check, preview and try out recipes.
 * These endpoints copy or clear output schemas, sample pivot key values, validate recipes, compute
 * SQL and Impala statuses and execution plans, run queries as background futures, test partition
 * dependencies, compare I/O changes, run a recipe from its UI and test custom evaluation metrics.
 * Most handlers follow one pattern: they parse the client's JSON into a SerializedRecipe, open a
 * read transaction only for the user lookup and permission check, and then do the slow work after
 * that transaction is closed. That slow work is either an `_NT` service call or a
 * SimpleFutureThread subclass handed to FutureService. The two schema-writing handlers use a write
 * transaction instead, write the JSON response, commit, and then emit one audit event per touched
 * output.
 */
package com.daltetra.dip.server.recipes;

import static com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils.getMainConnection;
import static com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils.runsInSQLMode;
import static com.daltetra.dip.util.DatasetLocUtils.resolveSmart;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.coremodel.SerializedRecipe.SDep;
import com.daltetra.dip.coremodel.SerializedRecipe.SerializedRecipeAndPayload;
import com.daltetra.dip.dataflow.exec.pivot.PivotElement;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput.MemTableSizeLimitReachedException;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.SamplingParam.SamplingMethod;
import com.daltetra.dip.datasets.SingleThreadPusherToMemTable;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.llm.evaluation.CustomMetricsService;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.queries.ExecutionPlanService.ExecutionPlan;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeStatusComputer;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeStatusComputer.ImpalaRecipeStatus;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeStatusComputer.ImpalaRecipeStatusRequest;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeStatusComputer.SQLQueryRecipeStatus;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeStatusComputer.SQLQueryRecipeStatusRequest;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.BasicRecipeConsistencyChecker;
import com.daltetra.dip.recipes.consistency.MiscStuffChecker;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.nlp.evaluation.llm.LLMEvaluationRecipePayloadParams;
import com.daltetra.dip.recipes.services.RecipeIOChangeService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService.PdepTestEntry;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService.PdepTestResult;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService.RecipeValidationResult;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService.RunRecipeFromUIMode;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService.RunRecipeFromUIResult;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.crecipes.sync.CSyncRecipeMeta;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RecipesTestController extends DIPInternalControllerBase {
    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService datasetSaveService;
    /**
     * Holds the partition-dependency test logic and the run-from-UI logic that testPdep and
     * runFromRecipeUI delegate to.
     */
    @Autowired private GenericRecipesValidationService genericService;
    @Autowired private ExecutionPlanService executionPlanService;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private VariablesService variablesService;
    /**
     * Runs the SimpleFutureThread subclasses below and wraps their outcome in a FutureResponse for
     * the client.
     */
    @Autowired private FutureService futureService;
    @Autowired private RecipeIOChangeService ioChangeService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private StreamingEndpointService streamingEndpointService;
    @Autowired private CustomMetricsService customMetricsService;

    /**
     * Copies the schema of the recipe's single "main" input onto each "main" output, for sync,
     * sampling, split and continuous sync recipes only. The input may be a streaming endpoint or a
     * dataset, and each output may be either one as well.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/basic-resync-schema")
    public void resyncSchema(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String recipeData) throws Exception {
        // All schema saves share this write transaction; if anything throws before the commit at
        // the end, try-with-resources closes it without committing.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Checks write permission on the recipe's own project; outputs that live in another
            // project get their own check inside the loop.
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            // The recipe comes from the client as JSON, not from storage, so unsaved editor
            // changes are taken into account.
            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
            // When an override table is present, the recipe is replaced by the result of applying
            // it with the project's variables, so the type and references checked below are the
            // overridden ones.
            if (sr.overrideTable != null) {
                sr = sr.overrideTable.overrideObject(variablesService.getForProject(projectKey), sr, sr.getClass());
            }
            // Allow-list of four recipe types; any other type is rejected before any dataset or
            // endpoint is looked up.
            if (!(SyncRecipeMeta.META.getType().equals(sr.type) || SamplingRecipeMeta.META.getType().equals(sr.type)
                    || SplitRecipeMeta.META.getType().equals(sr.type)
                    || CSyncRecipeMeta.META.getType().equals(sr.type))) {
                throw ErrorContext.iaef("Recipe %s does not support basic schema resync.", sr.name);
            }

            
            // Only the single input in role "main" is used as the schema source.
            SerializedRecipe.RecipeInput i0 = sr.getSingleInput("main");
            DatasetLoc iloc = resolveSmart(projectKey, i0.ref);
            StreamingEndpoint se = streamingEndpointService.getOrNull(iloc);
            Dataset ds = datasetAccessService.getOrNull(iloc);
            Schema copySchemaFrom;
            // A streaming endpoint takes precedence: if both lookups resolve, the endpoint's
            // schema is the one copied.
            if(se != null) {
              copySchemaFrom = se.schema;
            } else if(ds != null){
              copySchemaFrom=  ds.getSchema();
            } else {
              // Reached when the input resolves to neither kind; nothing has been saved yet and
              // the transaction is never committed.
              throw new IllegalArgumentException("Unable to find input " + iloc.getFullName()+ " : not a streaming endpoint nor a dataset");
            }
            
            // Locations are collected so that audit events can be emitted after the commit
            // succeeds.
            List<AnyLoc> locs = new ArrayList<>();
            List<Object> result = new ArrayList<>();
            // An empty "main" output role leaves the result list empty, but the transaction is
            // still committed.
            for (RecipeOutput ro : sr.getOutputsForRole("main")) {
                AnyLoc loc = resolveSmart(projectKey, ro.ref);
                locs.add(loc);
                StreamingEndpoint streamingEndpoint = streamingEndpointService.getOrNull(loc);
                Dataset copySchemaTo = datasetAccessService.getOrNull(loc);
                if(streamingEndpoint != null){
                  // The endpoint's schema field is set to the source Schema instance itself, while
                  // dataset outputs go through ManagedDatasetsHelper.copySchema instead.
                  streamingEndpoint.schema = copySchemaFrom;
                  streamingEndpointService.save(streamingEndpoint, false);
                  result.add(streamingEndpoint);
                } else if (copySchemaTo != null){
                  // An output reference can point to another project, so write permission is
                  // checked against the dataset's own project key.
                  projectsService.checkPerm(req, copySchemaTo.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
                  ManagedDatasetsHelper.copySchema(t.getUser(), copySchemaFrom, copySchemaTo);
                  // Persists the updated definition, and the same serialized form is returned to
                  // the client.
                  datasetSaveService.save(copySchemaTo.getProjectKey(), copySchemaTo.getName(), copySchemaTo.serialize(), t.getUser());
                  result.add(copySchemaTo.serialize());
                } else {
                  // An output that resolves to neither kind is skipped and is not added to the
                  // result, although its location was already added to locs at 158.
                  logger.warn("Output is not a dataset nor a streaming endpoint");
                }
            }
            // The response list mixes StreamingEndpoint objects and serialized datasets, and it is
            // written before the commit.
            writeJSON(resp, result);
            t.commit("Auto-Resync of schema for recipe" + sr.projectKey + "."+ sr.name + " (type " + sr.type+ ")");
            // Emits one "dataset-save-schema" audit event per output location, including streaming
            // endpoints, and only after a successful commit.
            for(AnyLoc loc : locs) {
                auditTrailService.generic("dataset-save-schema").with("projectKey", loc.getProjectKey()).with("datasetName", loc.getId()).emit();
            }
        }
    }
    
    /**
     * Replaces the schema of every "main" output dataset of a pivot recipe with an empty Schema;
     * the recipe parsing, override handling and commit/audit sequence mirror resyncSchema.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/basic-drop-schema")
    public void dropSchema(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String recipeData) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);

            SerializedRecipe sr = JSON.parse(recipeData, SerializedRecipe.class);
            if (sr.overrideTable != null) {
                sr = sr.overrideTable.overrideObject(variablesService.getForProject(projectKey), sr, sr.getClass());
            }
            // Only the pivot type is accepted; the type is read from the possibly overridden
            // recipe.
            if (!sr.type.equals(PivotRecipeMeta.META.getType())) {
                throw ErrorContext.iaef("Recipe %s does not support basic schema drop.", sr.name);
            }
            
            List<AnyLoc> locs = new ArrayList<>();
            List<Object> result = new ArrayList<>();
            for (RecipeOutput ro : sr.getOutputsForRole("main")) {
                AnyLoc loc = resolveSmart(projectKey, ro.ref);
                locs.add(loc);
                // Unlike resyncSchema, there is no streaming-endpoint branch and no null check
                // here: each output is looked up as a dataset.
                Dataset copySchemaTo = datasetAccessService.getMandatory(loc);
                projectsService.checkPerm(req, copySchemaTo.getProjectKey(), ProjectLevelPrivilegeType.WRITE_CONF);
                // A fresh Schema object replaces the existing one, so the dataset is saved with no
                // columns.
                copySchemaTo.setSchema(new Schema());
                datasetSaveService.save(copySchemaTo.getProjectKey(), copySchemaTo.getName(), copySchemaTo.serialize(), t.getUser());
                result.add(copySchemaTo.serialize());
            }
            writeJSON(resp, result);
            t.commit("Drop output schema for recipe" + sr.projectKey + "."+ sr.name + " (type " + sr.type+ ")");
            for(AnyLoc loc : locs) {
                auditTrailService.generic("dataset-save-schema").with("projectKey", loc.getProjectKey()).with("datasetName", loc.getId()).emit();
            }
        }
    }

    /**
     * Builds the list of distinct key-column value combinations for a pivot by sampling the
     * dataset's first rows. It returns the pivot element with those combinations filled into
     * explicitValues.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/pivot/get-dataset-modalities")
    public void getPivotModalitiesFromDataset(HttpServletRequest req,
                                              HttpServletResponse resp,
                                              @RequestParam String projectKey,
                                              @RequestParam String datasetSmartName,
                                              @RequestParam(value = "pivot") String pivotData) throws Exception {
        AuthCtx authCtx;
        Dataset dataset;
        // The read transaction covers only authentication, the permission check and the dataset
        // lookup; the sampling below runs after it is closed.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetSmartName);
        }
        PivotElement pivot = JSON.parse(pivotData, PivotElement.class);
        DatasetSelectionToMemTable selection = new DatasetSelectionToMemTable();
        // HEAD_SEQUENTIAL sampling reads rows from the start of the dataset, capped at 100,000
        // records.
        selection.samplingMethod = SamplingMethod.HEAD_SEQUENTIAL;
        selection.maxRecords = 100_000;
        MemTable table = new MemTable();
        try {
            SingleThreadPusherToMemTable pusher = new SingleThreadPusherToMemTable(authCtx, dataset, table);
            pusher.setDatasetSelection(selection);
            pusher.push();
        }
        catch (MemTableSizeLimitReachedException e) {
            logger.warn("Dataset is too large, more than " + selection.maxRecords + " rows", e);
        }
        logger.info("Done extracting sample, got " + table.nrows() + " rows");
        // A HashSet of Lists removes duplicates because List equality is element-wise. For
        // example, with key columns [country, year] and rows (FR,2020), (FR,2020), (US,2021), two
        // modalities remain.
        Set<List<String>> modalities = Sets.newHashSet();
        for (MemRow row : table.rows) {
            List<String> keyValues = Lists.newArrayList();;
            // Values are gathered in the order of pivot.keyColumns, so each modality lines up
            // position by position with the key columns.
            for (String key : pivot.keyColumns) keyValues.add(row.get(table.column(key)));
            modalities.add(keyValues);
        }
        // The explicit values follow HashSet iteration order, not the order in which rows were
        // read.
        pivot.explicitValues = Lists.newArrayList(modalities);
        writeJSON(resp, pivot);
    }

    // TODO: We could have a read without a project key for the only purpose of general validations ..
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/generic/validate")
    public void validateGeneric(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String recipe) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            SerializedRecipe sa = JSON.parse(recipe, SerializedRecipe.class);
            // The project to check is taken from the parsed recipe itself, because this endpoint
            // receives no separate project key.
            projectsService.checkPerm(req, sa.projectKey, ProjectLevelPrivilegeType.READ_CONF);
            
            InfoMessages ret = new InfoMessages();
            
            new BasicRecipeConsistencyChecker(sa).check(ret);
            // The second checker also receives the current user and the project key.
            new MiscStuffChecker(sa).check(ret, authService.getMandatoryUser(req), sa.projectKey);
            
            writeJSON(resp, ret);
        }
    }
    
    /**
     * JSON result of the SQL execution-plan endpoint; executionPlan stays null whenever validation
     * produced a fatal message.
     */
    static class SQLQueryRecipeExecutionPlanResults {
        ExecutionPlan executionPlan;
        SQLQueryRecipeStatus validationResult;
    }

    /**
     * Validates a SQL query recipe's script and, if validation has no fatal message, computes its
     * execution plan synchronously on the request thread.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/sql-query/get-execution-plan")
    public void executionPlan(HttpServletRequest req,
                          HttpServletResponse resp,
                          @RequestParam String recipe,
                          @RequestParam String script,
                          @RequestParam(required=false) String targetPartition) throws Exception {
        // The recipe is parsed before the transaction, so malformed JSON fails before any
        // authentication.
        SerializedRecipe sr = JSON.parse(recipe, SerializedRecipe.class);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, sr.projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        
        // The status computer comes from the recipe type's registered meta, and a null computer
        // means the type has no computable status.
        RecipeStatusComputer computer = RecipeRegistry.getMeta(sr).buildStatusComputer(sr, script);
        if (null == computer) {
            throw new IllegalArgumentException("Recipes of type " + sr.type + " do not have a computable status");
        }
        
        logger.infoV("Computing status of recipe %s.%s", sr.projectKey, sr.name);
        SQLQueryRecipeStatus status = null;
        try {
            SQLQueryRecipeStatusRequest request = new SQLQueryRecipeStatusRequest();
            // A blank or whitespace-only partition becomes null, so "" and "  " are treated the
            // same as an absent parameter.
            request.targetPartitionSpec = StringUtils.defaultIfBlank(targetPartition, null);
            // The cast assumes the computer for this recipe type returns a SQLQueryRecipeStatus.
            status = (SQLQueryRecipeStatus) computer.getFullStatus_NT(authCtx, JSON.json(request));
        } catch(Throwable e) {
            logger.error("Failed to compute recipe status", e);
            status = new SQLQueryRecipeStatus();
            status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to validate recipe: %s", ExceptionUtils.getMessageWithCauses(e));
        }
        
        SQLQueryRecipeExecutionPlanResults results = new SQLQueryRecipeExecutionPlanResults();

        results.validationResult = status;
        // Fatal messages are looked for across all gathered messages, not only the top-level ones.
        if(!status.gatherAllMessages().anyFatal()) {
            Callable<ExecutionPlan> executionPlanCallable = 
                    executionPlanService.getSqlExecutionPlan(sr, (status.substitutedCode != null) ? status.substitutedCode : script, authCtx);
            // The callable is invoked directly, so plan computation blocks this request and its
            // exceptions propagate to the caller.
            results.executionPlan = executionPlanCallable.call();
        }

        writeJSON(resp, results);
    }

    /**
     * Validates and runs a SQL query recipe's script as a background future, and returns the
     * future's response as JSON.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/sql-query/run")
    public void run(HttpServletRequest req,
                          HttpServletResponse resp,
                          @RequestParam String recipe,
                          @RequestParam String script,
                          @RequestParam(required=false) String targetPartition) throws Exception {

        AuthCtx liu = null;
        SerializedRecipe sa = JSON.parse(recipe, SerializedRecipe.class);
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, sa.projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        SQLQueryValidateAndRunThread ft =  new SQLQueryValidateAndRunThread(liu, sa, script, targetPartition);
        // The anonymous TypeToken subclass captures the generic type
        // FutureResponse<SQLQueryRecipeStatus> for serialization.
        writeJSON(resp, futureService.runFuture(ft, 200, new TypeToken<FutureResponse<SQLQueryRecipeStatus>>(){}));
    }

    /**
     * Describes a validate-and-run future, tagged with the recipe; both the SQL and the Impala run
     * threads use it.
     */
    public static FuturePayload buildRunFuturePayload(SerializedRecipe recipe) {
        FuturePayload fp = new FuturePayload();
        fp.action = "validate_and_run_sql";
        fp.targets.add(DSSFuturePayloadUtils.forTaggableObject(recipe));
        fp.displayName = "Validate and run query of recipe " + recipe.name;
        return fp;
    }

    /**
     * Describes an explain future, tagged with the recipe; the Impala execution-plan thread uses
     * it.
     */
    public static FuturePayload buildExplainFuturePayload(SerializedRecipe recipe) {
        FuturePayload fp = new FuturePayload();
        fp.action = "explain_sql";
        fp.targets.add(DSSFuturePayloadUtils.forTaggableObject(recipe));
        fp.displayName = "Explain query of recipe " + recipe.name;
        return fp;
    }

    /**
     * Future that computes a SQL query recipe's full status with run enabled, running as the
     * authenticated user passed to its constructor.
     */
    public class SQLQueryValidateAndRunThread extends SimpleFutureThread<SQLQueryRecipeStatus> {
        private final SerializedRecipe recipe;
        private final String payload;
        private final String targetPartition;
        private final FuturePayload futurePayload;

        public SQLQueryValidateAndRunThread(AuthCtx auth, SerializedRecipe recipe, String script, String targetPartition) {
            super(auth);
            this.recipe = recipe;
            // The script text is stored as the payload given to the status computer, and it is
            // also recorded in the audit event.
            this.payload = script;
            this.targetPartition = targetPartition;
            this.futurePayload = buildRunFuturePayload(recipe);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        protected SQLQueryRecipeStatus compute() throws Exception {
            try {
                SQLQueryRecipeStatusRequest req = new SQLQueryRecipeStatusRequest();
                req.run = true;
                // The partition is passed as received; unlike the synchronous plan endpoint, it is
                // not blank-normalized here.
                req.targetPartitionSpec = targetPartition;
                RecipeStatusComputer computer = RecipeRegistry.getMeta(recipe).buildStatusComputer(recipe, payload);
                SQLQueryRecipeStatus status;
                try {
                    status = (SQLQueryRecipeStatus) computer.getFullStatus_NT(owner, JSON.json(req));
                } catch(Throwable e) {
                    logger.error("Failed to compute recipe status", e);
                    status = new SQLQueryRecipeStatus();
                    status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Run failed: %s", ExceptionUtils.getMessageWithCauses(e));
                }
                // The success audit event includes the full SQL text of the script.
                auditTrailService.generic("sql-recipe-test-run").with("projectKey", recipe.projectKey).with("recipeName", recipe.name).with("sql", payload).emit();
                return status;
            } catch (Exception e) {
                // The failure audit event carries the exception but not the SQL text.
                auditTrailService.failure("sql-recipe-test-run", e).with("projectKey", recipe.projectKey).with("recipeName", recipe.name).emit();
                throw e;
            }
        }
    }

    /**
     * JSON result of the Impala execution-plan future; the validation status and the plan are both
     * filled when compute returns normally.
     */
    static class ImpalaRecipeExecutionPlanResults {
        ExecutionPlan executionPlan;
        ImpalaRecipeStatus validationResult;
    }

    /**
     * Computes an Impala recipe's validation status and execution plan in a background future,
     * after a READ_CONF check.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/impala/get-execution-plan")
    public void executionPlanImpala(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String recipe,
                                 @RequestParam String script,
                                 @RequestParam(required=false) String targetPartition
                                 ) throws Exception {
        AuthCtx liu = null;
        SerializedRecipe sa = JSON.parse(recipe, SerializedRecipe.class);
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, sa.projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        ImpalaQueryExplainPlanThread ft =  new ImpalaQueryExplainPlanThread(liu, sa, script);
        writeJSON(resp, futureService.runFuture(ft, 200, new TypeToken<FutureResponse<ImpalaRecipeExecutionPlanResults>>(){}));
    }

    /**
     * Future that validates an Impala script and then computes its execution plan.
     */
    public class ImpalaQueryExplainPlanThread extends SimpleFutureThread<ImpalaRecipeExecutionPlanResults> {
        private final SerializedRecipe recipe;
        private final String payload;
        private final FuturePayload futurePayload;

        ImpalaQueryExplainPlanThread(AuthCtx user, SerializedRecipe recipe, String payload) {
            super(user);
            this.recipe = recipe;
            this.payload = payload;
            this.futurePayload = buildExplainFuturePayload(recipe);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public ImpalaRecipeExecutionPlanResults compute() throws Exception {
            ImpalaRecipeExecutionPlanResults results = new ImpalaRecipeExecutionPlanResults();

            ImpalaRecipeStatusComputer computer = new ImpalaRecipeStatusComputer(recipe, payload);
            ImpalaRecipeStatus status;
            try {
                // The status is requested with a null request body, so no run or partition options
                // are passed.
                status = (ImpalaRecipeStatus)computer.getFullStatus_NT(owner, null);
            } catch(Throwable e) {
                // Any Throwable from validation becomes a status carrying one fatal message, and
                // compute continues to the plan step.
                logger.error("Failed to compute recipe status", e);
                status = new ImpalaRecipeStatus();
                status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to validate recipe: %s", ExceptionUtils.getMessageWithCauses(e));
            }
            results.validationResult = status;

            // Unlike the SQL endpoint, the plan is requested even when validation failed, and
            // exceptions from it propagate out of compute.
            results.executionPlan = executionPlanService.getImpalaExecutionPlan(recipe, payload, owner);
            return results;
        }
    }

    /**
     * Validates and runs an Impala recipe's script as a future; unlike the SQL run endpoint, it
     * requires WRITE_CONF on the project.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/impala/run")
    public void runImpala(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String recipe,
                                 @RequestParam String script,
                                 @RequestParam(required=false) String targetPartition
                                 ) throws Exception {
        AuthCtx liu = null;
        SerializedRecipe sa = JSON.parse(recipe, SerializedRecipe.class);
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, sa.projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }

        ImpalaQueryValidationAndRunThread ft =  new ImpalaQueryValidationAndRunThread(liu, sa, script, targetPartition);
        writeJSON(resp, futureService.runFuture(ft, 200, new TypeToken<FutureResponse<ImpalaRecipeStatus>>(){}));
    }

    /**
     * Future that computes an Impala recipe's full status with run enabled, as the given user.
     */
    public class ImpalaQueryValidationAndRunThread extends SimpleFutureThread<ImpalaRecipeStatus> {
        private final SerializedRecipe recipe;
        private final String payload;
        private final String targetPartition;
        private final FuturePayload futurePayload;

        ImpalaQueryValidationAndRunThread(AuthCtx user, SerializedRecipe recipe, String payload, String targetPartition) {
            super(user);
            this.recipe = recipe;
            this.payload = payload;
            this.targetPartition = targetPartition;
            this.futurePayload = buildRunFuturePayload(recipe);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public ImpalaRecipeStatus compute() {
            ImpalaRecipeStatusRequest req = new ImpalaRecipeStatusRequest();
            req.run = true;
            req.targetPartitionSpec = targetPartition;
            ImpalaRecipeStatusComputer computer = new ImpalaRecipeStatusComputer(recipe, payload);
            try {
                ImpalaRecipeStatus status = (ImpalaRecipeStatus) computer.getFullStatus_NT(owner, JSON.json(req));
                // The success audit event, with the SQL text, is emitted only once the status has
                // been computed without throwing.
                auditTrailService.generic("impala-recipe-test-run").with("projectKey", recipe.projectKey).with("recipeName", recipe.name).with("sql", payload).emit();
                return status;
            } catch(Throwable e) {
                logger.error("Failed to compute recipe status", e);
                ImpalaRecipeStatus status = new ImpalaRecipeStatus();
                status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Run failed: %s", ExceptionUtils.getMessageWithCauses(e));
                auditTrailService.failure("impala-recipe-test-run", e).with("projectKey", recipe.projectKey).with("recipeName", recipe.name).emit();
                return status;
            }
        }
    }

    /**
     * Result of the Hive-to-Impala check: runsOnImpala is true exactly when an Impala execution
     * plan could be obtained, and otherwise impalaImpossibilityReason holds the error message.
     */
    public static class ImpalaConvertibility {
        public boolean runsOnImpala;
        public String impalaImpossibilityReason;
        public String sql;
        public ExecutionPlan executionPlan;
    }

    /**
     * Checks whether a Hive recipe's script could run on Impala by asking for an Impala execution
     * plan of the same script.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/hive/check-impala-convertibility")
    public void checkImpalaConvertibility(HttpServletRequest req,
                          HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String recipeData,
                          @RequestParam String scriptData,
                          @RequestParam(required=false) String targetPartition) throws Exception {
        AuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            liu = authService.getMandatoryUser(req);
        }

        SerializedRecipe sa = JSON.parse(recipeData, SerializedRecipe.class);
        // The project key from the request parameter replaces whatever the recipe JSON carried.
        sa.projectKey = projectKey;

        ImpalaConvertibility results = new ImpalaConvertibility();
        results.sql = scriptData;

        // Retyping the parsed copy as "impala" makes the plan service treat the script as an
        // Impala query.
        sa.type = "impala";  //@TODO fix hardcoding
        try {
            results.executionPlan = executionPlanService.getImpalaExecutionPlan(sa, scriptData, liu);
            results.runsOnImpala = true;
        } catch(Exception ex) {
            logger.error("Failed to check Impala convertibility", ex);
            results.runsOnImpala = false;
            results.impalaImpossibilityReason = ex.getMessage();
        }
        writeJSON(resp, results);
    }

    /**
     * JSON result of the full-SQL check. applicable is true only when the recipe has a main
     * output, and available is true only when the mode check returned no reason.
     */
    public static class FullSqlAvailability {
        boolean available;
        boolean applicable;
        String reason;
    }

    /**
     * Reports whether an Impala recipe could run in full SQL mode, based on its main connection
     * and its main output dataset.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/impala/check-full-sql-availability")
    public void checkImpalaFullSqlAvailability(HttpServletRequest req,
                          HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String recipeData) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            SerializedRecipe sa = JSON.parse(recipeData, SerializedRecipe.class);
            sa.projectKey = projectKey;
            FullSqlAvailability ret = new FullSqlAvailability();
            try {
                // Resolves the recipe's main connection; a failure here lands in the catch with
                // both flags false.
                String sourceConnection = getMainConnection(authCtx, sa);
                SerializedRecipe.RecipeOutput output = sa.getSingleOutput("main");
                if (output != null) {
                    Dataset outputDataset = datasetAccessService.getMandatory(resolveSmart(sa.projectKey, output.ref));
                    ret.applicable = true;
                    // Probes with a fixed placeholder query; runsInSQLMode returns null when SQL
                    // mode is possible and a reason string otherwise.
                    ret.reason = runsInSQLMode(authCtx, sourceConnection, outputDataset, "select * from some_table");
                    ret.available = ret.reason == null;
                } else {
                    // With no main output, both flags stay false and only this reason is set.
                    ret.reason = "no output configured";
                }
            } catch(Exception ex) {
                // If the exception comes from runsInSQLMode, applicable has already been set to
                // true while available stays false, so the client sees an applicable check with
                // the exception message as the reason.
                logger.error("Failed to check full SQL availability", ex);
                ret.reason = ex.getMessage();
            }
            writeJSON(resp, ret);
        }
    }
    

    /**
     * Tests a partition dependency in two phases: preparation runs inside a read transaction, and
     * the actual test runs after it closes. Validation problems short-circuit with only the
     * validation result.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/pdep-test")
    public void testPdep(HttpServletRequest req,
                          HttpServletResponse resp,
                          @RequestParam String recipeData,
                          @RequestParam String pdepInputRef,
                          @RequestParam String pdepData,
                          @RequestParam(required=false) String targetPartition) throws Exception {

        PdepTestResult ret = new PdepTestResult();
        List<PdepTestEntry> entries;

        // Open transaction
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            
            SerializedRecipe sa = JSON.parse(recipeData, SerializedRecipe.class);
            
            projectsService.checkPerm(req, sa.projectKey, ProjectLevelPrivilegeType.READ_CONF);
            SDep dep = JSON.parse(pdepData, SDep.class);
            // A "custom_python" dependency function additionally requires the user to be allowed
            // to run unsafe code.
            if ("custom_python".equals(dep.func)) {
                AuthCtx liu = authService.getMandatoryUser(req);
                liu.failIfNoUnsafeCode("test a custom dependency");
            }

            ret.validationResult = new RecipeValidationResult();
            new BasicRecipeConsistencyChecker(sa).check(ret.validationResult);
            // Any consistency message, not only fatal ones, stops the test; the response then
            // holds just the validation result and has no entries.
            if (ret.validationResult.messages.size() > 0) {
                writeJSON(resp, ret);
                return;
            }
                
            // Preparation may fill ret itself and may return null, in which case the compute phase
            // is skipped.
            entries = genericService.prepareTestPdep(authCtx, sa, pdepInputRef, dep, ret);            
        }        
                        
        // Compute : NOT in transaction
        if (entries != null) {
            // Runs outside the transaction and fills ret with the test results for the prepared
            // entries.
            genericService.testPdep_NT(ret, entries);
        }
        writeJSON(resp, ret);
    }

    /**
     * Computes the effect of a recipe change by comparing two recipe-and-payload snapshots, after
     * a READ_CONF check on the given project.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/get-io-change-result")
    public void getIOChangeResult(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String projectKey,
                                @RequestParam String recipeAndPayloadBefore,
                                @RequestParam String recipeAndPayloadAfter
    ) throws Exception {

        // Both snapshots are parsed before authentication, so malformed JSON fails first.
        SerializedRecipeAndPayload before = JSON.parse(recipeAndPayloadBefore, SerializedRecipeAndPayload.class);
        SerializedRecipeAndPayload after = JSON.parse(recipeAndPayloadAfter, SerializedRecipeAndPayload.class);
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(liu, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // The comparison runs after the read transaction has been closed.
        writeJSON(resp, ioChangeService.getChangeResponse_NT(before, after, projectKey));
    }

    /**
     * Runs a saved recipe from its editor, with parameters taken from a JSON POST body instead of
     * request parameters.
     */
    @RequestMapping(value = "/api/flow/recipes/run-from-recipe-ui", method = RequestMethod.POST)
    public @ResponseBody RunRecipeFromUIResult runFromRecipeUI(
                          HttpServletRequest req,
                          HttpServletResponse resp,
                          @RequestBody JsonObject requestBody) throws Exception {
        // projectKey, recipeName and mode are required; with Gson, a missing member makes get
        // return null, and getAsString then fails.
        String projectKey = requestBody.get("projectKey").getAsString();
        String recipeName = requestBody.get("recipeName").getAsString();
        // mode must exactly match a RunRecipeFromUIMode constant name, otherwise valueOf throws
        // IllegalArgumentException.
        String mode = requestBody.get("mode").getAsString();
        // buildPartitions is optional; Gson returns null when the member is absent.
        JsonObject buildPartitions = requestBody.getAsJsonObject("buildPartitions");
        
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        
        return genericService.runRecipeFromUI_NT(authCtx, projectKey, recipeName, RunRecipeFromUIMode.valueOf(mode), buildPartitions, false);
    }

    /**
     * Starts a background test of one custom metric of an LLM or agent evaluation recipe and
     * returns the future's response.
     */
    @RequestMapping("/api/flow/recipes/test-custom-metric")
    @AuditedCall({"msgType", "test-custom-metric", "projectKey", "${projectKey}"})
    public @ResponseBody FutureResponse<CustomMetricResult> testCustomMetric(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String recipe,
            @RequestParam String recipeDesc,
            @RequestParam int metricIndex,
            @RequestParam SerializedDataset serializedInputDataset,
            @RequestParam(defaultValue = "false") boolean isConversationMetric
    ) throws Exception {
        SerializedRecipe serializedRecipe = JSON.parse(recipe, SerializedRecipe.class);

        // Parsing can yield null, for example when the JSON text is empty or "null", so that case
        // is rejected explicitly.
        if (serializedRecipe == null)
            throw new IllegalArgumentException("Did not receive a valid recipe");

        final AbstractGenAIEvaluationRecipePayloadParams recipeParams;
        // The recipe type selects which parameter class the recipe description is parsed into, and
        // any other type is rejected.
        if ("nlp_agent_evaluation".equals(serializedRecipe.type)) {
            recipeParams = JSON.parse(recipeDesc, AgentEvaluationRecipePayloadParams.class);
        } else if ("nlp_llm_evaluation".equals(serializedRecipe.type)) {
            recipeParams = JSON.parse(recipeDesc, LLMEvaluationRecipePayloadParams.class);
        } else {
            throw new IllegalConfigurationException("Custom metrics test is only supported for the LLM and Agent Evaluation recipes");
        }

        // Conversation metrics are refused for the LLM evaluation type, while the agent evaluation
        // type accepts both kinds.
        if (Objects.equal(serializedRecipe.type, "nlp_llm_evaluation") && isConversationMetric) {
            throw new IllegalConfigurationException("Conversation metrics are not supported for the LLM Evaluation recipe");
        }

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // The cast assumes the authenticated context is a DSSAuthCtx, which startTest
            // requires.
            authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }

        // The metric to test is identified by its index, and the test runs against the serialized
        // input dataset sent by the client.
        return customMetricsService.startTest(
                authCtx, projectKey,
                serializedRecipe, recipeParams,
                serializedInputDataset, metricIndex, isConversationMetric
        );
    }

    /**
     * JSON holder for the built-in agent evaluation traits; its fields point at the shared
     * constant lists rather than copies of them.
     */
    public static class BuiltInTraits {
        List<CustomEvaluationTrait> turnByTurn = AgentEvaluationRecipePayloadParams.BUILTIN_TURN_BY_TURN_TRAITS;
        List<CustomEvaluationTrait> conversation = AgentEvaluationRecipePayloadParams.BUILTIN_CONVERSATION_TRAITS;
    }

    /**
     * Returns the built-in turn-by-turn and conversation traits; no project is involved and no
     * permission check is made.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/get-builtin-traits")
    public @ResponseBody BuiltInTraits getBuiltinTraits(
            HttpServletRequest req,
            HttpServletResponse resp
    ) {
        return new BuiltInTraits();
    }

    /**
     * Shared by the controller's handlers and by its inner future threads.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.flow.recipes");
}
