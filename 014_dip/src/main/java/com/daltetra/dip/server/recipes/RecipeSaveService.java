/*
 * Validates, stores, renames, retypes and deletes flow recipes inside the current write
 * transaction from TransactionContext. The create and save entry points check names, licenses,
 * user permissions and code-env use through failIfNotAllowed and failIfCodeEnvNotUsable. They then
 * queue a change event with publishAfterTransaction and hand the recipe to saveInternal, which is
 * the common persistence path. saveInternal lets the recipe type's RecipeMeta adjust inputs,
 * outputs and the payload, adds loop inputs, runs the policy hooks and writes through RecipesDAO.
 * Rename and delete also keep flow zones, notebooks and continuous activities in step with the
 * recipe name.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.StandaloneEvaluationRecipePayloadParams;
import com.daltetra.dip.code.CodeEnvPermissionsService;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.streaming.ContinuousActivitiesManager;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopConfig;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.mira.conversationkpi.ConversationBusinessKPIRecipeMeta;
import com.daltetra.dip.mira.conversationreassembler.ConversationReassemblerRecipeMeta;
import com.daltetra.dip.mira.toolinference.MiraToolInferenceRecipeMeta;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithVariablesExpansionLoopConfig;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeTester;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.recipes.eda.PCARecipeMeta;
import com.daltetra.dip.recipes.eda.StatsTestRecipeMeta;
import com.daltetra.dip.recipes.eda.UnivariateRecipeMeta;
import com.daltetra.dip.recipes.nlp.classification.model_provided.NLPLLMModelProvidedClassificationRecipeMeta;
import com.daltetra.dip.recipes.nlp.classification.user_provided.NLPLLMUserProvidedClassificationRecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.agent.AgentEvaluationRecipeMeta;
import com.daltetra.dip.recipes.nlp.evaluation.llm.LLMEvaluationRecipeMeta;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipeMeta;
import com.daltetra.dip.recipes.nlp.prompt.PromptRecipeMeta;
import com.daltetra.dip.recipes.nlp.summarization.SummarizationRecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.ObjectNameChecker;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton service: every collaborator is field-injected, so the class holds no per-call
 * state and each method works only on its arguments and the current transaction.
 */
@Service
public class RecipeSaveService {
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private ITaggingService taggingService;
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;
    /**
     * Compares a stored recipe with the new one. The result decides whether a metadata-diff event
     * or a plain edit event is published.
     */
    @Autowired
    private TaggableObjectDiffService colaborativeMetadataDiffService;
    @Autowired
    private CustomFieldsService customFieldsService;
    @Autowired
    private JupyterService jupyterService;
    @Autowired
    private CodeEnvPermissionsService codeEnvPermissionsService;
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private ContinuousActivitiesManager continuousActivitiesManager;
    @Autowired
    private FlowZonesService flowZonesService;
    @Autowired
    private SQLNotebooksService sqlNotebooksService;
    /**
     * Handed to each recipe type's prepareForSave in saveInternal, so the meta can process secrets
     * held in the params before they are stored.
     */
    @Autowired
    private PasswordEncryptionService cryptoService;

    public static class RecipeSchemaUpdatedWarnings {
        public boolean hasAnyProblem;
        public List<DatasetLocUtils.DatasetLoc> datasetsNeedingAction = new ArrayList<DatasetLocUtils.DatasetLoc>();
    }

