package com.daltetra.dip.containers.exec;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.containers.exec.ContainerExecUtils.KubernetesRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils.PodEventsSniffer;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.ExecBuilder;
import com.daltetra.dip.utils.DKUtils.ExecKiller;
import com.daltetra.dip.utils.DKUtils.ExecutionResults;
import com.daltetra.dip.utils.DKUtils.LineSubscription;
import com.daltetra.dip.utils.DKUtils.OutputStreamSubscription;
import com.daltetra.dip.utils.DKUtils.SimpleExceptionExecCompletionHandler;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CloseShieldOutputStream;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Builds and runs kubectl commands against a configured cluster, and provides loop threads that
 * poll pods during jobs.
 */
public class KubectlHelper {
    /**
     * Launch the kubectl command with parameters and check that the command is successful (returns 0).
     * @param kubernetesConfig the kubernetes cluster configuration to be used
     * @param jsonOutput if the output is expected to be in json format
     * @param args the command and its parameters
     * @return the produced essential results (standard output and error, exit code)
     * @throws IOException when the command is not successful
     * @throws InterruptedException 
     */
    private static ExecutionResults executeKubectl(KubernetesRuntimeConfig kubernetesConfig, boolean jsonOutput, String... args) throws IOException, InterruptedException {
        ExecutionResults er = executeKubectlToExecResults(kubernetesConfig, jsonOutput, args);
        // A non-zero exit becomes an IOException carrying both output streams.
        if(er.rv != 0) {
            throw new IOException("kubectl failed with code=" + er.rv + " out=" + er.out + " err=" + er.err);
        }
        return er;
    }

    /**
     * Launch the kubectl command with parameters, capture its produced essential results.
     * @param kubernetesConfig the kubernetes cluster configuration to be used
     * @param jsonOutput if the output is expected to be in json format
     * @param args the command and its parameters
     * @return the produced essential results (standard output and error including the exit code)
     * @throws IOException
     * @throws InterruptedException
     */
    public static ExecutionResults executeKubectlToExecResults(KubernetesRuntimeConfig kubernetesConfig, boolean jsonOutput, String... args)
            throws IOException, InterruptedException {
        // executeKubectlToExecResultsWithoutClusterAvailability skips this check.
        KubernetesExecUtils.checkClusterAvailability(kubernetesConfig);
        return executeKubectlToExecResultsWithoutClusterAvailability(kubernetesConfig, jsonOutput, args);
    }
    // Same as executeKubectlToExecResults, without checking the cluster availability first
    static ExecutionResults executeKubectlToExecResultsWithoutClusterAvailability(
            KubernetesRuntimeConfig kubernetesConfig,
            boolean jsonOutput, 
            String... args)
            throws IOException, InterruptedException {
        ProcessBuilder pb = makeProcessBuilder(kubernetesConfig, jsonOutput, args);
        logger.debug("Running kubectl (KUBECONFIG=" + pb.environment().get("KUBECONFIG") + "): "
                + StringUtils.join(pb.command(), " "));
        return DKUtils.execAndGetOutputAndErrors(pb);
    }
    
    /**
     * Launch the kubectl command with parameters and store output and/or errors in the output file.
     * @param kubernetesConfig the kubernetes cluster configuration to be used
     * @param jsonOutput if the output is expected to be in json format
     * @param to where command output will be stored,
     * if null output and errors will be logged
     * @param args the command and its parameters
     * @throws IOException 
     * @throws InterruptedException 
     */
    public static void logKubectl(KubernetesRuntimeConfig kubernetesConfig, boolean jsonOutput, final File to, String... args) throws IOException, InterruptedException {
        ProcessBuilder pb = makeProcessBuilder(kubernetesConfig, jsonOutput, args);
        if (to == null) {
            DKUtils.execAndLogThrows(pb);
        } else {
            DKUtils.execAndLogToFileThrows(pb, to);
        }
    }
    
