/*
 * Spring controller for HTTP endpoints about container execution configs. They list the config
 * names a user may use, a project's container usages, and the project and global defaults for a
 * workload type. They also describe one config: its expositions and, for Kubernetes, its version
 * and matching YAML modifier runnables. Each endpoint opens a read transaction only to resolve the
 * caller (and, for project-scoped calls, check READ_CONF), closes it, then does the rest outside
 * it. getConfigInfo delegates modifier matching to fillYamlModifierList, which tests macro
 * conditions against a one-row table built from the selected config.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig.Container;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection.ContainerExecMode;
import com.daltetra.dip.containers.exec.ContainerExecUsagesService;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.ContainerNamesWithProjectDefault;
import com.daltetra.dip.containers.exec.ContainerSpecificContext;
import com.daltetra.dip.containers.exec.UsedContainerExec;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.exposition.Exposables.ExposableKind;
import com.daltetra.dip.exposition.ExpositionDesc;
import com.daltetra.dip.exposition.ExpositionMeta;
import com.daltetra.dip.exposition.ExpositionMeta.ExpositionUsageContext;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.scheduler.runnables.DSSRunnableDesc;
import com.daltetra.dip.scheduler.runnables.DSSRunnableDesc.MacroRoleDef;
import com.daltetra.dip.scheduler.runnables.DSSRunnableDesc.MacroRoleDef.Type;
import com.daltetra.dip.scheduler.runnables.DSSRunnableMeta;
import com.daltetra.dip.scheduler.runnables.DSSRunnableRegistry;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ContainersController extends DIPInternalControllerBase {

    @Autowired
    private ContainerExecUsagesService containerExecUsagesService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Used only by project-scoped endpoints to require READ_CONF before any project data is read
     * or returned.
     */
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Loads the serialized project whose settings hold the project-level container defaults.
     */
    @Autowired
    private ProjectsDAO projectsDAO;

    /**
     * Writes the config names the user is allowed to use for the given workload type, across every
     * container kind or just one. A type string that is not a Container constant makes
     * Container.valueOf throw IllegalArgumentException before anything is written.
     */
    @AuditedCall({"msgType", "containers-list"})
    @RequestMapping("/api/containers/list-names")
    public void listContainersNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String type, @RequestParam(required = false) WorkloadType workloadType) throws Exception {
        // The transaction only spans the user lookup; the name listing below runs after it has
        // closed.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Get list of containers for filtering
        List<Container> filteredTypes;
        // Null, empty or whitespace-only type selects all Container values; type "KUBERNETES"
        // gives a one-element list with only that kind.
        if (StringUtils.isBlank(type)) {
            filteredTypes = Arrays.asList(Container.values());
        } else {
            filteredTypes = Collections.singletonList(Container.valueOf(type));
        }

        // Fetch runtime configs with those containers
        writeJSON(resp, ContainerExecUtils.getAllowedContainerExecRuntimeConfigNames(authCtx, filteredTypes, workloadType));
    }

    /**
     * Requires READ_CONF on the project, then returns the project's container usages. The usage
     * listing runs after the read transaction has been closed.
     */
    @AuditedCall({"msgType", "containers-list-usages"})
    @RequestMapping("/api/containers/list-usages")
    public @ResponseBody Set<UsedContainerExec> listContainersUsages(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
        }
        // Retrieve the container usages of the project

        List<UsedContainerExec> usages = containerExecUsagesService.listUsages_NT(authCtx, projectKey);

        // Copying into a HashSet collapses usages that are equal by UsedContainerExec's
        // equals/hashCode and drops the list order.
        return new HashSet<>(usages);

    }

    /**
     * Writes the Spark-specific config names the user may use; no project or filtering parameters
     * apply here.
     */
    @AuditedCall({"msgType", "containers-list"})
    @RequestMapping("/api/containers/list-spark-names")
    public void listSparkContainersNames(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        writeJSON(resp, ContainerExecUtils.getAllowedSparkContainerConfNames(authCtx));
    }


    /**
     * Writes a ContainerNamesWithProjectDefault holding the allowed names, the project default
     * selection and global default for the workload type, and the value an "inherit" choice
     * resolves to.
     */
    @AuditedCall({"msgType", "containers-list"})
    @RequestMapping("/api/containers/list-names-with-default")
    public void listContainersNamesWithDefault(HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam(required = false) String projectKey,
                                               @RequestParam(required = false) String type,
                                               @RequestParam(required = true) WorkloadType workloadType,
                                               @RequestParam(required = false) ContainerSpecificContext containerSpecificContext // not applied when there is no project default
    ) throws Exception {

        // sp stays null when projectKey is blank, which later selects the "no project default"
        // branch.
        SerializedProject sp = null;
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            // A blank projectKey means no project, so there is no project default. An unknown key
            // makes the lookup fail.
            if (StringUtils.isNotBlank(projectKey)) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey,
                        new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
                sp = projectsDAO.getMandatory(projectKey);
            }
        }

        ContainerNamesWithProjectDefault ret = new ContainerNamesWithProjectDefault();

        // List of containers
        List<Container> filteredTypes;
        if (StringUtils.isBlank(type)) {
            filteredTypes = Arrays.asList(Container.values());
        } else {
            filteredTypes = Collections.singletonList(Container.valueOf(type));
        }
        // Names are filtered the same way as in listContainersNames: all kinds when type is blank,
        // else the single named kind.
        ret.containerNames = ContainerExecUtils.getAllowedContainerExecRuntimeConfigNames(authCtx, filteredTypes, workloadType);

        // Default container
        switch (workloadType) {
            case USER_CODE:
                if (null != sp) {
                    ret.projectDefault = sp.settings.container;
                }
                // The global default is filled in whether or not a project was given, so it is
                // present even when projectDefault stays null.
                ret.globalDefault = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().containerSettings.defaultExecutionConfig;
                break;
            case VISUAL_RECIPES:
                if (null != sp) {
                    ret.projectDefault = sp.settings.containerForVisualRecipesWorkloads;
                }
                ret.globalDefault = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().containerSettings.defaultExecutionConfigForVisualRecipesWorkloads;
                break;
            default:
                throw new Error("unreachable");
        }

        // Resolve default
        String resolvedProjectConf = null;
        // Example: project mode INHERIT with global default "k8s-a" makes resolvedProjectConf
        // "k8s-a"; mode EXPLICIT_CONTAINER uses the project's own containerConf instead. Blank
        // strings go through nullIfBlank first. Any other mode leaves resolvedProjectConf null.
        if (null != ret.projectDefault) {
            if (ret.projectDefault.containerMode == ContainerExecSelection.ContainerExecMode.EXPLICIT_CONTAINER) {
                resolvedProjectConf = com.daltetra.dip.utils.StringUtils.nullIfBlank(ret.projectDefault.containerConf);
            } else if (ret.projectDefault.containerMode == ContainerExecSelection.ContainerExecMode.INHERIT) {
                resolvedProjectConf = com.daltetra.dip.utils.StringUtils.nullIfBlank(ret.globalDefault);
            }
            // Most specific override
            if (containerSpecificContext == ContainerSpecificContext.RAG) {
                ContainerExecSelection ragSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.defaultRetrievableKnowledgeContainerExecSelection;
                if (ragSettings.containerMode == ContainerExecMode.EXPLICIT_CONTAINER) {
                    ret.resolvedInheritValue = ragSettings.containerConf;
                } else if (ragSettings.containerMode == ContainerExecMode.INHERIT) {
                    ret.resolvedInheritValue = resolvedProjectConf;
                }
            } else {
                ret.resolvedInheritValue = resolvedProjectConf;
            }
        } else {
            // With no project default, the global default is used unchanged, without the
            // nullIfBlank step applied on the project path.
            ret.resolvedInheritValue = ret.globalDefault;
        }

        writeJSON(resp, ret);
    }

    /**
     * JSON response shape shared by getConfigInfo and getExpositions. The lists start empty so
     * callers can append without null checks. error is set only when getConfigInfo catches an
     * exception.
     */
    public static class ContainerExecRuntimeConfigInfo {
        public Container type;
        public String name;
        public String error;
        public List<ExpositionDesc> expositions = Lists.newArrayList();
        /**
         * Stays 0 unless a KUBERNETES config carries a parseable "kubernetes.version" property.
         */
        public float k8sVersion;
        public List<LoadedRunnable<? extends DSSRunnableDesc>> yamlModifiers = Lists.newArrayList();
    }

    /**
     * Describes either a saved selection resolved for the project or an inline config. The
     * selection wins when both are given. Failures inside the main try are reported in the error
     * field rather than failing the request, so a JSON body is still written.
     */
    @AuditedCall({"msgType", "containers-get"})
    @RequestMapping("/api/containers/get-config-info")
    public void getConfigInfo(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required=false) String projectKey,
            @RequestParam("exposableKind") String exposableKindStr,
            @RequestParam String expositionUsageContext,
            @RequestParam(value="containerSelection", required=false) String containerSelectionData,
            @RequestParam(value="inlineContainerConfig", required=false) String inlineContainerConfigData) throws Exception {
        AuthCtx authCtx = null;

        // Parsing both JSON parameters and the exposable kind happens outside the try below, so
        // malformed values fail the whole request instead of filling error.
        ContainerExecSelection containerSelection = StringUtils.isNotBlank(containerSelectionData) ? JSON.parse(containerSelectionData, ContainerExecSelection.class) : null;
        ContainerExecRuntimeConfig inlineContainerConfig = StringUtils.isNotBlank(inlineContainerConfigData) ? JSON.parse(inlineContainerConfigData, ContainerExecRuntimeConfig.class) : null;
        ExposableKind exposableKind = ExposableKind.valueOf(exposableKindStr);

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        ContainerExecRuntimeConfigInfo ret = new ContainerExecRuntimeConfigInfo();
        try {
            ContainerExecRuntimeConfig selected = null;
            // The selector may return null, which leads to the local-execution branch below. With
            // neither a selection nor an inline config, the thrown exception ends up in ret.error
            // with type and name unset.
            if (containerSelection != null) {
                ContainerExecConfigSelector selector = new ContainerExecConfigSelector();
                selected = selector.select_autoTXN(authCtx, projectKey, containerSelection);
            } else {
                if (inlineContainerConfig == null) {
                    throw new Exception("No runtime config selected");
                }
                selected = inlineContainerConfig;
            }
            if (selected != null) {
                ret.type = selected.type;
                ret.name = selected.name;
                // An exposition applies only if its meta handles both the exposable kind and this
                // config. The usage context is parsed on each match, so an unknown context is only
                // noticed when some exposition matches.
                for (ExpositionMeta em : ExpositionRegistry.getAllMeta()) {
                    if (em.handles(exposableKind) && em.handles(selected)) {
                        ret.expositions.add(em.getDesc(ExpositionUsageContext.valueOf(expositionUsageContext)));
                    }
                }
                if (selected.type == Container.KUBERNETES) {
                    for (SimpleKeyValue prop: selected.properties) {
                        // If the property appears more than once, the last parseable value wins.
                        // An unparseable value is logged and leaves the earlier value, or 0, in
                        // place.
                        if ("kubernetes.version".equals(prop.key)) {
                            try {
                                ret.k8sVersion = Float.parseFloat(prop.value);
                            } catch (NumberFormatException e) {
                                logger.warn("Invalid version number", e);
                            }
                        }
                    }
                    // YAML modifiers are only looked up for Kubernetes configs; other types return
                    // an empty list.
                    fillYamlModifierList(ret, selected, expositionUsageContext, exposableKind);
                }
            } else { // no container specified => local execution
                ret.type = null;
                ret.name = "Local";
                for (ExpositionMeta em : ExpositionRegistry.getAllMeta()) {
                    if (em.handles(exposableKind) && em.handles((Container) null)) {
                        ret.expositions.add(em.getDesc(ExpositionUsageContext.valueOf(expositionUsageContext)));
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Error while getting info of container selection", e);
            ret.error = ExceptionUtils.getMessageWithCauses(e);
        }
        writeJSON(resp, ret);
    }

    /**
     * Builds one in-memory row describing the config and keeps every registered runnable that has
     * a FUNCTION macro role whose non-blank condition is truthy on it. Example: a property
     * "kubernetes.version"="1.27" becomes column "prop:kubernetes.version" holding "1.27", which
     * conditions can reference.
     */
    private void fillYamlModifierList(ContainerExecRuntimeConfigInfo ret, ContainerExecRuntimeConfig selected, String expositionUsageContext, ExposableKind exposableKind)
            throws IOException {
        // Build fake row to eval
        MemTable table = new MemTable();
        MemRow row = new MemRow(table);
        row.put(table.column("purpose"), "yaml-modifier");
        // A null kind is stored as an empty string so the column always has a value conditions can
        // compare against.
        row.put(table.column("exposableKind"), exposableKind == null ? "" : exposableKind.name());
        row.put(table.column("expositionUsageContext"), expositionUsageContext);
        // The whole config is also exposed as one JSON string column, for conditions that need
        // fields not copied into the prop columns.
        row.put(table.column("containerConfig"), JSON.json(selected));
        for (SimpleKeyValue prop: selected.properties) {
            row.put(table.column("prop:" + prop.key), prop.value);
        }

        // Test all yaml modifiers
        for (DSSRunnableMeta meta : DSSRunnableRegistry.getAllMeta()) {
            LoadedRunnable<? extends DSSRunnableDesc> loaded = meta.getLoadedDesc();
            DSSRunnableDesc desc = loaded.desc;
            // Runnables without macro roles cannot be yaml modifiers and are skipped.
            if (desc.macroRoles == null) {
                continue;
            }
            boolean add = false;
            for (MacroRoleDef role : desc.macroRoles) {
                // Roles that are not FUNCTION, or have no condition, never make a runnable match.
                if (role.type != Type.FUNCTION || StringUtils.isBlank(role.condition)){
                    continue;
                }
                Expression expr = new Expression(role.condition);
                // Column references in the condition are resolved through the same table that
                // holds the row's columns.
                expr.setColumnFactory(table);
                try {
                    if (expr.isTrueish(row)) {
                        add = true;
                        // Stopping at the first truthy role adds each runnable at most once even
                        // if several of its roles match.
                        break;
                    }
                } catch (Throwable e) {
                    logger.warn("Unable to check if macro function applies to container config", e);
                }
            }
            if (add) {
                ret.yamlModifiers.add(loaded);
            }
        }
    }

    /**
     * Lists the expositions for a container type and exposable kind without resolving any config.
     * Only type and expositions are filled in the response. Both enum strings are parsed before
     * the caller is authenticated, so bad values fail first.
     */
    @AuditedCall({"msgType", "containers-get"})
    @RequestMapping("/api/containers/get-expositions")
    public void getExpositions(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam("containerType") String containerTypeStr,
            @RequestParam("exposableKind") String exposableKindStr,
            @RequestParam String expositionUsageContext) throws Exception {
        Container containerType = Container.valueOf(containerTypeStr);
        ExposableKind exposableKind = ExposableKind.valueOf(exposableKindStr);
        try (Transaction t = transactionService.beginRead()) {
           authService.getMandatoryUser(req);
        }

        ContainerExecRuntimeConfigInfo ret = new ContainerExecRuntimeConfigInfo();
        ret.type = containerType;
        for (ExpositionMeta em : ExpositionRegistry.getAllMeta()) {
            if (em.handles(exposableKind) && em.handles(containerType)) {
                ret.expositions.add(em.getDesc(ExpositionUsageContext.valueOf(expositionUsageContext)));
            }
        }
        writeJSON(resp, ret);
    }

    /**
     * Shared by the warning logs in getConfigInfo and fillYamlModifierList.
     */
    static Logger logger = Logger.getLogger("dip.controllers.containers");
}