    /**
     * Renames a recipe and keeps its surroundings consistent. The new name is validated, the zone
     * is detached and the DAO row is renamed. Jupyter and SQL notebooks that point at the recipe
     * are updated, the recipe is reattached to the same zone under its new name, and a rename
     * event is queued.
     */
    public void rename(AuthCtx authCtx, RWTransaction t, String projectKey, String oldName, String newName) throws Exception {
        checkRecipeName(newName);
        
        SmartObjectRef oldRecipeRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.RECIPE, oldName);
    	// The zone is read before detaching so it can be restored once the new name exists.
    	// Reading it after the detach would lose that association.
    	String currentZone = flowZonesService.retrieveZone(projectKey, oldRecipeRef);
    	flowZonesService.detachObjectFromZone(projectKey, oldRecipeRef);
        recipesDAO.rename(projectKey, oldName, newName);
        jupyterService.updateNotebookForRecipeRenaming(authCtx, projectKey, oldName, newName);
        sqlNotebooksService.updateNotebookForRecipeRenaming(projectKey, oldName, newName);
        JsonObject details = new JsonObject();
        // Details are filled only for a real change. Renaming "a" to "a" leaves them empty, while
        // "a" to "b" records both names.
        if (StringUtils.isNotBlank(oldName) && !oldName.equals(newName)) {
            details.addProperty("oldName", oldName);
            details.addProperty("newName", newName);
        }
        flowZonesService.attachObjectToZone(currentZone, projectKey, SmartObjectRef.fromSmartName(ITaggingService.TaggableType.RECIPE, newName), true);
        // The event is keyed by the old name and carries the new one. It is queued to fire after
        // the transaction rather than right away.
        pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, oldName, t.getUser(), TaggableObjectChangedEvent.ActionType.RECIPE_RENAME, newName)
                        .withDetails(details));
    }

    /**
     * Derives a name for a copied recipe. "compute_" is 8 characters, so "compute_orders" (length
     * 14) keeps its right 6 characters, "orders". With the map {"orders": "orders_v2"} the base
     * becomes "compute_orders_v2". A name without the prefix, or whose dataset isn't in the map,
     * keeps its base unchanged. The base is then passed to transmogrifyName.
     */
    public String smartRename(String projectKey, String name, Map<String, String> datasetNames) throws IOException {
        String newBaseName = name;
        if (name.startsWith("compute_")) {
            String datasetName = StringUtils.right(name, name.length() - "compute_".length());
            if (datasetNames.containsKey(datasetName)) {
                newBaseName = "compute_" + datasetNames.get(datasetName);
            }
        }
        return transmogrifyName(projectKey, newBaseName);
    }

    /**
     * Registers every recipe name already in the project as taken in a StringTransmogrifier, then
     * transmogrifies the candidate against that set. Its cost grows with the number of recipes in
     * the project.
     */
    public String transmogrifyName(String projectKey, String name) throws IOException {
        StringTransmogrifier st = new StringTransmogrifier(true);
        for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
            st.addAlreadyTransmogrified(sr.name);
        }
        return st.transmogrify(name);
    }

    /**
     * Creates a new recipe and returns a deep copy of the input. The caller's object is not
     * touched by the later steps that change it (handleCreate, custom-field defaults,
     * saveInternal). All checks run before anything is changed: name, permissions, code env with
     * no previous params, and duplicates.
     */
    public SerializedRecipe create(AuthCtx authCtx, String projectKey, SerializedRecipe sr, String payload) throws IOException, SQLException, DKUSecurityException, UnauthorizedException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        sr = JSON.deepCopy(sr);
        checkRecipeName(sr.name);
        failIfNotAllowed(sr, t.getUser(), payload);
        failIfCodeEnvNotUsable(sr, null, t.getUser());

        // An existing recipe with the same name is rejected instead of being overwritten.
        if (recipesDAO.getOrNullUnsafe(projectKey, sr.name) != null) {
            throw ErrorContext.iaef("Recipe %s already exists", sr.name);
        }
        taggableObjectsService.handleCreate(sr);

        // Fills in default custom field values before the first save, so a new recipe is stored
        // with them.
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sr);

        pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, sr.name,
                        t.getUser(), TaggableObjectChangedEvent.ActionType.RECIPE_CREATE));

        saveInternal(authCtx, projectKey, sr, payload);

        return sr;
    }

    /**
     * Static so it can be used without the service. A null, empty or whitespace-only name is
     * rejected first. Names with characters outside letters, digits, '_' and '-' are rejected
     * next, with the bad name quoted in the message.
     */
    public static void checkRecipeName(String name) {
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Recipe name cannot be empty.");
        }
        if (ObjectNameChecker.hasUnauthorizedCharacters(name)) {
            throw new IllegalArgumentException("Invalid recipe name, allowed characters are letters, digits, '_' and '-' but name was: '%s'.".formatted(name));
        }
    }

    /**
     * A reduced save that runs the permission checks and then saveInternal. It does not make a
     * deep copy, so the returned object is the caller's own instance after saveInternal has
     * changed it. No tag or metadata update is done and no event is queued.
     */
    public SerializedRecipe saveNoVersionNorNotifications(AuthCtx authCtx, String projectKey, SerializedRecipe sr, String payload) throws IOException, SQLException, DKUSecurityException, UnauthorizedException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        failIfNotAllowed(sr, t.getUser(), payload);
        SerializedRecipe preExisting = recipesDAO.getOrNullUnsafe(projectKey, sr.name);
        assert(preExisting != null);
        saveInternal(authCtx, projectKey, sr, payload);
        return sr;
    }

    /**
     * Saves the definition while keeping the stored payload. The payload is read from the DAO and
     * is null if the recipe has none.
     */
    public SerializedRecipe save(AuthCtx authCtx, String projectKey, SerializedRecipe sr) throws IOException, DKUSecurityException, CodedException {
        String payload = recipesDAO.getPayloadOrNull(projectKey, sr.name);
        return save(authCtx, projectKey, sr, payload);
    }

    /**
     * Saves a new or existing recipe. A deep copy is made and the permission checks run. The
     * stored version is loaded, and it may be null for a first save. Tag and metadata handling
     * then runs against that stored version. Exactly one event is queued before the write through
     * saveInternal.
     */
    public SerializedRecipe save(AuthCtx authCtx, String projectKey, SerializedRecipe sr, String payload) throws IOException, DKUSecurityException, CodedException {

        RWTransactionRef t = TransactionContext.retrieveWrite();
        sr = JSON.deepCopy(sr);
        failIfNotAllowed(sr, t.getUser(), payload);
        SerializedRecipe preExisting = recipesDAO.getOrNullUnsafe(projectKey, sr.name);
        if (preExisting != null) {
            logger.debug("Saving recipe (with pre-existing)");
        } else {
            logger.debug("Saving recipe (with no pre-existing)");
        }
        // The stored recipe is passed so the code-env check can compare the new params with the
        // old ones. It is null when there is nothing stored.
        failIfCodeEnvNotUsable(sr, preExisting, t.getUser());


        taggableObjectsService.handleUpdate(sr, preExisting);
        // The diff uses the acting user's identifier, so changes to collaborative metadata are
        // credited to that user.
        TaggableObjectDiffService.TaggableObjectsDiff diff = colaborativeMetadataDiffService.diff(preExisting, sr, t.getUser().getIdentifier());

        // When metadata changed, the diff service publishes its own event. Otherwise a generic
        // RECIPE_EDIT event is queued, so each save produces one notification.
        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        } else {
            pubSub.publishAfterTransaction(
                    new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, sr.name,
                            t.getUser(), TaggableObjectChangedEvent.ActionType.RECIPE_EDIT));
        }

        saveInternal(authCtx, projectKey, sr, payload);
        return sr;
    }

    /**
     * Switches a stored recipe to another type. The type is set on a copy before the checks, so
     * license and permission rules apply to the new type. The version tag is bumped for the
     * current user, an event is queued, and only the type is written through changeTypeInternal.
     * The payload is read here only for the permission checks.
     */
    public SerializedRecipe changeType(String projectKey, String name, String newType) throws IOException, DKUSecurityException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        SerializedRecipe sr = recipesDAO.getOrNullUnsafe(projectKey, name);
        String payload = recipesDAO.getPayloadOrNull(projectKey, name);

        sr = JSON.deepCopy(sr);
        sr.type = newType;
        failIfNotAllowed(sr, t.getUser(), payload);
        failIfCodeEnvNotUsable(sr, sr, t.getUser());

        VersionTag existingTag = sr.versionTag;
        // Builds the next version tag from the existing one and the acting user's identifier.
        sr.versionTag = VersionTag.increment(existingTag, t.getUser().getIdentifier());

        TaggableObjectDiffService.TaggableObjectsDiff diff = colaborativeMetadataDiffService.diff(sr, sr, t.getUser().getIdentifier());

        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        } else {
            pubSub.publishAfterTransaction(
                    new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, sr.name,
                            t.getUser(), TaggableObjectChangedEvent.ActionType.RECIPE_EDIT));
        }

        changeTypeInternal(projectKey, sr, newType);
        return sr;
    }

    /**
     * Deletes a recipe. The stored recipe is first read to run the pre-delete policy hooks, clean
     * up zones and record its type for the event. A CodedException, which is a policy refusal, is
     * rethrown and stops the deletion. Any other failure in that step is ignored, so deletion goes
     * on without details. Notebooks are then updated, a matching continuous activity is removed,
     * the DAO row is deleted and the event is queued.
     */
    public void delete(AuthCtx authCtx, String projectKey, String name) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        JsonObject details = new JsonObject();
        try {
            SerializedRecipe sr = recipesDAO.getOrNull(projectKey, name);
            if (sr != null) {
                customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), sr);
                flowZonesService.cleanupObjectFromZones(projectKey, sr);
                details.addProperty("recipeType", sr.type);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception ignore) {}
        jupyterService.updateNotebookForRecipeDeletion(authCtx, projectKey, name);
        sqlNotebooksService.updateNotebookForRecipeDeletion(projectKey, name);

        // Runs before the DAO delete, so any continuous activity tied to this recipe name is
        // handled while the recipe still exists.
        continuousActivitiesManager.deleteIfNeeded_T(projectKey, name);
        recipesDAO.delete(projectKey, name);


        pubSub.publishAfterTransaction(
                new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, name, t.getUser(), TaggableObjectChangedEvent.ActionType.RECIPE_DELETE).withDetails(details));
    }



    /**
     * Applies only when the params implement ParamsWithSelectableCodeEnv. The stored recipe's
     * params, if any, are cast to the same interface and passed with the recipe type's meta, so
     * the check can allow or refuse based on what was selected before.
     */
    private void failIfCodeEnvNotUsable(SerializedRecipe sr, SerializedRecipe preExisting, AuthCtx authCtx) throws DKUSecurityException {
        if (sr.params instanceof ParamsWithSelectableCodeEnv) {
            codeEnvPermissionsService.failIfCodeEnvNotUsable(sr.getProjectKey(), RecipeRegistry.getMeta(sr.getType()), sr.params, preExisting == null ? null : (ParamsWithSelectableCodeEnv) preExisting.params, authCtx);
        }
    }


    /**
     * Runs independent checks keyed on the recipe type and stops at the first one that throws. One
     * type can hit several checks. For example, "pyspark" needs the Spark license, then
     * regular-code licensing, then the safe-code permission. A null payload skips only the checks
     * that parse it.
     */
    public void failIfNotAllowed(SerializedRecipe sr, AuthCtx authCtx, @Nullable String payload) throws SecurityException, IOException, DKUSecurityException {

        // The conversation-reassembly, conversation-KPI and tool-inference recipe types are
        // allowed only when agent management is available.
        boolean isMiraRecipe = List.of(ConversationReassemblerRecipeMeta.META.getType(),
                ConversationBusinessKPIRecipeMeta.META.getType(), MiraToolInferenceRecipeMeta.META.getType())
                .contains(sr.type);
        
        if (isMiraRecipe) {
            AgentManagementUtils.failIfNotAgentManagement();
        }
        // The four Spark types are refused outright when the license features say Spark is not
        // allowed. This check raises java.lang.SecurityException rather than DKUSecurityException.
        if (((sr.type.equals("pyspark") || sr.type.equals("sparkr") || sr.type.equals("spark_scala")
                || sr.type.equals("spark_sql_query")) && !licenseEnforcementService.getFeaturesStatus().sparkAllowed)) {
            throw new SecurityException("Spark usage is not authorized by your license");
        }

        // License tiers for code: Python, R and their Spark forms need regular-code rights, and
        // the two SQL code types need SQL rights. Other types, such as "shell" and "spark_scala",
        // get no tier check here.
        if (sr.type.equals("python") || sr.type.equals("pyspark") || sr.type.equals("r") || sr.type.equals("sparkr")) {
            licenseEnforcementService.checkRegularCodeAllowed(authCtx);
        } else if (sr.type.equals("sql_query") || sr.type.equals("sql_script")) {
            licenseEnforcementService.checkSQLAllowed(authCtx);
        }

        // Check for LLM Mesh
        boolean isLLMMeshPoweredRecipe = List.of(
                    NLPLLMModelProvidedClassificationRecipeMeta.META.getType(),
                    NLPLLMUserProvidedClassificationRecipeMeta.META.getType(),
                    SummarizationRecipeMeta.META.getType()
                ).contains(sr.type);
        // Classification and summarization types need the LLM-Mesh-powered recipe tier. The prompt
        // type needs the basic LLM Mesh tier, and fine-tuning and the two evaluation types need
        // the full tier.
        if (isLLMMeshPoweredRecipe) {
            licenseEnforcementService.checkLLMMeshPoweredRecipesAllowed(authCtx);
        }
        if (PromptRecipeMeta.META.getType().equals(sr.type)) {
            licenseEnforcementService.checkBasicLLMMeshAllowed(authCtx);
        }
        boolean isFullLLMMeshRecipe = List.of(
                FineTuningRecipeMeta.META.getType(),
                LLMEvaluationRecipeMeta.META.getType(),
                AgentEvaluationRecipeMeta.META.getType()
        ).contains(sr.type);
        if (isFullLLMMeshRecipe) {
            licenseEnforcementService.checkFullLLMMeshAllowed(authCtx);
        }

        // PCA, statistical-test and univariate recipes need the EDA license feature.
        boolean isEDARecipe = PCARecipeMeta.META.getType().equals(sr.type) || StatsTestRecipeMeta.META.getType().equals(sr.type) || UnivariateRecipeMeta.META.getType().equals(sr.type);
        if (isEDARecipe) {
            licenseEnforcementService.checkEDAAllowed(authCtx);
        }

        // Any recipe that runs user code, including shell, needs the user to hold the safe-code
        // permission. The string names the action in the error.
        if (sr.type.equals("python") || sr.type.equals("r") || sr.type.equals("shell")|| sr.type.equals("pyspark") || sr.type.equals("sparkr") || sr.type.equals("spark_scala")) {
            authCtx.failIfNoSafeCode("save a code recipe");
        }

        // A shaker payload is parsed to check the code-permission rules of its steps. If parsing
        // fails, the error is only logged and the script check is skipped rather than failing the
        // save.
        if (sr.type.equals("shaker") && payload != null) {
            SerializedShakerScript ss = null;
            try {
                ss = JSON.parse(payload, SerializedShakerScript.class);
            } catch (Exception e) {
                logger.warn("Bad shaker script", e);
            }
            if (ss != null) {
                ShakerUtils.checkScriptCodePermission(authCtx, ss);
            }
        }
        // Evaluation payloads are parsed the same lenient way. Only a non-empty custom metrics
        // list needs safe-code permission. Null or empty lists, or a payload that fails to parse,
        // pass.
        if (sr.type.equals("evaluation") && payload != null) {
            EvaluationRecipePayloadParams params = null;
            try {
                params = JSON.parse(payload, EvaluationRecipePayloadParams.class);
            } catch (Exception e) {
                logger.warn("Bad evaluation recipe format", e);
            }
            if (params != null && params.customEvaluationMetrics != null && !params.customEvaluationMetrics.isEmpty()) {
                authCtx.failIfNoSafeCode("write Custom Evaluation Metrics.");
            }
        }
        // Same rule as the evaluation check, applied to the standalone evaluation payload class.
        if (sr.type.equals("standalone_evaluation") && payload != null) {
            StandaloneEvaluationRecipePayloadParams params = null;
            try {
                params = JSON.parse(payload, StandaloneEvaluationRecipePayloadParams.class);
            } catch (Exception e) {
                logger.warn("Bad standalone evaluation recipe format", e);
            }
            if (params != null && params.customEvaluationMetrics != null && !params.customEvaluationMetrics.isEmpty()) {
                authCtx.failIfNoSafeCode("write Custom Evaluation Metrics.");
            }
        }


        // A SQL script must be allowed to use every connection it references.
        if (sr.type.equals("sql_script")) {
            Collection<String> allConnections = SQLQueryRecipeUtils.getAllConnections(sr);
            SQLQueryRecipeUtils.checkConnectionUsability(allConnections, authCtx);
        }
        // For a SQL query, the input connections and the main connection are each checked for use
        // by this user. The main connection is checked as a one-element set.
        if (sr.type.equals("sql_query")) {
            SQLQueryRecipeTester tester = new SQLQueryRecipeTester();

            Collection<String> inputConnections = tester.getInputConnections(authCtx, sr);
            SQLQueryRecipeUtils.checkConnectionUsability(inputConnections, authCtx);

            String mainConnection = SQLQueryRecipeUtils.getMainConnection(sr, authCtx);
            SQLQueryRecipeUtils.checkConnectionUsability(Collections.singleton(mainConnection), authCtx);
        }

        // Walks every dependency of every input item in every role. One "custom_python" dependency
        // anywhere is enough to require an auth context tied to a real user and the unsafe-code
        // permission. Without a user it throws UnauthorizedException before the permission check.
        for (SerializedRecipe.InputRole irole : sr.getInputsUnsafe().values()) {
            for (SerializedRecipe.RecipeInput ri : irole.items) {
                for (SerializedRecipe.SDep sdep : ri.deps) {
                    if (sdep.func.equals("custom_python")) {
                        if (authCtx.getAssociatedDSSUser() == null) {
                            throw new UnauthorizedException("No user associated to this authentication context, cannot create a recipe with code", "not-a-user-authctx");
                        }
                        authCtx.failIfNoUnsafeCode("save a custom dependency");
                    }
                }
            }
        }
    }
    /**
     * Input role for the dataset that drives a variables-expansion loop. It is rebuilt on each
     * save by addImplicitDependencies.
     */
    public static final String ROLE_VELOOP_INPUT = "veloop";
    public static final String ROLE_REFERENCE = "reference";
    /**
     * For SQL query and download recipes, the loop input role is cleared on every save and then
     * re-added only when the loop is enabled with a non-blank dataset ref. Turning the loop off,
     * or clearing its dataset, therefore drops the stale input. Re-enabling it with "loopds"
     * yields exactly one "veloop" input.
     */
    private void addImplicitDependencies(SerializedRecipe sr) {
        if (sr.type.equals("sql_query") || sr.type.equals("download")) {
            sr.clearInputsForRole(ROLE_VELOOP_INPUT);
            if (sr.params instanceof ParamsWithVariablesExpansionLoopConfig) {
                VariablesExpansionLoopConfig veLoopConfig = ((ParamsWithVariablesExpansionLoopConfig) sr.params).getVariablesExpansionLoopConfig();
                if (veLoopConfig.isEnabled() && StringUtils.isNotBlank(veLoopConfig.datasetRef)) {
                    sr.addInput(ROLE_VELOOP_INPUT, veLoopConfig.datasetRef);
                }
            }
        }
    }


    /**
     * Shared write path. First the type's meta updates implicit inputs and outputs from the
     * payload. Then prepareForSave runs with the crypto service, loop inputs are added, the
     * payload is prepared, the pre-save hooks run, the DAO write happens, and finally tags are
     * recorded. RecipeRegistry must know sr.type, since every step depends on its meta.
     */
    private void saveInternal(AuthCtx authCtx, String projectKey, SerializedRecipe sr, @Nullable String payload) throws IOException, CodedException {
        // Logs the payload size as 0 when there is no payload.
        logger.infoV("Save recipe internal name=%s type=%s payload_size=%s", sr.name, sr.type, payload != null ? payload.length() : 0);

        RecipeMeta meta = RecipeRegistry.getMeta(sr.type);
        meta.updateImplicitIOBeforeSave(projectKey, sr, payload);

        meta.prepareForSave(authCtx,  sr, cryptoService);
        addImplicitDependencies(sr);

        // Preparing the payload can only replace it when the meta declares a JSON payload. If
        // preparation throws, the error is logged and the untouched payload is still saved.
        try {
            if (meta.hasJsonPayload() && payload != null) {
                payload = meta.preparePayloadForSave(payload); 
            } 
        } catch (Exception e) {
            logger.error("Failed to prettify payload", e);
        }

        // The hook gets the stored version, which is null for a new recipe, next to the new one
        // before the write. A policy can therefore compare the two and refuse the save before
        // anything is stored.
        customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), recipesDAO.getOrNull(
                sr.projectKey, sr.getId()), sr);

        recipesDAO.save(projectKey, sr.name, sr, payload);

        taggingService.onObjectSaved(projectKey, sr.tags);
    }
    
    /**
     * Type-only write: it runs the pre-save hook with the stored and updated recipe, changes the
     * type through the DAO, and records tags. The meta steps and payload preparation of
     * saveInternal are not run.
     */
    private void changeTypeInternal(String projectKey, SerializedRecipe sr, String newType) throws IOException, CodedException {
        logger.infoV("Change recipe type internal name=%s type=%s newType=%s", sr.name, sr.type, newType);

        customPolicyHooksRegistry.onPreObjectSave(TransactionContext.retrieveWrite().getUser(), recipesDAO.getOrNull(
                sr.projectKey, sr.getId()), sr);

        recipesDAO.changeType(projectKey, sr.name, newType);
        
        taggingService.onObjectSaved(projectKey, sr.tags);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.saveservice");

    /**
     * Rename that uses the transaction's user as the auth context. It keeps the same zone handling
     * and event as the other rename, but callers must validate newName themselves because
     * checkRecipeName is not called. Only Jupyter notebooks are updated.
     */
    public void rename(RWTransaction t, String projectKey, String oldName, String newName) throws Exception {
        SmartObjectRef oldRecipeRef = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.RECIPE, oldName);
        String currentZone = flowZonesService.retrieveZone(projectKey, oldRecipeRef);
        flowZonesService.detachObjectFromZone(projectKey, oldRecipeRef);

        recipesDAO.rename(projectKey, oldName, newName);
        jupyterService.updateNotebookForRecipeRenaming(t.getUser(), projectKey, oldName, newName);

        JsonObject details = new JsonObject();
        if (StringUtils.isNotBlank(oldName) && !oldName.equals(newName)) {
            details.addProperty("oldName", oldName);
            details.addProperty("newName", newName);
        }

        flowZonesService.attachObjectToZone(currentZone, projectKey, SmartObjectRef.fromSmartName(ITaggingService.TaggableType.RECIPE, newName), true);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, oldName, t.getUser(),
                TaggableObjectChangedEvent.ActionType.RECIPE_RENAME, newName).withDetails(details));
    }

    /**
     * Create that uses the transaction's user as the auth context and runs the same checks,
     * duplicate refusal, metadata setup and event as the other create. The name is not passed
     * through checkRecipeName here, so callers must supply a valid one.
     */
    public SerializedRecipe create(String projectKey, SerializedRecipe sr, String payload) throws IOException, SQLException, DKUSecurityException, UnauthorizedException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        sr = (SerializedRecipe)JSON.deepCopy(sr);
        failIfNotAllowed(sr, t.getUser(), payload);
        failIfCodeEnvNotUsable(sr, null, t.getUser());

        if (recipesDAO.getOrNullUnsafe(projectKey, sr.name) != null) {
            throw ErrorContext.iaef("Recipe %s already exists", sr.name);
        }
        taggableObjectsService.handleCreate(sr);
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(sr);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, sr.name, t.getUser(),
                TaggableObjectChangedEvent.ActionType.RECIPE_CREATE));

        saveInternal(t.getUser(), projectKey, sr, payload);
        return sr;
    }

    /**
     * Delete that uses the transaction's user as the auth context. It has the same rule that
     * policy refusals (CodedException) abort while other lookup failures are ignored. Only Jupyter
     * notebooks are updated before the activity cleanup, the DAO delete and the queued event.
     */
    public void delete(String projectKey, String name) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        JsonObject details = new JsonObject();

        // Get for details
        try {
            SerializedRecipe sr = recipesDAO.getOrNull(projectKey, name);
            if (sr != null) {
                customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), sr);
                flowZonesService.cleanupObjectFromZones(projectKey, sr);
                details.addProperty("recipeType", sr.type);
            }
        } catch (CodedException ce) {
            // Custom policy hook failure will lead to a custom removal denied => Report it
            throw ce;
        } catch (Exception e) {
            // ignore, deletion is more important than details
        }
        jupyterService.updateNotebookForRecipeDeletion(t.getUser(), projectKey, name);
        continuousActivitiesManager.deleteIfNeeded_T(projectKey, name);
        recipesDAO.delete(projectKey, name);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.RECIPE, projectKey, name, t.getUser(),
                TaggableObjectChangedEvent.ActionType.RECIPE_DELETE).withDetails(details));
    }
}
