package com.daltetra.dip.code;

import com.daltetra.common.stereotype.TransactionStronglyDiscouraged;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUsage;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.CodeStudioTemplatesDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.IStandardDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.custompython.CustomPythonDatasetMeta;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.lambda.mgmt.LambdaServicesDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.plugins.model.CustomCodeRecipeDesc;
import com.daltetra.dip.recipes.MetaWithFixedCodeEnv;
import com.daltetra.dip.recipes.MetaWithModelCodeEnv;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnvContainerPayload;
import com.daltetra.dip.recipes.ParamsWithFixedCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.SelectableCodeEnvContainer;
import com.daltetra.dip.recipes.customcode.CustomCodeRecipeMeta;
import com.daltetra.dip.recipes.customcode.LoadedCustomCodeRecipeDesc;
import com.daltetra.dip.reports.Report;
import com.daltetra.dip.reports.ReportsDAO;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioMeta;
import com.daltetra.dip.scheduler.scenarios.ScenarioRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lists which objects use which code environments, across projects and project-less Code Studio
 * templates. An optional environment filter narrows the result.
 */
@Service
public class CodeEnvUsagesService {
    /**
     * The hash code of the hidden project key is appended after the trailing underscore. For
     * example, "ABC" becomes "PROJECT_NOT_ACCESSIBLE_64578".
     */
    public static final String PROJECT_NOT_ACCESSIBLE_REF = "PROJECT_NOT_ACCESSIBLE_";
    public static final String OBJECT_NOT_ACCESSIBLE_REF = "OBJECT_NOT_ACCESSIBLE";
    /**
     * Pseudo project key for project-less usages. Only admins get these unmasked.
     */
    public static final String GLOBAL_NO_PROJECT = "__DKU_ANY_PROJECT__";

    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ScenariosDAO scenariosDAO;
    @Autowired
    private WebAppsDAO webAppsDAO;
    @Autowired
    private ReportsDAO reportsDAO;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private AgentToolsDAO agentToolsDAO;
    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;
    @Autowired
    private LLMSMMgmtService llmSMMgmtService;
    @Autowired
    private MLBaseService mLBaseService;
    @Autowired
    private LambdaServicesDAO lambdaServicesDAO;
    @Autowired
    private IJupyterService jupyterService;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private CodeStudioTemplatesDAO codeStudioTemplatesDAO;

