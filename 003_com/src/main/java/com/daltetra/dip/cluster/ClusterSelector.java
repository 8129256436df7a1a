/*
 * Works out which Hadoop and Kubernetes cluster ids apply to a request and builds the merged
 * ClusterSettings for them. Forced settings come first: the per-thread value, then test settings,
 * then the global forced value. Otherwise the public select methods open a read transaction and
 * resolve each cluster id from a scenario's active cluster, a project or API deployer infra
 * selection, or the global default, with BUILTIN_CLUSTER_ID as the last resort. The _T helpers
 * then check the USE privilege on each cluster, copy and decrypt the global settings, and layer
 * the cluster overrides on top. The privilege check is routed according to the process type stored
 * by setContext, so that type must be set before any non-builtin cluster is checked.
 */
package com.daltetra.dip.cluster;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.cde.CDEProcessUtils;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class ClusterSelector {

    /**
     * Sentinel id meaning "no cluster override": wherever both resolved ids equal it, the global
     * settings are returned unchanged.
     */
    public static final String BUILTIN_CLUSTER_ID = "__builtin__";

    private static final DKULogger logger = DKULogger.getLogger("dku.cluster.selector");

    /**
     * Process type that decides how checkClusterPrivilege reaches the permission check; a null
     * value is read as UNKNOWN, which makes that check throw.
     */
    private static MainLoggingConfigurator.ProcessType context = null;

    /**
     * When set, getForcedSettings wraps these settings as builtin-cluster settings, and the no-arg
     * constructor skips all bean lookups.
     */
    private static GeneralSettingsDAO.GeneralSettings settingsForTests = null;
    private static ClusterSettings forcedSettingsGlobal = null;
    /**
     * Values set on a thread are also seen by threads it starts afterwards, because
     * InheritableThreadLocal copies the value when a child thread is created.
     */
    private static InheritableThreadLocal<ClusterSettings> forcedSettingsOnThread = new InheritableThreadLocal<ClusterSettings>();

    /*
     * Config DAOs and services; left uninitialized in the Spark driver and when test settings are set up.
     */
    private ProjectsDAO projectsDAO;
    private ApiNodeInfrasDAO infrasDAO;
    private GeneralSettingsDAO generalSettingsDAO;
    private ClustersDAO clustersDAO;
    private VariablesService variablesService;
    private ScenarioRunContext scenarioRunContext;
    private PasswordEncryptionService cryptoService;

    /**
     * When true, selectGlobal reads the settings file directly, ignoring forced settings,
     * transactions and field decryption.
     */
    private final boolean rawAccess;

    /**
     * Chains to the raw-access constructor with false, then fills the DAOs from Spring only
     * outside the Spark driver and only without test settings; in those two cases the fields stay
     * null, so only forced settings or rawAccess paths can be used.
     */
    public ClusterSelector() {
        this(false);
        if (!ApplicationConfigurator.isInSparkDriver() && settingsForTests == null) {
            this.clustersDAO = SpringUtils.getBean(ClustersDAO.class);
            this.projectsDAO = SpringUtils.getBean(ProjectsDAO.class);
            this.infrasDAO = SpringUtils.getBean(ApiNodeInfrasDAO.class);
            this.generalSettingsDAO = SpringUtils.getBean(GeneralSettingsDAO.class);
            this.scenarioRunContext = SpringUtils.getBean(ScenarioRunContext.class);
            this.variablesService = SpringUtils.getBean(VariablesService.class);
            this.cryptoService = SpringUtils.getBean(PasswordEncryptionService.class);
        }
    }

    /**
     * With rawAccess, the global settings are read directly from the config file instead of through the DAOs.
     */
    public ClusterSelector(boolean rawAccess) {
        this.rawAccess = rawAccess;
    }

    public static MainLoggingConfigurator.ProcessType getContext() {
        return context == null ? MainLoggingConfigurator.ProcessType.UNKNOWN : context;
    }

    public static void setContext(MainLoggingConfigurator.ProcessType processType) {
        context = processType;
    }

    public static void forceSettingsOnCurrentThread(ClusterSettings clusterSettings) {
        forcedSettingsOnThread.set(clusterSettings);
    }

    public static void forceSettings(ClusterSettings clusterSettings) {
        forcedSettingsGlobal = clusterSettings;
    }

    @VisibleForTesting
    public static void setupForTests(GeneralSettingsDAO.GeneralSettings generalSettings) {
        ClusterSelector.settingsForTests = generalSettings;
    }

    // Global settings, without any cluster override
    public ClusterSettings selectGlobal(AuthCtx authCtx) throws IOException {
        if (rawAccess) {
            // Parsed fresh on every call, with a null cluster id, and without decryptFields,
            // unlike getGlobalClusterSettings_T.
            GeneralSettingsDAO.GeneralSettings settings = JSON.parseFile(ApplicationConfigurator.getFile("config/general-settings.json"), GeneralSettingsDAO.GeneralSettings.class);
            return new ClusterSettings(null, settings);
        }

        // Forced settings are returned as they are, so no transaction is opened and no decryption
        // is done.
        ClusterSettings forced = getForcedSettings();
        if (forced != null) {
            return forced;
        }

        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        // Joins the caller's read transaction when there is one, otherwise begins one that the try
        // block closes.
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return getGlobalClusterSettings_T(authCtx);
        }
    }

    public @NonNull ClusterSettings selectForProject(AuthCtx authCtx, String projectKey) throws  IOException, DKUSecurityException {
        ClusterSettings forced = getForcedSettings();
        logger.trace(() -> "select for project key=" + projectKey + " auth=" + authCtx + " forced=" + forced);
        if (forced != null) {
            return forced;
        }

        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            // Each architecture is resolved separately, so a scenario may pin the Hadoop cluster
            // while the Kubernetes id still comes from the project.
            String hadoopClusterId = getClusterForProject_T(projectKey, Cluster.ClusterArchitecture.HADOOP); // the cluster for this project, this scenario run or not defined (set to builtin)
            String k8sClusterId = getClusterForProject_T(projectKey, Cluster.ClusterArchitecture.KUBERNETES);

            return getClusterSettings_T(authCtx, hadoopClusterId, k8sClusterId, null);
        }
    }

    public ClusterSettings selectForAPIDeployer(AuthCtx authCtx, String deployedInfraId) throws IOException, DKUSecurityException {
        ClusterSettings forced = getForcedSettings();
        logger.trace(() -> "select for api deployer infra=" + deployedInfraId + " auth=" + authCtx + " forced=" + forced);
        if (forced != null) {
            return forced;
        }

        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            String hadoopClusterId = getBuiltinOrDefaultClusterId_T(Cluster.ClusterArchitecture.HADOOP);
            // Hadoop always uses the global default here, because deployer infras carry no Hadoop
            // cluster selection.
            String k8sClusterId = getClusterForAPIDeployer_T(deployedInfraId, Cluster.ClusterArchitecture.KUBERNETES);

            // Passes false so that a Kubernetes privilege failure is rethrown instead of falling
            // back to builtin.
            return getClusterSettings_T(authCtx, hadoopClusterId, k8sClusterId, null, false);
        }
    }

    public ClusterSettings selectDefaultForAPIDeployer(AuthCtx authCtx, K8SAPIDeploymentInfra infra) throws IOException, DKUSecurityException {
        ClusterSettings forced = getForcedSettings();
        logger.trace(() -> "select for api deployer infra=" + infra.id + " auth=" + authCtx + " forced=" + forced);
        if (forced != null) {
            return forced;
        }

        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            String hadoopClusterId = getBuiltinOrDefaultClusterId_T(Cluster.ClusterArchitecture.HADOOP);
            // Reads the selection straight from the given infra object, so unlike
            // selectForAPIDeployer there is no infra DAO lookup, and the builtin fallback stays
            // on.
            String k8sClusterId = getClusterFromGlobalContext(infra.cluster, Cluster.ClusterArchitecture.KUBERNETES);

            return getClusterSettings_T(authCtx, hadoopClusterId, k8sClusterId, null);
        }
    }

    /**
     * Unlike the other selectors this skips forced settings, so the ids given are always checked
     * and resolved.
     */
    public ClusterSettings selectForCluster(AuthCtx authCtx, String hadoopClusterId, String k8sClusterId) throws IOException, DKUSecurityException {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return getClusterSettings_T(authCtx, hadoopClusterId, k8sClusterId, null);
        }
    }

    /**
     * The given container config is merged into the execution configs by name; see
     * getClusterSettings_T.
     */
    public ClusterSettings selectForCluster(AuthCtx authCtx, String hadoopClusterId, String k8sClusterId, ContainerExecRuntimeConfig containerConfig) throws IOException, DKUSecurityException {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return getClusterSettings_T(authCtx, hadoopClusterId, k8sClusterId, containerConfig);
        }
    }

    public String getBuiltinOrDefaultClusterId(Cluster.ClusterArchitecture architecture) throws IOException {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return getBuiltinOrDefaultClusterId_T(architecture);
        }
    }

    public String getClusterForProject(String projectKey, Cluster.ClusterArchitecture architecture) throws IOException {
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return getClusterForProject_T(projectKey, architecture);
        }
    }

    /*
     * Cluster id pickers
     */

    private String getClusterForProject_T(String projectKey, Cluster.ClusterArchitecture architecture) throws IOException {
        // Resolution order: CDE process, then the scenario's active cluster for this architecture,
        // then the global default for blank or the any-project key, then the project's own
        // selection. For example, a scenario with active Kubernetes cluster k1 returns k1 without
        // reading the project at all.
        logger.trace(() -> "Get cluster id projectKey=" + projectKey + " architecture=" + architecture);
        if (getContext() == MainLoggingConfigurator.ProcessType.CDE)
            return BUILTIN_CLUSTER_ID; // CDE never sees clusters
        if (architecture == Cluster.ClusterArchitecture.HADOOP) {
            String scenarioClusterId = scenarioRunContext.getActiveCluster();
            if (StringUtils.isNotBlank(scenarioClusterId)) {
                return scenarioClusterId;
            }
        } else if (architecture == Cluster.ClusterArchitecture.KUBERNETES) {
            String scenarioK8sClusterId = scenarioRunContext.getActiveK8sCluster();
            if (StringUtils.isNotBlank(scenarioK8sClusterId)) {
                return scenarioK8sClusterId;
            }
        }
        // "__DKU_ANY_PROJECT__" has no project settings to read, so it is treated like a blank
        // key.
        if (StringUtils.isBlank(projectKey) || StringUtils.equals("__DKU_ANY_PROJECT__", projectKey)) {
            return getBuiltinOrDefaultClusterId_T(architecture);
        }
        // The project must exist; getMandatoryUnsafe is used rather than a lookup that tolerates a
        // missing project.
        SerializedProject.ProjectSettings projectSettings = projectsDAO.getMandatoryUnsafe(projectKey).settings;
        ClusterSelection clusterSelection = null;
        switch (architecture) {
            case HADOOP:
                clusterSelection = projectSettings.cluster;
                break;
            case KUBERNETES:
                clusterSelection = projectSettings.k8sCluster;
                break;
            default:
                throw new Error("unreachable");
        }
        // Variables are expanded with the project's context, so a project can pick its cluster
        // through a project variable.
        return getCluster(clusterSelection, architecture, variablesService.getForProject(projectKey));
    }

    private String getClusterForAPIDeployer_T(String infraId, Cluster.ClusterArchitecture architecture) throws IOException {
        logger.trace(() -> "Get cluster id infraId=" + infraId + " architecture=" + architecture);
        // Mirrors the project path: a blank id or "__DKU_ANY_INFRA__" goes straight to the global
        // default.
        if (StringUtils.isBlank(infraId) || StringUtils.equals("__DKU_ANY_INFRA__", infraId)) {
            return getBuiltinOrDefaultClusterId_T(architecture);
        }
        AbstractDeploymentInfra infra = infrasDAO.getMandatoryUnsafe(infraId);
        ClusterSelection clusterSelection = null;
        switch (architecture) {
            case HADOOP:
                clusterSelection = new ClusterSelection();
                break;
            case KUBERNETES:
                // Only Kubernetes infras carry a cluster selection; any other infra type gets a
                // new ClusterSelection, just as Hadoop does.
                if (infra instanceof K8SAPIDeploymentInfra) {
                    clusterSelection = ((K8SAPIDeploymentInfra)infra).cluster;
                } else {
                    clusterSelection = new ClusterSelection();
                }
                break;
            default:
                throw new Error("unreachable");
        }
        return getClusterFromGlobalContext(clusterSelection, architecture);
    }

    private String getClusterFromGlobalContext(ClusterSelection clusterSelection, Cluster.ClusterArchitecture architecture) throws IOException {
        return getCluster(clusterSelection, architecture, variablesService.getForGlobal());
    }

    /**
     * INHERIT defers to the global default. EXPLICIT_CLUSTER expands variables in the id. If
     * expansion gives a blank value, the selection's own defaultClusterId is used, then the global
     * default. For example, an id of ${clusterVar} with clusterVar unset expands to empty; with
     * defaultClusterId c2 the result is c2, and without it the result is the global default or
     * builtin.
     */
    private String getCluster(ClusterSelection clusterSelection, Cluster.ClusterArchitecture architecture, VariablesContext variablesContext) throws IOException {
        switch (clusterSelection.clusterMode) {
            case INHERIT:
                return getBuiltinOrDefaultClusterId_T(architecture);
            case EXPLICIT_CLUSTER:
                String clusterId = StringUtils.defaultIfEmpty(clusterSelection.clusterId, "");
                logger.trace(() -> "Cluster id for project is " + clusterId);
                String clusterIdVarExpanded = variablesContext.expandEmptyIfUnresolved(clusterId);
                logger.trace(() -> "Cluster id after variable expansion is " + clusterIdVarExpanded);
                if (StringUtils.isBlank(clusterIdVarExpanded)) {
                    if (StringUtils.isNotBlank(clusterSelection.defaultClusterId)) {
                        logger.trace(() -> "Using default cluster id for project : " + clusterSelection.defaultClusterId);
                        return clusterSelection.defaultClusterId;
                    }
                    return getBuiltinOrDefaultClusterId_T(architecture);
                } else {
                    return clusterIdVarExpanded;
                }
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * A blank global default, including null, resolves to BUILTIN_CLUSTER_ID, so this never
     * returns a blank id.
     */
    private String getBuiltinOrDefaultClusterId_T(Cluster.ClusterArchitecture architecture) throws IOException {
        logger.trace(() -> "Get global cluster id architecture=" + architecture);
        GeneralSettingsDAO.GeneralSettings global = generalSettingsDAO.getUnsafe();

        switch (architecture) {
            case HADOOP:
                return StringUtils.defaultIfBlank(global.defaultClusterId, BUILTIN_CLUSTER_ID);
            case KUBERNETES:
                return StringUtils.defaultIfBlank(global.defaultK8sClusterId, BUILTIN_CLUSTER_ID);
            default:
                throw new Error("unreachable");
        }
    }

    /*
     * Cluster settings pickers
     */
    private @NonNull ClusterSettings getGlobalClusterSettings_T(AuthCtx authCtx) throws IOException {
        GeneralSettingsDAO.GeneralSettings globalSettings = generalSettingsDAO.getUnsafe();
        // Settings are read through getUnsafe, so decryptFields and later mutations work on the
        // deepCopy result rather than the object the DAO returned.
        ClusterSettings clusterSettings = new ClusterSettings(null, globalSettings).deepCopy();
        clusterSettings.decryptFields(authCtx, cryptoService);
        return clusterSettings;
    }

    /**
     * Defaults fallbackIfNoClusterPrivileges to true, so an unauthorized Kubernetes cluster
     * silently becomes builtin.
     */
    private @NonNull ClusterSettings getClusterSettings_T(AuthCtx authCtx, String hadoopClusterId, String k8sClusterId, ContainerExecRuntimeConfig perRunDefinedContainerExecConfig) throws IOException, DKUSecurityException {
        return getClusterSettings_T(authCtx, hadoopClusterId, k8sClusterId, perRunDefinedContainerExecConfig, true);
    }

    private @NonNull ClusterSettings getClusterSettings_T(AuthCtx authCtx, String hadoopClusterId, String k8sClusterId, ContainerExecRuntimeConfig perRunDefinedContainerExecConfig, boolean fallbackIfNoClusterPrivileges) throws IOException, DKUSecurityException {
        if (!BUILTIN_CLUSTER_ID.equals(hadoopClusterId) || !BUILTIN_CLUSTER_ID.equals(k8sClusterId))
            logger.traceV("Build cluster settings: hadoop=%s k8s=%s", hadoopClusterId, k8sClusterId);

        // A Hadoop UnauthorizedException always falls back to builtin, whatever the flag; an
        // APIErrorException is not caught here and propagates.
        if (!BUILTIN_CLUSTER_ID.equals(hadoopClusterId)) {
            try {
                checkClusterPrivilege(authCtx, hadoopClusterId, Privileges.ClusterLevelPrivilegeType.USE);
            } catch (UnauthorizedException e) {
                hadoopClusterId = BUILTIN_CLUSTER_ID;
                logger.debug(e.getMessage() + " - falling back to builtin.");
            }
        }
        if (!BUILTIN_CLUSTER_ID.equals(k8sClusterId)) {
            try {
                checkClusterPrivilege(authCtx, k8sClusterId, Privileges.ClusterLevelPrivilegeType.USE);
            } catch (UnauthorizedException | APIError.APIErrorException e) {
                // Kubernetes falls back only when the flag is set and the message starts with
                // "Action forbidden on cluster "; any other failure, or the same failure with the
                // flag off, is rethrown.
                if (fallbackIfNoClusterPrivileges && e.getMessage().startsWith("Action forbidden on cluster ")) {
                    k8sClusterId = BUILTIN_CLUSTER_ID;
                    logger.debug(e.getMessage() + " - falling back to builtin.");
                } else {
                    throw e;
                }
            }
        }

        ClusterSettings globalClusterSettings = getGlobalClusterSettings_T(authCtx);

        // Replaces the execution config whose name matches the per-run config, or appends it. The
        // loop keeps the last match, so with configs [a, b] and a per-run config named b, index 1
        // is replaced; a config named c becomes index 2. This happens before the early return, so
        // even the builtin path sees it.
        if (perRunDefinedContainerExecConfig != null) {
            final ContainerSettings containerSettings = globalClusterSettings.getContainerSettings();
            int found = -1;
            for(int i = 0; i < containerSettings.executionConfigs.size(); i++) {
              if(StringUtils.equals(perRunDefinedContainerExecConfig.name,
                                    containerSettings.executionConfigs.get(i).name)) {
                found = i;
              }
              }
            if(found >= 0) {
              containerSettings.executionConfigs.set(found, perRunDefinedContainerExecConfig);
            } else {
              containerSettings.executionConfigs.add(perRunDefinedContainerExecConfig);
            }
            }

        // With no auth source, the privilege checks above still ran, but the cluster overrides are
        // skipped even for non-builtin ids.
        if (authCtx.getAuthSource() == AuthCtx.AuthSource.NONE || (BUILTIN_CLUSTER_ID.equals(hadoopClusterId) && BUILTIN_CLUSTER_ID.equals(k8sClusterId))) {
            logger.trace("Builtin cluster used, no override");
            return globalClusterSettings;
        }
        if (!BUILTIN_CLUSTER_ID.equals(k8sClusterId)) {
            // Called on the global settings before any override; applyOverrides carries that
            // object's isNoImplicitK8sClusterAndNoDefaultClusterId value into each new settings
            // object it builds.
            globalClusterSettings.k8sClusterDefined();
        }

        ClusterSettings overriden = globalClusterSettings;
        // Hadoop overrides are applied first and Kubernetes overrides are applied on top of that
        // result, so the final cluster id is the Kubernetes one when both are set.
        if (!BUILTIN_CLUSTER_ID.equals(hadoopClusterId)) {
            Cluster hadoopCluster = clustersDAO.getMandatory(hadoopClusterId);
            overriden = applyOverrides(overriden, hadoopCluster);
        }
        if (!BUILTIN_CLUSTER_ID.equals(k8sClusterId)) {
            // if the project actually uses Kubernetes
            Cluster k8sCluster = clustersDAO.getMandatory(k8sClusterId);
            overriden = applyOverrides(overriden, k8sCluster);
        }
        // Tags both the settings and every execution config with the Kubernetes cluster they came
        // from; null and "__NOOP__" ids are not recorded.
        if (k8sClusterId != null && !"__NOOP__".equals(k8sClusterId) && !BUILTIN_CLUSTER_ID.equals(k8sClusterId)) {
            // Record the Kubernetes cluster the settings were overridden from, unless no real cluster is selected
            overriden.overridenFromK8SClusterId = k8sClusterId;
            for (ContainerExecRuntimeConfig containerRunTimeConfig: overriden.getContainerSettings().executionConfigs) {
                containerRunTimeConfig.kubernetesRuntimeConfig.overridenFromK8SClusterId = k8sClusterId;
            }
        }
        // Decryption runs on the merged result, after all overrides, just before it is returned.
        overriden.decryptFields(authCtx, cryptoService);
        return overriden;
    }

    /**
     * Each settings group is combined by the cluster's own override strategy for that group,
     * applied to the incoming value and the cluster's stored values, and wrapped in a new
     * ClusterSettings carrying the cluster id.
     */
    private ClusterSettings applyOverrides(ClusterSettings rawClusterSettings, Cluster cluster) {
        HadoopSettings hadoopSettings = cluster.overrideHadoopSettings.apply(rawClusterSettings.getHadoopSettings(), cluster.hadoopSettings);
        HiveSettings hiveSettings = cluster.overrideHiveSettings.apply(rawClusterSettings.getHiveSettings(), cluster.hiveSettings);
        ImpalaSettings impalaSettings = cluster.overrideImpalaSettings.apply(rawClusterSettings.getImpalaSettings(), cluster.impalaSettings);
        SparkSettings sparkSettings = cluster.overrideSparkSettings.apply(rawClusterSettings.getSparkSettings(), cluster.sparkSettings);
        // Spark settings pass through two strategies, the Spark one and then the container one, so
        // the cluster's container settings also reach the Spark settings.
        sparkSettings = cluster.overrideContainerSettings.apply(sparkSettings, cluster.containerSettings); // Legacy Spark kube
        ContainerSettings containerSettings = cluster.overrideContainerSettings.apply(rawClusterSettings.getContainerSettings(), cluster.containerSettings);

        return new ClusterSettings(cluster.id, hadoopSettings, hiveSettings, impalaSettings, sparkSettings, containerSettings, rawClusterSettings.isNoImplicitK8sClusterAndNoDefaultClusterId());
    }

    /**
     * Priority: a per-thread value wins, then test settings, which are rebuilt on each call, then
     * the global forced value, which may be null.
     */
    private static ClusterSettings getForcedSettings() {
        ClusterSettings clusterSettings = forcedSettingsOnThread.get();
        if (clusterSettings != null) {
            return clusterSettings;
        }
        if (settingsForTests != null) {
            return new ClusterSettings(BUILTIN_CLUSTER_ID, settingsForTests);
        }
        return forcedSettingsGlobal;
    }

    /**
     * Grant keys already approved in this process. Keys hold only the privilege and cluster id, so
     * an entry covers every later caller for that pair; entries are never removed.
     */
    private static final Set<String> jekCachedGrants = Sets.newConcurrentHashSet();
    /**
     * One lock per grant key. The plain HashMap is only touched inside the synchronized
     * getGrantLock.
     */
    private static final Map<String, Lock> jekGrantLocks = new HashMap<>();

    /**
     * Returns normally when access is allowed and signals refusal by exception; the route to the
     * permission check is chosen by getContext().
     */
    public static void checkClusterPrivilege(
            AuthCtx authCtx,
            String clusterId,
            Privileges.ClusterLevelPrivilegeType privilege) throws IOException, DKUSecurityException {
        switch (getContext()) {
            case DKU:
            case JEK: {
                // The per-grant lock makes concurrent checks of the same cluster and privilege
                // wait for one another, so at most one remote check per key runs at a time, and
                // later waiters find the cached grant.
                String grant = getJEKGrant(clusterId, privilege);
                Lock grantLock = getGrantLock(grant);
                try {
                    // The wait time comes from a property, 300 seconds by default; timing out
                    // throws rather than skipping the check.
                    if (!grantLock.tryLock(DKUApp.getProperty("dku.cluster.jek.grants.cache.timeoutInSeconds", 300), TimeUnit.SECONDS)) {
                        throw new DKUSecurityException("Could not check cluster permissions within timeout");
                    }
                    try {
                        if (jekCachedGrants.contains(grant)) {
                            logger.info("Using cached grant: " + grant);
                            return; // If we have been granted in the past, do it again
                        }
                        logger.info("Checking cluster " + clusterId + " privilege: " + privilege.toString());
                        APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                        // Uses a single-use ticket to authenticate the local call; both the ticket
                        // usage and the client are closed when the block ends.
                        try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                             TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())) {
                            apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-cluster-privilege",
                                    Void.class,
                                    "clusterId", clusterId, "privilege", privilege.toString()
                            );
                        } catch (IOException | DKUSecurityException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                        }
                        // Reached only if the remote call returned without throwing, so only
                        // approved grants are cached.
                        jekCachedGrants.add(grant);
                    } finally {
                        grantLock.unlock();
                    }
                } catch (InterruptedException e) {
                    throw new DKUSecurityException("Interrupted while checking cluster permissions", e);
                }
                break;
            }
            case FEK:
            case CAK: {
                // The backend port comes from the environment; a missing or non-numeric value
                // makes parseInt throw. These processes send the serialized authCtx and cache
                // nothing.
                int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
                try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(backendPort)) {
                    apiClient.postFormToJSON("/dip/api/intercom/permissions/check-cluster-privilege",
                            Void.class,
                            "authCtx", JSON.json(authCtx),
                            "clusterId", clusterId,
                            "privilege", privilege.toString()
                    );
                }
                break;
            }
            case APIMAIN:
            case BACKEND: {
                // These processes check in-process through the permissions service, with no remote
                // call and no cache.
                IPermissionsService permissionsService = SpringUtils.getBean(IPermissionsService.class);
                permissionsService.checkClusterPrivileges(authCtx, clusterId, privilege);
                break;
            }
            case CDE: {
                // The client comes from CDEProcessUtils and posts to a path without the "/dip/api"
                // prefix used by the other routes.
                try (final TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient()) {
                    apiClient.postFormToJSON("/tintercom/permissions/check-cluster-privilege", Void.class,
                            "clusterId", clusterId, "privilege", privilege.toString());
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not check cluster permissions", e);
                }
                break;
            }
            case UNKNOWN:
                // Reached when setContext was never called, since a null context reads as UNKNOWN.
                throw new Error("DSS Process type not set, cannot check cluster access");
        }

    }

    /**
     * Synchronized so that two threads asking for the same key get the same lock instead of each
     * creating its own.
     */
    private static synchronized Lock getGrantLock(String grant) {
        Lock grantLock;
        if (!jekGrantLocks.containsKey(grant)) {
            grantLock = new ReentrantLock();
            jekGrantLocks.put(grant, grantLock);
        } else {
            grantLock = jekGrantLocks.get(grant);
        }
        return grantLock;
    }

    /**
     * Builds a key like cluster::USE::c1 for cluster c1 and a privilege whose toString gives USE.
     */
    private static String getJEKGrant(String clusterId, Privileges.ClusterLevelPrivilegeType privilege) {
        // Cache key for a cluster privilege that has been granted
        return "cluster::" + privilege.toString() + "::" + clusterId;
    }
}
