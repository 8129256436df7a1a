/*
 * Builds kubectl command lines and Kubernetes YAML manifests for containerized execution, and runs
 * the lifecycle of the resulting Kubernetes jobs: creation, start-up wait, log streaming, status
 * polling and deletion. Manifests come from resource templates. Their __NAME__ style placeholders
 * are swapped with String.replace, while indented "# __KEY__" comment lines are expanded into
 * multi-line blocks that take the marker's indentation. Command builders put kubectl first, add
 * --context and --namespace when set, and the kubectl calls made here pass getKubeCtlEnv for
 * KUBECONFIG. Creation and the polling loops take permits from one named rate limiter and sleep
 * for configurable periods, and KubernetesJob ties creation, start-up wait, log following and
 * deletion into one process object.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.runnables.DSSRunnablesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.ExecutionResults;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.api.client.repackaged.com.google.common.base.Joiner;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

public class KubernetesExecUtils {


    
    /**
     * Private, so the class is used only through its static members and nested types.
     */
    private KubernetesExecUtils() {
    }
    
    /**
     * Builds kubectl, then --context when kubeCtlContext is non-blank, then --namespace when the
     * namespace service returns a non-blank name, then the given command words. The array is sized
     * exactly from these two optional flags, so i ends at its length. When maybeCreateNamespace is
     * true the namespace comes from KubernetesNamespacesService.getOrCreateNamespace, otherwise
     * from getNamespace. Example: context prod, namespace ns1 and command get pods give kubectl
     * --context prod --namespace ns1 get pods, seven elements.
     */
    public static String[] getKubeCtlCommand(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, boolean maybeCreateNamespace, String... command) throws IOException, InterruptedException {
        boolean withContext = StringUtils.isNotBlank(containerConfig.kubeCtlContext);
        String managedNamespace = maybeCreateNamespace ? KubernetesNamespacesService.getOrCreateNamespace(authCtx, projectKey, containerConfig) : KubernetesNamespacesService.getNamespace(authCtx, projectKey, containerConfig);
        boolean withNamespace = StringUtils.isNotBlank(managedNamespace);
        String[] result = new String[1 + command.length + (withContext ? 2 : 0) + (withNamespace ? 2 : 0)];
        
        result[0] = "kubectl";
        int i = 1;
        if (withContext) {
            result[i++] = "--context";
            result[i++] = containerConfig.kubeCtlContext;
        }
        if (withNamespace) {
            result[i++] = "--namespace";
            result[i++] = managedNamespace;
        }
        for (String chunk: command) {
            result[i++] = chunk;
        }
        return result;
    }

    /**
     * Same layout without any namespace flag, so kubectl uses the namespace of its current
     * context.
     */
    public static String[] getKubeCtlCommandNoNamespace(AuthCtx authCtx, ContainerExecRuntimeConfig containerConfig, String... command) throws IOException, InterruptedException {
        boolean withContext = StringUtils.isNotBlank(containerConfig.kubeCtlContext);
        String[] result = new String[1 + command.length + (withContext ? 2 : 0)];
        
        result[0] = "kubectl";
        int i = 1;
        if (withContext) {
            result[i++] = "--context";
            result[i++] = containerConfig.kubeCtlContext;
        }
        for (String chunk: command) {
            result[i++] = chunk;
        }
        return result;
    }
    
    
    /**
     * Returns a map of environment variables to set when calling kubectl
     */
    public static Map<String, String> getKubeCtlEnv(ContainerExecRuntimeConfig containerConfig) {
        // Empty when kubeConfigPath is blank, so nothing is added to the kubectl environment in
        // that case.
        Map<String, String> env = Maps.newHashMap();
        if (StringUtils.isNotBlank(containerConfig.kubeConfigPath)) {
            env.put("KUBECONFIG", containerConfig.kubeConfigPath);
        }
        return env;
    }
    
    /**
     * Read on each create or apply; only the value false, in any case, adds --validate=false, and
     * any other value keeps kubectl's validation.
     */
    public static final String KUBERNETES_VALIDATE_PROPERTY = "containersExec.kubernetes.validateJobConf";
    public static final String KUBERNETES_VALIDATE_DEFAULT = "true";
    
    /**
     * Puts create before the caller's args and appends --validate=false at the very end when
     * validation is disabled, then delegates with namespace creation allowed. Example with
     * validation off and args -f job.yaml: the array is {create, -f, job.yaml, --validate=false},
     * and the arraycopy fills the slots between create and the flag. With validation on, the array
     * is exactly one element longer than args.
     */
    public static String[] getKubeCtlCreateCommand(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, String... args) throws IOException, InterruptedException {
        String[] command;
        if (ApplicationConfigurator.getProperty(KUBERNETES_VALIDATE_PROPERTY, KUBERNETES_VALIDATE_DEFAULT).equalsIgnoreCase("false")) {
            command = new String[args.length + 2];
            command[command.length - 1] = "--validate=false";
        } else {
            command = new String[args.length + 1];
        }
        command[0] = "create";
        System.arraycopy(args, 0, command, 1, args.length);
        return getKubeCtlCommand(authCtx, projectKey, containerConfig, true, command);
    }

    /**
     * Mirrors getKubeCtlCreateCommand with apply as the verb, including the trailing
     * --validate=false rule and namespace creation.
     */
    public static String[] getKubeCtlApplyCommand(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, String... args) throws IOException, InterruptedException {
        String[] command;
        if (ApplicationConfigurator.getProperty(KUBERNETES_VALIDATE_PROPERTY, KUBERNETES_VALIDATE_DEFAULT).equalsIgnoreCase("false")) {
            command = new String[args.length + 2];
            command[command.length - 1] = "--validate=false";
        } else {
            command = new String[args.length + 1];
        }
        command[0] = "apply";
        System.arraycopy(args, 0, command, 1, args.length);
        return getKubeCtlCommand(authCtx, projectKey, containerConfig, true, command);
    }
 
    /**
     * The execution id is appended to dkusecret- unchanged, with no sanitizing.
     */
    public static String getTicketSecretName(String executionId) throws IOException {
        return String.format("dkusecret-%s", executionId);
    }
    
    /**
     * Base64-encodes the UTF-8 bytes of the secret into an apiticket entry, indented two spaces
     * and followed by a YAML comment, and fills the secret template as an Opaque secret named by
     * getTicketSecretName.
     */
    public static String getTicketSecretConf(String executionId, String secret) throws IOException {
        String spec = String.format("  apiticket: %s # base64", Base64.encodeBase64String(secret.getBytes(StandardCharsets.UTF_8)));
        return getSecretConf(getTicketSecretName(executionId), "Opaque", spec);
    }
 
    /**
     * Reads the whole key and certificate files, closing each stream through try-with-resources,
     * and writes them base64-encoded as tls.key and tls.crt entries of a kubernetes.io/tls secret.
     * A missing or unreadable file throws before any template is loaded.
     */
    public static String getTlsSecretConf(String name, String keyPath, String crtPath) throws IOException {
        byte[] key, crt;
        try (InputStream is = new FileInputStream(keyPath)) {
            key = IOUtils.toByteArray(is);
        }
        try (InputStream is = new FileInputStream(crtPath)) {
            crt = IOUtils.toByteArray(is);
        }
        String spec = String.format("  tls.key: %s\n  tls.crt: %s\n",
                Base64.encodeBase64String(key),
                Base64.encodeBase64String(crt));
        return getSecretConf(name, "kubernetes.io/tls", spec);
    }

    /**
     * Loads secret.yaml from the container-exec/kubernetes resources and swaps in the name, type
     * and pre-indented data snippet with literal String.replace, so every occurrence of each
     * placeholder is replaced and no regex escaping applies.
     */
    private static String getSecretConf(String name, String secretType, String secretSnippet) throws IOException {
        return DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "secret.yaml"))
                .replace("__NAME__", name)
                .replace("__TYPE__", secretType)
                .replace("__SPEC__", secretSnippet)
                ;
    }

    /**
     * Fills scalar placeholders first, then the block markers. Project key and submitter are
     * sanitized keeping the left part when too long, while job and activity ids keep the right
     * part. The jobgroup label is written into the caller's LabelsAndAnnotations, so that object
     * is changed. Each fill step takes and returns the whole YAML text.
     */
    public static String getJobConf(AuthCtx submitter, String executionId, String contextProjectKey, String jobId, String activityId, LabelsAndAnnotations laa, Map<String, String> environment, String imageTag, ContainerExecRuntimeConfig containerConfig) throws IOException {
        String jobDesc = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "job.yaml"))
                .replace("__DKU_BACKEND_HOST__", RemoteRunNetworkingUtils.getBackendHost())
                .replace("__DKU_BACKEND_PORT__", RemoteRunNetworkingUtils.getBackendRPCPort())
                .replace("__DKU_BACKEND_PROTOCOL__", RemoteRunNetworkingUtils.getBackendRPCProtocol())
                .replace("__DKU_SERVER_HOST__", RemoteRunNetworkingUtils.getServerHost())
                .replace("__DKU_SERVER_PORT__", String.valueOf(RemoteRunNetworkingUtils.getServerPort()))
                .replace("__DKU_SERVER_KIND__", String.valueOf(RemoteRunNetworkingUtils.getServerKind()))
                .replace("__DKU_SERVER_PROTOCOL__", String.valueOf(RemoteRunNetworkingUtils.getServerProtocol()))
                .replace("__DKU_SERVER_CERT__", EncryptedRPC.enabled() ? EncryptedRPC.getPEMCertificateTextB64() : "NA")
                .replace("__DKU_IMAGE_ID__", imageTag)
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__DKU_INSTALL_ID__", ApplicationConfigurator.getInstallId())
                .replace("__DKU_PROJECT_KEY__", sanitizeValue(contextProjectKey, false))
                .replace("__DKU_JOB_ID__", sanitizeValue(jobId, true))
                .replace("__DKU_ACTIVITY_ID__", sanitizeValue(activityId, true))
                .replace("__DKU_SUBMITTER_ID__", sanitizeValue(submitter.getIdentifier(), false))
                ;
        
        laa.putLabel(DKU_JOBGROUP, "daltetra-exec");
        
        jobDesc = fillLabelsAndAnnotations(laa, jobDesc);
        jobDesc = fillEnv(environment, jobDesc, containerConfig);
        jobDesc = fillResources(containerConfig, jobDesc);
        jobDesc = fillVolumes(containerConfig, jobDesc);
        // Node selector, affinity and tolerations are raw YAML snippets; when one is blank its
        // marker comment stays in place, and YAML reads it as a comment.
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", containerConfig.nodeSelector, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", containerConfig.affinity, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", containerConfig.tolerations, jobDesc);
        jobDesc = setupImagePullSecretsManifestSection(containerConfig.imagePullSecretName, jobDesc);

        return jobDesc;
    }

    /**
     * Adds an imagePullSecrets list with a single entry only when a name is given; otherwise the
     * marker comment stays and the pod spec gets no pull secret. The block is indented to the
     * marker's own depth by fillPotentiallyMultipleReplacement.
     */
    public static String setupImagePullSecretsManifestSection(String imagePullSecretName, String jobDesc) {
        if (StringUtils.isNotEmpty(imagePullSecretName)) {
            String imagePullSecretsSection = "imagePullSecrets:\n" + "- name: " + imagePullSecretName + "\n";
            jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_IMAGE_PULL_SECRETS__", imagePullSecretsSection, jobDesc);
        }
        return jobDesc;
    }
    
    /**
     * Holds the metadata that fillLabelsAndAnnotations writes. Labels are private and always pass
     * through sanitizeLabelValue on insertion. Annotations are a public map stored as given, so
     * only labels get the 63-character and character-set treatment.
     */
    public static class LabelsAndAnnotations {
        private Map<String, String> labels = new HashMap<>();
        public Map<String, String> annotations = new HashMap<>();
        
        /**
         * Returns a copy; edits to the returned map do not reach the stored labels.
         */
        public Map<String,String> getLabels() {
            return Maps.newHashMap(labels);
        }
        
        public void putLabel(String name, String value) {
            putLabel(name, value, false);
        }

        /**
         * trimLeft true keeps the end of an over-long value, as is done for job and activity ids;
         * false keeps its start.
         */
        public void putLabel(String name, String value, boolean trimLeft) {
            labels.put(name, sanitizeLabelValue(value, trimLeft));
        }
        
        /**
         * Checks the raw name; the value is sanitized only when it is actually inserted, so an
         * existing label of that name is never replaced.
         */
        public void putLabelIfNotExists(String name, String value) {
            if (!labels.containsKey(name)) {
                putLabel(name, value);
            }
        }
        
        /**
         * Later entries overwrite earlier ones with the same name, which is how launch-spec extra
         * labels override launch-environment labels in getDeploymentConfForCodeStudio.
         */
        public void putAllLabels(Map<String,String> allLabels) {
            for (Entry<String, String> set : allLabels.entrySet()) {
                putLabel(set.getKey(), set.getValue());
            }
        }
        
        /**
         * Returns the sanitized stored value, or null when the label is absent.
         */
        public String getLabel(String name) {
            return labels.get(name);
        }
    }
    
    /**
     * Concrete list type handed to JSON.parse, so the parser sees SimpleKeyValue as the element
     * type of the configured extraLabels and extraAnnotations arrays.
     */
    public static class ExtraList extends ArrayList<SimpleKeyValue> {
        private static final long serialVersionUID = 1L;
        
    }
    
    /**
     * Derives the labels and annotations that identify a Kubernetes workload from the submitter,
     * the execution id, the install and node ids and the current compute-resource-usage context.
     * Without a context only those base labels are returned. Each context type adds its own ids
     * and picks a parameter prefix, dku.kubernetes.jobs or dku.kubernetes.apideployer. Extra
     * labels and annotations set by an admin are read under that prefix as JSON arrays of
     * key/value pairs. Types that get no prefix only log a warning and get no extras.
     */
    public static LabelsAndAnnotations getIdentifiersBasedOnCRUContext(AuthCtx submitter, String executionId) {
        LabelsAndAnnotations ret = new LabelsAndAnnotations();
        String addKey = null;
        ComputeResourceUsageContext ctx = CurrentComputeResourceUsageContext.get();
        ret.putLabel("daltetra.com/dku-exec-submitter", submitter.getIdentifier());
        ret.putLabel("daltetra.com/dku-execution-id", executionId);
        ret.putLabel("daltetra.com/dku-install-id", ApplicationConfigurator.getInstallId());
        String nodeId = ApplicationConfigurator.getNodeId();
        if(nodeId != null) {
            ret.putLabel("daltetra.com/dku-node-id", nodeId);
        }
        if(ctx == null) {
            return ret;
        }
        // The enum's string form is sanitized like every label, so upper-case type names end up
        // lower-cased.
        ret.putLabel("daltetra.com/dku-execution-type", ctx.type.toString());
        switch(ctx.type) {
        case ANALYSIS_ML_TRAIN:
            addKey = "dku.kubernetes.jobs";
            ret.putLabel("daltetra.com/dku-project-key", ctx.projectKey);
            ret.putLabel("daltetra.com/dku-analysis-id", ctx.analysisId);
            ret.putLabel("daltetra.com/dku-mltask-id", ctx.mlTaskId);
            ret.putLabel("daltetra.com/dku-mltask-session-id", ctx.sessionId);
            break;
        case WEBAPP_BACKEND:
            addKey = "dku.kubernetes.jobs";
            ret.putLabel("daltetra.com/dku-project-key", ctx.projectKey);
            ret.putLabel("daltetra.com/dku-webapp-id", ctx.webappId);
            break;
        case JUPYTER_NOTEBOOK_KERNEL:
            addKey = "dku.kubernetes.jobs";
            ret.putLabel("daltetra.com/dku-project-key", ctx.projectKey);
            break;
        case EDA:
            addKey = "dku.kubernetes.jobs";
            ret.putLabel("daltetra.com/dku-project-key", ctx.projectKey);
            break;
        case JOB_ACTIVITY:
            addKey = "dku.kubernetes.jobs";
            ret.putLabel("daltetra.com/dku-project-key", ctx.projectKey);
            // trimLeft keeps the tail of long job and activity ids when cutting them to 63
            // characters.
            ret.putLabel("daltetra.com/dku-job-id", ctx.jobId, true);
            ret.putLabel("daltetra.com/dku-activity-id", ctx.activityId, true);
            break;
        case CONTINUOUS_ACTIVITY:
            addKey = "dku.kubernetes.jobs";
            ret.putLabel("daltetra.com/dku-project-key", ctx.projectKey);
            ret.putLabel("daltetra.com/dku-activity-id", ctx.activityId, true);
            break;
        case API_DEPLOYER_DEPLOYMENT:
            addKey = "dku.kubernetes.apideployer";
            ret.putLabel("daltetra.com/dku-apideployer-infra-id", ctx.apiDeployerInfraId);
            ret.putLabel("daltetra.com/dku-apideployer-service-id", ctx.apiDeployerServiceId);
            ret.putLabel("daltetra.com/dku-apideployer-deployment-id", ctx.apiDeployerDeploymentId);
            break;
        case CODE_STUDIO:
            addKey = "dku.kubernetes.jobs";
            ret.putLabel("daltetra.com/dku-project-key", ctx.projectKey);
            ret.putLabel("daltetra.com/dku-codestudio-id", ctx.codeStudioId);
            break;
        case SAVED_MODEL_OPERATION:
        case MODEL_EVALUATION_OPERATION:
            logger.warn("Not yet implemented: compute identifiers for resource usage of type "+ctx.type);
            break;
        case JOB_MAIN_PROCESS:
        case JOB_DEPS_COMPUTATION:
        case SQL_NOTEBOOK:
            logger.warn("Should not be creating K8S identifiers for a compute resource usage of type "+ctx.type);
            break;
        }
        
        if(addKey != null) {

            // Defaults to an empty JSON array, so an unset parameter adds nothing; extra labels
            // are applied after the built-in ones and overwrite any with the same key.
            String additionalLabels = ApplicationConfigurator.getParams().getParam(addKey + ".extraLabels", "[]");
            ExtraList elabels = JSON.parse(additionalLabels, ExtraList.class);
            
            for(SimpleKeyValue skv : elabels) {
                // A null element is skipped with a warning rather than dereferenced.
                if(skv == null) {
                    logger.warn("Null key in annotation '" + addKey + ".extraLabels', you may have an empty entry in your JSON string.");
                } else {
                    ret.putLabel(skv.key, skv.value);
                }
            }
            
            String additionalAnnotations = ApplicationConfigurator.getParams().getParam(addKey + ".extraAnnotations", "[]");
            ExtraList eannotations = JSON.parse(additionalAnnotations, ExtraList.class);
            
            for(SimpleKeyValue skv : eannotations) {
                if(skv == null) {
                    logger.warn("Null key in annotation '" + addKey + ".extraAnnotations', you may have an empty entry in your JSON string.");
                } else {
                    // Annotations go straight into the map without sanitizing, unlike labels.
                    ret.annotations.put(skv.key, skv.value);
                }
            }
            
        }
        return ret;
    }
    
    
    /**
     * Encodes a version string as major + minor/1000 so versions compare as numbers: 1.10 gives
     * 1.01, 1.12 gives 1.012 and 1.19 gives 1.019, while 1.9 gives 1.009 and sorts below 1.10. Any
     * part after the minor, such as a patch number, is ignored. A single number is parsed as a
     * float, and anything unparsable logs a warning and falls back to 1.01. The kubernetes.version
     * property wins; kubernetes.initial.version only supplies its default.
     */
    public static float getKubernetesVersion(ContainerExecRuntimeConfig containerConfig) {
        String initialK8sVersion = containerConfig.getProperty("kubernetes.initial.version", "1.10"); // allows to customize default version
        String v = containerConfig.getProperty("kubernetes.version", initialK8sVersion);
        try {
            String[] chunks = v.trim().split("\\.");
            if (chunks.length == 0) {
                return 1.01f;
            } else if (chunks.length == 1) {
                return Float.parseFloat(chunks[0]);
            } else {
                int major = Integer.parseInt(chunks[0]);
                int minor = Integer.parseInt(chunks[1]);
                return (float) (major + 0.001 * minor);
            }
        } catch (Exception e) {
            logger.warn("Unable to parse kubernetes version in properties : " + v);
            return 1.01f;
        }
    }
    
    // Resolves the default API group/version to use for Deployment and ReplicaSet objects based on the Kubernetes target API server version
    public static String getDeploymentApiVersion(ContainerExecRuntimeConfig containerConfig) {
        float k8Sversion = KubernetesExecUtils.getKubernetesVersion(containerConfig);
        logger.info("Working on K8S version " + k8Sversion);
        // Only versions below 1.10 (encoded value under 1.01) get apps/v1beta2; 1.10 and later,
        // and the 1.01 parse fallback, get apps/v1.
        return k8Sversion < 1.01f ? "apps/v1beta2" : "apps/v1";
    }
    
    // Resolves the default API group/version to use for HorizontalPodAutoscaler objects based on the Kubernetes target API server version
    public static String getAutoscalerApiVersion(ContainerExecRuntimeConfig containerConfig) {
        float v = KubernetesExecUtils.getKubernetesVersion(containerConfig);
        // In the encoded form: below 1.10 gives autoscaling/v1, 1.10 and 1.11 give
        // autoscaling/v2beta1, and 1.12 and later give autoscaling/v2beta2. The chosen value also
        // selects the metrics layout in buildScalingCondition.
        if (v < 1.01f) {
            return "autoscaling/v1";
        } else if (v < 1.012f) {
            return "autoscaling/v2beta1";
        } else {
            return "autoscaling/v2beta2";
        }
    }
    
    // Pad each line of a block with 6 spaces
    public static String padBlock(String block, String padding) {
        // Splits on newlines and joins with a newline plus six spaces, indents the first line too
        // and ends with a newline. Example: a and b on two lines become six spaces and a, newline,
        // six spaces and b, newline. A blank block is treated as the empty string before
        // splitting.
        List<String> lines = Lists.newArrayList(StringUtils.defaultIfBlank(block, "").split("\n"));
        return lines.isEmpty() ? "" : "      " + Joiner.on("\n      ").join(lines) + "\n";
    }

    /**
     * Same placeholder and block filling as getJobConf, but from deployment.yaml, with the apps
     * API version chosen from the cluster version, the replica count and the readiness path.
     * Unlike getJobConf it adds no jobgroup label and no job or activity ids, and it leaves the
     * caller's LabelsAndAnnotations unchanged.
     */
    public static String getDeploymentConfForWebapp(AuthCtx submitter, String executionId, String contextProjectKey, LabelsAndAnnotations laa, Map<String, String> environment, String imageTag, ContainerExecRuntimeConfig containerConfig, int nbReplicas, String readinessProbe) throws IOException {
        
        String apiVersion = getDeploymentApiVersion(containerConfig);
        
        String jobDesc = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "deployment.yaml"))
                .replace("__API_VERSION__", apiVersion)
                .replace("__DKU_BACKEND_HOST__", RemoteRunNetworkingUtils.getBackendHost())
                .replace("__DKU_BACKEND_PORT__", RemoteRunNetworkingUtils.getBackendRPCPort())
                .replace("__DKU_BACKEND_PROTOCOL__", RemoteRunNetworkingUtils.getBackendRPCProtocol())
                .replace("__DKU_SERVER_HOST__", RemoteRunNetworkingUtils.getServerHost())
                .replace("__DKU_SERVER_PORT__", String.valueOf(RemoteRunNetworkingUtils.getServerPort()))
                .replace("__DKU_SERVER_KIND__", String.valueOf(RemoteRunNetworkingUtils.getServerKind()))
                .replace("__DKU_SERVER_PROTOCOL__", String.valueOf(RemoteRunNetworkingUtils.getServerProtocol()))
                .replace("__DKU_SERVER_CERT__", EncryptedRPC.enabled() ? EncryptedRPC.getPEMCertificateTextB64() : "NA")
                .replace("__DKU_IMAGE_ID__", imageTag)
                .replace("__NB_REPLICAS__", Integer.toString(nbReplicas))
                .replace("__DKU_READINESS_PATH__", readinessProbe)
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__DKU_PROJECT_KEY__", sanitizeValue(contextProjectKey, false))
                .replace("__DKU_INSTALL_ID__", ApplicationConfigurator.getInstallId())
                .replace("__DKU_SUBMITTER_ID__", sanitizeValue(submitter.getIdentifier(), false))
                ;
        

        jobDesc = fillEnv(environment, jobDesc, containerConfig);
        jobDesc = fillLabelsAndAnnotations(laa, jobDesc);
        jobDesc = fillResources(containerConfig, jobDesc);
        jobDesc = fillVolumes(containerConfig, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", containerConfig.nodeSelector, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", containerConfig.affinity, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", containerConfig.tolerations, jobDesc);
        jobDesc = setupImagePullSecretsManifestSection(containerConfig.imagePullSecretName, jobDesc);
        return jobDesc;
    }
    
    /**
     * Builds the code-studio deployment from code-studio.yaml in stages: a variables context used
     * to expand URLs, then labels and annotations, container environment and an optional readiness
     * probe, then template substitutions and block fills. The image is the repository URL, given a
     * trailing slash if it lacks one, followed by the template image name; an empty repository
     * leaves the bare image name. The selector reuses the execution-id label, whichever source set
     * it.
     */
    public static String getDeploymentConfForCodeStudio(AuthCtx submitter, CodeStudioMeta.CodeStudioLaunchSpec launchSpec, CodeStudioMeta.CodeStudioLaunchEnv launchEnv) throws IOException {
        
        String apiVersion = getDeploymentApiVersion(launchEnv.containerConfig);
        String repository = StringUtils.defaultIfBlank((launchEnv.containerConfig != null) ? launchEnv.containerConfig.repositoryURL : "", "");
        if(StringUtils.isNotBlank(repository) && !repository.endsWith("/")) {
            repository = repository + "/";
        }
        String imageTag = repository + launchEnv.templateImage;
        
        // 1. build variables context and add local sync zones refs to it
        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getContext(launchEnv.projectKey);
        // Execution id, image and base URL become variables, so the per-port base URL and
        // readiness probe URL templates can refer to them when expanded below.
        vc.add("executionId", launchEnv.executionId);
        vc.add("imageTag", imageTag);
        vc.add("baseUrl", launchEnv.baseUrlLNT);
        // Each synced zone adds its own variables through the zone handler looked up by its zone
        // id.
        for(CodeStudioMeta.SyncZoneInstance synced : launchSpec.syncedZones) {
            CodeStudioSyncZones.lookup(synced.zone).addAsVariable(vc, synced);
        }

        // 2. compute labels and annotations
        KubernetesExecUtils.LabelsAndAnnotations laa = new KubernetesExecUtils.LabelsAndAnnotations();
        laa.putAllLabels(launchEnv.labels);
        laa.putAllLabels(launchSpec.extraLabels);
        // The execution id label is added only when neither label map already sets it.
        laa.putLabelIfNotExists("daltetra.com/dku-execution-id", launchEnv.executionId);
        // Read back after sanitizing, so the selector string matches the stored label value
        // exactly.
        String selector = laa.getLabel("daltetra.com/dku-execution-id");
        laa.annotations.putAll(launchEnv.annotations);
        laa.annotations.putAll(launchSpec.extraAnnotations);
        
        // 3. fill in env
        Map<String, String> env = Maps.newHashMap();
        for(CodeStudioMeta.SyncZoneInstance synced : launchSpec.syncedZones) {
            CodeStudioSyncZones.lookup(synced.zone).addInMap(env, synced);
        }
        // For each exposed port, exposedPort is set to that port before baseUrlLNTPerPort is
        // expanded, so the same template yields one URL per port. The result is exported both as
        // DKU_CODE_STUDIO_BROWSER_PATH_<port> and as the baseUrlPort<port> variable. Example:
        // ports 8080 and 8888 give two env entries and two variables, and exposedPort ends as
        // 8888.
        for(CodeStudioMeta.ExposedCodeStudioPort exposedPort : launchSpec.exposedPorts) {
            vc.add("exposedPort", Integer.toString(exposedPort.port));
            String baseUrlForPort = vc.expandAllowUnresolved(launchEnv.baseUrlLNTPerPort);
            env.put("DKU_CODE_STUDIO_BROWSER_PATH_" + exposedPort.port, baseUrlForPort);
            vc.add("baseUrlPort" + exposedPort.port, baseUrlForPort);
            // a port is public unless it is mapped to a different container port
            env.put("DKU_CODE_STUDIO_IS_PUBLIC_PORT_" + exposedPort.port, (exposedPort.containerPort == null || exposedPort.containerPort == exposedPort.port) ? "1" : "0");
        }
        // The PEM text is passed raw here, whereas the manifest templates elsewhere receive its
        // base64 form.
        if(EncryptedRPC.enabled()) {
            env.put("DKU_SERVER_CERT", EncryptedRPC.getPEMCertificateText());
        }
        
        // 4. set readiness probe
        String rdyProbe = "";
        // TCP readiness takes precedence over a probe URL; with no exposed port the probe stays
        // empty and its marker is left untouched.
        if(launchSpec.useTcpReadiness) {
            if(launchSpec.exposedPorts.isEmpty()) {
                logger.warn("No exposed service to use a port from, not adding a readiness prone");
            } else {
                CodeStudioMeta.ExposedCodeStudioPort exposedPort = launchSpec.exposedPorts.get(0);
                // target the container port when the exposed port is mapped to one
                int outsidePort = (exposedPort.containerPort == null) ? exposedPort.port : exposedPort.containerPort;
                // Built unindented; fillPotentiallyMultipleReplacement later indents every line to
                // the marker's depth.
                rdyProbe = "readinessProbe:\n" + 
                        "  tcpSocket:\n" + 
                        "    port: " + outsidePort + "\n" +
                        "  initialDelaySeconds: 2\n" + 
                        "  periodSeconds: 20\n" + 
                        "  timeoutSeconds: 2\n";
            }
        } else if(StringUtils.isNotBlank(launchSpec.readinessProbeUrl)) {
            // Unresolved variables are left in the text instead of failing, so the URL may still
            // hold placeholders when it is parsed.
            String readinessProbeUrl = vc.expandAllowUnresolved(launchSpec.readinessProbeUrl);
            try {
                // Parsing failures, such as a port number too large for an int, are caught below
                // and leave the probe empty.
                HttpGetActionParts probeParts = KubernetesExecUtils.getProbeParts(readinessProbeUrl);
                rdyProbe = "readinessProbe:\n" + 
                        "  httpGet:\n";
                // Kubernetes expects HTTP or HTTPS in upper case; any other scheme is omitted, so
                // the Kubernetes default applies.
                if(StringUtils.isNotBlank(probeParts.scheme)) {
                    if("http".equalsIgnoreCase(probeParts.scheme) || "https".equalsIgnoreCase(probeParts.scheme)) {
                        rdyProbe += "    scheme: " + probeParts.scheme.toUpperCase() + "\n";
                    } else {
                        logger.warn("Invalid scheme for probe, ignoring (defaulting to http): " + probeParts.scheme);
                    }
                }
                // Written only for non-local hosts, since getProbeParts clears localhost and
                // 127.0.0.1.
                if(StringUtils.isNotBlank(probeParts.host)) {
                    rdyProbe += "    host: \"" + probeParts.host + "\"\n";
                }
                // Port 0 means the URL had no explicit port, and no port line is written. Example:
                // URL port 8080, exposed with containerPort 9000, writes port 9000; a port not in
                // the exposed list is written as is.
                if(probeParts.port > 0) {
                    int port = probeParts.port;
                    // Translate an exposed port to its container port
                    for(CodeStudioMeta.ExposedCodeStudioPort exposedPort : launchSpec.exposedPorts) {
                        if(exposedPort.port == port) {
                            port = (exposedPort.containerPort == null) ? port : exposedPort.containerPort;
                            break;
                        }
                    }
                    rdyProbe += "    port: " + port + "\n";
                }
                // A root path is the httpGet default, so only other paths are written, quoted.
                if(StringUtils.isNotBlank(probeParts.path) && !"/".equals(probeParts.path)) {
                    rdyProbe += "    path: \"" + probeParts.path + "\"\n";
                }
                // Each header becomes a quoted name/value item under httpHeaders.
                if(!launchSpec.readinessProbeHeaders.isEmpty()) {
                    rdyProbe += "    httpHeaders:\n";
                    for(SimpleKeyValue header : launchSpec.readinessProbeHeaders) {
                        rdyProbe += "    - name: \"" + header.key + "\"\n" + 
                                "      value: \"" + header.value + "\"\n";
                    }
                }
                rdyProbe += "  initialDelaySeconds: 2\n" + 
                        "  periodSeconds: 20\n" + 
                        "  timeoutSeconds: 2\n";
            } catch (Exception e) {
                logger.warn("Readiness probe url is invalid, skipping probe", e);
            }
        }
        
        // The template is read after the probe is built; scalar placeholders are replaced before
        // the block markers are expanded.
        String template = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "code-studio.yaml"));
        
        // Start replacing
        String yaml = template
                .replace("__API_VERSION__", apiVersion)
                .replace("__DKU_EXECUTION_ID__", launchEnv.executionId)
                .replace("__DKU_SELECTOR__", selector)
                .replace("__DKU_IMAGE_ID__", imageTag)
                .replace("__DKU_BACKEND_HOST__", RemoteRunNetworkingUtils.getBackendHost())
                .replace("__DKU_BACKEND_PORT__", RemoteRunNetworkingUtils.getBackendRPCPort())
                .replace("__DKU_BACKEND_PROTOCOL__", RemoteRunNetworkingUtils.getBackendRPCProtocol())
                .replace("__DKU_CODE_STUDIO_BROWSER_PATH__", launchEnv.baseUrlLNT)
                .replace("__DKU_DEFAULT_PROJECT_KEY__", launchEnv.projectKey)
                .replace("__DKU_CURRENT_PROJECT_KEY__", launchEnv.projectKey)
                .replace("__DKU_API_TICKET__", (launchEnv.apiTicket != null) ? Base64.encodeBase64String(launchEnv.apiTicket.getBytes(StandardCharsets.UTF_8)) : "")
                ;

        // Unlike the other builders, this one also fills container ports and the readiness probe,
        // and it dereferences launchEnv.containerConfig directly, so that config must be non-null
        // here.
        yaml = setupImagePullSecretsManifestSection(launchEnv.containerConfig.imagePullSecretName, yaml);
        yaml = fillContainerPorts(launchSpec.exposedPorts, yaml);
        yaml = KubernetesExecUtils.fillEnv(env, yaml, launchEnv.containerConfig);
        yaml = KubernetesExecUtils.fillLabelsAndAnnotations(laa, yaml);
        yaml = KubernetesExecUtils.fillResources(launchEnv.containerConfig, yaml);
        yaml = KubernetesExecUtils.fillVolumes(launchEnv.containerConfig, yaml);
        yaml = fillPotentiallyMultipleReplacement("__DKU_CONTAINER_READINESS_PROBE__", rdyProbe, yaml);
        yaml = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", launchEnv.containerConfig.nodeSelector, yaml);
        yaml = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", launchEnv.containerConfig.affinity, yaml);
        yaml = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", launchEnv.containerConfig.tolerations, yaml);

        return yaml;
    }
    
    /**
     * Builds the replica set from replicaset.yaml with the same steps as
     * getDeploymentConfForWebapp, except that there is no readiness path placeholder.
     */
    public static String getReplicaSetConfForContinuous(AuthCtx submitter, String executionId, String contextProjectKey, LabelsAndAnnotations laa, Map<String, String> environment, String imageTag, ContainerExecRuntimeConfig containerConfig, int nbReplicas) throws IOException {
        
        String apiVersion = getDeploymentApiVersion(containerConfig);
        
        String jobDesc = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "replicaset.yaml"))
                .replace("__API_VERSION__", apiVersion)
                .replace("__DKU_BACKEND_HOST__", RemoteRunNetworkingUtils.getBackendHost())
                .replace("__DKU_BACKEND_PORT__", RemoteRunNetworkingUtils.getBackendRPCPort())
                .replace("__DKU_BACKEND_PROTOCOL__", RemoteRunNetworkingUtils.getBackendRPCProtocol())
                .replace("__DKU_SERVER_HOST__", RemoteRunNetworkingUtils.getServerHost())
                .replace("__DKU_SERVER_PORT__", String.valueOf(RemoteRunNetworkingUtils.getServerPort()))
                .replace("__DKU_SERVER_KIND__", String.valueOf(RemoteRunNetworkingUtils.getServerKind()))
                .replace("__DKU_SERVER_PROTOCOL__", String.valueOf(RemoteRunNetworkingUtils.getServerProtocol()))
                .replace("__DKU_SERVER_CERT__", EncryptedRPC.enabled() ? EncryptedRPC.getPEMCertificateTextB64() : "NA")
                .replace("__DKU_IMAGE_ID__", imageTag)
                .replace("__NB_REPLICAS__", Integer.toString(nbReplicas))
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__DKU_PROJECT_KEY__", sanitizeValue(contextProjectKey, false))
                .replace("__DKU_INSTALL_ID__", ApplicationConfigurator.getInstallId())
                .replace("__DKU_SUBMITTER_ID__", sanitizeValue(submitter.getIdentifier(), false))
                ;
        

        jobDesc = fillEnv(environment, jobDesc, containerConfig);
        jobDesc = fillLabelsAndAnnotations(laa, jobDesc);
        jobDesc = fillResources(containerConfig, jobDesc);
        jobDesc = fillVolumes(containerConfig, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", containerConfig.nodeSelector, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", containerConfig.affinity, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", containerConfig.tolerations, jobDesc);
        jobDesc = setupImagePullSecretsManifestSection(containerConfig.imagePullSecretName, jobDesc);
        return jobDesc;
    }
    
    /**
     * Both the autoscaling API version and the apps API version of the scaled object come from the
     * cluster version. Annotations become an annotations block indented two spaces, which is empty
     * when there are none. The scaling condition comes from buildScalingCondition, which throws
     * IOException when the chosen API version cannot express the requested metrics.
     */
    public static String getAutoscalerConf(String executionId, ContainerExecRuntimeConfig containerConfig, K8SDeploymentInfra.K8SDeploymentScaling scaling) throws IOException {
        
        String apiVersion = getAutoscalerApiVersion(containerConfig);
        String deploymentApiVersion = getDeploymentApiVersion(containerConfig);
        
        String scalingCondition = buildScalingCondition(scaling, apiVersion);
        
        List<String> annotations = Lists.newArrayList();
        for(SimpleKeyValue kv : scaling.hpaAnnotations) {
            // Values are always double-quoted and keys are written as given; example: key a.b/c
            // with value 1 gives a.b/c: "1".
            annotations.add(String.format("%s: \"%s\"", kv.key, kv.value));
        }
        String annotationsBlock = KubernetesExecUtils.toYamlBlock("annotations", annotations, "  ");
        
        String jobDesc = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "autoscaler.yaml"))
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__API_VERSION__", apiVersion)
                .replace("__DEPLOYMENT_API_VERSION__", deploymentApiVersion)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__NB_REPLICAS__", Integer.toString(scaling.initialReplicas))
                .replace("__MIN_PODS__", Integer.toString(scaling.hpaMinPods))
                .replace("__MAX_PODS__", Integer.toString(scaling.hpaMaxPods))
                .replace("__SCALING_CONDITION__", scalingCondition)
                ;

        return jobDesc;
    }
    
    /**
     * Renders the HPA target for the given autoscaling API version. autoscaling/v1 only knows a
     * CPU percentage and rejects any configured metric. For v2beta1 and v2beta2, a CPU resource
     * metric is added when the target percent is positive, then each configured metric, then raw
     * extra lines. Example for v2beta2 at 80 percent: - type: Resource, resource:, name: cpu,
     * target:, type: Utilization, averageUtilization: 80, at increasing indents under metrics.
     */
    public static String buildScalingCondition(K8SDeploymentInfra.K8SDeploymentScaling scaling, String apiVersion) throws IOException {
        String scalingCondition;
        if(apiVersion.equals("autoscaling/v1")) {
            scalingCondition = String.format("  targetCPUUtilizationPercentage: %s\n", Integer.toString(scaling.hpaTargetCPUPercent));
            if(! scaling.hpaMetrics.isEmpty()) {
                // Thrown after the v1 condition is built, so nothing is returned whenever metrics
                // are configured on a cluster encoded below 1.10.
                throw new IOException("Can use HPA on cpu utilization, cluster is not flagged as version >= 1.10");
            }
        } else {
            List<String> metricsLines = Lists.newArrayList();
            
            if(scaling.hpaTargetCPUPercent > 0) {
                metricsLines.add("- type: Resource");
                metricsLines.add("  resource:");
                metricsLines.add("    name: cpu");
                if(apiVersion.equals("autoscaling/v2beta1")) {
                    metricsLines.add("    targetAverageUtilization: " + Integer.toString(scaling.hpaTargetCPUPercent));
                } else {
                    metricsLines.add("    target:");
                    metricsLines.add("      type: Utilization");
                    metricsLines.add("      averageUtilization: " + Integer.toString(scaling.hpaTargetCPUPercent));
                }
            }
            // build from metrics config
            for(K8SDeploymentInfra.K8SAutoscalerMetric metric : scaling.hpaMetrics) {
                metricsLines.add("- type: " + metric.type);
                // The member key is the lower-cased metric type, so type Pods gives pods:, which
                // holds the name and the target.
                metricsLines.add("  " + metric.type.toLowerCase() + ":");
                if(apiVersion.equals("autoscaling/v2beta1")) {
                    metricsLines.add("    name: " + metric.name);
                    if(metric.utilization) {
                        metricsLines.add("    targetAverageUtilization: " + metric.value);
                    } else {
                        // We assume the underlying metrics provider is able to give us value in the proper unit
                        metricsLines.add("    targetAverageValue: " + metric.value);
                    }
                } else {
                    // Building for *beta2 API
                    // - Resource types are under 'name:'
                    // - other types are under 'metric:' with name:
                    if("Resource".equals(metric.type)) {
                        metricsLines.add("    name: " + metric.name);
                    } else {
                        metricsLines.add("    metric:");
                        metricsLines.add("      name: " + metric.name);
                    }
                    metricsLines.add("    target:");
                    if(metric.utilization) {
                        metricsLines.add("      type: Utilization");
                        metricsLines.add("      averageUtilization: " + metric.value);
                    } else {
                        metricsLines.add("      type: AverageValue");
                        // We assume the underlying metrics provider is able to give us value in the proper unit
                        metricsLines.add("      averageValue: " + metric.value);
                    }
                }
            }
            // custom lines appended at the end of metrics
            if(StringUtils.isNotBlank(scaling.hpaExtraMetrics)) {
                // Extra metrics are added line by line, unchanged apart from the two-space prefix
                // added when joining, so they must be written at the list's own indentation.
                for(String line : scaling.hpaExtraMetrics.split("\n")) {
                    metricsLines.add(line);
                }
            }
            // Joining with a newline plus two spaces indents every line, including the first after
            // the metrics key. Example: - type: Resource and   resource: come out starting with
            // two and four spaces.
            scalingCondition = "  metrics:\n  " + Joiner.on("\n  ").join(metricsLines) + "\n";
        }
        
        return scalingCondition;
    }
    
    public static String toYamlBlock(String name, List<String> lines, String indent) {
        return toYamlBlock(name, lines, indent, true);
    }
    
    /**
     * Returns an empty string for an empty list, so the placeholder vanishes. Otherwise writes
     * indent, name and colon, then each line at indent plus two spaces. Example: name labels, line
     * a: b and an indent of two spaces give two spaces and labels:, then four spaces and a: b,
     * each ending in a newline. With addLineIfNotEmpty false the name line is left out, but the
     * lines keep the extra two spaces.
     */
    public static String toYamlBlock(String name, List<String> lines, String indent, boolean addLineIfNotEmpty) {
        if(lines.isEmpty()) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        if(addLineIfNotEmpty) {
            sb.append(indent);
            sb.append(name);
            sb.append(":");
            sb.append("\n");
        }
        for(String line : lines) {
            sb.append(indent);
            sb.append("  "); // level1 indent, on top of indent if name is not inserted
            sb.append(line);
            sb.append("\n");
        }
        
        return sb.toString();
    }
    
    /**
     * Fills service.yaml with a name prefix, execution id, spec snippet and the labels,
     * annotations and selector blocks, each built at two spaces of indentation and empty when its
     * list is empty.
     */
    public static String getServiceConf(String namePrefix, String executionId, String specSnippet, List<String> labels, List<String> annotations, List<String> selectors) throws IOException {
        
        String annotationsBlock = KubernetesExecUtils.toYamlBlock("annotations", annotations, "  ");
        String labelsBlock = KubernetesExecUtils.toYamlBlock("labels", labels, "  ");
        String selectorsBlock = KubernetesExecUtils.toYamlBlock("selector", selectors, "  ");
        
        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "service.yaml"))
                .replace("__NAME_PREFIX__", namePrefix)
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replaceAll("__SPEC_SNIPPET__", specSnippet)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                .replace("__SELECTORS__", selectorsBlock)
                ;

        return spec;
    }
    
    /**
     * Same scheme as getServiceConf for backend.yaml, with no selector block.
     */
    public static String getBackendConfigConf(String namePrefix, String executionId, String backendSnippet, List<String> labels, List<String> annotations) throws IOException {
        
        String annotationsBlock = KubernetesExecUtils.toYamlBlock("annotations", annotations, "  ");
        String labelsBlock = KubernetesExecUtils.toYamlBlock("labels", labels, "  ");
        
        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "backend.yaml"))
                .replace("__NAME_PREFIX__", namePrefix)
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replaceAll("__SPEC_SNIPPET__", backendSnippet)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                ;

        return spec;
    }
    
    /**
     * One TLS entry of an ingress; a null host list becomes an empty list, and then toYaml writes
     * only the secret name.
     */
    public static class IngressTLS {
        public String secretName;
        public List<String> hosts = Lists.newArrayList();
        
        public IngressTLS(String secretName, List<String> hosts) {
            this.secretName = secretName;
            this.hosts = (hosts == null) ? new ArrayList<>() : hosts;
        }
        
        /**
         * Example: secret s with hosts a and b gives - secretName: s at two spaces, then hosts:
         * and the items - a and - b at four spaces. There is no trailing newline; getIngressConf
         * joins entries with newlines.
         */
        public String toYaml() {
            if(! hosts.isEmpty()) {
                return String.format("  - secretName: %s\n    hosts:\n    - %s", secretName, Joiner.on("\n    - ").join(hosts));
            }
            return String.format("  - secretName: %s", secretName);
        }
    }
    
    /**
     * Builds the annotation and label blocks with toYamlBlock. The TLS block is left out for a
     * null or empty list; otherwise it is a tls key followed by each entry's YAML. A non-blank
     * service path becomes a path line ending in a newline and eight spaces, so whatever follows
     * the placeholder in the template starts on a new, indented line. A blank path removes the
     * placeholder. The template switch sits at the encoded value 1.019.
     */
    public static String getIngressConf(String namePrefix, String executionId, int servicePort, String servicePath, List<String> labels, List<String> annotations, List<IngressTLS> tls, ContainerExecRuntimeConfig containerConfig) throws IOException {
        
        String annotationsBlock = KubernetesExecUtils.toYamlBlock("annotations", annotations, "  ");
        String labelsBlock = KubernetesExecUtils.toYamlBlock("labels", labels, "  ");
        String tlsBlock = (tls == null || tls.isEmpty()) ? "" : String.format("  tls:\n%s\n", Joiner.on("\n").join(Iterables.transform(tls, new Function<KubernetesExecUtils.IngressTLS, String>(){
            @Override
            public String apply(IngressTLS x) {
                return x.toYaml();
            }
        })));
        String servicePathLine = StringUtils.isNotBlank(servicePath) ? String.format("path: %s\n        ", servicePath) : "";
        
        float k8Sversion = KubernetesExecUtils.getKubernetesVersion(containerConfig);
        logger.info("Working on K8S version " + k8Sversion);
        // K8S versions >= 1.19 use the ingress_1_19.yaml template, older versions use ingress_pre1_19.yaml
        String ressourceFile = k8Sversion < 1.019f ? "ingress_pre1_19.yaml" : "ingress_1_19.yaml";
        
        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", ressourceFile))
                .replace("__NAME_PREFIX__", namePrefix)
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__OPTIONAL_SERVICE_PATH__", servicePathLine)
                .replaceAll("__SERVICE_PORT__", Integer.toString(servicePort))
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                .replace("__TLS__", tlsBlock)
                ;

        return spec;
    }
    
    /**
     * Returns no lines when neither requests nor limits are set. Otherwise emits resources with
     * requests and limits sub-maps. CPU and memory entries appear only when positive, memory as
     * whole MiB, and custom entries are copied with quoted values. Example: cpuRequest 0.5 and
     * memRequestMB 512 give resources:, requests:, cpu: "0.5", memory: "512Mi". The lines are
     * unindented; fillResources applies the marker's indentation.
     */
    public static List<String> getResourcesLines(ContainerExecRuntimeConfig containerConfig) {
        
        List<String> ret = Lists.newArrayList();
        
        if(containerConfig.kubernetesResources.hasLimits() || containerConfig.kubernetesResources.hasRequests()) {
            ret.add("resources:");
            if(containerConfig.kubernetesResources.hasRequests()) {
                ret.add("  requests:");
                if(containerConfig.kubernetesResources.cpuRequest>0.0){
                    ret.add("    cpu: \""+ containerConfig.kubernetesResources.cpuRequest + "\"");
                }
                if(containerConfig.kubernetesResources.memRequestMB>0){
                    ret.add("    memory: \""+containerConfig.kubernetesResources.memRequestMB+"Mi\"");
                }
                for(ClusterProperty skv : containerConfig.kubernetesResources.customRequests) {
                    ret.add("    " + skv.key + ": \"" + skv.value + "\"");
                }
                
            }
            if(containerConfig.kubernetesResources.hasLimits()){
                ret.add("  limits:");
                if(containerConfig.kubernetesResources.cpuLimit>0.0){
                    ret.add("    cpu: \""+ containerConfig.kubernetesResources.cpuLimit + "\"");
                }
                if(containerConfig.kubernetesResources.memLimitMB>0){
                    ret.add("    memory: \""+ containerConfig.kubernetesResources.memLimitMB +"Mi\"");
                }
                for(ClusterProperty skv : containerConfig.kubernetesResources.customLimits) {
                    ret.add("    " + skv.key + ": \"" + skv.value + "\"");
                }

            }
        }
        
        return ret;
    }
    
    /**
     * Replaces the indented # __DKU_KUBERNETES_RESOURCES__ comment line with the resource lines,
     * each prefixed by the marker's captured indentation. It works in two steps: the regex
     * replaceFirst shrinks the marker line to the bare key, then literal String.replace swaps the
     * key for the block, so characters in the block are never read as regex replacement syntax.
     * With no lines the comment is left in place.
     */
    private static String fillResources(ContainerExecRuntimeConfig containerConfig, String jobDesc) {
        // Resource limits
        Matcher kubResourcesMatcher = Pattern.compile("^(\\s+)#\\s*" + "__DKU_KUBERNETES_RESOURCES__"+"\n", Pattern.MULTILINE).matcher(jobDesc);
        assert kubResourcesMatcher.find();
        
        List<String> lines = getResourcesLines(containerConfig);
        
        if(! lines.isEmpty()) {
            StringBuilder kubResourcesSb = new StringBuilder();
            String kubResourcesIndent = kubResourcesMatcher.group(1);
            for(String line : lines) {
                kubResourcesSb.append(kubResourcesIndent).append(line).append("\n");
            }
            jobDesc = kubResourcesMatcher
                    .replaceFirst("__DKU_KUBERNETES_RESOURCES__")
                    .replace("__DKU_KUBERNETES_RESOURCES__", kubResourcesSb.toString());
        }
        return jobDesc;
    }
    
    /**
     * Renders a map as name: followed by key: value lines indented two spaces, with values passed
     * through quoteIfNeeded; an empty map gives an empty list rather than a bare header.
     */
    public static List<String> makeLabelsOrAnnotationsMap(Map<String,String> map, String name) {
        List<String> ret = Lists.newArrayList();
        
        if(map.isEmpty()) {
            return ret;
        }
        
        ret.add(name + ":");
        for(Entry<String,String> e : map.entrySet()) {
            String k = e.getKey();
            String v = quoteIfNeeded(e.getValue());
            ret.add("  " + k + ": " + v);
        }
        
        return ret;
    }
    
    /**
     * Quotes values YAML would otherwise read as integers or booleans, so labels and annotations
     * stay strings: 123 becomes "123", and TRUE becomes "true" in lower case. Any other value is
     * returned unchanged.
     */
    private static String quoteIfNeeded(String val) {
        if(StringUtils.isNumeric(val)){
            return '"' + val + '"';
        }
        
        if("true".equalsIgnoreCase(val)) {
            return "\"true\"";
        }
        
        if("false".equalsIgnoreCase(val)){
            return "\"false\"";
        }

        return val;
    }
    
    
    /**
     * Expands every # __DKU_LABELS_AND_ANNOTATIONS__ marker, one per pass, recompiling the matcher
     * on the updated text until none is left. Each marker becomes a labels key at the marker's
     * indentation, with entries four spaces deeper, then an annotations key only when annotations
     * exist. The labels key is written even when there are no labels. The marker line is first
     * reduced to the bare key and then swapped for the block.
     */
    public static String fillLabelsAndAnnotations(LabelsAndAnnotations laa, String jobDesc) {
        
        while (true) {
            final Matcher kubLabels = Pattern.compile("^(\\s+)#\\s*" + "__DKU_LABELS_AND_ANNOTATIONS__"+"\n", Pattern.MULTILINE).matcher(jobDesc);
            if (!kubLabels.find()) break;
            String out = "";
            String indent = kubLabels.group(1);
            out += indent + "labels:" + "\n";
            for (Entry<String, String> label : laa.getLabels().entrySet()) {
                out += indent + "    " + label.getKey() + ": ";
                out += quoteIfNeeded(label.getValue()) + "\n";
            }
            if(laa.annotations.size() > 0) {
                out += indent + "annotations:" + "\n";
                for (Entry<String, String> annotation: laa.annotations.entrySet()) {
                    out += indent + "    " + annotation.getKey() + ": ";
                    out += quoteIfNeeded(annotation.getValue()) + "\n";
                }
            }
            jobDesc = kubLabels.replaceFirst("__DKU_LABELS_AND_ANNOTATIONS__").replaceFirst("__DKU_LABELS_AND_ANNOTATIONS__", out);
        }
        return jobDesc;
    }
    
    /**
     * Lists each exposed port as a containerPort entry, using the mapped container port when there
     * is one. Example: 8080 mapped to 9000 plus an unmapped 8888 give containerPort 9000 and 8888.
     * The ports header is written even for an empty list, so the marker is always replaced.
     */
    public static String fillContainerPorts(List<CodeStudioMeta.ExposedCodeStudioPort> exposedPorts, String jobDesc) {
        
        String out = "ports:\n";
        for(CodeStudioMeta.ExposedCodeStudioPort exposedPort : exposedPorts) {
            int port = (exposedPort.containerPort == null) ? exposedPort.port : exposedPort.containerPort;
            out += "- containerPort: " + port + "\n";
        }

        jobDesc = fillPotentiallyMultipleReplacement("__DKU_CONTAINER_PORTS__", out, jobDesc);
        
        return jobDesc;
    }
    
    /**
     * Replaces every comment line made of indentation, # and lookupKey with the value, each value
     * line prefixed by that marker's indentation. Example: a marker indented four spaces and the
     * value a: 1 and b: 2 on two lines give both lines indented four spaces. A blank value leaves
     * all markers untouched, as YAML comments. Empty lines inside the value are dropped by
     * StringUtils.split. lookupKey goes into the pattern unescaped, so it must hold no regex
     * metacharacters.
     */
    public static String fillPotentiallyMultipleReplacement(String lookupKey, String value, String jobDesc) {
        if(StringUtils.isNotBlank(value)) {
            while (true) {
                final Matcher yamlSection = Pattern.compile("^(\\s+)#\\s*" + lookupKey + "\n", Pattern.MULTILINE).matcher(jobDesc);
                if (!yamlSection.find()) break;
                String out = "";
                String indent = yamlSection.group(1);
                for (String valueLine : StringUtils.split(value, '\n')) {
                    out += indent;
                    out += valueLine;
                    out += "\n";
                }
                // The first replaceFirst reduces the marker line to the bare key. The second is
                // String.replaceFirst with "out" quoted, so '$' and '\' in the value stay literal.
                jobDesc = yamlSection.replaceFirst(lookupKey).replaceFirst(lookupKey, Matcher.quoteReplacement(out));
            }
        }
        return jobDesc;
    }
    
    /**
     * Names must start with a letter, dot, underscore or hyphen and continue with those characters
     * or digits; fillEnv drops names that start with a digit or hold any other character.
     */
    public static final Pattern ALLOWED_ENV_VARS = Pattern.compile("[-._a-zA-Z][-._a-zA-Z0-9]*");
    
    /**
     * Writes each accepted variable as a name/value item of a YAML list, at the indentation of the
     * # __DKU_ENV__ marker. A variable is skipped when its name fails ALLOWED_ENV_VARS, fully
     * matches the exclusion regex, or is one of four reserved DKU_ names. The exclusion regex
     * comes from the runtime config property, or else from the global parameter, whose default
     * excludes exactly PYTHONPATH and PATH. An empty map still replaces the marker, with an empty
     * block.
     */
    private static String fillEnv(Map<String, String> environment, String jobDesc, ContainerExecRuntimeConfig containerConfig) {
        // Env
        Matcher envMatcher = Pattern.compile("^(\\s+)#\\s*__DKU_ENV__\n", Pattern.MULTILINE).matcher(jobDesc);
        assert envMatcher.find();
        StringBuilder envSb = new StringBuilder();
        String envIndentation = envMatcher.group(1);
        
        String excludedEnvVarsPatternStr = containerConfig.getProperty("env_vars.excluded_from_propagation", "");
        if(StringUtils.isBlank(excludedEnvVarsPatternStr)) {
            excludedEnvVarsPatternStr = ApplicationConfigurator.getParams().getParam("dku.k8s.env_vars.excluded_from_propagation",  "^(PYTHONPATH|PATH)$");
        }
        Pattern excludedEnvVarsPattern = Pattern.compile(excludedEnvVarsPatternStr);
        
        for (Entry<String, String> env : environment.entrySet()) {
            if (!ALLOWED_ENV_VARS.matcher(env.getKey()).matches()) {
                logger.warn("Found an env var with forbidden chars. It won't be passed to the container.");
                continue;
            }
            if (excludedEnvVarsPattern.matcher(env.getKey()).matches()) {
                continue;
            }
            // these variables are not propagated from the environment
            if(env.getKey().matches("^DKU_(?:API_TICKET|BACKEND_HOST|BACKEND_PORT|EXECUTION_ID)$")) {
                continue;
            }
            envSb.append(envIndentation).append("- name: ").append(env.getKey()).append('\n');
            // Backslashes and double quotes get a backslash in front, and newlines become the two
            // characters backslash n, before other control characters such as tabs and carriage
            // returns are stripped; this order keeps newlines as escapes. Example: a"b, newline, c
            // is written as a\"b\nc inside double quotes.
            String value = env.getValue().replaceAll("[\"\\\\]", "\\\\$0") // escape \ and "
                    .replaceAll("\n", "\\\\n") // escape newlines
                    .replaceAll("\\p{Cntrl}", ""); // remove other control chars
            envSb.append(envIndentation).append("  value: \"").append(value).append("\"\n");
        }
        jobDesc = envMatcher.replaceFirst("__DKU_ENV__").replace("__DKU_ENV__", envSb.toString());
        return jobDesc;
    }
    
    /**
     * Names volumes volume-0, volume-1 and so on in list order, and uses each entry's key as the
     * host path, with double quotes backslash-escaped. getVolumeMountsLines numbers the same list
     * the same way, which pairs each host path with its mount path.
     */
    public static List<String> getVolumesLines(ContainerExecRuntimeConfig containerConfig) {
        
        List<String> ret = Lists.newArrayList();
        if(! containerConfig.hostPathVolumes.isEmpty()) {
            ret.add("volumes:");
            int volumeId = 0;
            for(ClusterProperty hostPathVolume : containerConfig.hostPathVolumes) {
                String volumeName = "volume-" + volumeId;
                ret.add("- name: \"" + volumeName + "\"");
                ret.add("  hostPath:");
                ret.add("    path: \"" + hostPathVolume.key.replace("\"", "\\\"") + "\"");
                volumeId++;
            }
        }
        
        return ret;
    }

    /**
     * The mount path comes from each entry's value; the shared numbering ties volume-N here to the
     * N-th hostPath volume.
     */
    public static List<String> getVolumeMountsLines(ContainerExecRuntimeConfig containerConfig) {
        
        List<String> ret = Lists.newArrayList();
        if(! containerConfig.hostPathVolumes.isEmpty()) {
            ret.add("volumeMounts:");
            int volumeId = 0;
            for(ClusterProperty hostPathVolume : containerConfig.hostPathVolumes) {
                String volumeName = "volume-" + volumeId;
                ret.add("- name: \"" + volumeName + "\"");
                ret.add("  mountPath: \"" + hostPathVolume.value.replace("\"", "\\\"") + "\"");
                volumeId++;
            }
        }
        
        return ret;
    }
    
    /**
     * Both markers are found on the original text. After the host-volumes marker is replaced, the
     * mount matcher is reset onto the new text before its replaceFirst, because its earlier match
     * positions no longer fit. With no host path volumes both marker comments stay unchanged.
     */
    private static String fillVolumes(ContainerExecRuntimeConfig containerConfig, String jobDesc) {
        // Host path volumes
        Matcher kubeHostVolumesMatcher = Pattern.compile("^(\\s+)#\\s*" + "__DKU_KUBERNETES_HOSTPATH_HOST_VOLUMES__"+"\n", Pattern.MULTILINE).matcher(jobDesc);
        Matcher kubeVolumeMountsMatcher = Pattern.compile("^(\\s+)#\\s*" + "__DKU_KUBERNETES_HOSTPATH_VOLUME_MOUNTS__"+"\n", Pattern.MULTILINE).matcher(jobDesc);
        
        assert kubeHostVolumesMatcher.find();
        assert kubeVolumeMountsMatcher.find();
        if(containerConfig.hostPathVolumes.isEmpty()) {
            // nothing to do
            return jobDesc;
        }
        
        List<String> volumeLines = getVolumesLines(containerConfig);
        List<String> volumeMountLines = getVolumeMountsLines(containerConfig);
        
        StringBuilder kubVolumeMountsSb = new StringBuilder();
        String kubVolumeMountsIndent = kubeVolumeMountsMatcher.group(1);
        
        StringBuilder kubHostVolumesSb = new StringBuilder();
        String kubHostVolumesIndent = kubeHostVolumesMatcher.group(1);

        for(String line : volumeLines) {
            kubHostVolumesSb.append(kubHostVolumesIndent).append(line).append("\n");
        }
        for(String line : volumeMountLines) {
            kubVolumeMountsSb.append(kubVolumeMountsIndent).append(line).append("\n");
        }
        
        jobDesc = kubeHostVolumesMatcher.replaceFirst("__DKU_KUBERNETES_HOSTPATH_HOST_VOLUMES__").replace("__DKU_KUBERNETES_HOSTPATH_HOST_VOLUMES__",  kubHostVolumesSb.toString());
        jobDesc = kubeVolumeMountsMatcher.reset(jobDesc).replaceFirst("__DKU_KUBERNETES_HOSTPATH_VOLUME_MOUNTS__").replace("__DKU_KUBERNETES_HOSTPATH_VOLUME_MOUNTS__", kubVolumeMountsSb.toString());
        return jobDesc;
    }
    
    /**
     * Puts the secret and service account names into serviceaccount-token.yaml by literal
     * replacement.
     */
    public static String getServiceAccountTokenConf(String serviceAccountName, String secretName) throws IOException {
        
        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "serviceaccount-token.yaml"))
                .replace("__SECRET_NAME__", secretName)
                .replace("__SERVICEACCOUNT_NAME__", serviceAccountName)
                ;

        return spec;
    }
    
    /**
     * Delegates to sanitizeLabelValue; used for template values such as the project key and the
     * job id.
     */
    public static String sanitizeValue(String value, boolean trimLeft) {
        return sanitizeLabelValue(value, trimLeft);
    }
    
    /**
     * Same rule as sanitizeLabelValue, applied to names.
     */
    public static String sanitizeName(String value, boolean trimLeft) {
        return sanitizeLabelValue(value, trimLeft);
    }
    
    /**
     * Lower-cases the value, turns each run of characters other than letters, digits, hyphen, dot
     * and underscore into one hyphen, then strips leading and trailing characters that are not
     * letters or digits. A value with no letter or digit keeps its hyphens, dots and underscores.
     * Over 63 characters it is cut to 62 and a z is added on the cut side. Example: __My Job!__
     * becomes __my-job-__ and then my-job. A null value throws NullPointerException.
     */
    public static String sanitizeLabelValue(String value, boolean trimLeft) {
        value = value.toLowerCase().replaceAll("[^-.a-zA-Z0-9_]+", "-");
        // The % placeholder expands to the alphanumeric class; group 1 spans from the first to the
        // last alphanumeric character.
        String beginAndEndWithAlphanum = "^[^%]*([%](.*[%])?)[^%]*$".replace("%", "a-zA-Z0-9");
        value = value.replaceFirst(beginAndEndWithAlphanum, "$1");
        if(value.length()>63){
            if(trimLeft){
                value = "z" + value.substring(value.length()-62); // leave at least one extra char for begin marker
            } else {
                value = value.substring(0, 62) + "z"; // leave at least one extra char for end marker
            }
        }
        return value;
    }
    
    /**
     * Example: My_Exec 42 becomes my-exec-42. The DNS-1123 check runs only when Java assertions
     * are enabled.
     */
    public static String getNormalizedId(String id) {
        // kubernetes uses DNS-1123 subdomain names
        id = id.toLowerCase().replaceAll("[^-.a-z0-9]+", "-");
        assert (id.matches("^[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*$")) : "ID for Kubernetes should be a DNS-1123 subdomain, was " + id;
        return id;
    }

    /**
     * Limit the length of an id by shortening its words to their first character, one at a time,
     * and if still too long keeping only its last characters
     * @param id: the original id to turn into an ID that Kubernetes will be able to handle
     * @param maxLength: the maximum length for the label
     */
    public static String getNormalizedId(String id, int maxLength) {
        // Normalizes first, so words are runs of letters and digits separated by hyphens or dots.
        id = getNormalizedId(id);
        // first try by shortening words
        while (id.length() > maxLength) {
            final Matcher matcher = WORD_PATTERN.matcher(id);   
            if(! matcher.find()) {
                break; // need extreme measures
            }
            id = matcher.replaceFirst("$1");
        }
        
        if(id.length() <= maxLength) {
            return id; // fast return
        }
        
        // too big, need to chop the name
        // keep the last ones and only prepend a z if the left char is some hyphen
        id = id.substring(id.length() - maxLength);
        if(id.charAt(0) == '-' || id.charAt(0) == '.') {
            id = "z" + id.substring(1);
        }
        return id;
    }
    
    /**
     * Matches a whole word of two or more word characters and captures its first character;
     * replaceFirst with $1 keeps only that character.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\\b(\\w)\\w+\\b");
    
    /**
     * 50 characters plus the 13 of "daltetra-exec-" keeps the job name within 63.
     */
    public static String getNormalizedExecutionId(String executionId) {
        // name for job is limited to 63 character, so looking at job/pods/secrets we can lower execution id to at most 50 chars
        return getNormalizedId(executionId, 50); 
    }

    /**
     * @return Job name for this normalized execution ID
     */
    public static String getJobName(String normalizedExecutionId) {
        // The prefix is added with no further checks, so the length limit depends on the
        // normalized id.
        return "daltetra-exec-" + normalizedExecutionId;
    }
    
    /**
     * Runs kubectl create on the secret and job files from the recipe temp dir, trying up to the
     * dku.containerexec.kubernetes.job.create parameter times (default 3, at least 1). Exit code 0
     * or an AlreadyExists error counts as success, which also covers a retry after a create that
     * did reach the server. Transient errors, as judged by errorIsTransient, are recorded and
     * retried after the job-creation polling period. Any other error throws at once, with a
     * clearer message for two known YAML errors.
     */
    public static void createJob(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, File secretFile, File jobFile, AutoDelete recipeTmpDir) throws Exception {
        Exception exception = null;

        String[] kubeCtlCreateCommand = KubernetesExecUtils.getKubeCtlCreateCommand(authCtx, projectKey, containerConfig, "-f",secretFile.getAbsolutePath(), "-f", jobFile.getAbsolutePath());
        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(recipeTmpDir);
        pb.command(kubeCtlCreateCommand);
        // The kubeconfig variable is merged into the ProcessBuilder's inherited environment, and
        // the same builder is reused for every try.
        pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));

        int maxTries = Math.max(1, ApplicationConfigurator.getParams().getIntParam("dku.containerexec.kubernetes.job.create", 3));
        for (int tries = 0; tries < maxTries; tries++) {

            // Blocks until the shared kubectl rate limiter grants a permit; acquire returns the
            // seconds spent waiting, which are logged only when non-zero.
            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for kubectl create (rate-limited by k8sExecUtils)", waited);
            }

            DKUtils.ExecutionResults kubeCtlCreateResult = DKUtils.execAndGetOutputAndErrors(pb);
            if (kubeCtlCreateResult.rv == 0) {
                return;
            } else if (kubeCtlCreateResult.err.contains("Error from server (AlreadyExists)")) {
                logger.info("Job was successfully created earlier.");
                return;
            } else if (KubernetesExecUtils.errorIsTransient(kubeCtlCreateResult)) {
                exception = new ProcessDiedException("The kubectl create command process failed from transient error (exit code: " + kubeCtlCreateResult.rv + "). " + kubeCtlCreateResult.err, null, null);
                logger.warn("Transient error on try number " + tries + " detected: '" + kubeCtlCreateResult.err + "'.");
                Thread.sleep(getJobCreationPollingPeriodInMillis());
            } else {
                logger.error("Error while creating the job: '" + kubeCtlCreateResult.err + "'.");
                String errorMessage = kubeCtlCreateResult.err;
                if (kubeCtlCreateResult.err.contains("error converting YAML to JSON")
                        && kubeCtlCreateResult.err.contains("did not find expected key")) {
                    errorMessage = "Job YAML configuration is invalid. A parameter key is missing. Please check your containerized execution settings.";
                    logger.error(errorMessage);
                } else if (kubeCtlCreateResult.err.contains("cannot be handled as a Job:")
                        && kubeCtlCreateResult.err.contains("quantities must match the regular expression")) {
                    errorMessage = "Job YAML configuration is invalid. One of the values does not match expected format. Please check your containerized execution settings.";
                    logger.error(errorMessage);
                }
                throw new ProcessDiedException("The kubectl create command process failed (exit code: " + kubeCtlCreateResult.rv + "). " + errorMessage, null, null);
            }

        }

        // Reached only when every try took the transient branch, so exception holds the last
        // transient failure and is never null here.
        throw exception;
    }
    
    /**
     * Waits until the job's logs can be read, in two phases each bounded by the start-wait timeout
     * (default LOG_START_WAIT_TIMEOUT, 30 minutes), and returns the failure instead of throwing
     * it. Phase one polls the pods carrying the job-name label until at least one exists or the
     * job has already finished. Phase two restarts the clock and calls kubectl logs with --tail=1
     * until it succeeds with at least one pod out of Pending, retrying on not-started and
     * transient errors.
     */
    public static Exception waitForLogStart(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        
        long startWaitTimeout = ApplicationConfigurator.getParams().getLongParam("dku.containerexec.kubernetes.logFetch.startWaitTimeoutMS", LOG_START_WAIT_TIMEOUT);
        long start = System.currentTimeMillis();
        
        logger.info("Starting to wait for logs to be available");
        // first get and wait for start of pods
        int podCount = 0;
        // The exit test sits at the top, so a pass that counts pods still sleeps once before the
        // loop ends.
        while (true) {
            
            if (podCount != 0) {
                break;
            }
            
            if(System.currentTimeMillis() - start > startWaitTimeout) {
                return new IOException("Error while checking kubernetes logs, no pod available after " + startWaitTimeout + " ms");
            }
            
            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for get pods (rate-limited by k8sExecUtils)", waited);
            }
            
            logger.info("Getting pods");
            
            ExecutionResults res = DKUtils.execAndGetOutputAndErrors(
                    KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pods", "-l", "job-name=" + jobName, "-o", "json"),
                    KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                    
            if (res.rv != 0) {
                logger.error("get pods failed, retcode=" + res.rv);
                logger.error("get pods stdout: " + res.out);
                logger.error("get pods stderr: " + res.err);

                // A null stderr is treated like a non-transient error; on a transient API server
                // error the loop sleeps one logs polling period and tries again.
                if (res.err == null || !KubernetesExecUtils.errorIsTransient(res)) {
                    return new IOException("Failed to look for pods in job " + jobName);
                }
                logger.warn("The failure was a K8S apiserver transient error, will retry");
                Thread.sleep(getLogsPollingPeriodInMillis());
                continue;
            }

            JsonObject ret = JSON.parse(res.out, JsonObject.class);
            JsonArray pods = ret.getAsJsonArray("items");
            
            podCount = pods.size();
            logger.info("Job " + jobName + " has " + podCount + " pods registered atm");
            
            // A job that finished without ever creating a pod ends phase one early; phase two then
            // runs and reports whatever kubectl logs returns.
            if (podCount == 0) {
                // If no pod and the job status is finished... end quickly the waiter (a job that finishes without pod is likely a failure)
                KubernetesJobStatus status = getJobStatus(authCtx, projectKey, jobName, containerConfig);
                if(status.isFinished()) {
                    logger.info("Job found finished, exiting the pod waiting loop");
                    break;
                }
            }
            
            Thread.sleep(getLogsPollingPeriodInMillis());
        }
        
        logger.info("Job now has pods, waiting for logs fetch to be successful");

        Exception exception = null; // don't resend past exceptions in case it's a false positive
        // kubectl waits up to this duration (default 1m) for a pod to be running before logs gives
        // up; the parameter value is passed through as written.
        String podRunningTimeoutOpt = "--pod-running-timeout="+ ApplicationConfigurator.getParams().getParam("dku.containerexec.kubernetes.logFetch.podRunningTimeout", "1m", true);
                
        // Wait for actual start of logs
        start = System.currentTimeMillis();
        String errorStatusMsg = "";
        // Each pass either retries, or sets or clears exception and breaks. On timeout the last
        // recorded exception is returned, which can be null if only transient errors on a running
        // job were seen.
        while (System.currentTimeMillis() - start < startWaitTimeout) {
            
            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for get logs (rate-limited by k8sExecUtils)", waited);
            }
            
            logger.info("Calling logs on jobs/" + jobName);
            
            ExecutionResults status = DKUtils.execAndGetOutputAndErrors(
                    KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "logs", "jobs/" + jobName, podRunningTimeoutOpt, "--tail=1"),
                    KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            
            if (status.rv != 0) {
                logger.info("Get logs failed");
                // stderr is logged only when it differs from the previous one, so repeated
                // identical waits produce one log line.
                if(! errorStatusMsg.equals(status.err)) {
                    logger.infoV("Waiting for logs, time elapsed: %s milliseconds, status changed to: %s", System.currentTimeMillis() - start, status.err);
                    errorStatusMsg = status.err;
                }
                // "Not started yet" errors are retried; the error is kept in case the wait
                // times out before the job starts.
                if (KubernetesExecUtils.jobHasNotStartedYet(status)) {
                    logger.info("Job has not started yet: '" + status.err + "'");
                    exception = new IOException("Job has not started yet: " + status.err);
                    Thread.sleep(getLogsPollingPeriodInMillis());
                    continue;
                } else if (KubernetesExecUtils.errorIsTransient(status)) {
                    KubernetesJobStatus kubernetesJobStatus = getJobStatus(authCtx, projectKey, jobName, containerConfig);
                    if (kubernetesJobStatus.isComplete()) {
                        logger.info("Kubectl returned log transient error but the job was marked as complete.");
                        exception = null;
                    } else if (kubernetesJobStatus.isFailed()) {
                        logger.error("Kubectl returned transient error but the job was marked as failed, will mark logs as failed: " + status.err);
                        exception = new IOException("Error while checking kubernetes logs, returned " + status.rv + System.lineSeparator() + status.err);
                    } else {
                        logger.info("Kubectl returned transient error but job is still running. Error message detected, ignoring: '" + status.err + "'");
                        Thread.sleep(getLogsPollingPeriodInMillis());
                        continue;
                    }
                } else {
                    // Other kind of errors, exit
                    logger.error("Unexpected status received while waiting for logs, will mark logs as failed: "+ status.err);
                    exception = new IOException("Error while checking kubernetes logs, returned " + status.rv + System.lineSeparator() + status.err);
                }
            } else {
                // Maybe the pods are stuck such that they will not make any progress (eg. lack of available resources on the cluster)
                // Check that not all pods are still pending
                waited = getKubeCtlRateLimiter().acquire();
                if (waited > 0) {
                    logger.infoV("Waited %.3f seconds for get pods (rate-limited by k8sExecUtils)", waited);
                }
                logger.info("Getting logs succeeded, but checking that pods are indeed running");
                ExecutionResults res = DKUtils.execAndGetOutputAndErrors(
                        KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pods", "-l", "job-name=" + jobName, "-o", "json"),
                        KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                
                if (res.rv != 0) {
                    logger.error("get pods failed, retcode=" + res.rv);
                    logger.error("get pods stdout: " + res.out);
                    logger.error("get pods stderr: " + res.err);

                    if(res.err == null || ! KubernetesExecUtils.errorIsTransient(res)) {
                        // Other kind of errors, exit
                        return new IOException("Failure while checking status of pods in job " + jobName + ": " + res.err);
                    } else {
                        logger.warn("The failure was a K8S api server transient error, will retry");
                        Thread.sleep(getLogsPollingPeriodInMillis());
                        continue;
                    }
                } 
                
                JsonObject ret = JSON.parse(res.out, JsonObject.class);
                JsonArray pods = ret.getAsJsonArray("items");
                
                // A pod counts as pending when its phase is missing, JSON null or Pending in any
                // case. When every pod is pending, including when the list is empty, the pass
                // records a scheduling error and waits again; otherwise the wait succeeds with no
                // error.
                int pendingCount = 0;
                for(JsonElement pod : pods) {
                    JsonElement phase = JsonUtils.getOrNull(pod.getAsJsonObject(), "status", "phase");
                    if(phase != null && ! phase.isJsonNull() && ! phase.getAsString().equalsIgnoreCase("pending")) {
                        continue;
                    }
                    pendingCount++;
                }
                if(pendingCount == pods.size()) {
                    logger.info("All pods still pending, keep waiting");
                    exception = new IOException("Cluster cannot schedule pods, all are still pending (lack of available resources on the cluster?)");
                    // All pods are pending: we can't tell whether they will eventually be scheduled, so keep waiting until the timeout
                    Thread.sleep(getLogsPollingPeriodInMillis());
                    continue;
                }
                exception = null;
            }
            
            break;
        }
        
        // Only logs the timeout; the value returned is still whatever exception the loop last
        // held.
        if (System.currentTimeMillis() - start >= startWaitTimeout) {
            logger.error("Stopped waiting for log start: timeout exceeded.");
        }
        
        return exception;
    }
    
    /**
     * Matches the entire stderr text against a configurable alternation of known transient kubectl
     * and API server messages. Each alternative uses (?s) and .* so the message may appear
     * anywhere, across lines. Setting dku.containerexec.kubernetes.logFetch.transientErrorsRegex
     * replaces the whole default list.
     */
    public static boolean errorIsTransient(ExecutionResults status) {
        return status.err.matches(
                      ApplicationConfigurator.getProperty("dku.containerexec.kubernetes.logFetch.transientErrorsRegex",
                            // Default list of kubectl errors considered transient
                            "|(?s).*?\\(Timeout\\):.* the server was unable to return a response in the time allotted, but may still be processing the request.*|(?s).*?Get .*(?:no such host|TLS handshake timeout).*|(?s).*?ssh: rejected: connect failed \\(Connection (refused|timed out)\\).*|(?s).*?ssh: unexpected packet in response to channel open.*|(?s).*?please apply your changes to the latest version and try again.*|(?s).*?timed out waiting for the condition.*|(?s).*?etcdserver: leader changed.*|(?s).*?context deadline exceeded.*|(?s).*?dial timeout, backstop.*|(?s).*?dial tcp [0-9\\.:]*: i\\/o timeout.*|(?s).*?TLS handshake timeout.*|(?s).*?remote error: tls: internal error.*|(?s).*?request timed out.*|(?s).*?tailLines=1\": EOF.*"
                            + "|(?s).*?gcloud crashed \\(OperationalError\\).*"
                            + "|(?s).*?Error from server \\(AlreadyExists\\): error when creating .* jobs.batch .* already exists.*"
                            + "|(?s).*?Error from server: rpc error:.*transport is closing.*"
                            + "|(?s).*?CancelRequest not implemented by \\*genericclioptions\\.CommandHeaderRoundTripper.*"
                            )
                      );
                      
    }
    
    /**
     * True when stderr says that container c of a pod is still being created, is held by a config
     * error or is not available, or that the pods/log resource was not found. The whole default
     * can be replaced through dku.containerexec.kubernetes.logFetch.notStartedErrorsRegex.
     */
    public static boolean jobHasNotStartedYet(ExecutionResults status) {
        return status.err.matches(
                ApplicationConfigurator.getProperty("dku.containerexec.kubernetes.logFetch.notStartedErrorsRegex",
                        "(?s).*?\\(BadRequest\\): container \"c\" in pod \"[^\"]++\" is (?:waiting to start: (ContainerCreating|CreateContainerConfigError)|not available).*" +
                        "|(?s).*?\\(NotFound\\): the server could not find the requested resource.*pods/log.*"));
    }
    
    /**
     * Asks kubectl for the types of the job's conditions whose status is True, such as Complete or
     * Failed, and wraps the output. Tries up to dku.containerexec.kubernetes.job.getStatus times
     * (default 3, at least 1), sleeping one job-status polling period after each failure, then
     * throws the last error. Empty output, meaning no condition is true yet, is returned as a
     * status that is neither complete nor failed.
     */
    public static KubernetesJobStatus getJobStatus(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        IOException exception = null;
        int maxTries = Math.max(1, ApplicationConfigurator.getParams().getIntParam("dku.containerexec.kubernetes.job.getStatus", 3));

        for (int tries = 1; tries <= maxTries; tries++) {

            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for get job status (rate-limited by k8sExecUtils)", waited);
            }
            logger.info("Querying job status on job " + jobName + "- try number " + tries);
            ExecutionResults executionResult = DKUtils.execAndGetOutputAndErrorsWithThreadsBasename(
                    getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "jobs/" + jobName, "-o",
                            "jsonpath={.status.conditions[?(@.status==\"True\")].type}"),
                    getKubeCtlEnv(containerConfig),
                    "kubectl-get-job");

            if (executionResult.rv == 0) {
                logger.debug("kubectl get job OK, out=" + executionResult.out);
                return new KubernetesJobStatus(executionResult);
            }

            logger.error("kubectl get job failed, err=" + executionResult.err);
            logger.error("kubectl get job failed, out=" + executionResult.out);
            exception = new IOException("Error while checking kubernetes job status, returned " + executionResult.rv + "\n" + executionResult.err);
            Thread.sleep(getJobStatusPollingPeriodInMillis());
        }

        // The loop runs at least once and returns on success, so a failure has always been
        // recorded by this point.
        assert exception != null;

        throw exception;
    }
    
    /**
     * Polls getJobStatus every job-status polling period and returns null once the job is
     * complete, or a ProcessDiedException, returned rather than thrown, once it has failed. On
     * failure it reads the first pod's first container state: a terminated state supplies the exit
     * code and reason, and the reason OOMKilled gets the code from codeProvider when one is given.
     * Without those details the generic job-failed exception is returned. Suspended or
     * condition-less jobs keep the loop polling.
     */
    public static Exception waitForJob(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig, KubernetesFailureCodeProvider codeProvider) throws IOException, InterruptedException {
        Exception exception = null;
        
        while (true) {
            logger.info("wait for job to complete, getting job status");

            KubernetesJobStatus status = getJobStatus(authCtx, projectKey, jobName, containerConfig);
            
            if (status.isFailed()) {
                double waited = getKubeCtlRateLimiter().acquire();
                if (waited > 0) {
                    logger.infoV("Waited %.3f seconds for get pods (rate-limited by k8sExecUtils)", waited);
                }
                
                // try to get a better error message by looking at the details of the job
                logger.warn("Kubernetes Job failed, trying to find out more");
                ExecutionResults res = DKUtils.execAndGetOutputAndErrorsWithThreadsBasename(
                        KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pods", "-l", "job-name=" + jobName, "-o", "json"),
                        KubernetesExecUtils.getKubeCtlEnv(containerConfig),
                        "kubectl-get-pods");
                        
                if(res.rv == 0) {
                    JsonObject ret = JSON.parse(res.out, JsonObject.class);
                    JsonElement state = JsonUtils.getOrNull(ret, "items", 0, "status", "containerStatuses", 0, "state");
                    logger.info("state:"+JSON.json(state));
                    if(state != null && state.isJsonObject() && state.getAsJsonObject().has("terminated")) {
                        JsonObject terminatedObj = state.getAsJsonObject().getAsJsonObject("terminated");
                        int code = terminatedObj.get("exitCode").getAsInt();
                        String reason = JsonUtils.getStringMemberOrNull(terminatedObj, "reason");
                        logger.warn("Found Kubernetes pod failure details, code="+code+" reason="+reason) ;
                        ProcessDiedException pde = new ProcessDiedException("Kubernetes job failed, exitCode=" + code + ", reason=" + reason, null);
                        exception = pde;
                        if(codeProvider != null) {
                            if("OOMKilled".equals(reason)) {
                                pde.withCode(codeProvider.codeForOOMKilled());
                            } 
                        }
                    } else {
                        logger.warn("Did not manage to find a proper state");
                    }
                } else {
                    logger.warn("Failed to get pod details, code="+res.rv+" out: "+res.out+" stderr: "+res.err);
                }
                if(exception == null) {
                    exception = new ProcessDiedException("Kubernetes job failed", null);
                }
                return exception;
            }
            
            if (status.isComplete()) {
                break;
            }
            
            logger.debug("Kubernetes job is running");
            
            Thread.sleep(getJobStatusPollingPeriodInMillis());
        }
        
        logger.info("Kubernetes job is complete");
        
        return exception;
    }
    
    /**
     * Follows the job's logs for all containers into logFile. Each time kubectl logs -f ends, it
     * lists the job's pods, and while any pod is Pending, Running, Unknown or has a blank phase,
     * it restarts streaming from just before the previous stream ended. Returns the exit code of
     * the first streaming run, not that of any restart.
     */
    public static int streamLogsUntilPodsAreDone(AuthCtx authCtx, String projectKey, File tmpDir, String jobName, ContainerExecRuntimeConfig containerConfig, File logFile) throws IOException, InterruptedException {
        String[] podlogCommand = getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "logs", "-f", "jobs/" + jobName, "--all-containers"); 
        String[] podListCommand = getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pods", "-l", "job-name=" + jobName, "-o", "json", "--ignore-not-found=true");
        
        Map<String, String> cmdEnv = getKubeCtlEnv(containerConfig);
        
        int nbPodsProducingLog;
        Integer firstRv = null;
        
        Long lastLogEnd = null;
        do {
            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for stream pod logs (rate-limited by k8sExecUtils)", waited);
            }
            
            List<String> podlogCommandWithSince = Lists.newArrayList(podlogCommand);
            if(lastLogEnd != null) {
                // The --since window covers the time since the last stream ended plus one second,
                // so lines written during the gap are fetched again rather than lost. Example: 700
                // ms after the previous stream ended, the flag is --since=1700ms.
                long sinceLast = Math.max(0, System.currentTimeMillis() - lastLogEnd) + 1000L; // add some margin
                logger.info("Fetch logs since "+sinceLast + " ms");
                podlogCommandWithSince.add("--since="+ sinceLast + "ms");
            } else {
                logger.info("Fetch logs");
            }
            
            // Blocks until this kubectl logs -f run exits, with its output going to logFile.
            int podLogRv = DKUtils.execAndLogToFileMirrorWithThreadBaseName(podlogCommandWithSince.toArray(new String[0]), cmdEnv, tmpDir, "kubectl-stream-logs", logFile, true);
            logger.info("Log streaming stopped with rv=" + podLogRv +", retrying");
            if(firstRv == null) {
                firstRv = podLogRv;
            }
            lastLogEnd = System.currentTimeMillis();
            // Don't spam the APIServer
            Thread.sleep(500);
            // Check if pods may still produce logs
            
            long gettingPodsTimeout = ApplicationConfigurator.getParams().getLongParam("dku.containerexec.kubernetes.logFetch.pollWaitTimeoutMS", LOG_POLL_WAIT_TIMEOUT);
            long maxGettingPodsTime = System.currentTimeMillis() + gettingPodsTimeout;
            nbPodsProducingLog = 0;
            while(System.currentTimeMillis() < maxGettingPodsTime) {
                waited = getKubeCtlRateLimiter().acquire();
                if (waited > 0) {
                    logger.infoV("Waited %.3f seconds for get pods (rate-limited by k8sExecUtils)", waited);
                }
                logger.info("Check if pods could still produce logs");
                ExecutionResults res = DKUtils.execAndGetOutputAndErrorsWithThreadsBasename(podListCommand, cmdEnv, "kubectl-get-pods");
                if (res.rv != 0) {
                    if(errorIsTransient(res)) {
                        logger.warn("Pod listing returned with a (maybe) transient error: rv=" + res.rv +"\nout=" + res.out +"\nerr="+res.err);
                        // wait a notch and retry
                        logger.info("  > could not get pods list, retrying in a bit");
                        try {
                            Thread.sleep(getLogsPollingPeriodInMillis());
                        } catch (InterruptedException e) { // basically we don't care
                            Thread.currentThread().interrupt();
                        }
                        continue;
                    } else {
                        logger.error("Unexpected status received while checking for pods: rv=" + res.rv +"\nout=" + res.out +"\nerr="+res.err);
                        // go with previously gathered information
                        break;
                    }
                } else {
                    // A blank stdout parses as an empty object, so no items are found and the
                    // count stays 0.
                    JsonObject ret = JSON.parse(StringUtils.defaultIfBlank(res.out, "{}"), JsonObject.class);
                    JsonElement podsElt = JsonUtils.getOrNull(ret, "items");
                    if(podsElt != null && podsElt.isJsonArray()) {
                        // succesfully got the statuses
                        JsonArray pods = podsElt.getAsJsonArray();
                        Map<String, Integer> countByPhase = Maps.newHashMap();
                        Map<String, Integer> countContainersByState = Maps.newHashMap();
                        for(int i = 0; i < pods.size(); i++) {
                            JsonObject pod = pods.get(i).getAsJsonObject();
                            JsonElement phaseElt = JsonUtils.getOrNull(pod, "status", "phase");
                            if(phaseElt != null && phaseElt.isJsonPrimitive()) {
                                String phase  = StringUtils.defaultIfBlank(phaseElt.getAsString(), "unknown");
                                // Pods are counted per phase, with a blank phase counted as
                                // unknown; the container state counts computed next are only
                                // logged.
                                countByPhase.merge(phase, 1, (a,b) -> a+b);
                            } 
                            JsonElement containersElt = JsonUtils.getOrNull(pod, "status", "containerStatuses");
                            if(containersElt != null && containersElt.isJsonArray()) {
                                JsonArray containers = containersElt.getAsJsonArray();
                                for(int j = 0; j < containers.size(); j++) {
                                    JsonObject container = containers.get(j).getAsJsonObject();
                                    JsonElement nameElt  = JsonUtils.getOrNull(container, "name");
                                    JsonElement stateElt = JsonUtils.getOrNull(container, "state");
                                    if(nameElt != null && nameElt.isJsonPrimitive() && stateElt != null && stateElt.isJsonObject()) {
                                        // we only compute stats on container named "c" (POD_MAIN_CONTAINER_NAME), the other (if any) being sidecars
                                        // reminder: the key names of containerStatuses[].state are "waiting" "running" or "terminated"
                                        Set<String> states = stateElt.getAsJsonObject().keySet();
                                        String name = StringUtils.defaultIfBlank(nameElt.getAsString(), "unknown");
                                        if(POD_MAIN_CONTAINER_NAME.equals(name)) {
                                            for(String state : states) {
                                                countContainersByState.merge(state, 1, (a,b) -> a+b);
                                            }
                                        } 
                                    }
                                }
                            }
                        }
                        logger.info("Pods phases are "+JSON.json(countByPhase));
                        logger.info("Container states are "+JSON.json(countContainersByState));
                        Set<String> mayStillProduceLogs = Sets.newHashSet("pending", "running", "unknown");
                        // Sums the pod counts of phases that can still produce output, compared in
                        // lower case. Example: Running 1 and Succeeded 2 give 1, so another stream
                        // is started.
                        nbPodsProducingLog = countByPhase.entrySet().stream()
                                                .filter(e -> mayStillProduceLogs.contains(e.getKey().toLowerCase()))
                                                .map(e -> e.getValue())                             // Get the value (number of pods in that state)
                                                .reduce( (a,b) -> a+b).orElse(0);                   // return 0 if none or get the sum for all pod counts
                    }
                    break;
                }
            }
        } while (nbPodsProducingLog > 0);
        // Best answer we can return, it's not great but not worse than before nor in any special case
        return (firstRv==null) ? 0 : firstRv;
    }
    
    /**
     * Builds delete, an optional --force, then the caller's arguments, and runs them through
     * getKubeCtlCommand with namespace creation allowed. Example: forceNow with -f job.yaml gives
     * delete --force -f job.yaml. Any non-zero exit code becomes an IOException carrying stderr.
     */
    public static void delete(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, boolean forceNow, String... args) throws IOException, InterruptedException {
        String[] command = new String[1 + args.length + (forceNow ? 1 : 0)];
        command[0] = "delete";
        if(forceNow) {
            command[1] = "--force";
        }
        System.arraycopy(args, 0, command, 1 + (forceNow ? 1 : 0), args.length);
        
        logger.info("Deleting Kubernetes object: " + JSON.json(command));
        
        ExecutionResults status = DKUtils.execAndGetOutputAndErrors(
                KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, true, command),
                KubernetesExecUtils.getKubeCtlEnv(containerConfig)
        );
        if (status.rv != 0) {
            throw new IOException("Could not stop kubernetes job: return value was " + status.rv + " (" + status.err + ")");
        }
    }
    
    /**
     * Returns kubectl's jsonpath output of pod names for pods carrying the job-name label,
     * trimmed; a non-zero exit throws IOException.
     */
    public static String getJobPod(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        ExecutionResults status = DKUtils.execAndGetOutputAndErrors(
            KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pod", "-l", "job-name=" + jobName, "-o", "jsonpath={.items[].metadata.name}"),
            KubernetesExecUtils.getKubeCtlEnv(containerConfig)
        );
                    
        if (status.rv != 0) {
            throw new IOException("Error while checking kubernetes job status, returned " + status.rv + "\n" + status.err);
        }
        return status.out.trim();
    }
    
    /**
     * Lists the events whose involved object has the given name, without headers, and returns the
     * raw table text.
     */
    public static String getObjectEvents(AuthCtx authCtx, String projectKey, String name, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        ExecutionResults status = DKUtils.execAndGetOutputAndErrors(
                KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "event", "--field-selector", "involvedObject.name=" + name, "--no-headers"),
            KubernetesExecUtils.getKubeCtlEnv(containerConfig)
        );
                    
        if (status.rv != 0) {
            throw new IOException("Error while checking kubernetes job status, returned " + status.rv + "\n" + status.err);
        }
        return status.out;
    }
    
    /**
     * Presents a Kubernetes job as a RegularProcess. The wrapped process is kubectl logs -f on the
     * job, built before the job exists. start creates the objects from the given files, waits for
     * the logs to become available, and only then launches that process. Killing the process
     * deletes the objects described by the same files. The error sniffer watches output lines for
     * a failure to resolve the backend host and turns it into a coded error.
     */
    public static class KubernetesJob extends RegularProcess {
        
        private final AuthCtx authCtx;
        private final String projectKey;
        private final String jobName;
        private final String[] files;
        private final ContainerExecRuntimeConfig containerConfig;
        
        /**
         * Last output line that matched the backend name-resolution pattern; set by the sniffer's
         * handle method and read by getSniffedException.
         */
        private String nsErrorLine = null;

        /**
         * Set once the create command has run, before its exit code is checked, so it is also true
         * when kubectl create failed.
         */
        private boolean jobCreationDone = false;
        
        public KubernetesJob(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig, String... files) throws IOException, InterruptedException {
            super(makePB(authCtx, projectKey, jobName, containerConfig), new File("."));
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.jobName = jobName;
            this.files = files;
            this.containerConfig = containerConfig;
        }
        
        public String getJobName() {
            return jobName;
        }
        
        public boolean didCreateJob() {
            return jobCreationDone;
        }
        
        public DKUtils.LineSubscription getErrorSniffer() {
            final String host = RemoteRunNetworkingUtils.getBackendHost();
            // \Q and \E quote the host, so dots and other characters in it match literally.
            final Pattern nsErrorPattern = Pattern.compile("UnknownHostException.*\\Q" + host + "\\E.*Name or service not known", Pattern.CASE_INSENSITIVE);
            return new DKUtils.LineSubscription() {
                @Override public void close() throws IOException {}
                @Override
                public void handle(String line, boolean replace) throws IOException {
                    if (nsErrorPattern.matcher(line).find()) {
                        nsErrorLine = line;
                    }
                }
            };
        }
        
        public void checkSniffedException() throws IOException {
            IOException e = getSniffedException();
            if (e != null) {
                throw e;
            }
        }

        /**
         * Null when no resolution failure was seen; otherwise a coded IOException naming the
         * backend host.
         */
        public IOException getSniffedException() {
            if (nsErrorLine != null) {
                final String host = RemoteRunNetworkingUtils.getBackendHost();
                return new CodedIOException(ContainerExecCodes.ERR_REMOTE_EXEC_NS_RESOLUTION_FAILED, "Remote host can't resolve DSS host ('" + host + "'), consider adjusting DKU_BACKEND_EXT_HOST");
            }
            return null;
        }
        
        /**
         * Static so it can run inside the constructor's super call, before the fields are
         * assigned; the namespace is looked up but not created.
         */
        private static ProcessBuilder makePB(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
            ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "logs", "-f", "jobs/" + jobName));
            pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            return pb;
        }
        
        /**
         * Returns prefix followed by one -f flag per file. Example: a kubectl create prefix with
         * files a.yaml and b.yaml gives that prefix, then -f a.yaml -f b.yaml. With no prefix only
         * the -f pairs remain, which is what delete passes.
         */
        protected String[] makeFilesCommand(String... prefix) {
            String[] command = new String[prefix.length + files.length * 2];
            for (int i = 0 ; i < prefix.length; i++) {
                command[i] = prefix[i];
            }
            for (int i = 0 ; i < files.length; i++) {
                command[prefix.length + i * 2] = "-f";
                command[prefix.length + i * 2 + 1] = files[i];
            }
            return command;
        }
        
        /**
         * A failed create, an interruption or a non-null waitForLogStart result raises IOException
         * and leaves the log process unstarted; the interrupt flag is restored before
         * InterruptedException is wrapped.
         */
        @Override
        public void start() throws IOException {
            logger.info("Creating Kubernetes job from files " + JSON.json(files));
            ExecutionResults status;
            try {
                status = DKUtils.execAndGetOutputAndErrors(
                        makeFilesCommand(KubernetesExecUtils.getKubeCtlCreateCommand(authCtx, projectKey, containerConfig)),
                        KubernetesExecUtils.getKubeCtlEnv(containerConfig)
                );
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for kubernetes job creation", e);
            }
            jobCreationDone = true;
            if (status.rv != 0) {
                throw new IOException("Error while creating kubernetes job, returned " + status.rv + "\n" + status.err);
            }
            // Wait for the job to actually start
            Exception exception;
            try {
                exception = waitForLogStart(authCtx, projectKey, jobName, containerConfig);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                exception = e;
            }
            if (exception != null) {
                throw new IOException("Kubernetes job did not start", exception);
            }
            // We're ready, enable logs
            super.start();
        }
        
        /**
         * Deletes every object listed in the job's files, passing only the -f pairs as arguments.
         */
        public void delete(boolean forceNow) throws IOException {
            try {
                KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, forceNow, makeFilesCommand());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for kubernetes job deletion", e);
            }
        }
        
        @Override
        public void niceKill() throws IOException {
            // The graceful kill deletes without --force.
            delete(false);
        }
        
        /**
         * The hard kill deletes with --force.
         */
        @Override
        public void evilKill() throws IOException {
            delete(true);
        }
    }
    
    /**
     * Interprets the output of the jsonpath query in getJobStatus, the space-separated types of
     * the conditions that are True. Each check compares the whole output with one condition type,
     * ignoring case, so empty output answers false to all of them.
     */
    public static class KubernetesJobStatus {
        private ExecutionResults executionResults;
        
        private KubernetesJobStatus(ExecutionResults executionResults) {
            this.executionResults = executionResults;
        }
        
        /**
         * Job completed successfully
         */
        public boolean isComplete() {
            return "Complete".equalsIgnoreCase(executionResults.out);
        }
        
        /**
         * The job failed to complete successfully
         */
        public boolean isFailed() {
            return "Failed".equalsIgnoreCase(executionResults.out);
        }
        
        /**
         * The job was suspended.
         */
        public boolean isSuspended() {
            return "Suspended".equalsIgnoreCase(executionResults.out);
        }
        
        /**
         * The job reached a final state, whether success or failure.
         */
        public boolean isFinished() {
            // Suspended is not counted as final, so a suspended job keeps waitForJob polling.
            return isComplete() || isFailed();
        }
        
    }
    
    /**
     * Runs a manifest through a configured macro. The modifier's config is deep-copied, so adding
     * dku_context and dku_container does not alter the stored modifier. The YAML is turned into a
     * JSON string, the runnable returns a JSON object, and that object is turned back into YAML
     * and returned.
     */
    public static String applyYamlModifier(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, String yaml, K8SDeploymentInfra.K8SYamlModifier modifier, File tmpDir, JsonObject ctx) throws DKUSecurityException, Exception {
        JsonObject config = (JsonObject) JSON.deepCopy(modifier.config);
        String runnableType = modifier.runnableType;
        
        config.add("dku_context", ctx);
        config.add("dku_container", JSON.toJsonElement(containerConfig));
        
        YamlUtils yamlUtils = new YamlUtils();
        String inputJson = yamlUtils.yamlToJsonString(yaml);
        DSSRunnablesService dssRunnablesService = SpringUtils.getBean(DSSRunnablesService.class);

        JsonObject outputJson = dssRunnablesService.runMacroFunction(authCtx, projectKey, tmpDir, runnableType, config, inputJson);
        
        String modified = yamlUtils.jsonObjectToYamlString(outputJson);
        
        logger.info("modified to=\n" + modified);
        
        return modified;
    }
    
    /**
     * Pod names grouped by a lower-cased status, which is the pod phase or, when a container is
     * waiting with a reason, that reason; errors holds messages about image-pull and crash-loop
     * waits.
     */
    public static class PodStatusesSummary {
        public Map<String, List<String>> byStatus = Maps.newHashMap();
        public List<String> errors = Lists.newArrayList();
        
        public List<String> getRunningPods() {
            // When there is no running key, a fresh empty list is returned and not stored in the
            // map.
            return byStatus.getOrDefault("running", new ArrayList<>());
        }
        
        public int getRunningCount() {
            return getRunningPods().size();
        }
    }
    
    /**
     * Reads a kubectl get pods JSON list; pods without a name or without containerStatuses are
     * ignored. A pod's status starts as its lower-cased phase and is replaced by each waiting
     * container's reason, so the last such container decides. Example: phase Pending plus a
     * container waiting with ImagePullBackOff files the pod under imagepullbackoff and adds an
     * error entry.
     */
    public static PodStatusesSummary getPodStatusesCount(JsonObject obj) {
        PodStatusesSummary ret = new PodStatusesSummary();

        Set<String> badOmenStatuses = Sets.newHashSet("errimagepull", "crashloopbackoff", "imagepullbackoff");
        
        if(obj.has("items")) { 
            JsonArray podList = obj.getAsJsonArray("items");
            for(JsonElement e : podList) {
                JsonObject podObj = (JsonObject) e;
                if(podObj.has("metadata") && podObj.getAsJsonObject("metadata").has("name")) {
                    String podId = podObj.getAsJsonObject("metadata").get("name").getAsString();
                    if(podObj.has("status")) {
                        JsonObject statusObj = podObj.getAsJsonObject("status");
                        if(statusObj.has("containerStatuses")) {
                            String podStatus = null;
                            if(statusObj.has("phase")) {
                                podStatus = statusObj.get("phase").getAsString().toLowerCase();
                            }
                            JsonArray containerStatuses = statusObj.getAsJsonArray("containerStatuses");
                            for(JsonElement containerStatus : containerStatuses) {
                                JsonObject containerStatusObj = containerStatus.getAsJsonObject();
                            
                                if(containerStatusObj.has("state")) {
                                    if(containerStatusObj.getAsJsonObject("state").has("waiting")) {
                                        JsonObject waitingObj = containerStatusObj.getAsJsonObject("state").getAsJsonObject("waiting");
                                        if(waitingObj.has("reason")) {
                                            podStatus = waitingObj.get("reason").getAsString().toLowerCase();
                                            // Collect any sign of trouble to help debugging
                                            if(badOmenStatuses.contains(podStatus)) {
                                                String msg = "Found problematic status for pod " + podId + " : " + JSON.json(waitingObj);
                                                ret.errors.add(msg);
                                            }
                                        }
                                    }
                                }
                            }
                            if(podStatus != null) {
                                ret.byStatus.computeIfAbsent(podStatus, s -> new ArrayList<>()).add(podId);
                            }
                        }
                    }
                    
                }
            }
        }
        

        return ret;
    }
    
    /**
     * Parsed parts of a probe URL: scheme defaults to http, port 0 means no explicit port, and
     * host and path stay null unless set.
     */
    public static class HttpGetActionParts {
        public String scheme = "http";
        public String host;
        public int port ;
        public String path;
    }
    
    public static HttpGetActionParts getProbeParts(String url) {
        HttpGetActionParts ret = new HttpGetActionParts();

        Pattern schemeHostPortPattern = Pattern.compile("^([^:]+)://([^:/]+)(:[0-9]+)?((/|\\$).*)?$");

        Matcher schemeHostPortMatcher = schemeHostPortPattern.matcher(url);

        if(schemeHostPortMatcher.matches()) {
            ret.scheme =  schemeHostPortMatcher.group(1).toLowerCase();
            ret.host = schemeHostPortMatcher.group(2);
            if(schemeHostPortMatcher.group(3) != null) {
                ret.port = Integer.parseInt(schemeHostPortMatcher.group(3).substring(1));
            }
            url = schemeHostPortMatcher.group(4);
        }
        ret.path = url;
        // leave the host undefined for local addresses, so that the probe targets the pod itself
        if("localhost".equals(ret.host) || "127.0.0.1".equals(ret.host)) {
            ret.host = null;
        }
        
        return ret;
    }

    /**
     * Sleep between job status queries in getJobStatus and waitForJob; 5000 ms unless the
     * parameter overrides it.
     */
    private static long getJobStatusPollingPeriodInMillis() {
        final String paramKey = "dku.containerexec.kubernetes.kubectl.getjobstatuspollingperiodinmillis";
        final long defaultPollingPeriod = 5000L;
        return getPollingPeriodFromParam(paramKey, defaultPollingPeriod);
    }

    /**
     * Sleep before retrying a transient create in createJob; 2000 ms by default.
     */
    private static long getJobCreationPollingPeriodInMillis() {
        final String paramKey = "dku.containerexec.kubernetes.kubectl.getjobcreationpollingperiodinmillis";
        final long defaultPollingPeriod = 2000L;
        return getPollingPeriodFromParam(paramKey, defaultPollingPeriod);
    }

    /**
     * Sleep between log and pod polls in waitForLogStart and streamLogsUntilPodsAreDone; 1000 ms
     * by default.
     */
    private static long getLogsPollingPeriodInMillis() {
        final String paramKey = "dku.containerexec.kubernetes.kubectl.getlogspollingperiodinmillis";
        final long defaultPollingPeriod = 1000L;
        return getPollingPeriodFromParam(paramKey, defaultPollingPeriod);
    }

    /**
     * 10000 ms by default, read again on each call.
     */
    public static long getWebappsPollingPeriodInMillis() {
        final String paramKey = "dku.containerexec.kubernetes.kubectl.getwebappspollingperiodinmillis";
        final long defaultPollingPeriod = 10_000L;
        return getPollingPeriodFromParam(paramKey, defaultPollingPeriod);
    }

    /**
     * Reads the parameter on every call, so a change applies to the next sleep; a value that
     * cannot be parsed as a long logs a warning and falls back to the default rather than failing
     * the wait.
     */
    private static long getPollingPeriodFromParam(String paramKey, long defaultPollingPeriod) {
        try {
            return DKUApp.getParams().getLongParam(paramKey, defaultPollingPeriod);
        } catch (NumberFormatException formatException) {
            logger.warn("Could not parse the polling period property for param '" + paramKey + "'. Using '" + defaultPollingPeriod + "' instead.", formatException);
            return defaultPollingPeriod;
        }
    }

    /**
     * All calls here that take permits share the limiter registered under the name k8sExecUtils,
     * created with the configured permits per second.
     */
    private static RateLimiter getKubeCtlRateLimiter() {
        String rateLimiterName = "k8sExecUtils";
        return RateLimiterRegistry.forName(rateLimiterName, getKubeCtlRateLimitPerSeconds());
    }

    /**
     * 10 kubectl calls per second by default; an unparsable parameter falls back to it with a
     * warning.
     */
    private static long getKubeCtlRateLimitPerSeconds() {
        final long defaultRateLimit = 10;
        try {
            return DKUApp.getParams().getLongParam("dku.containerexec.kubernetes.kubectl.ratelimitpersecond", defaultRateLimit);
        } catch (NumberFormatException formatException) {
            logger.warn("Could not parse the rate limit property. Using '" + defaultRateLimit + "' instead.", formatException);
            return defaultRateLimit;
        }
    }

    /**
     * 30 minutes: the bound on each of the two waiting phases of waitForLogStart unless its
     * parameter overrides it.
     */
    public static final long LOG_START_WAIT_TIMEOUT = 1800000;
    /**
     * 2 minutes: how long streamLogsUntilPodsAreDone keeps retrying a pod listing that fails
     * transiently before it stops streaming.
     */
    public static final long LOG_POLL_WAIT_TIMEOUT = 120000;

    /**
     * Line subscription that watches pod event output for a node running low on ephemeral storage.
     * On the first match it adds a disk-full warning carrying that line to the current job
     * activity's status. Later matching lines are ignored, so the warning is added at most once
     * per sniffer, and a current activity must exist when a line matches.
     */
    public static class PodEventsSniffer implements DKUtils.LineSubscription {

        private boolean lowOnEphemeralStorageSeen = false;
        private final Pattern lowOnEphemeralStorage = Pattern.compile("^.*The node was low on resource: ephemeral-storage.*$");

        @Override
        public void handle(String line, boolean replace) throws IOException {
            if (!lowOnEphemeralStorageSeen && lowOnEphemeralStorage.matcher(line).matches()) {
                JobContext.getCurrentActivityObj().getStatus().messages.withWarningV(SparkCodes.WARN_SPARK_TASK_DISKFULL, line);
                lowOnEphemeralStorageSeen = true;
            }
        }

        @Override
        public void close() throws IOException {}
    }


    // Container name (as in `kubectl logs jobs/$nameOfJob -c $POD_MAIN_CONTAINER_NAME`) used when launching a container exec job in Kubernetes
    private static final String POD_MAIN_CONTAINER_NAME = "c";
    
    private static final DKULogger logger = DKULogger.getLogger("dku.containers.kubernetes");
    /**
     * Label key that getJobConf sets to daltetra-exec on every job manifest it builds.
     */
    private static final String DKU_JOBGROUP = "jobgroup";

    /**
     * Lets waitForJob attach a caller-specific message code when a failed pod's container was
     * OOMKilled; with a null provider the exception carries no code.
     */
    public interface KubernetesFailureCodeProvider {
        /**
         * Provides a user-facing code for an inferred abnormal termination
         */
        InfoMessage.MessageCode codeForOOMKilled(); 
    }
}
