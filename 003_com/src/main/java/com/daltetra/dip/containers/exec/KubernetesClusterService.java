/*
 * Runs kubectl against a configured cluster for a user and turns its text or JSON output into Java
 * objects for listings, usage metrics, logs, counts and cleanup actions. Most public methods build
 * an argument array, wrap the kubectl call in a SimpleFutureThread and hand it to
 * futureService.runFuture, so the process runs inside compute() and the caller gets a
 * FutureResponse. Every kubectl call first resolves a Kubernetes runtime config by applying the
 * cluster's generic container overrides to an inline Kubernetes config, then goes through
 * KubectlHelper. Object names, pod names and namespaces added with -n are checked against
 * K8S_NAME_MATCHER before they join the argument list. The nested resource classes fill their
 * fields from each item's JSON while being constructed.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.containers.exec.kubernetes.CpuQuantity;
import com.daltetra.dip.containers.exec.kubernetes.MemoryQuantity;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.FastSafePatternMatcher;
import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service for low level interactions with the Kubernetes API server, implemented using kubectl.
 */
@Service
public class KubernetesClusterService {
    
    /**
     * Singular type words that describeObject and deleteObject accept; they are passed to kubectl
     * unchanged as the resource type argument.
     */
    private static final String NODE = "node";
    private static final String POD = "pod";
    private static final String JOB = "job";
    private static final String SERVICE = "service";
    private static final String DEPLOYMENT = "deployment";
    
    /**
     * Fixed argument array for checkMetricsServerInstalled, which reads a NotFound error from this
     * get as "not installed" rather than as a failure.
     */
    private static final String[] CHECK_METRICS_SERVER_INSTALLED_COMMAND_ARG = {"get", "service", "metrics-server", "-n", "kube-system"};
    /**
     * The top commands use --no-headers, so every output line is a data row and the line parsers
     * need no header skipping.
     */
    private static final String[] GET_NODES_METRICS = {"top", "nodes", "--no-headers"};
    private static final String[] GET_NODE_NAMES = {"get", "nodes", "-o=name"};
    private static final String[] GET_PODS_METRICS = {"top", "pods", "--no-headers"};

    /**
     * The concatenation gives one selector that excludes the Pending, Running and Unknown phases,
     * which leaves only pods in the Succeeded or Failed phase for deletion.
     */
    private static final List<String> DELETE_SUCCEEDED_AND_FAILED_PODS = ImmutableList.of("delete", "pods", "--field-selector=status.phase" +
        "!=Pending,status.phase" +
        "!=Running,status.phase" +
        "!=Unknown");

    /**
     * deleteAllPods picks this list only when the label filter is blank; otherwise it uses the
     * next list, which has no --all, so the -l selector added later decides which pods go.
     */
    private static final List<String> DELETE_ALL_PODS = ImmutableList.of("delete", "--all", "pods");

    private static final List<String> DELETE_PODS_WITH_LABEL_SELECTOR = ImmutableList.of("delete", "pods");

    /**
     * Compared with ChronoUnit.SECONDS.between(lastTransitionTime, now); the test is <=, so a
     * transition exactly 30 seconds old does not yet mark the pod.
     */
    private static final long UNSCHEDULABLE_POD_SECONDS = 30;

    private static final DKULogger logger = DKULogger.getLogger("dku.k8s.actions");

    private static final String METADATA = "metadata";
    private static final String STATUS = "status";

    /**
     * Node is in the describable list only, so describeObject accepts a node while deleteObject
     * refuses it. The lookup is exact and case-sensitive, so "pods" or "Pod" are refused.
     */
    private static final List<String> DESCRIBABLE_OBJECTS = ImmutableList.of(NODE, POD, JOB, SERVICE, DEPLOYMENT);
    private static final List<String> DELETABLE_OBJECTS = ImmutableList.of(POD, JOB, SERVICE, DEPLOYMENT);

    /**
     * Accepts only non-empty strings of lowercase letters, digits, hyphens and dots, with no
     * length limit; "my-pod.1" passes while "My_Pod", "a b" or "" fail. Spaces, slashes,
     * underscores and uppercase letters therefore never reach the command line through checked
     * names.
     */
    private static final FastSafePatternMatcher K8S_NAME_MATCHER = new FastSafePatternMatcher("^[a-z0-9\\-.]+$");

    /**
     * The same value is passed to every futureService.runFuture call in this class; its meaning is
     * defined by FutureService.
     */
    private static final long COMMAND_EXEC_WAIT_TIMEOUT = 200;

