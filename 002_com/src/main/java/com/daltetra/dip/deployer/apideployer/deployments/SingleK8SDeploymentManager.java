/*
 * Manages one API service deployment on a Kubernetes cluster by running kubectl as an external
 * process. doDeployment either tears down the Kubernetes objects of a disabled deployment, or
 * builds and pushes an image, expands YAML templates for the deployment and its optional
 * autoscaler, disruption budget and secret, applies them, swaps the service exposition and waits
 * for rollout and a public URL. getStatus_Unsafe_NT inspects the same objects to report health.
 * startDiagnosis gathers describe outputs, pod logs and in-pod diagnostic archives into a
 * directory whose name getDiagnosis later takes back and streams as a zip. Every kubectl call is
 * built from a base command and environment that ensureK8SBases computes once and caches on the
 * instance.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfigOverride;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.K8SDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.k8s.K8SDeploymentHealthReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.exceptions.DeploymentException;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.exposition.AbstractExposedEndpointCollector;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionHandler;
import com.daltetra.dip.exposition.ExpositionMeta;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.externalinfras.k8s.cli.Event;
import com.daltetra.dip.externalinfras.k8s.cli.EventList;
import com.daltetra.dip.externalinfras.k8s.cli.GetDeploymentResponse;
import com.daltetra.dip.externalinfras.k8s.cli.Pod;
import com.daltetra.dip.externalinfras.k8s.cli.PodList;
import com.daltetra.dip.externalinfras.k8s.cli.ReplicaSet;
import com.daltetra.dip.externalinfras.k8s.cli.ReplicaSetList;
import com.daltetra.dip.futures.AutoSmartLogTailRedirect;
import com.daltetra.dip.futures.ExtraLogFileAppender;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.futures.StateLabelAggregator;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelibgcp.org.threeten.extra.Seconds;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Each instance serves one deployment on one infra. All Kubernetes object names used here
 * (deployment, HPA, PDB, secret, rollout target) derive from k8sDeploymentId(), and label filters
 * are built from the sanitized deployment and infra ids. As a result, deploy, status and diagnosis
 * calls on separate instances for the same deployment address the same cluster objects.
 */
public class SingleK8SDeploymentManager extends AbstractAPIServiceDockerDeploymentManager {

    /**
     * Holds the result of JSON.deepCopy with overrideSettings already applied. Every spec value,
     * label, annotation and id below is read from this object, never from the constructor
     * argument, so overrides are seen consistently by deploy, status and diagnosis.
     */
    private final K8SAPIServiceDeployment deployment;
    private final K8SAPIDeploymentInfra infra;

    /**
     * These four fields stay null until ensureK8SBases first runs, which happens lazily on the
     * first kubectl-related call. clusterSettings is also read in doDeployment for resource-usage
     * reporting, so that code depends on ensureK8SBases having been called earlier in the same
     * method.
     */
    private ClusterSettings clusterSettings;
    /**
     * Runtime config after cluster-level overrides. It feeds the kubectl command line, the spec
     * fill helpers, every exposition handler, and it is saved in DeploymentExpositionInfo so that
     * a later sync can tear down the service with the config it was created with.
     */
    private ContainerExecRuntimeConfig k8sConfig;
    /**
     * Doubles as the "already initialized" flag checked by ensureK8SBases. getBaseK8SCommand hands
     * out copies of it, so callers can append arguments without changing the cached list.
     */
    private List<String> k8sBaseCommand;
    private Map<String, String> k8sBaseEnv;