    private static ProcessBuilder makeProcessBuilder(KubernetesRuntimeConfig kubernetesConfig, boolean jsonOutput, String... args) {
        // Fails before any process is built when no cluster can be chosen.
        if (kubernetesConfig.noImplicitK8sClusterAndNoDefaultClusterId) {
            throw new RuntimeException(
                "No default Kubernetes cluster selected and option `use builtin Kubernetes cluster` is disabled");
        }

        List<String> argsList = Lists.newArrayList();
        argsList.add("kubectl");
        // If a kube context is set, add it
        if (StringUtils.isNotBlank(kubernetesConfig.kubeCtlContext)) {
            argsList.add("--context");
            argsList.add(kubernetesConfig.kubeCtlContext);
        }
        argsList.addAll(Lists.newArrayList(args));
        if (jsonOutput) {
            argsList.add("-o");
            argsList.add("json");
        }

        ProcessBuilder pb = new ProcessBuilder(argsList);

        // If a kube config is set, explicitly put it in env
        if (StringUtils.isNotBlank(kubernetesConfig.kubeConfigPath)) {
            // Without a configured path, kubectl sees whatever KUBECONFIG this process's
            // environment already has.
            pb.environment().put("KUBECONFIG", kubernetesConfig.kubeConfigPath);
        }
        return pb;
    }
    
    /**
     * Launch the kubectl command with parameters, check that the command is successful
     * and return the content of its json output as a {@link JsonObject}.
     * @param kubernetesConfig the kubernetes cluster configuration to be used
     * @param args the command and its parameters
     * @return the {@link JsonObject} instantiated from the kubectl command output
     * @throws IOException 
     * @throws InterruptedException 
     */
    public static JsonObject executeKubectlToJSON(KubernetesRuntimeConfig kubernetesConfig, String... args) throws IOException, InterruptedException {
        ExecutionResults er = executeKubectl(kubernetesConfig, true, args);
        return JSON.parse(er.out, JsonObject.class);
    }

    /**
     * Launch the kubectl command with parameters, check that the command is successful
     * and return the content of its json output as a {@link String}.
     * @param kubernetesConfig the kubernetes cluster configuration to be used
     * @param args the command and its parameters
     * @return the {@link String} corresponding to the kubectl command output
     * @throws IOException 
     * @throws InterruptedException 
     */
    public static String executeKubectlToJSONString(KubernetesRuntimeConfig kubernetesConfig, String... args) throws InterruptedException, IOException {
        ExecutionResults er = executeKubectl(kubernetesConfig, true, args);
        return er.out;
    }

    /**
     * Launch the kubectl command with parameters, check that the command is successful
     * and return the content of its output as a raw {@link String}.
     * @param kubernetesConfig the kubernetes cluster configuration to be used
     * @param args the command and its parameters
     * @return the {@link String} corresponding to the kubectl command output
     * @throws IOException 
     * @throws InterruptedException 
     */
    public static String executeKubectlToRawString(KubernetesRuntimeConfig kubernetesConfig, String... args) throws InterruptedException, IOException {
        ExecutionResults er = executeKubectl(kubernetesConfig, false, args);
        return er.out;
    }

    /**
     * Launch the kubectl command with parameters, check that the command is successful
     * and return nothing.
     *
     * @param kubernetesConfig the kubernetes cluster configuration to be used
     * @param args the command and its parameters
     * @throws IOException
     * @throws InterruptedException
     */
    public static void executeKubectlToVoid(KubernetesRuntimeConfig kubernetesConfig, String... args) throws InterruptedException, IOException {
        executeKubectl(kubernetesConfig, false, args);
    }

    /**
     * Split a command line into arguments, keeping quoted parts together, then sanitize them.
     */
    public static String[] parseCommand(String commandArgs) {
        List<String> commandParts = new ArrayList<>();

        // Quoted parts stay attached to their word,
        // eg: "--namespace='test'"
        Pattern regex = Pattern.compile("(?<=(^|\\s{1,99999}))(\\S*'[^']+'|\\S*\"[^\"]+\"|[\\S]*)(?=(\\s{1,99999}|$))");
        Matcher regexMatcher = regex.matcher(commandArgs);
        while (regexMatcher.find()) {
            String arg = regexMatcher.group();
            if (StringUtils.isNotBlank(arg)) {
                commandParts.add(arg);
            }
        }

        sanitizeCommandArgs(commandParts);

        return commandParts.toArray(new String[0]);
    }

