/*
 * Works out which container execution configuration, if any, a workload should use. It cascades
 * from a caller-supplied selection to the project's settings and then to the global general
 * settings. The name is resolved first, by selectName_autoTXN or, for code studios, by
 * selectNameForCodeStudio_autoTXN. The select methods then look the name up in the project's
 * cluster container settings, check that the caller may use it, and check that it supports the
 * workload type. Visual recipe workloads read separate project and global fields from user code
 * workloads, and a null result means no container configuration was selected.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ContainerExecConfigSelector {
    /**
     * Both DAOs are fetched from the Spring context once, when the selector is constructed.
     */
    private final ProjectsDAO projectsDAO = SpringUtils.getBean(ProjectsDAO.class);
    private final GeneralSettingsDAO gsDAO = SpringUtils.getBean(GeneralSettingsDAO.class);

    /**
     * Thrown after lookup when the resolved configuration does not support the requested workload
     * type. It is a DKUSecurityException, so it travels through the select methods' declared
     * throws.
     */
    public static class ContainerConfigurationWorkloadTypeException extends DKUSecurityException {
        public ContainerConfigurationWorkloadTypeException(String name, WorkloadType workloadType) {
            super("Cannot use config " + name + " for " + workloadType + " workloads");
        }
    }


    /**
     * Only Python-based backends get a container; any other backend returns null without reading
     * settings, while a null backend type falls through to the normal user-code selection.
     */
    public ContainerExecRuntimeConfig selectForML_autoTXN(AuthCtx authCtx, String projectKey, ContainerExecSelection local,
                                                  MLTask.BackendType backendType)
            throws IOException, DKUSecurityException {
        if (backendType != null && !backendType.isPythonBased()) {
            return null;
        }
        return select_autoTXN(authCtx, projectKey, local);
    }

    /**
     * Uses an INHERIT selection so the name comes purely from project settings, falling back to
     * the global default. It returns a name only: no permission check or config lookup is done.
     */
    public String getProjectEnvDefault_autoTXN(String projectKey, WorkloadType workloadType) throws IOException {
        ContainerExecSelection local = new ContainerExecSelection();
        local.containerMode = ContainerExecSelection.ContainerExecMode.INHERIT;
        return selectName_autoTXN(projectKey, local, workloadType);
    }

    public ContainerExecRuntimeConfig selectForRecipeStatus_autoTXN(AuthCtx authCtx, String projectKey, ContainerExecSelection local,
                                                        RecipeEngineStatus engineStatus)
            throws IOException, DKUSecurityException {
        // Only the DSS engine with the MEMORY variant can be containerized, so for example type
        // DSS with any other variant returns null. A null engineStatus skips this filter.
        if (engineStatus != null && (!"DSS".equals(engineStatus.type) || !"MEMORY".equals(engineStatus.variant))) {
            return null;
        }
        return select_autoTXN(authCtx, projectKey, local);
    }

    public String selectNameForCodeStudio_autoTXN(AuthCtx authCtx, String projectKey, String templateConf, boolean canOverride) throws IOException {
        String selected = null;
        // A non-blank template config that cannot be overridden wins outright, and project
        // settings are never read.
        if (StringUtils.isNotBlank(templateConf) && !canOverride) {
            selected = templateConf;
        } else {
            ContainerExecSelection project = getProjectContainerSelection_autoTXN(projectKey, WorkloadType.USER_CODE);
            switch (project.containerMode) {
            case NONE:
            case INHERIT:
                // Unlike selectName_autoTXN, a project mode of NONE still yields a name here: the
                // template config if non-blank, otherwise the global defaultExecutionConfig.
                selected = StringUtils.defaultIfBlank(templateConf, gsDAO.getUnsafeAutoTXN().containerSettings.defaultExecutionConfig);
                break;
            // An explicit project container beats the template config whenever canOverride is true
            // or the template is blank.
            case EXPLICIT_CONTAINER:
                selected = project.containerConf;
                break;
            }
        }
        return selected;
    }

    public ContainerExecRuntimeConfig selectForCodeStudio_autoTXN(AuthCtx authCtx, String projectKey, String templateConf, boolean canOverride)
            throws IOException, DKUSecurityException {
        String selected = selectNameForCodeStudio_autoTXN(authCtx, projectKey, templateConf, canOverride);
        ContainerExecRuntimeConfig ret = StringUtils.isBlank(selected) ? null : getByName_autoTXN(authCtx, projectKey, selected);
        // The permission check runs before the workload-type check, so a caller without access
        // gets that failure first.
        if (ret != null) {
            ((DSSAuthCtx)authCtx).failIfCantUseContainerConf(ret);
        }
        if (ret != null && !ret.supportsWorkloadType(WorkloadType.USER_CODE)) {
            throw new ContainerConfigurationWorkloadTypeException(ret.name, WorkloadType.USER_CODE);
        }
        return ret;
    }
    /**
     * Cascade order: local EXPLICIT_CONTAINER wins, local NONE disables, and local INHERIT defers
     * to the project, whose own INHERIT defers to the global default. With a blank project key,
     * INHERIT goes straight to the global default. Example: local INHERIT, project INHERIT,
     * VISUAL_RECIPES gives defaultExecutionConfigForVisualRecipesWorkloads.
     */
    public String selectName_autoTXN(
            @Nullable String projectKey, ContainerExecSelection local,
            WorkloadType workloadType)
            throws IOException {
        // A null selection is replaced by a fresh ContainerExecSelection, so that class's default
        // mode decides the outcome.
        if (local == null) {
            local = new ContainerExecSelection();
        }

        String selected = null;
        switch (local.containerMode) {
        case NONE:
            selected = null;
            break;
        case INHERIT:
            if (StringUtils.isNotBlank(projectKey)) {
                ContainerExecSelection project = getProjectContainerSelection_autoTXN(projectKey, workloadType);
                switch (project.containerMode) {
                case NONE:
                    selected = null;
                    break;
                case INHERIT:
                    selected = getGlobalDefaultConfigName(workloadType);
                    break;
                case EXPLICIT_CONTAINER:
                    selected = project.containerConf;
                    break;
                }
            } else {
                selected = getGlobalDefaultConfigName(workloadType);
            }
            break;
        case EXPLICIT_CONTAINER:
            selected = local.containerConf;
            break;
        }
        return selected;
    }

    /**
     * Looks only at project-level settings, with no local override, no lookup and no permission
     * check. EXPLICIT_CONTAINER counts as containerized even if the named config does not exist.
     */
    public boolean workloadRunsContainerized_autoTXN(String projectKey, WorkloadType workloadType) throws IOException {
        ContainerExecSelection project = getProjectContainerSelection_autoTXN(projectKey, workloadType);
        boolean ret;
        switch (project.containerMode) {
            case NONE: ret = false; break;
            case INHERIT: ret = StringUtils.isNotBlank(getGlobalDefaultConfigName(workloadType)); break;
            case EXPLICIT_CONTAINER: ret = true; break;
            default: ret = false;
        }
        return ret;
    }

    @Nullable
    private String getGlobalDefaultConfigName(WorkloadType workloadType) throws IOException {
        final ContainerSettings containerSettings = gsDAO.getUnsafeAutoTXN().containerSettings;
        final String defaultConf = workloadType == WorkloadType.VISUAL_RECIPES ?
                containerSettings.defaultExecutionConfigForVisualRecipesWorkloads :
                containerSettings.defaultExecutionConfig;
        // A blank global setting becomes null, so callers can treat "not configured" as a null
        // name.
        final String ret = com.daltetra.dip.utils.StringUtils.nullIfBlank(defaultConf);
        return ret;
    }

    public ContainerExecRuntimeConfig select_autoTXN(AuthCtx authCtx, String projectKey, ContainerExecSelection local)
            throws IOException, DKUSecurityException {
        return select_autoTXN(authCtx, projectKey, local, WorkloadType.USER_CODE);
    }

    public ContainerExecRuntimeConfig select_autoTXN_visualRecipesWorkloads(AuthCtx authCtx, String projectKey, ContainerExecSelection local)
            throws IOException, DKUSecurityException {
        // With cdeEnabled off, visual recipes never get a container, whatever the project or local
        // selection says.
        if (!ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().containerSettings.cdeEnabled) {
            return null;
        }
        return select_autoTXN(authCtx, projectKey, local, WorkloadType.VISUAL_RECIPES);
    }

    private ContainerExecRuntimeConfig select_autoTXN(AuthCtx authCtx, String projectKey, ContainerExecSelection local, WorkloadType workloadType)
            throws IOException, DKUSecurityException {
        // The assert only runs when the JVM has assertions enabled.
        assert workloadType != null;
        String selected = selectName_autoTXN(projectKey, local, workloadType);
        // Only a null name skips the lookup; a blank explicit name from the local or project
        // selection is passed on as is.
        ContainerExecRuntimeConfig ret = selected == null ? null : getByName_autoTXN(authCtx, projectKey, selected);
        if (ret != null) {
            ((DSSAuthCtx)authCtx).failIfCantUseContainerConf(ret);
        }
        if (ret != null && !ret.supportsWorkloadType(workloadType)) {
            throw new ContainerConfigurationWorkloadTypeException(ret.name, workloadType);
        }
        return ret;
    }

    /**
     * Goes through the full user-code selection, permission and workload checks included, and
     * returns just the resolved config's name.
     */
    public String selectConfName_autoTXN(AuthCtx authCtx, String projectKey, ContainerExecSelection local)
            throws IOException, DKUSecurityException {
        ContainerExecRuntimeConfig config = select_autoTXN(authCtx, projectKey, local);
        if (config == null) {
            return null;
        }
        return config.name;
    }

    /**
     * The config is taken from the container settings of the cluster that ClusterSelector picks
     * for this caller and project.
     */
    private ContainerExecRuntimeConfig getByName_autoTXN(AuthCtx authCtx, String projectKey, String name)
            throws IOException, DKUSecurityException {
        if (name == null) {
            throw new NotFoundException("Container configuration was requested but none was specified");
        }
        return new ClusterSelector().selectForProject(authCtx, projectKey)
                                    .getContainerSettings()
                                    .getExecRuntimeConfigByName(name);
    }

    private ContainerExecSelection getProjectContainerSelection_autoTXN(String projectKey, WorkloadType workloadType)
            throws IOException {
        // The project read runs inside a read transaction from TransactionService, which
        // try-with-resources closes once the selection is returned.
        try (Transaction t = SpringUtils.<TransactionService>getBean(TransactionService.class).retrieveOrBeginRead()) {
            return workloadType == WorkloadType.VISUAL_RECIPES ?
                    projectsDAO.getMandatory(projectKey).settings.containerForVisualRecipesWorkloads :
                    projectsDAO.getMandatory(projectKey).settings.container;
        }
    }

}