    /**
     * Applies overrideSettings to the copy before storing infra, so the deployment field already
     * reflects overrides when the first getter is called. Autowiring runs last, after both final
     * fields are set, and fills the injected services (status, deployment, image builder, futures)
     * that the other methods use.
     */
    public SingleK8SDeploymentManager(AuthCtx authCtx, K8SAPIServiceDeployment deployment, K8SAPIDeploymentInfra infra, int connectTimeout, int socketTimeout) {
        super(authCtx, connectTimeout, socketTimeout);
        this.deployment = JSON.deepCopy(deployment);
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected K8SAPIServiceDeployment getDeployment() {
        return deployment;
    }

    @Override
    protected K8SAPIDeploymentInfra getInfra() {
        return infra;
    }

    @Override
    protected K8SDeploymentHeavyStatus createNewHeavyStatus(String deploymentId, String infraId) {
        return new K8SDeploymentHeavyStatus(deploymentId, infraId);
    }

    @Override
    protected int numberOfDeploymentSteps() {
        // Must match the number of FutureProgress.incrementState(1) calls on each path of
        // doDeployment. The disabled path increments five times (exposition, HPA, deployment, PDB,
        // secret). The enabled path increments six times (image context, image build, Kube
        // deployment, Kube service, rollout, public IP).
        return deployment.enabled ? 6 : 5;
    }

    /**
     * Reads the registry type from the application parameter and defaults to the name of ECR when
     * it is unset. A value that is not an ImagePrepushHookMode constant, for example a lower-case
     * "acr", makes valueOf fail; the error is logged with the accepted names and rethrown, so
     * doDeployment aborts before the image build.
     */
    private static ImagePushConfig.ImagePrepushHookMode getCloudPrepushMode() {
        final String baseImageRepositoryType = DKUApp.getParams().getParam("dku.deployer.cloudBaseImageRegistryType", ImagePushConfig.ImagePrepushHookMode.ECR.name());

        try {
            return ImagePushConfig.ImagePrepushHookMode.valueOf(baseImageRepositoryType);
        } catch (IllegalArgumentException e) {
            logger.errorV("Unsupported value for dku.deployer.cloudBaseImageRegistryType: %s. It Should be ECR or ACR", baseImageRepositoryType);
            throw e;
        }
    }

    @Override
    protected @NonNull FuturePayload getDeploymentPayload() {
        return FuturePayload.newSimple("sync_k8s_api_deployment", "Sync Kubernetes deployment: " + deployment.id);
    }

    @Override
    protected @NonNull String getInfraPrettyName() {
        return "Kubernetes";
    }

    /**
     * Serialized with JSON.prettyToFile to deployment-exposition.json after each enabled sync and
     * parsed back at the start of the next doDeployment. The stored exposition and container
     * config let that next run build a handler identical to the one that created the current
     * service, so cleanup targets what actually exists even if the deployment settings changed in
     * between.
     */
    private class DeploymentExpositionInfo {
        public Exposition exposition;
        public ContainerExecRuntimeConfig containerConfig;
        public DSSAuthCtx authCtx;
    }

    /**
     * Describes this deployment to exposition handlers: names, execution id, labels, selectors,
     * annotations and properties. A fresh instance is built for each status or deployment run with
     * the per-deployment service-expositions directory as its temporary directory, and it reads
     * the enclosing manager's deployment and infra fields.
     */
    private class SingleK8SDeploymentExposable implements Exposables.KubernetesExposable {
        private final File tmpDir;
        private final AuthCtx authCtx;

        public SingleK8SDeploymentExposable(File tmpDir, AuthCtx authCtx) {
            this.tmpDir = tmpDir;
            this.authCtx = authCtx;
        }

        @Override
        public int getContainerizedPort() {
            return 12000;
        }

        @Override
        public String getExposedService() {
            return null;
        }

        @Override
        public File getTmpDir() {
            return tmpDir;
        }

        @Override
        public String getNamePrefix() {
            return "dku-mad";
        }

        @Override
        public String getExecutionId() {
            // Uses the same sanitized suffix as k8sDeploymentId(), so objects created by
            // exposition handlers share the suffix of the "dku-mad-" Kubernetes deployment name.
            return k8sExecutionId();
        }

        @Override
        public Map<String, String> getLabels() {
            // Both label values are sanitized for Kubernetes label rules. The same two keys and
            // values are used by the label filters in getLatestReplicaSet and diagnosisInternal,
            // so changing them here would make those lookups miss the objects created by the
            // exposition.
            Map<String, String> l = new HashMap<>();
            l.put("daltetra.com/dku-apideployer-infra-id", KubernetesExecUtils.sanitizeLabelValue(infra.id, false));
            l.put("daltetra.com/dku-apideployer-deployment-id", KubernetesExecUtils.sanitizeLabelValue(deployment.id, false));
            return l;
        }

        @Override
        public Map<String, String> getAnnotations() {
            // Parses one "key: value" pair per line of the free-text annotations; split with limit
            // 2 keeps later colons in the value, so "team: a:b" gives key "team" and value "a:b".
            // A line without a colon, including a blank one, is logged and skipped, and per-line
            // errors are logged without stopping the loop.
            Map<String, String> l = new HashMap<>();
            if (StringUtils.isNotBlank(deployment.annotations)) {
                for (String line : deployment.annotations.split("\\n")) {
                    try {
                        if (line.contains(":")) {
                            String[] splitLine = line.split(":", 2);
                            l.put(splitLine[0].trim(), splitLine[1].trim());
                        } else {
                            logger.warnV("Unable to parse/add custom annotation line '%s'", line);
                        }
                    } catch (Exception e) {
                        logger.warnV(e, "Unable to parse/add custom annotation line '%s'", line);
                    }
                }
            }
            // Put after the custom lines, so these keys replace any custom annotation with the
            // same key. The deployment id is stored here unsanitized, unlike in labels, because
            // Kubernetes does not apply label value rules to annotation values.
            l.put("daltetra.com/dku-execution-type", ComputeResourceUsageContext.ComputeResourceUsageContextType.API_DEPLOYER_DEPLOYMENT.name());
            l.put("daltetra.com/dku-exec-submitter", authCtx.getIdentifier());
            l.put("daltetra.com/dku-install-id", DKUApp.getInstallId());
            l.put("daltetra.com/dku-apideployer-deployment-id", deployment.id);
            return l;
        }

        @Override
        public Map<String, String> getSelectors() {
            // Same two keys as getLabels plus the execution type, all sanitized as label values.
            Map<String, String> l = new HashMap<>();
            l.put("daltetra.com/dku-apideployer-infra-id", KubernetesExecUtils.sanitizeLabelValue(infra.id, false));
            l.put("daltetra.com/dku-apideployer-deployment-id", KubernetesExecUtils.sanitizeLabelValue(deployment.id, false));
            l.put("daltetra.com/dku-execution-type", KubernetesExecUtils.sanitizeLabelValue(ComputeResourceUsageContext.ComputeResourceUsageContextType.API_DEPLOYER_DEPLOYMENT.toString(), false));
            return l;
        }

        @Override
        public String getPropertiesPrefix() {
            return "deployment";
        }

        @Override
        public List<SimpleKeyValue> getProperties() {
            return deployment.properties;
        }

        @Override
        public String getExposedServiceId() {
            return deployment.getPublishedItemId();
        }
    }

    @Override
    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(String deployedServiceId, APIServiceDeploymentHeavyStatus.EndpointSummary endpoint, AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus, APIServiceDeploymentHeavyStatus heavyStatus, List<ApiEndpointQuery> allQueries, boolean forTest) throws IOException {
        // Delegates to APINodeDeploymentQuerier with a freshly built variables context and the
        // infra's certificate-trust setting; nothing from the cached kubectl state is involved.
        return new APINodeDeploymentQuerier().runQueries_NT(deployedServiceId, endpoint, lightStatus, heavyStatus, allQueries, buildVariablesContext(), infra.shouldTrustAllCertificates(), forTest);
    }


    /**
     * Prefixes the sanitized deployment id with "dku-mad-". The result names the Kubernetes
     * deployment and is also the name used to delete the HPA, PDB and secret and to target
     * "rollout status".
     */
    private String k8sDeploymentId() {
        return "dku-mad-" + k8sExecutionId();
    }

    private String k8sExecutionId() {
        return APIDeployerImageBuilderService.sanitizeDeploymentId(deployment.id);
    }

    /**
     * Returns a new list each time, so the args that callers append (as in getK8SCommand and the
     * diagnosis code) never leak into the cached base command.
     */
    private List<String> getBaseK8SCommand() throws IOException, DKUSecurityException, InterruptedException {
        ensureK8SBases();
        return Lists.newArrayList(k8sBaseCommand);
    }

    private List<String> getK8SCommand(List<String> args) throws IOException, DKUSecurityException, InterruptedException {
        List<String> command = getBaseK8SCommand();
        command.addAll(args);
        return command;
    }

    /**
     * Unlike the command, the cached environment map is returned itself, not a copy, so callers
     * must not modify it.
     */
    private Map<String, String> getBaseK8SEnv() throws IOException, DKUSecurityException, InterruptedException {
        ensureK8SBases();
        return k8sBaseEnv;
    }
    /**
     * On the first call this selects the cluster for this infra, takes the infra's raw runtime
     * config, replaces its Kubernetes resources and service account with the deployment's values,
     * then overlays the cluster's generic container overrides. The resulting k8sConfig produces
     * the kubectl command and environment. Later calls do nothing, so infra or cluster changes
     * made after the first call are not picked up by this instance.
     */
    private void ensureK8SBases() throws IOException, DKUSecurityException, InterruptedException {
        if (k8sBaseCommand == null) {
            clusterSettings = new ClusterSelector().selectForAPIDeployer(authCtx, infra.id);

            final ContainerExecRuntimeConfig inlineConfig = infra.getRawContainerExecRuntimeConfig(clusterSettings);
            inlineConfig.kubernetesRuntimeConfig.kubernetesResources = deployment.containerLimits;
            inlineConfig.kubernetesRuntimeConfig.serviceAccountName = deployment.getServiceAccountName(infra);

            final ContainerExecRuntimeConfigOverride configOverrides = clusterSettings.getContainerSettings().executionConfigsGenericOverrides;
            k8sConfig = ContainerOverrideMask.getOverridden(inlineConfig, configOverrides);

            String requestTimeout = null;
            // For example, a socketTimeout of 30000 yields the request timeout "30000ms"; a value
            // of 0 or below leaves it null.
            if (socketTimeout > 0) {
                // Apply the socket timeout to kubectl requests as well; no timeout when it is 0
                requestTimeout = socketTimeout + "ms";
            }

            k8sBaseCommand = Lists.newArrayList(KubernetesExecUtils.getKubeCtlCommand(authCtx, null, requestTimeout, infra.imageBuildConfig, k8sConfig, true));
            k8sBaseEnv = KubernetesExecUtils.getKubeCtlEnv(k8sConfig);
        }
    }

    /**
     * Runs "kubectl auth can-i" with the given verb and resource, for example "delete hpa". It
     * returns true only when kubectl exits with 0 and stdout starts with "yes" in any case; a
     * non-zero exit or a "no" answer both give false, and callers then skip the matching delete
     * instead of failing.
     */
    private boolean canI(String... args) throws IOException, DKUSecurityException, InterruptedException {
        List<String> commandArgs = new ArrayList<>();
        commandArgs.add("auth");
        commandArgs.add("can-i");
        commandArgs.addAll(Arrays.asList(args));
        List<String> canIK8sCommand = getK8SCommand(commandArgs);
        DKUtils.ExecutionResults canIResults = executeKubectlCommand(canIK8sCommand);
        return canIResults.rv == 0 && StringUtils.startsWithIgnoreCase(canIResults.out, "Yes");
    }

    /**
     * Builds the status in stages and returns at the first stage that fails: deployed check,
     * package and endpoint summary, disabled check, kubectl connectivity, "get deployment"
     * parsing, exposition inspection, and finally rollout health. Each early return carries one
     * message and health value, while the final stage merges the health reporter's messages into
     * whatever the exposition stage set.
     */
    @Override
    public K8SDeploymentHeavyStatus getStatus_Unsafe_NT(boolean withPackageExtraInfo, @Nullable String overridingConnectionName) throws IOException, InterruptedException, DKUSecurityException {
        K8SDeploymentHeavyStatus status = new K8SDeploymentHeavyStatus(this.deployment.id, this.deployment.infraId);

        // Not deployed yet: the deployment has not been applied to K8S
        if (!apiServiceDeploymentsService.isDeployed(this.deployment)) {
            status.setMessageAndHealthWithSeverity(
                InfoMessage.warning(DeployerCodes.INFO_API_DEPLOYER_K8S_INCOMPLETE, ""),
                DeploymentHealth.OUT_OF_SYNC
            );
            return status;
        }

        String k8sDeploymentId = k8sDeploymentId();

        // Packages, endpoints and the two object names are filled before the enabled check, so a
        // disabled deployment still reports them.
        status.packages = publishedAPIServicesService.listPublishedPackages_Check_Unsafe_NT(this.deployment.publishedServiceId, authCtx);
        status.endpoints = status.summarizeEndpoints_NT(this.deployment, withPackageExtraInfo);
        status.k8sDeploymentName = k8sDeploymentId;
        status.k8sServiceName = "dku-mad-service-" + k8sExecutionId();

        // If current status itself is disabled, that's all you get to know
        if (!deployment.enabled) {
            status.setHealthWithSeverity(DeploymentHealth.DISABLED);
            return status;
        }

        // A failing "kubectl version" reports ERROR, while every later failure below reports
        // UNHEALTHY; this separates an unreachable cluster from a reachable one whose objects are
        // missing or broken.
        DKUtils.ExecutionResults getVersionEr = executeKubectlCommand(getK8SCommand(List.of("version")));
        if (getVersionEr.rv != 0) {
            status.setMessageAndHealthWithSeverity(
                InfoMessage.fatal(DeployerCodes.ERR_API_DEPLOYER_K8S_COMMUNICATION_ERROR, "kubectl version failed with " + getVersionEr.err),
                DeploymentHealth.ERROR
            );
            return status;
        }

        DKUtils.ExecutionResults getDeploymentEr = executeKubectlCommand(getK8SCommand(List.of("get", "deployment", k8sDeploymentId, "-o", "json")));
        if (getDeploymentEr.rv != 0) {
            status.setMessageAndHealthWithSeverity(
                InfoMessage.fatal(DeployerCodes.ERR_API_DEPLOYER_K8S_INCOMPLETE, "'get deployment' failed with " + getDeploymentEr.err),
                DeploymentHealth.UNHEALTHY
            );
            return status;
        }

        GetDeploymentResponse deploymentResponse;
        try {
            // Any parse failure, a null result, or a missing status block (which makes reading
            // availableReplicas throw) is caught below and reported as an invalid kubectl response
            // instead of propagating.
            deploymentResponse = JSON.parse(getDeploymentEr.out, GetDeploymentResponse.class);
            NullChecker.checkObject(deploymentResponse);
            status.availableReplicas = deploymentResponse.status.availableReplicas;
            status.rawDeploymentDescribe = JSON.toJsonObject(deploymentResponse);
        } catch (Exception e) {
            status.setMessageAndHealthWithSeverity(
                InfoMessage.fatalV(DeployerCodes.ERR_API_DEPLOYER_K8S_INVALID_KUBECTL_RESPONSE, "Couldn't parse \"kubectl get deployment\" command's output, message: %s", ExceptionUtils.getMessageWithCauses(e)),
                DeploymentHealth.UNHEALTHY
            );
            return status;
        }

        // Makes sure k8sConfig is populated before buildHandler reads it below; the kubectl calls
        // above already went through the same lazy initialization.
        ensureK8SBases();

        // Collector whose change callback does nothing; the status path reads endpoints from
        // getStatus instead of through this callback.
        ExposedEndpointConsumer deployed = new AbstractExposedEndpointCollector() {
            @Override
            protected void endpointsChanged(List<ExposedEndpointConsumer.ExposedEndpoint> endpoints) {
            }
        };

        VariablesContext variablesContext = buildVariablesContext();
        // The exposition is deep-copied before variables are expanded in place, so the
        // deployment's stored exposition keeps its unexpanded variable references across calls.
        Exposition deploymentServiceExposition = JSON.deepCopy(deployment.serviceExposition);
        ExpositionMeta expositionMeta = ExpositionRegistry.getMeta(deploymentServiceExposition);
        expositionMeta.expandParametersInPlace(variablesContext, deploymentServiceExposition);
        ExpositionHandler expositionHandler = expositionMeta.buildHandler(authCtx, null, k8sConfig, deploymentServiceExposition, deployed);

        File expositionTmpDir = DKUApp.getFile("tmp", "api_deployer", "service-expositions", deployment.id);
        DKUtils.LoggingLineSubscription mainLog = new DKUtils.LoggingLineSubscription(Level.INFO);
        DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
        try {
            // Only the first reported endpoint is used for the URL, headers and public-path flag.
            // An empty endpoint list means no address has been assigned yet, which is reported as
            // UNHEALTHY rather than as an error.
            expositionHandler.init(new SingleK8SDeploymentExposable(expositionTmpDir, authCtx), new StateLabelAggregator());
            ExpositionHandler.ExpositionStatus expStatus = expositionHandler.getStatus(mainLog, smartLogTailBuilder);
            status.rawServiceDescribe = expStatus.raw;
            if (!expStatus.endpoints.isEmpty()) {
                ExposedEndpointConsumer.ExposedEndpoint endpoint = expStatus.endpoints.get(0);
                status.publicURL = endpoint.getUrl();
                status.httpHeaders = endpoint.getProxiedHeaders();
                status.shouldAddPublicApiPath = endpoint.shouldAddPublicApiPath;
                status.setHealthWithSeverity(expStatus.isHealthy ? DeploymentHealth.HEALTHY : DeploymentHealth.UNHEALTHY);
                // Any availability other than PUBLIC marks the URL as reachable only from inside
                // the cluster.
                status.publicURLIsClusterOnly = endpoint.availability != ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC;
            } else {
                status.setMessageAndHealthWithSeverity(
                    InfoMessage.fatal(DeployerCodes.ERR_API_DEPLOYER_K8S_NOIP,"Public IP not found for deployment. It may still be initializing"),
                    DeploymentHealth.UNHEALTHY
                );
            }
        } catch (Exception e) {
            status.setMessageAndHealthWithSeverity(
                InfoMessage.fatal(DeployerCodes.ERR_API_DEPLOYER_K8S_INCOMPLETE, "Service inspection failed: " + ExceptionUtils.getMessageWithCauses(e)),
                DeploymentHealth.UNHEALTHY
            );
            return status;
        }

        // "rollout status" with --watch=false returns at once with the current rollout state
        // instead of blocking, and the reporter combines that output with the parsed deployment
        // into a health value and messages merged by severity into the status.
        final K8SDeploymentHealthReporter deploymentHealthReporter = new K8SDeploymentHealthReporter(k8sDeploymentId, deployment, deploymentResponse);
        final DKUtils.ExecutionResults rolloutCommandResults = executeKubectlCommand(getK8SCommand(List.of("rollout", "status", "deployment/" + k8sDeploymentId, "--watch=false")));
        final Pair<DeploymentHealth, InfoMessage.InfoMessages> deploymentHealthReport = deploymentHealthReporter.getDeploymentHealthReport(rolloutCommandResults);

        status.mergeMessagesAndHealthWithSeverity(deploymentHealthReport.second, deploymentHealthReport.first);
        return status;
    }

    @Override
    protected InfoMessage.@NonNull InfoMessages doDeployment(DKUtils.@NonNull SmartLogTailBuilder logTailBuilder) throws Exception {
        logger.infoV("Prepare sync of deployment %s", deployment.id);

        logger.info("Summary of the DSS resources used to update the deployment:");
        logger.infoV("Kubernetes infra: %s", JSON.log(infra));
        logger.infoV("Kubernetes deployment: %s", JSON.log(deployment));

        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();

        VariablesContext globalContext = buildVariablesContext();

        Exposition deploymentServiceExposition = JSON.deepCopy(deployment.serviceExposition);
        ExpositionMeta expositionMeta = ExpositionRegistry.getMeta(deploymentServiceExposition);
        expositionMeta.expandParametersInPlace(globalContext, deploymentServiceExposition);

        String targetServiceId = deployment.getTargetId();
        String k8sDeploymentId = k8sDeploymentId();

        ensureK8SBases();

        // Used for logging by exposition handling stuff. Logging to catch-all destinations
        DKUtils.LoggingLineSubscription mainLog = new DKUtils.LoggingLineSubscription(Level.INFO);

        // This directory holds the image context and the expanded YAML files; it is deleted in the
        // finally block whether the sync succeeds or fails.
        File tmpDir = DKUApp.getFile("tmp", "api_deployer", deployment.id);
        try {
            // Create a pseudo-consumer that doesn't do anything
            ExposedEndpointConsumer deployed = new AbstractExposedEndpointCollector() {
                @Override
                protected void endpointsChanged(List<ExposedEndpointConsumer.ExposedEndpoint> endpoints) throws Exception {

                }
            };

            File serviceExpositionTmpDir = DKUApp.getFile("tmp", "api_deployer", "service-expositions", deployment.id);
            Exposables.Exposable exposable = new SingleK8SDeploymentExposable(serviceExpositionTmpDir, authCtx);

            // Load any old exposition
            final File expositionInfoFile = new File(serviceExpositionTmpDir, "deployment-exposition.json");
            DeploymentExpositionInfo oldExpositionInfo = null;
            if (expositionInfoFile.exists() && expositionInfoFile.canRead()) {
                try {
                    oldExpositionInfo = JSON.parseFile(expositionInfoFile, DeploymentExpositionInfo.class);
                } catch (Exception e) {
                    logger.warn("Unable to read previous deployment exposition", e);
                }
            } else {
                logger.info("No previous deployment exposition found");
            }

            // Teardown runs five steps, each in its own progress state. Exposition, HPA, PDB and
            // secret failures are logged and the next step still runs. The deployment deletion has
            // no catch, so its DeploymentException ends the teardown before the PDB and secret
            // steps. Every delete passes --ignore-not-found=true, so running it twice in a row
            // succeeds.
            if (!deployment.enabled) {
                logger.info("Deployment disabled, removing");
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting exposition")) {
                    ExpositionHandler expositionHandler;

                    // Use the old exposition and container config if available
                    if (oldExpositionInfo == null) {
                        expositionHandler = expositionMeta.buildHandler(authCtx, null, k8sConfig, deploymentServiceExposition, deployed);
                    } else {
                        ExpositionMeta oldExpositionMeta = ExpositionRegistry.getMeta(oldExpositionInfo.exposition);
                        expositionHandler = oldExpositionMeta.buildHandler(authCtx, null, oldExpositionInfo.containerConfig, oldExpositionInfo.exposition, deployed);
                    }

                    expositionHandler.init(exposable, new StateLabelAggregator());
                    expositionHandler.cleanup();
                } catch (Exception e) {
                    logger.error("Failed to remove service", e);
                }
                FutureProgress.incrementState(1);

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting HPA, if any")) {
                    // Without the can-i check, a service account lacking delete rights would get
                    // an error; with it, the step is logged at debug level and skipped.
                    if (canI("delete", "hpa")) {
                        logger.info("Attempt to delete HPA");
                        List<String> deleteHpaCommand = getK8SCommand(List.of("delete", "hpa", k8sDeploymentId, "--ignore-not-found=true"));
                        handleDeploymentActionResults(deleteHpaCommand, executeKubectlCommand(deleteHpaCommand, logTailBuilder));
                    } else {
                        logger.debug("Current service account lacks permission to delete hpa. Not trying.");
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error("Failed to remove HPA", e);
                }
                FutureProgress.incrementState(1);

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting deployment")) {
                    List<String> deleteDeploymentCommand = getK8SCommand(List.of("delete", "deployment", k8sDeploymentId, "--ignore-not-found=true"));
                    handleDeploymentActionResults(deleteDeploymentCommand, executeKubectlCommand(deleteDeploymentCommand, logTailBuilder));
                }
                FutureProgress.incrementState(1);

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting PDB, if any")) {
                    if (canI("delete", "pdb")) {
                        logger.info("Attempt to delete PDB");
                        List<String> deletePdbCommand = getK8SCommand(List.of("delete", "pdb", k8sDeploymentId, "--ignore-not-found=true"));
                        handleDeploymentActionResults(deletePdbCommand, executeKubectlCommand(deletePdbCommand, logTailBuilder));
                    } else {
                        logger.debug("Current service account lacks permission to delete pdb. Not trying.");
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error("Failed to remove PDB", e);
                }
                FutureProgress.incrementState(1);

                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Deleting secret, if any")) {
                    if (canI("delete", "secret")) {
                        logger.info("Attempt to delete secret");
                        List<String> deleteSecretCommand = getK8SCommand(List.of("delete", "secret", k8sDeploymentId, "--ignore-not-found=true"));
                        handleDeploymentActionResults(deleteSecretCommand, executeKubectlCommand(deleteSecretCommand, logTailBuilder));
                    } else {
                        logger.debug("Current service account lacks permission to delete secret. Not trying.");
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error("Failed to remove secret", e);
                }
                FutureProgress.incrementState(1);

                return ret;
            }

            createDeployerKeyIfAuthorizationToQueryThroughDeployer(deployment, ret);

            File contextDir;
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Preparing Docker image context")) {
                // Prepares the Docker build context under tmpDir, so it is removed with that
                // directory at the end of the run.
                contextDir = apiDeployerImageBuilderService.prepareDockerImageContext(authCtx, infra, deployment, targetServiceId, tmpDir);
            }
            FutureProgress.incrementState(1);