    /**
     * Throws unless the user holds UPDATE privilege on the cluster and the cluster's architecture
     * is KUBERNETES. The privilege check and the cluster lookup run inside a read transaction that
     * is closed before the architecture test, so only the fetched Cluster object is used after it.
     */
    public void checkClusterUpdatePrivilegeAndArchitecture_NT(AuthCtx authCtx, String clusterId) throws Exception {
        Cluster cluster;
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);
            cluster = clustersService.getMandatoryUnsafe(clusterId);
        }
        if (cluster.architecture != Cluster.ClusterArchitecture.KUBERNETES) {
            throw ErrorContext.iae(clusterId + " is not a Kubernetes cluster");
        }
    }

    /**
     * Parses kubectl top nodes output into one entry per node with CPU and memory percentages.
     * Each line must be name, word, percentage, word, percentage; "node-1   250m   12%   1024Mi
     * 27%" yields node-1 with cpuUsage 12 and memoryUsage 27. Lines that don't fit are skipped
     * silently, and a non-zero exit code throws with kubectl's stderr instead of returning a list.
     */
    private static final Function<DKUtils.ExecutionResults, List<ClusterResourceWithMetrics>> parseNodesMetrics = results -> {
        List<ClusterResourceWithMetrics> metricsByNodes = new ArrayList<>();
        if(results.rv == 0) {
            String out = results.out;
            // Output is split on the platform line separator, one row per entry; the list can come
            // back empty when no row matches.
            String[] lines = out.split(System.lineSeparator());
            Pattern pattern = Pattern.compile("^([-a-z0-9\\.]{1,253})\\s+\\w+\\s+(\\d+)%\\s+\\w+\\s+(\\d+)%\\s*$");

            for (String line : lines) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    ClusterResourceWithMetrics node = new ClusterResourceWithMetrics(matcher.group(1));
                    node.setCpuUsage(Integer.parseInt(matcher.group(2)));
                    node.setMemoryUsage(Integer.parseInt(matcher.group(3)));
                    metricsByNodes.add(node);
                }
            }
            return metricsByNodes;
        } else {
            throw ErrorContext.ice(results.err);
        }
    };

    /**
     * Applies the line parser chosen by withNamespace to every line. Rejected lines come back as
     * null and are dropped through Optional, so the list holds only parsed rows and may be empty.
     */
    public static List<ClusterPodTopMetrics> parsePodsMetrics(String results, boolean withNamespace) {
        Function<String, ClusterPodTopMetrics> lineParser = withNamespace ?
                KubernetesClusterService::parseSinglePodMetricsLineWithNamespace :
                KubernetesClusterService::parseSinglePodMetricsLineWithoutNamespace;
        List<ClusterPodTopMetrics> podMetrics = new ArrayList<>();
        for (String line : results.split(System.lineSeparator())) {
            Optional.ofNullable(lineParser.apply(line)).ifPresent(podMetrics::add);
        }
        return podMetrics;
    }

    /**
     * Variant over raw execution results: a non-zero exit code throws with stderr before any
     * parsing, so callers never receive a partial list from a failed command.
     */
    static List<ClusterPodTopMetrics> parsePodsMetrics(DKUtils.ExecutionResults results,
                                                       boolean withNamespace) {
        if (results.rv != 0) {
            throw ErrorContext.ice(results.err);
        }
        return parsePodsMetrics(results.out, withNamespace);
    }

    @VisibleForTesting
    static ClusterPodTopMetrics parseSinglePodMetricsLineWithoutNamespace(String line) {
        // Expects three columns, pod name (1 to 63 lowercase letters, digits, hyphens or dots),
        // CPU and memory, as in "pod-a   5m   20Mi", and leaves the namespace null. A line that
        // doesn't match, or whose quantities make CpuQuantity or MemoryQuantity throw any
        // exception, yields null instead of failing the whole parse.
        Pattern pattern = Pattern.compile("^([-a-z0-9.]{1,63})\\s+(\\w+)\\s+(\\w+)\\s*$");
        Matcher matcher = pattern.matcher(line);
        if (!matcher.matches()) {
            return null;
        }
        try {
            return new ClusterPodTopMetrics(
                    matcher.group(1),
                    null,
                    new CpuQuantity(matcher.group(2)).getAsMilli(),
                    new MemoryQuantity(matcher.group(3)).getAsMb()
            );
        } catch (Exception e) {
            return null;
        }
    }

    @VisibleForTesting
    static ClusterPodTopMetrics parseSinglePodMetricsLineWithNamespace(String line) {
        // With --all-namespaces the first column is the namespace and the second the pod name, so
        // the groups are swapped when building the object: "team-a  pod-a  5m  20Mi" gives pod-a
        // in namespace team-a. Unmatched lines are logged at trace level, while quantity errors
        // return null without logging.
        Pattern pattern = Pattern.compile("^([-a-z0-9.]{1,253})\\s+([-a-z0-9.]{1,63})\\s+(\\w+)\\s+(\\w+)\\s*$");
        Matcher matcher = pattern.matcher(line);
        if (!matcher.matches()) {
            logger.traceV("Failed to parse line: " + line);
            return null;
        }
        try {
            return new ClusterPodTopMetrics(
                    matcher.group(2),
                    matcher.group(1),
                    new CpuQuantity(matcher.group(3)).getAsMilli(),
                    new MemoryQuantity(matcher.group(4)).getAsMb()
            );
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    // KUBECTL COMMANDS

    public enum NamespaceFilterType {
        /**
         * Each constant turns an optional namespace into kubectl arguments; only EXPLICIT reads
         * the namespace parameter, the other three ignore it.
         */
        ALL { @Override public List<String> getNamespaceArgs(String namespace) { return ImmutableList.of("--all-namespaces"); } },
        ALL_BUT_SYSTEM { @Override public List<String> getNamespaceArgs(String namespace) {
            // Lists every namespace but drops objects in kube-system through a field selector on
            // metadata.namespace.
            return ImmutableList.of("--all-namespaces", "--field-selector=metadata.namespace!=kube-system"); }
        },
        /**
         * The value is joined into one argument, so "team-a" becomes "--namespace=team-a".
         */
        EXPLICIT { @Override public List<String> getNamespaceArgs(String namespace) { return ImmutableList.of("--namespace=" + namespace); } },
        /**
         * Adds no namespace argument; listNodes and listNamespaces use it because nodes and
         * namespaces are not listed per namespace.
         */
        NONE { @Override public List<String> getNamespaceArgs(String namespace) { return ImmutableList.of(); } };

        /**
         * Returns the arguments to append after the get command; getItemsArrayFromKubectl adds
         * them right after "-o json".
         */
        public abstract List<String> getNamespaceArgs(String namespace);
    }
    
    /**
     * Runs any kubectl arguments and returns the raw execution results unchanged. An argument that
     * starts with --kubeconfig after trimming is refused before a future is started. The pod
     * deletion and single-object describe and delete methods also pass through here, so the same
     * check covers them.
     */
    public FutureResponse<DKUtils.ExecutionResults> futureRunKubectlCommand(AuthCtx authCtx, String clusterId, String... args) throws Exception {
        if (Arrays.stream(args).anyMatch(arg -> StringUtils.trimToEmpty(arg).startsWith("--kubeconfig"))) {
            throw ErrorContext.iae("Using the '--kubeconfig' option is not permitted");
        }

        return futureRunKubectlCommandAndParseResults(authCtx,
                                        clusterId,
                                        executionResults -> executionResults,
                                        args);
    }

    /**
     * Counts nodes and pods in one future: nodes from get nodes -o=name, then pods and
     * unschedulable pods from a JSON pod listing that leaves out kube-system.
     */
    public FutureResponse<NodesAndPodCount> countNodesAndPods(AuthCtx authCtx, String clusterId) throws Exception {
        SimpleFutureThread<NodesAndPodCount> simpleFutureThread = new SimpleFutureThread<NodesAndPodCount>(authCtx) {
            @Override
            protected NodesAndPodCount compute() throws IOException, InterruptedException, DKUSecurityException {
                NodesAndPodCount counts = new NodesAndPodCount();
                // Nodes are counted first; if that kubectl call fails it throws, and the pod
                // listing is never run.
                counts.nodes = getNumberOfNodes(authCtx, clusterId);
                countPodsAndUnschedulablePods(authCtx, clusterId, counts);
                return counts;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("k8s_count_nodes_and_pods", "Counting cluster " + clusterId + " nodes and pods");
            }
        };
        return futureService.runFuture(simpleFutureThread, COMMAND_EXEC_WAIT_TIMEOUT, new TypeToken<FutureResponse<NodesAndPodCount>>() {});
    }

    /**
     * Deletes finished jobs with two kubectl calls inside one future: a get whose go-template
     * prints the names of matching jobs separated by spaces, then a single delete naming all of
     * them. The namespace must pass the name check; the label filter only narrows the get.
     */
    public FutureResponse<DKUtils.ExecutionResults> deleteFinishedJobs(AuthCtx authCtx,
                                                                       String clusterId,
                                                                       boolean dryRun,
                                                                       boolean deleteFailed,
                                                                       @Nullable String namespace,
                                                                       @Nullable String labelFilter) throws Exception {
        SimpleFutureThread<DKUtils.ExecutionResults> simpleFutureThread = new SimpleFutureThread<DKUtils.ExecutionResults>(authCtx) {

            private final String[] deleteCommand = new String[] {"delete", "jobs"};
            private final String[] getJobsCommand = new String[] {"get", "jobs", "-o"};
            // Go-template conditions spliced in for JOBS_FILTER_ARG. They test only the condition
            // type, so a job is picked when any of its status conditions has type Complete, or
            // also Failed when deleteFailed is set.
            private static final String COMPLETE_JOBS_FILTER = "(eq .type \"Complete\")";
            private static final String COMPLETE_AND_FAILED_JOBS_FILTER = "or (eq .type \"Failed\") (eq .type \"Complete\")";
            // Printed after every name by the template and used again to split the output, so both
            // uses must keep the same value.
            private static final String JOB_ITEM_SEPARATOR = " ";

            @Override
            protected DKUtils.ExecutionResults compute() throws IOException, InterruptedException, DKUSecurityException {
                // A non-zero exit from the get is handed back as the result instead of throwing,
                // so the caller sees kubectl's own error output.
                DKUtils.ExecutionResults jobListResult = runKubectlCommand(authCtx, clusterId, buildGetJobsCommand());

                if (jobListResult.rv != 0) {
                    return jobListResult;
                }

                String jobNames = jobListResult.out;
                // Blank output means no job matched; returning a synthetic success here keeps the
                // delete from running with no job names.
                if (StringUtils.isBlank(jobNames)) {
                    DKUtils.ExecutionResults results = new DKUtils.ExecutionResults();
                    results.rv = 0;
                    results.err = "";
                    results.out = "No resources found.";
                    return results;
                }

                return runKubectlCommand(authCtx, clusterId, buildDeleteJobsCommand(jobNames));
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("k8s-cluster-delete-finished-jobs", "Deleting jobs in cluster " + clusterId);
            }

            private String[] buildGetJobsCommand() {
                List<String> args = Lists.newArrayList(getJobsCommand);
                // With deleteFailed false the template becomes {{if (eq .type "Complete")}} inside
                // loops over the items and each item's conditions, and for two complete jobs
                // prints "job-a job-b ". A name is printed once for each matching condition.
                String jobFilter = "go-template="+
                        "{{range $i, $p := .items}}"+
                        "{{range .status.conditions}}"+
                        "{{if JOBS_FILTER_ARG}}"+
                        "{{$p.metadata.name}}" +
                        "{{\""+JOB_ITEM_SEPARATOR+"\"}}"+
                        "{{end}}"+
                        "{{end}}"+
                        "{{end}}";
                String filter = jobFilter.replace("JOBS_FILTER_ARG", deleteFailed ? COMPLETE_AND_FAILED_JOBS_FILTER : COMPLETE_JOBS_FILTER);
                args.add(filter);
                // Namespace and label filters narrow the get; the later delete repeats only the
                // namespace, because it names the jobs explicitly.
                addNamespaceFilter(args, namespace);
                addLabelFilter(args, labelFilter);
                return args.toArray(new String[0]);
            }

            private String[] buildDeleteJobsCommand(String jobNames) {
                List<String> args = Lists.newArrayList(deleteCommand);
                // Splitting "job-a job-b " on the separator gives job-a and job-b; the blank
                // filter removes any empty entries that runs of spaces would leave.
                List<String> jobs = Arrays.stream(jobNames.split(JOB_ITEM_SEPARATOR))
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toList());
                args.addAll(jobs);
                addNamespaceFilter(args, namespace);
                // Dry run is added only to the delete, so the get always runs for real and just
                // the delete carries --dry-run=client.
                addDryRun(args, dryRun);
                return args.toArray(new String[0]);
            }
        };
        return futureService.runFuture(simpleFutureThread, COMMAND_EXEC_WAIT_TIMEOUT, new TypeToken<FutureResponse<DKUtils.ExecutionResults>>() {});
    }

    /**
     * Deletes pods in the Succeeded or Failed phase, optionally limited to a namespace and label
     * selector, with client-side dry run when asked.
     */
    public FutureResponse<DKUtils.ExecutionResults> deleteFinishedPods(AuthCtx authCtx,
                                                                       String clusterId,
                                                                       boolean dryRun,
                                                                       @Nullable String namespace,
                                                                       @Nullable String labelFilter) throws Exception {
        return futureRunKubectlCommand(authCtx,
                                        clusterId,
                                        buildPredefinedActionCommand(DELETE_SUCCEEDED_AND_FAILED_PODS,
                                                                        dryRun,
                                                                        namespace,
                                                                        labelFilter)
        );
    }

    /**
     * Deletes every pod, or only those matching the label filter when one is given. For
     * labelFilter "app=x", namespace "team-a" and dryRun true the arguments are delete pods -n
     * team-a -l app=x --dry-run=client.
     */
    public FutureResponse<DKUtils.ExecutionResults> deleteAllPods(AuthCtx authCtx,
                                                                  String clusterId,
                                                                  boolean dryRun,
                                                                  @Nullable String namespace,
                                                                  @Nullable String labelFilter) throws Exception {
        return futureRunKubectlCommand(authCtx,
                                        clusterId,
                                        buildPredefinedActionCommand(
                                                StringUtils.isNotBlank(labelFilter) ? DELETE_PODS_WITH_LABEL_SELECTOR: DELETE_ALL_PODS,
                                                dryRun,
                                                namespace,
                                                labelFilter)
        );
    }

    /**
     * Returns true when kubectl can get the metrics-server service in kube-system, false when
     * stderr contains NotFound, and throws with stderr for any other non-zero exit.
     */
    public FutureResponse<Boolean> checkMetricsServerInstalled(AuthCtx authCtx, String clusterId) throws Exception {
         return futureRunKubectlCommandAndParseResults(authCtx,
                                                        clusterId,
                                                        (results -> {
                                                                            if (results.rv == 0) {
                                                                                return true;
                                                                            } else {
                                                                                if (results.err.contains("NotFound")) {
                                                                                    return false;
                                                                                } else {
                                                                                    throw ErrorContext.ice(results.err);
                                                                                }
                                                                            }
                                                                        }),
                                                        CHECK_METRICS_SERVER_INSTALLED_COMMAND_ARG
        );
    }

    /**
     * Gets per-pod CPU and memory for one namespace from kubectl top pods. The namespace is
     * checked and added with -n only when not blank, else kubectl's default namespace applies.
     * Parsing ignores a namespace column, so each returned metric has a null namespace.
     */
    public FutureResponse<List<ClusterPodTopMetrics>> getPodMetrics(AuthCtx authCtx,
                                                                    @NonNull String clusterId,
                                                                    @NonNull String namespace) throws Exception {
        List<String> commandArgs = new ArrayList<>(Arrays.asList(GET_PODS_METRICS));
        addNamespaceFilter(commandArgs, namespace);
        return futureRunKubectlCommandAndParseResults(authCtx,
                clusterId,
                results -> parsePodsMetrics(results, false),
                commandArgs.toArray(new String[0])
        );
    }

    /**
     * Node usage comes back as percentages through parseNodesMetrics, which throws on a non-zero
     * exit code.
     */
    public FutureResponse<List<ClusterResourceWithMetrics>> getNodesMetrics(AuthCtx authCtx, String clusterId) throws Exception {
        return futureRunKubectlCommandAndParseResults(authCtx, clusterId, parseNodesMetrics, GET_NODES_METRICS);
    }

    /**
     * Writes the logs of all the pod's containers to a temporary file, then gzips that file into
     * the caller's stream. Both names are checked first because they become kubectl arguments.
     * Closing the GZIPOutputStream finishes the gzip data and also closes the caller's
     * outputStream, so the stream cannot be written to afterwards.
     */
    public void getPodLog(AuthCtx authCtx, String clusterId, String podName, String namespace, OutputStream outputStream) throws IOException, InterruptedException, DKUSecurityException {
        checkK8sObjectName(podName);
        checkK8sObjectName(namespace);

        ContainerExecUtils.KubernetesRuntimeConfig k8sConfig = getKubernetesAwareContainerConfig(authCtx, clusterId);

        try (AutoDelete podLogFile = DSSTempUtils.getTempFile("k8s-cluster", podName, "log")) {
            logger.info(String.format("Writing pod %s log to temp file: %s", podName, podLogFile.getAbsolutePath()));
            KubectlHelper.logKubectl(k8sConfig, false, podLogFile, "logs", podName, "-n", namespace, "--all-containers=true");
            // copy file content to the output stream after compressing it
            try (GZIPOutputStream zos = new GZIPOutputStream(outputStream); FileInputStream is = new FileInputStream(podLogFile)) {
                IOUtils.copy(is, zos);
            }
        }
    }

    /**
     * Returns the last 200 log lines of all the pod's containers as a SmartLogTail, read back from
     * a temporary file. Lines are split on "\n" only, so a "\r" before a newline stays at the end
     * of its line.
     */
    public SmartLogTail tailPodLog(AuthCtx authCtx, String clusterId, String podName, String namespace) throws IOException, InterruptedException, DKUSecurityException {
        checkK8sObjectName(podName);
        checkK8sObjectName(namespace);

        ContainerExecUtils.KubernetesRuntimeConfig k8sConfig = getKubernetesAwareContainerConfig(authCtx, clusterId);

        try (AutoDelete podLogFile = DSSTempUtils.getTempFile("k8s-cluster", podName, "log")) {
            KubectlHelper.logKubectl(k8sConfig, false, podLogFile, "logs", podName, "-n", namespace, "--all-containers=true", "--tail=200");
            SmartLogTail ret = new SmartLogTail();
            // Every line is appended in file order; an empty log still yields one empty line,
            // since splitting "" gives a single empty entry.
            for (String line: DKUFileUtils.readFileToStringUTF8(podLogFile).split("\n")) {
                ret.appendLine(line);
            }
            return ret;
        }
    }

    /**
     * Lists namespace names from get namespaces -o json; items without metadata.name are skipped,
     * so the list can be shorter than the items array.
     */
    public FutureResponse<List<String>> listNamespaces(AuthCtx authCtx, String clusterId) throws Exception {
        SimpleFutureThread<List<String>> simpleFutureThread = new SimpleFutureThread<List<String>>(authCtx) {
            @Override
            protected List<String> compute() throws IOException, InterruptedException, DKUSecurityException {
                List<String> namespaces = new ArrayList<>();
                for (JsonElement nodeElement : getItemsArrayFromKubectl(authCtx, clusterId, "namespaces", NamespaceFilterType.NONE, "")) {
                    String name = JsonUtils.getOrNullStr(nodeElement.getAsJsonObject(), METADATA, "name");
                    if (name != null) {
                        namespaces.add(name);
                    }
                }
                return namespaces;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("k8s_list_namespaces", "Listing cluster " + clusterId + " namespaces");
            }
        };
        return futureService.runFuture(simpleFutureThread, COMMAND_EXEC_WAIT_TIMEOUT, new TypeToken<FutureResponse<List<String>>>() {});
    }

    /**
     * The list methods differ only in the item factory, the plural kubectl type, the namespace
     * handling and whether top metrics are merged in; only nodes and pods can ask for that detail.
     */
    public FutureResponse<List<ClusterNode>> listNodes(AuthCtx authCtx, String clusterId, boolean detailedNodeData) throws Exception {
        return listResource(ClusterNode::new, authCtx, clusterId, NamespaceFilterType.NONE, "nodes", "", detailedNodeData);
    }

    public FutureResponse<List<ClusterPod>> listPods(AuthCtx authCtx, String clusterId, NamespaceFilterType namespaceFilterType, String namespace, boolean detailedPodData) throws Exception {
        return listResource(ClusterPod::new, authCtx, clusterId, namespaceFilterType, "pods", namespace, detailedPodData);
    }

    /**
     * Jobs, deployments and services never request detail, so only the metadata and annotation
     * fields are filled.
     */
    public FutureResponse<List<ClusterResource>> listJobs(AuthCtx authCtx, String clusterId, NamespaceFilterType namespaceFilterType, String namespace) throws Exception {
        return listResource(ClusterResource::new, authCtx, clusterId, namespaceFilterType, "jobs", namespace, false);
    }

    public FutureResponse<List<ClusterResource>> listDeployments(AuthCtx authCtx, String clusterId, NamespaceFilterType namespaceFilterType, String namespace) throws Exception {
        return listResource(ClusterResource::new, authCtx, clusterId, namespaceFilterType, "deployments", namespace, false);
    }

    public FutureResponse<List<ClusterService>> listServices(AuthCtx authCtx, String clusterId, NamespaceFilterType namespaceFilterType, String namespace) throws Exception {
        return listResource(ClusterService::new, authCtx, clusterId, namespaceFilterType, "services", namespace, false);
    }

    /**
     * Describes a single object after checking its type against DESCRIBABLE_OBJECTS; the name is
     * checked in runCommandOnSingleObject and the namespace only when not blank.
     */
    public FutureResponse<DKUtils.ExecutionResults> describeObject(AuthCtx authCtx, String clusterId, String objectType, String objectName, @Nullable String namespace) throws Exception {
        if (!DESCRIBABLE_OBJECTS.contains(objectType)) {
            throw ErrorContext.iae("Unable to describe object type: " + objectType);
        }
        return runCommandOnSingleObject(authCtx, clusterId, "describe", objectType, objectName, namespace);
    }

    /**
     * Same as describeObject with delete and DELETABLE_OBJECTS: ("pod", "web-1", "team-a") runs
     * delete pod web-1 -n team-a, while a node type is refused.
     */
    public FutureResponse<DKUtils.ExecutionResults> deleteObject(AuthCtx authCtx, String clusterId, String objectType, String objectName, String namespace) throws Exception {
        if (!DELETABLE_OBJECTS.contains(objectType)) {
            throw ErrorContext.iae("Unable to delete object type: " + objectType);
        }
        return runCommandOnSingleObject(authCtx, clusterId, "delete", objectType, objectName, namespace);
    }

    /**
     * Runs kubectl version --output=json in the calling thread from a Cluster object rather than a
     * cluster id and auth context, and maps the JSON onto KubectlVersionsResponse; a non-zero exit
     * throws with stderr.
     */
    public KubectlVersionsResponse getVersions(Cluster cluster) throws Exception {
        DKUtils.ExecutionResults execResult = runKubectlCommand(cluster, "version", "--output=json");
        if (execResult.rv == 0) {
            return JSON.parse(execResult.out, KubectlVersionsResponse.class);
        } else {
            throw ErrorContext.ice(execResult.err);
        }
    }

    /**
     * Builds command, type, name and optional -n namespace and runs them through
     * futureRunKubectlCommand, so the --kubeconfig check applies too. The type isn't checked here,
     * so callers must restrict it first, as describeObject and deleteObject do.
     */
    private FutureResponse<DKUtils.ExecutionResults> runCommandOnSingleObject(AuthCtx authCtx, String clusterId, String command, String objectType, String objectName, @Nullable String namespace) throws Exception {
        checkK8sObjectName(objectName);
        List<String> args = new ArrayList<>();
        args.add(command);
        args.add(objectType);
        args.add(objectName);
        addNamespaceFilter(args, namespace);
        return futureRunKubectlCommand(authCtx, clusterId, args.toArray(new String[0]));
    }

    /**
     * Throws through ErrorContext.iae, with the rejected value in the message, when the name fails
     * K8S_NAME_MATCHER; no kubectl call has been made at that point.
     */
    private void checkK8sObjectName(String objectName) {
        if (!K8S_NAME_MATCHER.matches(objectName)) {
            throw ErrorContext.iae(objectName + " does not look like a kubernetes object name");
        }
    }

    //-------------------------------------
    // PRIVATE HELPERS
    //-------------------------------------

    private String[] buildPredefinedActionCommand(List<String> baseCommand, boolean dryRun, @Nullable String namespace, @Nullable String labelFilter) {
        // Arguments are ordered base command, -n namespace, -l labels, then --dry-run=client, each
        // added only when set; a blank namespace or label filter adds nothing.
        List<String> commandArgs = new ArrayList<>(baseCommand);
        addNamespaceFilter(commandArgs, namespace);
        addLabelFilter(commandArgs, labelFilter);
        addDryRun(commandArgs, dryRun);
        return commandArgs.toArray(new String[0]);
    }

    private void addDryRun(List<String> commandArgs, boolean dryRun) {
        if (dryRun) {
            // Client-side dry run: kubectl reports the action without sending it to the API
            // server.
            commandArgs.add("--dry-run=client");
        }
    }

    private void addNamespaceFilter(List<String> commandArgs, @Nullable String namespace) {
        // A null or blank namespace adds nothing, so kubectl falls back to its default namespace;
        // any other value must pass checkK8sObjectName or the whole command is refused before
        // running.
        if (StringUtils.isNotBlank(namespace)) {
            checkK8sObjectName(namespace);
            commandArgs.add("-n");
            commandArgs.add(namespace);
        }
    }

    private void addLabelFilter(List<String> commandArgs, @Nullable String labelFilter) {
        // The selector goes in as one argument without the name check, because selectors hold
        // characters such as = and , that K8S_NAME_MATCHER refuses; "app=web,tier!=db" becomes -l
        // app=web,tier!=db.
        if (StringUtils.isNotBlank(labelFilter)) {
            commandArgs.add("-l");
            commandArgs.add(labelFilter);
        }
    }

    /**
     * Gets items of the given type as JSON and builds one K per item with the factory; when
     * detailedData is set it merges kubectl top figures into pods or nodes. Enrichment failures
     * are logged and swallowed, so the plain list still comes back. The casts in the enrich
     * methods rely on listPods passing ClusterPod::new and listNodes passing ClusterNode::new.
     */
    private <K extends ClusterResource> FutureResponse<List<K>> listResource(Function<JsonElement, K> createClusterResource, AuthCtx authCtx, String clusterId, NamespaceFilterType namespaceFilterType, String type, String namespace, boolean detailedData) throws Exception {
        SimpleFutureThread<List<K>> simpleFutureThread = new SimpleFutureThread<List<K>>(authCtx) {

            // Joins namespace and name, so ("team-a", "web-1") gives "team-a$$$web-1" and
            // same-named pods in different namespaces get different keys.
            private String makePodKey(String namespace, String name) {
                return namespace + "$$$" + name;
            }

            @Override
            protected List<K> compute() throws IOException, InterruptedException, DKUSecurityException {
                List<K> resources = new ArrayList<>();
                for (JsonElement serviceElement : getItemsArrayFromKubectl(authCtx, clusterId, type, namespaceFilterType, namespace)) {
                    resources.add(createClusterResource.apply(serviceElement));
                }
                if (!detailedData) {
                    return resources;
                }
                try {
                    // The type is the plural word passed by listPods and listNodes; any other type
                    // with detail requested only logs a warning.
                    if (type.equals("pods")) {
                        enrichWithPodsData(resources);
                    } else if (type.equals("nodes")) {
                        enrichWithNodesData(resources);
                    } else {
                        logger.warn("Unsupported resource type for K8S top: " + type);
                    }
                } catch (Exception e) {
                    logger.warn("Failed to enrich pods or nodes with top", e);
                }
                return resources;
            }

            private void enrichWithPodsData(List<K> resources) throws IOException, DKUSecurityException, InterruptedException {
                // Metrics are fetched across all namespaces whatever filter the listing used, so
                // rows for pods outside the list are looked up and skipped. A failed top makes
                // parsePodsMetrics throw, and the catch in compute turns that into a warning.
                DKUtils.ExecutionResults execResult = runKubectlCommand(authCtx, clusterId, "top", "pods", "--all-namespaces", "--no-headers");
                List<ClusterPodTopMetrics> podMetricsList = parsePodsMetrics(execResult, true);
                Map<String, ClusterPod> podsMap = new HashMap<>();
                // Listed pods are indexed by namespace and name so each metric row is matched by a
                // map lookup; a repeated key keeps the last pod.
                resources.forEach(clusterPod -> podsMap.put(makePodKey(clusterPod.namespace, clusterPod.name), (ClusterPod) clusterPod));
                podMetricsList.forEach(podMetrics -> {
                    ClusterPod clusterPod = podsMap.get(makePodKey(podMetrics.getNamespace(), podMetrics.getName()));
                    if (clusterPod == null) { // if we just filter system namespace we want to silence those
                        logger.trace(() -> "Pod not found in list - probably belongs to excluded namespace:  " + makePodKey(podMetrics.getNamespace(), podMetrics.getName()));
                    } else {
                        clusterPod.cpuCurrentMillis = podMetrics.getCpuMillis();
                        clusterPod.memoryCurrentMB = podMetrics.getMemoryMB();
                        logger.trace(() -> "Enriched pod info pod " + JSON.log(clusterPod));
                    }
                });
            }

            private void enrichWithNodesData(List<K> resources) throws IOException, DKUSecurityException, InterruptedException {
                // A failed top nodes only warns and returns, leaving every node's current usage
                // null.
                DKUtils.ExecutionResults execResult = runKubectlCommand(authCtx, clusterId, "top", "nodes", "--no-headers");

                if (execResult.rv != 0) {
                    logger.warn("Failed to get nodes metrics: " + execResult.err);
                    return;
                }

                Map<String, ClusterNode> nodesMap = new HashMap<>();
                resources.forEach(clusterNode -> nodesMap.put(clusterNode.name, (ClusterNode) clusterNode));

                // NAME   CPU(cores)   CPU%        MEMORY(bytes)   MEMORY%
                // <node-name>   9m           0%     100Mi           1%
                Pattern pattern = Pattern.compile("([^\\s]*)\\s+([^\\s]*)\\s+([^\\s]*)\\s+([^\\s]*)\\s+([^\\s]*)");
                // find must match five whitespace-separated columns: group 1 is the node name,
                // group 2 the CPU cores and group 4 the memory bytes, while the percentage columns
                // 3 and 5 are ignored. If CpuQuantity or MemoryQuantity throws, the exception
                // leaves this loop, later lines stay unprocessed, and compute logs it.
                for (String line : StringUtils.split(execResult.out, "\n")) {
                    Matcher m = pattern.matcher(line);
                    if (!m.find()) {
                        logger.trace(() -> "K8S Top line does not match regex: " + line);
                    } else {
                        ClusterNode clusterNode = nodesMap.get(m.group(1));
                        if (clusterNode == null) {
                            logger.trace("Node not found in list");
                        } else {
                            // The nodes already in the result list are updated in place, so
                            // enrichment works by mutation rather than by building new objects.
                            clusterNode.cpuCurrentMillis = new CpuQuantity(m.group(2)).getAsMilli();
                            clusterNode.memoryCurrentMB = new MemoryQuantity(m.group(4)).getAsMb();
                            logger.trace(() -> "Enriched node info node " + JSON.log(clusterNode));
                        }
                    }
                }
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("k8s_list_services", "Listing cluster " + clusterId + " " + type);
            }
        };
        return futureService.runFuture(simpleFutureThread, COMMAND_EXEC_WAIT_TIMEOUT, new TypeToken<FutureResponse<List<K>>>() {});
    }

    /**
     * Runs kubectl with the given arguments inside compute and applies parseResults to the
     * results. Anything the parser throws, such as the errors raised for non-zero exit codes, is
     * thrown from compute in the future's thread, not in the caller's.
     */
    private <K> FutureResponse<K> futureRunKubectlCommandAndParseResults(AuthCtx authCtx,
                                                                             String clusterId,
                                                                             Function<DKUtils.ExecutionResults, K> parseResults,
                                                                             String... args) throws Exception {
        SimpleFutureThread<K> simpleFutureThread = new SimpleFutureThread<K>(authCtx) {
            @Override
            protected K compute() throws IOException, InterruptedException, DKUSecurityException {
                return parseResults.apply(runKubectlCommand(authCtx, clusterId, args));
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("run_kubectl_command", "Running kubectl command on cluster " + clusterId);
            }
        };

        return futureService.runFuture(simpleFutureThread, COMMAND_EXEC_WAIT_TIMEOUT, new TypeToken<FutureResponse<K>>() {});
    }

    /**
     * Overload keyed by a Cluster object, used by getVersions; the config comes from
     * cluster.containerSettings directly, with no AuthCtx and no ClusterSelector lookup.
     */
    private DKUtils.ExecutionResults runKubectlCommand(Cluster cluster,
                                                       String... args) throws IOException, InterruptedException, DKUSecurityException {
        ContainerExecUtils.KubernetesRuntimeConfig k8sConfig = getKubernetesAwareContainerConfig(cluster);
        return KubectlHelper.executeKubectlToExecResults(k8sConfig, false, args);
    }

    /**
     * Overload keyed by auth context and cluster id; the cluster settings are looked up for that
     * user on each call, so every command resolves its config again.
     */
    private DKUtils.ExecutionResults runKubectlCommand(AuthCtx authCtx,
                                                       String clusterId,
                                                       String... args) throws IOException, InterruptedException, DKUSecurityException {
        ContainerExecUtils.KubernetesRuntimeConfig k8sConfig = getKubernetesAwareContainerConfig(authCtx, clusterId);
        return KubectlHelper.executeKubectlToExecResults(k8sConfig, false, args);
    }

    private ContainerExecUtils.KubernetesRuntimeConfig getKubernetesAwareContainerConfig(Cluster cluster) {
        // Starts from an empty inline config of type KUBERNETES with
        // noImplicitK8sClusterAndNoDefaultClusterId false, then lets the cluster's generic
        // execution overrides fill it through ContainerOverrideMask; only the Kubernetes part is
        // returned.
        ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig("");
        inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
        inlineConfig.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId = false;
        ContainerExecRuntimeConfigOverride configOverrides = cluster.containerSettings.executionConfigsGenericOverrides;
        return ContainerOverrideMask.getOverridden(inlineConfig, configOverrides).kubernetesRuntimeConfig;
    }

    private ContainerExecUtils.KubernetesRuntimeConfig getKubernetesAwareContainerConfig(AuthCtx authCtx,
                                                                      String clusterId) throws IOException, DKUSecurityException {

        // Same steps as the Cluster overload, except the cluster settings come from
        // ClusterSelector.selectForCluster with the "__builtin__" argument and the caller's auth
        // context, which can throw for a denied cluster.
        ClusterSelector selector = new ClusterSelector();
        ClusterSettings clusterSettings = selector.selectForCluster(authCtx, "__builtin__", clusterId);

        ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig("");
        inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
        inlineConfig.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId = false;

        ContainerExecRuntimeConfigOverride configOverrides = clusterSettings.getContainerSettings().executionConfigsGenericOverrides;
        return ContainerOverrideMask.getOverridden(inlineConfig, configOverrides).kubernetesRuntimeConfig;
    }

    /**
     * Counts the lines of get nodes -o=name output, so "node/a" and "node/b" on two lines give 2.
     * Blank output is handled first because splitting "" yields one empty entry and would count as
     * 1; a non-zero exit throws with stderr.
     */
    private int getNumberOfNodes(AuthCtx authCtx, String clusterId) throws IOException, DKUSecurityException, InterruptedException {
        DKUtils.ExecutionResults execResult = runKubectlCommand(authCtx, clusterId, GET_NODE_NAMES);
        if (execResult.rv == 0) {
            return StringUtils.isBlank(execResult.out) ? 0 : execResult.out.split(System.lineSeparator()).length;
        } else {
            throw ErrorContext.ice(execResult.err);
        }
    }

    private void countPodsAndUnschedulablePods(AuthCtx authCtx, String clusterId, NodesAndPodCount counts) throws IOException, DKUSecurityException, InterruptedException {
        // Counters are reset because the NodesAndPodCount is filled in place. ALL_BUT_SYSTEM
        // leaves kube-system out, so both pod totals cover the other namespaces only.
        counts.pods = 0;
        counts.unschedulablePods = 0;
        for (JsonElement jsonElement : getItemsArrayFromKubectl(authCtx, clusterId, "pods", NamespaceFilterType.ALL_BUT_SYSTEM, "")) {
            counts.pods++;
            if (isPodUnschedulable(jsonElement.getAsJsonObject())) {
                counts.unschedulablePods++;
            }
        }
    }

    /**
     * A pod counts as unschedulable only while its phase is Pending. Within that, it counts if its
     * PodScheduled condition has status False, or if that condition has a status other than True
     * and its lastTransitionTime is more than UNSCHEDULABLE_POD_SECONDS old. A missing or
     * unparseable time never marks the pod.
     */
    private boolean isPodUnschedulable(JsonObject podObject) {
        JsonObject statusObject = JsonUtils.getOrEmptyObj(podObject, STATUS);
        // Any phase other than Pending returns false straight away, so running or finished pods
        // are never counted.
        if ("Pending".equals(JsonUtils.getOrNullStr(statusObject, "phase"))) {
            for (JsonElement conditionElement : JsonUtils.getOrEmptyArr(statusObject, "conditions")) {
                JsonObject condition = conditionElement.getAsJsonObject();
                String type = JsonUtils.getOrNullStr(condition, "type");
                if ("PodScheduled".equals(type)) {
                    String status = JsonUtils.getOrNullStr(condition, "status");
                    if ("False".equals(status)) {
                        return true;
                    } else if (!"True".equals(status)) {
                        String lastTransitionTime = JsonUtils.getOrNullStr(condition, "lastTransitionTime");
                        if (lastTransitionTime != null) {
                            try {
                                ZonedDateTime startTimeParsed = ZonedDateTime.parse(lastTransitionTime);
                                // A transition 45 seconds ago gives 45 > 30 and marks the pod; one
                                // 10 seconds ago reaches continue, and the loop moves on to any
                                // later conditions.
                                if (ChronoUnit.SECONDS.between(startTimeParsed, ZonedDateTime.now()) <= UNSCHEDULABLE_POD_SECONDS) {
                                    continue;
                                } else {
                                    return true;
                                }
                            } catch (DateTimeParseException ex) {
                                logger.warnV(ex, "Unable to parse lastTransitionTime %s, ignoring unschedulable pod check", lastTransitionTime);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs get <type> -o json plus the filter type's namespace arguments and returns the items
     * array. Output without an items key gives an empty array, and a non-zero exit throws with
     * stderr. The namespace string matters only for EXPLICIT.
     */
    private JsonArray getItemsArrayFromKubectl(AuthCtx authCtx, String clusterId, String itemsToGet, NamespaceFilterType namespaceFilterType, String namespace) throws IOException, InterruptedException, DKUSecurityException {
        List<String> args = new ArrayList<>();
        args.add("get");
        args.add(itemsToGet);
        args.add("-o");
        args.add("json");
        args.addAll(namespaceFilterType.getNamespaceArgs(namespace));
        DKUtils.ExecutionResults execResult = runKubectlCommand(authCtx, clusterId, args.toArray(new String[0]));
        if (execResult.rv == 0) {
            JsonObject resultJson = JSON.parse(execResult.out, JsonObject.class);
            return resultJson.has("items") ? resultJson.getAsJsonArray("items") : new JsonArray();
        } else {
            throw ErrorContext.ice(execResult.err);
        }
    }

    /**
     * Sums CPU millis and memory MB over all nodes: nodes of 2000 m/4096 MB and 4000 m/8192 MB
     * give 6000 and 12288. If any node lacks either capacity, that node is logged and the whole
     * result is null, so callers must handle null; an empty list gives ClusterCapacities(0, 0).
     */
    public static ClusterCapacities extractCpuAndMemoryCapacity(List<ClusterNode> nodes) {
        int clusterCpuCapacityMillis = 0;
        long clusterMemoryCapacityMB = 0L;
        for (ClusterNode node : nodes) {
            if (node.getCpuCapacityMillis() == null) {
                logger.errorV("Failed to get CPU capacity for node %s", node.getName());
                return null;
            }
            if (node.getMemoryCapacityMB() == null) {
                logger.errorV("Failed to get memory capacity for node %s", node.getName());
                return null;
            }
            clusterCpuCapacityMillis += node.getCpuCapacityMillis();
            clusterMemoryCapacityMB += node.getMemoryCapacityMB();
        }
        return new ClusterCapacities(clusterCpuCapacityMillis, clusterMemoryCapacityMB);
    }

    //-------------------------------------
    // INNER CLASSES DEFINITIONS
    //-------------------------------------

    public static class ClusterCapacities {
        /**
         * Both must be non-null because equals and hashCode call methods on them through the
         * getters.
         */
        @NonNull Integer cpuCapacityMillis;
        @NonNull Long memoryCapacityMB;

        public ClusterCapacities(@NonNull Integer cpuCapacityMillis,
                                  @NonNull Long memoryCapacityMB) {
            this.cpuCapacityMillis = cpuCapacityMillis;
            this.memoryCapacityMB = memoryCapacityMB;
        }

        public @NonNull Integer getCpuCapacityMillis() {
            return cpuCapacityMillis;
        }

        public @NonNull Long getMemoryCapacityMB() {
            return memoryCapacityMB;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ClusterCapacities that = (ClusterCapacities) o;

            return getCpuCapacityMillis().equals(that.getCpuCapacityMillis()) &&
                    getMemoryCapacityMB().equals(that.getMemoryCapacityMB());
        }

        @Override
        public int hashCode() {
            // For 6000 millis and 12288 MB the result is 31 * 6000 + 12288 = 198288, since Integer
            // and Long hash such small positive values to themselves.
            int result = getCpuCapacityMillis().hashCode();
            result = 31 * result + getMemoryCapacityMB().hashCode();
            return result;
        }

    }

    /**
     * Base for listed items, holding name, namespace and values read from the item's annotations.
     * The JSON constructor calls the overridable fillResourceWithMetadata, so a subclass override
     * runs before the subclass's own field initializers, and any field given an initializer there
     * would overwrite what the override set.
     */
    private static class ClusterResource {
        protected String name;
        protected String namespace;
        // Metadata ----------
        private String dssSubmitter; // user issuing the command
        private String dssExecutionType;
        private String dssProjectKey;
        private boolean onLocalDssNode;
        private String analysisId;
        private String webappId;
        private String notebookId;
        private String datasetName;
        private String jobId;
        private String activityId;
        private String deploymentId;
        private String codeStudioId;

        //Element not to be serialized
        protected transient JsonObject itemJson;

        /**
         * Name-only constructor for objects built from text output or in tests; itemJson stays
         * null, so the JSON fill methods must not run on these.
         */
        protected ClusterResource(String name) {
            this.name = name;
        }

        public ClusterResource(JsonElement nodeElement) {
            this.itemJson = nodeElement.getAsJsonObject();
            fillResourceWithMetadata();
        }

        protected void fillResourceWithMetadata() {
            name = JsonUtils.getOrNullStr(itemJson, METADATA, "name");
            namespace = JsonUtils.getOrNullStr(itemJson, METADATA, "namespace");

            JsonObject annotations = JsonUtils.getOrEmptyObj(itemJson, METADATA, "annotations");
            String localInstallId = ApplicationConfigurator.getInstallId();
            String installId = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-install-id");
            // The daltetra annotations are read only when an install id is present. Otherwise all
            // of them stay null and onLocalDssNode stays false.
            if (StringUtils.isNotBlank(installId)) {
                dssExecutionType = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-execution-type");
                dssSubmitter =  JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-exec-submitter");
                dssProjectKey =  JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-project-key");
                // Compares this installation's id with the annotation value, so an item submitted
                // from another installation keeps its other annotation fields but reads false
                // here.
                onLocalDssNode =  localInstallId.equals(installId);
                analysisId = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-analysis-id");
                webappId = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-webapp-id");
                notebookId = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-notebook-id");
                datasetName = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-dataset-name");
                jobId = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-job-id");
                activityId = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-activity-id");
                deploymentId = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-apideployer-deployment-id");
                codeStudioId = JsonUtils.getOrNullStr(annotations, "daltetra.com/dku-codestudio-id");
            }
        }

        public String getNamespace() {
            return namespace;
        }

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDeploymentId() {
            return deploymentId;
        }

        public void setDeploymentId(String deploymentId) {
            this.deploymentId = deploymentId;
        }
    }

    private static class ClusterResourceWithStatus extends ClusterResource {
        /**
         * Default shown when no Ready condition exists; the JSON constructor then calls
         * fillResourceStatus, which subclasses may override.
         */
        protected String status = "Unknown";

        protected ClusterResourceWithStatus(String name) {
            super(name);
        }

        public ClusterResourceWithStatus(JsonElement nodeElement) {
            super(nodeElement);
            fillResourceStatus();
        }

        /**-------------------------------------------
         *       STATUS
         * ------------------------------------------
         */
        protected void fillResourceStatus() {
            // Only Ready conditions count, and the last one in the array wins. Gson's getAsBoolean
            // parses a string primitive case-insensitively, so "True" shows Ready while "False" or
            // "Unknown" show Not ready; with no Ready condition the status stays Unknown.
            String displayStatus = "Unknown";
            for (JsonElement conditionElement : JsonUtils.getOrEmptyArr(itemJson, STATUS, "conditions")) {
                JsonObject conditionJson = conditionElement.getAsJsonObject();
                String type = JsonUtils.getOrNullStr(conditionJson, "type");
                JsonElement statusElement = JsonUtils.getOrNull(conditionJson, "status");
                // Try to provide understandable value
                if ("Ready".equals(type) && statusElement != null) {
                    displayStatus = statusElement.getAsBoolean() ? "Ready" : "Not ready";
                }
            }
            status = displayStatus;
        }
    }

    /**
     * Pod view: status from the phase or Terminating, container readiness counts, first-container
     * requests and limits, and current usage set later by listResource enrichment or by the
     * with-methods.
     */
    public static class ClusterPod extends ClusterResourceWithStatus {
        private int containerCount = 0;
        private int readyContainerCount = 0;
        private Integer cpuRequestMillis;
        private Integer cpuLimitMillis;
        private Integer cpuCurrentMillis;
        private Long memoryRequestMB;
        private Long memoryLimitMB;
        private Long memoryCurrentMB;

        public ClusterPod(JsonElement nodeElement) {
            super(nodeElement);
            fillPodData();
        }

        @VisibleForTesting
        public ClusterPod(String name) {
            super(name);
        }

        public Integer getCpuCurrentMillis() {
            return cpuCurrentMillis;
        }

        public Long getMemoryCurrentMB() {
            return memoryCurrentMB;
        }

        /**
         * Fluent setters return this, so new
         * ClusterPod("p").withCpuCurrentMillis(250).withMemoryCurrentMB(512L) builds a pod with
         * both usage values.
         */
        public ClusterPod withCpuCurrentMillis(Integer cpuCurrentMillis) {
            this.cpuCurrentMillis = cpuCurrentMillis;
            return this;
        }

        public ClusterPod withMemoryCurrentMB(Long memoryCurrentMB) {
            this.memoryCurrentMB = memoryCurrentMB;
            return this;
        }

        @Override
        protected void fillResourceStatus() {
            // A deletionTimestamp means deletion has started, so Terminating takes precedence over
            // the phase; otherwise status is the raw phase, which is null when the item has none.
            if (StringUtils.isNotBlank(JsonUtils.getOrNullStr(itemJson, METADATA, "deletionTimestamp"))) {
                status = "Terminating";
            } else {
                status = JsonUtils.getOrNullStr(itemJson, STATUS, "phase");
            }
        }

        private void fillPodData() {

            int totalContainers = 0;
            int readyContainers = 0;
            logger.trace(() -> "FillPodData, itemJson=" + JSON.log(itemJson));
            JsonObject statusJson = JsonUtils.getOrEmptyObj(itemJson, STATUS);

            // Counts come from status.containerStatuses: three entries of which two have ready
            // true give 3 and 2. A missing ready field counts as not ready.
            for (JsonElement containerStatus : JsonUtils.getOrEmptyArr(statusJson, "containerStatuses")) {
                totalContainers++;
                JsonElement ready = JsonUtils.getOrNull(containerStatus.getAsJsonObject(), "ready");
                if (ready != null && ready.getAsBoolean()) {
                    readyContainers++;
                }
            }

            // Requests and limits are read only from spec.containers[0], so other containers in
            // the pod are not added in; an absent value leaves the field null.
            String cpuReq = JsonUtils.getOrNullStr(itemJson, "spec", "containers", 0, "resources", "requests", "cpu");
            if (cpuReq != null) {
                cpuRequestMillis = new CpuQuantity(cpuReq).getAsMilli();
            }

            String cpuLimit = JsonUtils.getOrNullStr(itemJson, "spec", "containers", 0, "resources", "limits", "cpu");
            if (cpuLimit != null) {
                cpuLimitMillis = new CpuQuantity(cpuLimit).getAsMilli();
            }

            String memoryReq = JsonUtils.getOrNullStr(itemJson, "spec", "containers", 0, "resources", "requests", "memory");
            if (memoryReq != null) {
                memoryRequestMB = new MemoryQuantity(memoryReq).getAsMb();
            }

            String memoryLimit = JsonUtils.getOrNullStr(itemJson, "spec", "containers", 0, "resources", "limits", "memory");
            if (memoryLimit != null) {
                memoryLimitMB = new MemoryQuantity(memoryLimit).getAsMb();
            }

            // Assigned after the loop; fillPodData runs from this class's own constructor, after
            // its field initializers, so these values are kept.
            this.containerCount = totalContainers;
            this.readyContainerCount = readyContainers;
        }

    }

    /**
     * Node view: capacity from status.capacity and current usage set by enrichWithNodesData. A
     * missing capacity stays null and makes extractCpuAndMemoryCapacity return null for the whole
     * cluster.
     */
    public static class ClusterNode extends ClusterResourceWithStatus {
        private Integer cpuCapacityMillis;
        private Integer cpuCurrentMillis;
        private Long memoryCapacityMB;
        private Long memoryCurrentMB;


        public ClusterNode(JsonElement nodeElement) {
            super(nodeElement);
            fillNodeData();
        }

        @VisibleForTesting
        public ClusterNode(String name) {
            super(name);
        }

        public Integer getCpuCapacityMillis() {
            return cpuCapacityMillis;
        }

        public Long getMemoryCapacityMB() {
            return memoryCapacityMB;
        }

        public ClusterNode withCpuCapacityMillis(Integer cpuCapacityMillis) {
            this.cpuCapacityMillis = cpuCapacityMillis;
            return this;
        }

        public ClusterNode withMemoryCapacityMB(Long memoryCapacityMB) {
            this.memoryCapacityMB = memoryCapacityMB;
            return this;
        }

        private void fillNodeData() {
            logger.trace(() -> "FillNodeData, itemJson=" + JSON.log(itemJson));

            String cpuCapacity = JsonUtils.getOrNullStr(itemJson, STATUS, "capacity", "cpu");
            if (cpuCapacity != null) {
                cpuCapacityMillis = new CpuQuantity(cpuCapacity).getAsMilli();
            }

            String memoryCapacity = JsonUtils.getOrNullStr(itemJson, STATUS, "capacity", "memory");
            if (memoryCapacity != null) {
                memoryCapacityMB = new MemoryQuantity(memoryCapacity).getAsMb();
            }
        }

    }

    //-------------------------------------
    // INNER STATIC CLASSES
    //-------------------------------------

    public static class KubectlVersionsResponse {

        /**
         * Named after the clientVersion and serverVersion keys of kubectl version --output=json,
         * which getVersions parses into this class.
         */
        public KubectlVersionResponse clientVersion;

        public KubectlVersionResponse serverVersion;

    }

    public static class KubectlVersionResponse {

        /**
         * Every version field is kept as a string, including major and minor, so nothing here
         * parses or compares numbers.
         */
        public String major;
        public String minor;
        public String gitVersion;
        public String gitCommit;
        public String gitTreeState;
        public String buildDate;
        public String goVersion;
        public String compiler;
        public String platform;

    }

    /**
     * Result of countNodesAndPods: pods and unschedulablePods exclude kube-system, while nodes
     * covers every node the cluster lists.
     */
    private static class NodesAndPodCount {
        public int nodes;
        public int pods;
        public int unschedulablePods;
    }


    /**
     * Entry built by parseNodesMetrics: cpuUsage and memoryUsage are whole percentages from the
     * CPU% and MEMORY% columns, not absolute amounts, and of the base fields only the name is set.
     */
    public static class ClusterResourceWithMetrics extends ClusterResource {

        private int cpuUsage;
        private int memoryUsage;

        public ClusterResourceWithMetrics(String name) {
            super(name);
        }

        public ClusterResourceWithMetrics(String name, int cpuUsage, int memoryUsage) {
            super(name);
            this.cpuUsage = cpuUsage;
            this.memoryUsage = memoryUsage;
        }

        public int getCpuUsage() {
            return cpuUsage;
        }

        public void setCpuUsage(int cpuUsage) {
            this.cpuUsage = cpuUsage;
        }

        public int getMemoryUsage() {
            return memoryUsage;
        }

        public void setMemoryUsage(int memoryUsage) {
            this.memoryUsage = memoryUsage;
        }
    }

    /**
     * One parsed kubectl top pods row: CPU in millis and memory in MB after CpuQuantity and
     * MemoryQuantity conversion, with namespace null when parsed without the namespace column.
     */
    public static class ClusterPodTopMetrics extends ImmutableValueObject {
        private final @NonNull String name;
        private final @Nullable String namespace;
        private final @NonNull Integer cpuMillis;
        private final @NonNull Long memoryMB;

        public ClusterPodTopMetrics(@NonNull String name,
                                    @Nullable String namespace,
                                    @NonNull Integer cpuMillis,
                                    @NonNull Long memoryMB) {
            this.name = name;
            this.namespace = namespace;
            this.cpuMillis = cpuMillis;
            this.memoryMB = memoryMB;
        }

        public @NonNull String getName() {
            return name;
        }

        public @Nullable String getNamespace() {
            return namespace;
        }

        public @NonNull Integer getCpuMillis() {
            return cpuMillis;
        }

        public @NonNull Long getMemoryMB() {
            return memoryMB;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Equality also requires super.equals, then compares all four fields, so two metrics
            // that differ only in namespace, null against team-a, are not equal.
            if (!super.equals(o)) return false;
            ClusterPodTopMetrics that = (ClusterPodTopMetrics) o;
            return Objects.equals(getName(), that.getName()) &&
                    Objects.equals(getNamespace(), that.getNamespace()) &&
                    Objects.equals(getCpuMillis(), that.getCpuMillis()) &&
                    Objects.equals(getMemoryMB(), that.getMemoryMB());
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + Objects.hashCode(getName());
            result = 31 * result + Objects.hashCode(getNamespace());
            result = 31 * result + Objects.hashCode(getCpuMillis());
            result = 31 * result + Objects.hashCode(getMemoryMB());
            return result;
        }
    }

    /**
     * Service view adding spec.type. The override runs from ClusterResource's constructor; type
     * has no initializer, so the value set there survives the rest of the subclass construction.
     */
    private static class ClusterService extends ClusterResource {
        private String type;

        public ClusterService(JsonElement nodeElement) {
            super(nodeElement);
        }

        @Override
        protected void fillResourceWithMetadata() {
            super.fillResourceWithMetadata();
            this.type = JsonUtils.getOrNullStr(itemJson, "spec", "type");
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Used only by checkClusterUpdatePrivilegeAndArchitecture_NT, as is clustersService;
     * transactionService wraps those two calls in a read transaction.
     */
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ClustersService clustersService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Runs every SimpleFutureThread created in this class and returns the FutureResponse the
     * public methods hand back.
     */
    @Autowired
    private FutureService futureService;
}
