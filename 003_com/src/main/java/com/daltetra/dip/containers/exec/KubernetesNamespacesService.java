/*
 * Works out the Kubernetes namespace a container run should use: it expands variables in the
 * requested name and can rewrite the name to a compliant form. When configured, it then creates
 * that namespace with its labels and admin-defined policies, and an OpenShift image-puller role
 * binding, all through kubectl. Two static caches remember which namespaces and role bindings were
 * already checked or created, keyed by cluster, so repeated runs within the expiry window skip
 * kubectl; clearCache empties both. applyAllPolicies separately runs a background future that
 * walks every running Kubernetes cluster plus the global one, lists their namespaces and applies
 * each matching policy's YAML.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.AutoSmartLogTailRedirect;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.base.Suppliers;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class KubernetesNamespacesService {

    private static DKULogger logger = DKULogger.getLogger("dku.k8s.namespaces");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    @Autowired
    private ClustersDAO clustersDAO;

    @Autowired
    private FutureService futureService;

    /**
     * Cache key: the same namespace name on two clusters is tracked as two entries.
     */
    private record NamespaceKey(String clusterId, String namespace) {}
    // Remembers, per cluster, the namespaces already checked or created
    private static final Cache<NamespaceKey, Boolean> doesNamespaceExistCache = CacheBuilder.newBuilder()
        .expireAfterWrite(Long.parseLong(DKUApp.getProperty("dku.k8s.namespaceCacheExpirationMS", "60000")), TimeUnit.MILLISECONDS)
        .build();

    private record OpenShiftImagePullerRoleBindingKey(String clusterId, String runtimeNamespace, String buildNamespace) {}
    /**
     * Keyed by cluster id, the builder's namespace and the managed namespace, in that order at the
     * call site. It shares the expiry property of the namespace cache, which defaults to 60000 ms.
     */
    private static final Cache<OpenShiftImagePullerRoleBindingKey, Boolean> doesOpenshiftImagePullerRoleBindingExistCache = CacheBuilder.newBuilder()
        .expireAfterWrite(Long.parseLong(DKUApp.getProperty("dku.k8s.namespaceCacheExpirationMS", "60000")), TimeUnit.MILLISECONDS)
        .build();

    /**
     * Returns null when the requested name is blank, either as given or after expansion. Otherwise
     * it returns the name, rewritten to a compliant form only when ensureNamespaceCompliance is
     * set.
     */
    public static @Nullable String getNamespace(AuthCtx authCtx, String projectKey, ContainerExecUtils.KubernetesRuntimeConfig config) {
        String requestedKubernetesNamespace = config.getRequestedKubernetesNamespace();
        String managedNamespace;
        // The project/user variables context is only fetched when the name actually holds a "${"
        // reference.
        if (StringUtils.contains(requestedKubernetesNamespace, "${")) {
            VariablesService vs = SpringUtils.getBean(VariablesService.class);
            VariablesContext vc = vs.getForProjectAndUser(authCtx, projectKey);
            managedNamespace = vc.expand(requestedKubernetesNamespace);
        } else {
            managedNamespace = requestedKubernetesNamespace;
        }
        // Null tells getOrCreateNamespace, and any other caller, that there is no managed
        // namespace, so nothing gets created.
        if (StringUtils.isBlank(managedNamespace)) {
            return null;
        }

        if (config.ensureNamespaceCompliance) {
            // Every character other than an ASCII letter or digit becomes '-', then the whole name
            // is lowercased: "My_NS" becomes "my-ns", while "a-b" is left as is.
            String compliantNamespaceName = managedNamespace.replaceAll("[^A-Za-z0-9]", "-").toLowerCase(Locale.ENGLISH);
            // A name is kept unchanged only if it was already compliant and is at most 63
            // characters long. Otherwise it gets a hash suffix, so two different originals that
            // sanitize to the same text usually stay distinct.
            if (!StringUtils.equals(managedNamespace, compliantNamespaceName) || compliantNamespaceName.length() > 63) {
                // The result is at most 56 + 1 + 6 = 63 characters. hashCode() % 1_000_000 lies
                // strictly between -1000000 and 1000000, so Math.abs always gives a non-negative
                // value of up to six digits. For example, "My_NS" becomes "my-ns-" followed by
                // that number.
                int prefixLength = Math.min(56, compliantNamespaceName.length());
                compliantNamespaceName = compliantNamespaceName.substring(0, prefixLength) + "-" + Math.abs(managedNamespace.hashCode() % 1_000_000);
            }
            managedNamespace = compliantNamespaceName;
        }
        return managedNamespace;
    }

    /**
     * Returns the same name as getNamespace. As side effects it may create the namespace (when
     * createNamespace is set) and the OpenShift role binding (when KubernetesExecUtils says one is
     * required).
     */
    public static @Nullable String getOrCreateNamespace(AuthCtx authCtx, String projectKey, @Nullable ImageBuildConfig buildConfig, ContainerExecUtils.KubernetesRuntimeConfig config) throws IOException, InterruptedException {
        String managedNamespace = getNamespace(authCtx, projectKey, config);
        if (StringUtils.isBlank(managedNamespace)) {
            return null;
        }

        if (config.createNamespace) {
            createKubernetesNamespaceIfNeeded(authCtx, projectKey, config, managedNamespace);
        }
        if (KubernetesExecUtils.requireOpenshiftImagePullerServiceAccount(buildConfig, config.serviceAccountName, managedNamespace)) {
            createOpenshiftImagePullerRoleBindingIfNeeded(config, buildConfig, managedNamespace);
        }
        return managedNamespace;
    }

    /**
     * The loader runs only on a cache miss, and Guava lets a single thread load a given key while
     * others wait. The loader always returns true, so a present entry just means "exists". If the
     * loader throws, nothing is stored and the next call checks again.
     */
    private static void createKubernetesNamespaceIfNeeded(AuthCtx authCtx, String projectKey, ContainerExecUtils.KubernetesRuntimeConfig config, String managedNamespace) throws IOException, InterruptedException {
        try {
            doesNamespaceExistCache.get(new NamespaceKey(config.overridenFromK8SClusterId, managedNamespace), () -> {
                if (!doesNamespaceExist(config, managedNamespace)) {
                    createNamespace(authCtx, projectKey, config, managedNamespace);
                }
                return true;
            });
        } catch (ExecutionException e) {
            // Guava wraps checked exceptions thrown by the loader in ExecutionException. This
            // unwraps them so callers see the original InterruptedException or IOException;
            // unchecked ones arrive as UncheckedExecutionException and are not caught here.
            Throwable cause = e.getCause();
            if (cause instanceof InterruptedException interruptedException) {
                throw interruptedException;
            } else if (cause instanceof IOException ioException) {
                throw ioException;
            }
            // wrap and rethrow because all checked exceptions are already processed
            throw new IOException(e);
        }
    }

    /**
     * The kubectl calls use a config derived from the OpenShift builder config. The container
     * config only supplies the cluster id for the cache key.
     */
    private static void createOpenshiftImagePullerRoleBindingIfNeeded(ContainerExecUtils.KubernetesRuntimeConfig containerConfig, ImageBuildConfig buildConfig, String managedNamespace) throws IOException, InterruptedException {
        ContainerExecUtils.KubernetesRuntimeConfig inlineKubernetesConfig = ContainerExecUtils.getInlineKubernetesConfigFromOpenshiftBuilderConfig(buildConfig.openshiftBuilderConfig);
        try {
            doesOpenshiftImagePullerRoleBindingExistCache.get(new OpenShiftImagePullerRoleBindingKey(containerConfig.overridenFromK8SClusterId, buildConfig.openshiftBuilderConfig.namespace, managedNamespace), () -> {
                if (!doesOpenshiftImagePullerRoleBindingExist(inlineKubernetesConfig, buildConfig.openshiftBuilderConfig.namespace, managedNamespace)) {
                    createOpenshiftImagePullerRoleBinding(inlineKubernetesConfig, buildConfig.openshiftBuilderConfig.namespace, managedNamespace);
                }
                return true;
            });
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof InterruptedException interruptedException) {
                throw interruptedException;
            } else if (cause instanceof IOException ioException) {
                throw ioException;
            }
            // wrap and rethrow because all checked exceptions are already processed
            throw new IOException(e);
        }
    }

    /**
     * The order matters: create first, then label, then apply policies. A policy failure is only
     * logged, so the namespace still counts as existing. A kubectl or label failure propagates out
     * of the cache loader, so nothing is cached.
     */
    private static void createNamespace(AuthCtx authCtx, String projectKey, ContainerExecUtils.KubernetesRuntimeConfig config, String managedNamespace) throws InterruptedException, IOException {
        logger.info("  > creating");
        KubectlHelper.executeKubectlToVoid(config, "create", "namespace", managedNamespace);
        applyNamespaceLabels(authCtx, projectKey, config, managedNamespace, config.namespaceLabels);
        try {
            GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
            applyNamespacePolicies(config, config.overridenFromK8SClusterId, managedNamespace, gs.k8sPoliciesSettings);
        } catch (Exception e) {
            logger.warn("Failed to apply policies to namespace", e);
        }
    }

    private static boolean doesNamespaceExist(ContainerExecUtils.KubernetesRuntimeConfig config, String managedNamespace) throws InterruptedException, IOException {
        logger.debug("Checking if namespace " + managedNamespace + " needs to be created");
        // With --ignore-not-found, kubectl prints nothing for a missing namespace instead of
        // failing, so blank output means "does not exist".
        return StringUtils.isNotBlank(KubectlHelper.executeKubectlToJSONString(config, "get", "namespace", managedNamespace, "--ignore-not-found"));
    }

    /**
     * Binds the default service account of the managed namespace to the system:image-puller
     * cluster role, inside the build namespace. This lets pods in the managed namespace pull
     * images built there. The binding name is derived from the managed namespace so the existence
     * check below can find it.
     */
    private static void createOpenshiftImagePullerRoleBinding(ContainerExecUtils.KubernetesRuntimeConfig config, String buildNamespace, String managedNamespace) throws InterruptedException, IOException {
        logger.info("  > creating");
        KubectlHelper.executeKubectlToVoid(
            config,
            "create",
            "rolebinding",
            "dss-os-image-puller-" + managedNamespace,
            "--serviceaccount",
            managedNamespace + ":default",
            "--clusterrole",
            "system:image-puller",
            "--namespace",
            buildNamespace
        );
    }

    private static boolean doesOpenshiftImagePullerRoleBindingExist(ContainerExecUtils.KubernetesRuntimeConfig config, String buildNamespace, String managedNamespace) throws InterruptedException, IOException {
        logger.debug("Checking if openshift image-puller role binding needs to be created in " + buildNamespace + " for managed namespace " + managedNamespace);
        // Looks up the same derived binding name in the build namespace; blank output means it is
        // absent.
        return StringUtils.isNotBlank(KubectlHelper.executeKubectlToJSONString(config, "get", "rolebinding", "dss-os-image-puller-" + managedNamespace, "--namespace", buildNamespace, "--ignore-not-found"));
    }

    /**
     * An empty label list means no kubectl call. Null entries and entries with a blank key are
     * dropped. Values containing "${" are expanded, and the secret flag is carried over but not
     * used when building the arguments.
     */
    private static void applyNamespaceLabels(AuthCtx authCtx, String projectKey, ContainerExecUtils.KubernetesRuntimeConfig config, String managedNamespace, List<SimpleKeyValue> namespaceLabels) throws InterruptedException, IOException {
        if (namespaceLabels.isEmpty()) {
            return;
        }

        // Memoized so the variables context is built at most once, and only if some label value
        // actually needs expanding.
        Supplier<VariablesContext> variablesContextSupplier = Suppliers.memoize(() -> {
            VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
            return variablesService.getForProjectAndUser(authCtx, projectKey);
        });

        List<SimpleKeyValue> expandedLabels = namespaceLabels.stream()
            .filter(Objects::nonNull)
            .filter(keyValue -> StringUtils.isNotBlank(keyValue.key))
            .map(keyValue -> {
                String value = keyValue.value;
                String resolvedValue = StringUtils.contains(value, "${") ? variablesContextSupplier.get().expandEmptyIfUnresolved(value) : value;
                return new SimpleKeyValue(keyValue.key, resolvedValue, keyValue.secret);
            })
            .toList();
        // All labels go in a single kubectl call, e.g. ["label", "namespace", "ns1", "team=a",
        // "env=b", "--overwrite"]. --overwrite replaces values already present on the namespace
        // instead of failing.
        if (!expandedLabels.isEmpty()) {
            List<String> args = new ArrayList<>();
            args.add("label");
            args.add("namespace");
            args.add(managedNamespace);
            for (SimpleKeyValue simpleKeyValue : expandedLabels) {
                args.add(simpleKeyValue.key + "=" + simpleKeyValue.value);
            }
            args.add("--overwrite");

            KubectlHelper.executeKubectlToVoid(config, args.toArray(new String[0]));
        }
    }

    /**
     * For each policy, the namespace must match first and then the cluster, and only then is each
     * item applied. Any exception from kubectl or from writing the file stops the remaining items
     * and policies for this namespace and propagates to the caller.
     */
    private static void applyNamespacePolicies(ContainerExecUtils.KubernetesRuntimeConfig config, String clusterId, String namespace, GeneralSettingsDAO.KubernetesPoliciesSettings policies) throws IOException, InterruptedException {

        for (GeneralSettingsDAO.KubernetesPolicy policy : policies.policies) {
            logger.infoV("Considering applying policy=%s to cluster=%s ns=%s", JSON.log(policy), clusterId, namespace);
            boolean appliesToNamespace = false;
            // A null namespacePattern matches every namespace. Otherwise matches() requires the
            // whole name to match, not just a substring.
            if (policy.namespacePattern == null) {
                appliesToNamespace = true;
            } else {
                Pattern p = Pattern.compile(policy.namespacePattern);
                appliesToNamespace = p.matcher(namespace).matches();
            }
            if (!appliesToNamespace) {
                logger.info(" --> Namespace does not match, ignoring");
                continue;
            }

            boolean appliesToCluster = false;
            // A null cluster id or "__builtin__" means the default cluster, which is governed only
            // by the applyToDefaultCluster flag. Any other id must fully match
            // dynamicClustersPattern.
            if (clusterId == null || "__builtin__".equals(clusterId)) {
                appliesToCluster = policy.applyToDefaultCluster;
            } else {
                Pattern p = Pattern.compile(policy.dynamicClustersPattern);
                appliesToCluster = p.matcher(clusterId).matches();
            }
            if (!appliesToCluster) {
                logger.info(" --> Cluster does not match, ignoring");
                continue;
            }

            for (GeneralSettingsDAO.KubernetesPolicyItem item : policy.items) {
                logger.info("Applying policy item:" + JSON.log(item));
                // Each item's YAML goes through its own temp file, closed by try-with-resources
                // after its kubectl apply.
                try (AutoDelete ad = DSSTempUtils.getTempFile("kubernetes-policies", "policy", "yaml")) {
                    DKUFileUtils.writeFileUTF8(ad, item.yaml);
                    KubectlHelper.executeKubectlToVoid(config, "apply", "--namespace", namespace, "-f", ad.getAbsolutePath());
                }
            }
        }


    }

    /**
     * This is an inner, non-static class so compute can use the service's injected transaction
     * service and DAOs. It has no payload, and its log goes to logTail.
     */
    private class ApplyPoliciesThread extends SimpleFutureThread<InfoMessage.InfoMessages> {
        private SmartLogTail logTail = new SmartLogTail();

        public ApplyPoliciesThread(AuthCtx owner) {
            super(owner);
        }

        @Override
        public FuturePayload getPayload() {
            return null;
        }

        @Override
        public SmartLogTail getLog() {
            return logTail;
        }

        /**
         * Returns every namespace name except kube-system; items without metadata.name are
         * skipped. A missing "items" array yields an empty list.
         */
        private List<String> listNamespaces(ContainerExecUtils.KubernetesRuntimeConfig k8sConfig) throws IOException, InterruptedException {
            JsonObject obj = KubectlHelper.executeKubectlToJSON(k8sConfig, "get", "namespaces", "-o", "json");
            JsonArray items = JsonUtils.getOrEmptyArr(obj, "items");
            List<String> ret = new ArrayList<>();
            for (JsonElement _elt: items) {
                JsonObject elt = (JsonObject) _elt;
                String nsName = JsonUtils.getOrNullStr(elt, "metadata", "name");
                if (nsName != null && !"kube-system".equals(nsName)) {
                    ret.add(nsName);
                }
            }
            return ret;
        }

        @Override
        protected InfoMessage.InfoMessages compute() throws Exception {
            DKULogger.startCurrentCall();
            try (AutoSmartLogTailRedirect asltr = new AutoSmartLogTailRedirect(logTail)) {
                List<String> clusters = new ArrayList<>();
                GeneralSettingsDAO.GeneralSettings gs = null;
                // If reading fails after the general settings were loaded, the run goes on with
                // whatever clusters were collected. Without settings it cannot proceed, so the
                // exception is rethrown.
                try (Transaction t = transactionService.beginRead()) {
                    gs = generalSettingsDAO.getUnsafe();
                    for (Cluster c : clustersDAO.listUnsafe()) {
                        if (c.architecture == Cluster.ClusterArchitecture.KUBERNETES && c.state == Cluster.ClusterState.RUNNING) {
                            clusters.add(c.id);
                        }
                    }
                } catch (IOException e) {
                    if (gs == null) {
                        throw e;
                    }
                    logger.warn("Failed to list clusters", e);
                }
                // A null entry is appended last and stands for the global, non-explicit cluster.
                clusters.add(null);

                for (String cluster : clusters) {
                    logger.info("Applying K8S policies on cluster= " + cluster);
                    ClusterSelection cs = new ClusterSelection();
                    if (cluster == null) {
                        cs.clusterMode = ClusterSelection.ClusterMode.INHERIT;
                    } else {
                        cs.clusterId = cluster;
                        cs.clusterMode = ClusterSelection.ClusterMode.EXPLICIT_CLUSTER;
                    }
                    ClusterSettings clusterSettings = null;
                    if (cs.clusterMode == ClusterSelection.ClusterMode.EXPLICIT_CLUSTER) {
                        ClusterSelector clusterSelector = new ClusterSelector();
                        clusterSettings = clusterSelector.selectForCluster(DSSAuthCtx.fakeAdminForTests("n/a"), cs.clusterId, cs.clusterId);
                    } else {
                        ClusterSelector clusterSelector = new ClusterSelector();
                        clusterSettings = clusterSelector.selectGlobal(owner);
                        // The global cluster is renamed "__builtin__" so that policy matching and
                        // logs treat it as the default cluster.
                        cluster = "__builtin__";
                    }
                    // Builds the kubectl connection config by applying the cluster's generic
                    // container overrides to an empty inline KUBERNETES runtime config.
                    ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig("");
                    inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
                    ContainerExecRuntimeConfigOverride configOverrides = clusterSettings.getContainerSettings().executionConfigsGenericOverrides;
                    ContainerExecUtils.KubernetesRuntimeConfig k8sConfig = ContainerOverrideMask.getOverridden(inlineConfig, configOverrides).kubernetesRuntimeConfig;

                    // This pre-check skips listing namespaces on a cluster that no policy could
                    // target. The same flag and pattern are checked again per namespace in
                    // applyNamespacePolicies.
                    boolean anyAppliesToCluster = false;
                    if (cluster == null || "__builtin__".equals(cluster)) {
                        for (GeneralSettingsDAO.KubernetesPolicy policy : gs.k8sPoliciesSettings.policies) {
                            anyAppliesToCluster |= policy.applyToDefaultCluster;
                        }

                        // When listing namespace without specifying a cluster, we don't want to use the implicit default K8S cluster, if
                        // it's disabled
                        k8sConfig.noImplicitK8sClusterAndNoDefaultClusterId = !gs.useImplicitK8sCluster;
                    } else {
                        for (GeneralSettingsDAO.KubernetesPolicy policy : gs.k8sPoliciesSettings.policies) {
                            Pattern p = Pattern.compile(policy.dynamicClustersPattern);
                            anyAppliesToCluster |= p.matcher(cluster).matches();
                        }
                    }
                    if (!anyAppliesToCluster) {
                        logger.info(" --> No policy applies to cluster " + cluster + ", not listing namespaces");
                        continue;
                    }
                    // A failure on one cluster is logged and the loop moves on to the next, so the
                    // future reports OK even if some clusters failed.
                    try {
                        logger.info("Listing namespaces in " + cluster);
                        List<String> namespaces = listNamespaces(k8sConfig);
                        logger.info("Namespaces: " + JSON.log(namespaces));

                        for (String namespace : namespaces) {
                            applyNamespacePolicies(k8sConfig, cluster, namespace, gs.k8sPoliciesSettings);
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to apply policies to cluster " + cluster, e);
                    }
                }
            } finally {
                DKULogger.endCurrentCall();
            }
            return new InfoMessage.InfoMessages().withInfo(ContainerExecCodes.INFO_APPLY_K8S_POLICIES_OK, "OK");
        }
    }

    /**
     * Starts ApplyPoliciesThread through the future service, owned by the calling auth context,
     * and returns the FutureResponse.
     */
    public FutureResponse<InfoMessage.InfoMessages> applyAllPolicies(AuthCtx authCtx) throws Exception {
        return futureService.runFuture(new ApplyPoliciesThread(authCtx), 0L, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>(){});
    }

    /**
     * Forces the next getOrCreateNamespace for each key to check again with kubectl.
     */
    public static void clearCache() {
        doesNamespaceExistCache.invalidateAll();
        doesOpenshiftImagePullerRoleBindingExistCache.invalidateAll();
    }
}