    /**
     * Collects usages first, with no transaction held, then checks privileges once per distinct
     * project in a single read transaction. Usages in projects the caller cannot read the
     * configuration of are masked in place, so the returned objects are the ones listUsages_AT
     * produced.
     */
    public List<CodeEnvUsage> listUsagesAnonymize_NT(AuthCtx authCtx, UsedCodeEnvRef env, String... projectKeys) throws IOException {
        List<CodeEnvUsage> codeEnvUsages = listUsages_AT(env, projectKeys);
        Set<String> projectsHavingPrivileges;
        try (Transaction t = transactionService.beginRead()) {
            projectsHavingPrivileges = codeEnvUsages.stream()
                    .map(c -> c.projectKey)
                    .distinct()
                    .filter(p -> {
                        // A failed privilege check counts as no access, so the usage is masked
                        // rather than the whole call failing.
                        try {
                            if (GLOBAL_NO_PROJECT.equals(p)) {
                                return authCtx.isAdmin();
                            } else {
                                return permissionsService.hasProjectPrivilege(authCtx, p, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                            }
                        } catch (Exception e) {
                            logger.warnV(e, "Couldn't get project privilege for project '%s'", p);
                            return false;
                        }
                    })
                    .collect(Collectors.toSet());
        }
        return codeEnvUsages.stream()
                .map(c -> {
                    if (projectsHavingPrivileges.contains(c.projectKey)) {
                        return c;
                    } else {
                        // The same project always yields the same masked key, so usages from one
                        // hidden project still group together.
                        c.projectKey = PROJECT_NOT_ACCESSIBLE_REF + c.projectKey.hashCode();
                        c.objectId = OBJECT_NOT_ACCESSIBLE_REF;
                        c.notAccessible();
                        return c;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * A null or empty key list means every project plus the global pseudo project.
     */
    @TransactionStronglyDiscouraged
    public List<CodeEnvUsage> listUsages_AT(UsedCodeEnvRef env, String... projectKeys) throws IOException {
        if (projectKeys != null && projectKeys.length != 0) {
            return listUsages_AT(env, Arrays.asList(projectKeys));
        } else {
            List<String> allProjectKeys = Lists.newArrayList(projectsService.listKeys());
            // Pseudo project key standing for global (project-less) usages
            allProjectKeys.add(GLOBAL_NO_PROJECT);
            return listUsages_AT(env, allProjectKeys);
        }
    }


    @TransactionStronglyDiscouraged
    public List<CodeEnvUsage> listUsages_AT(UsedCodeEnvRef env, List<String> projectKeys) throws IOException {
        // Only enforced when assertions are enabled. A null list otherwise fails in the loop
        // below.
        assert projectKeys != null;

        List<CodeEnvUsage> usages = Lists.newArrayList();
        for (String projectKey : projectKeys) {
            usages.addAll(listUsages_AT(env, projectKey));
        }
        return usages;
    }

    /**
     * Usages for one project, or for the global pseudo key, already filtered to env when env is
     * non-null. Each kind of object is checked under its own error guard, so one failing kind is
     * logged and skipped instead of failing the project.
     */
    @TransactionStronglyDiscouraged
    public List<CodeEnvUsage> listUsages_AT(final UsedCodeEnvRef env, String projectKey) throws IOException {
        PerfUtils.markSlowCode();

        // Only enforced when assertions are enabled.
        assert StringUtils.isNotBlank(projectKey);
        List<AnalysisCoreParams> analysisCoreParamsList;
        List<CodeEnvUsage> usages = Lists.newArrayList();
        List<SavedModel> savedModelList;

        // Global usages: Code Studio templates
        if (GLOBAL_NO_PROJECT.equals(projectKey)) {
            // Joins the caller's read transaction if one is open, otherwise begins one.
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                for (CodeStudioTemplate ct : codeStudioTemplatesDAO.listUnsafe()) {
                    skipOnError(() -> usages.addAll(CodeStudioRegistry.getMeta(ct).collectUsages(ct)),
                            "Failed to check usages in Code Studio template. Skipping.");
                }
            }
            return filterUsages(env, usages);
        }
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // If the project itself cannot be read, the remaining kinds of object are not tried,
            // and the result is empty.
            if (!skipOnError(() -> usages.addAll(listTOUsages_T(projectsService.getMandatoryUnsafe(projectKey))),
                    "Failed to check usages in project %s. Skipping.", projectKey)) {
                return filterUsages(env, usages);
            }

            skipOnError(() -> addNotebookUsages_T(usages, projectKey),
                    "Failed to check usages in notebooks for project %s. Skipping.", projectKey);
            // Recipes, datasets and scenarios use skipOnThrow, which also catches Errors. Within
            // any kind, the first failing object skips the rest of that kind for this project.
            skipOnThrow(() -> addUsages_T(recipesDAO, usages, projectKey),
                    "Failed to check usages in recipes for project %s. Skipping.", projectKey);
            skipOnThrow(() -> addUsages_T(datasetsDAO, usages, projectKey),
                    "Failed to check usages in datasets for project %s. Skipping.", projectKey);
            skipOnThrow(() -> addUsages_T(scenariosDAO, usages, projectKey),
                    "Failed to check usages in scenarios for project %s. Skipping.", projectKey);
            skipOnError(() -> addUsages_T(webAppsDAO, usages, projectKey),
                    "Failed to check usages in webapps for project %s. Skipping.", projectKey);
            skipOnError(() -> addUsages_T(reportsDAO, usages, projectKey),
                    "Failed to check usages in reports for project %s. Skipping.", projectKey);
            skipOnError(() -> addUsages_T(retrievableKnowledgeDAO, usages, projectKey),
                    "Failed to check usages in Knowledge Banks for project %s. Skipping.", projectKey);
            skipOnError(() -> addUsages_T(agentToolsDAO, usages, projectKey),
                    "Failed to check usages in agent tools for project %s. Skipping.", projectKey);
            skipOnError(() -> addUsages_T(lambdaServicesDAO, usages, projectKey),
                    "Failed to check usages in api services for project %s. Skipping.", projectKey);
            // These only list the objects inside the transaction. Their usages are collected
            // below, after it closes, because listTOUsages_NT opens its own transactions.
            analysisCoreParamsList = emptyOnError(() -> analysisCRUDService.listCoreUnsafe(projectKey, null),
                    "Failed to list analyses in project %s. Skipping.", projectKey);
            savedModelList = emptyOnError(() -> savedModelsDAO.listUnsafe(projectKey),
                    "Failed to list saved models in project %s. Skipping.", projectKey);
        }
        // Analyses and saved models are inspected outside of the read transaction
        for (AnalysisCoreParams acp : analysisCoreParamsList) {
            // Unlike the DAO loops above, each analysis and saved model is guarded on its own, so
            // one failure skips only that object.
            skipOnError(() -> usages.addAll(listTOUsages_NT(acp)),
                    "Failed to check usages in analyses for project %s. Skipping.", projectKey);
        }
        for (SavedModel sm : savedModelList) {
            skipOnError(() -> usages.addAll(listTOUsages_NT(sm)),
                    "Failed to check usages in saved models for project %s. Skipping.", projectKey);
        }
        return filterUsages(env, usages);
    }

    /**
     * Must run inside a read transaction, since listTOUsages_T may read notebook files from the
     * current transaction.
     */
    private <T_Service extends TaggableObjectsService.TaggableObject> void addUsages_T(@NonNull IStandardDAO<T_Service> servicesDAO, @NonNull List<CodeEnvUsage> usages, @NonNull String projectKey) throws IOException {
        for (T_Service service : servicesDAO.listUnsafe(projectKey)) {
            usages.addAll(listTOUsages_T(service));
        }
    }

    private void addNotebookUsages_T(@NonNull List<CodeEnvUsage> usages, @NonNull String projectKey) throws IOException {
        for (JupyterUtils.JupyterNotebookListEntry listEntry : jupyterService.listUnsafe(null, projectKey)) {
            usages.addAll(listTOUsages_T(listEntry));
        }
    }

    /**
     * Returns true if the action completed, and false if it threw an Exception, which is logged.
     * Errors are not caught and propagate.
     */
    public static <E extends Exception> boolean skipOnError(@NonNull ThrowingRunnable<E> action, @PrintFormat @NonNull String details, Object... args) {
        try {
            action.run();
            return true;
        } catch (Exception e) {
            logger.warnV(e, details, args);
            return false;
        }
    }

    /**
     * Catches Throwable, Errors included, so nothing escapes. The outcome is only visible in the
     * log.
     */
    public static <E extends Exception> void skipOnThrow(@NonNull ThrowingRunnable<E> action, @PrintFormat @NonNull String details, Object... args) {
        try {
            action.run();
        } catch (Throwable e) {
            logger.warnV(e, details, args);
        }
    }

    /**
     * On an Exception, returns an immutable empty list, so callers must not add to the result.
     * Errors propagate.
     */
    public static <T, E extends Exception> List<T> emptyOnError(@NonNull ThrowingSupplier<List<T>, E> supplier, @PrintFormat @NonNull String details, Object... args) {
        try {
            return supplier.get();
        } catch (Exception e) {
            logger.warnV(e, details, args);
            return Collections.emptyList();
        }
    }

    /**
     * A null env returns the same mutable list. Otherwise the result is an unmodifiable copy
     * keeping only usages whose language and name both match. Two null names count as equal.
     */
    private List<CodeEnvUsage> filterUsages(@Nullable UsedCodeEnvRef env, @NonNull List<CodeEnvUsage> usages) {
        if (env == null) {
            return usages;
        } else {
            logger.info("Filtering usages to a single env");
            return usages.stream()
                    .filter(usage -> usage.envLang == env.envLang && StringUtils.equals(usage.envName, env.envName))
                    .toList();
        }
    }

    /**
     * Usages declared directly by one object, dispatched on its runtime type. Types not handled
     * here yield an empty list. Notebook entries need an open read transaction.
     */
    public List<CodeEnvUsage> listTOUsages_T(TaggableObjectsService.TaggableObject object) throws IOException {
        String projectKey = object.getProjectKey();

        List<CodeEnvUsage> usages = Lists.newArrayList();

        if (object instanceof SerializedProject sp) {
            ProjectCodeEnvsSelection projectEnvSettings = sp.settings.codeEnvs;
            // The Python and R project defaults are recorded separately. A null result adds
            // nothing for that language.
            String pythonDefault = new CodeEnvSelector().getProjectDefault(EnvLang.PYTHON, projectEnvSettings);
            if (pythonDefault != null) {
                usages.add(new CodeEnvUsage(EnvLang.PYTHON, pythonDefault, EnvUsage.PROJECT, projectKey, null));
            }
            String rDefault = new CodeEnvSelector().getProjectDefault(EnvLang.R, projectEnvSettings);
            if (rDefault != null) {
                usages.add(new CodeEnvUsage(EnvLang.R, rDefault, EnvUsage.PROJECT, projectKey, null));
            }
        } else if (object instanceof JupyterUtils.JupyterNotebookListEntry listEntry) {
            final RelFile rf = jupyterService.getNotebookFile(projectKey, listEntry.name);
            // Fails when no read transaction is open on this thread.
            TransactionRef t = TransactionContext.retrieveRead();
            JsonObject notebook = t.readObjectUnsafe(rf, JsonObject.class);

            final JupyterCodeEnvUtils.NotebookCodeEnvInfo kernelInfo = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(notebook);
            // Notebooks whose metadata gives no kernel info or no language are not counted.
            if (kernelInfo != null && kernelInfo.envLang != null) {
                usages.add(new CodeEnvUsage(kernelInfo.envLang, kernelInfo.envName, EnvUsage.NOTEBOOK, projectKey, listEntry.name));
            }
        } else if (object instanceof AnalysisCoreParams || object instanceof SavedModel) {
            // Nothing here, handled in listTOUsages_NT
        } else if (object instanceof SerializedRecipe sr) {
            RecipeMeta recipeMeta = RecipeRegistry.getMeta(sr.type);
            // Plugin recipes take their environment from the owning plugin, not from their own
            // params. The cast assumes every plugin-flagged recipe meta is a CustomCodeRecipeMeta.
            if (recipeMeta.getCategoryFlags().isPlugin) {
                CustomCodeRecipeMeta customRecipeMeta = (CustomCodeRecipeMeta) recipeMeta;
                EnvLang envLang = null;
                // Only Python and R plugin recipes are recorded. Other kinds leave envLang null
                // and add nothing.
                if (customRecipeMeta.getPluginDesc().desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.PYTHON) {
                    envLang = EnvLang.PYTHON;
                } else if (customRecipeMeta.getPluginDesc().desc.kind == CustomCodeRecipeDesc.CustomRecipeLanguage.R) {
                    envLang = EnvLang.R;
                }

                if (envLang != null) {
                    LoadedCustomCodeRecipeDesc recipeDesc = customRecipeMeta.getPluginDesc();
                    String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(recipeDesc.ownerPluginId);
                    // A null name from the plugin's selection adds nothing.
                    if (envName != null) {
                        usages.add(new CodeEnvUsage(envLang, envName, EnvUsage.RECIPE, projectKey, sr.getId()));
                    }
                }
            } else {
                // A non-plugin recipe can contribute from several sources at once: selectable
                // params, fixed params, its input model, and its stored payload.
                for (ParamsWithSelectableCodeEnv params : listParamsWithSelectableCodeEnv(object)) {
                    usages.addAll(params.collectCodeEnvUsage(object));
                }
                for (ParamsWithFixedCodeEnv params : listParamsWithFixedCodeEnv(object)) {
                    usages.addAll(params.collectCodeEnvUsage(object));
                }

                usages.addAll(listUsagesWithModelCodeEnv((SerializedRecipe) object));
                // Special case for recipes having codeEnv objects in their payloads
                for (ParamsWithSelectableCodeEnv params : listPayloadParamsWithSelectableCodeEnv(sr)) {
                    usages.addAll(params.collectCodeEnvUsage(object));
                }
            }

        } else if (object instanceof SerializedDataset sd) {
            DatasetHandler.DatasetMeta<?, ?> meta = DatasetHandlerFactory.getMeta(sd.type);
            // Custom dataset plugins are always recorded as Python usages of the plugin's
            // environment.
            if (meta instanceof CustomPythonDatasetMeta) {
                String pluginId = ((CustomPythonDatasetMeta) meta).getDesc().getOwnerPluginId();
                String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(pluginId);
                if (envName != null) {
                    usages.add(new CodeEnvUsage(EnvLang.PYTHON, envName, EnvUsage.DATASET, projectKey, sd.getId()));
                }
            } else {
                for (ParamsWithSelectableCodeEnv params : listParamsWithSelectableCodeEnv(object)) {
                    usages.addAll(params.collectCodeEnvUsage(object));
                }
            }
        } else if (object instanceof Scenario) {
            for (ParamsWithSelectableCodeEnv params : listParamsWithSelectableCodeEnv(object)) {
                usages.addAll(params.collectCodeEnvUsage(object));
            }
        } else if (object instanceof WebApp) {
            // A webapp may be recorded twice: once through its selectable params, and once through
            // its owning plugin.
            for (ParamsWithSelectableCodeEnv params : listParamsWithSelectableCodeEnv(object)) {
                usages.addAll(params.collectCodeEnvUsage(object));
            }
            WebAppMeta webAppMeta = WebAppRegistry.getMeta(((WebApp) object).type);
            if (webAppMeta instanceof CustomWebAppMeta) {
                CustomWebAppMeta customWebAppMeta = (CustomWebAppMeta) webAppMeta;
                String pluginId = customWebAppMeta.getOwnerPluginId();
                if (pluginId != null) {
                    String codeEnvName = new CodeEnvSelector().getCodeEnvNameForPlugin(pluginId);
                    EnvLang envLang = customWebAppMeta.getEnvLang();
                    // Both the plugin's environment name and the webapp language are required to
                    // record a usage.
                    if (codeEnvName != null && envLang != null) {
                        usages.add(new CodeEnvUsage(envLang, codeEnvName, EnvUsage.WEBAPP, object.getProjectKey(), object.getId()));
                    }
                }
            }
        } else if (object instanceof Report) {
            for (ParamsWithSelectableCodeEnv params : listParamsWithSelectableCodeEnv(object)) {
                usages.addAll(params.collectCodeEnvUsage(object));
            }
        } else if (object instanceof LambdaService) {
            for (ParamsWithSelectableCodeEnv params : listParamsWithSelectableCodeEnv(object)) {
                usages.addAll(params.collectCodeEnvUsage(object));
            }
        } else if (object instanceof RetrievableKnowledge) {
            usages.addAll((((RetrievableKnowledge) object).collectCodeEnvUsage(object)));
        } else if (object instanceof AgentTool at) {
            usages.addAll(at.collectCodeEnvUsage(object));
        }

        return usages;
    }

    /**
     * Covers analyses and saved models, whose model data is read outside any caller transaction.
     * Other types return an empty list.
     */
    @TransactionStronglyDiscouraged
    public List<CodeEnvUsage> listTOUsages_NT(TaggableObjectsService.TaggableObject object) throws IOException {
        PerfUtils.markSlowCode();
        List<CodeEnvUsage> usages = Lists.newArrayList();

        if (object instanceof AnalysisCoreParams) {
            AnalysisCoreParams acp = (AnalysisCoreParams) object;

            // Only listing the raw ML tasks needs a transaction. Completed models are then listed
            // outside it.
            for (MLTask mlTask : transactionService.runInTransaction(() -> analysisCRUDService.listRawMLTasks(acp.projectKey, acp.id))) {
                usages.addAll(mlTask.collectCodeEnvUsage(acp));
                MLTaskLoc loc = new MLTaskLoc(acp.projectKey, acp.id, mlTask.id);
                // Every completed model of every task is counted as a separate MODEL usage.
                for (FullModelId fmi : mLBaseService.listCompletedModelIds(loc)) {
                    usages.addAll(fmi.collectCodeEnvUsage(EnvUsage.MODEL));
                }
            }
        } else if (object instanceof SavedModel) {
            SavedModel sm = (SavedModel) object;

            List<FullModelId> fmis = listFmisInSavedModel(sm);
            for (FullModelId fmi : fmis) {
                usages.addAll(fmi.collectCodeEnvUsage(EnvUsage.SAVED_MODEL));
            }
        }
        return usages;
    }

    /**
     * Saved model types not listed below have no usable versions here and yield an empty list.
     */
    public List<FullModelId> listFmisInSavedModel(SavedModel sm) {
        PerfUtils.markSlowCode();
        switch (sm.getType()) {
            case PREDICTION:
                return predictionSMMgmtService.listUsableVersions(sm);
            case CLUSTERING:
                return clusteringSMMgmtService.listUsableVersions(sm);
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                return llmSMMgmtService.listUsableVersions(sm);
            default:
                return Collections.emptyList();
        }
    }

    /**
     * Only recipes whose meta has a model-provided environment are checked. Of their "model"
     * inputs, only the first counts, at that model's active version.
     */
    private List<CodeEnvUsage> listUsagesWithModelCodeEnv(SerializedRecipe sr) throws IOException {
        List<CodeEnvUsage> usages = new ArrayList<>();
        RecipeMeta recipeMeta = RecipeRegistry.getMeta(sr.type);
        if (recipeMeta instanceof MetaWithModelCodeEnv) {
            List<SerializedRecipe.RecipeInput> modelInputs = sr.getInputsForRole("model");
            if (!modelInputs.isEmpty()) {
                // Throws if the referenced saved model does not exist. In listUsages_AT this skips
                // the remaining recipes of the project.
                SavedModel inputModel = savedModelsDAO.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(sr.projectKey, modelInputs.get(0).ref));
                FullModelId fmi = new FullModelId(inputModel.projectKey, inputModel.id, inputModel.activeVersion);
                usages.addAll(fmi.collectCodeEnvUsage(EnvUsage.RECIPE));
            }
        }
        return usages;
    }

    /**
     * The fixed-environment params are stored in the recipe payload, not in its params. A null or
     * blank payload contributes nothing.
     */
    public List<ParamsWithFixedCodeEnv> listParamsWithFixedCodeEnv(TaggableObjectsService.TaggableObject object) throws IOException {
        List<ParamsWithFixedCodeEnv> usages = Lists.newArrayList();

        if (object instanceof SerializedRecipe) {
            SerializedRecipe sr = (SerializedRecipe) object;

            RecipeMeta recipeMeta = RecipeRegistry.getMeta(sr.type);
            if (recipeMeta instanceof MetaWithFixedCodeEnv) {
                String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
                if (StringUtils.isNotBlank(payload)) {
                    // The payload is parsed into the class declared by the recipe meta, which is
                    // expected to implement ParamsWithFixedCodeEnv.
                    ParamsWithFixedCodeEnv params = (ParamsWithFixedCodeEnv) JSON.parse(payload, ((MetaWithFixedCodeEnv) recipeMeta).getCodeEnvBearingParamsClass());
                    usages.add(params);
                }
            }
        }
        return usages;
    }

    /**
     * Returns the parsed payload container itself, not its individual users. A null or blank
     * payload contributes nothing.
     */
    public List<SelectableCodeEnvContainer> listParamsWithSelectableCodeEnvContainer(TaggableObjectsService.TaggableObject object) throws IOException {
        List<SelectableCodeEnvContainer> usages = Lists.newArrayList();

        if (object instanceof SerializedRecipe) {
            SerializedRecipe sr = (SerializedRecipe) object;

            RecipeMeta recipeMeta = RecipeRegistry.getMeta(sr.type);
            if (recipeMeta instanceof MetaWithSelectableCodeEnvContainerPayload) {
                String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
                if (StringUtils.isNotBlank(payload)) {
                    SelectableCodeEnvContainer params = (SelectableCodeEnvContainer) JSON.parse(payload,
                            ((MetaWithSelectableCodeEnvContainerPayload) recipeMeta).getCodeEnvBearingParamsClass());
                    usages.add(params);
                }
            }
        }
        return usages;
    }

    /**
     * Collects every params object that can carry a selectable environment. Each object is later
     * asked for its usages itself.
     */
    public List<ParamsWithSelectableCodeEnv> listParamsWithSelectableCodeEnv(TaggableObjectsService.TaggableObject object) throws IOException {
        List<ParamsWithSelectableCodeEnv> usages = Lists.newArrayList();

        if (object instanceof SerializedRecipe) {
            SerializedRecipe sr = (SerializedRecipe) object;

            RecipeMeta recipeMeta = RecipeRegistry.getMeta(sr.type);
            // A recipe can contribute both its params as a whole and the users nested in them.
            if (recipeMeta instanceof MetaWithSelectableCodeEnv) {
                usages.add((ParamsWithSelectableCodeEnv) sr.params);
            }
            // The check is made on the params class declared by the meta, and the instance is then
            // cast to the container type.
            if (SelectableCodeEnvContainer.class.isAssignableFrom(recipeMeta.paramsClass())) {
                usages.addAll(((SelectableCodeEnvContainer) sr.params).collectCodeEnvUsers());
            }
        } else if (object instanceof SerializedDataset) {
            SerializedDataset sd = (SerializedDataset) object;
            usages.addAll(sd.collectCodeEnvUsers());
        } else if (object instanceof Scenario) {
            Scenario scenario = (Scenario) object;

            ScenarioMeta scenarioMeta = ScenarioRegistry.getMeta(scenario.getType());
            // Scenarios likewise add their own params and any nested users, such as steps.
            if (scenarioMeta instanceof MetaWithSelectableCodeEnv) {
                usages.add((ParamsWithSelectableCodeEnv) scenario.getParams());
            }
            usages.addAll(scenario.collectCodeEnvUsers());

        } else if (object instanceof WebApp) {
            WebApp webApp = (WebApp) object;

            WebAppMeta webAppMeta = WebAppRegistry.getMeta(webApp.type);
            if (webAppMeta instanceof MetaWithSelectableCodeEnv) {
                usages.add((ParamsWithSelectableCodeEnv) webApp.params);
            }
        } else if (object instanceof Report) {
            Report report = (Report) object;

            if (report instanceof MetaWithSelectableCodeEnv) {
                usages.add(report.params);
            }
        } else if (object instanceof LambdaService) {
            LambdaService service = (LambdaService) object;

            usages.addAll(service.collectCodeEnvUsers());
        } else if (object instanceof RetrievableKnowledge) {
            RetrievableKnowledge rk = (RetrievableKnowledge) object;

            // Knowledge banks and agent tools hold the selectable environment themselves, so the
            // object is added as is.
            usages.add(rk);
        } else if (object instanceof AgentTool) {
            AgentTool at = (AgentTool) object;
            usages.add(at);
        }
        return usages;
    }

    // Special case for recipes with SelectableCodeEnvContainer payloads
    public List<ParamsWithSelectableCodeEnv> listPayloadParamsWithSelectableCodeEnv(SerializedRecipe sr) throws IOException {
        List<ParamsWithSelectableCodeEnv> usages = Lists.newArrayList();

        RecipeMeta recipeMeta = RecipeRegistry.getMeta(sr.type);
        if (recipeMeta instanceof MetaWithSelectableCodeEnvContainerPayload) {
            // A null or blank payload contributes nothing.
            String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
            if (StringUtils.isNotBlank(payload)) {
                SelectableCodeEnvContainer paramsContainer = (SelectableCodeEnvContainer) JSON.parse(payload, ((MetaWithSelectableCodeEnvContainerPayload) recipeMeta).getCodeEnvBearingParamsClass());
                usages.addAll(paramsContainer.collectCodeEnvUsers());
            }
        }
        return usages;
    }

    @FunctionalInterface
    public interface ThrowingRunnable<E extends Exception> {
        void run() throws E;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T, E extends Exception> {
        T get() throws E;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.code.envs.usages");
}
