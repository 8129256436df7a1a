/*
 * Manages cluster definitions. It creates them with a derived id and on-disk exec and log folders,
 * checks user edits against the stored copy, deletes them with their folder, and reports which
 * projects and scenario runs use them. Starting and stopping run as background futures: start and
 * stop check the state, then hand a private thread class to the future service, whose compute
 * builds a handler from the registry, runs it and saves the cluster in a write transaction. Each
 * path that saves a cluster calls encryptFields first. Log listing, tailing and gzip streaming
 * read files from the cluster's log folder.
 */
package com.daltetra.dip.cluster;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.containers.exec.KubernetesClusterService;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.DirectoryFilter;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClustersService {

    // =========================================================================
    // Folder structure
    // =========================================================================

    private static final String CLUSTERS_FOLDER_NAME = "clusters";

    /**
     * Root folder of one cluster under the configured "clusters" folder; the exec and log folders
     * are children of it, so force-deleting this folder in delete removes both.
     */
    public static File getClusterFolder(String clusterId) {
        return ApplicationConfigurator.getFile(CLUSTERS_FOLDER_NAME, clusterId);
    }

    public static File getClusterExecFolder(String clusterId) {
        return new File(getClusterFolder(clusterId), "exec");
    }

    public static File getClusterLogFolder(String clusterId) {
        return new File(getClusterFolder(clusterId), "log");
    }

    // =========================================================================
    // DAO
    // =========================================================================

    @Autowired
    private ClustersDAO clustersDAO;
    @Autowired
    private ScenarioRunsService scenarioRunsService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PasswordEncryptionService cryptoService;
    /**
     * Used only by the start thread, which asks it for the server version of Kubernetes clusters.
     */
    @Autowired
    private KubernetesClusterService kubernetesClusterService;

    // =========================================================================
    // Privilege handling
    // =========================================================================

    public interface PrivilegeFiller {
        void fillPrivilegeInfo(IPermissionsService permissionsService, AuthCtx authCtx) throws DKUSecurityException;
    }

    /**
     * Summary row for listings. The constructor copies identity, owner, type, state and
     * architecture. Both usage counters stay at zero until collectUsageCounts adds to them, and
     * both privilege flags stay null until fillPrivilegeInfo runs.
     */
    public static class ClusterHeadItem implements PrivilegeFiller {
        public String id;
        public String name;
        public String owner;
        public String type;
        public Cluster.ClusterArchitecture architecture;
        public Cluster.ClusterState state;
        public int usedInScenarios;
        public int usedInProjects;

        public Boolean canUpdateCluster;
        public Boolean canManageUsersCluster;

        public ClusterHeadItem(Cluster cluster) {
            this.id = cluster.id;
            this.name = cluster.name;
            this.type = cluster.type;
            this.owner = cluster.owner;
            this.state = cluster.state;
            this.architecture = cluster.architecture;
        }

        @Override
        public void fillPrivilegeInfo(IPermissionsService permissionsService, AuthCtx authCtx)
                throws DKUSecurityException {
            // Both flags are per-cluster checks keyed on the id copied in the constructor, so the
            // item must be constructed from a cluster before this is called.
            this.canUpdateCluster = permissionsService.hasClusterPrivilege(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            this.canManageUsersCluster = permissionsService.hasClusterPrivilege(authCtx, id, Privileges.ClusterLevelPrivilegeType.MANAGE_USERS);
        }


    }

    /**
     * Full cluster plus the same two privilege flags; the Cluster copy constructor carries the
     * fields over and the flags stay null until fillPrivilegeInfo runs.
     */
    public static class ClusterItem extends Cluster implements PrivilegeFiller {
        public Boolean canUpdateCluster;
        public Boolean canManageUsersCluster;

        public ClusterItem(Cluster cluster) {
            super(cluster);
        }

        @Override
        public void fillPrivilegeInfo(IPermissionsService permissionsService, AuthCtx authCtx)
                throws DKUSecurityException {
            this.canUpdateCluster = permissionsService.hasClusterPrivilege(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            this.canManageUsersCluster = permissionsService.hasClusterPrivilege(authCtx, id, Privileges.ClusterLevelPrivilegeType.MANAGE_USERS);
        }
    }

    // =========================================================================
    // Services
    // =========================================================================

    public List<Cluster> listUnsafe() throws Exception {
        return clustersDAO.listUnsafe();
    }

    public Cluster getMandatoryUnsafe(String clusterId) throws Exception {
        return clustersDAO.getMandatoryUnsafe(clusterId);
    }

    public com.daltetra.dip.cluster.Cluster getOrNullUnsafe(String clusterId) throws Exception {
        return clustersDAO.getOrNullUnsafe(clusterId);
    }

    /**
     * The cluster is read first, so an unknown id fails in getMandatoryUnsafe before anything is
     * removed. Then the DAO entry is deleted and the whole cluster folder, logs included, is
     * force-deleted. The returned object is the state read before deletion.
     */
    public Cluster delete(String clusterId) throws Exception {
        Cluster cluster = clustersDAO.getMandatoryUnsafe(clusterId);
        clustersDAO.delete(clusterId);
        File clusterFolder = getClusterFolder(clusterId);
        DKUFileUtils.forceDelete(clusterFolder);
        return cluster;
    }

    public Cluster create(AuthCtx authCtx, Cluster cluster) throws Exception {
        // Basic sanitizing + id generation
        if (StringUtils.isBlank(cluster.name)) {
            throw new CodedException(ClusterCodes.ERR_CLUSTER_INCOMPLETE_CONFIG, "The cluster must have a name");
        }
        if (StringUtils.isBlank(cluster.type)) {
            throw new CodedException(ClusterCodes.ERR_CLUSTER_INCOMPLETE_CONFIG, "The cluster must have a type");
        }
        // Name and type are checked before any lookup; an unregistered type is rejected here, so
        // getMeta below always has a registered type.
        if(!ClusterRegistry.hasMeta(cluster.type)) {
            throw new CodedException(ClusterCodes.ERR_CLUSTER_UNKNOWN_TYPE, "The cluster type is not registered");
        }
        final ClusterMeta meta = ClusterRegistry.getMeta(cluster.type);
        // For Python plugin types the architecture comes from the plugin descriptor and overrides
        // whatever the caller sent, so the Kubernetes name check below uses the plugin's value.
        if(meta instanceof PythonPluginClusterHandler.PythonPluginClusterMeta) {
            cluster.architecture = ((PythonPluginClusterHandler.PythonPluginClusterMeta) meta).getDesc().desc.architecture;
        }

        // Kubernetes clusters accept only letters, digits and hyphens in the name: "my-cluster"
        // passes, while "my_cluster" or "my cluster" throws.
        if (cluster.architecture == Cluster.ClusterArchitecture.KUBERNETES
                && !Pattern.matches("^[a-zA-Z0-9-]+$", cluster.name)) {
            throw new CodedException(ClusterCodes.ERR_CLUSTER_INVALID_CONFIG, "The cluster name is not valid for Kubernetes (must conform to [a-zA-Z0-9-]+ )");
        }

        // The transmogrifier is seeded with every existing cluster id through
        // addAlreadyTransmogrified before the new slug is passed to transmogrify.
        StringTransmogrifier st = new StringTransmogrifier();
        for (Cluster existing : clustersDAO.listUnsafe()) {
            st.addAlreadyTransmogrified(existing.id);
        }
        // Characters other than letters, digits, hyphen, underscore and dot become underscores.
        // For example, "Spark cluster #1" gives the slug "Spark_cluster__1".
        String slug = cluster.name.replaceAll("[^A-Za-z0-9\\-_\\.]", "_");
        cluster.id = st.transmogrify(slug);

        // Set owner
        cluster.owner = authCtx.getIdentifier();

        // Save
        cluster.encryptFields(authCtx, cryptoService);
        // The DAO entry is written before the folders exist, so an exception from mkdirs is raised
        // after the save has already happened.
        clustersDAO.save(cluster);

        // Create folders
        File clusterExecFolder = getClusterExecFolder(cluster.id);
        File clusterLogFolder = getClusterLogFolder(cluster.id);
        DKUFileUtils.mkdirs(clusterExecFolder);
        DKUFileUtils.mkdirs(clusterLogFolder);

        return cluster;
    }

    /**
     * Applies a user edit to a stored cluster. getMandatory fails for an unknown id. The type and
     * architecture must equal the stored values. Params may change only while the stored state is
     * NONE.
     */
    public Cluster saveFromUser(AuthCtx authCtx, Cluster cluster, boolean mayUpdatePermissions) throws Exception {
        Cluster existing = clustersDAO.getMandatory(cluster.id);

        if (!StringUtils.equals(cluster.type, existing.type)) {
            throw new CodedException(ClusterCodes.ERR_CLUSTER_INVALID_PROPERTY_CHANGE, "The cluster type cannot be changed");
        }
        if (cluster.architecture != existing.architecture) {
            throw new CodedException(ClusterCodes.ERR_CLUSTER_INVALID_PROPERTY_CHANGE, "The cluster architecture cannot be changed");
        }
        // The stored state decides here, not the state sent by the user. Any state other than NONE
        // requires both params maps to be equal as JSON objects.
        if (existing.state != Cluster.ClusterState.NONE) {
            // Compare params deeply
            if (!JSON.jsonObjectEquals(JSON.toJsonObject(existing.params), JSON.toJsonObject(cluster.params)))
                throw new CodedException(ClusterCodes.ERR_CLUSTER_INVALID_PROPERTY_CHANGE,
                        "The setup of a running cluster cannot be modified");
        }
        // Without permission rights, usableByAll, owner and permissions must all be unchanged. Any
        // difference throws a security exception rather than being reset to the stored values.
        if (!mayUpdatePermissions) {
            if (existing.usableByAll != cluster.usableByAll) {
                throw new DKUSecurityException("You may not update permissions");
            }
            if (!existing.owner.equals(cluster.owner)) {
                throw new DKUSecurityException("You may not update permissions");
            }
            if (!JSON.jsonEquals(existing.permissions, cluster.permissions)) {
                throw new DKUSecurityException("You may not update permissions");
            }
        }

        // Sanitize params
        cluster = ClusterRegistry.getMeta(cluster).prepareForSaveFromUser(cluster, existing);

        // Save
        cluster.encryptFields(authCtx, cryptoService);
        // What gets saved and returned is the object returned by the type's
        // prepareForSaveFromUser, built from the edit and the stored copy, not necessarily the
        // object passed in.
        clustersDAO.save(cluster);

        return cluster;
    }

    /**
     * Only a cluster in state NONE can be started. The work runs asynchronously through the future
     * service, and the response carries the saved cluster once compute finishes.
     */
    public FutureResponse<Cluster> start(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster)
            throws Exception {
        if (cluster.state != Cluster.ClusterState.NONE) {
            throw new CodedException(ClusterCodes.ERR_CLUSTER_INVALID_STATE, "Cannot start a cluster in " + cluster.state + " state");
        }

        final ClusterStartThread ft = new ClusterStartThread(authCtx, projectKey, cluster, transactionService, clustersDAO, cryptoService, kubernetesClusterService);
        return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<Cluster>>() {
        });
    }

    /**
     * Runs under the future service. A static class, so it gets every service through its
     * constructor. The handler field is set inside compute, and getLog reads it while the future
     * is running.
     */
    private static class ClusterStartThread extends SimpleFutureThread<Cluster> {
        private final String projectKey;
        private final Cluster cluster;
        private final FuturePayload futurePayload;
        private final TransactionService transactionService;
        private final ClustersDAO clustersDAO;
        private final PasswordEncryptionService cryptoService;
        private final KubernetesClusterService kubernetesClusterService;
        /**
         * Matches each run of digits in the minor version string; saveInitialK8sVersion keeps only
         * the last match.
         */
        private final Pattern k8sVersionPattern = Pattern.compile("([0-9]+)");

        private ClusterHandler handler;

        private ClusterStartThread(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster, TransactionService transactionService, ClustersDAO clustersDAO, PasswordEncryptionService cryptoService, KubernetesClusterService kubernetesClusterService) {
            super(authCtx);
            this.projectKey = projectKey;
            this.cluster = cluster;
            this.transactionService = transactionService;
            this.clustersDAO = clustersDAO;
            this.cryptoService = cryptoService;
            this.kubernetesClusterService = kubernetesClusterService;

            futurePayload = FuturePayload.newSimple("start_cluster", "Start cluster " + cluster.name);
        }

        protected Cluster compute() throws Exception {
            // The handler works on a deep copy. If start throws, nothing is saved and the caller's
            // cluster object is unchanged.
            Cluster started = JSON.deepCopy(cluster);
            handler = ClusterRegistry.buildHandler(owner, projectKey, started);
            handler.start();
            if (started.architecture == Cluster.ClusterArchitecture.KUBERNETES) {
                // The version is looked up before the save, so the property it adds is stored in
                // the same write.
                saveInitialK8sVersion(started);
            }

            // The save runs in a write transaction opened as the thread's owner. If encryption or
            // the save throws, commit is not reached.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                started.encryptFields(owner, cryptoService);
                clustersDAO.save(started);

                t.commit("Started cluster " + started.name);
            }
            return started;
        }

        /**
         * Every failure here is logged and swallowed, so a missing or unreadable version never
         * stops the start. A null response or null server version only logs a warning and adds
         * nothing.
         */
        private void saveInitialK8sVersion(Cluster started) {

            // Let's store the actual cluster k8s version
            try {
                KubernetesClusterService.KubectlVersionsResponse versionsResponse = kubernetesClusterService.getVersions(started);
                if (versionsResponse == null || versionsResponse.serverVersion == null) {
                    logger.warn("Couldn't retrieve the k8s version from kubectl version for the cluster '" + started.id + "'.");
                } else {

                    // Keep only the last group of digits of the minor version
                    final Matcher matcher = k8sVersionPattern.matcher(versionsResponse.serverVersion.minor);
                    // Worked cases: a minor of "27+" gives 27. A minor of "1a2" gives 2, because
                    // each match overwrites the previous one. A minor with no digits keeps 0, so
                    // major "1" gives "1.0". A null minor or a too-large number throws, and the
                    // catch below absorbs it.
                    int minor = 0;
                    while (matcher.find()) {
                        minor = Integer.parseInt(matcher.group(1));
                    }

                    final String k8sVersion = versionsResponse.serverVersion.major + "." + minor;
                    logger.debug("The cluster '" + started.id + "' k8s version is '" + k8sVersion + "'.");
                    // Stored as a "kubernetes.initial.version" key-value entry in the container
                    // settings' generic execution-config overrides of the copy that is saved next.
                    started.containerSettings.executionConfigsGenericOverrides.properties.add(new SimpleKeyValue("kubernetes.initial.version", k8sVersion));
                }
            } catch (Exception e) {
                logger.warn("Could not retrieve the cluster '" + started.id + "' k8s version.", e);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public SmartLogTail getLog() {
            // Only Python plugin handlers expose a log tail. Other handlers, or no handler yet
            // because compute has not reached buildHandler, give null.
            return handler != null && handler instanceof PythonPluginClusterHandler ? ((PythonPluginClusterHandler) handler).getLogTail()
                    : null;
        }

    }

    /**
     * Normally only a RUNNING cluster can be stopped. With forceStop, any state is accepted and
     * only logged. terminate chooses whether the cluster is deleted or saved once the handler has
     * stopped.
     */
    public FutureResponse<Cluster> stop(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster, boolean terminate, boolean forceStop)
            throws Exception {
        if (cluster.state != Cluster.ClusterState.RUNNING) {
            if(forceStop) {
                logger.info("Attempting to force stop a cluster that is in " + cluster.state + " state");
            } else {
                throw new CodedException(ClusterCodes.ERR_CLUSTER_INVALID_STATE, "Cannot stop a cluster in " + cluster.state + " state");
            }
        }
        final ClusterStopThread ft = new ClusterStopThread(authCtx, projectKey, cluster, terminate, transactionService,
                this, clustersDAO, cryptoService);
        return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<Cluster>>() {
        });
    }

    /**
     * Unlike the start thread, this works directly on the cluster object passed in rather than a
     * copy. It takes the ClustersService itself so that terminate can reuse delete.
     */
    private static class ClusterStopThread extends SimpleFutureThread<Cluster> {
        private final String projectKey;
        private final Cluster cluster;
        private final FuturePayload futurePayload;
        private final TransactionService transactionService;
        private final ClustersService clustersService;
        private final ClustersDAO clustersDAO;
        private final PasswordEncryptionService cryptoService;
        private final boolean terminate;

        private ClusterHandler handler;

        private ClusterStopThread(AuthCtx authCtx, @Nullable String projectKey, Cluster cluster, boolean terminate,
                                  TransactionService transactionService, ClustersService clustersService, ClustersDAO clustersDAO,
                                  PasswordEncryptionService cryptoService) {
            super(authCtx);
            this.projectKey = projectKey;
            this.cluster = cluster;
            this.terminate = terminate;
            this.transactionService = transactionService;
            this.clustersService = clustersService;
            this.clustersDAO = clustersDAO;
            this.cryptoService = cryptoService;

            futurePayload = FuturePayload.newSimple("Stop_cluster", "Stop cluster " + cluster.name);
        }

        protected Cluster compute() throws Exception {
            handler = ClusterRegistry.buildHandler(owner, projectKey, this.cluster);
            handler.stop();
            // With terminate, delete removes the DAO entry and the cluster folder, logs included,
            // inside the transaction. Otherwise the same object the handler was built from is
            // encrypted and saved.
            if (terminate) {
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                    clustersService.delete(this.cluster.id);

                    t.commit("Stopped cluster " + this.cluster.name);
                }
            } else {
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(owner)) {
                    this.cluster.encryptFields(owner, cryptoService);
                    clustersDAO.save(this.cluster);

                    t.commit("Stopped cluster " + this.cluster.name);
                }
            }
            // Returned in both branches; after terminate it is the in-memory object of a cluster
            // whose DAO entry and folder are gone.
            return this.cluster;
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public SmartLogTail getLog() {
            return handler != null && handler instanceof PythonPluginClusterHandler ? ((PythonPluginClusterHandler) handler).getLogTail() : null;
        }
    }

    /**
     * Records a stop without building a handler. Only RUNNING is accepted. The state is set to
     * NONE and saved directly, with no future and no transaction opened here.
     */
    public Cluster markStopped(AuthCtx authCtx, Cluster cluster) throws Exception {
        if (cluster.state != Cluster.ClusterState.RUNNING) {
            throw new CodedException(ClusterCodes.ERR_CLUSTER_INVALID_STATE, "Cannot mark as stopped a cluster in " + cluster.state + " state");
        }
        cluster.state = Cluster.ClusterState.NONE;
        cluster.encryptFields(authCtx, cryptoService);
        clustersDAO.save(cluster);
        return cluster;
    }

    // =========================================================================
    // Usages
    // =========================================================================

    public static class ClusterUsage {
        public String projectKey;
        public String scenarioId;
        public String scenarioProjectKey;
        public String scenarioRunId;

        /**
         * A usage is either a project whose selected cluster is this one, with only projectKey
         * set, or a scenario run, with the three scenario fields set and projectKey null.
         */
        public ClusterUsage(String projectKey) {
            this.projectKey = projectKey;
        }

        public ClusterUsage(String scenarioProjectKey, String scenarioId, String scenarioRunId) {
            this.scenarioProjectKey = scenarioProjectKey;
            this.scenarioId = scenarioId;
            this.scenarioRunId = scenarioRunId;
        }

    }

    /**
     * Filled by getStatus: state and type come from the stored cluster. The usages list starts
     * empty, never null, so a cluster with no users returns an empty list.
     */
    public static class ClusterStatus {
        public Cluster.ClusterState state;
        public List<ClusterUsage> usages = Lists.newArrayList();
        public String clusterType;

        public int otherProjectUsagesCount;
        public int otherScenarioUsagesCount;
        public SerializedError error;
    }

    /**
     * For each project, the selector is asked only for this cluster's own architecture, and a
     * match on the id records a project usage. Scenario runs come from scenarioRunsService. Unlike
     * in collectUsageCounts, a selector failure here is not caught and ends the call.
     */
    public ClusterStatus getStatus(String clusterId) throws Exception {
        final Cluster cluster = clustersDAO.getMandatory(clusterId);

        final ClusterStatus status = new ClusterStatus();

        final ClusterSelector selector = new ClusterSelector();
        for (String projectKey : listProjectKeys()) {
            String using = selector.getClusterForProject(projectKey, cluster.architecture);
            if (clusterId.equals(using)) {
                status.usages.add(new ClusterUsage(projectKey));
            }
        }

        for (ScenarioRun scenarioRun : scenarioRunsService.getAllClusterUsages(clusterId)) {
            status.usages.add(new ClusterUsage(scenarioRun.getScenario().getProjectKey(), scenarioRun.getScenario().getId(), scenarioRun.getRunId()));
        }

        status.state = cluster.state;
        status.clusterType = cluster.type;
        return status;
    }

    /**
     * Indexes the items by id. Then, for each project and every architecture, it asks the selector
     * which cluster is used and increments that item's usedInProjects. A project can therefore
     * count toward several clusters, one per architecture. Counts add to the current values, and
     * ids not in the list are ignored.
     */
    public void collectUsageCounts(List<ClusterHeadItem> clusters) throws Exception {
        Map<String, ClusterHeadItem> clustersById = Maps.newHashMap();
        for (ClusterHeadItem cluster : clusters) {
            clustersById.put(cluster.id, cluster);
        }

        ClusterSelector selector = new ClusterSelector();
        for (String projectKey : listProjectKeys()) {
            for (Cluster.ClusterArchitecture architecture : Cluster.ClusterArchitecture.values()) {
                // A failing lookup skips only that project and architecture pair, with a warning;
                // the other architectures of the same project are still tried.
                try {
                    String using = selector.getClusterForProject(projectKey, architecture);
                    if (clustersById.containsKey(using)) {
                        clustersById.get(using).usedInProjects++;
                    }
                } catch (Exception t) {
                    logger.warn("Failed to collect cluster usage count for project " + projectKey + "; ignoring project.",
                            t);
                }

            }
        }

        // Adds the number of runs per cluster id. For example, three runs on cluster "c1" add 3 to
        // its usedInScenarios.
        for (Map.Entry<String, List<ScenarioRun>> scenarioRunsByClusterId : scenarioRunsService.getAllClustersUsages()
                .entrySet()) {
            if (clustersById.containsKey(scenarioRunsByClusterId.getKey())) {
                clustersById.get(scenarioRunsByClusterId.getKey()).usedInScenarios += scenarioRunsByClusterId.getValue().size();
            }
        }

    }

    /**
     * Project keys are the leaf names of folders under the projects folder that contain a
     * params.json. They are read through the transaction from TransactionContext.retrieveRead, and
     * the time taken is recorded under the "services.projects.listKeys" metric.
     */
    private List<String> listProjectKeys() throws IOException {
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.projects.listKeys")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<String> ret = new ArrayList<>();

            for (RelFile projectFolder : t.listFiles(ProjectsDAO.projectsFolder, DirectoryFilter.containingFile("./params.json"))) {
                String projectKey = projectFolder.getLeafName();
                ret.add(projectKey);
            }
            return ret;
        }
    }

    // =========================================================================
    // Logs
    // =========================================================================

    public List<LogsService.LogDesc> listLogs(String clusterId) {
        // A missing or non-directory log folder yields an empty list rather than an error.
        // Otherwise each entry in the folder gets a LogDesc built with the log folder.
        final List<LogsService.LogDesc> logs = Lists.newArrayList();
        File logsFolder = getClusterLogFolder(clusterId);
        if (logsFolder.exists() && logsFolder.isDirectory()) {
            for (File logFile : logsFolder.listFiles()) {
                logs.add(new LogsService.LogDesc(logFile, logsFolder));
            }
        }
        return logs;
    }

    public SmartLogTail getLog(String clusterId, String logName) throws IOException {
        File logsFolder = getClusterLogFolder(clusterId);
        // The file is looked up with DKUFileUtils.getWithin against the cluster's log folder. Only
        // an existing regular file is tailed, with 500 passed to smartTailFile; a missing file or
        // a directory throws IOException.
        File logFile = DKUFileUtils.getWithin(logsFolder, logName);

        if (logFile.exists() && logFile.isFile()) {
            return DKUtils.smartTailFile(logFile, 500);
        }
        throw new IOException("Log file doesn't exist");
    }

    /**
     * Uses the same lookup as getLog but sends the whole file, gzip-compressed, into the given
     * stream instead of a tail.
     */
    public void streamLog(String clusterId, String logName, OutputStream os) throws IOException {
        File logsFolder = getClusterLogFolder(clusterId);
        File logFile = DKUFileUtils.getWithin(logsFolder, logName);

        if (logFile.exists() && logFile.isFile()) {
            logger.info("Start compressed stream");
            DKUtils.streamFileAsGzip(logFile, os);
        } else {
            throw new IOException("Log file doesn't exist");
        }
    }

    // =========================================================================
    // Utils
    // =========================================================================

    static Logger logger = Logger.getLogger("dip.clusters");
}