            // Passing null makes ImageNameTags derive every name from infra and deployment; its
            // deploymentVersion also names the expanded YAML files below, for example
            // "deployment-<version>.yaml".
            final APIDeployerImageBuilderService.ImageNameTags imageNameTags = new APIDeployerImageBuilderService.ImageNameTags(infra, deployment, null);
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Building Docker image")) {
                // In cloud mode the pre-push hook mode is set on the infra before the build, so an
                // invalid registry type parameter fails here, before any image is pushed.
                if (DKUApp.isCloudBehaviorEnabled()) {
                    infra.setPrepushMode(getCloudPrepushMode());
                }
                apiDeployerImageBuilderService.buildAndPushDockerImage(infra, imageNameTags, logTailBuilder, rebuildCodeEnv, contextDir, new HashMap<>(), new ProxySettings(), new ImageBuilderUtils.BuilderSecrets());
            }
            FutureProgress.incrementState(1);


            final String finalImageTag;
            // The tag written into the spec uses the registry host in cloud mode and the pull
            // registry host otherwise, so pods pull from the host matching where the image was
            // pushed.
            if (DKUApp.isCloudBehaviorEnabled()) {
                finalImageTag = infra.getImageAliasInRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
            } else {
                finalImageTag = infra.getImageAliasInPullRegistryHost(imageNameTags.imageName, imageNameTags.imageVersion);
            }

            Instant deploymentApplyStartTime = null;

            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Updating Kube deployment")) {
                // Audit logging sidecar configuration is considered only in cloud mode with query
                // audit logging enabled for the node. Missing general settings are tolerated: the
                // settings object is null-checked and shouldConfigureCloudAuditLogging turns
                // missing pieces into a user warning.
                final AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging apiNodeLogging = this.getDeployment().getNodeLogging(this.getInfra());
                final boolean isCloudAuditLoggingEnabled = DKUApp.isCloudBehaviorEnabled() && apiNodeLogging.auditLog.logQueries;
                final GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings cloudSettings = ApplicationConfigurator.getGeneralSettings().daltetraCloudK8SApiDeploymentSettings;
                final GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings.AuditLoggingContainerSettings cloudAuditLoggingContainerSettings = cloudSettings == null ? null : cloudSettings.auditLoggingContainerSettings;
                final boolean shouldConfigureCloudAuditLogging = shouldConfigureCloudAuditLogging(isCloudAuditLoggingEnabled, cloudAuditLoggingContainerSettings, ret);

                File deploymentSpec = DKUApp.getResourceFile("api-deployer", "kubernetes", "deployment.yaml.template");
                File expandedDeploymentSpec = new File(tmpDir, "deployment-" + imageNameTags.deploymentVersion + ".yaml");

                // Sets the resource-usage context on the current thread and reports a start under
                // a fresh random execution id. The same id then seeds the labels and annotations
                // from getIdentifiersBasedOnCRUContext, linking the usage record to the pods.
                final ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forAPIDeployerDeployment(authCtx, infra.id, deployment.publishedServiceId, deployment.id);
                CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
                final String executionId = SecretKeyGenerator.generateSmall();
                final ContainerExecUtils.K8SContainerLimits k8sContainerLimits = k8sConfig.kubernetesRuntimeConfig.kubernetesResources;
                ComputeResourceUsage.forSingleK8SJob(clusterSettings.overridenFromK8SClusterId, executionId, k8sContainerLimits, k8sConfig.name).reportStartNoFail();
                final KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId, k8sConfig);

                // Extra labels and annotations are variable-expanded with expandEmptyIfUnresolved,
                // so a reference to an undefined variable becomes an empty string instead of being
                // left as literal text.
                for (SimpleKeyValue kv : deployment.getAdditionalLabels(infra)) {
                    laa.putLabel(kv.key, globalContext.expandEmptyIfUnresolved(kv.value));
                }
                for (SimpleKeyValue kv : deployment.getAdditionalAnnotations(infra)) {
                    laa.putAnnotation(kv.key, globalContext.expandEmptyIfUnresolved(kv.value));
                }

                // Effective limits may add warnings to ret; these limits, not the raw deployment
                // values, are used for resources, node selector, affinity and tolerations below.
                final ContainerExecUtils.K8SContainerLimits containerLimits = ContainerExecUtils.K8SContainerLimits.getEffectiveLimits(deployment.containerLimits, ret);
                logger.info("Deploying with limits " + JSON.log(containerLimits));

                final String sanitizedInfraId = KubernetesExecUtils.sanitizeLabelValue(infra.id, false);
                final String sanitizedDeploymentId = KubernetesExecUtils.sanitizeLabelValue(deployment.id, false);
                final String deploymentApiVersion = KubernetesExecUtils.getDeploymentApiVersion(k8sConfig);
                final String sanitizedK8sDeploymentId = KubernetesExecUtils.sanitizeName(k8sDeploymentId, false);

                logger.info("deploymentVersion: " + deploymentApiVersion);
                // Plain text replacement of every occurrence of each placeholder. For example,
                // initialReplicas 3 puts "3" in place of __NB_REPLICAS__, and a target service id
                // "svc" gives the probe path "/monitoring/api/svc/isAliveSimple".
                String specTemplate = DKUFileUtils.readFileToStringUTF8(deploymentSpec)
                        .replace("__API_VERSION__", deploymentApiVersion)
                        .replace("__INFRA_ID__", sanitizedInfraId)
                        .replace("__DEPLOYMENT_ID__", sanitizedDeploymentId)
                        .replace("__K8S_DEPLOYMENT_ID__", sanitizedK8sDeploymentId)
                        .replace("__NB_REPLICAS__", "" + deployment.deploymentScaling.initialReplicas)
                        .replace("__PROGRESS_DEADLINE_SECONDS__", "" + deployment.deploymentScaling.progressDeadlineSeconds)
                        .replace("__IMAGE_TAG__", finalImageTag)
                        .replace("__SERVICE_ISALIVE_PROBE_PATH__", "/monitoring/api/" + targetServiceId + "/isAliveSimple");
                        
                String spec = specTemplate
                        .replace("__DKU_TMPDIR__", "/tmp")
                        ;

                List<String> auditLoggingForCloudVolumeLines = null;
                List<String> auditLoggingForCloudVolumeMountLines = null;
                // The audit fragment gets its image name (empty if unset) and resources first, is
                // then inserted as a whole into the spec, and the volume and mount lines are
                // passed to fillVolumes below. Container limits fall back to
                // K8SContainerLimits.forCloud() when the settings define none.
                if (shouldConfigureCloudAuditLogging) {
                    final File auditLoggingContainerFile = DKUApp.getResourceFile("api-deployer", "kubernetes", "daltetra-cloud-audit-logging-container-fragment.yaml");
                    final ContainerExecUtils.K8SContainerLimits cloudContainerLimits = Objects.requireNonNullElse(Objects.requireNonNull(cloudAuditLoggingContainerSettings).containerLimits, ContainerExecUtils.K8SContainerLimits.forCloud());

                    String auditLoggingContainerSpec = DKUFileUtils.readFileToStringUTF8(auditLoggingContainerFile)
                                                                   .replace("__DKU_KUBERNETES_AUDIT_IMAGE_NAME__", StringUtils.defaultString(cloudAuditLoggingContainerSettings.dockerImageName));
                    auditLoggingContainerSpec = KubernetesExecUtils.fillSingleReplacement("__AUDIT_LOGGING_CONTAINER_RESOURCES__", KubernetesExecUtils.getResourcesLines(cloudContainerLimits), auditLoggingContainerSpec);

                    spec = KubernetesExecUtils.fillSingleReplacement("__AUDIT_LOGGING_CONTAINER_SPEC__", auditLoggingContainerSpec, spec);

                    auditLoggingForCloudVolumeLines = List.of(
                        "- name: audit-volume\n",
                        "  emptyDir: {}\n"
                    );

                    auditLoggingForCloudVolumeMountLines = List.of(
                        "- name: audit-volume\n",
                        "  mountPath: /home/daltetra/data/run/audit\n"
                    );
                }

                // The fill helpers run in sequence on the whole spec text, each replacing its own
                // placeholder. The service account line is added only when a name is set, and the
                // topology constraints are expanded only when not blank; a blank value is passed
                // through unchanged.
                spec = KubernetesExecUtils.fillLabelsAndAnnotations(laa, spec);
                spec = KubernetesExecUtils.fillResources(containerLimits, spec);
                spec = KubernetesExecUtils.fillSecurityContext(k8sConfig, spec);
                spec = KubernetesExecUtils.fillInitContainers(k8sConfig, spec, finalImageTag);
                spec = KubernetesExecUtils.fillVolumes(k8sConfig, spec, auditLoggingForCloudVolumeLines, auditLoggingForCloudVolumeMountLines);
                if (StringUtils.isNotBlank(k8sConfig.kubernetesRuntimeConfig.serviceAccountName)) {
                    spec = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_SERVICE_ACCOUNT_NAME__", "serviceAccountName: " + k8sConfig.kubernetesRuntimeConfig.serviceAccountName, spec);
                }
                spec = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", containerLimits.nodeSelector, spec);
                spec = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", containerLimits.affinity, spec);
                spec = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", containerLimits.tolerations, spec);
                String tsc = deployment.deploymentTopologySpreadConstraints;
                spec = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOPOLOGY_SPREAD_CONSTRAINTS__", StringUtils.isBlank(tsc) ? tsc:globalContext.expandEmptyIfUnresolved(tsc), spec);
                spec = KubernetesExecUtils.setupImagePullSecretsManifestSection(infra.imagePullSecretName, spec);
                spec = KubernetesExecUtils.fillAutomountServiceAccountToken(k8sConfig, spec);

                // Deployment spec may define additional env vars
                Collection<SimpleKeyValue> additionalEnvVars = deployment.getAdditionalEnvVars(infra);
                if (!additionalEnvVars.isEmpty()) {
                    if (!infra.useSecretToDefineEnvVars) {
                        spec = setAdditionalEnvVars(additionalEnvVars, spec, globalContext, deploymentSpec.getAbsolutePath());
                    } else {
                        spec = setAdditionalEnvVarsWithSecret(additionalEnvVars,spec, deploymentSpec.getAbsolutePath(), sanitizedK8sDeploymentId);
                    }
                }

                // This log line shows the spec before any deployment modifier runs; the text
                // written to disk may differ when a modifier is configured.
                logger.info("final deployment:\n" + spec);

                // The modifier runs last, on the fully filled YAML, and its output is exactly what
                // gets written and applied.
                if (this.deployment.deploymentModifier != null && StringUtils.isNotBlank(this.deployment.deploymentModifier.runnableType)) {
                    spec = applyModification(authCtx, k8sConfig, spec, this.deployment.deploymentModifier, tmpDir);
                }

                DKUFileUtils.writeFileUTF8(expandedDeploymentSpec, spec);

                // This deployment is no longer part of the never-deployed set
                neverEverDeployed.remove(getDeployment().id);

                // Remove any previous hpa before applying the deployment
                try {
                    if (canI("delete", "hpa")) {
                        logger.info("Attempt to delete previous HPA (horizontal pod autoscaler), if any");
                        List<String> deleteHpaCommand = getK8SCommand(List.of("delete", "hpa", k8sDeploymentId, "--ignore-not-found=true"));
                        handleDeploymentActionResults(deleteHpaCommand, executeKubectlCommand(deleteHpaCommand, logTailBuilder));
                    } else {
                        logger.debug("Current service account lacks permission to delete hpa. Not trying.");
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error("Failed to remove HPA", e);
                }

                // Events are later kept only when stamped at or after this instant; setting it one
                // second before the apply also keeps events stamped up to one second before the
                // apply call starts.
                deploymentApplyStartTime = Instant.now().minus(Seconds.of(1));
                List<String> applyDeploymentSpecCommand = getK8SCommand(List.of("apply", "-f", expandedDeploymentSpec.getAbsolutePath()));
                // A failed apply goes through the rollout handler, which collects warning events
                // since deploymentApplyStartTime and detects quota errors before throwing.
                handleDeploymentRolloutResults(applyDeploymentSpecCommand, executeKubectlCommand(applyDeploymentSpecCommand, logTailBuilder), deploymentApplyStartTime, k8sDeploymentId);

                // Remove any previous pdb
                try {
                    if (canI("delete", "pdb")) {
                        logger.info("Attempt to delete previous PDB (pod disruption budget), if any");
                        List<String> deletePdbCommand = getK8SCommand(List.of("delete", "pdb", k8sDeploymentId, "--ignore-not-found=true"));
                        handleDeploymentActionResults(deletePdbCommand, executeKubectlCommand(deletePdbCommand, logTailBuilder));
                    } else {
                        logger.debug("Current service account lacks permission to delete pdb. Not trying.");
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error("Failed to remove PDB", e);
                }

                // Same for any previous secret
                try {
                    if (canI("delete", "secret")) {
                        logger.info("Attempt to delete previous secret, if any");
                        List<String> deleteSecretCommand = getK8SCommand(List.of("delete", "secret", k8sDeploymentId, "--ignore-not-found=true"));
                        handleDeploymentActionResults(deleteSecretCommand, executeKubectlCommand(deleteSecretCommand, logTailBuilder));
                    } else {
                        logger.debug("Current service account lacks permission to delete secret. Not trying.");
                    }
                } catch (InterruptedException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error("Failed to remove secret", e);
                }

                // Now apply the optional autoscaler, PDB and secret specs

                if (this.deployment.deploymentScaling.hpa) {
                    File autoscalerSpecFile = DKUApp.getResourceFile("api-deployer", "kubernetes", "autoscaler.yaml.template");
                    File expandedAutoscalerSpecFile = new File(tmpDir, "hpa-" + imageNameTags.deploymentVersion + ".yaml");
                    final String hpaSpec = buildK8SHPASpec(autoscalerSpecFile, sanitizedInfraId, k8sDeploymentId, sanitizedDeploymentId, deploymentApiVersion);
                    logger.info("final hpa:\n" + hpaSpec);
                    logger.info("Applying HPA (horizontal pod autoscaler) configuration");
                    DKUFileUtils.writeFileUTF8(expandedAutoscalerSpecFile, hpaSpec);
                    List<String> applyAutoscalerSpecCommand = getK8SCommand(List.of("apply", "-f", expandedAutoscalerSpecFile.getAbsolutePath()));
                    handleDeploymentActionResults(applyAutoscalerSpecCommand, executeKubectlCommand(applyAutoscalerSpecCommand, logTailBuilder));
                }

                if (this.deployment.deploymentPodDisruptionBudget.enable) {
                    File pdbSpecFile = DKUApp.getResourceFile("api-deployer", "kubernetes", "pdb.yaml.template");
                    File expandedPdbSpecFile = new File(tmpDir, "pdb-" + imageNameTags.deploymentVersion + ".yaml");
                    final String pdbSpec = buildK8SPDBSpec(pdbSpecFile, sanitizedInfraId, k8sDeploymentId, sanitizedDeploymentId);
                    logger.info("final pdb:\n" + pdbSpec);
                    logger.info("Applying PDB (pod disruption budget) configuration");
                    DKUFileUtils.writeFileUTF8(expandedPdbSpecFile, pdbSpec);
                    List<String> applyPdbSpecCommand = getK8SCommand(List.of("apply", "-f", expandedPdbSpecFile.getAbsolutePath()));
                    handleDeploymentActionResults(applyPdbSpecCommand, executeKubectlCommand(applyPdbSpecCommand, logTailBuilder));
                }

                // Only created when the spec references it, that is when there are additional env
                // vars and secret mode is on; the secret name is the sanitized Kubernetes
                // deployment id used in the secretKeyRef entries.
                if(!additionalEnvVars.isEmpty() && infra.useSecretToDefineEnvVars) {
                    File osSpecFile = DKUApp.getResourceFile("api-deployer", "kubernetes", "opaque-secret.yaml.template");
                    File expandedOsSpecFile = new File(tmpDir, "os-" + imageNameTags.deploymentVersion + ".yaml");
                    final String osSpec = buildK8SOpaqueSecretSpec(osSpecFile,sanitizedK8sDeploymentId,globalContext,additionalEnvVars);
                    // The secret values are not logged
                    logger.info("final opaque secret built for " + sanitizedK8sDeploymentId);
                    logger.info("Applying opaque secret configuration");
                    DKUFileUtils.writeFileUTF8(expandedOsSpecFile, osSpec);
                    List<String> applyOsSpecCommand = getK8SCommand(List.of("apply", "-f", expandedOsSpecFile.getAbsolutePath()));
                    handleDeploymentActionResults(applyOsSpecCommand, executeKubectlCommand(applyOsSpecCommand, logTailBuilder));
                }
            } catch (ProcessDiedException e) {
                throwDeploymentException(e);
            }
            FutureProgress.incrementState(1);

            // Clean up any old exposition
            if (oldExpositionInfo != null) {
                logger.info("Cleanup previous exposition " + JSON.log(oldExpositionInfo.exposition));
                try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Cleanup previous Kube service")) {
                    ExpositionMeta oldExpositionMeta = ExpositionRegistry.getMeta(oldExpositionInfo.exposition);
                    ExpositionHandler expositionHandler = oldExpositionMeta.buildHandler(authCtx, null, oldExpositionInfo.containerConfig, oldExpositionInfo.exposition, new ExposedEndpointConsumer() {
                        @Override
                        public void registerPort(ExposedEndpoint endpoint) {
                            // we're trying to delete so already existing, ignore
                        }

                        @Override
                        public void deregisterPort(ExposedEndpoint endpoint) {
                            // we're trying to delete not registering, ignore
                        }
                    });

                    expositionHandler.init(exposable, new StateLabelAggregator());
                    expositionHandler.cleanup();
                } catch (Exception e) {
                    logger.warn("Unable to clean up previous deployment exposition", e);
                }
            }

            // The new record is written before the exposition starts, so a later sync or disable
            // can remove it even if start fails. An authCtx that is not a DSSAuthCtx is stored as
            // DSSAuthCtx.newNone().
            DeploymentExpositionInfo expositionInfo = new DeploymentExpositionInfo();
            expositionInfo.exposition = deploymentServiceExposition;
            expositionInfo.containerConfig = k8sConfig;
            expositionInfo.authCtx = authCtx instanceof DSSAuthCtx ? (DSSAuthCtx) authCtx : DSSAuthCtx.newNone();
            JSON.prettyToFile(expositionInfo, expositionInfoFile);

            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Updating Kube service")) {
                ExpositionHandler expositionHandler = expositionMeta.buildHandler(authCtx, null, k8sConfig, deploymentServiceExposition, deployed);
                expositionHandler.init(exposable, new StateLabelAggregator());
                expositionHandler.start(mainLog, logTailBuilder);
            } catch (ProcessDiedException e) {
                throwDeploymentException(e);
            }
            FutureProgress.incrementState(1);

            // Without --watch=false this kubectl call waits until the rollout finishes or fails,
            // bounded by the request timeout configured in ensureK8SBases when one was set.
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Waiting for rollout to complete")) {
                List<String> watchRolloutStatusCommand = getK8SCommand(List.of("rollout", "status",  "deployment/" + k8sDeploymentId));
                DKUtils.ExecutionResults executionResults = executeKubectlCommand(watchRolloutStatusCommand, logTailBuilder);
                handleDeploymentRolloutResults(watchRolloutStatusCommand, executionResults, deploymentApplyStartTime, k8sDeploymentId);
            }
            FutureProgress.incrementState(1);

            // There may be a delay before the Public IP is actually assigned to the service
            // Wait until the Public IP is assigned
            try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Waiting for public IP to be available")) {
                // Polls the status up to 10 times with 10000 ms between polls, so the wait adds at
                // most about 100 seconds of sleep. It stops as soon as a public URL appears;
                // running out of attempts does not fail the sync, though an exception from
                // getStatus_Unsafe_NT does.
                int MAX_LOOPS = 10;
                int LOOP_DELAY_MS = 10000;
                for (int i = 0; i < MAX_LOOPS; i++) {
                    K8SDeploymentHeavyStatus heavyStatus = this.getStatus_Unsafe_NT(false, null);
                    if (heavyStatus.publicURL != null) {
                        break;
                    }
                    Thread.sleep(LOOP_DELAY_MS);
                }
            }
            FutureProgress.incrementState(1);

        } finally {
            DKUFileUtils.deleteDirectory(tmpDir);
        }

        return ret;
    }

    /**
     * Replaces the first tagged comment line with name/value entries indented like the tag. The
     * value is double-quoted, with backslashes escaped before quotes so that the backslashes added
     * for quotes are not doubled again. Without a tag the spec is returned unchanged and a warning
     * is logged, so the variables are silently not deployed.
     */
    private String setAdditionalEnvVars(Collection<SimpleKeyValue> additionalEnvVars, String spec, VariablesContext globalContext, String deploymentSpecPath) {
        if (additionalEnvVars.isEmpty()) {
            return spec;
        }

        // Matches a line made of leading whitespace, "#", optional spaces and the tag; group 1
        // captures that indentation. MULTILINE lets "^" match at any line start in the spec.
        Matcher additionalEnvMatcher = Pattern.compile("^(\\s+)#\\s*__ADDITIONAL_ENV_VARS__\n", Pattern.MULTILINE).matcher(spec);
        if (additionalEnvMatcher.find()) {
            String envIndentation = additionalEnvMatcher.group(1);

            StringBuilder formattedEnvVars = new StringBuilder();
            for (SimpleKeyValue envVar : additionalEnvVars) {
                // as "value" may contain special characters, it is more safe to use double quotes to pass it to K8S
                formattedEnvVars.append(String.format("%s- name: %s%n", envIndentation, envVar.key));
                // Example: the value a"b\c becomes "a\"b\\c" in the YAML. Unresolved variable
                // references expand to empty strings.
                formattedEnvVars.append(String.format("%s  value: \"%s\"%n", envIndentation, globalContext.expandEmptyIfUnresolved(envVar.value).replace("\\", "\\\\").replace("\"", "\\\"")));
            }
            // quoteReplacement makes replaceFirst treat "$" and "\" in the generated text
            // literally instead of as group references.
            return additionalEnvMatcher.replaceFirst(Matcher.quoteReplacement(formattedEnvVars.toString()));
        } else {
            logger.warnV("No __ADDITIONAL_ENV_VARS__ tag found in deployment template %s. Cannot add configured additional environment variables to deployment!", deploymentSpecPath);
            return spec;
        }
    }
    /**
     * Same tag matching as setAdditionalEnvVars, but each entry reads its value from the secret
     * named after the sanitized Kubernetes deployment id, keyed by the variable name. No value
     * text is written into the spec, so buildK8SOpaqueSecretSpec must use the same name and keys.
     */
    private String setAdditionalEnvVarsWithSecret(Collection<SimpleKeyValue> additionalEnvVars, String spec, String deploymentSpecPath, String sanitizedK8sDeploymentId) {
        if (additionalEnvVars.isEmpty()) {
            return spec;
        }

        Matcher additionalEnvMatcher = Pattern.compile("^(\\s+)#\\s*__ADDITIONAL_ENV_VARS__\n", Pattern.MULTILINE).matcher(spec);
        if (additionalEnvMatcher.find()) {
            String envIndentation = additionalEnvMatcher.group(1);

            StringBuilder formattedEnvVars = new StringBuilder();
            for (SimpleKeyValue envVar : additionalEnvVars) {
                formattedEnvVars.append(String.format("%s- name: %s%n", envIndentation, envVar.key));
                formattedEnvVars.append(String.format("%s  valueFrom:%n", envIndentation));
                formattedEnvVars.append(String.format("%s    secretKeyRef:%n", envIndentation));
                formattedEnvVars.append(String.format("%s      name: %s%n", envIndentation, sanitizedK8sDeploymentId));
                formattedEnvVars.append(String.format("%s      key: %s%n", envIndentation, envVar.key));
            }
            return additionalEnvMatcher.replaceFirst(formattedEnvVars.toString());
        } else {
            logger.warnV("No __ADDITIONAL_ENV_VARS__ tag found in deployment template %s. Cannot add configured additional environment variables to deployment!", deploymentSpecPath);
            return spec;
        }
    }

    /**
     * Executes a kubectl command and returns its results.
     */
    private DKUtils.ExecutionResults executeKubectlCommand(List<String> args) throws IOException, DKUSecurityException, InterruptedException {
        // getBaseK8SEnv triggers ensureK8SBases, so this works even as the first kubectl call on
        // the instance.
        return DKUtils.execAndGetOutputAndErrors(args.toArray(new String[0]), getBaseK8SEnv());
    }


    /**
     * Executes a kubectl command, logging to the given log tail, and returns its results.
     */
    private DKUtils.ExecutionResults executeKubectlCommand(List<String> args, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException, DKUSecurityException, InterruptedException {
        return DKUtils.execAndGetOutputAndErrors(args.toArray(new String[0]), getBaseK8SEnv(), logTailBuilder);
    }

    /**
     * Throws a {@link DeploymentException} containing a formatted error message if the command has failed.
     * Otherwise, it does nothing.
     */
    private void handleDeploymentActionResults(List<String> args, DKUtils.ExecutionResults commandResults) throws DeploymentException {
        // On a non-zero exit, the user-facing message carries only the exit code (for example
        // "kubectl failed (exit code: 1)") while the admin message holds the full command and
        // stderr. On success the output is only logged at debug level.
        final String argsAsString = String.join(" ", args);
        if (commandResults.rv != 0) {
            final String message = String.format("kubectl failed (exit code: %d)", commandResults.rv);
            final String adminMessage = String.format("command '%s' failed: %s", argsAsString, commandResults.err);
            logger.errorV("%s: %s", message, adminMessage);
            throw new DeploymentException(message, adminMessage);
        }

        final String details = StringUtils.isBlank(commandResults.out) ? "" : " Output: " + commandResults.out;
        logger.debug(String.format("Command '%s' succeeded.%s", argsAsString, details));
    }

    /**
     * Throws a {@link DeploymentException} containing a formatted error message if the rollout command has failed.
     * Otherwise, it does nothing.
     */
    private void handleDeploymentRolloutResults(List<String> args, DKUtils.ExecutionResults commandResults, Instant deploymentApplyStart, String k8sDeploymentId) throws DeploymentException {
        // On failure, warning events since the apply start are gathered and both the command
        // output and the event messages are searched for quota errors before the exception is
        // built. On success it falls through to handleDeploymentActionResults, which then only
        // logs.
        if (commandResults.rv != 0) {
            final List<Event> failureEvents = getDeploymentFailureEvents(deploymentApplyStart, k8sDeploymentId);
            final boolean hasQuotaError = hasK8SQuotaError(commandResults) || hasK8SQuotaError(failureEvents);
            final String message = generateDeploymentActionFailureMessage(hasQuotaError);
            final String failureDetails = getDeploymentActionFailureAdminMessage(String.join(" ", args), commandResults, failureEvents);
            logDeploymentActionFailure(failureDetails, failureEvents);
            throw new DeploymentException(message, failureDetails);
        }

        handleDeploymentActionResults(args, commandResults);
    }

    /**
     * Quota errors get a dedicated message, with an extra pointer for the cloud install; every
     * other failure gets the generic message.
     */
    private String generateDeploymentActionFailureMessage(boolean hasQuotaError) {
        if (hasQuotaError) {
            if (DKUApp.isDaltetraCloud()) {
                return "The deployment failed due to insufficient quota. Check your launchpad for more details";
            } else {
                return "The deployment failed due to insufficient quota";
            }
        }
        return "The deployment failed";
    }

    private String getDeploymentActionFailureAdminMessage(String argsAsString, DKUtils.ExecutionResults commandResults, Collection<Event> events) {
        // Stderr is preferred and stdout is used only when stderr is blank. Blank parts are
        // dropped before joining, so for example stderr "timed out" and no events give "command
        // '<cmd>' failed with 1 exit code: timed out".
        final String commandOutput = StringUtils.isBlank(commandResults.err) ? commandResults.out : commandResults.err;
        final String failureReasonsMessage = getDeploymentFailureMessageForReasons(events);
        return String.format(
            "command '%s' failed with %d exit code: %s",
            argsAsString,
            commandResults.rv,
            Stream.of(StringUtils.trimToEmpty(commandOutput), StringUtils.trimToEmpty(failureReasonsMessage))
                  .filter(StringUtils::isNotBlank)
                  .collect(Collectors.joining("\n"))
        );
    }

    private void logDeploymentActionFailure(String failureDetails, Collection<Event> events) {
        // Events are logged in a second error line only when at least one produced text.
        final String eventDetails = getDeploymentFailureEventLogDetails(events);
        logger.errorV(failureDetails);

        if (StringUtils.isNotBlank(eventDetails)) {
            logger.errorV("Kubernetes warning events:\n%s", eventDetails);
        }
    }

    /**
     * Formats Kubernetes warning events as readable log lines.
     */
    static String getDeploymentFailureEventLogDetails(Collection<Event> events) {
        // Null events are skipped and blank fields get placeholders; for example, an event with no
        // involved object, reason or message becomes "unknown target [unknown reason]: No event
        // message". Lines are joined with newlines, giving an empty string for an empty
        // collection.
        return events.stream()
                .filter(Objects::nonNull)
                .map(event -> String.format(
                    "%s [%s]: %s",
                    getEventTarget(event),
                    StringUtils.defaultIfBlank(event.reason, "unknown reason"),
                    StringUtils.defaultIfBlank(event.message, "No event message")
                ))
                .collect(Collectors.joining("\n"));
    }

    private static String getEventTarget(Event event) {
        if (event.involvedObject == null) {
            return "unknown target";
        }
        return String.format(
            "%s/%s",
            StringUtils.defaultIfBlank(event.involvedObject.kind, "Unknown"),
            StringUtils.defaultIfBlank(event.involvedObject.name, "unknown")
        );
    }

    /**
     * Determines if commandResults contains an error  indicating that a K8S quota has been exceeded.
     *
     * @param commandResults the result of executing kubectl
     * @return true if an error is present, false otherwise
     */
    private boolean hasK8SQuotaError(DKUtils.ExecutionResults commandResults) {
        // Searches stderr and stdout concatenated, so a quota phrase in either stream is found.
        return hasK8SQuotaError(commandResults.err + commandResults.out);
    }

    /**
     * Events with a blank message are skipped before matching.
     */
    private boolean hasK8SQuotaError(Collection<Event> events) {
        return events.stream()
                .map(event -> event.message)
                .filter(StringUtils::isNotBlank)
                .anyMatch(this::hasK8SQuotaError);
    }

    private boolean hasK8SQuotaError(String message) {
        // Case-insensitive substring search, so a message such as "pods is forbidden: exceeded
        // quota: compute" matches.
        return Pattern.compile("failed quota|exceeded quota", Pattern.CASE_INSENSITIVE).matcher(message).find();
    }

    private void throwDeploymentException(ProcessDiedException e) {
        // Only the last of the highest-level lines becomes the admin message; without a log tail
        // or with no such lines the admin message is null.
        final @Nullable SmartLogTail logTail = e.getLogTail();
        if (logTail != null && !logTail.getMaxLevelLines().isEmpty()) {
            List<String> log = logTail.getMaxLevelLines();
            String adminMessage = log.get(log.size() - 1);
            logger.errorV("%s: %s", e.getMessage(), adminMessage);
            throw new DeploymentException(e.getMessage(), adminMessage);
        } else {
            logger.error(e.getMessage());
            throw new DeploymentException(e.getMessage(), null);
        }
    }

    private String buildK8SHPASpec(
            File autoscalerSpecFile,
            String sanitizedInfraId,
            String k8sDeploymentId,
            String sanitizedDeploymentId,
            String deploymentApiVersion
    ) throws IOException {
        // The autoscaler API version comes from the cluster config and shapes the scaling
        // condition text. HPA annotations are rendered as a map block indented by two spaces;
        // duplicate keys keep the last value.
        final String hpaApiVersion = KubernetesExecUtils.getAutoscalerApiVersion(k8sConfig);
        final String scalingCondition = KubernetesExecUtils.buildScalingCondition(deployment.deploymentScaling, hpaApiVersion);
        final Map<String, String> annotations = new HashMap<>();
        for (SimpleKeyValue kv : deployment.deploymentScaling.hpaAnnotations) {
            annotations.put(kv.key, kv.value);
        }
        final String annotationsBlock = KubernetesExecUtils.makeLabelsOrAnnotationsMap("annotations", annotations, "  ");

        // The unsanitized Kubernetes deployment id is used for __K8S_DEPLOYMENT_ID__, the same
        // name that the HPA deletion in doDeployment targets.
        return DKUFileUtils.readFileToStringUTF8(autoscalerSpecFile)
               .replace("__INFRA_ID__", sanitizedInfraId)
               .replace("__K8S_DEPLOYMENT_ID__", k8sDeploymentId)
               .replace("__DEPLOYMENT_ID__", sanitizedDeploymentId)
               .replace("__API_VERSION__", hpaApiVersion)
               .replace("__DEPLOYMENT_API_VERSION__", deploymentApiVersion)
               .replace("__ANNOTATIONS__", annotationsBlock)
               .replace("__NB_REPLICAS__", Integer.toString(this.deployment.deploymentScaling.initialReplicas))
               .replace("__MIN_PODS__", Integer.toString(this.deployment.deploymentScaling.hpaMinPods))
               .replace("__MAX_PODS__", Integer.toString(this.deployment.deploymentScaling.hpaMaxPods))
               .replace("__SCALING_CONDITION__", scalingCondition);
    }

    private String buildK8SPDBSpec(
            File pdbSpecFile,
            String sanitizedInfraId,
            String k8sDeploymentId,
            String sanitizedDeploymentId
    ) throws IOException {
        final String pdbCondition;
        // Exactly one of the two conditions is emitted; for example, isMaxUnavailable with
        // maxUnavailable 1 gives "maxUnavailable: 1".
        if (deployment.deploymentPodDisruptionBudget.isMaxUnavailable) {
            pdbCondition = "maxUnavailable: " + deployment.deploymentPodDisruptionBudget.maxUnavailable;
        } else {
            pdbCondition = "minAvailable: " + deployment.deploymentPodDisruptionBudget.minAvailable;
        }

        return DKUFileUtils.readFileToStringUTF8(pdbSpecFile)
                .replace("__DEPLOYMENT_ID__", sanitizedDeploymentId)
                .replace("__PDB_CONDITION__", pdbCondition)
                .replace("__INFRA_ID__", sanitizedInfraId)
                .replace("__K8S_DEPLOYMENT_ID__", k8sDeploymentId);
    }

    private String buildK8SOpaqueSecretSpec(File pdbSpecFile, String sanitizedK8sDeploymentId, VariablesContext globalContext, Collection<SimpleKeyValue> additionalEnvVars) throws IOException {
        // Each variable becomes one "  key: base64" line with the expanded value encoded as UTF-8;
        // for example the value "abc" becomes "YWJj". Keys must match the secretKeyRef keys
        // written by setAdditionalEnvVarsWithSecret.
        String secretMap = additionalEnvVars.stream()
                .map(kv -> "  %s: %s".formatted(kv.key,Base64.encodeBase64String(globalContext.expandEmptyIfUnresolved(kv.value).getBytes(StandardCharsets.UTF_8))))
                .collect(Collectors.joining("\n"));

        return DKUFileUtils.readFileToStringUTF8(pdbSpecFile)
                .replace("__SECRET_MAP__",secretMap)
                .replace("__K8S_DEPLOYMENT_ID__", sanitizedK8sDeploymentId);
    }

    /**
     * Starts from the global variables and, when they are hierarchical, adds the deployment's own
     * variables, then a level of computed ids. deployedServiceId falls back to publishedServiceId
     * when blank, and the k8sFriendly variants are sanitized the same way as k8sExecutionId. With
     * a non-hierarchical context, neither level is added.
     */
    private VariablesContext buildVariablesContext() {
        VariablesContext globalContext = variablesService.getForGlobal();
        if (globalContext instanceof HierarchicalVariablesContext) {
            ((HierarchicalVariablesContext)globalContext).addLevel(deployment.variables);
        }

        if (globalContext instanceof HierarchicalVariablesContext) {
            JsonObject variables = new JsonObject();
            variables.addProperty("k8sDeploymentId", k8sDeploymentId());
            variables.addProperty("apiDeploymentId", deployment.id);
            variables.addProperty("k8sFriendlyApiDeploymentId", APIDeployerImageBuilderService.sanitizeDeploymentId(deployment.id));
            variables.addProperty("infraId", infra.id);
            variables.addProperty("k8sFriendlyInfraId", APIDeployerImageBuilderService.sanitizeDeploymentId(infra.id));
            variables.addProperty("publishedServiceId", deployment.publishedServiceId);
            variables.addProperty("k8sFriendlyPublishedServiceId", APIDeployerImageBuilderService.sanitizeDeploymentId(deployment.publishedServiceId));
            final String deployedServiceId = StringUtils.defaultIfBlank(deployment.deployedServiceId, deployment.publishedServiceId);
            variables.addProperty("deployedServiceId", deployedServiceId);
            variables.addProperty("k8sFriendlyDeployedServiceId", APIDeployerImageBuilderService.sanitizeDeploymentId(deployedServiceId));
            ((HierarchicalVariablesContext)globalContext).addLevel(variables);
        }
        return globalContext;
    }

    /**
     * Returns true only when audit logging is on and both the settings object and its image name
     * are present. Otherwise it logs the reason, adds a warning to ret (a detailed pointer for
     * infra admins, a contact-an-administrator hint for others) and returns false, leaving the
     * template without the sidecar.
     */
    private boolean shouldConfigureCloudAuditLogging(
        boolean isCloudAuditLoggingEnabled,
        GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings.AuditLoggingContainerSettings cloudAuditLoggingContainerSettings,
        InfoMessage.InfoMessages ret
    ) {
        if (!isCloudAuditLoggingEnabled) {
            return false;
        }

        final boolean isMissingSettings = cloudAuditLoggingContainerSettings == null || StringUtils.isBlank(cloudAuditLoggingContainerSettings.dockerImageName);
        if (isMissingSettings) {
            final String reason = cloudAuditLoggingContainerSettings == null ? "Audit logging container settings are not defined" : "Audit logging container Docker image is not specified";
            logger.warnV("%s. Audit logging cannot be enabled for deployment '%s'. Not extending the default 'deployment.yaml.template' configuration with audit logging container specification.", reason, deployment.id);

            final String message = AbstractInfrasService.hasAdminPermission(this.infra, this.authCtx) ? "Audit logging could not be enabled. See deployment logs for more information." : "Audit logging could not be enabled. Please contact an administrator.";
            ret.withWarning(DeployerCodes.WARN_API_DEPLOYER_AUDIT_LOGGING_SETUP_FAILURE, message);
            return false;
        }

        logger.infoV("Configuring audit logging container for deployment '%s' on Daltetra Cloud.", deployment.id);

        return true;
    }

    /**
     * Builds a JSON context of fixed paths and port strings and passes it with the YAML to the
     * infra's modifier; the returned YAML replaces the spec.
     */
    private String applyModification(AuthCtx authCtx, ContainerExecRuntimeConfig k8sConfig, String yaml, K8SAPIDeploymentInfra.K8SYamlModifier modifier, File tmpDir) throws Exception {
        JsonObject ctx = new JsonObject();
        ctx.addProperty("usage", "api_deployer");
        ctx.addProperty("metricsJsonPath", "/metrics-json");
        ctx.addProperty("metricsPrometheusPath", "/metrics-prometheus");
        ctx.addProperty("metricsPort", "13000");
        return KubernetesExecUtils.applyYamlModifier(authCtx, "__DKU_ANY_PROJECT__", k8sConfig, yaml, modifier, tmpDir, ctx);
    }

    @Override
    FutureResponse<String> startDiagnosis() throws Exception {
        final SmartLogTail logTail = new SmartLogTail();
        SimpleFutureThread<String> ft = new SimpleFutureThread<String>(authCtx) {

            @Override
            protected String compute() throws Exception {
                try (FutureProgress.AutocloseableFutureProgressState fps = FutureProgress.pushAutoCloseableState("Diagnosing deployment on Kubernetes", 4, FutureProgressState.StateUnit.NONE)) {
                    return diagnosis(logTail, this);
                }
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("diag_k8s_api_deployment", "Get diagnostic of Kubernetes deployment: " + deployment.id);
            }

            @Override
            public SmartLogTail getLog() {
                return logTail.snapshot();
            }
        };
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<String>>() {});
    }

    /**
     * Each run writes to a timestamped directory under tmp/api_deployer_diag/<deployment id>. The
     * extra log file captures the run's logs inside that directory; stopping it in the finally
     * block keeps later logging out of the file even when the diagnosis fails.
     */
    private String diagnosis(SmartLogTail logTail, FutureThreadBase<?> future) throws Exception {
        String fileFriendlyLocalNow = DKUDateUtils.isoFormatFileFriendlyLocalNow();
        File tmpDir = DKUApp.getFile("tmp", "api_deployer_diag", deployment.id,  "dss-api-diag-" + fileFriendlyLocalNow);
        DKUFileUtils.mkdirs(tmpDir);

        ExtraLogFileAppender.setupIfNeeded();
        ExtraLogFileAppender.startLoggingToExtraFile(new File(tmpDir, "diag.log"));
        try (AutoSmartLogTailRedirect asltr = new AutoSmartLogTailRedirect(logTail)) {
            return diagnosisInternal(tmpDir, fileFriendlyLocalNow, future);
        } finally {
            ExtraLogFileAppender.stopLoggingToExtraFile();
        }
    }

    /**
     * Collects recent {@code Warning} events relevant to a deployment failure.
     * Event collection is best-effort: failures are logged and represented as an empty list.
     */
    private List<Event> getDeploymentFailureEvents(Instant deploymentApplyStart, String k8sDeploymentId) {
        // Best effort: warnings are collected for the Kubernetes deployment, then for the latest
        // replica set and one of its pods, all filtered since the apply start. Any failure is
        // logged and yields an empty list, so a failed lookup never hides the original kubectl
        // error.
        try {
            final List<Event> events = new ArrayList<>(getWarningEvents("Deployment", k8sDeploymentId, deploymentApplyStart));

            Optional<ReplicaSet> latestReplicaSet = getLatestReplicaSet(deployment.id);
            latestReplicaSet.ifPresent(replicaSet -> {
                replicaSet.name().ifPresent(replicaSetName -> events.addAll(getWarningEvents("ReplicaSet", replicaSetName, deploymentApplyStart)));
                replicaSet.selector().flatMap(this::getOnePodName).ifPresent(podName -> events.addAll(getWarningEvents("Pod", podName, deploymentApplyStart)));
            });
            return events;
        } catch (Exception e) {
            logger.warn("Cannot retrieve Kubernetes warning events for deployment failure", e);
            return List.of();
        }
    }

    /**
     * Find the latest replica set for a given API Deployer deployment, if any.
     *
     * @param deploymentId non-sanitized id of the DSS API Deployer K8S deployment.
     * @return An {@link Optional} of the latest replica set of the deployment. It is empty if there are no replica sets.
     */
    private Optional<ReplicaSet> getLatestReplicaSet(String deploymentId) throws Exception {
        // Lists replica sets by the same two sanitized labels used by the exposition and keeps the
        // one with the highest revision; sets without a revision are ignored. For example,
        // revisions 3 and 5 yield revision 5, and an empty or missing item list gives an empty
        // Optional.
        Objects.requireNonNull(deploymentId, "deploymentId");
        final List<String> args = getBaseK8SCommand();
        args.add("get");
        args.add("rs");
        args.add("-l");
        args.add("daltetra.com/dku-apideployer-deployment-id=" + KubernetesExecUtils.sanitizeLabelValue(deploymentId, false) + ",daltetra.com/dku-apideployer-infra-id=" + KubernetesExecUtils.sanitizeLabelValue(infra.id, false));
        args.add("-o");
        args.add("json");

        final byte[] output = DKUtils.execAndGetOutput(args.toArray(new String[0]), getBaseK8SEnv());
        final ReplicaSetList replicaSets = JSON.parse(output, ReplicaSetList.class);
        if (replicaSets.items == null) {
            replicaSets.items = List.of();
        }
        return replicaSets.items.stream()
                .filter(replicaSet -> replicaSet.revision().isPresent())
                .max(Comparator.comparingLong(replicaSet -> replicaSet.revision().orElseThrow()));
    }

    /**
     * Returns the name of the first listed pod that has one; any kubectl or parse failure is
     * logged and gives an empty Optional.
     */
    private Optional<String> getOnePodName(String selector) {
        try {
            final List<String> args = getBaseK8SCommand();
            args.add("get");
            args.add("pods");
            args.add("-l");
            args.add(selector);
            args.add("-o");
            args.add("json");
            final byte[] output = DKUtils.execAndGetOutput(args.toArray(new String[0]), getBaseK8SEnv());
            final PodList pods = JSON.parse(output, PodList.class);
            if (pods.items == null) {
                pods.items = List.of();
            }
            return pods.items.stream().map(Pod::name).flatMap(Optional::stream).findFirst();
        } catch (Exception e) {
            logger.warn("Cannot retrieve a pod name for ReplicaSet", e);
            return Optional.empty();
        }
    }

    /**
     * Queries Kubernetes for {@code Warning} events associated with an involved object kind/name.
     * Events are filtered in-memory by their timestamp.
     */
    private List<Event> getWarningEvents(String involvedObjectKind, String involvedObjectName, Instant since) {
        // The server-side field selector limits results to warnings on one object; the time filter
        // then runs in memory. A missing item list counts as empty, and failures give an empty
        // list.
        try {
            final List<String> args = getBaseK8SCommand();
            args.add("get");
            args.add("events");
            args.add("--field-selector");
            args.add(getWarningEventFieldSelector(involvedObjectKind, involvedObjectName));
            args.add("-o");
            args.add("json");

            final byte[] eventsOutput = DKUtils.execAndGetOutput(args.toArray(new String[0]), getBaseK8SEnv());
            final EventList events = JSON.parse(eventsOutput, EventList.class);
            return filterBySince(Objects.requireNonNullElse(events.items, List.of()), since);
        } catch (Exception e) {
            logger.warn(String.format("Cannot retrieve warning events for %s/%s", involvedObjectKind, involvedObjectName), e);
            return List.of();
        }
    }

    /**
     * Keeps only events at or after an instant; events without a timestamp are dropped.
     */
    static @NonNull List<Event> filterBySince(List<Event> events, Instant since) {
        // An event stamped exactly at since is kept because the test is "not before".
        return events.stream()
                .filter(event -> event.timestamp().map(timestamp -> !timestamp.isBefore(since)).orElse(false))
                .toList();
    }

    /**
     * Builds a {@code kubectl get events} field selector for collecting warning events related to an involved
     * Kubernetes object kind and name.
     */
    static String getWarningEventFieldSelector(String involvedObjectKind, String involvedObjectName) {
        // For example, kind "Pod" and name "p1" give
        // "type=Warning,involvedObject.kind=Pod,involvedObject.name=p1".
        return String.format("type=Warning,involvedObject.kind=%s,involvedObject.name=%s", involvedObjectKind, involvedObjectName);
    }

    /**
     * Converts a list of collected Kubernetes warning events into a user-facing failure message.
     * The return is {@code null} if no warning events were collected.
     */
    static @Nullable String getDeploymentFailureMessageForReasons(Collection<Event> events) {
        // Count occurrences of each event reason, in order of first appearance
        final Map<String, Long> reasonCounts = events.stream()
                .map(event -> StringUtils.trimToEmpty(event.reason))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.groupingBy(
                        reason -> reason,
                        LinkedHashMap::new,
                        Collectors.counting()
                ));

        // Blank reasons were dropped above, so events that all lack a reason give null, and
        // getDeploymentActionFailureAdminMessage then omits the reasons part.
        if (reasonCounts.isEmpty()) {
            return null;
        }

        final var firstReason = reasonCounts.entrySet().iterator().next();
        // A single event with a single reason gets the "source reason" wording; one reason seen
        // twice goes to the counted form below, for example "There were 2 FailedCreate".
        if (reasonCounts.size() == 1 && firstReason.getValue() == 1) {
            return String.format(
                    "The deployment failed. The source reason was `%s`. Please check the logs for more information.",
                    firstReason.getKey()
            );
        }

        final List<String> countByReason = reasonCounts.entrySet().stream()
                .map(entry -> String.format("%d %s", entry.getValue(), entry.getKey()))
                .toList();
        // Counts keep first-appearance order and the last one is joined with "and"; for example,
        // FailedCreate twice then BackOff once gives "2 FailedCreate and 1 BackOff".
        final String counts = countByReason.size() == 1 ? countByReason.get(0) : String.join(", ", countByReason.subList(0, countByReason.size() - 1)) + " and " + countByReason.get(countByReason.size() - 1);
        return String.format(
                "The deployment failed. There were %s. Please check the logs for more information.",
                counts
        );
    }

    /**
     * Writes deployment.json (plus infra.json for infra admins), then describes the deployment,
     * service account, replica sets, pods, services, ingresses, gateways and HTTP routes, then
     * runs per-pod diagnostics and copies deployment logs for admins. The abort flag is checked
     * between steps, and an abort is reported as an InterruptedException.
     */
    private String diagnosisInternal(File tmpDir, String fileFriendlyLocalNow, FutureThreadBase<?> future) throws Exception {
        logger.infoV("Generating diagnostic of  %s...", deployment.id);

        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.debug("Diagnosis requested by a user with admin permissions on infra. Including infra.json configuration file.");
            JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));
        } else {
            logger.debug("Diagnosis requested by a user without admin permissions on infra. Not including configuration file infra.json.");
        }

        // Filling the cache here means the per-pod worker threads below only read the cached
        // command and environment.
        ensureK8SBases();

        String k8sDeploymentId = k8sDeploymentId();
        String k8sFriendlyInfraId = KubernetesExecUtils.sanitizeLabelValue(infra.id, false);
        String k8sFriendlyDeploymentId = KubernetesExecUtils.sanitizeLabelValue(deployment.id, false);
        String labelsFilter = "daltetra.com/dku-apideployer-deployment-id=" + k8sFriendlyDeploymentId
                + ",daltetra.com/dku-apideployer-infra-id=" + k8sFriendlyInfraId;

        logger.info("Collect descriptions of K8S objects");

        String serviceAccountName =  null;
        boolean isDeploymentFound = false;

        {
            // We first check if the deployment is present
            logger.info("Check K8S deployment presence");
            final List<String> args = getBaseK8SCommand();
            args.add("get");
            args.add("deployment");
            args.add(k8sDeploymentId);
            args.add("--ignore-not-found=true");
            args.add("-o");
            args.add("json");

            final byte[] deploymentOutput = DKUtils.execAndGetOutput(args.toArray(new String[0]), getBaseK8SEnv());
            // --ignore-not-found makes kubectl print nothing for a missing deployment, so empty
            // output means absent and the describe-deployment step is skipped.
            if (deploymentOutput != null && deploymentOutput.length > 0) {
                isDeploymentFound = true;

                JsonObject deploymentCmdOutput = JSON.parse(deploymentOutput, JsonObject.class);

                // Output without metadata stops the whole diagnosis with an exception.
                if (!deploymentCmdOutput.has("metadata")) {
                    throw new Exception("Deployment isn't active on K8S");
                }

                // If present, get the serviceAccountName
                if (deploymentCmdOutput.has("spec")  && deploymentCmdOutput.getAsJsonObject("spec").has("template")
                        && deploymentCmdOutput.getAsJsonObject("spec").getAsJsonObject("template").has("spec")
                        && deploymentCmdOutput.getAsJsonObject("spec").getAsJsonObject("template").getAsJsonObject("spec").has("serviceAccountName")) {
                    serviceAccountName = deploymentCmdOutput.getAsJsonObject("spec").getAsJsonObject("template").getAsJsonObject("spec").get("serviceAccountName").getAsString();
                }
            }
        }

        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        if (StringUtils.isNotBlank(serviceAccountName)) {
            logger.infoV("serviceAccountName %s is configured. Retrieving its details.", serviceAccountName);
            {
                final List<String> argsGet = getBaseK8SCommand();
                argsGet.add("get");
                argsGet.add("sa");
                argsGet.add(serviceAccountName);
                argsGet.add("--ignore-not-found=true");
                final byte[] saGetOutput = DKUtils.execAndGetOutput(argsGet.toArray(new String[0]), getBaseK8SEnv());

                // Empty output from the get means the account does not exist, which is logged as a
                // warning rather than written to a file; describe failures are also only logged.
                if (saGetOutput != null && saGetOutput.length != 0) {
                    File f = DKUFileUtils.getWithin(tmpDir, "describe-sa.txt");

                    final List<String> argsDescribe = getBaseK8SCommand();
                    argsDescribe.add("describe");
                    argsDescribe.add("sa");
                    argsDescribe.add(serviceAccountName);

                    try (FileOutputStream fos = new FileOutputStream(f)) {
                        DKUtils.execAndWriteOutput(argsDescribe.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
                    } catch (Exception e) {
                        logger.warnV(e, "Error requesting description of k8s service account %s", serviceAccountName);
                    }

                } else {
                    logger.warnV("Service account %s not found. This may prevent proper deployment.", serviceAccountName);
                }
            }

            if (future.isAborted()) {
                throw new InterruptedException("Diagnosis aborted");
            }
        }

        if(isDeploymentFound) {
            logger.info("Get K8S deployment state");
            try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "describe-deployment.txt"))) {
                final List<String> args = getBaseK8SCommand();
                args.add("describe");
                args.add("deployment");
                args.add(k8sDeploymentId);
                DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
            }

            if (future.isAborted()) {
                throw new InterruptedException("Diagnosis aborted");
            }
        }

        // The replica set, pod, service, ingress, gateway and HTTP route descriptions all use the
        // same label filter as the exposition labels; failures in the first four propagate and end
        // the diagnosis.
        logger.info("Get K8S replica sets state");
        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "describe-rs.txt"))) {
            final List<String> args = getBaseK8SCommand();
            args.add("describe");
            args.add("rs");
            args.add("-l");
            args.add(labelsFilter);
            DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S pods state");
        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "describe-pods.txt"))) {
            final List<String> args = getBaseK8SCommand();
            args.add("describe");
            args.add("pod");
            args.add("-l");
            args.add(labelsFilter);
            DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S services state");
        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "describe-services.txt"))) {
            final List<String> args = getBaseK8SCommand();
            args.add("describe");
            args.add("service");
            args.add("-l");
            args.add(labelsFilter);
            DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S ingresses state");
        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "describe-ingresses.txt"))) {
            final List<String> args = getBaseK8SCommand();
            args.add("describe");
            args.add("ingress");
            args.add("-l");
            args.add(labelsFilter);
            DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S gateways state");
        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "describe-gateways.txt"))) {
            final List<String> args = getBaseK8SCommand();
            args.add("describe");
            args.add("gateway");
            args.add("-l");
            args.add(labelsFilter);

            // Gateway and HTTP route describe failures are logged and swallowed, so the diagnosis
            // continues with a possibly empty output file.
            try {
                DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
            } catch (Exception e) {
                // Failures are logged and ignored
                logger.error("Could not describe gateway resources", e);
            }
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S httproute state");
        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "describe-httproutes.txt"))) {
            final List<String> args = getBaseK8SCommand();
            args.add("describe");
            args.add("httproute");
            args.add("-l");
            args.add(labelsFilter);

            try {
                DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
            } catch (Exception e) {
                // Failures are logged and ignored
                logger.error("Could not describe httproute resources", e);
            }
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        FutureProgress.incrementState(1);

        logger.info("Get the pod names");
        final List<String> podNames = Lists.newArrayList();
        final List<String> args = getBaseK8SCommand();
        args.add("get");
        args.add("pods");
        args.add("-l");
        args.add(labelsFilter);
        args.add("-o");
        args.add("json");
        // Pod names come from items[].metadata.name of the JSON listing; a pod entry without a
        // name makes the parse throw.
        final byte[] podsOutput = DKUtils.execAndGetOutput(args.toArray(new String[0]), getBaseK8SEnv());
        JsonObject podsCmdOutput = JSON.parse(podsOutput, JsonObject.class);

        JsonArray pods = podsCmdOutput.getAsJsonArray("items");
        for (JsonElement pod : pods) {
            JsonObject metadata = pod.getAsJsonObject().getAsJsonObject("metadata");
            podNames.add(metadata.getAsJsonPrimitive("name").getAsString());
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Deployment " + deployment.id + " has " + podNames.size() + " pods registered");
        FutureProgress.incrementState(1);

        logger.info("Generate diagnostics");
        // At most two pods are processed at once. Futures are stored per pod name in a concurrent
        // map because the abort hook may iterate it from another thread while tasks are still
        // being submitted.
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        final Map<String, Future<String>> diagnosticFutures = Maps.newConcurrentMap();
        // On abort, the hook interrupts running tasks through shutdownNow and cancels each future,
        // so the get calls below return with exceptions that are logged per pod.
        try (FutureAborter.AutoCloseableAbortHook aborted = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                logger.info("Abort required, stop generating diagnostics");
                executorService.shutdownNow();
                for (Future<String> diagnosticFuture : diagnosticFutures.values()) {
                    diagnosticFuture.cancel(true);
                }
            }
        })) {
            for (final String podName : podNames) {
                // Per pod: current and previous container logs, in-pod diagnosis, copy of the
                // archive, and an optional GPU check. Each step writes its own file in tmpDir
                // named after the pod, so parallel tasks never write the same file.
                diagnosticFutures.put(podName, executorService.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // The in-pod path reuses the run's timestamp, so every pod writes an
                        // archive with the same name inside its own filesystem, and the local copy
                        // is distinguished by pod name.
                        final String diagnosticPodPath = "/home/daltetra/data/tmp/diag-" + fileFriendlyLocalNow + ".zip";
                        final String diagnosticLocalName = "diag-" + podName + ".zip";

                        collectPodLogsNoFail(tmpDir, podName, false, future);
                        collectPodLogsNoFail(tmpDir, podName, true, future);
                        if (future.isAborted()) {
                            throw new InterruptedException("Diagnosis aborted");
                        }

                        logger.info("Generate diag in pod " + podName);
                        // Output from the in-pod diagnosis command goes to gen-diag-<pod>.log; a
                        // failure here propagates and makes that pod's future fail.
                        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "gen-diag-" + podName + ".log"))) {
                            final List<String> args = getBaseK8SCommand();
                            args.add("exec");
                            args.add(podName);
                            args.add("--");
                            args.add("/home/daltetra/data/bin/dssadmin");
                            args.add("run-diagnosis");
                            args.add("-c");
                            args.add("-i");
                            args.add("-v");
                            args.add("-s");
                            args.add("-f");
                            args.add("-l");
                            args.add(diagnosticPodPath);
                            DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
                        }
                        if (future.isAborted()) {
                            throw new InterruptedException("Diagnosis aborted");
                        }

                        logger.info("Retrieve diag from pod " + podName);
                        // The archive is fetched by running cat inside the pod and streaming
                        // stdout into the local zip file.
                        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, diagnosticLocalName))) {
                            final List<String> args = getBaseK8SCommand();
                            args.add("exec");
                            args.add(podName);
                            args.add("--");
                            args.add("cat");
                            args.add(diagnosticPodPath);
                            DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
                        }
                        logger.info("Got diag " + diagnosticLocalName);

                        logger.info("Checking GPU in " + podName + ", if any");
                        try (FileOutputStream fos = new FileOutputStream(new File(tmpDir, "nvidia-smi-" + podName + ".txt"))) {
                            final List<String> args = getBaseK8SCommand();
                            args.add("exec");
                            args.add(podName);
                            args.add("--");
                            args.add("nvidia-smi");
                            DKUtils.execAndWriteOutput(args.toArray(new String[0]), getBaseK8SEnv(), tmpDir, fos);
                        } catch (Exception e) {
                            logger.info("Could not check GPU in the pod, there's probably none");
                            if (future.isAborted()) {
                                throw e;
                            }
                            // Otherwise ignore; this is an optional step
                        }

                        return diagnosticLocalName;
                    }
                }));
            }

            Map<String, String> diagnostics = Maps.newHashMap();
            // Waits for each pod in turn; a failed or cancelled task is logged and left out of the
            // count, so the result can hold fewer entries than podNames.
            for (Map.Entry<String, Future<String>> diagnosticFuture : diagnosticFutures.entrySet()) {
                String podName = diagnosticFuture.getKey();
                try {
                    String diagnostic = diagnosticFuture.getValue().get();
                    diagnostics.put(podName, diagnostic);
                } catch (Exception e) {
                    logger.warn("Unable to get diagnostic from " + podName, e);
                }
            }

            logger.info("Generated " + diagnostics.size() + " diagnostics on pods");
            FutureProgress.incrementState(1);
        }
        // Orderly shutdown after all futures were awaited; tasks already finished, so no work is
        // interrupted here.
        executorService.shutdown();

        // Find API Deployer logs
        if (AbstractInfrasService.hasAdminPermission(infra, authCtx)) {
            logger.info("User has infra admin permissions ; adding deployment logs");
            File logsDir = DKUFileUtils.getWithin(tmpDir, "deployment-logs");
            DKUFileUtils.mkdirs(logsDir);
            for (Path path : apiServiceDeploymentsService.listLogFiles(deployment)) {
                FileUtils.copyFileToDirectory(path.toFile(), logsDir);
            }
        } else {
            logger.info("User does not have infra admin permissions ; not adding deployment logs");
        }

        // The returned directory name is what callers later pass to getDiagnosis as
        // diagnosticName.
        return tmpDir.getName();
    }

    /**
     * Errors are logged and swallowed so that a missing previous container log does not stop the
     * pod's diagnosis; after an abort the error is rethrown instead.
     */
    private void collectPodLogsNoFail(File logsDir, String podName, boolean previous, FutureThreadBase<?> future) throws Exception {
        try {
            collectPodLogs(logsDir, podName, previous);
        } catch (Exception e) {
            logger.warnV(e, "Unable to collect %s kubectl logs from pod %s", previous ? "previous" : "current", podName);
            if (future.isAborted()) {
                throw e;
            }
        }
    }

    private void collectPodLogs(File logsDir, String podName, boolean previous) throws IOException, DKUSecurityException, InterruptedException {
        final String logKind = previous ? "previous" : "current";
        logger.infoV("Collect %s kubectl logs from pod %s", logKind, podName);
        // Reads the apinode-container logs; "--previous" asks for the logs of the container's
        // previous instance.
        List<String> getLogsCommand = getK8SCommand(List.of("logs", podName, "-c", "apinode-container"));
        if (previous) {
            getLogsCommand.add("--previous");
        }
        File outputFile = new File(logsDir, "logs-" + podName + (previous ? "-previous.txt" : ".txt"));
        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
            // The file records the command, exit code, stdout and stderr even when kubectl fails,
            // with null streams written as empty text.
            DKUtils.ExecutionResults results = DKUtils.execAndGetOutputAndErrors(getLogsCommand.toArray(new String[0]), getBaseK8SEnv());
            fos.write(("Command: " + String.join(" ", getLogsCommand) + "\n").getBytes(StandardCharsets.UTF_8));
            fos.write(("Exit code: " + results.rv + "\n").getBytes(StandardCharsets.UTF_8));
            fos.write("\n--- stdout ---\n".getBytes(StandardCharsets.UTF_8));
            fos.write(StringUtils.defaultString(results.out).getBytes(StandardCharsets.UTF_8));
            fos.write("\n--- stderr ---\n".getBytes(StandardCharsets.UTF_8));
            fos.write(StringUtils.defaultString(results.err).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    void getDiagnosis(HttpServletResponse resp, String diagnosticName) throws Exception {
        File diagBaseDir = DKUApp.getFile("tmp", "api_deployer_diag", deployment.id);
        File runDir = new File(diagBaseDir, diagnosticName);
        if (isDirectChildOf(diagBaseDir, runDir) && runDir.exists()) {
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + diagnosticName + ".zip\"");
            resp.setStatus(200);
            try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
                ZipUnzipDir.zipDirectoryToStream(runDir, bos);
            }
        } else {
            resp.setStatus(404);
            resp.getWriter().write("Diagnostic dir not found");
        }
    }

    private static boolean isDirectChildOf(File baseDir, File candidate) throws IOException {
        // Compares canonical paths, so for example a diagnosticName of "../other" resolves to a
        // parent other than the base directory and is rejected, as is a nested name such as "a/b".
        File canonicalParent = candidate.getCanonicalFile().getParentFile();
        return canonicalParent != null && canonicalParent.equals(baseDir.getCanonicalFile());
    }

    /**
     * Static so that the static getCloudPrepushMode can log; getLogger returns this same instance
     * for the shared code.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.k8s.manager");
}
