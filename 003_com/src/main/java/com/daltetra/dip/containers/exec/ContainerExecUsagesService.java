/*
 * Gathers every container selection made in one project and resolves the explicit ones to runtime
 * configs from the global cluster settings. The sources are the project settings, notebooks,
 * recipes (params and payload), webapps, retrievable knowledge, agent tools, the ML tasks and
 * completed models of analyses, and saved models. listContainerExecSelections_NT opens its own
 * read transaction for most of these and scans analyses and saved models after it closes. A
 * failure in one object is logged and that object skipped, so one broken item does not abort the
 * listing; a failure in the project settings step is not caught.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.JupyterCodeEnvUtils;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.recipes.MetaWithContainerizablePayload;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ContainerExecUsagesService {
    @Autowired
    private AnalysisCRUDService analysisCRUDService;

    @Autowired
    private CodeEnvUsagesService codeEnvUsagesService;

    @Autowired
    private IJupyterService jupyterService;

    @Autowired
    private MLBaseService mLBaseService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WebAppsDAO webAppsDAO;

    @Autowired
    private AgentToolsDAO agentToolsDAO;

    /**
     * Keeps only explicit selections whose name resolves in the cluster settings. Duplicates are
     * not merged, so a config used by three objects appears three times.
     */
    public @NonNull List<UsedContainerExec> listUsages_NT(AuthCtx authCtx, String projectKey) throws IOException {
        var result = new ArrayList<UsedContainerExec>();
        for (ContainerExecSelection containerExecSelection : listContainerExecSelections_NT(projectKey)) {
            var usage = mapToUsedContainerExec(authCtx, containerExecSelection);
            if (usage != null) {
                result.add(usage);
            }
        }
        return result;
    }

    /**
     * Unlike listUsages_NT, an explicit name that no longer resolves is still reported, with null
     * in the two config fields, so stale references stay visible.
     */
    public @NonNull List<UsedContainerExec> listUsagesIncludingDeletedConfigs_NT(AuthCtx authCtx, String projectKey) throws IOException {
        var result = new ArrayList<UsedContainerExec>();
        for (ContainerExecSelection containerExecSelection : listContainerExecSelections_NT(projectKey)) {
            if (containerExecSelection.containerMode != ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                continue;
            }
            var usage = mapToUsedContainerExec(authCtx, containerExecSelection);
            if (usage == null) {
                // The config was not found: still report the usage by its name
                usage = new UsedContainerExec(containerExecSelection.containerConf, null, null);
            }
            result.add(usage);
        }
        return result;
    }

    private @NonNull List<ContainerExecSelection> listContainerExecSelections_NT(String projectKey) throws IOException {
        // Requires that no transaction is attached on entry, because this method opens its own
        // read transaction below.
        TransactionContext.assertNoAttachedTransaction();
        // A blank key returns an empty immutable list before any transaction is opened.
        if (StringUtils.isBlank(projectKey)) {
            return List.of();
        }

        var usages = new ArrayList<ContainerExecSelection>();
        List<AnalysisCoreParams> analysisCoreParamsList;
        List<SavedModel> savedModelList;
        try (Transaction t = transactionService.beginRead()) {
            // Not wrapped in a try like the loops below, so an exception while reading project
            // settings ends the whole listing.
            usages.addAll(listProjectContainerExecSelections(projectsService.getMandatoryUnsafe(projectKey)));

            for (JupyterUtils.JupyterNotebookListEntry listEntry : jupyterService.listUnsafe(null, projectKey)) {
                try {
                    usages.add(getNotebookContainerExecSelection(listEntry, projectKey));
                } catch (Exception e) {
                    logger.warnV(e, "Failed to check usages in notebook %s. Skipping.", listEntry.getDisplayName());
                }
            }

            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                try {
                    // A recipe can add two selections, one from its params and one parsed from its
                    // payload; either may be absent.
                    var paramsWithContainerizable = getParamsWithContainerizable(sr);
                    if (paramsWithContainerizable != null) {
                        usages.add(paramsWithContainerizable.getContainerSelection());
                    }
                    var paramsWithContainerizablePayload = getParamsWithContainerizablePayload(sr);
                    if (paramsWithContainerizablePayload != null) {
                        usages.add(paramsWithContainerizablePayload.getContainerSelection());
                    }
                } catch (Exception e) {
                    logger.warnV(e, "Failed to check usages in recipe %s. Skipping.", sr.getDisplayName());
                }
            }

            for (WebApp webApp : webAppsDAO.listUnsafe(projectKey)) {
                try {
                    usages.add(getWebAppContainerExecSelection(webApp));
                } catch (Exception e) {
                    logger.warnV(e, "Failed to check usages in webapp %s. Skipping.", webApp.getDisplayName());
                }
            }

            for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(projectKey)) {
                try {
                    // This may add null; the final filter removes it, as it does the nulls from
                    // notebooks and webapps.
                    usages.add(rk.containerExecSelection);
                } catch (Exception e) {
                    logger.warnV(e, "Failed to check usages in retrievable knowledge %s. Skipping.", rk.getDisplayName());
                }
            }

            for (AgentTool agentTool : agentToolsDAO.listUnsafe(projectKey)) {
                try {
                    ContainerExecSelection config = agentTool.getContainerSelection();
                    if (config != null) {
                        usages.add(config);
                    }
                } catch (Exception e) {
                    logger.warnV(e, "Failed to check usages in agent tool %s. Skipping.", agentTool.getDisplayName());
                }
            }
            // Only the two lists are read inside the transaction; each analysis and saved model is
            // scanned after the try block has closed it.
            analysisCoreParamsList = analysisCRUDService.listCoreUnsafe(projectKey, null);
            savedModelList = savedModelsDAO.listUnsafe(projectKey);
        }
        for (var acp : analysisCoreParamsList) {
            try {
                // The addAll runs only after the whole analysis has been scanned, so one failure
                // drops every selection from that analysis.
                usages.addAll(listAnalysesContainerExecSelections(acp));
            } catch (Exception e) {
                logger.warn("Failed to check usages in analyses . Skipping.", e);
            }
        }
        for (var sm : savedModelList) {
            try {
                usages.addAll(listSavedModelContainerExecSelections(sm));
            } catch (Exception e) {
                logger.warn("Failed to check usages in saved models. Skipping", e);
            }
        }

        // Removes the nulls that notebooks, webapps and retrievable knowledge return when they
        // have no selection.
        return usages.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    public @Nullable ParamsWithContainerizable getParamsWithContainerizable(SerializedRecipe sr) {
        if (sr.params instanceof ParamsWithContainerizable paramsWithContainerizable) {
            return paramsWithContainerizable;
        }
        return null;
    }

    /**
     * Only recipe types whose registry meta declares a containerizable payload are read. A missing
     * or blank payload returns null; otherwise the JSON is parsed into the class the meta names.
     * Any exception goes to the caller's per-recipe catch.
     */
    public @Nullable ParamsWithContainerizable getParamsWithContainerizablePayload(SerializedRecipe sr) throws IOException {
        var recipeMeta = RecipeRegistry.getMeta(sr.type);
        if (recipeMeta instanceof MetaWithContainerizablePayload metaWithContainerizablePayload) {
            String payload = recipesDAO.getPayloadOrNull(sr.projectKey, sr.name);
            if (StringUtils.isNotBlank(payload)) {
                return (ParamsWithContainerizable) JSON.parse(payload, metaWithContainerizablePayload.getContainerizableBearingParamsClass());
            }
        }
        return null;
    }

    public @Nullable ContainerExecSelection getNotebookContainerExecSelection(JupyterUtils.JupyterNotebookListEntry listEntry, String projectKey) throws IOException {
        RelFile rf = jupyterService.getNotebookFile(projectKey, listEntry.name);
        // retrieveOrBeginRead lets this method be called from inside the listing's read
        // transaction as well as on its own.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            JsonObject notebook = (JsonObject) t.readObjectUnsafe(rf, JsonObject.class);
            JupyterCodeEnvUtils.NotebookCodeEnvInfo kernelInfo = JupyterCodeEnvUtils.getCodeEnvInfoFromNotebook(notebook);
            // Only a notebook whose kernel metadata names a container yields a selection, which is
            // always EXPLICIT_CONTAINER. A notebook without one returns null.
            if (kernelInfo != null && kernelInfo.containerConf != null) {
                var selection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER);
                selection.containerConf = kernelInfo.containerConf;
                return selection;
            }
        }
        return null;
    }

    public @NonNull List<ContainerExecSelection> listAnalysesContainerExecSelections(AnalysisCoreParams acp) throws IOException {
        var usages = new ArrayList<ContainerExecSelection>();
        // Each ML task contributes its own selection, if any, plus one for each completed model
        // under it that has a selection.
        for (MLTask mlTask : transactionService.runInTransaction(() -> analysisCRUDService.listRawMLTasks(acp.projectKey, acp.id))) {
            if (mlTask.getContainerSelection() != null) {
                usages.add(mlTask.getContainerSelection());
            }
            var loc = new MLTaskLoc(acp.projectKey, acp.id, mlTask.id);
            for (FullModelId fmi : mLBaseService.listCompletedModelIds(loc)) {
                if (fmi.getContainerSelection() != null) {
                    usages.add(fmi.getContainerSelection());
                }
            }
        }
        return usages;
    }

    public @NonNull List<ContainerExecSelection> listProjectContainerExecSelections(SerializedProject input) {
        // The project's general container and the one for visual recipe workloads; either may be
        // null and is then left out.
        return Stream.of(
                        input.settings.container,
                        input.settings.containerForVisualRecipesWorkloads
                ).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public @Nullable ContainerExecSelection getWebAppContainerExecSelection(WebApp input) {
        // May return null, which the listing filters out; a null params or infra throws instead,
        // and the caller catches that per webapp.
        return input.params.infra.containerSelection;
    }

    public @NonNull List<ContainerExecSelection> listSavedModelContainerExecSelections(SavedModel sm) {
        return codeEnvUsagesService
                .listFmisInSavedModel(sm)
                .stream()
                .map(fmi -> {
                    // An IOException here skips only that model, unlike analyses, where a failure
                    // drops the whole analysis.
                    try {
                        return fmi.getContainerSelection();
                    } catch (IOException e) {
                        logger.warn("Failed to check usages in saved models. Skipping", e);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private @Nullable UsedContainerExec mapToUsedContainerExec(AuthCtx authCtx, @Nullable ContainerExecSelection selection) throws IOException {
        // INHERIT, NONE and null selections never resolve to a usage.
        if (selection != null && selection.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
            var config = getContainerExecRuntimeConfig(authCtx, selection.containerConf);
            return config != null ? new UsedContainerExec(config) : null;
        }
        return null;
    }

    private @Nullable ContainerExecRuntimeConfig getContainerExecRuntimeConfig(AuthCtx authCtx, String configName) throws IOException {
        // Resolution always uses the global cluster settings selected for this auth context; a
        // name not found there gives null.
        ClusterSettings clusterSettings = new ClusterSelector().selectGlobal(authCtx);
        return clusterSettings.getContainerSettings().getExecRuntimeConfigByNameOrNull(configName);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.containers.exec.usages");
}