    /**
     * Sanitize the given arg list:
     * - Remove the first arg if it is "kubectl", in order to let the app add the kubectl command
     * - Remove the quotes around the values of the args, eg:
     *   - "-label='test label'" -> "-label=test label"
     *   - "-label="${data}"" -> "-label=${data}"
     */
    private static void sanitizeCommandArgs(List<String> commandArgs) {
        if (commandArgs.isEmpty()) {
            return;
        }

        // If the command starts with "kubectl", remove it
        if ("kubectl".equals(commandArgs.get(0))) {
            commandArgs.remove(0);
        }

        // Remove unnecessary quotes from the args
        Pattern argsWithQuotes = Pattern.compile("^-{0,2}[a-zA-Z-]*=?([\"']).*[\"']$");
        for (int i = 0; i < commandArgs.size(); i ++) {
            String current = commandArgs.get(i);

            Matcher matchArgsWithQuotes = argsWithQuotes.matcher(current);
            if (matchArgsWithQuotes.matches()) {
                String quote = matchArgsWithQuotes.group(1);
                // Drop the closing quote, then the opening one
                int lastQuoteIndex = current.lastIndexOf(quote);
                // Example: "-label='test label'" is cut before its last ' into "-label='test
                // label", then the first ' is removed, giving "-label=test label". replaceFirst
                // takes a regex, but neither quote character is special in one.
                current = current.substring(0, lastQuoteIndex).replaceFirst(quote, "");
                commandArgs.set(i, current);
            }
        }
    }

    /**
     * Create a {@link KubectlLoopCommandRunner} configured to continuously execute 'kubectl describe' on pods with labels as given by executionId
     * @param containerConfig provides the kubernetes runtime config to use.
     */
    public static @Nullable KubectlLoopCommandRunner createPodDescriber(AuthCtx authCtx, String projectKey, JobActivity activity,
            ContainerExecRuntimeConfig containerConfig, String executionId) throws IOException {
        // Pods are selected by their execution id label; the namespace is added later.
        List<String> commandArgs = Lists.newArrayList("describe", "pods", "-l", "daltetra.com/dku-execution-id=" + executionId);
        return createPodCommandRunner(authCtx, projectKey, activity, containerConfig, "description", "describe", 0, commandArgs);
    }

    /**
     * Create a {@link KubectlLoopCommandRunner} configured to continuously execute 'kubectl top' on pods with labels as given by executionId
     * @param containerConfig provides the kubernetes runtime config to use.
     */
    public static @Nullable KubectlLoopCommandRunner createPodTopper(AuthCtx authCtx, String projectKey, JobActivity activity,
            ContainerExecRuntimeConfig containerConfig, String executionId) throws IOException {
        List<String> commandArgs = Lists.newArrayList("top", "pods", "-l", "daltetra.com/dku-execution-id=" + executionId);
        // With threshold 1, a single failure in a row is not logged but a second one is. Describe
        // uses 0, so each of its failures is logged.
        return createPodCommandRunner(authCtx, projectKey, activity, containerConfig, "top", "top", 1, commandArgs);
    }

    /**
     * Create a {@link KubectlLoopCommandRunner} configured to continuously execute the given kubectl command,
     * or null if gathering is disabled for this verb.
     * @param containerConfig provides the kubernetes runtime config to use.
     */
    public static @Nullable KubectlLoopCommandRunner createPodCommandRunner(AuthCtx authCtx, String projectKey, JobActivity activity,
            ContainerExecRuntimeConfig containerConfig, String label, String verb, int consecutiveErrorLoggingThreshold, List<String> commandArgs)
            throws IOException {
        Params dkuParams = ProjectsUtils.getMandatoryUnsafe_AutoTXN(projectKey).getDkuPropertiesAsParams(true);
        String capitalizedVerb = StringUtils.capitalize(verb);
        // E.g. verb "top" reads "dku.code.k8s.gatherPodsTopsDuringJobs.enabled" (default true) and
        // ".intervalMS" (default 60000).
        String propertyKey = "gatherPods" + capitalizedVerb + "sDuringJobs";
        if (!dkuParams.getBoolParam("dku.code.k8s." + propertyKey + ".enabled", true)) {
            logger.infoV("Kubernetes pods %s is disabled", label);
            // Callers must handle null, returned when the ".enabled" property for this verb is
            // false.
            return null;
        }
        long intervalMS = dkuParams.getLongParam("dku.code.k8s." + propertyKey + ".intervalMS", 60000);
        logger.infoV("Gathering Kubernetes pods %s every %d ms", label, intervalMS);
        File outputFile = FlowJobUtils.getJobTouchedFile("code-k8s-recipe", "pods-" + verb + ".log");
        // The file is registered as a job output before any command has written to it.
        activity.getStatus().addStatutOutput("Pods " + capitalizedVerb + "s", outputFile, "text/plain");

        List<String> fullCommandArgs = Lists.newArrayList(commandArgs);
        String namespace = KubernetesNamespacesService.getNamespace(authCtx, projectKey, containerConfig.kubernetesRuntimeConfig);
        // The namespace is added only when it resolves to a non-blank value.
        if (StringUtils.isNotBlank(namespace)) {
            fullCommandArgs.add("--namespace=" + namespace);
        }
        return new KubectlLoopCommandRunner(label, containerConfig.kubernetesRuntimeConfig, outputFile, new PodEventsSniffer(), intervalMS, consecutiveErrorLoggingThreshold,
                fullCommandArgs.toArray(new String[0]));
    }

