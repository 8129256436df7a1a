/*
 * Builds, rolls out, inspects and diagnoses one API service deployment on a Kubernetes cluster by
 * running kubectl, docker and shell scripts as child processes. A sync assembles a Docker build
 * context from published packages and generated server configuration, builds a timestamped image
 * and pushes it when a registry is set, fills the Deployment and autoscaler YAML templates,
 * applies them, starts the service through an exposition handler and waits for rollout and a URL.
 * Status reads probe the cluster with kubectl and the same kind of exposition handler. Diagnosis
 * gathers kubectl descriptions and per-pod diagnostic archives into a timestamped folder, which a
 * later request streams back as a zip. Every kubectl command built here starts from a command and
 * environment that ensureK8SBases computes once per instance, and sync and diagnosis each run as a
 * background future that reports progress states and a log tail.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.K8SDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeployment;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.connections.ConnectionWithEncryptedFields;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfigOverride;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.ECRUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.exposition.AbstractExposedEndpointCollector;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.exposition.ExpositionHandler;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.futures.AutoSmartLogTailRedirect;
import com.daltetra.dip.futures.ExtraLogFileAppender;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.futures.StateLabelAggregator;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.ConfigFileSymetricKeyBasedPasswordEncryptionProvider;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance is tied to one deployment and infrastructure pair fixed at construction. It caches
 * the cluster settings, merged container config and kubectl base command it derives on first use,
 * and nothing here resets that cache, so changed infrastructure settings need a new instance.
 */
public class SingleK8SDeploymentManager extends AbstractAPIServiceDeploymentManager {

    /**
     * These services are injected by the autowire call in the constructor rather than by Spring
     * creating the object, so they are null until that call has run.
     */
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Holds the JSON.deepCopy result of the caller's deployment with its override settings applied
     * against infra; every method reads this adjusted object, never the argument passed in.
     */
    private final K8SDeployment deployment;
    private final K8SDeploymentInfra infra;

    /**
     * The four fields below stay null until ensureK8SBases fills them; k8sBaseCommand being null
     * is the only test for whether that setup has run.
     */
    private ClusterSettings clusterSettings;
    private ContainerExecRuntimeConfig k8sConfig;
    private List<String> k8sBaseCommand;
    private Map<String, String> k8sBaseEnv;

    private static DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.k8s.manager");

