/*
 * Builds Kubernetes manifests by loading YAML templates from the resource directory and replacing
 * scalar tokens and indented '# __KEY__' comment lines with generated blocks. It also drives
 * kubectl as an external process to create, watch, stream logs from and delete pods, jobs and
 * deployments. Every kubectl call is assembled by getKubeCtlCommand, which adds context, namespace
 * and timeout flags, and is paired with getKubeCtlEnv for KUBECONFIG; most calls first take a
 * permit from one shared named rate limiter. Labels and annotations are collected in
 * LabelsAndAnnotations from the compute resource usage context and from JSON extra settings, then
 * written into templates by fillLabelsAndAnnotations. Polling helpers sort kubectl stderr into
 * transient, not-yet-started or fatal through configurable regexes, and KubernetesPod and
 * KubernetesJob wrap all this as processes whose start creates the resource and waits for logs
 * before running 'kubectl logs -f'.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.containers.exec.kubernetes.KubernetesPropertySource;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobRunCodes;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.runnables.DSSRunnablesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.ExecutionResults;
import com.daltetra.dip.utils.DKUtils.LineSubscription;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Utility methods that help creating the execution environment (containers, volumes) and calling the underlying
 * binary, kubectl.
 */
public class KubernetesExecUtils {
	/**
	 * Default bound for each of the two waiting phases in waitForLogStart and for the job pod
	 * lookup in KubernetesJob; both read it through the
	 * dku.containerexec.kubernetes.logFetch.startWaitTimeoutMS param, which overrides it.
	 */
	public static final long LOG_START_WAIT_TIMEOUT = 1800000; // 30 minutes in milliseconds
    /**
     * Default for how long streamLogsUntilPodsAreDone keeps retrying the pod lookup after each log
     * stream ends; the dku.containerexec.kubernetes.logFetch.pollWaitTimeoutMS param overrides it.
     */
    public static final long LOG_POLL_WAIT_TIMEOUT = 120000; // 2 minutes in milliseconds

    /**
     * App property read by the create and apply command builders; only the value "false", in any
     * case, adds --validate=false, so any other value, including a typo, keeps validation on.
     */
    public final static String KUBERNETES_VALIDATE_PROPERTY = "containersExec.kubernetes.validateJobConf";
    public final static String KUBERNETES_VALIDATE_DEFAULT = "true";
    
    /**
     * Whitelist regular expression for environment variable names
     */
    public final static Pattern ALLOWED_ENV_VARS = Pattern.compile("[-._a-zA-Z][-._a-zA-Z0-9]*");

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private KubernetesExecUtils() {}

    /**
     * Generate the appropriate kubectl command for running a resource (jobs, deployment)
     */
    public static String[] getKubeCtlCommand(AuthCtx authCtx, @Nullable String projectKey, @Nullable String requestTimeout, @Nullable ImageBuildConfig buildConfig, ContainerExecRuntimeConfig containerConfig, boolean maybeCreateNamespace, String... command) throws IOException, InterruptedException {
        // Fails before any namespace lookup or creation when the config allows neither a default
        // cluster nor the builtin one, so no kubectl command is ever built for that case.
        if (containerConfig.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId){
            throw new RuntimeException("No default Kubernetes cluster selected and option `use builtin Kubernetes cluster` is disabled");
        }

        // A blank context adds no --context flag, leaving kubectl on the current context of the
        // kubeconfig chosen by getKubeCtlEnv.
        boolean withContext = StringUtils.isNotBlank(containerConfig.kubernetesRuntimeConfig.kubeCtlContext);
        // A namespace flag already present in the caller's arguments takes precedence: the managed
        // namespace is then not added, although it is still resolved, and possibly created, below.
        boolean alreadyHasNamespace = false;
        for (String arg : command) {
            if ("--namespace".equals(arg) || "-n".equals(arg)) {
                alreadyHasNamespace = true;
            }
        }
        // With maybeCreateNamespace the namespace service may create the project's namespace
        // before kubectl runs; polling and log helpers pass false and only look the namespace up.
        String managedNamespace = maybeCreateNamespace
                ? KubernetesNamespacesService.getOrCreateNamespace(authCtx, projectKey, buildConfig, containerConfig.kubernetesRuntimeConfig)
                : KubernetesNamespacesService.getNamespace(authCtx, projectKey, containerConfig.kubernetesRuntimeConfig);
        boolean withNamespace = StringUtils.isNotBlank(managedNamespace) && !alreadyHasNamespace;

        boolean withTimeout = StringUtils.isNotBlank(requestTimeout);

        // The array is sized exactly so every slot gets filled. Example: command {get, pod, p1}
        // with a context, a namespace ns and no timeout gives 3 + 1 + 2 + 2 = 8 entries: kubectl
        // --context <ctx> --namespace ns get pod p1.
        String[] result = new String[
                command.length + 1 // kubectl + command
                + (withContext ? 2 : 0) // --context + context (optional)
                + (withNamespace ? 2 : 0) // --namespace + namespace (optional)
                + (withTimeout ? 2 : 0) // --request-timeout + duration (optional)
        ];
        result[0] = "kubectl";

        // Global flags go between kubectl and the subcommand; the caller's arguments are copied
        // last, in their original order.
        int i = 1;
        if (withContext) {
            result[i++] = "--context";
            result[i++] = containerConfig.kubernetesRuntimeConfig.kubeCtlContext;
        }
        if (withNamespace) {
            result[i++] = "--namespace";
            result[i++] = managedNamespace;
        }
        if (withTimeout) {
            result[i++] = "--request-timeout";
            result[i++] = requestTimeout;
        }
        for (String chunk : command) {
            result[i++] = chunk;
        }
        return result;
    }

    /**
     * Throws when no cluster can be chosen at all: no default cluster and the builtin one
     * disabled.
     */
    public static void checkClusterAvailability(ContainerExecUtils.KubernetesRuntimeConfig kubernetesConfig) {
        if (kubernetesConfig.noImplicitK8sClusterAndNoDefaultClusterId) {
            throw new RuntimeException("No default Kubernetes cluster selected and option `use builtin Kubernetes cluster` is disabled");
        }
    }

    /**
     * Same as the full variant, with no --request-timeout flag.
     */
    public static String[] getKubeCtlCommand(AuthCtx authCtx, @Nullable String projectKey, @Nullable ImageBuildConfig buildConfig, ContainerExecRuntimeConfig containerConfig, boolean maybeCreateNamespace, String... command) throws IOException, InterruptedException {
        return getKubeCtlCommand(authCtx, projectKey, null, buildConfig, containerConfig, maybeCreateNamespace, command);
    }

    /**
     * Variant without a request timeout and without an image build config for the namespace
     * service.
     */
    public static String[] getKubeCtlCommand(AuthCtx authCtx, @Nullable String projectKey, ContainerExecRuntimeConfig containerConfig, boolean maybeCreateNamespace, String... command) throws IOException, InterruptedException {
        return getKubeCtlCommand(authCtx, projectKey, null, null, containerConfig, maybeCreateNamespace, command);
    }

    /**
     * Builds a command with only the optional --context flag, for calls that must not be scoped to
     * a project namespace; it neither looks up nor creates a namespace, but still rejects configs
     * with no usable cluster.
     */
    public static String[] getKubeCtlCommandNoNamespace(AuthCtx authCtx, ContainerExecRuntimeConfig containerConfig, String... command) throws IOException, InterruptedException {
        if (containerConfig.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId){
            throw new RuntimeException("No default Kubernetes cluster selected and option `use builtin Kubernetes cluster` is disabled");
        }

        boolean withContext = StringUtils.isNotBlank(containerConfig.kubernetesRuntimeConfig.kubeCtlContext);

        // One slot for kubectl, two for the optional context pair, then the caller's arguments
        // unchanged.
        String[] result = new String[command.length + 1 + (withContext ? 2 : 0)];
        result[0] = "kubectl";

        int i = 1;
        if (withContext){
            result[i++] = "--context";
            result[i++] = containerConfig.kubernetesRuntimeConfig.kubeCtlContext;
        }
        for (String chunk : command){
            result[i++] = chunk;
        }
        return result;
    }

    /**
     * Get Kubernetes environment variables for running kubectl.
     */
    public static Map<String, String> getKubeCtlEnv(ContainerExecRuntimeConfig containerConfig){
        // Only KUBECONFIG is ever set; callers merge this map into the process environment, so
        // with a blank path kubectl keeps its own default config lookup.
        Map<String, String> env = Maps.newHashMap();
        if(StringUtils.isNotBlank(containerConfig.kubernetesRuntimeConfig.kubeConfigPath)){
            env.put("KUBECONFIG", containerConfig.kubernetesRuntimeConfig.kubeConfigPath);
        }
        return env;
    }

    /**
     * Get a kubectl create command, honoring the validation property from the app settings
     */
    public static String[] getKubeCtlCreateCommand(AuthCtx authCtx, String projectKey, ImageBuildConfig buildConfig, ContainerExecRuntimeConfig containerConfig, String... args) throws IOException, InterruptedException {
        String[] command;

        // Validation is skipped only when the property is "false" ignoring case; the extra last
        // slot then holds --validate=false. Example: args {-f, pod.yaml} give {create, -f,
        // pod.yaml, --validate=false}, before kubectl and the global flags are prepended.
        if(ApplicationConfigurator.getProperty(KUBERNETES_VALIDATE_PROPERTY, KUBERNETES_VALIDATE_DEFAULT).equalsIgnoreCase("false")){
            command = new String[args.length + 2];
            command[command.length - 1] = "--validate=false";
        } else {
            command = new String[args.length + 1];
        }

        // The subcommand takes slot 0 and the arguments are copied right after it, which leaves
        // the last slot free for the validation flag when one was allocated.
        command[0] = "create";
        System.arraycopy(args, 0, command, 1, args.length);
        // Creation passes maybeCreateNamespace=true so the target namespace exists before kubectl
        // create runs.
        return getKubeCtlCommand(authCtx, projectKey, buildConfig, containerConfig, true, command);
    }

    /**
     * Same layout as getKubeCtlCreateCommand with apply as the subcommand, including the optional
     * trailing --validate=false and namespace creation.
     */
    public static String[] getKubeCtlApplyCommand(AuthCtx authCtx, String projectKey, ImageBuildConfig buildConfig, ContainerExecRuntimeConfig containerConfig, String... args) throws IOException, InterruptedException {
        String[] command;

        if(ApplicationConfigurator.getProperty(KUBERNETES_VALIDATE_PROPERTY, KUBERNETES_VALIDATE_DEFAULT).equalsIgnoreCase("false")){
            command = new String[args.length + 2];
            command[command.length - 1] = "--validate=false";
        } else {
            command = new String[args.length + 1];
        }

        command[0] = "apply";
        System.arraycopy(args, 0, command, 1, args.length);
        return getKubeCtlCommand(authCtx, projectKey, buildConfig, containerConfig, true, command);
    }


    /**
     * Secret names depend on the execution id alone, so the secret written by getTicketSecretConf
     * and any later reference agree on dkusecret-<executionId>.
     */
    public static String getTicketSecretName(String executionId) throws IOException {
        return String.format("dkusecret-%s", executionId);
    }

    /**
     * Single-entry variant: the secret holds only the apiticket data key.
     */
    public static String getTicketSecretConf(String executionId, String secret) throws IOException {
        return getSecretConf(getTicketSecretName(executionId), "Opaque", getSpec("apiticket", secret));
    }

    /**
     * Returns one two-space indented data line for the secret template, with the value UTF-8
     * encoded and then base64 encoded as Kubernetes secret data requires; the trailing '# base64'
     * is only a YAML comment.
     */
    private static String getSpec(String name, String value){
        return String.format("  %s: %s # base64", name, Base64.encodeBase64String(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Secret holding the API ticket and the execution secret id, when set
     */
    public static String getTicketSecretConf(String executionId, String apiTicket, String executionSecretId) throws IOException {
        // Each non-blank value becomes one data line; when both are blank the spec is empty and
        // the secret is rendered with no data entries.
        List<String> secrets = new ArrayList<>();

        if (StringUtils.isNotBlank(apiTicket)){
            secrets.add(getSpec("apiticket", apiTicket));
        }
        if (StringUtils.isNotBlank(executionSecretId)){
            secrets.add(getSpec("secret_id", executionSecretId));
        }

        // join with \n
        String spec = secrets.stream().collect(Collectors.joining("\n"));

        return getSecretConf(getTicketSecretName(executionId), "Opaque", spec);
    }

    /**
     * Key and certificate files are read fully into memory; a missing or unreadable file fails
     * with the stream's IOException before the template is touched.
     */
    public static String getTlsSecretConf(String name, String keyPath, String crtPath) throws IOException {
        byte[] key = null;
        byte[] crt = null;

        try (InputStream is = new FileInputStream(keyPath)){
            key = IOUtils.toByteArray(is);
        }

        try (InputStream is = new FileInputStream(crtPath)){
            crt = IOUtils.toByteArray(is);
        }

        // Both values are base64 encoded under the tls.key and tls.crt data names used by the
        // kubernetes.io/tls secret type, each on its own two-space indented line.
        String spec = String.format("  tls.key: %s\n  tls.crt: %s\n",
                Base64.encodeBase64String(key),
                Base64.encodeBase64String(crt)
        );

        return getSecretConf(name, "kubernetes.io/tls", spec);
    }

    /**
     * Each token is replaced literally at every occurrence in the secret template, so the snippet
     * must already carry its own indentation and line breaks.
     */
    private static String getSecretConf(String name, String secretType, String secretSnippet) throws IOException {
        return DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "secret.yaml"))
                .replace("__NAME__", name)
                .replace("__TYPE__", secretType)
                .replace("__SPEC__", secretSnippet);
    }

    public static String getPodConf(AuthCtx submitter, String executionId, String contextProjectKey,
                                    String jobId, String activityId,
                                    LabelsAndAnnotations laa,
                                    Map<String, String> environment, String imageTag,
                                    ContainerExecRuntimeConfig containerConfig) throws IOException {
        // Backend and server addresses come from the remote-run networking settings unless the dev
        // tunnel is enabled.
        String backendHost = RemoteRunNetworkingUtils.getBackendHost();
        String serverHost = RemoteRunNetworkingUtils.getServerHost();

        // With the dev tunnel enabled, both hosts seen by the pod become the loopback address;
        // KubernetesPod starts the tunnel for the pod once its logs are available.
        if (containerConfig != null && containerConfig.getDevTunnelConfig().enabled) {
            backendHost = "127.0.0.1";
            serverHost = "127.0.0.1";
        }

        // Scalar tokens are replaced first with String.replace, which substitutes every
        // occurrence; block placeholders written as '# __KEY__' comment lines are left for the
        // fill helpers below.
        String s = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "pod.yaml"))
                .replace("__DKU_BACKEND_HOST__", backendHost)
                .replace("__DKU_BACKEND_PORT__", RemoteRunNetworkingUtils.getBackendRPCPort())
                .replace("__DKU_BACKEND_PROTOCOL__", RemoteRunNetworkingUtils.getBackendRPCProtocol())
                .replace("__DKU_BASE_PORT__", RemoteRunNetworkingUtils.getBasePort())
                .replace("__DKU_BASE_PROTOCOL__", RemoteRunNetworkingUtils.getBaseProtocol())
                .replace("__DKU_BASE_CERT__", RemoteRunNetworkingUtils.getBaseSslCertificateAsB64())
                .replace("__DKU_SERVER_HOST__", serverHost)
                .replace("__DKU_SERVER_PORT__", String.valueOf(RemoteRunNetworkingUtils.getServerPort()))
                .replace("__DKU_SERVER_KIND__", String.valueOf(RemoteRunNetworkingUtils.getServerKind()))
                .replace("__DKU_SERVER_PROTOCOL__", String.valueOf(RemoteRunNetworkingUtils.getServerProtocol()))
                .replace("__DKU_SERVER_CERT__", EncryptedRPC.getPEMCertificateTextB64orNA())
                .replace("__DKU_IMAGE_ID__", imageTag)
                .replace("__DKU_IMAGE_PULL_POLICY__", containerConfig.getKubernetesImagePullPolicy());

        // The temporary directory inside the container is fixed to /tmp, and the execution id
        // token is substituted everywhere it appears.
        String podDesc = s
                .replace("__DKU_TMPDIR__", "/tmp")
                .replace("__DKU_EXECUTION_ID__", executionId);

        // Merges the container config flags with the caller's environment; fillEnv later drops
        // reserved names and names with forbidden characters.
        Map<String, String> env = ContainerExecUtils.getContainerExecEnvironmentFlags(containerConfig, environment);

        // Defaults are added with putIfAbsent, so annotations already set by the caller or by
        // extra annotation settings keep their values; this must run before
        // fillLabelsAndAnnotations writes the map into the template.
        getDefaultBarePodAnnotations().forEach(laa.annotations::putIfAbsent);
        // Order among these fills matters where snippets carry placeholders: fillSecurityContext
        // runs before fillInitContainers, so the init container fills its own security context
        // first. fillEnv, fillVolumes and fillAutomountServiceAccountToken require their
        // placeholders and throw IllegalStateException if the template lacks them.
        podDesc = fillLabelsAndAnnotations(laa, podDesc);
        podDesc = fillEnv(env, podDesc, containerConfig);
        podDesc = fillResources(containerConfig.kubernetesRuntimeConfig.kubernetesResources, podDesc);
        podDesc = fillVolumes(containerConfig, podDesc);
        podDesc = fillSecurityContext(containerConfig, podDesc);
        podDesc = fillInitContainers(containerConfig, podDesc, imageTag);
        // Node selector, affinity and tolerations are copied verbatim at every matching
        // placeholder, each at that placeholder's indentation; blank settings leave the
        // placeholders as comment lines.
        podDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", containerConfig.kubernetesRuntimeConfig.nodeSelector, podDesc);
        podDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", containerConfig.kubernetesRuntimeConfig.affinity, podDesc);
        podDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", containerConfig.kubernetesRuntimeConfig.tolerations, podDesc);
        podDesc = setupImagePullSecretsManifestSection(containerConfig.kubernetesRuntimeConfig.imagePullSecretName, podDesc);
        podDesc = fillAutomountServiceAccountToken(containerConfig, podDesc);