    /**
     * A thread that repeatedly runs kubectl into an output file. Subclasses rebuild the command on
     * each iteration and stop on cancel or interrupt.
     */
    public static abstract class KubectlLoopCaller extends Thread {
        protected boolean aborted;
        protected ExecKiller killer;
        protected File outputFile;
        protected KubernetesRuntimeConfig kubernetesConfig;

        /**
         * Stop the thread as soon as possible (existing command is killed).
         */
        public synchronized void cancel() {
            // The lock is shared with the loop bodies, so a cancel either stops the next command
            // before it starts or kills the running one. It does not interrupt the sleep, so the
            // thread may live up to one more interval.
            aborted = true;
            if (killer != null) {
                killer.kill();
            }
        }

        protected ExecBuilder makeEB(ProcessBuilder pb, OutputStream targetStream, LineSubscription lineHandler) {
            ExecBuilder eb = new ExecBuilder()
                    .withProcessBuilder(pb)
                    .withOutputConsumer(new OutputStreamSubscription(targetStream, false))
                    .withErrorConsumer(new OutputStreamSubscription(targetStream, false))
                    .withCompletionHandler(new SimpleExceptionExecCompletionHandler(pb.command()));
            if (lineHandler != null) {
                // The line handler sees both streams in addition to the file.
                eb.withOutputConsumer(lineHandler);
                eb.withErrorConsumer(lineHandler);
            }
            // Kept in a field so cancel can kill the running process; both loops call this while
            // holding the lock.
            killer = eb.makeNiceThenEvilKiller();
            return eb;
        }
    }

    /**
     * Runs the same kubectl command every interval, appending each run to the output file under a
     * timestamped banner.
     */
    public static class KubectlLoopCommandRunner extends KubectlLoopCaller {
        private final String label;
        private final String[] args;
        private final long interval;
        private final LineSubscription lineHandler;
        private final int consecutiveErrorLoggingThreshold;
        /**
         * @param label                        a label describing the command, eg "k8s events"
         * @param kubernetesConfig             the cluster to run on
         * @param outputFile                   the file where to append CLI output
         * @param lineHandler                  used to sniff the output
         * @param interval                     the interval between two command execution
         * @param consecutiveErrorLoggingThreshold errors are only logged once more than this number of them
         *                                                occurred in a row. This prevents spamming logs while still
         *                                                reporting extended failures.
         * @param args                         the arguments to pass to "kubectl"
         */
        public KubectlLoopCommandRunner(
                String label,
                KubernetesRuntimeConfig kubernetesConfig, File outputFile, LineSubscription lineHandler, long interval,
                int consecutiveErrorLoggingThreshold,
                String... args) {
            this.label = label;
            this.kubernetesConfig = kubernetesConfig;
            this.outputFile = outputFile;
            this.args = args;
            this.interval = interval;
            this.lineHandler = lineHandler;
            this.consecutiveErrorLoggingThreshold = consecutiveErrorLoggingThreshold;
        }