    /**
     * Package-private, so instances are made with new. The override settings are applied to the
     * copied deployment before anything reads it, and autowiring comes last because the injected
     * fields are only used once a method runs.
     */
    SingleK8SDeploymentManager(K8SDeployment deployment, K8SDeploymentInfra infra){
        this.deployment = JSON.deepCopy(deployment);
        this.deployment.overrideSettings.applyToDeployment(this.deployment, infra);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Describes this deployment to the exposition handlers used for status, removal and service
     * setup: a fixed container port of 12000, the dku-mad name prefix, the deployment's temp
     * folder, and the infra and deployment ids as sanitized label values.
     */
    private class SingleK8SDeploymentExposable implements Exposables.KubernetesExposable {

        private final File tmpDir;

        public SingleK8SDeploymentExposable(File tmpDir) {
            this.tmpDir = tmpDir;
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
            // Equals the sanitized deployment id, the same suffix k8sDeploymentId puts after
            // dku-mad-; for id My_Api both give my-api.
            return k8sExecutionId();
        }

        @Override
        public Map<String, String> getLabels() {
            // These two keys and values are also what diagnosisInternal joins into its label
            // filter for pods, services and ingresses, so the two places must stay in step.
            Map<String, String> l = new HashMap<>();
            l.put("daltetra.com/dku-apideployer-infra-id", KubernetesExecUtils.sanitizeLabelValue(infra.id,false));
            l.put("daltetra.com/dku-apideployer-deployment-id", KubernetesExecUtils.sanitizeLabelValue(deployment.id,false));
            return l;
        }

        @Override
        public Map<String, String> getAnnotations() {
            Map<String, String> l = new HashMap<>();
            if (StringUtils.isNotBlank(deployment.annotations)) {
                // One "key: value" annotation per line, split on the first colon and trimmed, so a
                // trailing "\r" is dropped. Lines without a colon are skipped. For example,
                // "a: 1\n b: 2 " gives {a=1, b=2}.
                for (String line : deployment.annotations.split("\\n")) {
                    if (line.contains(":")) {
                        String[] splitLine = line.split(":", 2);
                        l.put(splitLine[0].trim(), splitLine[1].trim());
                    }
                }
            }
            return l;
        }

        @Override
        public Map<String, String> getSelectors() {
            // Same two labels as getLabels plus the execution type, taken from the
            // API_DEPLOYER_DEPLOYMENT context type name and sanitized the same way.
            Map<String, String> l = new HashMap<>();
            l.put("daltetra.com/dku-apideployer-infra-id", KubernetesExecUtils.sanitizeLabelValue(infra.id,false));
            l.put("daltetra.com/dku-apideployer-deployment-id", KubernetesExecUtils.sanitizeLabelValue(deployment.id,false));
            l.put("daltetra.com/dku-execution-type", KubernetesExecUtils.sanitizeLabelValue(ComputeResourceUsageContext.ComputeResourceUsageContextType.API_DEPLOYER_DEPLOYMENT.toString(),false));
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

    }

    /**
     * Clears this deployment's id from neverEverDeployed, then starts a background future that
     * runs executeSync and then getStatus_NT with test queries, returning the response handle at
     * once. The SmartLogTailBuilder is created here and shared: executeSync appends command output
     * to it while getLog hands its content to whoever polls the future.
     */
    FutureResponse<K8SDeploymentHeavyStatus> startExecuteSync(AuthCtx authCtx) throws Exception{
        neverEverDeployed.remove(deployment.id);

        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

        return futureService.runFuture(new SimpleFutureThread<K8SDeploymentHeavyStatus>(authCtx) {

            @Override
            protected K8SDeploymentHeavyStatus compute() throws Exception {
                // Seven progress states are declared, one for each incrementState(1) in the
                // enabled path of executeSync; a disabled deployment returns from executeSync
                // before any of them.
                try (FutureProgress.AutocloseableFutureProgressState syncFps = FutureProgress.pushAutoCloseableState("Updating deployment on Kubernetes", 7, FutureProgressState.StateUnit.NONE)) {
                    SingleK8SDeploymentManager.this.executeSync(authCtx, logTailBuilder);

                    try (FutureProgress.AutocloseableFutureProgressState statusFps = FutureProgress.pushAutoCloseableState("Fetching status")) {
                        // Reached only if executeSync did not throw, so a failed sync ends the
                        // future with that exception and no status.
                        return SingleK8SDeploymentManager.this.getStatus_NT(authCtx, true);
                    }
                }
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("sync_k8s_api_deployment", "Sync Kubernetes deployment: " + deployment.id);
            }

            @Override
            public SmartLogTail getLog(){
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<K8SDeploymentHeavyStatus>>(){});
    }

    /**
     * Name used for the Kubernetes Deployment and its autoscaler in every kubectl command built
     * here, for example dku-mad-churn-model for id Churn_Model; getStatus_NT reports the service
     * name with dku-mad-service- in front instead.
     */
    private String k8sDeploymentId(){
        return "dku-mad-" + k8sExecutionId();
    }
    
    private String k8sExecutionId(){
        return sanitizeDeploymentId(deployment.id);
    }
    
    /**
     * Lowercases with the English locale, so the result does not depend on the server's default
     * locale, and turns underscores into hyphens; all other characters pass through, so
     * Fraud_Score_V2 becomes fraud-score-v2.
     */
    private String sanitizeDeploymentId(String deploymentId){
        return deploymentId
                .toLowerCase(Locale.ENGLISH)
                .replace('_','-');
    }

    /**
     * Returns a new list copied from the cached base each time, so callers can append subcommands
     * and flags without changing the command that later calls start from.
     */
    private List<String> getBaseK8SCommand(AuthCtx authCtx) throws IOException, DKUSecurityException, InterruptedException {
        ensureK8SBases(authCtx);

        return Lists.newArrayList(k8sBaseCommand);
    }

    /**
     * Unlike the command, the cached environment map itself is returned, so callers pass it on
     * without changing it.
     */
    private Map<String, String> getBaseK8SEnv(AuthCtx authCtx) throws IOException, DKUSecurityException, InterruptedException {
        ensureK8SBases(authCtx);

        return k8sBaseEnv;
    }

    /**
     * Does its work only on the first call: picks the cluster for this infra, builds a Kubernetes
     * runtime config from infra fields and the deployment's container limits, lays the cluster's
     * generic container overrides over it through ContainerOverrideMask, and derives the kubectl
     * base command and environment from the result. Later calls return at once and keep the cached
     * values.
     */
    private void ensureK8SBases(AuthCtx authCtx) throws IOException, DKUSecurityException, InterruptedException {
        if (k8sBaseCommand == null){
            clusterSettings = new ClusterSelector().selectForAPIDeployer(authCtx, infra.id);

            // The base image and the pre-push settings are used by the image push below, which
            // reads them from infra.
            ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig();
            inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
            inlineConfig.kubernetesRuntimeConfig.kubeCtlContext = infra.k8sContext;
            inlineConfig.kubernetesRuntimeConfig.kubernetesNamespace = infra.k8sNamespace;
            inlineConfig.kubernetesRuntimeConfig.pullRepositoryURL = infra.registryHost;
            inlineConfig.kubernetesRuntimeConfig.imagePullSecretName = infra.imagePullSecretName;
            // Serializing and reparsing copies the deployment's limits into the ContainerExecUtils
            // limits type by matching JSON field names.
            inlineConfig.kubernetesRuntimeConfig.kubernetesResources = JSON.parse(JSON.json(deployment.containerLimits), ContainerExecUtils.K8SContainerLimits.class);
            inlineConfig.properties = infra.k8sProperties;

            ContainerExecRuntimeConfigOverride configOverrides = clusterSettings.getContainerSettings().executionConfigsGenericOverrides;

            // k8sConfig, unlike inlineConfig, carries the cluster overrides; the exposition
            // handlers, the API version lookups and the YAML modifier all read it.
            k8sConfig = ContainerOverrideMask.getOverridden(inlineConfig, configOverrides);

            k8sBaseCommand = Lists.newArrayList(KubernetesExecUtils.getKubeCtlCommand(authCtx, null, k8sConfig, true));
            k8sBaseEnv = KubernetesExecUtils.getKubeCtlEnv(k8sConfig);
        }
    }

    @Override
    public K8SDeploymentHeavyStatus getStatus_NT(AuthCtx authCtx, boolean withTestQueries) throws IOException, InterruptedException, DKUSecurityException {
        K8SDeploymentHeavyStatus ret = new K8SDeploymentHeavyStatus();

        ret.packages = publishedAPIServicesService.listPublishedPackages_Check_NT(deployment.publishedServiceId, authCtx);
        summarizeEnpoints(deployment, ret, withTestQueries);
        ret.k8sDeploymentName = k8sDeploymentId();
        ret.k8sServiceName = "dku-mad-service-" + k8sExecutionId();

        // Disabled deployments get no health value here, so health stays whatever
        // K8SDeploymentHeavyStatus starts with.
        if (!deployment.enabled) return ret;


        List<String> versionArgs = this.getBaseK8SCommand(authCtx);
        versionArgs.add("version");

        DKUtils.ExecutionResults versionResult = DKUtils.execAndGetOutputAndErrors(versionArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx));
        // A failing version call is reported as a communication error with ERROR health, whereas
        // failures after it are reported as UNHEALTHY.
        if (versionResult.rv != 0){
            ret.health = AbstractDeploymentHeavyStatus.DeploymentHealth.ERROR;
            ret.healthMessages.withFatal(DeployerCodes.ERR_API_DEPLOYER_K8S_COMMUNICATION_ERROR, "kubectl version failed with " + versionResult.err);
            return ret;
        }

        List<String> getArgs = this.getBaseK8SCommand(authCtx);
        getArgs.add("get");
        getArgs.add("deployment");
        getArgs.add(k8sDeploymentId());
        getArgs.add("-o");
        getArgs.add("json");

        DKUtils.ExecutionResults getResult = DKUtils.execAndGetOutputAndErrors(getArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx));
        // A nonzero exit covers a Deployment that does not exist, since this get has no
        // --ignore-not-found, as well as any other kubectl error.
        if (getResult.rv != 0){
            ret.health = AbstractDeploymentHeavyStatus.DeploymentHealth.UNHEALTHY;
            ret.healthMessages.withFatal(DeployerCodes.ERR_API_DEPLOYER_K8S_INCOMPLETE,"'get deployment' failed with " + getResult.err);
            return ret;
        }

        JsonObject obj = (JsonObject) JSON.parse(getResult.out, JsonObject.class);

        // availableReplicas is read only when both status and that key are present; otherwise the
        // field keeps its default.
        if (obj.has("status") && obj.getAsJsonObject("status").has("availableReplicas")) {
            ret.availableReplicas = obj.get("status").getAsJsonObject().get("availableReplicas").getAsInt();
        }

        // The whole parsed Deployment JSON is kept for the caller to show.
        ret.rawDeploymentDescribe = obj;

        // A no-op here because getBaseK8SCommand above already ran the setup, but it makes sure
        // k8sConfig is set before buildHandler reads it.
        this.ensureK8SBases(authCtx);

        // buildHandler needs an endpoint consumer; this one ignores change notifications because
        // the endpoints are read from the getStatus result below.
        ExposedEndpointConsumer deployed = new AbstractExposedEndpointCollector() {
            @Override
            protected void endpointsChanged(List<ExposedEndpointConsumer.ExposedEndpoint> endpoints) throws Exception {}
        };

        DKUtils.LoggingLineSubscription mainLog = new DKUtils.LoggingLineSubscription(Level.INFO);

        ExpositionHandler expositionHandler = ExpositionRegistry
                .getMeta(deployment.serviceExposition)
                .buildHandler(authCtx, null, k8sConfig, deployment.serviceExposition, deployed);

        // Same per-deployment folder that executeSync uses and deletes; here it is only passed to
        // the exposable, neither created nor removed.
        File tmpDir = ApplicationConfigurator.getFile("tmp", "api_deployer", deployment.id);

        try {
            DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
            expositionHandler.init(new SingleK8SDeploymentExposable(tmpDir), new StateLabelAggregator());
            ExpositionHandler.ExpositionStatus status = expositionHandler.getStatus(mainLog, smartLogTailBuilder);

            ret.rawServiceDescribe = status.raw;

            // Only the first endpoint counts: its URL becomes publicURL, isHealthy picks HEALTHY
            // or UNHEALTHY, and any availability other than PUBLIC sets publicURLIsClusterOnly. No
            // endpoint at all is reported as UNHEALTHY with the missing-IP code.
            if (status.endpoints.size() > 0) {
                ExposedEndpointConsumer.ExposedEndpoint endpoint = status.endpoints.get(0);
                ret.publicURL = endpoint.getUrl();
                ret.health = status.isHealthy ? AbstractDeploymentHeavyStatus.DeploymentHealth.HEALTHY : AbstractDeploymentHeavyStatus.DeploymentHealth.UNHEALTHY;
                ret.publicURLIsClusterOnly = endpoint.availability != ExposedEndpointConsumer.ExposedEndpointAvailability.PUBLIC;
            } else {
                ret.health = AbstractDeploymentHeavyStatus.DeploymentHealth.UNHEALTHY;
                ret.healthMessages.withFatal(DeployerCodes.ERR_API_DEPLOYER_K8S_NOIP,"Public IP not found for deployment. It may still be initializing");
            }
        }catch(Exception e) {
            ret.health = AbstractDeploymentHeavyStatus.DeploymentHealth.UNHEALTHY;
            ret.healthMessages.withFatal(DeployerCodes.ERR_API_DEPLOYER_K8S_INCOMPLETE,"Service inspection failed : " + ExceptionUtils.getMessageWithCauses(e));
        }

        return ret;
    }

    /**
     * Runs the sync in order: prepares the build context under tmpDir, builds the image, tags and
     * pushes it when a registry host is set, applies the Deployment, replaces the autoscaler,
     * starts the service exposition, waits for rollout and then polls for a URL. Each stage is its
     * own progress state and a stage that throws stops the sync. A disabled deployment instead has
     * its service, autoscaler and Deployment removed.
     */
    private void executeSync(AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder) throws Exception{

        logger.info("Prepare sync of  " + JSON.json(deployment));

        // Worked through: prefix team and id Churn_Model give team/apimodel-churn-model, a blank
        // prefix gives apimodel-churn-model, and the tag is r- followed by the file-friendly local
        // time, so syncs at different times build under different tags. deploymentVersion reuses
        // the tag to name the expanded YAML files.
        String imageName = (StringUtils.isBlank(infra.imagesNamePrefix) ? "" : (infra.imagesNamePrefix + "/")) + "apimodel-" + sanitizeDeploymentId(deployment.id);
        String imageVersion = "r-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
        String deploymentVersion = imageVersion;

        String targetServiceId;
        // deployedServiceId, when set, replaces publishedServiceId as the id the service is laid
        // out under; the same targetServiceId names the prebuilt-services folder, the services
        // config folder and the isAlive probe path, so all three agree.
        if (StringUtils.isBlank(deployment.deployedServiceId)){
            targetServiceId = deployment.publishedServiceId;
        }else{
            targetServiceId = deployment.deployedServiceId;
        }

        // k8sConfig must be set before the exposition handlers below are built from it.
        this.ensureK8SBases(authCtx);

        DKUtils.LoggingLineSubscription mainLog = new DKUtils.LoggingLineSubscription(Level.INFO);
        File tmpDir = ApplicationConfigurator.getFile("tmp", "api_deployer", deployment.id);

        try {
            // Endpoint changes are not needed during sync, so this consumer ignores them; the URL
            // is checked later through getStatus_NT.
            ExposedEndpointConsumer deployed = new AbstractExposedEndpointCollector() {
                @Override
                protected void endpointsChanged(List<ExposedEndpointConsumer.ExposedEndpoint> endpoints) throws Exception {}
            };

            Exposables.Exposable exposable = new SingleK8SDeploymentExposable(tmpDir);

            // Service cleanup and autoscaler deletion only log their failures, so the Deployment
            // delete still runs after either fails, and its own failure does propagate.
            // --ignore-not-found lets a repeat of this path exit zero once the objects are gone.
            // The method returns here before any progress increment.
            if (!deployment.enabled) {
                logger.info("Deployment disabled, removing");
                try {
                    ExpositionHandler expositionHandler = ExpositionRegistry
                            .getMeta(deployment.serviceExposition)
                            .buildHandler(authCtx, null, k8sConfig, deployment.serviceExposition, deployed);

                    expositionHandler.init(exposable, new StateLabelAggregator());
                    expositionHandler.cleanup();
                }catch(Exception e) {
                    logger.error("Failed to remove service", e);
                }
                try {
                    logger.info("Attempt to delete HPA");
                    List<String> hpaArgs = this.getBaseK8SCommand(authCtx);
                    hpaArgs.addAll(Lists.newArrayList("delete", "hpa", k8sDeploymentId(), "--ignore-not-found=true"));
                    DKUtils.execAndLogThrows(hpaArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), logTailBuilder);
                }catch(Exception e) {
                    logger.error("Failed to remove HPA",  e);
                }
                List<String> deleteArgs = this.getBaseK8SCommand(authCtx);
                deleteArgs.add("delete");
                deleteArgs.add("deployment");
                deleteArgs.add(k8sDeploymentId());
                deleteArgs.add("--ignore-not-found=true");
                DKUtils.execAndLogThrows(deleteArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), logTailBuilder);
                return;
            }

            // Everything build.sh receives lives under this folder: prebuilt-services with the
            // state file and extracted generations, lib-jdbc, server-config,
            // server-resources/logging and install-details.
            File contextDir = new File(tmpDir, "dockerbuildcontext");
            DKUFileUtils.mkdirs(contextDir);

            try(FutureProgress.AutocloseableFutureProgressState packagesFps = FutureProgress.pushAutoCloseableState("Preparing packages")) {

                File prebuiltDir = new File(contextDir, "prebuilt-services");
                File serviceDir = new File(prebuiltDir, targetServiceId);
                DKUFileUtils.mkdirs(serviceDir);

                // state.json marks the service enabled and stores the mapping returned by
                // enrichedGenerationsMapping as its active mapping.
                JsonObject ss = new JsonObject();
                ss.addProperty("enabled", true);
                ss.add("activeMapping", JSON.toJsonElement(this.enrichedGenerationsMapping(deployment)));
                JSON.prettyToFile(ss, new File(serviceDir, "state.json"));

                File gensDir = new File(serviceDir, "gens");
                DKUFileUtils.mkdirs(gensDir);
                // Each mapping entry's generation is fetched and extracted into gens/<generation>;
                // two entries naming the same generation extract into the same folder twice.
                for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
                    this.syncGeneration(contextDir, gensDir, mappingEntry.generation);
                }

                File datadirlibjdbc = ApplicationConfigurator.getFile("lib", "jdbc");
                File target = new File(contextDir, "lib-jdbc");
                // lib-jdbc is created empty when the data folder has no lib/jdbc directory, so the
                // folder exists in the build context in both cases.
                if (datadirlibjdbc.isDirectory()) {
                    DKUFileUtils.copyDirectory(datadirlibjdbc, target);
                } else {
                    FileUtils.forceMkdir(target);
                }


                File serverConfig = new File(contextDir, "server-config");

                // Settings and connections go through JSON.deepCopy before being placed in lsc,
                // and the remapped connections are collected into a new HashMap under the same
                // keys.
                LambdaServerConfig lsc = new LambdaServerConfig();
                lsc.codeEnvsSettings = JSON.deepCopy(infra.codeEnvsSettings);
                lsc.remappedConnections = infra.remappedConnections
                        .entrySet()
                        .stream()
                        .collect(Collectors.toMap(
                                Map.Entry::getKey, //keyMapper
                                entry -> (DSSConnection) JSON.deepCopy(entry.getValue()), // valueMapper
                                (prev, next) -> next,
                                HashMap::new
                        ));
                lsc.bundledConnection = JSON.deepCopy(infra.bundledConnection);
                // Must run before server.json is written at the end of this block: it re-encrypts
                // the connection fields held in lsc under a newly generated key and places that
                // key as configkey.json in server-config, so the written file and its key go into
                // the image together.
                this.encryptConnectionsWithNewApiNodeKey(authCtx, serverConfig, lsc, deployment.id);

                lsc.auditLog = JSON.deepCopy(deployment.apiNodeLogging.auditLog);
                // Both automatic audit targets below need a nonblank audit routing key whatever
                // their own flags say; each filters to that routing key and the apinode-query
                // topic.
                boolean hasAuditRoutingKey = StringUtils.isNotBlank(deployment.generationsMapping.auditRoutingKey);

                if (deployment.apiNodeLogging.automaticallyConfigureEventServerReporting && hasAuditRoutingKey) {
                    logger.info("Setting up logging to DSS Event Server");
                    EventServerTargetSettings ests = new EventServerTargetSettings();
                    ests.routingKeysFiltering = RoutingKeyFiltering.SELECTED;
                    ests.routingKeys.add(deployment.generationsMapping.auditRoutingKey);
                    ests.topicsFiltering = TopicsFiltering.SELECTED;
                    ests.topics.add("apinode-query");

                    AbstractAPIDeploymentInfra.EventServerRef ref = deployment.apiNodeLogging.getEventServer();
                    ests.url              = ref.getEventServerURL();
                    // The auth key goes through decryptIfEncrypted with symetricCryptoService
                    // before being stored in the target that ends up in server.json.
                    ests.authKey          = symetricCryptoService.decryptIfEncrypted(ref.getEventServerAuthKey());
                    ests.trustAllSSLCertificates = deployment.apiNodeLogging.trustAllSSLCertificates;

                    lsc.auditLog.settings.targets.add(ests);
                }

                // Checked independently of the event server target, so both targets can be added
                // in one sync.
                if(deployment.apiNodeLogging.automaticallyConfigureKafkaReporting && hasAuditRoutingKey) {
                    logger.info("Setting up logging to Kafka");
                    KafkaTargetSettings kts = new KafkaTargetSettings();
                    kts.routingKeysFiltering = RoutingKeyFiltering.SELECTED;
                    kts.routingKeys.add(deployment.generationsMapping.auditRoutingKey);
                    kts.topicsFiltering = TopicsFiltering.SELECTED;
                    kts.topics.add("apinode-query");

                    kts.connection  = deployment.apiNodeLogging.kafkaConnectionName;
                    kts.topic       = deployment.apiNodeLogging.kafkaTopic;

                    lsc.auditLog.settings.targets.add(kts);
                }

                // Graphite reporting is set only with a config object and a nonblank server URL;
                // with common prefix dku and id churn the metric prefix is dku.deployments.churn.
                if (infra.graphiteConfig != null && StringUtils.isNotBlank(infra.graphiteConfig.graphiteCarbonServerURL)){
                    lsc.graphiteCarbonServerURL = infra.graphiteConfig.graphiteCarbonServerURL;
                    lsc.graphiteCarbonPrefix = infra.graphiteConfig.graphiteCarbonCommonPrefix + ".deployments." + deployment.id;
                    lsc.graphiteCarbonIntervalMinutes = infra.graphiteConfig.graphiteCarbonIntervalMinutes;
                }

                JSON.prettyToFile(lsc, new File(serverConfig, "server.json"));

                // One JSON file per endpoint override, named <endpointId>.json under
                // services/<targetServiceId>; a second override for the same endpoint id
                // overwrites the first.
                File servicesConfigDir = new File(serverConfig, "services/" + targetServiceId);
                DKUFileUtils.mkdirs(servicesConfigDir);
                for (AbstractAPIServiceDeployment.OverrideEndpointServerSideConfig oessc : deployment.endpointsServerSideConfigs) {
                    JSON.prettyToFile(oessc.config, new File(servicesConfigDir, oessc.endpointId + ".json"));
                }

                // The license file is copied next to server.json; copyFileToDirectory throws when
                // the source file does not exist, which stops the sync.
                FileUtils.copyFileToDirectory(ApplicationConfigurator.getFile("config/license.json"), serverConfig);

                File resourcesDir = new File(contextDir, "server-resources");
                File loggingFolder = new File(resourcesDir, "logging");
                DKUFileUtils.mkdirs(loggingFolder);
                // The custom log4j file is written only when the setting is nonblank; otherwise
                // the logging folder stays empty.
                if (StringUtils.isNotBlank(deployment.apiNodeLogging.log4jConfiguration)) {
                    DKUFileUtils.writeFileUTF8(new File(loggingFolder, "dku-log4j.properties"), deployment.apiNodeLogging.log4jConfiguration);
                }

                K8SDeploymentInfra.K8SAPINodeServerSizing apiNodeServerSizing = deployment.apiNodeServerSizing;


                File installFolder = new File(contextDir, "install-details");
                DKUFileUtils.mkdirs(installFolder);

                // install.ini.add always holds the javaopts and supervisord sections; with
                // apimainXmx 2g and apimainGC g1 it starts with [javaopts], apimain.xmx=2g and
                // apimain.gc=g1 on separate lines. The additional-opts line and the logs section
                // appear only when their settings are set.
                String installIni = String.format("[javaopts]\napimain.xmx=%s\napimain.gc=%s\n", apiNodeServerSizing.apimainXmx, apiNodeServerSizing.apimainGC);
                if (StringUtils.isNotBlank(apiNodeServerSizing.apimainAdditionalOpts)) {
                    installIni += "apimain.additional.opts=" + apiNodeServerSizing.apimainAdditionalOpts +"\n";
                }
                installIni += "\n\n";
                installIni += "[supervisord]\n";
                installIni += "kill_supervisord_if_child_dies_agressive = true\n";

                if (deployment.apiNodeLogging.redirectToPod) {
                    installIni += "\n\n";
                    installIni += "[logs]\n";
                    installIni += "redirect_to_supervisor_stdout = true\n";
                }

                DKUFileUtils.writeFileUTF8(new File(installFolder, "install.ini.add"), installIni);
            }

            FutureProgress.incrementState(1);

            // The default base tag comes from the product version, lowercased with slashes turned
            // into underscores because a Docker tag cannot contain a slash; a nonblank
            // infra.baseImageTag replaces it.
            String defaultBaseImageTag = "dku-apideployer-apinode-base:dss-" + ApplicationConfigurator.getDSSVersion().product_version.toLowerCase(Locale.ENGLISH).replace('/', '_');
            String baseImageTag = StringUtils.isBlank(infra.baseImageTag) ? defaultBaseImageTag : infra.baseImageTag;

            try(FutureProgress.AutocloseableFutureProgressState buildFps = FutureProgress.pushAutoCloseableState("Builder Docker image")) {
                // build.sh takes the context folder, image name, tag and base image tag as
                // positional arguments, in this order, and its output goes to the log tail.
                final ProcessBuilder pb = new ProcessBuilder(
                        ApplicationConfigurator.getResourceFile("api-deployer", "kubernetes", "image", "build.sh").getAbsolutePath(),
                        contextDir.getAbsolutePath(),
                        imageName,
                        imageVersion,
                        baseImageTag
                );
                DKUtils.execAndLogThrows(pb, logTailBuilder);
            }
            FutureProgress.incrementState(1);

            // Ends up as the registry-qualified name when pushed, or the local name:tag when no
            // registry host is set; __IMAGE_TAG__ in the Deployment template is replaced with it.
            String finalImageTag = null;

            try (FutureProgress.AutocloseableFutureProgressState pushFps = FutureProgress.pushAutoCloseableState("Pushing Docker image")) {
                String completeImageTag = String.format("%s:%s", imageName, imageVersion);
                // With registry host H, the local image team/apimodel-x:r-T is tagged
                // H/team/apimodel-x:r-T, an optional pre-push script runs, and that name is
                // pushed. All three commands run from the image resource folder.
                if (StringUtils.isNotBlank(infra.registryHost)) {
                    String hostPlusCompleteImageTag = String.format("%s/%s", infra.registryHost, completeImageTag);
                    File execDir = ApplicationConfigurator.getResourceFile("api-deployer", "kubernetes", "image");

                    ProcessBuilder pbTag = new ProcessBuilder("docker", "tag", completeImageTag, hostPlusCompleteImageTag);
                    pbTag.directory(execDir);
                    DKUtils.execAndLogThrows(pbTag, logTailBuilder);

                    // Pre-push by mode: ECR passes the region parsed from the registry host to its
                    // script, ACR and CUSTOM pass host, image name and tag only, CUSTOM runs only
                    // when a script is configured, and any other mode runs nothing. Each command
                    // line is echoed to the log tail with a $ prefix before it runs.
                    switch (infra.prePushMode) {
                        case ECR:
                            String region = ECRUtils.getRegionFromRepositoryURL(infra.registryHost);
                            logTailBuilder.appendLine("EKS Pre-push script. Detected region: " + region);
                            ProcessBuilder pbPPS = new ProcessBuilder(
                                    DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "aws-ecr-prepush.sh").getAbsolutePath(),
                                    infra.registryHost,
                                    region,
                                    imageName,
                                    imageVersion
                            );
                            pbPPS.directory(execDir);
                            logTailBuilder.appendLine("$ " + StringUtils.join(pbPPS.command(), ' '));
                            DKUtils.execAndLogThrows(pbPPS, logTailBuilder);
                            break;
                        case ACR:
                            logTailBuilder.appendLine("ACR Pre-push script");
                            ProcessBuilder pbPPSACR = new ProcessBuilder(
                                    DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "azure-acr-prepush.sh").getAbsolutePath(),
                                    infra.registryHost,
                                    imageName,
                                    imageVersion
                            );
                            pbPPSACR.directory(execDir);
                            logTailBuilder.appendLine("$ " + StringUtils.join(pbPPSACR.command(), ' '));
                            DKUtils.execAndLogThrows(pbPPSACR, logTailBuilder);
                            break;
                        case CUSTOM:
                            if (StringUtils.isNotBlank(infra.prePushScript)) {
                                logTailBuilder.appendLine("Pre-push script");
                                ProcessBuilder pbPPSCustom = new ProcessBuilder(
                                        infra.prePushScript,
                                        infra.registryHost,
                                        imageName,
                                        imageVersion
                                );
                                pbPPSCustom.directory(execDir);
                                logTailBuilder.appendLine("$ " + StringUtils.join(pbPPSCustom.command(), ' '));
                                DKUtils.execAndLogThrows(pbPPSCustom, logTailBuilder);
                            }
                            break;
                        default:
                            break;
                    }

                    ProcessBuilder pbPush = new ProcessBuilder("docker", "push", hostPlusCompleteImageTag);
                    pbPush.directory(execDir);
                    DKUtils.execAndLogThrows(pbPush, logTailBuilder);

                    finalImageTag = hostPlusCompleteImageTag;

                } else {
                    logTailBuilder.appendLine("No push to registry as 'Registry host' is not defined in the infrastructure settings.");
                    finalImageTag = completeImageTag;
                }
            }

            FutureProgress.incrementState(1);

            try (FutureProgress.AutocloseableFutureProgressState kubeDeployFps = FutureProgress.pushAutoCloseableState("Updating Kube deployment")) {
                File deploymentSpec = ApplicationConfigurator.getResourceFile("api-deployer", "kubernetes", "deployment.yaml.template");
                File expandedDeploymentSpec = new File(tmpDir, "deployment-" + deploymentVersion + ".yaml");

                // Tags the current thread with a compute usage context for this deployment,
                // reports a usage start under a fresh random execution id, and derives the labels
                // and annotations filled into the template from that context.
                ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forAPIDeployerDeployment(authCtx, infra.id, deployment.publishedServiceId, deployment.id);
                CurrentComputeResourceUsageContext.setInCurrentThread(ctx);

                String executionId = SecretKeyGenerator.generateSmall();
                ComputeResourceUsage.forSingleK8SJob(clusterSettings.overridenFromK8SClusterId, executionId).reportStartNoFail();
                KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId);

                // Builds the resources block of the container spec, left empty when no limit or
                // request is positive; zero or negative values count as unset. Indentation is
                // fixed at 8, 10 and 12 spaces, so the block only fits at a matching depth in the
                // template. For example, setting only memLimitMB to 1024 yields resources, limits
                // and one memory line whose quoted value is that number followed by Mi, with no
                // requests key.
                String resourceSection = "";
                K8SDeploymentInfra.K8SContainerLimits containerLimits = deployment.containerLimits;
                logger.info("Deploying with limits " + JSON.json(containerLimits));
                if (containerLimits.cpuLimit > 0 || containerLimits.cpuRequest > 0 || containerLimits.memLimitMB > 0 || containerLimits.memRequestMB > 0 || containerLimits.customLimits.size() > 0 || containerLimits.customRequests.size()>0) {
                    resourceSection = "        resources:\n";
                    if (containerLimits.cpuLimit > 0 || containerLimits.memLimitMB > 0  || containerLimits.customLimits.size() > 0) {
                        resourceSection += "          limits:\n";
                        if (containerLimits.cpuLimit > 0) {
                            resourceSection += "            cpu: \"" + containerLimits.cpuLimit + "\"\n";
                        }
                        if (containerLimits.memLimitMB > 0) {
                            resourceSection += "            memory: \"" + containerLimits.memLimitMB + "Mi\"\n";
                        }
                        // Custom entries are written as given, key unquoted and value quoted.
                        for (ClusterProperty skv : containerLimits.customLimits) {
                            resourceSection += "            " + skv.key + ": \"" + skv.value + "\"\n";
                        }
                    }
                    if (containerLimits.cpuRequest > 0 || containerLimits.memRequestMB > 0  || containerLimits.customRequests.size() > 0) {
                        resourceSection += "          requests:\n";
                        if (containerLimits.cpuRequest > 0) {
                            resourceSection += "            cpu: \"" + containerLimits.cpuRequest + "\"\n";
                        }
                        if (containerLimits.memRequestMB > 0) {
                            resourceSection += "            memory: \"" + containerLimits.memRequestMB + "Mi\"\n";
                        }
                        for (ClusterProperty skv : containerLimits.customRequests) {
                            resourceSection += "            " + skv.key + ": \"" + skv.value + "\"\n";
                        }
                    }
                }

                logger.info("deploymentVersion: " + KubernetesExecUtils.getDeploymentApiVersion(k8sConfig));
                // This version is reused for the autoscaler template's __DEPLOYMENT_API_VERSION__,
                // so both manifests refer to the Deployment through the same API version.
                String deploymentApiVersion = KubernetesExecUtils.getDeploymentApiVersion(k8sConfig);

                // String.replace substitutes every occurrence of each placeholder; for
                // targetServiceId svc the probe path becomes /monitoring/api/svc/isAliveSimple.
                String spec = DKUFileUtils.readFileToStringUTF8(deploymentSpec)
                        .replace("__API_VERSION__", deploymentApiVersion)
                        .replace("__INFRA_ID__", KubernetesExecUtils.sanitizeLabelValue(infra.id, false))
                        .replace("__DEPLOYMENT_ID__", KubernetesExecUtils.sanitizeLabelValue(deployment.id, false))
                        .replace("__K8S_DEPLOYMENT_ID__", KubernetesExecUtils.sanitizeName(k8sDeploymentId(), false))
                        .replace("__RESOURCE_SECTION__", resourceSection)
                        .replace("__NB_REPLICAS__", "" + deployment.deploymentScaling.initialReplicas)
                        .replace("__PROGRESS_DEADLINE_SECONDS__", "" + deployment.deploymentScaling.progressDeadlineSeconds)
                        .replace("__IMAGE_TAG__", finalImageTag)
                        .replace("__SERVICE_ISALIVE_PROBE_PATH__", "/monitoring/api/" + targetServiceId + "/isAliveSimple");

                // Placeholders that depend on cluster and scheduling settings are filled after the
                // plain ones, ending with the image pull secret section.
                spec = KubernetesExecUtils.fillLabelsAndAnnotations(laa, spec);
                spec = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", deployment.containerLimits.nodeSelector, spec);
                spec = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", deployment.containerLimits.affinity, spec);
                spec = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", deployment.containerLimits.tolerations, spec);
                spec = KubernetesExecUtils.setupImagePullSecretsManifestSection(infra.imagePullSecretName, spec);

                logger.info("final deployment:\n" + spec);

                // The modifier, when configured with a runnable type, rewrites the spec after it
                // was logged, so the log shows the unmodified version.
                if (deployment.deploymentModifier != null && StringUtils.isNotBlank(deployment.deploymentModifier.runnableType)) {
                    spec = applyModification(authCtx, k8sConfig, spec, deployment.deploymentModifier, tmpDir);
                }



                // The expanded spec is written to deployment-<version>.yaml in tmpDir and passed
                // to kubectl apply -f, which creates the Deployment or updates it in place.
                DKUFileUtils.writeFileUTF8(expandedDeploymentSpec, spec);

                List<String> applyArgs = this.getBaseK8SCommand(authCtx);
                applyArgs.add("apply");
                applyArgs.add("-f");
                applyArgs.add(expandedDeploymentSpec.getAbsolutePath());

                DKUtils.execAndLogThrows(applyArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), logTailBuilder);

                logger.info("Attempt to delete previous HPA");
                // The autoscaler is always deleted first, ignoring a missing one, and recreated
                // only when hpa is on; turning hpa off therefore removes an autoscaler left by an
                // earlier sync.
                List<String> deleteHpaArgs = this.getBaseK8SCommand(authCtx);

                deleteHpaArgs.addAll(Lists.newArrayList("delete", "hpa", k8sDeploymentId(), "--ignore-not-found=true"));

                DKUtils.execAndLogThrows(deleteHpaArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), logTailBuilder);

                if (deployment.deploymentScaling.hpa) {
                    logger.info("Deploying HPA");
                    File autoscalerSpec = ApplicationConfigurator.getResourceFile("api-deployer", "kubernetes", "autoscaler.yaml.template");
                    File expandedAutoscalerSpec = new File(tmpDir, "hpa-" + deploymentVersion + ".yaml");

                    String hpaApiVersion = KubernetesExecUtils.getAutoscalerApiVersion(k8sConfig);
                    // The scaling settings are reparsed into the K8SAPIDeploymentInfra scaling
                    // type by JSON field names before the condition is built for the chosen
                    // autoscaler API version.
                    String scalingCondition = KubernetesExecUtils.buildScalingCondition(JSON.parse(JSON.json(deployment.deploymentScaling), com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra.K8SDeploymentScaling.class), hpaApiVersion);
                    List<String> annotations = Lists.newArrayList();
                    // Each HPA annotation becomes one key: value line, which toYamlBlock gathers
                    // under an annotations key with a two-space indent.
                    for (SimpleKeyValue kv : deployment.deploymentScaling.hpaAnnotations){
                        annotations.add(String.format("%s: %s", kv.key, kv.value));
                    }
                    String annotationsBlock = KubernetesExecUtils.toYamlBlock("annotations", annotations, "  ");
                    String hpaSpec = DKUFileUtils.readFileToStringUTF8(autoscalerSpec)
                            .replace("__INFRA_ID__", KubernetesExecUtils.sanitizeLabelValue(infra.id, false))
                            .replace("__K8S_DEPLOYMENT_ID__", k8sDeploymentId())
                            .replace("__DEPLOYMENT_ID__", KubernetesExecUtils.sanitizeLabelValue(deployment.id, false))
                            .replace("__API_VERSION__", hpaApiVersion)
                            .replace("__DEPLOYMENT_API_VERSION__", deploymentApiVersion)
                            .replace("__ANNOTATIONS__", annotationsBlock)
                            .replace("__NB_REPLICAS__", Integer.toString(deployment.deploymentScaling.initialReplicas))
                            .replace("__MIN_PODS__", Integer.toString(deployment.deploymentScaling.hpaMinPods))
                            .replace("__MAX_PODS__", Integer.toString(deployment.deploymentScaling.hpaMaxPods))
                            .replace("__SCALING_CONDITION__", scalingCondition)
                            ;

                    logger.info("final hpa:\n" + hpaSpec);

                    DKUFileUtils.writeFileUTF8(expandedAutoscalerSpec, hpaSpec);

                    List<String> applyHpaArgs = this.getBaseK8SCommand(authCtx);
                    applyHpaArgs.add("apply");
                    applyHpaArgs.add("-f");
                    applyHpaArgs.add(expandedAutoscalerSpec.getAbsolutePath());

                    DKUtils.execAndLogThrows(applyHpaArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), logTailBuilder);
                }
            } catch (ProcessDiedException e){
                throw e.withCode(DeployerCodes.ERR_API_DEPLOYER_K8S_DEPLOYMENT_KUBECTL_FAILED);
            } catch (Exception e) {
                throw e;
            }

            FutureProgress.incrementState(1);

            // The service exposition starts only after the Deployment has been applied, using the
            // same exposable and therefore the same labels.
            try (FutureProgress.AutocloseableFutureProgressState kubeServiceFps = FutureProgress.pushAutoCloseableState("Updating Kube service")) {
                ExpositionHandler expositionHandler = ExpositionRegistry
                        .getMeta(deployment.serviceExposition)
                        .buildHandler(authCtx, null, k8sConfig, deployment.serviceExposition, deployed);
                expositionHandler.init(exposable, new StateLabelAggregator());
                expositionHandler.start(mainLog, logTailBuilder);
            }

            FutureProgress.incrementState(1);

            // kubectl rollout status blocks until the rollout finishes or fails; a failure gets
            // the same kubectl-failed code as the apply step.
            try (FutureProgress.AutocloseableFutureProgressState rolloutFps = FutureProgress.pushAutoCloseableState("Waiting for rollout to complete")) {
                List<String> rolloutArgs = this.getBaseK8SCommand(authCtx);
                rolloutArgs.addAll(Lists.newArrayList("rollout", "status", "deployment/" + (k8sDeploymentId())));
                DKUtils.execAndLogThrows(rolloutArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), logTailBuilder);
            } catch (ProcessDiedException e){
                throw e.withCode(DeployerCodes.ERR_API_DEPLOYER_K8S_DEPLOYMENT_KUBECTL_FAILED);
            } catch (Exception e) {
                throw e;
            }

            FutureProgress.incrementState(1);

            // Polls for a URL at most 10 times, sleeping 10000 ms after each miss, so up to 100
            // seconds of waiting plus the status calls; the loop ends early on the first non-null
            // publicURL. Running out of tries does not fail the sync, but an exception from
            // getStatus_NT does.
            try (FutureProgress.AutocloseableFutureProgressState publicIpFps = FutureProgress.pushAutoCloseableState("Waiting for public IP to be available")) {
                final int MAX_LOOPS = 10;
                final int LOOP_DELAY_MS = 10000;
                for (int i = 0; i < MAX_LOOPS; i++) {
                    K8SDeploymentHeavyStatus heavyStatus = getStatus_NT(authCtx, false);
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

    }

    /**
     * Re-encrypts every connection in lsc that has encrypted fields under a key made for this
     * deployment's API node. The key is generated at a per-deployment config path in a committed
     * write transaction, each connection is decrypted with symetricCryptoService and encrypted
     * again through a provider built on that key file, and the file then ends up in server-config
     * as configkey.json.
     */
    private void encryptConnectionsWithNewApiNodeKey(AuthCtx authCtx, File serverConfig, LambdaServerConfig lsc, String id) throws Exception{
        // Collected as a set, which is then extended with the bundled connection when it also has
        // encrypted fields.
        Collection<ConnectionWithEncryptedFields> connectionsWithEncryptedValues = lsc.remappedConnections.values().stream()
                .filter(c -> c instanceof ConnectionWithEncryptedFields)
                .map(c -> (ConnectionWithEncryptedFields) c)
                .collect(Collectors.toSet());

        if (lsc.bundledConnection instanceof ConnectionWithEncryptedFields) {
            connectionsWithEncryptedValues.add((ConnectionWithEncryptedFields) lsc.bundledConnection);
        }

        // Start by setting up the new encryption mechanism + key
        RelFile configKeyFromApiNode = new RelFile("api-deployer", "deployments", "configKeyFromApiNode-" + id + ".json");
        ConfigFileSymetricKeyBasedPasswordEncryptionProvider apiNodeProvider  = new ConfigFileSymetricKeyBasedPasswordEncryptionProvider(transactionService, configKeyFromApiNode);

        // Committed before any connection is re-encrypted, so the key file exists when
        // apiNodeProvider is used.
        try(RWTransaction t = transactionService.beginWriteAsDSS())  {
            ConfigFileSymetricKeyBasedPasswordEncryptionProvider.generateKey(configKeyFromApiNode);
            t.commit("Write new APINodeKey temporarily on disk.");
        }

        RegularPasswordEncryptionService cryptoServiceWithApiNodeKey = RegularPasswordEncryptionService.withExplicitProvider(apiNodeProvider);

        try {
            for (ConnectionWithEncryptedFields connection : connectionsWithEncryptedValues) {
                // Decrypt and re-encrypt connection with the newly generated api node key

                // Decrypt with DSS's key
                connection.decryptFields(authCtx, symetricCryptoService);

                // Encrypt with newApiNodeKey
                try(Transaction connectionTxn = transactionService.beginWriteAsDSS()) {
                    // Encryption also takes the current general security settings, read through
                    // getUnsafe, and runs inside a write transaction opened for it.
                    connection.encryptFields(authCtx, cryptoServiceWithApiNodeKey, generalSettingsDAO.getUnsafe().security);
                }
            }

            // Only persist the new key once the encryption was successful
            FileUtils.moveFile(transactionService.resolve(configKeyFromApiNode), new File(serverConfig.getAbsolutePath() + "/configkey.json"));
        } finally {
            // Never leave the API node key in the DSS config
            FileUtils.deleteQuietly(transactionService.resolve(configKeyFromApiNode));
        }
    }

    /**
     * Gives the YAML modifier a context object naming the api_deployer usage, the metrics JSON and
     * Prometheus paths and port 13000, with the fixed project key __DKU_ANY_PROJECT__; the
     * modifier is reparsed into the K8SAPIDeploymentInfra type by JSON field names and the
     * rewritten YAML is returned.
     */
    private String applyModification(AuthCtx authCtx, ContainerExecRuntimeConfig k8sConfig, String yaml,
            K8SDeploymentInfra.K8SYamlModifier modifier, File tmpDir) throws DKUSecurityException, Exception {
        JsonObject ctx = new JsonObject();
        ctx.addProperty("usage", "api_deployer");
        ctx.addProperty("metricsJsonPath", "/metrics-json");
        ctx.addProperty("metricsPrometheusPath", "/metrics-prometheus");
        ctx.addProperty("metricsPort", "13000");

        return KubernetesExecUtils.applyYamlModifier(authCtx, "__DKU_ANY_PROJECT__", k8sConfig,
                yaml, JSON.parse(JSON.json(modifier), com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra.K8SYamlModifier.class), tmpDir, ctx);
    }

    /**
     * Extracts one package generation into gens/<generation>. With INHERIT_DEV auth the published
     * package is used as is; otherwise an auth-ready package is obtained through
     * getOrMakeAuthReadyPackage under contextDir/tmp-authready, which puts that folder inside the
     * build context as well.
     */
    private void syncGeneration(File contextDir, File gensDir, String generation) throws IOException {
        logger.info("Prepare sync of package version " + generation);
        File sourcePackageFile = publishedAPIServicesService.getPublishedPackageFileMandatory(deployment.publishedServiceId, generation);
        File authReadyPackageFile = null;

        if (deployment.auth.authMode == AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.INHERIT_DEV){
            authReadyPackageFile = sourcePackageFile;
        }else{
            // Setup temp auth ready packages files
            authReadyPackageFile = APIServiceDeploymentHelper.getOrMakeAuthReadyPackage(sourcePackageFile, new File(contextDir, "tmp-authready"), deployment, generation);
        }
        logger.info("  Will sync package " + authReadyPackageFile);


        File genDir = new File(gensDir, generation);
        ZipUnzipDir.extractFolder(authReadyPackageFile, genDir);
    }

    /**
     * Starts the diagnosis as a background future with four progress states and returns its handle
     * at once; getLog returns a snapshot of the SmartLogTail that diagnosis redirects logging
     * into.
     */
    FutureResponse<String> startDiagnosis(AuthCtx authCtx) throws Exception{
        final SmartLogTail logTail = new SmartLogTail();
        SimpleFutureThread<String> ft =  new SimpleFutureThread<String>(authCtx) {

            @Override
            protected String compute() throws Exception {
                try (FutureProgress.AutocloseableFutureProgressState diagnosisFps = FutureProgress.pushAutoCloseableState("Diagnosing deployment on Kubernetes", 4, FutureProgressState.StateUnit.NONE)) {
                    return SingleK8SDeploymentManager.this.diagnosis(authCtx, logTail, this);
                }
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("diag_k8s_api_deployment", "Get diagnostic of Kubernetes deployment: " + deployment.id);
            }

            @Override
            public SmartLogTail getLog(){
                return logTail.snapshot();
            }
        };
        return futureService.runFuture(ft, 0, new TypeToken<FutureResponse<String>>(){});
    }
    
    /**
     * Creates the run folder tmp/api_deployer_diag/<id>/dss-api-diag-<time>, mirrors log output to
     * diag.log in it and into logTail while diagnosisInternal runs, and stops the extra file
     * logging in finally even when the diagnosis fails. The folder name returned is what
     * getDiagnosis later takes.
     */
    private String diagnosis(final AuthCtx authCtx, final SmartLogTail logTail, final FutureThreadBase<?> future) throws Exception {
        String fileFriendlyLocalNow = DKUDateUtils.isoFormatFileFriendlyLocalNow();
        final File tmpDir = ApplicationConfigurator.getFile("tmp", "api_deployer_diag", deployment.id, "dss-api-diag-" + fileFriendlyLocalNow);
        DKUFileUtils.mkdirs(tmpDir);

        ExtraLogFileAppender.setupIfNeeded();
        ExtraLogFileAppender.startLoggingToExtraFile(new File(tmpDir, "diag.log"));
        try {
            try (AutoSmartLogTailRedirect asltr = new AutoSmartLogTailRedirect(logTail)) {
                return diagnosisInternal(authCtx, tmpDir, fileFriendlyLocalNow, future);
            }
        } finally {
            ExtraLogFileAppender.stopLoggingToExtraFile();
        }
    }

    /**
     * Writes the deployment and infra JSON, confirms the Deployment exists, saves describe output
     * for the Deployment and for labelled pods, services and ingresses, then gathers a diagnostic
     * archive from each labelled pod. Abort is checked between steps, and a pod whose diagnostic
     * fails is logged and skipped rather than failing the run.
     */
    private String diagnosisInternal(final AuthCtx authCtx, final File tmpDir, String fileFriendlyLocalNow, final FutureThreadBase<?> future) throws Exception {

        logger.info("Generate diagnostic of  " + JSON.json(deployment));

        JSON.prettyToFile(deployment, new File(tmpDir, "deployment.json"));
        JSON.prettyToFile(infra, new File(tmpDir, "infra.json"));

        ensureK8SBases(authCtx);

        String k8sDeploymentId = k8sDeploymentId();
        String k8sFriendlyInfraId = KubernetesExecUtils.sanitizeLabelValue(infra.id, false);
        String k8sFriendlyDeploymentId = KubernetesExecUtils.sanitizeLabelValue(deployment.id, false);

        // Comma-joined selectors must all match, so with deployment id churn and infra id prod
        // only objects labelled with both values are described.
        String labelsFilter = "daltetra.com/dku-apideployer-deployment-id=" + k8sFriendlyDeploymentId + ",daltetra.com/dku-apideployer-infra-id=" + k8sFriendlyInfraId;

        logger.info("Collect descriptions of K8S objects");

        logger.info("Check K8S deployment presence");

        List<String> deploymentArgs = this.getBaseK8SCommand(authCtx);
        deploymentArgs.add("get");
        deploymentArgs.add("deployment");
        deploymentArgs.add(k8sDeploymentId);
        deploymentArgs.add("--ignore-not-found=true");
        deploymentArgs.add("-o");
        deploymentArgs.add("json");
        byte[] deploymentOutput = DKUtils.execAndGetOutput(deploymentArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx));
        // With --ignore-not-found a missing Deployment yields empty output and a zero exit, which
        // this check turns into an error; output without metadata is rejected the same way.
        if (deploymentOutput == null || deploymentOutput.length == 0) {
            throw new Exception("Deployment isn't active on K8S");
        }
        final JsonObject deploymentCmdOutput = JSON.parse(deploymentOutput, JsonObject.class);
        if (!deploymentCmdOutput.has("metadata")) {
            throw new Exception("Deployment isn't active on K8S");
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S deployment state");

        // Each describe writes its text to a file in the run folder, so it becomes part of the zip
        // download.
        try(FileOutputStream deploymentOut = new FileOutputStream(new File(tmpDir, "describe-deployment.txt"))) {
            final List<String> describeDeploymentArgs = this.getBaseK8SCommand(authCtx);
            describeDeploymentArgs.add("describe");
            describeDeploymentArgs.add("deployment");
            describeDeploymentArgs.add(k8sDeploymentId);
            DKUtils.execAndWriteOutput(describeDeploymentArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), tmpDir, deploymentOut);
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S pods state");

        try(FileOutputStream podsOut = new FileOutputStream(new File(tmpDir, "describe-pods.txt"))) {
            final List<String> describePodsArgs = this.getBaseK8SCommand(authCtx);
            describePodsArgs.add("describe");
            describePodsArgs.add("pod");
            describePodsArgs.add("-l");
            describePodsArgs.add(labelsFilter);
            DKUtils.execAndWriteOutput(describePodsArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), tmpDir, podsOut);
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S services state");

        try(FileOutputStream servicesOut = new FileOutputStream(new File(tmpDir, "describe-services.txt"))) {
            final List<String> describeServicesArgs = this.getBaseK8SCommand(authCtx);
            describeServicesArgs.add("describe");
            describeServicesArgs.add("service");
            describeServicesArgs.add("-l");
            describeServicesArgs.add(labelsFilter);
            DKUtils.execAndWriteOutput(describeServicesArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), tmpDir, servicesOut);
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        logger.info("Get K8S ingressses state");

        try(FileOutputStream ingressesOut = new FileOutputStream(new File(tmpDir, "describe-ingresses.txt"))) {
            final List<String> describeIngressesArgs = this.getBaseK8SCommand(authCtx);
            describeIngressesArgs.add("describe");
            describeIngressesArgs.add("ingress");
            describeIngressesArgs.add("-l");
            describeIngressesArgs.add(labelsFilter);
            DKUtils.execAndWriteOutput(describeIngressesArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx), tmpDir, ingressesOut);
        }
        if (future.isAborted()) {
            throw new InterruptedException("Diagnosis aborted");
        }

        FutureProgress.incrementState(1);

        logger.info("Get the pod names");

        List<String> podNames = Lists.newArrayList();
        List<String> podsArgs = this.getBaseK8SCommand(authCtx);
        podsArgs.add("get");
        podsArgs.add("pods");
        podsArgs.add("-l");
        podsArgs.add(labelsFilter);
        podsArgs.add("-o");
        podsArgs.add("json");
        byte[] podsOutput = DKUtils.execAndGetOutput(podsArgs.toArray(new String[0]), this.getBaseK8SEnv(authCtx));
        // Pod names come from metadata.name of each entry in items; no matching pods gives an
        // empty list and no per-pod work.
        JsonObject podsCmdOutput = (JsonObject) JSON.parse(podsOutput, JsonObject.class);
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

        // Two threads, so at most two pods are diagnosed at once; the concurrent map is needed
        // because the abort hook reads it from another thread while tasks may still be submitted.
        final ExecutorService executorService = Executors.newFixedThreadPool(2);
        final Map<String, Future<String>> diagnosticFutures = Maps.newConcurrentMap();
        // While this block runs, an abort of the future shuts the pool down and cancels every
        // submitted task.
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
                diagnosticFutures.put(podName, executorService.submit(new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        // The archive path inside the pod uses this run's timestamp, the same for
                        // every pod, while the local copy is named after the pod.
                        final String diagnosticPodPath = "/home/daltetra/data/tmp/diag-" + fileFriendlyLocalNow + ".zip";
                        final String diagnosticLocalName = "diag-" + podName + ".zip";
                        logger.info("Generate diag in pod " + podName);
                        try (FileOutputStream genDiagOut = new FileOutputStream(new File(tmpDir, "gen-diag-" + podName + ".log"))) {
                            final List<String> diagArgs = SingleK8SDeploymentManager.this.getBaseK8SCommand(authCtx);
                            // The run-diagnosis output goes to gen-diag-<pod>.log; the archive is
                            // then read back with cat through kubectl exec into diag-<pod>.zip in
                            // the run folder.
                            diagArgs.add("exec");
                            diagArgs.add(podName);
                            diagArgs.add("--");
                            diagArgs.add("/home/daltetra/data/bin/dssadmin");
                            diagArgs.add("run-diagnosis");
                            diagArgs.add("-c");
                            diagArgs.add("-i");
                            diagArgs.add("-v");
                            diagArgs.add("-s");
                            diagArgs.add("-f");
                            diagArgs.add("-l");
                            diagArgs.add(diagnosticPodPath);
                            DKUtils.execAndWriteOutput(diagArgs.toArray(new String[0]), SingleK8SDeploymentManager.this.getBaseK8SEnv(authCtx), tmpDir, genDiagOut);
                        }
                        if (future.isAborted()) {
                            throw new InterruptedException("Diagnosis aborted");
                        }
                        logger.info("Retrieve diag from pod " + podName);
                        try (FileOutputStream diagOut = new FileOutputStream(new File(tmpDir, diagnosticLocalName))) {
                            final List<String> catArgs = SingleK8SDeploymentManager.this.getBaseK8SCommand(authCtx);
                            catArgs.add("exec");
                            catArgs.add(podName);
                            catArgs.add("--");
                            catArgs.add("cat");
                            catArgs.add(diagnosticPodPath);
                            DKUtils.execAndWriteOutput(catArgs.toArray(new String[0]), SingleK8SDeploymentManager.this.getBaseK8SEnv(authCtx), tmpDir, diagOut);
                        }
                        logger.info("Got diag " + diagnosticLocalName);
                        logger.info("Checking GPU in " + podName + ", if any");
                        try (FileOutputStream gpuOut = new FileOutputStream(new File(tmpDir, "nvidia-smi-" + podName + ".txt"))) {
                            final List<String> nvidiaArgs = SingleK8SDeploymentManager.this.getBaseK8SCommand(authCtx);
                            nvidiaArgs.add("exec");
                            nvidiaArgs.add(podName);
                            nvidiaArgs.add("--");
                            nvidiaArgs.add("nvidia-smi");
                            DKUtils.execAndWriteOutput(nvidiaArgs.toArray(new String[0]), SingleK8SDeploymentManager.this.getBaseK8SEnv(authCtx), tmpDir, gpuOut);
                        } catch (Exception e) {
                            logger.info("Could not check GPU in the pod, there's probably none");
                            if (future.isAborted()) {
                                throw e;
                            }
                        }
                        return diagnosticLocalName;
                    }
                }));
            }
            // get waits for each pod in turn; a pod whose task threw or was cancelled is logged
            // and left out of the count, but files it already wrote stay in the run folder.
            Map<String, String> diagnostics = Maps.newHashMap();
            for (Map.Entry<String, Future<String>> diagnosticFuture : diagnosticFutures.entrySet()) {
                String podName = diagnosticFuture.getKey();
                try {
                    String diagnostic = diagnosticFuture.getValue().get();
                    diagnostics.put(podName, diagnostic);
                } catch (Exception diagnosticFailure) {
                    logger.warn("Unable to get diagnostic from " + podName, diagnosticFailure);
                }
            }
            logger.info("Generated " + diagnostics.size() + " diagnostics on pods");

            FutureProgress.incrementState(1);
        }
        // shutdown lets any submitted work finish and the pool threads exit once idle.
        executorService.shutdown();

        // Only the folder name is returned, for example dss-api-diag-<time>, and the caller passes
        // it back to getDiagnosis.
        return tmpDir.getName();
    }

    /**
     * Streams the diagnosis folder named by diagnosticName as a zip, or answers 404 with a short
     * message.
     */
    void getDiagnosis(AuthCtx authCtx, HttpServletResponse resp, String diagnosticName) throws Exception {
        File runDir = ApplicationConfigurator.getFile("tmp", "api_deployer_diag", deployment.id, diagnosticName);
        File diagsDir = ApplicationConfigurator.getFile("tmp", "api_deployer_diag", deployment.id);
        // Only serve direct subfolders of this deployment's diagnosis folder
        boolean insideDiagsDir = diagsDir.getCanonicalFile().equals(runDir.getCanonicalFile().getParentFile());
        // Canonical paths resolve .. and symbolic links first: a name such as
        // ../other-deployment/dss-api-diag-x has a different parent and is refused, as is a nested
        // name like a/b whose parent is a.
        if (insideDiagsDir && runDir.exists()) {
            // Headers and status are set before the body is written; the download is named
            // <diagnosticName>.zip.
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
}
