/*
 * Serves the HTTP endpoints behind flow recipes: listing the connections and storage options that
 * recipe outputs can use, creating managed datasets, folders, model evaluation stores and
 * streaming endpoints, creating, saving, renaming, listing and reading recipes, computing the
 * schema impact of a save, and opening recipe code in Jupyter or SQL notebooks. Most handlers
 * follow one shape: open a transaction from TransactionService, resolve the user and check a
 * project privilege inside it, delegate to a service, then write JSON to the response. The
 * creating and saving handlers commit their RWTransaction before emitting a success audit event,
 * and emit a failure audit event and rethrow when their try block throws. Several handlers close
 * the read transaction first and then call `_NT` service methods or write the response.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.code.CodeConversionService;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FSProviderizableConnection;
import com.daltetra.dip.connections.FTPConnection;
import com.daltetra.dip.connections.NonWritableConnection;
import com.daltetra.dip.connections.SSHConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderBuilder;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderBuildersRegistry;
import com.daltetra.dip.datasets.fs.plugin.CustomFSProviderDesc;
import com.daltetra.dip.datasets.fs.plugin.LoadedFSProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.julia.JuliaRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.scala.SparkScalaRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.eda.EDARecipeMeta;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.UsabilityComputer;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.ETaggedResponseBody;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.ConflictCheckService;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.JupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.RecipeSchemaChangeService;
import com.daltetra.dip.server.services.SQLNotebooksService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RecipesCRUDController extends DIPInternalControllerBase {

    /**
     * Used only for shaker recipes: refreshing their dependencies after create or save, and
     * reading input schemas and schema update results in getShakerSaveImpact.
     */
    @Autowired
    private ShakerRecipeService shakerFlowService;

    @Autowired
    private ComputableFromRefService computableFromRefService;

    /**
     * Source of the connection map walked by listManagedDatasetConnections, listFSProviders and
     * listRemoteDatasetConnections.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Performs the project-level privilege checks (READ_CONF or WRITE_CONF), called with either
     * the raw request or an already resolved AuthCtx.
     */
    @Autowired
    private ProjectsService projectsService;

    /**
     * Reads stored recipes, their payloads (the inline script) and the names in use; recipes are
     * written through saveService, not through this DAO.
     */
    @Autowired
    private RecipesDAO recipesDAO;

    /**
     * Performs recipe create, save and rename, and transmogrifyName, which create() uses to
     * replace a name already taken in the project.
     */
    @Autowired
    private RecipeSaveService saveService;

    /**
     * getMandatoryUser is called inside a transaction in most handlers to obtain the caller's
     * AuthCtx.
     */
    @Autowired
    private UIAuthService authService;

    @Autowired
    private AchievementsService achievementsService;

    /**
     * Opens the read transactions (beginRead) and UI write transactions (beginWriteForUI) that
     * scope each handler; they are closed by try-with-resources, and write transactions are kept
     * only if commit is called.
     */
    @Autowired
    private TransactionService transactionService;

    /**
     * Computes save impacts on recipe outputs and applies output schema updates; its
     * RecipeSchemaAutoupdateResult is also used as the accumulator in getComputableSaveImpacts.
     */
    @Autowired
    private RecipeSchemaService recipeSchemaService;

    @Autowired
    private ManagedFoldersService managedFolderService;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    /**
     * Central service for the option and creation endpoints: uploadable connections, per-recipe
     * and context-free output options, and managed dataset creation.
     */
    @Autowired
    private ManagedDatasetsCreationService managedDatasetsCreationService;

    @Autowired
    private StreamingEndpointService streamingEndpointService;

    @Autowired
    private NavigatorService navigatorService;

    /**
     * Compares a stored version tag with the one a client submits, in checkSaveConflict.
     */
    @Autowired
    private ConflictCheckService conflictCheckService;

    @Autowired
    private InterestsService interestsService;

    /**
     * Fills edition information from tags into recipe list items, in listRecipes and listHeads.
     */
    @Autowired
    private TaggableObjectsService taggableObjectsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    /**
     * Finds, reads and creates the Jupyter notebooks associated with recipes.
     */
    @Autowired
    private JupyterService jupyterService;

    @Autowired
    private SQLNotebooksService sqlNotebooksService;

    /**
     * Checks, per user, that regular code or SQL is allowed before notebook editing.
     */
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Converts between recipe code and notebook JSON for the notebook conflict check.
     */
    @Autowired
    private CodeConversionService codeConvService;

    @Autowired
    private CodeStudioTemplatesService codeStudioTemplatesService;

    /**
     * Used by saveRecipe to rewrite evaluation recipe script data before it is saved.
     */
    @Autowired
    private RecipeSchemaChangeService recipeSchemaChangeService;

    /**
     * Provides the user's language, passed along with option requests.
     */
    @Autowired
    private UserSettingsService userSettingsService;

    /**
     * Answers plugin-level privilege questions for custom FS provider types in listFSProviders.
     */
    @Autowired
    private IPermissionsService permissionsService;

    static class ValidateGRELResponse {
        boolean ok;
        String message;
        String sql;
        boolean fullyTranslated;
    }

    /**
     * Both conditions must hold; the allowManagedDatasets flag is checked first, so
     * isFreelyUsableBy is not consulted for connections that refuse managed datasets.
     */
    private boolean canManagedDatasetsOnConnection(DSSConnection c, AuthCtx liu) {
        if (!c.allowManagedDatasets) {
            return false;
        }
        if (!c.isFreelyUsableBy(liu)) {
            return false;
        }
        return true;
    }

    /**
     * Builds one ManagedDatasetConnection per connection that passes
     * canManagedDatasetsOnConnection; only a logged-in user is required, with no project privilege
     * check, and the JSON is written while the read transaction is still open.
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/list-managed-dataset-connections")
    public void listManagedDatasetConnections(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<ManagedDatasetConnection> ret = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            authService.getMandatoryUser(req);
            // The result follows the iteration order of the map returned by listUnsafe(); nothing
            // sorts it afterwards.
            for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
                if (!canManagedDatasetsOnConnection(c, liu)) {
                    continue;
                }

                ManagedDatasetConnection mdc = new ManagedDatasetConnection();
                mdc.name = c.name;
                mdc.description = c.description;
                mdc.type = c.getType();
                mdc.sql = c.isProperSQL();
                // Only FS-providerizable connections report provider types; for other connections
                // fsProviderTypes keeps its default value.
                if (c instanceof FSProviderizableConnection) {
                    mdc.fsProviderTypes = ((FSProviderizableConnection) c).getProviderTypes();
                }

                ret.add(mdc);
            }

            writeJSON(resp, ret);
        }
    }

    /**
     * Delegates to the service with the project key as given; ret stays null until the service
     * returns, and the JSON is written after the read transaction closes.
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/list-managed-uploadable-connections")
    public void listManagedUploadableConnections(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws IOException {
        ManagedDatasetsCreationService.ManagedUploadableConnectionsResponse ret = null;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            ret = managedDatasetsCreationService.listManagedUploadableConnections(authCtx, projectKey);

        }
        writeJSON(resp, ret);
    }

    /**
     * The recipe is parsed before the transaction opens, so malformed recipeData fails before any
     * permission check; the privilege is then checked on the project named inside the recipe, not
     * on a separate parameter.
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/get-managed-dataset-options")
    public void getManagedDatasetsOptions(HttpServletRequest req, HttpServletResponse resp,
                                                         @RequestParam String recipeData,
                                                         @RequestParam String role) throws Exception {
        SerializedRecipe recipe = JSON.parse(recipeData, SerializedRecipe.class);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, recipe.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            // The four booleans follow the pattern these four handlers share: the first is set for
            // datasets, the second for folders, the third for streaming endpoints and the fourth
            // for model evaluation stores; here only the dataset flag is true.
            writeJSON(resp, managedDatasetsCreationService.getOptionsForRecipe(recipe, role, authCtx, true, false, false, false, lang));
        }
    }

    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/get-managed-folder-options")
    public void getManagedFoldersOptions(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String recipeData,
                                            @RequestParam String role) throws Exception {
        SerializedRecipe recipe = JSON.parse(recipeData, SerializedRecipe.class);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, recipe.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            // Same call as the dataset variant, with only the second (folder) flag set.
            writeJSON(resp, managedDatasetsCreationService.getOptionsForRecipe(recipe, role, authCtx, false, true, false, false, lang));
        }
    }

    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/get-model-evaluation-store-options")
    public void getModelEvaluationStoresOptions(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String recipeData,
                                            @RequestParam String role) throws Exception {
        SerializedRecipe recipe = JSON.parse(recipeData, SerializedRecipe.class);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, recipe.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            // Only the fourth flag is set, selecting model evaluation store options.
            writeJSON(resp, managedDatasetsCreationService.getOptionsForRecipe(recipe, role, authCtx, false, false, false, true, lang));
        }
    }

    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/get-streaming-endpoint-options")
    public void getStreamingEndpointsOptions(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String recipeData,
                                            @RequestParam String role) throws Exception {
        SerializedRecipe recipe = JSON.parse(recipeData, SerializedRecipe.class);
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, recipe.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            // Only the third flag is set, selecting streaming endpoint options.
            writeJSON(resp, managedDatasetsCreationService.getOptionsForRecipe(recipe, role, authCtx, false, false, true, false, lang));
        }
    }

    /**
     * The transaction only authenticates the caller; descriptors are then gathered outside it and
     * returned as the ETag-tagged body. lang is optional and is passed to getRecipeDesc as
     * received, even when null.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/get-types-descriptors")
    @ETaggedResponseBody
    public Map<String, RecipeDesc> getTypesDescriptors(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String  lang) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        Map<String, RecipeDesc> descriptors = new HashMap<>();
        // Metas whose getRecipeDesc returns null are left out; if two metas report the same type,
        // the later one in getAllMeta() replaces the earlier one in the HashMap, whose key order
        // is unspecified.
        for (RecipeMeta meta : RecipeRegistry.getAllMeta()) {
            RecipeDesc desc = meta.getRecipeDesc(lang);
            if (desc != null) {
                descriptors.put(meta.getType(), desc);
            }
        }
        return descriptors;
    }

    /**
     * Context-free variant: there is no recipe to parse, so the project key and the AuthCtx go
     * straight to getOptionsNoContext with the same flag pattern as the recipe-based endpoints,
     * here the dataset flag.
     */
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/get-managed-dataset-options-no-context")
    public void getManagedDatasetsOptionsNoContext(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam String projectKey) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            // This handler calls no checkPerm itself; what the caller may see is decided inside
            // getOptionsNoContext from the AuthCtx and project key.
            writeJSON(resp, managedDatasetsCreationService.getOptionsNoContext(authCtx, projectKey, true, false, false, false, lang));
        }
    }

    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/get-managed-folder-options-no-context")
    public void getManagedFoldersOptionsNoContext(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String projectKey) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            // Second flag set, for managed folder options.
            writeJSON(resp, managedDatasetsCreationService.getOptionsNoContext(authCtx, projectKey, false, true, false, false, lang));
        }
    }

    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/get-model-evaluation-store-options-no-context")
    public void getModelEvaluationStoresOptionsNoContext(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String projectKey) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            // Fourth flag set, for model evaluation store options.
            writeJSON(resp, managedDatasetsCreationService.getOptionsNoContext(authCtx, projectKey, false, false, false, true, lang));
        }
    }

    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/get-streaming-endpoint-options-no-context")
    public void getStreamingEndpointsOptionsNoContext(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam String projectKey) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            String lang = userSettingsService.getLangForUser(authCtx.getIdentifier());
            // Third flag set, for streaming endpoint options.
            writeJSON(resp, managedDatasetsCreationService.getOptionsNoContext(authCtx, projectKey, false, false, true, false, lang));
        }
    }

    /**
     * One entry of the provider list: permitted is false when the provider type is listed but the
     * caller lacks the plugin privilege needed to pick it.
     */
    public static class ProviderTypeAndUsability {
        public String providerType;
        public boolean permitted;

        /**
         * Factory for a type the caller may choose.
         */
        static ProviderTypeAndUsability selectable(String providerType) {
            ProviderTypeAndUsability ret = new ProviderTypeAndUsability();
            ret.providerType = providerType;
            ret.permitted = true;
            return ret;
        }

        /**
         * Factory for a type shown to the caller but marked as not selectable.
         */
        static ProviderTypeAndUsability nonSelectable(String providerType) {
            ProviderTypeAndUsability ret = new ProviderTypeAndUsability();
            ret.providerType = providerType;
            ret.permitted = false;
            return ret;
        }
    }

    /**
     * The TreeMap keys by provider type, so a type reported by several connections appears once.
     * Connection-derived types are inserted first and custom plugin types second, so when both
     * supply the same key the plugin's permission verdict replaces the connection's selectable
     * entry.
     */
    @AuditedCall({"msgType", "fsproviders-list"})
    @RequestMapping("/api/flow/recipes/list-fs-providers")
    public void listFSProviders(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean withNonWritable) throws IOException, DKUSecurityException {
        Map<String, ProviderTypeAndUsability> map = new TreeMap<>();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
                // With withNonWritable false, NonWritableConnection instances contribute no
                // provider types.
                if (!withNonWritable && (c instanceof NonWritableConnection)) {
                    continue;
                }
                if (c instanceof FSProviderizableConnection) {
                    for (String providerType : ((FSProviderizableConnection) c).getProviderTypes()) {
                        map.put(providerType, ProviderTypeAndUsability.selectable(providerType));
                    }
                }
            }

            for (String fsProviderType : CustomFSProviderBuildersRegistry.getTypes()) {
                CustomFSProviderBuilder<? extends LoadedFSProvider<? extends CustomFSProviderDesc>> provider = CustomFSProviderBuildersRegistry.get(fsProviderType);
                // Custom providers are judged on the owning plugin's COMPONENTS_VIEWER privilege;
                // a caller without it still sees the type, with permitted set to false.
                if (!permissionsService.hasPluginPrivilege(authCtx, provider.getLoaded().getOwnerPluginId(), Privileges.PluginLevelPrivilegeType.COMPONENTS_VIEWER)) {
                    // No perm
                    map.put(fsProviderType, ProviderTypeAndUsability.nonSelectable(fsProviderType));
                } else {
                    map.put(fsProviderType, ProviderTypeAndUsability.selectable(fsProviderType));
                }
            }

            // The values come out of the TreeMap in key order, and sorting by providerType keeps
            // that order because each entry's key is its own providerType.
            List<ProviderTypeAndUsability> ret = Lists.newArrayList(map.values());
            Collections.sort(ret, (a,b) -> a.providerType.compareTo(b.providerType));
            writeJSON(resp, ret);
        }
    }

    /**
     * Name and type of a remote file connection as returned by listRemoteDatasetConnections.
     */
    public static class RemoteDatasetConnection {
        public String name;
        public String type;
        public List<String> providerTypes;
    }
    @AuditedCall({"msgType", "connections-list"})
    @RequestMapping("/api/flow/recipes/list-remote-dataset-connections")
    public void listRemoteDatasetConnections(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        List<RemoteDatasetConnection> ret = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
            for (DSSConnection c : connectionsDAO.listUnsafe().values()) {
                // Only SSH and FTP connections are kept; no usability filter is applied to them
                // here.
                if (!(c instanceof SSHConnection) && !(c instanceof FTPConnection)) {
                    continue;
                }

                RemoteDatasetConnection rdc = new RemoteDatasetConnection();
                rdc.name = c.name;
                rdc.type = c.getType();
                ret.add(rdc);
            }

            writeJSON(resp, ret);
        }
    }

    /**
     * Creates a managed dataset under WRITE_CONF. Unlike the folder, store and endpoint handlers,
     * the response body is written before the commit; the success audit follows the commit and
     * records the connection id from the settings.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/new-managed-dataset")
    public void newManagedDataset(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String name,
                                  @RequestParam("settings") ManagedDatasetsCreationService.ManagedDatasetCreationSettings settingsObj) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            AuthCtx liu = authService.getMandatoryUser(req);

            writeJSON(resp, managedDatasetsCreationService.create(liu, projectKey, name, settingsObj));

            t.commit("Created managed dataset: " + projectKey + "." + name);

            auditTrailService.generic("dataset-create")
                    .with("projectKey", projectKey)
                    .with("datasetName", name)
                    .with("connection", settingsObj.connectionId)
                    .emit();
        } catch (Exception e) {
            // The failure event is emitted for any exception in the block, including the
            // permission check, and the exception is then rethrown for the framework to handle.
            auditTrailService.failure("dataset-create", e)
                    .with("projectKey", projectKey)
                    .with("datasetName", name)
                    .with("connection", settingsObj.connectionId)
                    .emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping("/api/flow/recipes/new-managed-folder")
    public void newManagedFolder(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String name,
                                  @RequestParam ManagedFoldersService.ManagedFolderCreationSettings settings) throws Exception {
        // The folder is created with the transaction's user, committed, and only then written to
        // the response.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            logger.info("Creating managed folder in project " + projectKey);

            ManagedFolder odb = managedFolderService.create(projectKey, name, settings, t.getUser());

            logger.info("Managed folder ready to commit ");
            t.commit("Created managed folder: " + projectKey + "." + name);
            writeJSON(resp, odb);

            // The audit records the id on the object returned by the service rather than the
            // requested name; the failure event carries only the project key because no folder may
            // exist yet.
            auditTrailService.generic("folder-create")
                    .with("projectKey", projectKey)
                    .with("folderId", odb.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("folder-create", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping("/api/flow/recipes/new-model-evaluation-store")
    public void newModelEvaluationStore(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String name,
                                  @RequestParam ModelEvaluationStoresCRUDService.ModelEvaluationStoreCreationSettings settings) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            logger.info("Creating model evaluation store in project " + projectKey);

            // Unlike the folder and endpoint services, this create call receives no user.
            ModelEvaluationStore mes = modelEvaluationStoresCRUDService.create(projectKey, name, settings);

            logger.info("Model evaluation store ready to commit ");
            t.commit("Created model evaluation store: " + projectKey + "." + name);
            writeJSON(resp, mes);

            auditTrailService.generic("evaluation-store-create")
                    .with("projectKey", projectKey)
                    .with("mesId", mes.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("evaluation-store-create", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping("/api/flow/recipes/new-streaming-endpoint")
    public void newStreamingEndpoint(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam String projectKey,
                                              @RequestParam String name,
                                              @RequestParam StreamingEndpointService.StreamingEndpointCreationSettings settings) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            logger.info("Creating streaming endpoint in project " + projectKey);

            // The streaming endpoint service is handed the transaction's user along with the
            // settings.
            StreamingEndpoint se = streamingEndpointService.create_T(t.getUser(), projectKey, name, settings);

            logger.info("Streaming endpoint ready to commit ");
            t.commit("Created streaming endpoint : " + projectKey + "." + name);
            writeJSON(resp, se);

            auditTrailService.generic("streaming-endpoint-create")
                    .with("projectKey", projectKey)
                    .with("streamingEndpointId", se.id)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("streaming-endpoint-create", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/check-save-conflict")
    public void checkSaveConflict(HttpServletRequest req, HttpServletResponse resp, String projectKey, String name, String recipe) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            SerializedRecipe existingRecipe = recipesDAO.getOrNullUnsafe(projectKey, name);
            SerializedRecipe newRecipe = JSON.parse(recipe, SerializedRecipe.class);

            VersionTag.ConflictCheckResult ccr;
            // For a recipe not yet stored, a null existing tag is compared with the client's tag.
            if (existingRecipe != null) {
                ccr = conflictCheckService.checkConflict(existingRecipe.versionTag, newRecipe.versionTag);
            } else {
                ccr = conflictCheckService.checkConflict(null, newRecipe.versionTag);
            }
            if (!ccr.canBeSaved) {
                // When the save would conflict, whatever message the service set is replaced by
                // this fixed text.
                ccr.message = "This recipe is being edited by more than one user.";
            }
            writeJSON(resp, ccr);
        }
    }

    @AuditInline
    @RequestMapping("/api/flow/recipes/create")
    public void create(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String recipe, @RequestParam(value = "scriptData", required = false) String scriptData) throws Exception {
        // Parsed outside the try, so a malformed recipe parameter throws without the failure audit
        // event; inside the try, sr is known to be non-null for the catch block.
        SerializedRecipe sr = JSON.parse(recipe, SerializedRecipe.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            logger.info("Create recipe of type: " + sr.type);

            if (StringUtils.isBlank(sr.name)) {
                throw ErrorContext.iae("Recipe has no name");
            }
            // Ensure there is no duplicate
            if (recipesDAO.getOrNullUnsafe(projectKey, sr.name) != null) {
                // On a name collision the recipe is renamed rather than rejected; sr.name is
                // reassigned, so the saved recipe, the commit message and the audit event use the
                // new name.
                sr.name = saveService.transmogrifyName(projectKey, sr.name);
            }

            // Shaker script data is round-tripped through SerializedShakerScript and re-serialized
            // with JSON.pretty, so it is stored in the pretty-printed form of that class.
            if (sr.type.equals("shaker")) {
                SerializedShakerScript sss = JSON.parse(scriptData, SerializedShakerScript.class);
                scriptData = JSON.pretty(sss);
            }

            SerializedRecipe savedRecipe = saveService.create(u, projectKey, sr, scriptData);
            if (sr.type.equals("shaker")) {
                // For shaker recipes the result of saveService.create is replaced by the recipe
                // returned after the dependency update.
                savedRecipe = shakerFlowService.tryUpdateShakerRecipeDependencies(u, projectKey, sr.name);
            }
            // Forces the response to carry the final name held in sr, whichever object savedRecipe
            // now refers to.
            savedRecipe.name = sr.name;
            achievementsService.win(u, AchievementsService.AchievementId.LETS_GET_COOKING);

            // Uses the IF_NOT_ALL_EXPLICIT git commit policy, the same one saveRecipe uses when a
            // commit message is supplied.
            t.commit("Created recipe: " + projectKey + "." + sr.name, 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            writeJSON(resp, savedRecipe);
            auditTrailService.generic("recipe-create")
                    .with("projectKey", projectKey)
                    .with("recipeType", sr.type)
                    .with("recipeName", sr.name)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("recipe-create", e)
                    .with("projectKey", projectKey)
                    .with("recipeType", sr.type)
                    .emit();
            throw e;
        }
    }

    /**
     * Runs in three phases: a read transaction to authenticate and check WRITE_CONF, validation
     * and script preprocessing outside any transaction, then a write transaction for the save
     * itself. Both try blocks emit the same recipe-save failure event, taking the project key from
     * the parsed recipe rather than from the request parameter.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/save")
    public void saveRecipe(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String recipe, @RequestParam(value = "scriptData", required = false) String scriptData, @RequestParam(value = "commitMessage", required = false) String commitMessage) throws Exception {
        SerializedRecipe sr = JSON.parse(recipe, SerializedRecipe.class);
        AuthCtx authCtx;
        try {
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            }
            // Validation runs after the read transaction has closed, so its errors reach the first
            // catch without a transaction open.
            checkNotNull(sr, "Empty recipe");
            if (StringUtils.isBlank(sr.name)) {
                throw ErrorContext.iae("Recipe has no name");
            }

            // Unlike create(), shaker normalization is skipped when no scriptData is sent.
            if (sr.type.equals("shaker") && scriptData != null) {
                SerializedShakerScript sss = JSON.parse(scriptData, SerializedShakerScript.class);
                scriptData = JSON.pretty(sss);
            }

            // Evaluation recipes may reference custom metrics that no longer exist: update the script data accordingly
            if (sr.type.equals(PredictionRecipesMeta.EVALUATION_META.getType()) && scriptData != null) {
                // This `_NT` call runs between the two transactions, before the write transaction
                // opens.
                scriptData = recipeSchemaChangeService.updateEvalRecipeScriptDataPossibleCustomMetrics_NT(projectKey, sr, scriptData);
            }
        } catch (Exception e) {
            auditTrailService.failure("recipe-save", e)
                    .with("projectKey", sr.projectKey)
                    .with("recipeName", sr.name)
                    .with("recipeType", sr.type)
                    .emit();
            throw e;
        }

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Saves with the AuthCtx captured in the first phase; the shaker dependency refresh
            // that follows replaces the returned recipe, as in create().
            SerializedRecipe savedRecipe = saveService.save(authCtx, projectKey, sr, scriptData);
            if (sr.type.equals("shaker")) {
                savedRecipe = shakerFlowService.tryUpdateShakerRecipeDependencies(authCtx, projectKey, sr.name);
            }
            savedRecipe.name = sr.name;

            // A non-blank commitMessage is used as the message with the IF_NOT_ALL_EXPLICIT
            // policy; otherwise a generated message is committed with the IF_AUTO policy.
            if (StringUtils.isNotBlank(commitMessage)) {
                t.commit(commitMessage, 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
            } else {
                t.commit("Saved recipe: " + projectKey + "." + sr.name, 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            }
            writeJSON(resp, savedRecipe);
            auditTrailService.generic("recipe-save")
                    .with("projectKey", sr.projectKey)
                    .with("recipeName", sr.name)
                    .with("recipeType", sr.type)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("recipe-save", e)
                    .with("projectKey", sr.projectKey)
                    .with("recipeName", sr.name)
                    .with("recipeType", sr.type)
                    .emit();
            throw e;
        }
    }

    /**
     * Audited declaratively: the ${...} placeholders name the request parameters projectKey,
     * origName and newName.
     */
    @AuditedCall({"msgType", "recipe-rename",
            "projectKey", "${projectKey}", "origName", "${origName}", "newName", "${newName}"})
    @RequestMapping("/api/flow/recipes/rename")
    public void renameRecipe(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String projectKey,
                          @RequestParam String origName,
                          @RequestParam String newName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            logger.info("Rename recipe: " + origName + " -> " + newName);
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The rename receives the open write transaction t, and the commit right after keeps
            // what it changed; an exception skips the commit.
            saveService.rename(authCtx, t, projectKey, origName, newName);
            t.commit("Renamed recipe " + origName + " to " + newName);
        }
    }

    /**
     * Computes, without saving anything, how the shaker's proposed output schema compares with the
     * dataset behind the recipe's "main" output. The assert on the type only runs when assertions
     * are enabled.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/get-shaker-save-impact")
    public void getShakerSaveImpact(HttpServletRequest req, HttpServletResponse resp, String projectKey, @RequestParam String recipe, @RequestParam String shaker, @RequestParam String outputSchema) throws Exception {
        SerializedRecipe sa = JSON.parse(recipe, SerializedRecipe.class);
        assert(sa.type.equals("shaker"));
        DataService.ShakerRecipeSchema srs = null;
        // When outputSchema is null, srs stays null and is passed as is to
        // getSchemaUpdateResult_NT.
        if (outputSchema != null) {
            srs = JSON.parse(outputSchema, DataService.ShakerRecipeSchema.class);
        }
        AuthCtx authCtx;
        SerializedRecipe.RecipeOutput ro;
        Dataset dataset;
        Schema inputDatasetSchema;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The recipe's project key is overwritten with the checked one before its output
            // reference is resolved.
            sa.projectKey = projectKey;

            ro = sa.getSingleOutput("main");
            logger.info("Checking schema compatibility for " + sa.name);

            // Resolves the output reference relative to the recipe's project, then loads the
            // dataset and the input dataset schema while the read transaction is still open.
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(sa.projectKey, ro.ref);
            dataset =  datasetAccessService.getMandatory(loc);

            inputDatasetSchema = shakerFlowService.getInputDatasetSchema(sa);
        }

        // The comparison runs after the read transaction has closed, on the values captured inside
        // it; both boolean arguments are false.
        writeJSON(resp,  shakerFlowService.getSchemaUpdateResult_NT(authCtx, ro.ref, srs, dataset, false, false, inputDatasetSchema));
    }

    /**
     * Authenticates and checks WRITE_CONF in a short read transaction, then computes the impact
     * outside it with the `_NT` service method.
     */
    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/get-computable-save-impact")
    public void getComputableSaveImpact(HttpServletRequest req, HttpServletResponse resp, String projectKey,
            @RequestParam String recipe, @RequestParam String payload) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        SerializedRecipe sr = JSON.parse(recipe, SerializedRecipe.class);
        // Overwriting the parsed recipe's project key makes the impact target the project whose
        // privilege was just checked.
        sr.projectKey = projectKey;

        writeJSON(resp, recipeSchemaService.computeSaveImpact_NT(authCtx, sr, payload));
    }

    @AuditNotNeeded
    @RequestMapping("/api/flow/recipes/get-computable-save-impacts")
    public void getComputableSaveImpacts(HttpServletRequest req, HttpServletResponse resp, String projectKey,
                                               @RequestParam String recipes, @RequestParam String payloads) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // recipes and payloads are parallel JSON arrays: the payload at index i belongs to the
        // recipe at index i.
        List<SerializedRecipe> srs = JSON.parse(recipes, new TypeToken<ArrayList<SerializedRecipe>>(){});
        List<String> rds = JSON.parse(payloads, new TypeToken<ArrayList<String>>(){});
        // A length mismatch is rejected before any computation.
        if (srs.size() != rds.size()) {
            throw new IllegalArgumentException("Recipes and payloads don't have the same length");
        }

        // The per-recipe results are summed. Example: two recipes returning 3 and 1
        // incompatibilities give totalIncompatibilities 4, with computables concatenated in recipe
        // order.
        int i = 0;
        RecipeSchemaService.RecipeSchemaAutoupdateResult acc = new RecipeSchemaService.RecipeSchemaAutoupdateResult();
        for (SerializedRecipe sr : srs) {
            sr.projectKey = projectKey;
            RecipeSchemaService.RecipeSchemaAutoupdateResult add = recipeSchemaService.computeSaveImpact_NT(authCtx, sr, rds.get(i++));
            acc.totalIncompatibilities += add.totalIncompatibilities;
            acc.computables.addAll(add.computables);
        }

        writeJSON(resp, acc);
    }

    /**
     * Checks READ_CONF, then updates the received computables in place for compatibility with a
     * saved model's input, and returns that same list as the response body.
     */
    @AuditedCall({"msgType", "recipe-update-sm-usabilities",
            "projectKey", "${projectKey}", "predictionType", "${predictionType}"})
    @RequestMapping("/api/flow/recipes/update-sm-usabilities")
    @ResponseBody
    public List<UsabilityComputer.UsableComputable> updateSavedModelUsabilities(HttpServletRequest req, @RequestParam final String projectKey,
            @RequestParam final Boolean inputModelNeedsDataFolder, @RequestParam final String inputModelPredictionTypeAsString,
            @RequestParam final List<UsabilityComputer.UsableComputable> computables) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        PredictionMLTask.PredictionType inputModelPredictionType = null;
        // A blank prediction type becomes null; a non-blank value must match a PredictionType
        // constant name exactly, or valueOf throws IllegalArgumentException.
        if (StringUtils.isNotBlank(inputModelPredictionTypeAsString)) {
            inputModelPredictionType = PredictionMLTask.PredictionType.valueOf(inputModelPredictionTypeAsString);
        }

        for (UsabilityComputer.UsableComputable computable : computables) {
            computable.checkPredictionSMInputCompatibilityForRecipes(inputModelNeedsDataFolder, inputModelPredictionType);
        }
        return computables;
    }

    /**
     * Parsing of the location, schema and optional extraOptions happens before the write
     * transaction; computableType must name an FCType constant, checked by valueOf inside the
     * transaction.
     */
    @AuditedCall({"msgType", "dataset-save-schema",
            "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/flow/recipes/save-output-schema")
    public void saveRecipeOutputSchema(HttpServletRequest req, HttpServletResponse resp, String projectKey,
            @RequestParam String computableType, @RequestParam String computableId,
            @RequestParam String newSchema, @RequestParam boolean dropAndRecreate, @RequestParam boolean synchronizeMetastore,
            @RequestParam(required = false) String extraOptions) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, computableId);
        Schema newSchemaObj = JSON.parse(newSchema, Schema.class);
        JsonObject extra = StringUtils.isNotBlank(extraOptions) ? JSON.parse(extraOptions, JsonObject.class) : null;

        Callable<RecipeSaveService.RecipeSchemaUpdatedWarnings> delayedUpdateResult;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The service returns a Callable instead of a finished result; it is run only after
            // the commit and after the transaction has closed.
            delayedUpdateResult =  recipeSchemaService.updateComputableOutputSchemaForRecipe(t.getUser(), projectKey, FlowComputable.FCType.valueOf(computableType), loc, newSchemaObj, dropAndRecreate, synchronizeMetastore, extra);
            t.commit("Updated schema of " + loc.getFullName() + " from recipe in project " + projectKey);
        }
        // The warnings are computed when call() runs, after the schema change has been committed,
        // and are what the client receives.
        writeJSON(resp, delayedUpdateResult.call());
    }

    /**
     * Response of get-with-inline-script: the stored recipe, its payload as a string (null when
     * the recipe has none) and the code-studio flag.
     */
    public static class RecipeWithScript {
        public SerializedRecipe recipe;
        public String script;
        public boolean canEditInCodeStudio;
    }

    @AuditedCall({"msgType", "recipes-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/recipes/list")
    public void listRecipes(HttpServletRequest req, HttpServletResponse resp, String projectKey) throws Exception {
        List<SerializedRecipe.RecipeListItem> heads = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                // Each recipe is wrapped on its own, so one that fails to turn into a list item is
                // logged and skipped instead of failing the whole list.
                try {
                    SerializedRecipe.RecipeListItem head = new SerializedRecipe.RecipeListItem(sr);
                    taggableObjectsService.setEditionInfoFromTags(sr, head);
                    heads.add(head);
                } catch (Exception e) {
                    logger.error("Failed to read recipe " + sr.name, e);
                }
            }
        }
        writeJSON(resp, heads);
    }

    /**
     * The tag filter is parsed before any transaction; recipes whose tags do not match are counted
     * in filteredOut instead of being returned. Unlike listRecipes, a failing list item here
     * aborts the request.
     */
    @AuditedCall({"msgType", "recipes-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/flow/recipes/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp, String projectKey, String tagFilter) throws Exception {
        TagFilterUtils.TagFilter tf = JSON.parse(tagFilter, TagFilterUtils.TagFilter.class);
        TaggableObjectsService.FilteredTaggableItems<SerializedRecipe.RecipeListItem> heads = new TaggableObjectsService.FilteredTaggableItems<>();
        AuthCtx u;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);

            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                if (!TagFilterUtils.matches(tf, sr.tags)) {
                    heads.filteredOut++;
                    continue;
                }

                SerializedRecipe.RecipeListItem head = new SerializedRecipe.RecipeListItem(sr);
                taggableObjectsService.setEditionInfoFromTags(sr, head);
                heads.items.add(head);
            }
        }
        // Interest data is added after the read transaction has closed, using the DSS user behind
        // the AuthCtx.
        interestsService.enrichListItems(u.getAssociatedDSSUser(), projectKey, heads.items);
        writeJSON(resp, heads);
    }

    @AuditedCall({"msgType", "recipes-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/recipes/list-names")
    public void listNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        List<String> datasetsNames;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Returns whatever recipesDAO.listUsedNames reports for the project, after a READ_CONF
            // check.
            datasetsNames = recipesDAO.listUsedNames(projectKey);
        }
        writeJSON(resp, datasetsNames);
    }

    @AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping("/api/flow/recipes/get")
    public void getRecipe(HttpServletRequest req, HttpServletResponse resp, String projectKey, String name) throws Exception {
        SerializedRecipe recipe;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Read inside the transaction and written to the response after it closes.
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
        }
        writeJSON(resp, recipe);
    }

    @AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping("/api/flow/recipes/get-with-inline-script")
    public void getWithScript(HttpServletRequest req, HttpServletResponse resp, String projectKey, String name) throws Exception {
        RecipeWithScript ret = new RecipeWithScript();
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            ret.recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
            // The payload may be null for recipes without an inline script.
            ret.script = recipesDAO.getPayloadOrNull(projectKey, name);
            // For EDA recipes the payload is parsed by the recipe's meta and re-serialized with
            // JSON.json, so the client receives that serialized form instead of the stored string.
            if (RecipeRegistry.getMeta(ret.recipe) instanceof EDARecipeMeta) {
                EDARecipeMeta meta = (EDARecipeMeta) RecipeRegistry.getMeta(ret.recipe);
                ret.script = JSON.json(meta.parsePayload(ret.script));
            }
            ret.canEditInCodeStudio = this.codeStudioTemplatesService.canEditInCodeStudio();
        }
        writeJSON(resp, ret);
    }

    /**
     * The audit event is emitted before the fragments are computed, so it is recorded even if
     * computeInsertableCodeFragments throws.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/get-insertable-fragments")
    public void getInsertableFragments(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String recipe) throws Exception {
        SerializedRecipe sr = JSON.parse(recipe, SerializedRecipe.class);
        Object fragments;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // The computer is bound to the project and the caller, then asked for code fragments
            // for the recipe parsed from the request.
            InsertableFragmentsComputer ifc = new InsertableFragmentsComputer(projectKey, authService.getMandatoryUser(req));
            auditTrailService.generic("get-insertable-fragments")
                    .with("projectKey", projectKey)
                    .with("recipeName", sr.name)
                    .emit();
            fragments = ifc.computeInsertableCodeFragments(sr);
        }
        writeJSON(resp, fragments);
    }


    @AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping("/api/flow/recipes/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, String projectKey, String name) throws Exception {
        AuthCtx u;
        NavigatorService.RecipeFullInfo info;
        try (Transaction t = transactionService.beginRead()) {
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            u = authService.getMandatoryUser(req);

            // Collected inside the read transaction; addInfo_NT then adds caller-specific
            // information after it closes.
            info = navigatorService.getRecipeFullInfo(projectKey, name);
        }
        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);
    }

    @AuditedCall({"msgType", "creating-recipes-get", "computables", "${computables}"})
    @RequestMapping("/api/flow/recipes/get-creating-recipes")
    public void getCreatingRecipes(HttpServletRequest req, HttpServletResponse resp, String computables) throws Exception {
        // Each reference carries its own project key, so privileges are checked per referenced
        // object and the first failing check aborts the whole request.
        List<TaggableObjectsService.TaggableObjectRef> parsedComputables = JSON.parse(computables, new TypeToken<ArrayList<TaggableObjectsService.TaggableObjectRef>>(){});
        List<NavigatorService.CreatingRecipeFullInfo> recipes = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            for (TaggableObjectsService.TaggableObjectRef objectRef : parsedComputables)  {
                projectsService.checkPerm(req, objectRef.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                NavigatorService.CreatingRecipeFullInfo creatingRecipe = navigatorService.getCreatingRecipe(objectRef.projectKey, objectRef.type, objectRef.id);
                // Objects for which no creating recipe is found are left out of the response.
                if (creatingRecipe != null) {
                    recipes.add(creatingRecipe);
                }
            }
        }
        writeJSON(resp, recipes);
    }

    /**
     * Defaults to conflict false and notebook null, which is what is returned when no associated
     * notebook exists or its code matches the recipe.
     */
    static class NotebookConflictResponse {
        boolean conflict;
        String notebook;
    }

    @AuditedCall({"msgType", "recipe-check-notebook-edition", "projectKey", "${projectKey}", "recipeName", "${name}"})
    @RequestMapping("/api/flow/recipes/check-notebook-edition")
    public void checkNotebookEdition(HttpServletRequest req, HttpServletResponse resp, String projectKey, String name) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            liu.failIfNoSafeCode("create a Jupyter notebook");

            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
            String recipeCode = recipesDAO.getPayloadOrNull(projectKey, name);
            final String recipeType = recipe.getType();

            // Check that we are working on a valid recipe
            if (!PythonRecipeMeta.META.getType().equals(recipeType) &&
                    !PySparkRecipeMeta.META.getType().equals(recipeType) &&
                    !RRecipeMeta.META.getType().equals(recipeType) &&
                    !SparkRRecipeMeta.META.getType().equals(recipeType) &&
                    !SparkScalaRecipeMeta.META.getType().equals(recipeType) &&
                    !JuliaRecipeMeta.META.getType().equals(recipeType)) {
                throw ErrorContext.iae("Invalid recipe type: " + recipeType);
            }

            // Check that we have access to code
            if (PythonRecipeMeta.META.getType().equals(recipeType) ||
                    PySparkRecipeMeta.META.getType().equals(recipeType) ||
                    RRecipeMeta.META.getType().equals(recipeType) ||
                    SparkRRecipeMeta.META.getType().equals(recipeType) ||
                    SparkScalaRecipeMeta.META.getType().equals(recipeType) ||
                    JuliaRecipeMeta.META.getType().equals(recipeType)) {
                // The license check lists the same six types as the type check above, so it
                // applies to every recipe that got past that check.
                licenseEnforcementService.checkRegularCodeAllowed(liu);
            }

            final NotebookConflictResponse response = new NotebookConflictResponse();

            // Without an associated notebook, the response keeps its defaults and no conversion is
            // done.
            JupyterUtils.JupyterNotebookListEntry jupy = jupyterService.getNotebookForAssociatedRecipe(projectKey, name);
            if (jupy != null) {
                RelFile nbFile = jupyterService.getNotebookFile(jupy.projectKey, jupy.name);

                // The notebook file is read through the open read transaction, parsed as a JSON
                // object and converted to recipe code for the recipe's type.
                String nbRecipeCode = codeConvService.notebookToRecipe(recipeType,
                    JsonParser.parseString(t.readStringUTF8(nbFile)).getAsJsonObject());
                // Run the recipe code through a notebook round trip so both sides are compared in the same form
                String recipeCodeStrandardized = codeConvService.notebookToRecipe(recipeType,
                        codeConvService.recipeToNotebook(recipeType, recipeCode, null));
                // Any difference after normalization counts as a conflict, and the notebook's name
                // is returned so the client can refer to it.
                if (!recipeCodeStrandardized.equals(nbRecipeCode)) {
                    response.conflict = true;
                    response.notebook = jupy.name;
                }
            }

            writeJSON(resp, response);
        }
    }

    /**
     * POST only. Unlike the other handlers, the recipe is read with getMandatory rather than
     * getMandatoryUnsafe, and the type and SQL license checks run after the read transaction has
     * closed.
     */
    @AuditInline
    @RequestMapping(value = "/api/flow/recipes/edit-in-sql-notebook", method = RequestMethod.POST)
    public void editInSQLNotebook(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String recipeName)
            throws Exception {
        AuthCtx liu;
        SerializedRecipe recipe;
        String recipeCode;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            recipe = recipesDAO.getMandatory(projectKey, recipeName);
            recipeCode = recipesDAO.getPayloadOrNull(projectKey, recipeName);
        }
        // Only SQL query recipes can be opened this way; other types fail here before any notebook
        // is touched.
        ErrorContext.check(Objects.equals(recipe.type, SQLQueryRecipeMeta.META.getType()), "Recipe is not a SQL query recipe");
        licenseEnforcementService.checkSQLAllowed(liu);

        // The recipe code is trimmed before it is handed to getOrCreateForSQLRecipe.
        SQLNotebook notebook = sqlNotebooksService.getOrCreateForSQLRecipe(liu, recipe, recipeCode.trim());

        // The response pairs the notebook id with the id of the last entry in notebook.cells.
        writeJSON(resp, new JSON.JsonBuilder()
                .kv("notebookId", notebook.id)
                .kv("cellId", notebook.cells.get(notebook.cells.size() - 1).id)
                .get());
        // This success event is emitted after the response is written; the handler has no failure
        // event.
        auditTrailService.generic("recipe-edit-in-notebook")
                .with("projectKey", projectKey)
                .with("notebookName", notebook.name)
                .with("forRecipe", recipe.name)
                .emit();
    }

    /**
     * Creates a Jupyter notebook for a code recipe inside a write transaction, with the same
     * privilege, code and type checks as checkNotebookEdition, then commits, audits, and emits a
     * failure event and rethrows on error.
     */
    @AuditInline
    @RequestMapping("/api/flow/recipes/edit-in-notebook")
    public void editInNotebook(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String projectKey,
                                  @RequestParam String name,
                                  @RequestParam(value = "codeEnvSelection", required = false) String codeEnvSelectionStr,
                                  @RequestParam(value = "containerSelection", required = false) String containerSelectionStr) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, name);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            final AuthCtx liu = authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            liu.failIfNoSafeCode("create a Jupyter notebook");

            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, name);
            final String recipeType = recipe.getType();

            // Check that we are working on a valid recipe
            if (!PythonRecipeMeta.META.getType().equals(recipeType) &&
                !PySparkRecipeMeta.META.getType().equals(recipeType) &&
                !RRecipeMeta.META.getType().equals(recipeType) &&
                !SparkRRecipeMeta.META.getType().equals(recipeType) &&
                !SparkScalaRecipeMeta.META.getType().equals(recipeType) &&
                !JuliaRecipeMeta.META.getType().equals(recipeType)) {
                throw ErrorContext.iae("Invalid recipe type: " + recipeType);
            }

            // Check that we have access to code
            if (PythonRecipeMeta.META.getType().equals(recipeType) ||
                    PySparkRecipeMeta.META.getType().equals(recipeType) ||
                    RRecipeMeta.META.getType().equals(recipeType) ||
                    SparkRRecipeMeta.META.getType().equals(recipeType) ||
                    SparkScalaRecipeMeta.META.getType().equals(recipeType) ||
                    JuliaRecipeMeta.META.getType().equals(recipeType)) {
                licenseEnforcementService.checkRegularCodeAllowed(liu);
            }

            // Both selections are optional: a blank or missing string yields null, which is passed
            // to createNotebookForRecipe as is.
            CodeEnvSelection codeEnvSelection = (StringUtils.isNotBlank(codeEnvSelectionStr)) ? JSON.parse(codeEnvSelectionStr, CodeEnvSelection.class) : null;
            ContainerExecSelection containerSelection = (StringUtils.isNotBlank(containerSelectionStr)) ? JSON.parse(containerSelectionStr, ContainerExecSelection.class) : null;
            JupyterUtils.JupyterNotebookListEntry nb = jupyterService.createNotebookForRecipe(liu, projectKey, loc, codeEnvSelection, containerSelection);
            // The notebook name is written to the response before the commit; the commit message
            // records the recipe's full name and its type as the language.
            writeJSON(resp, new Id(nb.name));
            t.commit("Created Jupyter notebook '" + nb.name + "' for recipe '" + loc.getFullName() + "' (lang=" + recipe.getType() + ")");
            auditTrailService.generic("recipe-edit-in-notebook")
                    .with("projectKey", projectKey)
                    .with("notebookName", nb.name)
                    .with("forRecipe", loc.getFullName())
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("recipe-edit-in-notebook", e)
                    .with("projectKey", projectKey)
                    .emit();
            throw e;
        }
    }

    /**
     * Shared logger for this controller's handlers, under the "dku.recipes.crud" category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.crud");

}