        @Override
        public void run() {
            int consecutiveErrorCounter = 0;
            while (true) {
                OutputStream fos = null;
                try {
                    ExecBuilder eb = null;
                    synchronized (this) {
                        if (aborted) return;
                        ProcessBuilder pb = makeProcessBuilder(kubernetesConfig, false, args);
                        // Opened in append mode, so each iteration adds its banner and output
                        // after the previous ones.
                        fos = DKUFileUtils.writeWithAutoCompress(outputFile, true);
                        // The close shield lets the writer flush the banner on close while fos
                        // stays open for the process output that follows.
                        try (OutputStreamWriter owr = new OutputStreamWriter(new CloseShieldOutputStream(fos))) {
                            owr.write("*************************************************************\n");
                            owr.write(DKUDateUtils.isoFormatLocalNow() + ": " + label + " (" + StringUtils.join(args, " ") + ")\n");
                            owr.write("*************************************************************\n");
                        }
                        eb = makeEB(pb, fos, lineHandler);
                    }
                    eb.exec();
                    try (OutputStreamWriter owr = new OutputStreamWriter(new CloseShieldOutputStream(fos))) {
                        owr.write("\n\n");
                    }
                    synchronized (this) {
                        fos.close();
                        fos = null;
                        killer = null;
                        // Only a run that completes without an exception resets the error streak.
                        consecutiveErrorCounter = 0; // reset consecutive errors counter
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the command ends the thread just like one during the
                    // sleep.
                    logger.warn("Sleep interrupted, stopping thread");
                    return;
                } catch (ProcessDiedException e) {
                    consecutiveErrorCounter++;
                    // Failures are logged only once the streak of consecutive failures exceeds the
                    // threshold.
                    if (consecutiveErrorCounter > consecutiveErrorLoggingThreshold) {
                        logger.warn("Failed to run command on pods within loop with label '%s'. Proceeding to next iteration. Message: %s"
                                .formatted(label, e.getMessage()));
                    }
                } catch (Exception e) {
                    consecutiveErrorCounter++;
                    if (consecutiveErrorCounter > consecutiveErrorLoggingThreshold) {
                        logger.warn("Failed %s times(s) to run command on pods within loop with label '%s'. Logging last exception and proceeding to next iteration."
                                .formatted(consecutiveErrorCounter, label), e);
                    }
                } finally {
                    closeQuietly(fos);
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    logger.warn("Sleep interrupted, stopping thread");
                    return;
                }
            }
        }
    }

    /**
     * Follows the logs of all containers in pods matching the selector, fetching only the window
     * since the previous run.
     */
    public static class KubectlLoopLogger extends KubectlLoopCaller {
        private final LineSubscription lineHandler;
        private final List<String> baseArgs;
        private final long interval;

        public KubectlLoopLogger(KubernetesRuntimeConfig kubernetesConfig, File outputFile, String namespace, String selector, LineSubscription lineHandler, long interval) {
            this.kubernetesConfig = kubernetesConfig;
            this.outputFile = outputFile;
            this.lineHandler = lineHandler;
            this.interval = interval;
            baseArgs = Lists.newArrayList("logs", "--namespace=" + namespace, "--all-containers", "--max-log-requests", "1000", "--timestamps", "--tail", "400", "-l", selector);
            // --prefix is added only when this instance param says the installed kubectl supports
            // it.
            if (DKUApp.getParams().getBoolParam("dku.k8s.kubectl.supportsPrefix", false)) {
                baseArgs.add("--prefix");
            }
        }

        @Override
        public void run() {
            long previousLoopTime = 0;
            while (true) {
                OutputStream fos = null;
                try {
                    ExecBuilder eb = null;
                    synchronized (this) {
                        if (aborted) return;
                        long now = System.currentTimeMillis();
                        List<String> args = Lists.newArrayList(baseArgs);
                        if (previousLoopTime > 0) {
                            // Each run asks only for logs since the previous run started, e.g.
                            // runs 12.7 s apart give "--since=12s". The first run has no window
                            // and relies on --tail 400 per container.
                            long sinceTimeSeconds = (now - previousLoopTime) / 1000;
                            args.add("--since=" + sinceTimeSeconds +"s");
                        }
                        previousLoopTime = now;
                        ProcessBuilder pb = makeProcessBuilder(kubernetesConfig, false, args.toArray(new String[0]));
                        fos = DKUFileUtils.writeWithAutoCompress(outputFile, true);
                        try (OutputStreamWriter owr = new OutputStreamWriter(new CloseShieldOutputStream(fos))) {
                            owr.write("*************************************************************\n");
                            owr.write(DKUDateUtils.isoFormatLocalNow() + ": pod logs (" + StringUtils.join(args, " ") + ")\n");
                            owr.write("*************************************************************\n");
                        }
                        eb = makeEB(pb, fos, lineHandler);
                    }
                    eb.exec();
                    try (OutputStreamWriter owr = new OutputStreamWriter(new CloseShieldOutputStream(fos))) {
                        owr.write("\n\n");
                    }
                    synchronized (this) {
                        fos.close();
                        fos = null;
                        eb = null;
                        killer = null;
                    }
                } catch (InterruptedException e) {
                    logger.warn("Sleep interrupted, stopping thread");
                    return;
                } catch (Exception e) {
                    logger.warn("Failed to get pods logs", e);
                } finally {
                    closeQuietly(fos);
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    logger.warn("Sleep interrupted, stopping thread");
                    return;
                }
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.k8s");

    private static void closeQuietly(@Nullable OutputStream os) {
        if (os == null) return;
        try {
            os.close();
        } catch (IOException e) {
            logger.warn("Failed to close output stream", e);
        }
    }
}