        return podDesc;
    }

    /**
     * Sets up the value of image pull secrets in the pod specification.
     * Note that we only support one image pull secret at the moment.
     */
    public static String setupImagePullSecretsManifestSection(String imagePullSecretName, String podDesc) {
        // Only one secret is written, as a two-line block re-indented at every image pull secret
        // placeholder; an empty name leaves those placeholders as comment lines.
        if (StringUtils.isNotEmpty(imagePullSecretName)) {
        	String imagePullSecretsSection =
          			  "imagePullSecrets:\n"
					+ "- name: " + imagePullSecretName +"\n";
          	podDesc = KubernetesExecUtils.fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_IMAGE_PULL_SECRETS__",
          			imagePullSecretsSection,
          			podDesc);
        }
        return podDesc;
    }

    /**
     * Labels pass through sanitize on every put and stay private so that rule cannot be bypassed;
     * annotations are a public map stored exactly as given.
     */
    public static class LabelsAndAnnotations {
        private Map<String, String> labels = new HashMap<>();
        public Map<String, String> annotations = new HashMap<>();

        public Map<String, String> getLabels() {
            // Returns a copy, so callers cannot insert unsanitized labels by editing the result.
            return Maps.newHashMap(labels);
        }

        /**
         * Default put: no left trimming and lowercasing, so putLabel(k, "My Project") stores
         * "my-project".
         */
        public void putLabel(String name, String value) {
            putLabel(name, value, false, true);
        }

        /**
         * The label gets the sanitized value while the annotation keeps the original text, so the
         * exact value survives even when the label had to be altered.
         */
        public void putLabelAndAnnotation(String name, String value) {
            putLabel(name, value);
            putAnnotation(name, value);
        }

        /**
         * trimLeft keeps the end of values longer than 63 characters instead of the start;
         * lowerCase false preserves the original case.
         */
        public void putLabel(String name, String value, boolean trimLeft, boolean lowerCase) {
            labels.put(name, KubernetesExecUtils.sanitize(value, trimLeft, lowerCase));
        }

        public void putLabelAndAnnotation(String name, String value, boolean trimLeft) {
            putLabel(name, value, trimLeft, true);
            putAnnotation(name, value);
        }

        /**
         * Unlike putLabel, leaves an existing value alone; the code studio builder uses it to
         * default the selector label without overriding a caller-supplied one.
         */
        public void putLabelIfNotExists(String name, String value) {
            if (!labels.containsKey(name)) {
                putLabel(name, value);
            }
        }

        /**
         * Each entry is sanitized with the caller's lowercase choice and no left trim; keys
         * already present are overwritten.
         */
        public void putAllLabels(Map<String, String> allLabels, boolean lowercase) {
            for(Map.Entry<String, String> set : allLabels.entrySet()) {
                putLabel(set.getKey(), set.getValue(), false, lowercase);
            }
        }

        public String getLabel(String name) {
            return labels.get(name);
        }

        public void putAnnotation(String name, String value) {
            annotations.put(name, value);
        }
    }

    /*
    List of key / values, as parsed from the JSON extra labels and annotations settings
     */
    public static class ExtraList extends ArrayList<SimpleKeyValue> {
        /**
         * ExtraList is a concrete subclass so JSON.parse can be given a class whose generic
         * superclass names SimpleKeyValue as the element type.
         */
        private static final long serialVersionUID = 1L;
    }

    /**
     * Lets operators switch off the default bare-pod annotations; it is read on every call to
     * getDefaultBarePodAnnotations, so changes apply to the next pod built.
     */
    private static final String DEFAULT_BARE_POD_ANNOTATIONS_ENABLED_PROPERTY = "dku.kubernetes.defaultBarePodAnnotations.enabled";

    /**
     * Immutable defaults merged into bare pod annotations by getPodConf; they mark the pod as not
     * to be evicted or disrupted by node autoscaling while it runs.
     */
    private static final Map<String, String> DEFAULT_BARE_POD_ANNOTATIONS = Map.of(
            "cluster-autoscaler.kubernetes.io/safe-to-evict", "false",
            "karpenter.sh/do-not-disrupt", "true"
    );

    /**
     * Keys holding JSON arrays of key/value pairs applied to every resource; the same names are
     * looked up both in the global app params and in the container config.
     */
    private static final String DKU_KUBERNETES_ALL_EXTRA_LABEL_KEY = "dku.kubernetes.all.extraLabels";
    /**
     * Values listed under this key are added without lowercasing, unlike those under the key
     * above.
     */
    private static final String DKU_KUBERNETES_ALL_CASE_INSENSITIVE_EXTRA_LABEL_KEY = "dku.kubernetes.all.caseSensitiveExtraLabels";
    private static final String DKU_KUBERNETES_ALL_EXTRA_ANNOTATIONS = "dku.kubernetes.all.extraAnnotations";
    /**
     * Default for absent extra settings; it parses to an empty list, so nothing is added.
     */
    private static final String EMPTY_JSON_ARRAY = "[]";


    /**
     * The toggle defaults to true; when off, an empty immutable map is returned, so the
     * putIfAbsent loop over it adds nothing.
     */
    public static Map<String, String> getDefaultBarePodAnnotations(){
        return ApplicationConfigurator.getProperty(DEFAULT_BARE_POD_ANNOTATIONS_ENABLED_PROPERTY, true)
                ? DEFAULT_BARE_POD_ANNOTATIONS
                : Map.of();
    }


    /**
     * Reads the JSON array from the global app params; the ' (global)' suffix only tells the
     * sources apart in the null-entry warning.
     */
    private static void addExtraLabelsFromAppConfig(LabelsAndAnnotations ret, final String dkuKey, final boolean lowerCase, final VariablesContext vc) {
        final String additionalLabels = ApplicationConfigurator.getParams().getParam(dkuKey, EMPTY_JSON_ARRAY);
        addExtraLabels(ret, additionalLabels, dkuKey + " (global)", lowerCase, vc);
    }

    private static void addExtraLabels(LabelsAndAnnotations ret, final String additionalLabels, final String labelInLog, final boolean lowerCase, final VariablesContext vc) {
        // Labels get no left trim and the caller's lowercase choice; sanitizing happens inside
        // putLabel.
        addExtras((key, value) -> ret.putLabel(key, value, false, lowerCase), additionalLabels, "label " + labelInLog, vc);
    }

    private static void addExtraAnnotationsFromAppConfig(final LabelsAndAnnotations ret, final String dkuKey, final VariablesContext vc) {
        final String allExtraAnnotations = ApplicationConfigurator.getParams().getParam(dkuKey, EMPTY_JSON_ARRAY);
        addExtraAnnotations(ret, allExtraAnnotations, dkuKey + " (global)", vc);
    }

    private static void addExtraAnnotations(final LabelsAndAnnotations ret, final String allExtraAnnotations, final String labelInLog, final VariablesContext vc) {
        // Annotations are stored as given, after variable expansion, without any sanitizing.
        addExtras(ret::putAnnotation, allExtraAnnotations, "annotation " + labelInLog, vc);
    }

    private static void addExtras(final BiConsumer<String, String> extraAggregator, final String allExtras, final String loggingValue, final VariablesContext variablesContext) {
        // Parses the JSON array, drops null items produced by empty JSON entries, and folds the
        // pairs into a map where a repeated key keeps its last value, e.g. [{k:a},{k:b}] gives
        // k=b.
        final Map<String, String> extras =
                JSON.<ExtraList>parse(allExtras, ExtraList.class)
                        .stream()
                        .flatMap(nullableSkv -> Optional.ofNullable(nullableSkv).stream())
                        .collect(Collectors.toMap(skv -> skv.key, skv -> skv.value, (firstValue, secondValue) -> secondValue));

        addExtras(extraAggregator, extras, loggingValue, variablesContext);
    }

    /**
     * With a variables context each value is expanded, unresolved references becoming empty text;
     * without one the raw value is used. The aggregator decides whether the pair becomes a
     * sanitized label or a raw annotation.
     */
    private static void addExtras(final BiConsumer<String, String> extraAggregator, final Map<String, String> allExtras, final String loggingValue, final VariablesContext variablesContext) {
        allExtras.entrySet()
                .forEach(nullableSkv -> Optional.ofNullable(nullableSkv).ifPresentOrElse(skv -> {
                            Optional.ofNullable(variablesContext).ifPresentOrElse(
                                    // Expand variables in values when a variables context is available
                                    vc -> extraAggregator.accept(skv.getKey(),
                                            vc.expandEmptyIfUnresolved(skv.getValue())),
                                    () -> extraAggregator.accept(skv.getKey(), skv.getValue()));
                        },
                        () -> logger.warn("Null key in " + loggingValue + ", you may have an empty entry in your JSON string.")));
    }

    /**
     * A blank project key selects the global variables context for expanding extra values.
     */
    public static LabelsAndAnnotations getIdentifiersBasedOnCRUContext(AuthCtx submitter, String executionId, ContainerExecRuntimeConfig containerConfig) {
        return getIdentifiersBasedOnCRUContext(submitter, executionId, containerConfig, "");
    }

    public static LabelsAndAnnotations getIdentifiersBasedOnCRUContext(AuthCtx submitter, String executionId, ContainerExecRuntimeConfig containerConfig, String projectKey) {
        LabelsAndAnnotations ret = new LabelsAndAnnotations();
        String addKey = null;
        ComputeResourceUsageContext ctx = CurrentComputeResourceUsageContext.get();
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        // A project key selects project variables for the submitter, otherwise only global ones,
        // so variable references in extra values resolve against that scope.
        VariablesContext variablesContext = StringUtils.isNotBlank(projectKey) ? variablesService.getForProjectAndUserLogin(projectKey, submitter) : variablesService.getForGlobalAndUserLogin(submitter);
        // Identity entries come first; any later put with the same key overwrites them, since both
        // maps are plain HashMaps.
        ret.putLabelAndAnnotation(DKU_EXEC_SUBMITTER_KEY, submitter.getIdentifier());
        ret.putLabel(DKU_EXECUTION_ID_KEY, executionId);
        ret.putLabelAndAnnotation(DKU_INSTALL_ID_KEY, ApplicationConfigurator.getInstallId());
        String nodeId = ApplicationConfigurator.getNodeId(); // may be null
        if (nodeId != null) {
            ret.putLabel("daltetra.com/dku-node-id", nodeId);
        }
        // Process type and container config name are added only when present and non-blank.
        MainLoggingConfigurator.ProcessType processType = ApplicationConfigurator.getProcessType();
        if (processType != null && !StringUtils.isBlank(processType.name())) {
            ret.putLabel(DKU_PROCESS_TYPE_KEY, processType.name());
        }
        if (containerConfig != null && !StringUtils.isBlank(containerConfig.name)) {
            ret.putLabelAndAnnotation(DKU_CONTAINER_CONF_KEY, containerConfig.name);
        }

        // Extras are applied in a fixed order, each layer overriding earlier ones for equal keys:
        // global settings, then the container config's, then the context-specific labels in the
        // switch, then the per-kind settings under addKey.
        addExtraLabelsFromAppConfig(ret, DKU_KUBERNETES_ALL_EXTRA_LABEL_KEY, true, variablesContext);
        addExtraLabelsFromAppConfig(ret, DKU_KUBERNETES_ALL_CASE_INSENSITIVE_EXTRA_LABEL_KEY, false, variablesContext);
        addExtraAnnotationsFromAppConfig(ret, DKU_KUBERNETES_ALL_EXTRA_ANNOTATIONS, variablesContext);

        // The container config stores the same kind of JSON arrays under the same property names
        // as the global params.
        if (containerConfig != null) {
            addExtraLabels(ret, containerConfig.getProperty(DKU_KUBERNETES_ALL_EXTRA_LABEL_KEY, EMPTY_JSON_ARRAY), DKU_KUBERNETES_ALL_EXTRA_LABEL_KEY, true, variablesContext);
            addExtraLabels(ret, containerConfig.getProperty(DKU_KUBERNETES_ALL_CASE_INSENSITIVE_EXTRA_LABEL_KEY, EMPTY_JSON_ARRAY), DKU_KUBERNETES_ALL_CASE_INSENSITIVE_EXTRA_LABEL_KEY, false, variablesContext);
            addExtraAnnotations(ret, containerConfig.getProperty(DKU_KUBERNETES_ALL_EXTRA_ANNOTATIONS, EMPTY_JSON_ARRAY), DKU_KUBERNETES_ALL_EXTRA_ANNOTATIONS, variablesContext);
        }

        // The compute resource usage context picks the identifier labels and addKey, the prefix of
        // the per-kind extra settings; API deployer deployments use their own prefix and every
        // other labeled kind uses the jobs prefix.
        if (ctx != null) {
            switch (ctx.type) {
                case ANALYSIS_ML_TRAIN:
                    addKey = "dku.kubernetes.jobs";
                    ret.putLabelAndAnnotation(DKU_ANALYSIS_ID_KEY, ctx.analysisId);
                    ret.putLabel("daltetra.com/dku-mltask-id", ctx.mlTaskId);
                    ret.putLabel("daltetra.com/dku-mltask-session-id", ctx.sessionId);
                    break;
                case WEBAPP_BACKEND:
                    addKey = "dku.kubernetes.jobs";
                    ret.putLabelAndAnnotation(DKU_WEBAPP_ID_KEY, ctx.webappId);
                    break;
                case JUPYTER_NOTEBOOK_KERNEL:
                    addKey = "dku.kubernetes.jobs";
                    ret.putLabel(DKU_NOTEBOOK_ID_KEY, ctx.jupyterNotebookId);
                    ret.annotations.put(DKU_NOTEBOOK_ID_KEY, ctx.jupyterNotebookId);
                    break;
                case EDA:
                    addKey = "dku.kubernetes.jobs";
                    ret.putLabelAndAnnotation(DKU_DATASET_NAME_KEY, ctx.datasetName);
                    break;
                case JOB_ACTIVITY:
                    addKey = "dku.kubernetes.jobs";
                    // The job id is trimmed from the left when over 63 characters, keeping its
                    // distinctive end; the activity id is written only as a label.
                    ret.putLabelAndAnnotation(DKU_JOB_ID_KEY, ctx.jobId, true);
                    ret.putLabel(DKU_ACTIVITY_ID_KEY, ctx.activityId, true, true);
                    break;
                case CONTINUOUS_ACTIVITY:
                    addKey = "dku.kubernetes.jobs";
                    ret.putLabelAndAnnotation(DKU_ACTIVITY_ID_KEY, ctx.activityId, true);
                    break;
                case API_DEPLOYER_DEPLOYMENT:
                    addKey = "dku.kubernetes.apideployer";
                    ret.putLabel(DKU_APIDEPLOYER_INFRA_ID_KEY, ctx.apiDeployerInfraId);
                    ret.putLabel("daltetra.com/dku-apideployer-service-id", ctx.apiDeployerServiceId);
                    ret.putLabelAndAnnotation(DKU_APIDEPLOYER_DEPLOYMENT_ID_KEY, ctx.apiDeployerDeploymentId);
                    break;
                case CODE_STUDIO:
                    addKey = "dku.kubernetes.jobs";
                    ret.putLabelAndAnnotation(DKU_CODESTUDIO_ID_KEY, ctx.codeStudioId);
                    break;
                case HF_MODEL:
                    addKey = "dku.kubernetes.jobs";
                    ret.putLabelAndAnnotation(DKU_LLM_ID, ctx.llmId);
                    break;
                // These kinds, like the next group, add no identifiers and leave addKey null, so
                // no per-kind extras are read for them.
                case SAVED_MODEL_OPERATION:
                case MODEL_EVALUATION_OPERATION:
                    logger.warn("Not yet implemented: compute identifiers for resource usage of type " + ctx.type);
                    break;
                case JOB_MAIN_PROCESS:
                case JOB_DEPS_COMPUTATION:
                case SQL_NOTEBOOK:
                    logger.warn("Should not be creating K8S identifiers for a compute resource usage of type " + ctx.type);
                    break;
                default:
                    break;
            }

            // The wildcard project key is not a real project, so it is never written as a label or
            // annotation.
            if (StringUtils.isNotBlank(ctx.projectKey) && !"__DKU_ANY_PROJECT__".equals(ctx.projectKey)) {
                ret.putLabelAndAnnotation(DKU_PROJECT_KEY_KEY, ctx.projectKey);
            }
            // Execution type is added even for kinds the switch does not label, as long as the
            // type is set.
            if (ctx.type != null && StringUtils.isNotEmpty(ctx.type.toString())){
                ret.putLabelAndAnnotation(DKU_EXECUTION_TYPE_KEY, ctx.type.toString());
            }
        }

        // Per-kind keys are the prefix plus .extraLabels, .caseSensitiveExtraLabels or
        // .extraAnnotations, e.g. dku.kubernetes.jobs.extraLabels; each is read from the app
        // params first and then from the container config, which therefore wins on equal keys.
        if (addKey != null) {
            final String customExtraLabelsKey = addKey + ".extraLabels";
            addExtraLabelsFromAppConfig(ret, customExtraLabelsKey, true, variablesContext);

            final String customCaseInsensitiveExtraLabelsKey = addKey + ".caseSensitiveExtraLabels";
            addExtraLabelsFromAppConfig(ret, customCaseInsensitiveExtraLabelsKey, false, variablesContext);

            final String customExtraAnnotationsKey = addKey + ".extraAnnotations";
            addExtraAnnotationsFromAppConfig(ret, customExtraAnnotationsKey, variablesContext);

            if (containerConfig != null) {
                addExtraLabels(ret, containerConfig.getProperty(customExtraLabelsKey, EMPTY_JSON_ARRAY), customExtraLabelsKey, true, variablesContext);
                addExtraLabels(ret, containerConfig.getProperty(customCaseInsensitiveExtraLabelsKey, EMPTY_JSON_ARRAY), customCaseInsensitiveExtraLabelsKey, false, variablesContext);
                addExtraAnnotations(ret, containerConfig.getProperty(customExtraAnnotationsKey, EMPTY_JSON_ARRAY), customExtraAnnotationsKey, variablesContext);
            }
        }

        return ret;
    }


    public static float getKubernetesVersion(ContainerExecRuntimeConfig containerConfig) {
        // The version comes from kubernetes.version, falling back to kubernetes.initial.version
        // and finally to 1.10.
        String initialK8sVersion = containerConfig.getProperty("kubernetes.initial.version", "1.10");
        // Version is encoded as major + 0.001 * minor, any patch version is ignored
        String v = containerConfig.getProperty("kubernetes.version", initialK8sVersion);
        try {
            // Encodes major.minor as major + 0.001 * minor: "1.27.3" gives 1 + 0.027 = 1.027,
            // "1.9" gives 1.009 and a lone "1" parses as 1.0. Non-numeric parts, or an empty
            // string, throw into the catch and yield 1.010.
            String[] chunks = v.trim().split("\\.");
            // An input made only of dots splits into no chunks and is treated as 1.10.
            if (chunks.length == 0) {
                return 1.010f;
            } else if (chunks.length == 1) {
                return Float.parseFloat(chunks[0]);
            } else {
                int major = Integer.parseInt(chunks[0]);
                int minor = Integer.parseInt(chunks[1]);
                return (float)(major + 0.001 * minor);
            }
        } catch (Exception e) {
            logger.warn("Unable to parse kubernetes version in properties : " + v);
            return 1.010f;
        }
    }

    public static String getDeploymentApiVersion(ContainerExecRuntimeConfig containerConfig) {
        // Versions below 1.10 use the beta apps group; e.g. "1.9" encodes as 1.009 and selects
        // apps/v1beta2.
        float k8Sversion = getKubernetesVersion(containerConfig);
        logger.info("Working on K8S version " + k8Sversion);
        return k8Sversion < 1.010f ? "apps/v1beta2" : "apps/v1";
    }

    public static String getAutoscalerApiVersion(ContainerExecRuntimeConfig containerConfig) {
        // Thresholds compare against the encoded version, so 1.26 and later (1.026 and up) get
        // autoscaling/v2; the chosen string also decides the metric syntax in
        // buildScalingCondition.
        float v = getKubernetesVersion(containerConfig);
        if (v < 1.010f) {
            return "autoscaling/v1"; // pre 1.10
        } else if (v < 1.012f) {
            return "autoscaling/v2beta1"; // 1.10 to 1.11
        } else if (v < 1.026f) {
            return "autoscaling/v2beta2"; // 1.12 to 1.25
        } else {
            return "autoscaling/v2";
        }
    }

    public static String padBlock(String block, String padding) {
        // Every line gets a fixed six-space prefix and a trailing newline: "a\nb" becomes "
        // a\n      b\n", and a blank block becomes a single line of six spaces.
        List<String> lines = Lists.newArrayList(StringUtils.defaultIfBlank(block, "").split("\n"));
        return lines.isEmpty() ? "" : "      "  + Joiner.on("\n      ").join(lines) + "\n";

    }


    public static String getDeploymentConfForWebapp(AuthCtx submitter, String executionId, String contextProjectKey,
                                                    LabelsAndAnnotations laa,
                                                    Map<String, String> environment, String imageTag,
                                                    ContainerExecRuntimeConfig containerConfig,
                                                    int nbReplicas,
                                                    String readinessProbe,
                                                    String progressDeadlineSection) throws IOException {
        // The apps API group follows the configured cluster version.
        String apiVersion = getDeploymentApiVersion(containerConfig);

        // The readiness probe string is substituted at the template's readiness path token;
        // replicas are written as a plain integer.
        String s = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "deployment.yaml"))
                .replace("__API_VERSION__", apiVersion)
                .replace("__DKU_BACKEND_HOST__", RemoteRunNetworkingUtils.getBackendHost())
                .replace("__DKU_BACKEND_PORT__", RemoteRunNetworkingUtils.getBackendRPCPort())
                .replace("__DKU_BACKEND_PROTOCOL__", RemoteRunNetworkingUtils.getBackendRPCProtocol())
                .replace("__DKU_BASE_PORT__", RemoteRunNetworkingUtils.getBasePort())
                .replace("__DKU_BASE_PROTOCOL__", RemoteRunNetworkingUtils.getBaseProtocol())
                .replace("__DKU_BASE_CERT__", RemoteRunNetworkingUtils.getBaseSslCertificateAsB64())
                .replace("__DKU_SERVER_HOST__", RemoteRunNetworkingUtils.getServerHost())
                .replace("__DKU_SERVER_PORT__", String.valueOf(RemoteRunNetworkingUtils.getServerPort()))
                .replace("__DKU_SERVER_KIND__", String.valueOf(RemoteRunNetworkingUtils.getServerKind()))
                .replace("__DKU_SERVER_PROTOCOL__", String.valueOf(RemoteRunNetworkingUtils.getServerProtocol()))
                .replace("__DKU_SERVER_CERT__", EncryptedRPC.getPEMCertificateTextB64orNA())
                .replace("__DKU_IMAGE_ID__", imageTag)
                .replace("__NB_REPLICAS__", Integer.toString(nbReplicas))
                .replace("__DKU_READINESS_PATH__", readinessProbe)
                ;

        String deploymentDesc = s
                .replace("__DKU_TMPDIR__", "/tmp")
                .replace("__DKU_EXECUTION_ID__", executionId);

        // Project variables are used only to expand the topology spread constraints below.
        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProject(contextProjectKey);

        Map<String, String> env = ContainerExecUtils.getContainerExecEnvironmentFlags(containerConfig, environment);

        deploymentDesc = fillEnv(env, deploymentDesc, containerConfig);
        deploymentDesc = fillLabelsAndAnnotations(laa, deploymentDesc);
        deploymentDesc = fillResources(containerConfig.kubernetesRuntimeConfig.kubernetesResources, deploymentDesc);
        deploymentDesc = fillVolumes(containerConfig, deploymentDesc);
        deploymentDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", containerConfig.kubernetesRuntimeConfig.nodeSelector, deploymentDesc);
        deploymentDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", containerConfig.kubernetesRuntimeConfig.affinity, deploymentDesc);
        deploymentDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", containerConfig.kubernetesRuntimeConfig.tolerations, deploymentDesc);
        // The progress deadline placeholder must exist whenever a non-blank section is passed; an
        // empty section leaves it untouched.
        deploymentDesc = fillSingleReplacement("__DKU_PROGRESS_DEADLINE_SECONDS__", progressDeadlineSection, deploymentDesc);
        
        String tsc = containerConfig.kubernetesRuntimeConfig.deploymentTopologySpreadConstraints;
        // Blank constraints are passed through and leave the placeholder as a comment; otherwise
        // variables are expanded, unresolved ones becoming empty, just before insertion.
        deploymentDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOPOLOGY_SPREAD_CONSTRAINTS__", StringUtils.isBlank(tsc) ? tsc : vc.expandEmptyIfUnresolved(tsc), deploymentDesc); // resolve variables late and if possible

        deploymentDesc = setupImagePullSecretsManifestSection(containerConfig.kubernetesRuntimeConfig.imagePullSecretName, deploymentDesc);
        deploymentDesc = fillSecurityContext(containerConfig, deploymentDesc);
        deploymentDesc = fillInitContainers(containerConfig, deploymentDesc, imageTag);
        deploymentDesc = fillAutomountServiceAccountToken(containerConfig, deploymentDesc);

        return deploymentDesc;
    }

    public static String getDeploymentConfForCodeStudio(AuthCtx submitter, CodeStudioMeta.CodeStudioLaunchSpec launchSpec, CodeStudioMeta.CodeStudioLaunchEnv launchEnv, String imageTag) throws IOException {
        String apiVersion = getDeploymentApiVersion(launchEnv.containerConfig);

        // Launch values are added to the project/user context so the later expansions of extra
        // labels, per-port URLs, the probe URL and spread constraints can refer to them.
        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProjectAndUserLogin(launchEnv.projectKey, submitter);
        vc.add("executionId", launchEnv.executionId);
        vc.add("imageTag", imageTag);
        vc.add("baseUrl", launchEnv.baseUrlLNT);

        // Each synced zone publishes its own variables through the handler that lookup returns for
        // its zone id.
        for (CodeStudioMeta.SyncZoneInstance synced : launchSpec.syncedZones) {
            CodeStudioSyncZones.lookup(synced.zone).addAsVariable(vc, synced);
        }

        // label selection
        LabelsAndAnnotations laa = new LabelsAndAnnotations();
        // Launch labels keep their case; extra labels go through the two-argument putLabel and are
        // therefore lowercased after variable expansion.
        laa.putAllLabels(launchEnv.labels, false);
        addExtras(laa::putLabel, launchSpec.extraLabels, "launchSpec extraLabels", vc);
        // The execution id label is only a default; whatever value ends up there, already
        // sanitized, becomes the deployment's selector.
        laa.putLabelIfNotExists(DKU_EXECUTION_ID_KEY, launchEnv.executionId);
        String selector = laa.getLabel(DKU_EXECUTION_ID_KEY);
        // Launch annotations are copied raw, then extra annotations are expanded and may override
        // them.
        laa.annotations.putAll(launchEnv.annotations);
        addExtras(laa::putAnnotation, launchSpec.extraAnnotations, "launchSpec extraAnnotations", vc);

        // Starts from an empty caller environment; synced zones then add their own entries.
        Map<String, String> env = ContainerExecUtils.getContainerExecEnvironmentFlags(launchEnv.containerConfig, Maps.newHashMap());
        for (CodeStudioMeta.SyncZoneInstance synced : launchSpec.syncedZones) {
            CodeStudioSyncZones.lookup(synced.zone).addInMap(env, synced);
        }

        // For each exposed port the per-port URL template is expanded with exposedPort set to that
        // port; the result is published as an env var and as variable baseUrlPort<port>. The
        // public-port comparison below unboxes containerPort only after its null check.
        for (CodeStudioMeta.ExposedCodeStudioPort exposedPort : launchSpec.exposedPorts) {
            vc.add("exposedPort", Integer.toString(exposedPort.port));
            String baseUrlForPort = vc.expandAllowUnresolved(launchEnv.baseUrlLNTPerPort);
            env.put("DKU_CODE_STUDIO_BROWSER_PATH_" + exposedPort.port, baseUrlForPort);
            vc.add("baseUrlPort" + exposedPort.port, baseUrlForPort);
            // 0 when the container port differs from the exposed port, 1 otherwise
            env.put("DKU_CODE_STUDIO_IS_PUBLIC_PORT_" + exposedPort.port, (exposedPort.containerPort != null && exposedPort.containerPort != exposedPort.port) ? "0" : "1");
        }

        if (EncryptedRPC.enabled()) { // provide RPC cert if encryption is enabled
            env.put("DKU_SERVER_CERT", EncryptedRPC.getPEMCertificateText());
        }

        // Stays empty when no probe applies, so the readiness placeholder is left as a comment
        // line.
        String rdyProbe = "";


        // TCP readiness checks the first exposed port, mapped to its container port when one is
        // set; e.g. port 8080 with container port 8888 probes 8888. No exposed port means no
        // probe.
        if (launchSpec.useTcpReadiness) {
            if (launchSpec.exposedPorts.isEmpty())  {
                logger.warn("No exposed service to use a port from, not adding a readiness probe");
            } else {
                CodeStudioMeta.ExposedCodeStudioPort exposedPort = launchSpec.exposedPorts.get(0);
                int outsidePort = exposedPort.containerPort == null ? exposedPort.port : exposedPort.containerPort;
                rdyProbe = "readinessProbe:\n" +
                        "  tcpSocket:\n" +
                        "    port: " + outsidePort + "\n" +
                        "  initialDelaySeconds: 2\n" +
                        "  periodSeconds: 10\n" +
                        "  timeoutSeconds: 2\n";
            }
        } else if (StringUtils.isNotBlank(launchSpec.readinessProbeUrl)) {
            // The probe URL is expanded first, so it may refer to launch variables such as a
            // per-port base URL.
            String readinessProbeUrl = vc.expandAllowUnresolved(launchSpec.readinessProbeUrl);
            try {
                HttpGetActionParts probeParts = getProbeParts(readinessProbeUrl);
                rdyProbe = "readinessProbe:\n  httpGet:\n";

                if (StringUtils.isNotBlank(probeParts.scheme)) {
                    // Only HTTP and HTTPS are accepted and written in uppercase; any other scheme
                    // is dropped with a warning, so the probe keeps its default scheme.
                    if ("http".equalsIgnoreCase(probeParts.scheme) || "https".equalsIgnoreCase(probeParts.scheme)) {
                        rdyProbe += "    scheme: " + probeParts.scheme.toUpperCase() + "\n";
                    } else {
                        logger.warn("Invalid scheme for probe, ignoring (defaulting to http): " + probeParts.scheme);
                    }
                }
                if (StringUtils.isNotBlank(probeParts.host)) {
                    rdyProbe += "    host: \"" + probeParts.host + "\"\n";
                }
                // Port 0 means the URL had none, and no port line is written. A port equal to an
                // exposed port is translated to that port's container port, e.g. a URL on :8080
                // with 8080 mapped to 8888 probes 8888.
                if (probeParts.port > 0) {
                    // map an exposed port to its container port
                    int port = probeParts.port;
                    for (CodeStudioMeta.ExposedCodeStudioPort exposedPort : launchSpec.exposedPorts) {
                        if (exposedPort.port == port) {
                            if (exposedPort.containerPort != null) {
                                port = exposedPort.containerPort;
                            }
                            break;
                        }
                    }
                    rdyProbe += "    port: " + port + "\n";
                }
                // A root path is omitted and left to the probe's default path.
                if (StringUtils.isNotBlank(probeParts.path) && !"/".equals(probeParts.path)) {
                    rdyProbe += "    path: \"" + probeParts.path + "\"\n";
                }
                // Each header becomes a quoted name/value item under httpHeaders.
                if (!launchSpec.readinessProbeHeaders.isEmpty()) {
                    rdyProbe += "    httpHeaders:\n";
                    for (SimpleKeyValue header : launchSpec.readinessProbeHeaders) {
                        rdyProbe += "    - name: \"" + header.key + "\"\n      value: \"" + header.value + "\"\n";
                    }
                }
                rdyProbe += "  initialDelaySeconds: 2\n" +
                        "  periodSeconds: 20\n" +
                        "  timeoutSeconds: 2\n";
            } catch (Exception e) {
                // Parsing failures are logged instead of propagated, so the launch continues.
                logger.warn("Readiness probe url is invalid, skipping probe", e);
            }
        }

        String template = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "code-studio.yaml"));

        // regular max time before assuming the pod never started
        int startupProbePeriodSeconds = 10;
        // Defaults: 30 failed checks 10 s apart give a 300 s startup window, and the rollout
        // progress deadline is 600 s.
        int startupProbeFailureThreshold = 30;
        int progressDeadlineSeconds = 10 * 60;

        // Example: a 15 minute sync timeout gives a 900 s deadline and a threshold of (900 - 20 -
        // 5) / 10 = 87 checks by integer division, so the startup probe gives up at about 870 s,
        // before the deadline.
        if (launchSpec.initialSyncTimeoutInMinutes != null) {
            // derive the deadline and the startup probe threshold from the initial sync timeout
            progressDeadlineSeconds = launchSpec.initialSyncTimeoutInMinutes * 60;
            startupProbeFailureThreshold = (progressDeadlineSeconds - 20 - 5) / startupProbePeriodSeconds;
        }
        // The selector and execution id are substituted here; the API ticket is base64 encoded, or
        // left empty when absent.
        String s = template
                .replace("__API_VERSION__", apiVersion)
                .replace("__DKU_EXECUTION_ID__", launchEnv.executionId)
                .replace("__DKU_SELECTOR__", selector)
                .replace("__DKU_IMAGE_ID__", imageTag)
                .replace("__DKU_BACKEND_HOST__", RemoteRunNetworkingUtils.getBackendHost())
                .replace("__DKU_BACKEND_PORT__", RemoteRunNetworkingUtils.getBackendRPCPort())
                .replace("__DKU_BACKEND_PROTOCOL__", RemoteRunNetworkingUtils.getBackendRPCProtocol())
                .replace("__DKU_BASE_PORT__", RemoteRunNetworkingUtils.getBasePort())
                .replace("__DKU_BASE_PROTOCOL__", RemoteRunNetworkingUtils.getBaseProtocol())
                .replace("__DKU_BASE_CERT__", RemoteRunNetworkingUtils.getBaseSslCertificateAsB64())
                .replace("__DKU_CODE_STUDIO_BROWSER_PATH__", launchEnv.baseUrlLNT)
                .replace("__DKU_DEFAULT_PROJECT_KEY__", launchEnv.projectKey)
                .replace("__DKU_CURRENT_PROJECT_KEY__", launchEnv.projectKey)
                .replace("__DKU_API_TICKET__", launchEnv.apiTicket != null ? Base64.encodeBase64String(launchEnv.apiTicket.getBytes(StandardCharsets.UTF_8)) : "")
                .replace("__DKU_KUBERNETES_STARTUP_PROBE_PERIOD_SECONDS__", String.valueOf(startupProbePeriodSeconds))
                .replace("__DKU_KUBERNETES_STARTUP_PROBE_FAILURE_THRESHOLD__", String.valueOf(startupProbeFailureThreshold))
                .replace("__PROGRESS_DEADLINE_SECONDS__", String.valueOf(progressDeadlineSeconds))
                ;

        s = s
                .replace("__DKU_TMPDIR__", "/tmp");
        s = setupImagePullSecretsManifestSection(launchEnv.containerConfig.kubernetesRuntimeConfig.imagePullSecretName, s);
        // Container ports use the container-side number of each exposed port.
        s = fillContainerPorts(launchSpec.exposedPorts, s);
        s = fillEnv(env, s, launchEnv.containerConfig);
        s = fillLabelsAndAnnotations(laa, s);
        s = fillResources(launchEnv.containerConfig.kubernetesRuntimeConfig.kubernetesResources, s);
        s = fillVolumes(launchEnv.containerConfig, s);

        // The readiness probe can appear at several placeholders, each copy re-indented to its own
        // level.
        s = fillPotentiallyMultipleReplacement("__DKU_CONTAINER_READINESS_PROBE__", rdyProbe, s);
        s = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", launchEnv.containerConfig.kubernetesRuntimeConfig.nodeSelector, s);
        s = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", launchEnv.containerConfig.kubernetesRuntimeConfig.affinity, s);
        s = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", launchEnv.containerConfig.kubernetesRuntimeConfig.tolerations, s);

        String tsc = launchEnv.containerConfig.kubernetesRuntimeConfig.deploymentTopologySpreadConstraints;
        s = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOPOLOGY_SPREAD_CONSTRAINTS__", StringUtils.isBlank(tsc) ? tsc : vc.expandEmptyIfUnresolved(tsc), s); // resolve variables late and if possible

        s = fillSecurityContext(launchEnv.containerConfig, s);
        s = fillInitContainers(launchEnv.containerConfig, s, imageTag);
        s = fillAutomountServiceAccountToken(launchEnv.containerConfig, s);

        return s;
    }



    public static String getReplicaSetConfForContinuous(AuthCtx submitter, String executionId, String contextProjectKey,
            LabelsAndAnnotations laa,
            Map<String, String> environment, String imageTag,
            ContainerExecRuntimeConfig containerConfig, int nbReplicas) throws IOException {
        // Uses the same apps API version selection as the deployment builders.
        String apiVersion = getDeploymentApiVersion(containerConfig);

        String s = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "replicaset.yaml"))
                .replace("__API_VERSION__", apiVersion)
                .replace("__DKU_BACKEND_HOST__", RemoteRunNetworkingUtils.getBackendHost())
                .replace("__DKU_BACKEND_PORT__", RemoteRunNetworkingUtils.getBackendRPCPort())
                .replace("__DKU_BACKEND_PROTOCOL__", RemoteRunNetworkingUtils.getBackendRPCProtocol())
                .replace("__DKU_BASE_PORT__", RemoteRunNetworkingUtils.getBasePort())
                .replace("__DKU_BASE_PROTOCOL__", RemoteRunNetworkingUtils.getBaseProtocol())
                .replace("__DKU_BASE_CERT__", RemoteRunNetworkingUtils.getBaseSslCertificateAsB64())
                .replace("__DKU_SERVER_HOST__", RemoteRunNetworkingUtils.getServerHost())
                .replace("__DKU_SERVER_PORT__", String.valueOf(RemoteRunNetworkingUtils.getServerPort()))
                .replace("__DKU_SERVER_KIND__", String.valueOf(RemoteRunNetworkingUtils.getServerKind()))
                .replace("__DKU_SERVER_PROTOCOL__", String.valueOf(RemoteRunNetworkingUtils.getServerProtocol()))
                .replace("__DKU_SERVER_CERT__", EncryptedRPC.getPEMCertificateTextB64orNA())
                .replace("__DKU_IMAGE_ID__", imageTag)
                .replace("__NB_REPLICAS__", Integer.toString(nbReplicas))
                .replace("__DKU_EXECUTION_ID__", executionId)
                ;

        VariablesContext vc = SpringUtils.getBean(VariablesService.class).getForProject(contextProjectKey);

        Map<String, String> env = ContainerExecUtils.getContainerExecEnvironmentFlags(containerConfig, environment);

        s = fillEnv(env, s, containerConfig);
        s = fillLabelsAndAnnotations(laa, s);
        s = fillResources(containerConfig.kubernetesRuntimeConfig.kubernetesResources, s);
        s = fillVolumes(containerConfig, s);

        s = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", containerConfig.kubernetesRuntimeConfig.nodeSelector, s);
        s = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", containerConfig.kubernetesRuntimeConfig.affinity, s);
        s = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", containerConfig.kubernetesRuntimeConfig.tolerations, s);

        String tsc = containerConfig.kubernetesRuntimeConfig.deploymentTopologySpreadConstraints;
        s = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOPOLOGY_SPREAD_CONSTRAINTS__", StringUtils.isBlank(tsc) ? tsc : vc.expandEmptyIfUnresolved(tsc), s); // resolve variables late and if possible

        s = setupImagePullSecretsManifestSection(containerConfig.kubernetesRuntimeConfig.imagePullSecretName, s);
        s = fillSecurityContext(containerConfig, s);
        s = fillAutomountServiceAccountToken(containerConfig, s);

        return s;
    }

    public static String getAutoscalerConf(String executionId, String deploymentName, ContainerExecRuntimeConfig containerConfig, K8SAPIDeploymentInfra.K8SDeploymentScaling scaling) throws IOException {
        // Autoscaler and deployment API versions are derived separately because the autoscaler
        // targets the deployment under its own apps group version.
        String apiVersion = getAutoscalerApiVersion(containerConfig);
        String deploymentApiVersion = getDeploymentApiVersion(containerConfig);
        String scalingCondition = buildScalingCondition(scaling, apiVersion);

        Map<String, String> annotations = new HashMap<>();

        // HPA annotations are collected into a map, so a repeated key keeps its last value, and
        // written as a JSON flow mapping; none gives an empty block.
        for (SimpleKeyValue kv : scaling.hpaAnnotations) {
            annotations.put(kv.key, kv.value);
        }

        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");

        String autoScalerDesc = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "autoscaler.yaml"))
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__DEPLOYMENT_NAME__", deploymentName)
                .replace("__API_VERSION__", apiVersion)
                .replace("__DEPLOYMENT_API_VERSION__", deploymentApiVersion)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__NB_REPLICAS__", Integer.toString(scaling.initialReplicas))
                .replace("__MIN_PODS__", Integer.toString(scaling.hpaMinPods))
                .replace("__MAX_PODS__", Integer.toString(scaling.hpaMaxPods))
                .replace("__SCALING_CONDITION__", scalingCondition)
                ;
        return autoScalerDesc;
    }

    public static String getPodDisruptionBudgetConf(String executionId, K8SAPIDeploymentInfra.K8SDeploymentPodDisruptionBudget podDisruptionBudget) throws IOException {
        String pdbCondition;

        // Exactly one of maxUnavailable or minAvailable is written, chosen by the isMaxUnavailable
        // flag.
        if (podDisruptionBudget.isMaxUnavailable) {
            pdbCondition = "maxUnavailable: " + podDisruptionBudget.maxUnavailable;
        } else {
            pdbCondition = "minAvailable: " + podDisruptionBudget.minAvailable;
        }

        String pdbDesc = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "pdb.yaml"))
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__PDB_CONDITION__", pdbCondition)
                ;
        return pdbDesc;
    }

    public static String buildScalingCondition(K8SAPIDeploymentInfra.K8SDeploymentScaling scaling, String apiVersion) throws IOException {
        String scalingCondition;
        // autoscaling/v1 only knows a CPU utilization target, so that line is always written and
        // any custom metric is rejected with an IOException.
        if (apiVersion.equals("autoscaling/v1")) {
            scalingCondition = String.format("  targetCPUUtilizationPercentage: %s\n", Integer.toString(scaling.hpaTargetCPUPercent));
            if (!scaling.hpaMetrics.isEmpty()) {
                throw new IOException("Can use HPA on cpu utilization, cluster is not flagged as version >= 1.10");
            }
        } else {
            // Each metric is built as lines relative to the metrics list; the final join indents
            // them two more spaces. Example: CPU 80 on autoscaling/v2 gives '- type: Resource',
            // 'resource:', 'name: cpu', 'target:', 'type: Utilization', 'averageUtilization: 80'.
            List<String> metricsLines = Lists.newArrayList();
            if (scaling.hpaTargetCPUPercent > 0) {
                metricsLines.add("- type: Resource");
                metricsLines.add("  resource:");
                metricsLines.add("    name: cpu");
                // v2beta1 uses the flat targetAverageUtilization field; v2beta2 and v2 nest the
                // value in a target object.
                if (apiVersion.equals("autoscaling/v2beta1")) {
                    metricsLines.add("    targetAverageUtilization: " + scaling.hpaTargetCPUPercent);
                } else {
                    metricsLines.add("    target:");
                    metricsLines.add("      type: Utilization");
                    metricsLines.add("      averageUtilization: " + scaling.hpaTargetCPUPercent);
                }
            }
            // Memory follows the same pattern; a percent of zero or less omits either resource
            // target.
            if (scaling.hpaTargetMemoryPercent > 0) {
                metricsLines.add("- type: Resource");
                metricsLines.add("  resource:");
                metricsLines.add("    name: memory");
                if (apiVersion.equals("autoscaling/v2beta1")) {
                    metricsLines.add("    targetAverageUtilization: " + scaling.hpaTargetMemoryPercent);
                } else {
                    metricsLines.add("    target:");
                    metricsLines.add("      type: Utilization");
                    metricsLines.add("      averageUtilization: " + scaling.hpaTargetMemoryPercent);
                }
            }
            // Custom metrics: the type, e.g. Pods, heads the entry and its lowercase form (pods:)
            // the nested key. v2beta1 keeps name and target flat; later versions keep name at that
            // level only for Resource, nest it under metric: otherwise, and write a Utilization or
            // AverageValue target.
            for (K8SAPIDeploymentInfra.K8SAutoscalerMetric metric : scaling.hpaMetrics) {
                metricsLines.add("- type: " + metric.type);
                metricsLines.add("  " + metric.type.toLowerCase() + ":");
                if(apiVersion.equals("autoscaling/v2beta1")) {
                    metricsLines.add("    name: " + metric.name);
                    if (metric.utilization) {
                        metricsLines.add("    targetAverageUtilization: " + metric.value);
                    } else {
                        metricsLines.add("    targetAverageValue: " + metric.value);
                    }
                } else {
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
                        metricsLines.add("      averageValue: " + metric.value);
                    }
                }
            }
            // Extra metrics are raw YAML lines appended as they are, so they must be written
            // relative to the metrics list.
            if (StringUtils.isNotBlank(scaling.hpaExtraMetrics)) {
                for (String line : scaling.hpaExtraMetrics.split("\n")) {
                    metricsLines.add(line);
                }
            }
            // Joining with a newline plus two spaces indents every line, e.g. '  metrics:\n  -
            // type: Resource\n    resource:\n...'.
            scalingCondition = "  metrics:\n  " + Joiner.on("\n  ").join(metricsLines) + "\n";
        }
        return scalingCondition;
    }

    public static String makeLabelsOrAnnotationsMap(String name, Map<String, String> map, String indent) {
        return makeLabelsOrAnnotationsMap(name, map, indent, true);
    }

    public static String makeLabelsOrAnnotationsMap(String name, Map<String, String> map, String indent, boolean addNameIfNotEmpty) {
        // An empty map yields an empty string so the template token vanishes; otherwise the map is
        // written as a single-line JSON object, which YAML reads as a flow mapping, e.g. '
        // annotations: {"app":"x"}' with no trailing newline.
        if (map.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Without the name only the JSON object is returned, for callers that write the key
        // themselves.
        if (addNameIfNotEmpty) {
            sb.append(indent);
            sb.append(name);
            sb.append(": ");
        }
        sb.append(JSON.json(map));
        return sb.toString();
    }

    public static String getServiceConf(String namePrefix, String executionId, String specSnippet, Map<String, String> labels, Map<String, String> annotations, Map<String, String> selectors) throws IOException {
        // Prefix and execution id name the service, the spec snippet is inserted as given, and
        // labels, annotations and selectors become flow mappings or vanish when empty.
        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");

        String labelsBlock = makeLabelsOrAnnotationsMap("labels", labels, "  ");
        String selectorsBlock = makeLabelsOrAnnotationsMap("selector", selectors, "  ");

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

    public static String getGatewayConf(String gatewayName, String gatewayClass, String listenersSpec,
                                        Map<String, String> labels, Map<String, String> annotations,
                                        String extraDef) throws IOException {
        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");

        String labelsBlock = makeLabelsOrAnnotationsMap("labels", labels, "  ");
        // A blank class removes the gatewayClassName line entirely.
        String gatewayClassLine = StringUtils.isBlank(gatewayClass) ? "" : String.format("gatewayClassName: %s", gatewayClass);

        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "gateway.yaml"))
                .replace("__GATEWAY_NAME__", gatewayName)
                .replaceAll("__GATEWAYCLASS__", gatewayClassLine)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                .replace("__LISTENERS__", listenersSpec)
                .replace("__EXTRA_DEFINITION__", extraDef)
                ;
        return spec;
    }

    public static String getHttpRouteConf(String namePrefix, String executionId,
                                          String routeName, String gatewayName, String gatewayNamespace, String pathPrefix,
                                          List<String> hostnames, String extraDef, int port, Map<String, String> labels,
                                          Map<String, String> annotations) throws IOException {
        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");

        String labelsBlock = makeLabelsOrAnnotationsMap("labels", labels, "  ");
        // Each hostname is quoted and listed under hostnames:, e.g. [h1, h2] gives '  hostnames:\n
        // - "h1"\n  - "h2"\n'; an empty list removes the block.
        String hostnameBlock = hostnames.isEmpty() ? "" : String.format("  hostnames:\n  - %s\n",
                String.join("\n  - ", hostnames.stream().map(h -> "\"" + h + "\"").toList()));

        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "httproute.yaml"))
                .replace("__NAME_PREFIX__", namePrefix)
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__ROUTE_NAME__", routeName)
                .replace("__GATEWAY_NAME__", gatewayName)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                .replace("__PATH_PREFIX__", pathPrefix)
                .replace("__PORT__", Integer.toString(port))
                .replace("__EXTRA_DEFINITION__", extraDef)
                .replace("__HOSTNAMES__", hostnameBlock)
                ;
        // The gateway namespace placeholder is required and filled only when a namespace is given;
        // otherwise it stays a comment line.
        if (StringUtils.isNotBlank(gatewayNamespace)) {
            spec = fillSingleReplacement("__GATEWAY_NAMESPACE__", String.format("namespace: %s", gatewayNamespace), spec);
        }

        return spec;
    }

    /**
     * The healthcheck templates share one pattern: identifiers replaced literally, labels and
     * annotations as flow mappings or nothing.
     */
    public static String getGKEHealthcheckConf(String healthcheckId, String serviceId, Map<String, String> labels, Map<String, String> annotations) throws IOException {
        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");

        String labelsBlock = makeLabelsOrAnnotationsMap("labels", labels, "  ");

        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "healthcheck_gke.yaml"))
                .replace("__HEALTHCHECK_ID__", healthcheckId)
                .replace("__SERVICE_ID__", serviceId)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                ;
        return spec;
    }

    public static String getEKSLatticeHealthcheckConf(String healthcheckId, String serviceId, int port,
                                                      Map<String, String> labels, Map<String, String> annotations) throws IOException {
        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");
        String labelsBlock = makeLabelsOrAnnotationsMap("labels", labels, "  ");

        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "healthcheck_ekslattice.yaml"))
                .replace("__HEALTHCHECK_ID__", healthcheckId)
                .replace("__SERVICE_ID__", serviceId)
                .replace("__PORT__", Integer.toString(port))
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                ;
        return spec;
    }

    public static String getAzureALBHealthcheckConf(String healthcheckId, String serviceId, Map<String, String> labels, Map<String, String> annotations) throws IOException {
        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");
        String labelsBlock = makeLabelsOrAnnotationsMap("labels", labels, "  ");

        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "healthcheck_azurealb.yaml"))
                .replace("__HEALTHCHECK_ID__", healthcheckId)
                .replace("__SERVICE_ID__", serviceId)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                ;
        return spec;
    }

    /**
     * Filled like the service template, with the backend snippet inserted as given.
     */
    public static String getBackendConfigConf(String namePrefix, String executionId, String backendSnippet, Map<String, String> labels, Map<String, String> annotations) throws IOException {
        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");
        String labelsBlock = makeLabelsOrAnnotationsMap("labels", labels, "  ");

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
     * One TLS entry of an ingress; a null host list becomes an empty one so toYaml can always test
     * it.
     */
    public static class IngressTLS {
        public String secretName;
        public List<String> hosts = Lists.newArrayList();

        public IngressTLS(String secretName, List<String> hosts) {
            this.secretName = secretName;
            this.hosts = hosts == null ? new ArrayList<String>() : hosts;
        }

        public String toYaml() {
            // Example: secret s1 with hosts h1 and h2 gives '  - secretName: s1\n    hosts:\n    -
            // h1\n    - h2'; with no hosts only the secretName line is written.
            if (!hosts.isEmpty()) {
                return String.format("  - secretName: %s\n    hosts:\n    - %s", secretName, Joiner.on("\n    - ").join(hosts));
            } else {
                return String.format("  - secretName: %s", secretName);
            }
        }
    }

    /**
     * Lets callers map an out-of-memory termination to their own message code in waitForPod and
     * waitForJob.
     */
    public interface KubernetesFailureCodeProvider {
        public InfoMessage.MessageCode codeForOOMKilled();
    }

    public static String getIngressConf(String namePrefix, String executionId, int servicePort, @Nullable String servicePortName, String servicePath,
                                        Map<String, String> labels, Map<String, String> annotations, List<IngressTLS> tls, ContainerExecRuntimeConfig containerConfig,
                                        String ingressClassNameSpec) throws IOException {
        String annotationsBlock = makeLabelsOrAnnotationsMap("annotations", annotations, "  ");

        String labelsBlock = makeLabelsOrAnnotationsMap("labels", labels, "  ");

        // TLS entries are rendered one per line under a tls: key; null or empty input removes the
        // block.
        String tlsBlock = (tls != null && !tls.isEmpty()) ? String.format("  tls:\n%s\n", Joiner.on("\n").join(Iterables.transform(tls, new Function<IngressTLS, String>() {
            @Override
            public String apply(IngressTLS x) {
                return x.toYaml();
            }
        }))) : "";

        // A non-blank path adds a 'path:' line ending with the indentation the next template line
        // needs; a blank one removes it.
        String servicePathLine = StringUtils.isNotBlank(servicePath) ? String.format("path: %s\n        ", servicePath) : "";

        float k8Sversion = getKubernetesVersion(containerConfig);
        logger.info("Working on K8S version " + k8Sversion);

        // Clusters below 1.19 (encoded 1.019) use the legacy ingress template, which takes a bare
        // port number or name; newer ones get a 'number: N' or 'name: X' line at the port
        // identifier placeholder.
        boolean usesLegacyApi = k8Sversion < 1.019f;
        String resourceFile = usesLegacyApi ? "ingress_pre1_19.yaml" : "ingress_1_19.yaml";

        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", resourceFile))
                .replace("__NAME_PREFIX__", namePrefix)
                .replace("__DKU_EXECUTION_ID__", executionId)
                .replace("__OPTIONAL_SERVICE_PATH__", servicePathLine)
                .replace("__ANNOTATIONS__", annotationsBlock)
                .replace("__LABELS__", labelsBlock)
                .replace("__TLS__", tlsBlock)
                ;

        if (usesLegacyApi) {
            // A port name, when given, wins over the number in both template forms.
            String servicePortIdentifier = StringUtils.isBlank(servicePortName) ? String.valueOf(servicePort) : servicePortName;
            spec = spec.replace("__SERVICE_PORT__", servicePortIdentifier);
        } else {
            String servicePortIdentifierLine = StringUtils.isBlank(servicePortName) ? "number: %d".formatted(servicePort) : "name: %s".formatted(servicePortName);
            spec = fillSingleReplacement("__DKU_KUBERNETES_SERVICE_PORT_ID__", servicePortIdentifierLine, spec);
        }
        
        // The ingress class spec is optional; blank leaves its placeholder as a comment.
        spec = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_INGRESSCLASSNAME__", ingressClassNameSpec, spec);

        return spec;
    }

    public static List<String> getResourcesLines(ContainerExecUtils.K8SContainerLimits kubernetesResources) {
        List<String> ret = Lists.newArrayList();

        // Nothing is emitted unless a request or a limit exists. Example: a memory request of 512
        // gives resources:, requests:, memory: "512Mi"; zero values are skipped and custom entries
        // follow as key: "value".
        if (kubernetesResources.hasLimits() || kubernetesResources.hasRequests()) {
            ret.add("resources:");
            if (kubernetesResources.hasRequests()) {
                ret.add("  requests:");
                if (kubernetesResources.cpuRequest > 0)
                    ret.add("    cpu: \"" + kubernetesResources.cpuRequest + "\"");
                if (kubernetesResources.memRequestMB > 0)
                    ret.add("    memory: \"" + kubernetesResources.memRequestMB + "Mi\"");
                for (ClusterProperty skv : kubernetesResources.customRequests) {
                    ret.add("    " + skv.key + ": \"" + skv.value + "\"");
                }
            }
            if (kubernetesResources.hasLimits()) {
                ret.add("  limits:");
                if (kubernetesResources.cpuLimit > 0)
                    ret.add("    cpu: \"" + kubernetesResources.cpuLimit + "\"");
                if (kubernetesResources.memLimitMB > 0)
                    ret.add("    memory: \"" + kubernetesResources.memLimitMB + "Mi\"");
                for (ClusterProperty skv : kubernetesResources.customLimits) {
                    ret.add("    " + skv.key + ": \"" + skv.value + "\"");
                }
            }
        }
        return ret;
    }

    public static String fillResources(ContainerExecUtils.K8SContainerLimits kubernetesResources, String k8sDesc) {
        List<String> lines = getResourcesLines(kubernetesResources);
        // The resources placeholder is required only when there is something to write.
        return fillSingleReplacement("__DKU_KUBERNETES_RESOURCES__", lines, k8sDesc);
    }

    public static String fillLabelsAndAnnotations(LabelsAndAnnotations laa, String k8sDesc) {
        // Loops until no '# __DKU_LABELS_AND_ANNOTATIONS__' line remains, since a template can
        // hold several metadata blocks; each match's leading whitespace becomes the indent of the
        // generated lines.
        while (true) {
            Matcher kubLabels = Pattern.compile("^(\\s+)#\\s*__DKU_LABELS_AND_ANNOTATIONS__\n", Pattern.MULTILINE).matcher(k8sDesc);
            if (!kubLabels.find())
                break;

            String out = "";
            String indent = kubLabels.group(1);

            // Labels are always written, even as an empty object; annotations only when the map
            // has entries.
            out += indent + "labels: " + JSON.json(laa.getLabels()) + "\n";
            if (laa.annotations.size() > 0) {
                out += indent + "annotations: " + JSON.json(laa.annotations) + "\n";
            }

            // The first replaceFirst swaps the whole comment line, indent and newline included,
            // for the bare token; the string's replaceFirst then swaps that token for the
            // generated lines, quoted so '$' or backslashes in values stay literal.
            k8sDesc = kubLabels.replaceFirst("__DKU_LABELS_AND_ANNOTATIONS__").replaceFirst("__DKU_LABELS_AND_ANNOTATIONS__", Matcher.quoteReplacement(out));
        }

        return k8sDesc;
    }

    public static String fillContainerPorts(List<CodeStudioMeta.ExposedCodeStudioPort> exposedPorts, String k8sDesc) {
        // Each exposed port becomes a containerPort item using its container-side number.
        String out = "ports:\n";
        for (CodeStudioMeta.ExposedCodeStudioPort exposedPort : exposedPorts) {
            int port = exposedPort.containerPort == null ? exposedPort.port : exposedPort.containerPort;
            out += "- containerPort: " + port + "\n";
        }
        k8sDesc = fillPotentiallyMultipleReplacement("__DKU_CONTAINER_PORTS__", out, k8sDesc);
        return k8sDesc;
    }

    /**
     * Environment variables, labels can be repeated several times in the Kubernetes resource description, thus, the one snippet we add must be copied with exact indentation
     */
    public static String fillPotentiallyMultipleReplacement(String lookupKey, String value, String k8sDesc) {
        // A blank value leaves every placeholder as a YAML comment line, which parsers ignore.
        if (StringUtils.isNotBlank(value)) {
            while (true) {
                // The pattern is rebuilt on each pass because k8sDesc changes, and the loop ends
                // once no '# KEY' line remains. Example: value 'a: 1\nb: 2' at a placeholder
                // indented four spaces yields '    a: 1\n    b: 2\n' there.
                Matcher yamlSection = Pattern.compile("^(\\s+)#\\s*" + lookupKey + "\n", Pattern.MULTILINE).matcher(k8sDesc);
                if (!yamlSection.find()) {
                    break;
                }
                String out = "";
                String indent = yamlSection.group(1);

                for (String valueLine : StringUtils.split(value, '\n')) {
                    out += indent;
                    out += valueLine;
                    out += "\n";
                }

                // note: double replacement required
                k8sDesc = yamlSection.replaceFirst(lookupKey)
                                     .replaceFirst(lookupKey, Matcher.quoteReplacement(out));
            }
        }

        return k8sDesc;
    }

    /**
     * Fail fast if a placeholder substitution is requested but the placeholder is absent.
     */
    private static void requirePlaceholder(Matcher yamlSection, String lookupKey) {
        // find() both checks presence and positions the matcher, so callers may read group(1)
        // afterwards; group(1) without a successful find would throw.
        if (!yamlSection.find()) {
            throw new IllegalStateException(
                    "Placeholder '%s' not found in Kubernetes specification".formatted(lookupKey));
        }
    }

    /**
     * Replace the value of a single replacement item in the Kubernetes resource, using the requested indentation level
     */
    public static String fillSingleReplacement(String lookupKey, List<String> lines, String k8sDesc) {
        // Empty input changes nothing and does not require the placeholder.
        if (!lines.isEmpty()) {
            Matcher yamlSection = Pattern.compile("^(\\s+)#\\s*" + lookupKey + "\n", Pattern.MULTILINE).matcher(k8sDesc);
            // Unlike fillPotentiallyMultipleReplacement, a missing placeholder is an error here.
            requirePlaceholder(yamlSection, lookupKey);
            StringBuilder out = new StringBuilder();
            String indent = yamlSection.group(1);
            for (String line : lines) {
                // Blank lines are dropped, so the inserted block has no empty lines.
                if (StringUtils.isNotBlank(line)) {
                    out.append(indent).append(line).append("\n");
                }
            }
            // The matched comment line is first reduced to the bare token, then the token is
            // replaced by the indented block.
            k8sDesc = yamlSection.replaceFirst(lookupKey)
                                 .replace(lookupKey, out.toString());
        }
        return k8sDesc;
    }

    /**
     * See also {@link #fillSingleReplacement(String, List, String)}
     */
    public static String fillSingleReplacement(String lookupKey, String lines, String k8sDesc) {
        // StringUtils.split on newline drops empty tokens, so an empty string becomes an empty
        // list and changes nothing.
        return fillSingleReplacement(lookupKey, Arrays.asList(StringUtils.split(lines, '\n')), k8sDesc);
    }

    private static String fillEnv(Map<String, String> environment, String k8sDesc, ContainerExecRuntimeConfig containerConfig) {
        // The env placeholder is mandatory; its indentation is reused for every generated item.
        Matcher envMatcher = Pattern.compile("^(\\s+)#\\s*__DKU_ENV__\n", Pattern.MULTILINE).matcher(k8sDesc);
        requirePlaceholder(envMatcher, "__DKU_ENV__");
        StringBuilder envSb = new StringBuilder();
        String envIndentation = envMatcher.group(1);
        Pattern excludedEnvVarsPattern = containerConfig.getExcludedEnvVarsPattern();
        for (Map.Entry<String, String> env : environment.entrySet()) {
            // Names must start with a letter, '-', '.' or '_' and contain only those plus digits;
            // MY_VAR passes, while 1VAR or 'A B' are skipped with a warning.
            if (!ALLOWED_ENV_VARS.matcher(env.getKey()).matches()) {
                logger.warn("Found an env var with forbidden chars. It won't be passed to the container.");
                continue;
            }
            // Names matched by the container config's exclusion pattern are dropped silently.
            if (excludedEnvVarsPattern.matcher(env.getKey()).matches()) {
                continue;
            }
            // These four reserved names are never taken from the map.
            if (env.getKey().matches("^DKU_(?:API_TICKET|BACKEND_HOST|BACKEND_PORT|EXECUTION_ID)$")) {
                continue;
            }
            envSb.append(envIndentation).append("- name: ").append(env.getKey()).append('\n');
            // Order matters: quotes and backslashes get a backslash first, newlines then become
            // the two characters backslash-n, and only then are remaining control characters
            // removed, so line breaks survive while tabs and carriage returns vanish. Example:
            // a"b, a newline, then c becomes a\"b\nc inside the quoted scalar.
            String value = env.getValue().replaceAll("[\"\\\\]", "\\\\$0").replaceAll("\n", "\\\\n").replaceAll("\\p{Cntrl}", ""); // escape quotes, backslashes and newlines, remove control chars
            envSb.append(envIndentation).append("  value: \"").append(value).append("\"\n");
        }

        // A read-only root filesystem adds DKU_READONLY_ROOT_FS=1 after the caller's entries,
        // whatever the map holds.
        if (containerConfig.isReadOnlyRootFilesystem()) {
            envSb.append(envIndentation).append("- name: DKU_READONLY_ROOT_FS\n");
            envSb.append(envIndentation).append("  value: \"1\"\n");
        }

        // note: double replacement required
        k8sDesc = envMatcher.replaceFirst("__DKU_ENV__").replace("__DKU_ENV__", envSb.toString());
        return k8sDesc;
    }

    public static List<String> getVolumesLines(ContainerExecRuntimeConfig containerConfig) {
        List<String> ret = Lists.newArrayList();

        // hostPath volumes are named volume-0, volume-1 and so on in list order;
        // getVolumeMountsLines walks the same list in the same order, so each mount refers to its
        // volume by index.
        if (!containerConfig.kubernetesRuntimeConfig.hostPathVolumes.isEmpty() || containerConfig.kubernetesRuntimeConfig.enableCustomSHM) {

            ret.add("volumes:");
            int volumeId = 0;

            for (ClusterProperty hostPathVolume : containerConfig.kubernetesRuntimeConfig.hostPathVolumes) {
                String volumeName = "volume-" + volumeId;
                ret.add("- name: \"" + volumeName + "\"");
                ret.add("  hostPath:");
                // A hostPath entry's key is the host path and its value the mount path; quotes are
                // escaped for the double-quoted scalar.
                ret.add("    path: \"" + hostPathVolume.key.replace("\"", "\\\"") + "\"");
                volumeId++;
            }

            // Custom shared memory is a memory-backed emptyDir named dshm; a positive size in MB
            // adds a sizeLimit such as "2048Mi".
            if (containerConfig.kubernetesRuntimeConfig.enableCustomSHM) {
                ret.add("- name: \"dshm\"");
                ret.add("  emptyDir:");
                ret.add("    medium: Memory");
                if (containerConfig.kubernetesRuntimeConfig.customSHMValueMB > 0) {
                    ret.add("    sizeLimit: \"" + containerConfig.kubernetesRuntimeConfig.customSHMValueMB + "Mi\"");
                }
            }
        }

        // Don't add user specified additional volumes, they are specified separately
        return ret;
    }

    public static List<String> getVolumeMountsLines(ContainerExecRuntimeConfig containerConfig) {
        List<String> ret = Lists.newArrayList();

        if (!containerConfig.kubernetesRuntimeConfig.hostPathVolumes.isEmpty() || containerConfig.kubernetesRuntimeConfig.enableCustomSHM) {
            ret.add("volumeMounts:");
            int volumeId = 0;

            for (ClusterProperty hostPathVolume : containerConfig.kubernetesRuntimeConfig.hostPathVolumes) {
                String volumeName = "volume-" + volumeId;
                ret.add("- name: \"" + volumeName + "\"");
                ret.add("  mountPath: \"" + hostPathVolume.value.replace("\"", "\\\"") + "\"");
                volumeId++;
            }

            if (containerConfig.kubernetesRuntimeConfig.enableCustomSHM) {
                ret.add("- name: \"dshm\"");
                // The dshm volume is mounted at /dev/shm.
                ret.add("  mountPath: \"/dev/shm\"");
            }
        }

        // Don't add user specified additional volumes, they are specified separately
        return ret;
    }

    public static String fillVolumes(ContainerExecRuntimeConfig containerConfig, String k8sDesc,
                                     @Nullable List<String> extraVolumeLines,
                                     @Nullable List<String> extraVolumeMountLines) {
        // Match the indent from the first line, match those in two groups
        Matcher kubeHostVolumesMatcher = Pattern.compile("^(\\s+)#\\s*__DKU_KUBERNETES_HOSTPATH_HOST_VOLUMES__\n", Pattern.MULTILINE).matcher(k8sDesc);
        // Both placeholders are mandatory even when nothing will be inserted.
        requirePlaceholder(kubeHostVolumesMatcher, "__DKU_KUBERNETES_HOSTPATH_HOST_VOLUMES__");
        Matcher kubeVolumeMountsMatcher = Pattern.compile("^(\\s+)#\\s*__DKU_KUBERNETES_HOSTPATH_VOLUME_MOUNTS__\n", Pattern.MULTILINE).matcher(k8sDesc);
        requirePlaceholder(kubeVolumeMountsMatcher, "__DKU_KUBERNETES_HOSTPATH_VOLUME_MOUNTS__");

        // Each section uses its own placeholder's indentation.
        final String kubVolumeMountsIndent = kubeVolumeMountsMatcher.group(1);
        final StringBuilder kubVolumeMountsSb = new StringBuilder();
        final String kubHostVolumesIndent = kubeHostVolumesMatcher.group(1);
        final StringBuilder kubHostVolumesSb = new StringBuilder();

        if (!containerConfig.kubernetesRuntimeConfig.hostPathVolumes.isEmpty() || containerConfig.kubernetesRuntimeConfig.enableCustomSHM) {
            List<String> volumeLines = getVolumesLines(containerConfig);
            List<String> volumeMountLines = getVolumeMountsLines(containerConfig);
            for (String line : volumeLines) {
                kubHostVolumesSb.append(kubHostVolumesIndent).append(line).append("\n");
            }
            for (String line : volumeMountLines) {
                kubVolumeMountsSb.append(kubVolumeMountsIndent).append(line).append("\n");
            }
        }

        // A read-only root filesystem adds writable volumes for the home directory and /tmp,
        // writing the volumes: or volumeMounts: header itself when no hostPath or shm entry
        // already did.
        if (containerConfig.isReadOnlyRootFilesystem()) {
            String writableHomeVolumeSizeLimit = containerConfig.getProperty("writableHomeVolumeSizeLimit", "");
            // The volume body defaults to 'emptyDir: {}' or, with a size limit, an emptyDir with
            // sizeLimit; writableHomeVolumeDesc replaces it entirely.
            String defaultHomeVolumeDesc = StringUtils.isBlank(writableHomeVolumeSizeLimit) ? "emptyDir: {}" : "emptyDir:\n  sizeLimit: " + writableHomeVolumeSizeLimit;
            String writableHomeVolumeDesc = containerConfig.getProperty("writableHomeVolumeDesc", defaultHomeVolumeDesc);
            if (kubHostVolumesSb.isEmpty()) {
                kubHostVolumesSb.append(kubHostVolumesIndent).append("volumes:\n");
            }
            kubHostVolumesSb.append(kubHostVolumesIndent).append("- name: dku-home-volume\n");
            // Descriptions may separate lines with a literal backslash-n, as typed in a one-line
            // setting, or with a real newline; each non-empty line is nested two spaces under the
            // volume's name item.
            for (String line: writableHomeVolumeDesc.split("\\\\n|\n")) {
                if (!line.isEmpty()) {
                    kubHostVolumesSb.append(kubHostVolumesIndent).append("  ").append(line).append("\n");
                }
            }

            if (kubVolumeMountsSb.isEmpty()) {
                kubVolumeMountsSb.append(kubVolumeMountsIndent).append("volumeMounts:\n");
            }
            kubVolumeMountsSb.append(kubVolumeMountsIndent).append("- name: dku-home-volume\n");
            kubVolumeMountsSb.append(kubVolumeMountsIndent).append("  mountPath: /home/daltetra").append("\n");

            String writableTmpVolumeSizeLimit = containerConfig.getProperty("writableTmpVolumeSizeLimit", "");
            String defaultTmpVolumeDesc = StringUtils.isBlank(writableTmpVolumeSizeLimit) ? "emptyDir: {}" : "emptyDir:\n  sizeLimit: " + writableTmpVolumeSizeLimit;
            String writableTmpVolumeDesc = containerConfig.getProperty("writableTmpVolumeDesc", defaultTmpVolumeDesc);

            kubHostVolumesSb.append(kubHostVolumesIndent).append("- name: dku-tmp-volume\n");
            for (String line: writableTmpVolumeDesc.split("\\\\n|\n")) {
                if (!line.isEmpty()) {
                    kubHostVolumesSb.append(kubHostVolumesIndent).append("  ").append(line).append("\n");
                }
            }
            
            kubVolumeMountsSb.append(kubVolumeMountsIndent).append("- name: dku-tmp-volume\n");
            kubVolumeMountsSb.append(kubVolumeMountsIndent).append("  mountPath: ").append("/tmp").append("\n");
        }

        if (extraVolumeLines != null) {
            if (kubHostVolumesSb.isEmpty() && !extraVolumeLines.isEmpty()) {
                kubHostVolumesSb.append(kubHostVolumesIndent).append("volumes:\n");
            }
            // Extra lines get only the section indent; they must bring their own trailing newline
            // and nested indentation.
            extraVolumeLines.forEach(extraLine -> kubHostVolumesSb.append(kubHostVolumesIndent).append(extraLine));
        }

        if (extraVolumeMountLines != null) {
            if (kubVolumeMountsSb.isEmpty() && !extraVolumeMountLines.isEmpty()) {
                kubVolumeMountsSb.append(kubVolumeMountsIndent).append("volumeMounts:\n");
            }
            extraVolumeMountLines.forEach(extraLine -> kubVolumeMountsSb.append(kubVolumeMountsIndent).append(extraLine));
        }

        // Placeholders are replaced only when both sections have content; otherwise both stay as
        // comment lines.
        if (!kubHostVolumesSb.isEmpty() && !kubVolumeMountsSb.isEmpty()) {
            k8sDesc = kubeHostVolumesMatcher.replaceFirst("__DKU_KUBERNETES_HOSTPATH_HOST_VOLUMES__").replace("__DKU_KUBERNETES_HOSTPATH_HOST_VOLUMES__", kubHostVolumesSb.toString());
            // The second matcher was bound to the original text; reset rebinds it to the updated
            // description before replacing.
            k8sDesc = kubeVolumeMountsMatcher.reset(k8sDesc).replaceFirst("__DKU_KUBERNETES_HOSTPATH_VOLUME_MOUNTS__").replace("__DKU_KUBERNETES_HOSTPATH_VOLUME_MOUNTS__", kubVolumeMountsSb.toString());
        }
        return k8sDesc;
    }

    public static String fillVolumes(ContainerExecRuntimeConfig containerConfig, String k8sDesc) {
        return fillVolumes(containerConfig, k8sDesc, null, null);
    }
    
    public static String fillInitContainers(ContainerExecRuntimeConfig containerConfig, String k8sDesc, String imageTag) throws IOException {
        // Only a read-only root filesystem needs the init container. Its snippet comes from its
        // own template with the image id, and its security context is filled before insertion
        // because the outer description's security pass has already run.
        if (containerConfig.isReadOnlyRootFilesystem()) {
            String initContainer = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "init-container-rofs.yaml")).replace("__DKU_IMAGE_ID__", imageTag);

            String kubernetesContainerSecurityContext = containerConfig.getKubernetesContainerSecurityContext().toYaml();
            initContainer = fillSingleReplacement("__DKU_CONTAINER_SECURITY_CONTEXT__", kubernetesContainerSecurityContext, initContainer);

            k8sDesc = fillSingleReplacement("__DKU_KUBERNETES_INIT_CONTAINERS__", initContainer, k8sDesc);
        }
        return k8sDesc;
    }
    
    public static String fillSecurityContext(KubernetesPropertySource propertySource, String k8sDesc) {
        // The pod-level security context is optional; when absent its placeholders stay comments.
        Optional<String> kubernetesPodSecurityContext = propertySource.getKubernetesPodSecurityContext().toYaml();

        if (kubernetesPodSecurityContext.isPresent()) {
            k8sDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_SECURITY_CONTEXT__", kubernetesPodSecurityContext.get(), k8sDesc);
        }

        // The container security context is always rendered; a blank result leaves its
        // placeholders unchanged.
        String kubernetesContainerSecurityContext = propertySource.getKubernetesContainerSecurityContext().toYaml();
        k8sDesc = fillPotentiallyMultipleReplacement("__DKU_CONTAINER_SECURITY_CONTEXT__", kubernetesContainerSecurityContext, k8sDesc);
        
        return k8sDesc;
    }

    public static String getServiceAccountTokenConf(String serviceAccountName, String secretName) throws IOException {
        String spec = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "kubernetes", "serviceaccount-token.yaml"))
                .replace("__SECRET_NAME__", secretName)
                .replace("__SERVICEACCOUNT_NAME__", serviceAccountName)
                ;
        return spec;
    }

    public static String fillAutomountServiceAccountToken(KubernetesPropertySource propertySource, String k8sDesc) {
        // parseBoolean treats a missing or non-"true" value as false, so tokens are mounted only
        // when podAutomountServiceAccountToken is "true" in any case; the placeholder must exist
        // in every template this is applied to.
        boolean podAutomountServiceAccountToken = Boolean.parseBoolean(propertySource.getProperty("podAutomountServiceAccountToken"));
        String automountServiceAccountTokenValue = String.valueOf(podAutomountServiceAccountToken);
        String automountServiceAccountTokenContent = String.format("automountServiceAccountToken: %s", automountServiceAccountTokenValue);
        return fillSingleReplacement("__DKU_KUBERNETES_AUTOMOUNT_SERVICE_ACCOUNT_TOKEN__", automountServiceAccountTokenContent, k8sDesc);
    }

    /**
     * Simple converts to a valid value for a label of the object.
     */
    public static String sanitizeValue(String value, boolean trimLeft) {
        // Always lowercases; see sanitize for the rules and examples.
        return sanitizeLabelValue(value, trimLeft);
    }

    /**
     * Simple converts to a valid name of the object.
     */
    public static String sanitizeName(String value, boolean trimLeft) {
        // names and label values have the same check
        return sanitizeLabelValue(value, trimLeft);
    }

    /**
     * Simple converts to a valid label value of the object.
     */
    public static String sanitizeLabelValue(String value, boolean trimLeft) {
        return sanitize(value, trimLeft, true);
    }

    private static String sanitize(String value, boolean trimLeft, boolean applyLowerCase) {
        // Lowercasing comes first so the character filter below sees the final case.
        if (applyLowerCase){
            value = value.toLowerCase();
        }

        // Runs of characters other than letters, digits, '-', '.' and '_' collapse to one '-': 'my
        // job!' becomes 'my-job-'.
        value = value.replaceAll("[^-.a-zA-Z0-9_]+", "-"); // just blindly get rid of strange chars
        // Builds a pattern capturing everything from the first to the last alphanumeric; replacing
        // the whole value with that capture strips leading and trailing non-alphanumerics, so
        // 'my-job-' becomes 'my-job'. A value with no alphanumeric does not match and is left as
        // it is.
        final String beginAndEndWithAlphanum = "^[^%]*([%](.*[%])?)[^%]*$".replace("%", "a-zA-Z0-9");
        value = value.replaceFirst(beginAndEndWithAlphanum, "$1");
        // Over 63 characters, 62 are kept and a 'z' is added on the cut side so the value still
        // starts and ends with an alphanumeric: trimLeft keeps the last 62 and prefixes z,
        // otherwise the first 62 are kept and z appended.
        if (value.length() > 63) {
            // truncate to 63 chars, ending or starting with an alphanum
            if (trimLeft) {
                value = "z" + value.substring(value.length() - 62);
            } else {
                value = value.substring(0, 62) + "z";
            }
        }
        return value;
    }

    /**
     * Get a normalized ID for use in Kubernetes resources
     */
    public static String getNormalizedId(String id) {
        // Lowercases and collapses runs of anything other than a-z, 0-9, '-' and '.' into '-', so
        // 'Job_1' becomes 'job-1'; the assertion below runs only when assertions are enabled.
        id = id.toLowerCase().replaceAll("[^-.a-z0-9]+", "-");
        assert id.matches("^[a-z0-9]([-a-z0-9]*[a-z0-9])?(\\.[a-z0-9]([-a-z0-9]*[a-z0-9])?)*$") : "ID for Kubernetes should be a DNS-1123 subdomain, was " + id;
        return id;
    }

    /**
     * Get a normalized ID for use in Kubernetes resources, with the maximum length for the ID.
     * Words are first shortened to their first letter, then the ID is truncated from the left.
     */
    public static String getNormalizedId(String id, int maxLength) {
        id = KubernetesExecUtils.getNormalizedId(id);
        
        // Shortens one word per pass until the id fits: WORD_PATTERN finds the leftmost word of
        // two or more characters and keeps its first. Example, maxLength 9: 'alpha.beta.gamma'
        // becomes 'a.beta.gamma' (12), then 'a.b.gamma' (9) and stops.
        while (id.length() > maxLength) {
            // Note: find only one
            Matcher matcher = WORD_PATTERN.matcher(id);
            if (matcher.find()) {
                id = matcher.replaceFirst("$1");
            } else {
                // When only one-letter words remain, the last maxLength characters are kept, and a
                // leading '-' or '.' becomes 'z' so the id starts with an alphanumeric.
                id = id.substring(id.length() - maxLength); // keep last
                // first char must be alphanum
                if (id.charAt(0) == '-' || id.charAt(0) == '.') {
                    id = "z" + id.substring(1);
                }
                break;
            }
        }

        return id;
    }

    /**
     * Matches a whole word of at least two word characters, capturing its first; hyphens and dots
     * act as word boundaries.
     */
    private final static Pattern WORD_PATTERN = Pattern.compile("\\b(\\w)\\w+\\b");

    /**
     * Convert the input execution ID into a "Kubernetes-compatible" ID
     *
     * Example:
     * 	 Input: "m2k.cRfNEufl"
     *   Output: "m2k.crfneufl"
     */
    public static String getNormalizedExecutionId(String executionId) {
        // Caps ids at 50 characters using the shortening rules of getNormalizedId.
        return KubernetesExecUtils.getNormalizedId(executionId, 50);
    }

    /**
     * Convert the input executionID into a "pod" name
     */
    public static String getPodName(String normalizedExecutionId) {
        // The pod name is the fixed prefix followed by the normalized id; getJobName builds the
        // same form.
        return "daltetra-exec-" + normalizedExecutionId;
    }
	
	/**
	 * Create the Kubernetes resources of `podFile` into the specified namespace
	 * Note that this only ensures the pod is created, not that it is started.
	 * Retry creation in case pod couldn't be created. For example, when a namespace has a quota and too many pods are running
	 */
	public static void createPod(AuthCtx authCtx, String projectKey, ImageBuildConfig buildConfig, ContainerExecRuntimeConfig containerConfig, String podName, File secretFile, File podFile, File recipeTmpDir) throws Exception {
		
		// Holds the error of the latest retryable failure; it is what gets thrown once the loop
		// gives up.
		Exception exception = null;

		// Transient errors are capped by count (default 3 retries), quota errors only by total
		// creation time (default 6 h); the retry delay defaults to 2 s after a transient error and
		// 30 s after a quota error.
		int maxTransientErrorTries = DKUApp.getParams().getIntParam("dku.containerexec.kubernetes.podCreationMaxTransientErrorTries", 3);
		long maxCreationTimeMS = getLongParamSafe("dku.containerexec.kubernetes.podCreationMaxTimeMS", 6 * 3600 * 1000);
		long transientErrorRetryDelayMS = getLongParamSafe("dku.containerexec.kubernetes.podCreationTransientErrorRetryDelayMS", 2 * 1000);
		long quotaErrorRetryDelayMS = getLongParamSafe("dku.containerexec.kubernetes.podCreationQuotaErrorRetryDelayMS", 30 * 1000);
		
		long creationStartTime = System.currentTimeMillis();
		
		int tries = 0, transientErrors = 0, quotaErrors = 0;
		// The first attempt creates the secret and the pod in one kubectl create call.
		boolean includeSecretInCreation = true;
		while (true) {
			tries++;

			logger.infoV("Trying to create pod %s, try=%s previousTransientErrors=%d previousQuotaErrors=%d timeSinceStartMS=%s", podName, tries, transientErrors, quotaErrors, System.currentTimeMillis() - creationStartTime);

			JobActivity ja = JobContext.getCurrentActivityObj();
			if (ja != null) {
				ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.PREPARING, null, "Initializing container run");
			}

			// Each kubectl call takes a permit from the shared limiter; acquire blocks and returns
			// the seconds waited.
			double waited = getKubeCtlRateLimiter().acquire();
			if (waited > 0) {
				logger.infoV("Waited %.3f seconds for kubectl create (rate-limited by k8sExecUtils)", waited);
			}
			final String[] kubeCtlCreateCommand = includeSecretInCreation
					? getKubeCtlCreateCommand(authCtx, projectKey, buildConfig, containerConfig, "-f", secretFile.getAbsolutePath(), "-f", podFile.getAbsolutePath())
					: getKubeCtlCreateCommand(authCtx, projectKey, buildConfig, containerConfig, "-f", podFile.getAbsolutePath());

			ProcessBuilder pb = new ProcessBuilder();

			// A recipe temp dir, when given, becomes kubectl's working directory; file paths are
			// absolute either way.
			if (recipeTmpDir != null) {
				pb.directory(recipeTmpDir);
			}

			pb.command(kubeCtlCreateCommand);
			pb.environment().putAll(getKubeCtlEnv(containerConfig));

			logger.debug("Pod creation command: " + StringUtils.join(kubeCtlCreateCommand, " "));
			ExecutionResults kubeCtlCreateResult = DKUtils.execAndGetOutputAndErrors(pb);
			// Exit code 0 means the objects were accepted; the pod may not be running yet.
			if (kubeCtlCreateResult.rv == 0) {
				logger.infoV("Pod was successfully created");
				if (ja != null) {
					ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.ACTIVE, null, null);
				}
				return;
			} else {
				logger.warnV("Pod creation for %s was not successful: %s", podName, kubeCtlCreateResult.err);

				// AlreadyExists counts as success, for example when an earlier attempt created the
				// pod but still reported an error.
				if (kubeCtlCreateResult.err.contains("Error from server (AlreadyExists)")) {
					// Pod already exists
					logger.info("Pod was successfully created earlier.");
					if (ja != null) {
						ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.ACTIVE, null, null);
					}
					return;
				} else if (Pattern.compile("forbidden.*exceeded quota").matcher(kubeCtlCreateResult.err).find()) {
					logger.warn("Pod could not be created because the resource quota is exceeded, will retry: '" + kubeCtlCreateResult.err + "'.");
					quotaErrors++;
					includeSecretInCreation = false;
					exception = new ProcessDiedException("Failed to create pod because quota is still exceeded (exit code: "  + kubeCtlCreateResult.rv + "). " + kubeCtlCreateResult.err, null, null, kubeCtlCreateResult.rv);
					if (ja != null) {
						// Cloud and self-managed installs get different status codes and messages
						// for the quota wait.
						if (DKUApp.isDaltetraCloud()) {
							ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.WAITING_RESOURCES, JobRunCodes.WARN_ACTIVITY_WAITING_K8S_QUOTA_EXCEEDED_CLOUD, "Waiting for available compute resource to start the container");
						} else {
							ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.WAITING_RESOURCES, JobRunCodes.WARN_ACTIVITY_WAITING_K8S_QUOTA_EXCEEDED_SELF_MANAGED, "The Kubernetes quota set by your administrator is exceeded. Waiting for available compute resources to start the container");
						}
					}
					Thread.sleep(quotaErrorRetryDelayMS);
				} else if (errorIsTransient(kubeCtlCreateResult)) {
					logger.warn("Transient error while creating the pod: '" + kubeCtlCreateResult.err + "'. Will retry");
					transientErrors++;
					exception = new ProcessDiedException("Failed to create pod because of too many transient errors (exit code: " + kubeCtlCreateResult.rv + "). " + kubeCtlCreateResult.err, null, null, kubeCtlCreateResult.rv);
					Thread.sleep(transientErrorRetryDelayMS);
				} else {
					logger.error("Non-transient error while creating the pod: '" + kubeCtlCreateResult.err + "'.");
                    String errorMessage = kubeCtlCreateResult.err;
					// Two known kubectl validation messages are replaced by a plainer explanation;
					// other non-transient errors are reported as kubectl printed them, and none of
					// them is retried.
					if (kubeCtlCreateResult.err.contains("error converting YAML to JSON") && kubeCtlCreateResult.err.contains("did not find expected key")) {
                        errorMessage = "Pod YAML configuration is invalid. A parameter key is missing. Please check your containerized execution settings.";
						logger.error(errorMessage);
                    } else if (kubeCtlCreateResult.err.contains("cannot be handled as a Pod:") && kubeCtlCreateResult.err.contains("quantities must match the regular expression")) {
                        errorMessage = "Pod YAML configuration is invalid. One of the values does not match expected format. Please check your containerized execution settings.";
						logger.error(errorMessage);
                    }
                    throw new ProcessDiedException("The kubectl create command process failed (exit code: " + kubeCtlCreateResult.rv + "). " + errorMessage, null, null, kubeCtlCreateResult.rv);

                }
			}

			// With the default of 3, the fourth transient error ends the loop.
			if (transientErrors > maxTransientErrorTries) {
				logger.error("Max number of transient error tries reached, aborting");
				break;
			}
			
			// Total time is checked after every failed attempt; the exception thrown is the last
			// one recorded.
			if (System.currentTimeMillis() > creationStartTime + maxCreationTimeMS) {
				logger.error("Max time to create pod reached, aborting");
				break;
			}
		}
		
		logger.error("Exited pod creation retry loop, creation failed");
		throw exception;
    }

    /**
     * Wait for the Kubernetes pod to start running by polling the logs
     */
	public static Exception waitForLogStart(AuthCtx authCtx, String projectKey, String podName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
		// Wait for logs to actually be available
		Exception exception;

        // Each of the two phases below gets its own full timeout, so the whole wait can reach
        // twice this value.
        long startWaitTimeout = ApplicationConfigurator.getParams().getLongParam("dku.containerexec.kubernetes.logFetch.startWaitTimeoutMS", LOG_START_WAIT_TIMEOUT);

        long start = System.currentTimeMillis();

		// Current job activity, if any
		JobActivity ja = JobContext.getCurrentActivityObj();

		logger.info("Starting to wait for logs to be available");

		// Phase one polls 'kubectl get pod' until the pod object exists.
		boolean podFound = false;
		while (!podFound) {
			// Timeouts and failures are returned rather than thrown, as throughout this method; a
			// null result means the pod is running.
			if (System.currentTimeMillis() - start > startWaitTimeout) {
				// Timeout
				return new IOException("Error while checking kubernetes logs, no pod available after " + startWaitTimeout + " ms");
			}

			double waited = getKubeCtlRateLimiter().acquire();
			if (waited > 0) {
				logger.infoV("Waited %.3f seconds for get pod (rate-limited by k8sExecUtils)", waited);
			}
            logger.info("Getting pod");
			ExecutionResults res = DKUtils.execAndGetOutputAndErrors(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pod", podName, "-o", "json"), getKubeCtlEnv(containerConfig));
			if (res.rv != 0) {
				// Not-found and container-creating errors only mean the pod is not visible yet, so
				// polling continues; err is null-checked because the regex helpers need a non-null
				// string.
				if (res.err != null && podHasNotStartedYet(res)) {
					podFound = false;
				} else {
					logger.error("get pod failed, retcode=" + res.rv);
					logger.error("get pod stdout: " + res.out);
					logger.error("get pod stderr: " + res.err);
					// A transient error sleeps here and skips the end-of-loop sleep through
					// continue; any other error ends the wait.
					if (res.err != null && errorIsTransient(res)) {
						logger.warn("The failure was a K8S apiserver transient error, will retry");
						Thread.sleep(getLogsPollingPeriodInMillis());
						continue;
					} else {
						return new IOException("Failed to look for pod " + podName);
					}
				}
			} else {
				podFound = true;
			}

			Thread.sleep(getLogsPollingPeriodInMillis());
		}

        logger.info("Pod is now created, waiting for logs fetch to be successful");

		exception = null;
		// kubectl logs waits up to this duration (default 1m) for the pod to run before failing,
		// so each logs call below can block that long.
		String podRunningTimeoutOpt = "--pod-running-timeout=" + ApplicationConfigurator.getParams().getParam("dku.containerexec.kubernetes.logFetch.podRunningTimeout", "1m", true);

        // Phase two restarts the clock and calls 'kubectl logs --tail=1' until it succeeds on a
        // pod that is no longer pending.
        start = System.currentTimeMillis();
        String errorStatusMsg = "";

        while (System.currentTimeMillis() - start < startWaitTimeout) {
            double waited;
            waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for get logs (rate-limited by k8sExecUtils)", waited);
            }

			logger.info("Calling logs on pods/" + podName);
			ExecutionResults status = DKUtils.execAndGetOutputAndErrors(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "logs", "pods/" + podName, podRunningTimeoutOpt, "--tail=1"), getKubeCtlEnv(containerConfig));

			// The status is set to active on each call; the branches below override it while the
			// pod waits.
			if (ja != null) {
				ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.ACTIVE, null, null);
			}

			// Non-zero exit code: either the pod has not started yet, a transient error, or a real failure
			if (status.rv != 0) {
				logger.info("Get logs failed");
                // Only a changed error text is logged, so identical repeated failures do not flood
                // the log.
                if (!errorStatusMsg.equals(status.err)) {
                    logger.infoV("Waiting for logs, time elapsed: %s milliseconds, status changed to: %s", System.currentTimeMillis() - start, status.err);
                    errorStatusMsg = status.err;
                }

				if (podHasNotStartedYet(status)) {
					logger.info("Pod has not started yet: '" + status.err + "'");
					// Keep the error in case the wait times out before the pod starts
					exception = new IOException("Pod has not started yet: " + status.err);
					if (ja != null) {
						if (DKUApp.isDaltetraCloud()) {
							ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.WAITING_RESOURCES,
									JobRunCodes.WARN_ACTIVITY_WAITING_K8S_CONTAINERSTARTING_CLOUD,
									"Execution container is initializing");
						} else {
							ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.WAITING_RESOURCES,
									JobRunCodes.WARN_ACTIVITY_WAITING_K8S_CONTAINERSTARTING_SELF_MANAGED,
									"Execution container is initializing");
						}
					}
					Thread.sleep(getLogsPollingPeriodInMillis());
					continue; // retry
				} else if (errorIsTransient(status)) {
					// Check the pod status to decide whether the transient error can be ignored
					KubernetesPodStatus kubernetesPodStatus = getPodStatus(authCtx, projectKey, podName, containerConfig);
					if (kubernetesPodStatus.isSucceeded()) {
                        logger.info("Kubectl returned log transient error but the pod was marked as suceeded.");
                        exception = null;
                        break;
                    } else if (kubernetesPodStatus.isFailed()) {
                        logger.error("Kubectl returned transient error but the pod was marked as failed, will mark logs as failed: "  + status.err);
                        exception = new IOException("Error while checking kubernetes logs, returned " + status.rv + System.lineSeparator() + status.err);
                        break;
                    } else {
                        logger.info("Kubectl returned transient error but pod is still running. Error message detected, ignoring: '" + status.err + "'");
                        Thread.sleep(getLogsPollingPeriodInMillis());
                        continue; //retry
                    }
				} else {
					logger.error("Unexpected status received while waiting for logs, will mark logs as failed: "  + status.err);
					exception = new IOException("Error while checking kubernetes logs, returned " + status.rv + System.lineSeparator() + status.err);
					break;
				}
			}

			// logs call completed with success code? check if pod is indeed running
			waited = getKubeCtlRateLimiter().acquire();
			if (waited > 0) {
				logger.infoV("Waited %.3f seconds for get pod (rate-limited by k8sExecUtils)", waited);
			}
			logger.info("Getting logs succeeded, but checking that pod is indeed running");
			// A successful logs call can come from a pod that is still pending, so the phase is
			// read from the pod JSON before the pod is treated as started.
			ExecutionResults res = DKUtils.execAndGetOutputAndErrors(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pod", podName, "-o", "json"), getKubeCtlEnv(containerConfig));

			if (res.rv != 0) {
				logger.error("get pod failed, retcode=" + res.rv);
				logger.error("get pod stdout: " + res.out);
				logger.error("get pod stderr: " + res.err);
				if (res.err != null && errorIsTransient(res)) {
					logger.warn("The failure was a K8S api server transient error, will retry");
					Thread.sleep(getLogsPollingPeriodInMillis());
					continue; //retry
				} else {
					return new IOException("Failure while checking status of pod " + podName + ": " + res.err);
				}
			}

			JsonObject pod = JSON.parse(res.out, JsonObject.class);

			boolean podIsPending = false;
            JsonElement phase = JsonUtils.getOrNull(pod.getAsJsonObject(), "status", "phase");
            // A missing or null phase counts as pending, as does Pending in any case.
            if ((phase == null || phase.isJsonNull() || phase.getAsString().equalsIgnoreCase("pending"))) {
                podIsPending = true;
            }

			if (podIsPending) {
				logger.info("Pod is still pending, keep waiting");
				if (ja != null) { // see if we can retrieve activity info to improve the status message
					if (DKUApp.isDaltetraCloud()) {
						ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.WAITING_RESOURCES,
								JobRunCodes.WARN_ACTIVITY_WAITING_K8S_POD_PENDING_CLOUD,
								"Container will start soon");
					} else {
						ja.setStatusMessage(SerializedJobActivityStatus.DetailedActivityState.WAITING_RESOURCES,
								JobRunCodes.WARN_ACTIVITY_WAITING_K8S_POD_PENDING_SELF_MANAGED,
								"Not enough compute resource is currently available on your Kubernetes cluster");
					}
				}
                // Keep the error in case the wait times out while the pod is still pending
                exception = new IOException("Cluster cannot schedule pod, it is still pending (lack of available resources on the cluster?)");
			} else {
				// Any non-pending phase, including already finished ones, ends the wait with no
				// error.
				exception = null;
				break;
			}

			Thread.sleep(getLogsPollingPeriodInMillis());
		}

		// After a timeout the last recorded exception is returned; its message tells whether the
		// pod was pending or had not started.
		if (System.currentTimeMillis() - start >= startWaitTimeout) {
			logger.error("Stopped waiting for log start: timeout exceeded.");
		}
		return exception;
	}

    public static boolean errorIsTransient(ExecutionResults status) {
        // Note: be careful with greedyness (*? rather than *) so that we do no match too much things
        String transientErrorsRegex = ApplicationConfigurator.getProperty("dku.containerexec.kubernetes.logFetch.transientErrorsRegex",
            "|(?s).*?\\(Timeout\\):.* the server was unable to return a response in the time allotted, but may still be processing the request.*|(?s).*?Get .*(?:no such host|TLS handshake timeout).*|(?s).*?ssh: rejected: connect failed \\(Connection (refused|timed out)\\).*|(?s).*?ssh: unexpected packet in response to channel open.*|(?s).*?please apply your changes to the latest version and try again.*|(?s).*?timed out waiting for the condition.*|(?s).*?etcdserver: leader changed.*|(?s).*?context deadline exceeded.*|(?s).*?dial timeout, backstop.*|(?s).*?dial tcp [0-9\\.:]*: i\\/o timeout.*|(?s).*?containerLogs.*dial tcp.*connection refused.*|(?s).*?TLS handshake timeout.*|(?s).*?remote error: tls: internal error.*|(?s).*?request timed out.*|(?s).*?tailLines=1\": EOF.*|(?s).*?gcloud crashed \\(OperationalError\\).*|(?s).*?Error from server: rpc error:.*transport is closing.*"+
			"|(?s).*?CancelRequest not implemented by \\*genericclioptions\\.CommandHeaderRoundTripper.*"
		);
        // String.matches needs the whole stderr to match one alternative; each alternative uses
        // (?s) and a lazy prefix so multi-line output matches a message anywhere. The
        // transientErrorsRegex property replaces the pattern; err must not be null, and an empty
        // err matches the empty first alternative.
        return status.err.matches(transientErrorsRegex);
    }

    public static boolean podHasNotStartedYet(ExecutionResults status) {
        // Matches errors meaning the pod or its main container, named "c", is not ready yet:
        // waiting to start or not available, pod log resource not found, or pod not found; the
        // notStartedErrorsRegex property replaces it.
        String notStartedErrorsRegex = ApplicationConfigurator.getProperty("dku.containerexec.kubernetes.logFetch.notStartedErrorsRegex",
            "(?s).*?\\(BadRequest\\): container \"c\" in pod \"[^\"]++\" is (?:waiting to start: (ContainerCreating|PodInitializing|CreateContainerConfigError)|not available).*|" +
            "(?s).*?\\(NotFound\\): the server could not find the requested resource.*pods/log.*|"+
            "(?s).*?Error from server \\(NotFound\\): pods .* not found"
        );
        return status.err.matches(notStartedErrorsRegex);
    }

    public static int getPodStatusPollingMaxTries() {
        // Try count for the status and describe helpers, never below 1 even if the param is zero
        // or negative.
        return Math.max(1, ApplicationConfigurator.getParams().getIntParam("dku.containerexec.kubernetes.job.getStatus", 3));
    }

	/**
     * Fetch the pod status, retrying a few times on failure (e.g. transient api server errors)
     */
    public static KubernetesPodStatus getPodStatus(AuthCtx authCtx, String projectKey, String podName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        IOException exception = null;
        int maxTries = getPodStatusPollingMaxTries();
        // Each failed try sleeps the pod polling period, the last one included, and the final
        // failure is thrown.
        for (int tries = 1; tries <= maxTries; tries++) {
            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for get pod status (rate-limited by k8sExecUtils)", waited);
            }
            logger.info("Querying status on pod " + podName + "- try number " + tries);
            // jsonpath prints only the phase, e.g. Running; --ignore-not-found turns a missing pod
            // into exit code 0 with empty output, which counts as a failed try below.
            final ExecutionResults executionResult = DKUtils.execAndGetOutputAndErrorsWithThreadsBasename(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pods/" + podName, "-o", "jsonpath={.status.phase}", "--ignore-not-found=true"), getKubeCtlEnv(containerConfig), "kubectl-get-pod");
            if (executionResult.rv != 0) {
                logger.error("kubectl get pod failed, err=" + executionResult.err);
                logger.error("kubectl get pod failed, out=" + executionResult.out);
                exception = new IOException("Error while checking kubernetes pod status, returned " + executionResult.rv + "\n" + executionResult.err);
            } else {
                if (!StringUtils.isEmpty(executionResult.out)) {
                    logger.debug("kubectl get pod OK, out=" + executionResult.out);
                    return new KubernetesPodStatus(executionResult);
                }
                logger.error("kubectl get pod failed, no pod found : " + podName);
                exception = new IOException("Error while checking kubernetes pod status, no pod found");
            }
            Thread.sleep(getPodStatusPollingPeriodInMillis());
        }
        assert exception != null;
        throw exception;
    }

	public static ExecutionResults getPodDescribe(AuthCtx authCtx, String projectKey, String podName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        IOException exception = null;
        int maxTries = getPodStatusPollingMaxTries();
        for (int tries = 1; tries <= maxTries; tries++) {
            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for describe pod (rate-limited by k8sExecUtils)", waited);
            }
			final List<String> command = new ArrayList<>();
			command.add("describe");
			command.add("pod");
			command.add(podName);
            logger.info("Querying describe on pod " + podName + "- try number " + tries);
            // Same retry scheme as getPodStatus; empty output is counted as no pod found.
            final ExecutionResults executionResult = DKUtils.execAndGetOutputAndErrorsWithThreadsBasename(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, command.toArray(new String[0])), getKubeCtlEnv(containerConfig), "kubectl-describe-pod");
            if (executionResult.rv != 0) {
                logger.error("kubectl describe pod failed, err=" + executionResult.err);
                logger.error("kubectl describe pod failed, out=" + executionResult.out);
                exception = new IOException("Error while describing kubernetes pod, returned " + executionResult.rv + "\n" + executionResult.err);
            } else {
                if (!StringUtils.isEmpty(executionResult.out)) {
                    logger.debug("kubectl describe pod OK");
                    return executionResult;
                }
                logger.error("kubectl describe pod failed, no pod found : " + podName);
                exception = new IOException("Error while describing kubernetes pod, no pod found");
            }
            Thread.sleep(getPodStatusPollingPeriodInMillis());
        }
        assert exception != null;
        throw exception;
    }
    
    public static int getDeploymentStatusPollingMaxTries() {
        return Math.max(1, ApplicationConfigurator.getParams().getIntParam("dku.containerexec.kubernetes.deployment.getStatus", 3));
    }
    
    /**
     * Fetch the rollout status of a deployment
     *
     * Similar to getPodStatus, we may need to retry a couple of times to check status if we encounter transient failures
     */
    private static KubernetesRolloutStatus getDeploymentStatus(AuthCtx authCtx, String projectKey, String deploymentName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        IOException exception = null;
        int maxTries = getDeploymentStatusPollingMaxTries();
        for (int tries = 1; tries <= maxTries; tries++) {
            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for get deployment status (rate-limited by k8sExecUtils)", waited);
            }
            logger.info("Querying status on rollout " + deploymentName + " - try number " + tries);
            // --watch=false makes kubectl print the current rollout state once and exit instead of
            // following it.
            final ExecutionResults executionResult = DKUtils.execAndGetOutputAndErrorsWithThreadsBasename(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "rollout", "status", "deployment/" + deploymentName, "--watch=false"), getKubeCtlEnv(containerConfig), "kubectl-rollout-status");
            // Transient errors retry without recording an exception; if every try is transient,
            // the generic message after the loop is thrown.
            if (StringUtils.isNotBlank(executionResult.err) && errorIsTransient(executionResult)) {
                logger.warn("The failure was a K8S api server transient error, will retry (" + executionResult.err + ")");
                Thread.sleep(getDeploymentStatusPollingPeriodInMillis());
                continue;
            } else if (StringUtils.isNotEmpty(executionResult.err) && executionResult.err.contains("(NotFound)")){
                logger.error("kubectl rollout status failed, no deployment found : " + deploymentName);
                exception = new IOException("Error while checking kubernetes deployment status, no deployment found");
            } else {
                // Exit code 0 output is classified by KubernetesRolloutStatus; non-zero codes are
                // recorded and retried.
                if (executionResult.rv == 0) {
                    logger.debug("kubectl rollout status OK, out=" + executionResult.out);
                    return new KubernetesRolloutStatus(executionResult);
                }
                logger.error("kubectl rollout status failed, err=" + executionResult.err);
                logger.error("kubectl rollout status failed, out=" + executionResult.out);
                exception = new IOException("Error while checking kubernetes deployment status, returned " + executionResult.rv + "\n" + executionResult.err);
            }
            Thread.sleep(getDeploymentStatusPollingPeriodInMillis());
        }
        if (exception == null) {
            exception = new IOException("Unable to get deployment status after " + maxTries + " tries");
        }
        throw exception;
    }

    /**
     * Wait for the kubernetes pod to finish executing
     */
	public static Exception waitForPod(AuthCtx authCtx, String projectKey, String podName, ContainerExecRuntimeConfig containerConfig, KubernetesFailureCodeProvider codeProvider) throws IOException, InterruptedException {
		// Returns null when the pod succeeds and the failure as an exception otherwise.
		Exception exception = null;

		while (true) {
			KubernetesPodStatus status;
			try {
                logger.info("wait for pod to complete, getting pod status");
				status = getPodStatus(authCtx, projectKey, podName, containerConfig);
			} catch (IOException e) {
				// This will happen if the pod doesn't exist anymore
				logger.warn("Error getting pod status", e);
				return e;
			}

			// On failure one more call reads the pod JSON to find the first container's
			// termination exit code and reason.
			if (status.isFailed()) {
				double waited = getKubeCtlRateLimiter().acquire();
				if (waited > 0) {
					logger.infoV("Waited %.3f seconds for get pods (rate-limited by k8sExecUtils)", waited);
				}

				logger.warn("Kubernetes Pod failed, trying to find out more");
				ExecutionResults res = DKUtils.execAndGetOutputAndErrorsWithThreadsBasename(getKubeCtlCommand(
						authCtx, projectKey, containerConfig, false, "get", "pods/" + podName, "-o", "json", "--ignore-not-found=true"),
						getKubeCtlEnv(containerConfig), "kubectl-get-pods");
				if (res.rv == 0 && !StringUtils.isEmpty(res.out)) {
					JsonObject ret = JSON.parse(res.out, JsonObject.class);
					// Only the first container status is examined.
					JsonElement state = JsonUtils.getOrNull(ret, "status", "containerStatuses", 0, "state");
					logger.info("state:" + JSON.log(state));
					if (state != null && state.isJsonObject() && state.getAsJsonObject().has("terminated")) {
						JsonObject terminatedObj = state.getAsJsonObject().getAsJsonObject("terminated");
						int code = terminatedObj.get("exitCode").getAsInt();
						String reason = JsonUtils.getStringMemberOrNull(terminatedObj, "reason");
						logger.warn("Found Kubernetes pod failure details, code=" + code + " reason=" + reason);
						ProcessDiedException pde = new ProcessDiedException("Kubernetes pod failed, exitCode=" + code + ", reason=" + reason, null);
						exception = pde;
                        // OOMKilled is mapped to the caller's code so the failure can be reported
                        // as out of memory.
                        if (codeProvider != null && "OOMKilled".equals(reason)) {
                            pde.withCode(codeProvider.codeForOOMKilled());
                        }
					} else {
						logger.warn("Did not manage to find a proper state");
					}
				} else if (StringUtils.isEmpty(res.out)) {
					logger.warn("Failed to get pod details, no pod found : " + podName);
				} else {
					logger.warn("Failed to get pod details, code=" + res.rv + " out: " + res.out + " stderr: " + res.err);
				}

                // Without termination details a generic failure is returned.
                if (exception == null) {
                    exception = new ProcessDiedException("Kubernetes pod failed", null);
                }
                break;
            } else if (status.isSucceeded()) {
                logger.info("Kubernetes pod is succeeded");
                break;
            }
            logger.debug("Kubernetes pod is running");
			// Pod isn't done yet, wait a bit
			Thread.sleep(getPodStatusPollingPeriodInMillis());
		}
		
		return exception;
    }

    /**
     * Stream the pod logs to the log file, fetching them again as long as the pod may still produce logs
     */
    public static int streamLogsUntilPodsAreDone(AuthCtx authCtx, String projectKey, File tmpDir, String podName, ContainerExecRuntimeConfig containerConfig, File logFile) throws IOException, InterruptedException {
        // The logs command follows all containers of the pod; the get command uses
        // --ignore-not-found, so a missing pod shows up as empty output.
        String[] podlogCommand = getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "logs", "-f", "pods/" + podName, "--all-containers");
        String[] podListCommand = getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pods/" + podName, "-o", "json", "--ignore-not-found=true");
        Map<String, String> cmdEnv = getKubeCtlEnv(containerConfig);

        // returnValue holds the first non-zero exit code since it was last cleared; lastLogEnd the
        // time the previous stream stopped.
        Integer returnValue = null;
        Long lastLogEnd = null;
        boolean podIsProducingLog;
        do {
            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for stream pod logs (rate-limited by k8sExecUtils)", waited);
            }
            List<String> podlogCommandWithSince = Lists.newArrayList(podlogCommand);
            // After a restart only recent logs are fetched: time since the last stream ended plus
            // one second of overlap, e.g. 4000 ms ago gives --since=5000ms; lines in the overlap
            // may be written twice.
            if (lastLogEnd != null) {
                // restart slightly before the end of the previous stream
                long sinceLast = Math.max(0, System.currentTimeMillis() - lastLogEnd) + 1000;
                logger.info("Fetch logs since " + sinceLast + " ms");
                podlogCommandWithSince.add("--since=" + sinceLast + "ms");
            } else {
                logger.info("Fetch logs");
            }
            // Blocks until kubectl stops following, when the containers end or the connection
            // drops; output is mirrored into logFile.
            int podLogRv = DKUtils.execAndLogToFileMirrorWithThreadBaseName(podlogCommandWithSince.toArray(new String[0]), cmdEnv, tmpDir, "kubectl-stream-logs", logFile, true);
            logger.info("Log streaming stopped with rv=" + podLogRv + ", checking if pods do not produce logs anymore...");
            if (returnValue == null && podLogRv != 0) {
                returnValue = podLogRv;
            }
            lastLogEnd = System.currentTimeMillis();
            Thread.sleep(500);

            long gettingPodsTimeout = ApplicationConfigurator.getParams().getLongParam("dku.containerexec.kubernetes.logFetch.pollWaitTimeoutMS", LOG_POLL_WAIT_TIMEOUT);
            long maxGettingPodsTime = System.currentTimeMillis() + gettingPodsTimeout;
            podIsProducingLog = false;
            // The pod lookup is retried only on transient errors, until the poll timeout (default
            // 2 minutes); an empty answer or a non-transient error means no more logs.
            while (System.currentTimeMillis() < maxGettingPodsTime) {
                waited = getKubeCtlRateLimiter().acquire();
                if (waited > 0) {
                    logger.infoV("Waited %.3f seconds for get pods (rate-limited by k8sExecUtils)", waited);
                }
                logger.info("Check if pods could still produce logs");
                ExecutionResults res = DKUtils.execAndGetOutputAndErrorsWithThreadsBasename(podListCommand, cmdEnv, "kubectl-get-pods");
                if (res.rv == 0) {
                    if (StringUtils.isEmpty(res.out)) {
                        logger.warn("Failed to get pod details, no pod found: " + podName);
                        podIsProducingLog = false;
                    } else {
                        podIsProducingLog = checkPodStillProduceLogs(res);
                    }
                    break;
                }
                if (errorIsTransient(res)) {
                    logger.warn("Pod listing returned with a (maybe) transient error: rv=" + res.rv + "\nout=" + res.out + "\nerr=" + res.err);
                    logger.info("  > could not get pods list, retrying in a bit");
                    try {
                        Thread.sleep(getLogsPollingPeriodInMillis());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
                logger.error("Unexpected status received while checking for pods: rv=" + res.rv + "\nout=" + res.out + "\nerr=" + res.err);
                break;
            }
            // A failed stream from a pod that still runs is not an error: the code is cleared and
            // streaming resumes, so the returned code is the final stream's.
            if (podIsProducingLog && returnValue != null) {
                logger.info("Pods are producing logs, erasing initial error");
                returnValue = null;
            }
        } while (podIsProducingLog);
        // 0 when the final stream ended cleanly.
        return returnValue == null ? 0 : returnValue;
    }

    private static boolean checkPodStillProduceLogs(ExecutionResults res) {
        // Blank output parses as an empty object, which has no phase and yields false.
        JsonObject pod = JSON.parse(StringUtils.defaultIfBlank(res.out, "{}"), JsonObject.class);
        if (pod == null) {
            return false;
        }
        Map<String, Integer> countContainersByState = Maps.newHashMap();
        JsonElement phaseElt = JsonUtils.getOrNull(pod, "status", "phase");
        if (phaseElt != null && phaseElt.isJsonPrimitive()) {
            String phase = StringUtils.defaultIfBlank(phaseElt.getAsString(), "unknown");
            JsonElement containersElt = JsonUtils.getOrNull(pod, "status", "containerStatuses");
            if (containersElt != null && containersElt.isJsonArray()) {
                JsonArray containers = containersElt.getAsJsonArray();
                for (int j = 0; j < containers.size(); j++) {
                    JsonObject container = containers.get(j).getAsJsonObject();
                    JsonElement nameElt = JsonUtils.getOrNull(container, "name");
                    JsonElement stateElt = JsonUtils.getOrNull(container, "state");
                    if (nameElt != null && nameElt.isJsonPrimitive() && stateElt != null && stateElt.isJsonObject()) {
                        Set<String> states = stateElt.getAsJsonObject().keySet();
                        String name = StringUtils.defaultIfBlank(nameElt.getAsString(), "unknown");
                        // only count the states of the main container
                        if ("c".equals(name)) {
                            for (String state : states) {
                                // State counts are only logged; the decision rests on the phase
                                // alone.
                                countContainersByState.merge(state, 1, Integer::sum);
                            }
                        }
                    }
                }
            }
            logger.info("Pods phase is: " + phase);
            logger.info("Container states are: " + JSON.log(countContainersByState));
            // Pending, Running and Unknown, compared lowercase, may still produce logs; Succeeded
            // and Failed end streaming. A blank phase string is treated as unknown.
            Set<String> mayStillProduceLogs = Sets.newHashSet("pending", "running", "unknown");
            return mayStillProduceLogs.contains(phase.toLowerCase());
        }
        return false;
    }
    
    /**
     * Wait for the kubernetes deployment rollout to finish
     */
    public static Exception waitForDeploymentRollout(AuthCtx authCtx, String projectKey, String deploymentName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        Exception exception = null;
        
        // Polls until the status is decisive; an IOException from getDeploymentStatus is returned,
        // not thrown.
        while (true) {
            KubernetesRolloutStatus status;
            try {
                logger.info("wait for deployment to rollout, getting rollout status");
                status = getDeploymentStatus(authCtx, projectKey, deploymentName, containerConfig);
            } catch (IOException e) {
                logger.warn("Error getting rollout status", e);
                return e;
            }
    
            // Any output that is neither ongoing nor successful counts as failed.
            if (status.isFailed()) {
                exception = new ProcessDiedException("Kubernetes rollout failed", null);
                break;
            } else if (status.isSucceeded()) {
                logger.info("Kubernetes rollout succeeded");
                break;
            }
            logger.debug("Kubernetes rollout is ongoing");
            // Rollout isn't done yet, wait a bit
            Thread.sleep(getDeploymentStatusPollingPeriodInMillis());
        }
        
        return exception;
    }
	
	public static void deleteFromFiles(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, boolean forceNow, Collection<File> files) throws IOException, InterruptedException {
		// Each file becomes a '-f <absolute path>' pair, e.g. two files give -f /a.yaml -f
		// /b.yaml.
		final List<String> args = new ArrayList<>();
		for (File f : files) {
			args.add("-f");
			args.add(f.getAbsolutePath());
		}
		delete(authCtx, projectKey, containerConfig, forceNow, args.toArray(new String[]{}));
	}
	
	/**
	 * Stop a kubernetes object (pod) by calling kubectl delete.
	 * @param forceNow if TRUE, adds --force to the delete command
	 * @param args cmdline parameters for delete
	 */
	public static void delete(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, boolean forceNow, String... args) throws IOException, InterruptedException {
		// One slot for delete, one more for --force when requested, then the arguments: forceNow
		// with {-f, p.yaml} gives {delete, --force, -f, p.yaml}.
		final String command[] = new String[args.length + (forceNow ? 2 : 1)];
		command[0] = "delete";
		if (forceNow) {
			command[1] = "--force";
		}
		System.arraycopy(args, 0, command, (forceNow ? 2 : 1), args.length);
		logger.info("Deleting Kubernetes object: " + JSON.log(command));
		// Any non-zero exit, including an object that is already gone, is thrown as an
		// IOException.
		ExecutionResults status = DKUtils.execAndGetOutputAndErrors(getKubeCtlCommand(authCtx, projectKey, containerConfig, true, command), getKubeCtlEnv(containerConfig));
		if (status.rv != 0) {
			throw new IOException("Could not stop kubernetes object: return value was " + status.rv + " (" + status.err + ")");
		}
	}

	/**
	 * Get events from Kubernetes API for the named Kubernetes object.
	 */
	public static String getObjectEvents(AuthCtx authCtx, String projectKey, /* executionId with prefix, whether pod or deployment */String name, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
     
		// The field selector restricts events to the object with this name; --no-headers leaves
		// only the event rows.
		ExecutionResults status = DKUtils.execAndGetOutputAndErrors(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "event", "--field-selector", "involvedObject.name=" + name, "--no-headers"), getKubeCtlEnv(containerConfig));
		if (status.rv != 0) {
			throw new IOException("Error while checking kubernetes object status, returned " + status.rv + "\n" + status.err);
		}
		return status.out;
	}

	/**
	 * Represents a kubernetes logs running command
	 */
    public static class KubernetesPod extends RegularProcess {
		/**
		 * Everything needed to create the pod in start() and to delete it again from the same
		 * files.
		 */
		private final AuthCtx authCtx;
		private final String projectKey;
		private final String podName;
		private final File secretFile;
		private final File podFile;
		private final ContainerExecRuntimeConfig containerConfig;
        private final ContainerExecImageBuildConfig buildConfig;
        /**
         * Created in the constructor when enabled; started after the pod's logs are available and
         * closed on any start failure or delete.
         */
        public final @Nullable ContainerDevTunnel devTunnel;

		/* extra features */
		private String nsErrorLine = null;
		/**
		 * Set only after createPod returns, so cleanup code can tell whether a pod may exist.
		 */
		private boolean podCreationDone = false;

		public KubernetesPod(AuthCtx authCtx, String projectKey, String podName, ContainerExecRuntimeConfig containerConfig, File secretFile, File podFile) throws IOException, InterruptedException {
            this(authCtx, projectKey, podName, containerConfig, secretFile, podFile, null);
        }

		public KubernetesPod(AuthCtx authCtx, String projectKey, String podName, ContainerExecRuntimeConfig containerConfig, File secretFile, File podFile, ContainerDevTunnel.@Nullable Config devTunnelConfig) throws IOException, InterruptedException {
			// The parent process is 'kubectl logs -f pods/<name>'; it is built now but run only by
			// super.start() after the pod exists and logs are available.
			super(makePB(authCtx, projectKey, podName, containerConfig), new File("."));
			this.authCtx = authCtx;
			this.projectKey = projectKey;
			this.podName = podName;
			this.secretFile = secretFile;
			this.podFile = podFile;
			this.containerConfig = containerConfig;
            // The image build config is derived from the container config and passed to the
            // namespace service when the pod is created.
            this.buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
            this.devTunnel = devTunnelConfig == null ? null : devTunnelConfig.createTunnelIfEnabledOrNull();
		}
		
		public String getPodName() {
			return podName;
		}
		
		public boolean didCreatePod() {
			return podCreationDone;
		}

		public LineSubscription getErrorSniffer() {
			// Sniff out invalid host in exception stack trace
			String host = RemoteRunNetworkingUtils.getBackendHost();
			// The host is quoted with \Q...\E so dots match literally; case is ignored.
			final Pattern nsErrorPattern = Pattern.compile("UnknownHostException.*\\Q" + host + "\\E.*Name or service not known", Pattern.CASE_INSENSITIVE);
			return new LineSubscription() {
					public void close() throws IOException {}
					// Remembers the last matching line; getSniffedException turns its presence
					// into a coded error.
					@Override public void handle(String line, boolean replace) throws IOException {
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
		
		public IOException getSniffedException() {
			// Returns a coded error telling that the remote side cannot resolve the backend host,
			// or null when no such line was seen.
			if (nsErrorLine != null) {
				String host = RemoteRunNetworkingUtils.getBackendHost();
				return new CodedIOException(ContainerExecCodes.ERR_REMOTE_EXEC_NS_RESOLUTION_FAILED, "Remote host can't resolve DSS host ('" + host + "'), consider adjusting DKU_BACKEND_EXT_HOST");
			}
			return null;
		}
		
		private static ProcessBuilder makePB(AuthCtx authCtx, String projectKey, String podName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
			ProcessBuilder pb = new ProcessBuilder(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "logs", "-f", "pods/" + podName));
			pb.environment().putAll(getKubeCtlEnv(containerConfig));
			return pb;
		}
		
		@Override
		public void start() throws IOException {
			try {
				try {
					// No working directory override is passed, so kubectl runs in this process's
					// directory with absolute file paths.
					createPod(authCtx, projectKey, buildConfig, containerConfig, podName, secretFile, podFile, null);
				} catch (Exception e1) {
					throw new IOException("Failed to create pod", e1);
				}
				podCreationDone = true;
				Exception exception;
				try {
					// waitForLogStart returns its failure instead of throwing; a non-null result
					// aborts the start.
					exception = waitForLogStart(authCtx, projectKey, podName, containerConfig);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					exception = e;
				}
				if (exception != null) {
					throw new IOException("Kubernetes pod did not start", exception);
				}
				// The dev tunnel starts only once the pod is running.
				if (devTunnel != null) devTunnel.startForPod(authCtx, projectKey, podName);

				// Runs the logs -f process built in the constructor.
				super.start();
			} catch (IOException|RuntimeException e) {
				closeDevTunnel();
				throw e;
			}
		}
		
		public void delete(boolean forceNow) throws IOException {
			// The tunnel is closed first, then the pod and secret are deleted together from their
			// files.
			closeDevTunnel();
			try {
				deleteFromFiles(authCtx, projectKey, containerConfig, forceNow, Lists.newArrayList(podFile, secretFile));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for kubernetes pod deletion", e);
            }
		}

		/**
		 * The nice kill deletes without --force, the hard kill with it.
		 */
		@Override
		public void niceKill() throws IOException {
			delete(false);
		}

		@Override
		public void evilKill() throws IOException {
			delete(true);
		}

		void closeDevTunnel() {
			if (devTunnel != null) devTunnel.close();
		}
	}
	
    /**
     * Wraps the jsonpath phase output of getPodStatus; each check ignores case and expects the
     * output to be exactly the phase name.
     */
    public static class KubernetesPodStatus {
        private ExecutionResults executionResults;

        private KubernetesPodStatus(ExecutionResults executionResults) {
            this.executionResults = executionResults;
        }

        public boolean isSucceeded() {
            return "Succeeded".equalsIgnoreCase(executionResults.out);
        }

        public boolean isFailed() {
            return "Failed".equalsIgnoreCase(executionResults.out);
        }

        public boolean isRunning() {
            return "Running".equalsIgnoreCase(executionResults.out);
        }

        public boolean isPending() {
            return "Pending".equalsIgnoreCase(executionResults.out);
        }

        public boolean isFinished() {
            return isSucceeded() || isFailed();
        }

    }
    
    /**
     * Classifies 'kubectl rollout status' output by substring: 'successfully rolled out'
     * succeeded, 'Waiting for deployment' ongoing, and anything else, null output included,
     * failed.
     */
    public static class KubernetesRolloutStatus {
        private ExecutionResults executionResults;
    
        private KubernetesRolloutStatus(ExecutionResults executionResults) {
            this.executionResults = executionResults;
        }
    
        public boolean isSucceeded() {
            return executionResults.out != null && executionResults.out.contains("successfully rolled out");
        }
    
        public boolean isOngoing() {
            return executionResults.out != null && executionResults.out.contains("Waiting for deployment");
        }
    
        public boolean isFailed() {
            return !isOngoing() && !isSucceeded();
        }
    }

	public static String applyYamlModifier(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, String yaml, K8SAPIDeploymentInfra.K8SYamlModifier modifier, File tmpDir, JsonObject ctx) throws DKUSecurityException, Exception {
		// A deep copy, so adding dku_context and dku_container does not alter the modifier's
		// stored config.
		JsonObject config = JSON.<JsonObject>deepCopy(modifier.config);
		String runnableType = modifier.runnableType;
		config.add("dku_context", ctx);
		config.add("dku_container", JSON.toJsonElement(containerConfig));

		YamlUtils yamlUtils = new YamlUtils();
		// The YAML goes to the macro runnable as a JSON string, and its JSON result is converted
		// back to YAML.
		String inputJson = yamlUtils.yamlToJsonString(yaml);

		DSSRunnablesService dssRunnablesService = SpringUtils.getBean(DSSRunnablesService.class);
		JsonObject outputJson = dssRunnablesService.runMacroFunction(authCtx, projectKey, tmpDir, runnableType, config, inputJson);
		String modified = yamlUtils.jsonObjectToYamlString(outputJson);

		logger.info("modified to=\n" + modified);

		return modified;
	}

	/**
	 * Pods grouped by lowercased phase or waiting reason, plus messages for pods in error-prone
	 * waiting states.
	 */
	public static class PodStatusesSummary {
    	public Map<String, List<String>> byStatus = Maps.newHashMap(); // status -> list names
    	public List<String> errors = Lists.newArrayList();

    	public List<String> getRunningPods() {
    		// Returns a fresh empty list when no pod runs; adding to it does not change the
    		// summary.
    		return byStatus.getOrDefault("running", new ArrayList<String>());
		}

		public int getRunningCount() {
			return getRunningPods().size();
		}
	}

	public static PodStatusesSummary getPodStatusesCount(JsonObject obj) {
		PodStatusesSummary ret = new PodStatusesSummary();

		// Waiting reasons reported as errors, compared in lowercase.
		Set<String> badOmenStatuses = Sets.newHashSet("errimagepull", "crashloopbackoff", "imagepullbackoff");

		// Expects a pod list JSON with items; pods lacking a name, status or containerStatuses are
		// skipped.
		if (obj.has("items")) {
			JsonArray podList = obj.getAsJsonArray("items");
			for (JsonElement e : podList) {
				JsonObject podObj = (JsonObject)e;
				if (!podObj.has("metadata") || !podObj.getAsJsonObject("metadata").has("name")) {
					continue;
				}
				String podId = podObj.getAsJsonObject("metadata").get("name").getAsString();

				if (!podObj.has("status"))
					continue;
				JsonObject statusObj = podObj.getAsJsonObject("status");

				if (!statusObj.has("containerStatuses")) {
					continue;
				}

				String podStatus = null;
				if (statusObj.has("phase")) {
					podStatus = statusObj.get("phase").getAsString().toLowerCase();
				}

				// When several containers wait, the last waiting reason wins. Example: phase
				// Running with a container waiting in CrashLoopBackOff is counted under
				// crashloopbackoff and adds an error message.
				JsonArray containerStatuses = statusObj.getAsJsonArray("containerStatuses");
				// a waiting reason of any container overrides the pod phase
				for (JsonElement containerStatus : containerStatuses) {
					JsonObject containerStatusObj = containerStatus.getAsJsonObject();
					if (containerStatusObj.has("state")
							&& containerStatusObj.getAsJsonObject("state").has("waiting")) {
						JsonObject waitingObj = containerStatusObj.getAsJsonObject("state").getAsJsonObject("waiting");
						if (waitingObj.has("reason")) {
							podStatus = waitingObj.get("reason").getAsString().toLowerCase();
							if (badOmenStatuses.contains(podStatus)) {
								String msg = "Found problematic status for pod " + podId + " : " + JSON.json(waitingObj);
								ret.errors.add(msg);
							}
						}
					}

				}

				// A pod with neither a phase nor a waiting reason is not counted.
				if (podStatus != null) {
					ret.byStatus.computeIfAbsent(podStatus, s -> new ArrayList<String>()).add(podId);
				}
			}
		}

		return ret;
	}

    /**
     * Parts of an HTTP probe URL; the scheme defaults to http, port 0 means none and a null host
     * means the pod itself.
     */
    public static class HttpGetActionParts {
    	public String scheme = "http";
    	public String host;
    	public int port;
    	public String path;
	}

	public static HttpGetActionParts getProbeParts(String url) {
    	HttpGetActionParts ret = new HttpGetActionParts();
		Pattern schemeHostPortPattern = Pattern.compile("^([^:]+)://([^:/]+)(:[0-9]+)?((/|\\$).*)?$");
		Matcher schemeHostPortMatcher = schemeHostPortPattern.matcher(url);
		if (schemeHostPortMatcher.matches()) {
			ret.scheme = schemeHostPortMatcher.group(1).toLowerCase();
			ret.host = schemeHostPortMatcher.group(2);
			if (schemeHostPortMatcher.group(3) != null) {
				ret.port = Integer.parseInt(schemeHostPortMatcher.group(3).substring(1)); // trim ":"
			}
			url = schemeHostPortMatcher.group(4);
		}

		ret.path = url;

		// Loopback hosts are dropped so the probe goes to the pod's own address.
		if ("localhost".equals(ret.host) || "127.0.0.1".equals(ret.host))
			ret.host = null;

		return ret;
	}

    public static long getPodStatusPollingPeriodInMillis() {
        // Shares its key with getJobStatusPollingPeriodInMillis; default 5 s.
        return getLongParamSafe("dku.containerexec.kubernetes.kubectl.getjobstatuspollingperiodinmillis", 5000);
    }

    private static long getLogsPollingPeriodInMillis() {
        // Sleep between log-start and stream polls, default 1 s.
        return getLongParamSafe("dku.containerexec.kubernetes.kubectl.getlogspollingperiodinmillis", 1000);
    }

    public static long getWebappsPollingPeriodInMillis() {
        return getLongParamSafe("dku.containerexec.kubernetes.kubectl.getwebappspollingperiodinmillis", 5000);
    }

    public static long getDeploymentStatusPollingPeriodInMillis() {
        return getLongParamSafe("dku.containerexec.kubernetes.kubectl.getdeploymentstatuspollingperiodinmillis", 5000);
    }
    
    private static long getLongParamSafe(String paramKey, long defaultValue) {
		long rVal;
		// Malformed numbers fall back to the default with a warning instead of failing the caller.
		try {
			rVal = DKUApp.getParams().getLongParam(paramKey, defaultValue);
		} catch (NumberFormatException formatException) {
			logger.warn("Could not parse the numerical value for param '" + paramKey + "'. Using '" + defaultValue + "' instead.", formatException);
			rVal = defaultValue;
		}
		return rVal;
	}

    private static RateLimiter getKubeCtlRateLimiter() {
        // One named limiter shared by every kubectl call in this class; the configured permits per
        // second (default 10) are passed to the registry on each call.
        return RateLimiterRegistry.forName("k8sExecUtils", getKubeCtlRateLimitPerSeconds());
    }

    private static long getKubeCtlRateLimitPerSeconds() {
        long defaultRateLimit = 10;
        long rVal;
        try {
            rVal = DKUApp.getParams().getLongParam("dku.containerexec.kubernetes.kubectl.ratelimitpersecond", defaultRateLimit);
        } catch (NumberFormatException formatException) {
            logger.warn("Could not parse the rate limit property. Using '" + defaultRateLimit + "' instead.", formatException);
            rVal = defaultRateLimit;
        }
        return rVal;
    }
    
    public static class PodEventsSniffer implements LineSubscription {
    	private boolean lowOnEphemeralStorageSeen = false;
		public static final String LOW_ON_EPHEMERAL_STORAGE_MSG = "The node was low on resource: ephemeral-storage";
    	@Override
    	public void handle(String line, boolean replace) throws IOException {
    		// Warns once per sniffer, on the first line reporting low ephemeral storage; a current
    		// job activity must exist.
    		if (!lowOnEphemeralStorageSeen && line.contains(LOW_ON_EPHEMERAL_STORAGE_MSG)) {
    			JobContext.getCurrentActivityObj().getStatus().messages.withWarningV(SparkCodes.WARN_SPARK_TASK_DISKFULL, line);
				lowOnEphemeralStorageSeen = true;
			}
    	}

    	public void close() throws IOException {}
	}

	/**
	 * True only when no service account is given, the builder type is OPENSHIFT, and the target
	 * namespace is neither the builder's namespace nor one of its target namespaces; a null build
	 * config gives false.
	 */
	public static boolean requireOpenshiftImagePullerServiceAccount(final ImageBuildConfig buildConfig, final @Nullable String serviceAccountName, final String targetNamespace ) {
		if (buildConfig == null) {
			return false;
		}

		return StringUtils.isBlank(serviceAccountName)
				&& buildConfig.imageBuilderType == ImageBuilderUtils.ImageBuilderType.OPENSHIFT
				&& !(Objects.equals(targetNamespace, buildConfig.openshiftBuilderConfig.namespace)
					|| buildConfig.openshiftBuilderConfig.targetNamespaces.contains(targetNamespace));
	}


	/**
	 * Label and annotation keys shared by the identifier builders in this class.
	 */
	public final static String DKU_EXEC_SUBMITTER_KEY = "daltetra.com/dku-exec-submitter";
    public final static String DKU_EXECUTION_ID_KEY = "daltetra.com/dku-execution-id";
    public final static String DKU_INSTALL_ID_KEY = "daltetra.com/dku-install-id";
    public final static String DKU_EXECUTION_TYPE_KEY = "daltetra.com/dku-execution-type";
    public final static String DKU_PROJECT_KEY_KEY = "daltetra.com/dku-project-key";
    public final static String DKU_ANALYSIS_ID_KEY = "daltetra.com/dku-analysis-id";
    public final static String DKU_WEBAPP_ID_KEY = "daltetra.com/dku-webapp-id";
    public final static String DKU_NOTEBOOK_ID_KEY = "daltetra.com/dku-notebook-id";
    public final static String DKU_DATASET_NAME_KEY = "daltetra.com/dku-dataset-name";
    public final static String DKU_JOB_ID_KEY = "daltetra.com/dku-job-id";
    public final static String DKU_PROCESS_TYPE_KEY = "daltetra.com/dku-process-type";
    public final static String DKU_ACTIVITY_ID_KEY = "daltetra.com/dku-activity-id";
    public final static String DKU_APIDEPLOYER_INFRA_ID_KEY = "daltetra.com/dku-apideployer-infra-id";
    public final static String DKU_APIDEPLOYER_DEPLOYMENT_ID_KEY = "daltetra.com/dku-apideployer-deployment-id";
    public final static String DKU_CODESTUDIO_ID_KEY = "daltetra.com/dku-codestudio-id";
    public final static String DKU_LLM_ID = "daltetra.com/dku-llm-id";
	public final static String DKU_CONTAINER_CONF_KEY = "daltetra.com/dku-container-conf";

	public final static String DKU_ROLE_KEY = "daltetra.com/dku-role";
    
    public final static String DKU_OPENSHIFT_IMAGE_PULLER_ROLE_BINDING_NAME_PREFIX = "dss-os-image-puller-";
    public final static String DKU_OPENSHIFT_IMAGE_PULLER_CLUSTER_ROLE_NAME = "system:image-puller";

    /**
     * Logger shared with the nested classes in this file.
     */
    static final DKULogger logger = DKULogger.getLogger("dku.containers.kubernetes");

    public static String getJobConf(AuthCtx submitter, String executionId, String contextProjectKey, String jobId, String activityId, LabelsAndAnnotations laa, Map<String, String> environment, String imageTag, ContainerExecRuntimeConfig containerConfig) throws IOException {
        // Identifiers are sanitized before substitution: project key and submitter keep their
        // start, job and activity ids their end when over 63 characters.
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
        
        // Every job gets the jobgroup label with a fixed value before labels are written.
        laa.putLabel(DKU_JOBGROUP, "daltetra-exec");
        
        jobDesc = fillLabelsAndAnnotations(laa, jobDesc);
        jobDesc = fillEnv(environment, jobDesc, containerConfig);
        jobDesc = fillResources(containerConfig.kubernetesRuntimeConfig.kubernetesResources, jobDesc);
        jobDesc = fillVolumes(containerConfig, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_NODESELECTOR__", containerConfig.kubernetesRuntimeConfig.nodeSelector, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_AFFINITY__", containerConfig.kubernetesRuntimeConfig.affinity, jobDesc);
        jobDesc = fillPotentiallyMultipleReplacement("__DKU_KUBERNETES_TOLERATIONS__", containerConfig.kubernetesRuntimeConfig.tolerations, jobDesc);
        jobDesc = setupImagePullSecretsManifestSection(containerConfig.kubernetesRuntimeConfig.imagePullSecretName, jobDesc);

        return jobDesc;
    }
    
    public static LabelsAndAnnotations getIdentifiersBasedOnCRUContext(AuthCtx submitter, String executionId) {
        // A simpler identifier set: every value is a sanitized label, extras come only from app
        // params without variable expansion, and annotations come only from the per-kind extras.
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
        // Without a compute resource usage context only the identity labels are returned.
        if(ctx == null) {
            return ret;
        }
        // The project key is set per case, so the API deployer case and kinds the switch skips get
        // none.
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
            ret.putLabel("daltetra.com/dku-job-id", ctx.jobId, true, true);
            ret.putLabel("daltetra.com/dku-activity-id", ctx.activityId, true, true);
            break;
        case CONTINUOUS_ACTIVITY:
            addKey = "dku.kubernetes.jobs";
            ret.putLabel("daltetra.com/dku-project-key", ctx.projectKey);
            ret.putLabel("daltetra.com/dku-activity-id", ctx.activityId, true, true);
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
        
        // Extra labels are sanitized and lowercased by putLabel, extra annotations stored raw;
        // null entries only produce a warning.
        if(addKey != null) {

            String additionalLabels = ApplicationConfigurator.getParams().getParam(addKey + ".extraLabels", "[]");
            ExtraList elabels = JSON.parse(additionalLabels, ExtraList.class);
            
            for(SimpleKeyValue skv : elabels) {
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
                    ret.annotations.put(skv.key, skv.value);
                }
            }
            
        }
        return ret;
    }
    
    public static String toYamlBlock(String name, List<String> lines, String indent) {
        return toYamlBlock(name, lines, indent, true);
    }
    
    public static String toYamlBlock(String name, List<String> lines, String indent, boolean addLineIfNotEmpty) {
        // Example: name args, lines [a, b] and a two-space indent give '  args:\n    a\n    b\n';
        // without the name line the items keep that level, and an empty list gives an empty
        // string.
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
     * @return Job name for this normalized execution ID
     */
    public static String getJobName(String normalizedExecutionId) {
        // Same name form as getPodName.
        return "daltetra-exec-" + normalizedExecutionId;
    }
    
    public static Exception waitForJob(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig, KubernetesFailureCodeProvider codeProvider) throws IOException, InterruptedException {
        // getJobStatus throws after its retries, so unlike waitForPod an unreachable job ends this
        // method with an exception.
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
                // The job's pods are found through the job-name label; only the first pod's first
                // container is examined.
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
            
            // Neither Complete nor Failed, e.g. no true condition yet, keeps polling.
            if (status.isComplete()) {
                break;
            }
            
            logger.debug("Kubernetes job is running");
            
            Thread.sleep(getJobStatusPollingPeriodInMillis());
        }
        
        logger.info("Kubernetes job is complete");
        
        return exception;
    }
    
    public static class KubernetesJob extends RegularProcess {
        
        /**
         * The manifest files passed to both create and delete.
         */
        private final AuthCtx authCtx;
        private final String projectKey;
        private final String jobName;
        private final String[] files;
        private final ContainerExecRuntimeConfig containerConfig;
        
        private String nsErrorLine = null;

        /**
         * Set right after the create command ran, whatever its exit code.
         */
        private boolean jobCreationDone = false;
        
        public KubernetesJob(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig, String... files) throws IOException, InterruptedException {
            // The parent process follows the logs of jobs/<name>; it runs only once the job's pod
            // is up.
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

        public IOException getSniffedException() {
            if (nsErrorLine != null) {
                final String host = RemoteRunNetworkingUtils.getBackendHost();
                return new CodedIOException(ContainerExecCodes.ERR_REMOTE_EXEC_NS_RESOLUTION_FAILED, "Remote host can't resolve DSS host ('" + host + "'), consider adjusting DKU_BACKEND_EXT_HOST");
            }
            return null;
        }
        
        private static ProcessBuilder makePB(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
            ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "logs", "-f", "jobs/" + jobName));
            pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            return pb;
        }
        
        protected String[] makeFilesCommand(String... prefix) {
            // Example: prefix {kubectl, create} and files {a.yaml, b.yaml} give {kubectl, create,
            // -f, a.yaml, -f, b.yaml}; with no prefix only the -f pairs remain.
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
         * Looks up the generated name of the job's pod, or null if none appears in time.
         */
        private static String findJobPodName(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
            // Uses the same timeout param as the log start wait and polls until a pod labeled with
            // this job name exists, returning the first one's name.
            long timeout = ApplicationConfigurator.getParams().getLongParam("dku.containerexec.kubernetes.logFetch.startWaitTimeoutMS", LOG_START_WAIT_TIMEOUT);
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start <= timeout) {
                getKubeCtlRateLimiter().acquire();
                ExecutionResults res = DKUtils.execAndGetOutputAndErrors(getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "get", "pods", "-l", "job-name=" + jobName, "-o", "jsonpath={.items[0].metadata.name}"), getKubeCtlEnv(containerConfig));
                if (res.rv == 0 && StringUtils.isNotBlank(res.out)) {
                    return res.out.trim();
                }
                Thread.sleep(getLogsPollingPeriodInMillis());
            }
            return null;
        }

        @Override
        public void start() throws IOException {
            logger.info("Creating Kubernetes job from files " + JSON.json(files));
            ExecutionResults status;
            try {
                // The create command carries no file arguments; makeFilesCommand appends the -f
                // pairs after it, and no image build config reaches the namespace service.
                status = DKUtils.execAndGetOutputAndErrors(
                        makeFilesCommand(KubernetesExecUtils.getKubeCtlCreateCommand(authCtx, projectKey, null, containerConfig)),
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
                String podName = findJobPodName(authCtx, projectKey, jobName, containerConfig);
                // No pod in time is reported the same way as a pod that did not start.
                exception = podName == null ? new IOException("No pod found for job " + jobName) : waitForLogStart(authCtx, projectKey, podName, containerConfig);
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
        
        public void delete(boolean forceNow) throws IOException {
            try {
                // Deletes through the same manifest files used at creation.
                KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, forceNow, makeFilesCommand());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for kubernetes job deletion", e);
            }
        }
        
        @Override
        public void niceKill() throws IOException {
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
    private static final String DKU_JOBGROUP = "jobgroup";
    
    public static KubernetesJobStatus getJobStatus(AuthCtx authCtx, String projectKey, String jobName, ContainerExecRuntimeConfig containerConfig) throws IOException, InterruptedException {
        IOException exception = null;
        // Same try count setting as pod status, never below 1.
        int maxTries = Math.max(1, ApplicationConfigurator.getParams().getIntParam("dku.containerexec.kubernetes.job.getStatus", 3));

        for (int tries = 1; tries <= maxTries; tries++) {

            double waited = getKubeCtlRateLimiter().acquire();
            if (waited > 0) {
                logger.infoV("Waited %.3f seconds for get job status (rate-limited by k8sExecUtils)", waited);
            }
            logger.info("Querying job status on job " + jobName + "- try number " + tries);
            // The jsonpath prints the types of conditions whose status is True, e.g. Complete or
            // Failed; no true condition prints nothing.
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

        assert exception != null;

        throw exception;
    }
    
    /**
     * Compares the whole jsonpath output to one condition name, ignoring case.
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
            return isComplete() || isFailed();
        }
        
    }

    private static long getJobStatusPollingPeriodInMillis() {
        // Same key as getPodStatusPollingPeriodInMillis, so one setting drives both periods.
        final String paramKey = "dku.containerexec.kubernetes.kubectl.getjobstatuspollingperiodinmillis";
        final long defaultPollingPeriod = 5000L;
        return getPollingPeriodFromParam(paramKey, defaultPollingPeriod);
    }

    private static long getPollingPeriodFromParam(String paramKey, long defaultPollingPeriod) {
        // Like getLongParamSafe, falls back to the default when the value is not a valid number.
        try {
            return DKUApp.getParams().getLongParam(paramKey, defaultPollingPeriod);
        } catch (NumberFormatException formatException) {
            logger.warn("Could not parse the polling period property for param '" + paramKey + "'. Using '" + defaultPollingPeriod + "' instead.", formatException);
            return defaultPollingPeriod;
        }
    }
}
