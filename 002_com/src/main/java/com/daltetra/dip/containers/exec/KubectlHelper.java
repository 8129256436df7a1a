/*
 * Runs kubectl as a child process against the cluster described by a KubernetesRuntimeConfig,
 * either once or repeatedly on a background thread. Every invocation is built by
 * makeProcessBuilder, which puts kubectl and an optional --context first, appends -o json when
 * asked and sets KUBECONFIG; the one-shot methods then return raw output, parse it as JSON, or
 * stream it to a log. The two polling threads share the KubectlLoopCaller base: each iteration
 * writes a banner and the command's output to a job file, then sleeps a fixed interval, while
 * cancel() stops the loop and kills any running process. createPodCommandRunner reads project
 * properties to decide whether and how often to poll, and registers the output file on the job's
 * status.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.containers.exec.ContainerExecUtils.KubernetesRuntimeConfig;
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

public class KubectlHelper {

    /**
     * A non-zero exit becomes an IOException carrying stdout and stderr; the JSON, raw-string and
     * void wrappers all pass through here, so none of them returns a failed run's output as a
     * result.
     */
    private static ExecutionResults executeKubectl(KubernetesRuntimeConfig kubernetesConfig, boolean jsonOutput, String... args)
            throws IOException, InterruptedException {
        ExecutionResults er = executeKubectlToExecResults(kubernetesConfig, jsonOutput, args);
        if (er.rv != 0) throw new IOException("kubectl failed with code=" + er.rv + " out=" + er.out + " err=" + er.err);
        return er;
    }

    /**
     * Unlike executeKubectl, the exit code is not checked, so callers must inspect rv themselves.
     * The debug line shows KUBECONFIG as seen in the builder's environment, which is inherited
     * from the JVM process when the config sets no path.
     */
    public static ExecutionResults executeKubectlToExecResults(KubernetesRuntimeConfig kubernetesConfig, boolean jsonOutput, String... args)
            throws IOException, InterruptedException {
        ProcessBuilder pb = makeProcessBuilder(kubernetesConfig, jsonOutput, args);
        logger.debug("Running kubectl (KUBECONFIG=" + pb.environment().get("KUBECONFIG") + "): " + StringUtils.join(pb.command()," "));
        return DKUtils.execAndGetOutputAndErrors(pb);
    }

    /**
     * Output goes to the logger when to is null, otherwise to the given file; exit-status handling
     * is left to the DKUtils helpers.
     */
    public static void logKubectl(KubernetesRuntimeConfig kubernetesConfig, boolean jsonOutput, File to, String... args)
            throws IOException, InterruptedException {
        ProcessBuilder pb = makeProcessBuilder(kubernetesConfig, jsonOutput, args);
        if (to == null) {
            DKUtils.execAndLogThrows(pb);
        } else {
            DKUtils.execAndLogToFileThrows(pb, to);
        }
    }

    private static ProcessBuilder makeProcessBuilder(
            KubernetesRuntimeConfig kubernetesConfig,
            boolean jsonOutput,
            String... args
    ) {
        // Checked before anything is built, so a config with no usable cluster fails with a
        // RuntimeException rather than running kubectl against some unintended default.
        if (kubernetesConfig.noImplicitK8sClusterAndNoDefaultClusterId) {
            throw new RuntimeException("No default Kubernetes cluster selected and option `use builtin Kubernetes cluster` is disabled");
        }
        List<String> argsList = Lists.newArrayList();
        argsList.add("kubectl");
        if (StringUtils.isNotBlank(kubernetesConfig.kubeCtlContext)) {
            argsList.add("--context");
            argsList.add(kubernetesConfig.kubeCtlContext);
        }
        // Caller args follow the context flag and -o json goes last; for example context c1, args
        // get pods and jsonOutput true give: kubectl --context c1 get pods -o json.
        argsList.addAll(Lists.newArrayList(args));
        if (jsonOutput)
            argsList.addAll(Lists.newArrayList("-o", "json"));
        ProcessBuilder pb = new ProcessBuilder(argsList);
        // ProcessBuilder starts with a copy of the current process environment, so when no path is
        // set the child uses whatever KUBECONFIG the JVM itself has.
        if (StringUtils.isNotBlank(kubernetesConfig.kubeConfigPath)) {
            pb.environment().put("KUBECONFIG", kubernetesConfig.kubeConfigPath);
        }
        return pb;
    }

    public static JsonObject executeKubectlToJSON(KubernetesRuntimeConfig kubernetesConfig, String... args) throws IOException, InterruptedException {
        ExecutionResults er = executeKubectl(kubernetesConfig, true, args);
        // Parsing expects stdout to be a single JSON object; the cast assumes JSON.parse returns
        // one.
        return (JsonObject) JSON.parse(er.out, JsonObject.class);
    }

    public static String executeKubectlToJSONString(KubernetesRuntimeConfig kubernetesConfig, String... args) throws InterruptedException, IOException {
        ExecutionResults er = executeKubectl(kubernetesConfig, true, args);
        return er.out;
    }

    public static String executeKubectlToRawString(
            KubernetesRuntimeConfig kubernetesConfig,
            String... args
    ) throws InterruptedException, IOException {
        // No -o json is added here, so the output is whatever format the kubectl subcommand prints
        // by default.
        ExecutionResults er = executeKubectl(kubernetesConfig, false, args);
        return er.out;
    }

    public static void executeKubectlToVoid(KubernetesRuntimeConfig kubernetesConfig, String... args) throws InterruptedException, IOException {
        executeKubectl(kubernetesConfig, false, args);
    }


    /**
     * Splits a command line on whitespace, keeping quoted segments together
     */
    public static String[] parseCommand(String commandArgs) {
        List<String> commandParts = new ArrayList<>();
        // Java requires a bounded lookbehind, hence the 1 to 99999 repetition instead of a plus.
        // Each token must start at the beginning or after whitespace and end before whitespace or
        // the end; the quoted alternatives are tried first, so a token like --selector="a b" keeps
        // its inner space instead of being split.
        Pattern regex = Pattern.compile("(?<=(^|\\s{1,99999}))(\\S*'[^']+'|\\S*\"[^\"]+\"|[\\S]*)(?=(\\s{1,99999}|$))");
        Matcher regexMatcher = regex.matcher(commandArgs);
        while(regexMatcher.find()){
            String arg = regexMatcher.group();
            // The last alternative can match an empty string, which produces zero-width matches,
            // so blank results are dropped here.
            if(StringUtils.isNotBlank(arg)){
                commandParts.add(arg);
            }
        }
        // The list is modified in place before conversion; for the input kubectl logs
        // --selector="a b" pod the result is logs, --selector=a b, pod.
        sanitizeCommandArgs(commandParts);
        return commandParts.toArray(new String[0]);
    }

    /**
     *  Sanitize command args: drop a leading "kubectl" and remove surrounding double or single quotes
     * @param commandArgs the command split into parts
     */
    private static void sanitizeCommandArgs(List<String> commandArgs) {
        // Guard needed because get(0) would throw on an empty list, e.g. for an all-whitespace
        // command.
        if (commandArgs.isEmpty()) {
            return;
        }
        // Only an exact, case-sensitive kubectl in the first position is removed; the same word
        // later in the command is kept.
        if("kubectl".equals(commandArgs.get(0))){
            commandArgs.remove(0);
        }
        // Matches an optional one or two dashes, an optional option name, an optional equals sign,
        // then a value wrapped in quotes; a bare quoted token such as 'abc' also matches, with
        // empty dashes and name.
        Pattern argsWithQuotes = Pattern.compile("^-{0,2}[a-zA-Z-]*=?([\"']).*[\"']$");
        for (int i = 0; i < commandArgs.size(); i++) {
            String current = commandArgs.get(i);
            Matcher matchArgsWithQuotes = argsWithQuotes.matcher(current);
            if(matchArgsWithQuotes.matches()){
                String quote = matchArgsWithQuotes.group(1);
                int lastQuoteIndex = current.lastIndexOf(quote);
                // Cuts at the last occurrence of the opening quote, then removes its first
                // occurrence: --selector="a b" becomes --selector="a b and then --selector=a b.
                current = current.substring(0, lastQuoteIndex).replaceFirst(quote, "");
                commandArgs.set(i, current);
            }
        }
    }


    /**
     * aborted and killer are shared between the polling thread and whoever calls cancel(); both
     * are read and written only while holding this object's monitor, in cancel() and in the
     * subclass loops.
     */
    public static abstract class KubectlLoopCaller extends Thread {
        protected boolean aborted;
        protected ExecKiller killer;
        protected File outputFile;
        protected KubernetesRuntimeConfig kubernetesConfig;

        /**
         * cancel() does not interrupt the thread, so one sleeping between runs finishes its sleep
         * and then sees aborted at the top of the next iteration; killer is only non-null while a
         * command is in progress.
         */
        public synchronized void cancel() {
            aborted = true;
            if (killer != null) killer.kill();
        }

        /**
         * Stdout and stderr both go to the same target stream, so the log file interleaves them.
         * The killer is created here and stored in the shared field, which is why both loops call
         * makeEB inside their synchronized block.
         */
        protected ExecBuilder makeEB(ProcessBuilder pb, OutputStream targetStream, LineSubscription lineHandler) {
            ExecBuilder eb = new ExecBuilder()
                    .withProcessBuilder(pb)
                    .withOutputConsumer(new OutputStreamSubscription(targetStream, false))
                    .withErrorConsumer(new OutputStreamSubscription(targetStream, false))
                    .withCompletionHandler(new SimpleExceptionExecCompletionHandler(pb.command()));
            if (lineHandler != null) {
                eb.withOutputConsumer(lineHandler);
                eb.withErrorConsumer(lineHandler);
            }
            killer = eb.makeNiceThenEvilKiller();
            return eb;
        }
    }

    public static class KubectlLoopCommandRunner extends KubectlLoopCaller {

        private final String label;
        private final String[] args;
        private final long interval;
        private final LineSubscription lineHandler;
        /**
         * Failures are logged only once the count of consecutive failures exceeds this value: with
         * 0 every failure is logged, with 1 the first failure of a run is silent and the second is
         * logged. A successful run resets the count.
         */
        private final int consecutiveErrorLoggingThreshold;

        public KubectlLoopCommandRunner(
                String label,
                KubernetesRuntimeConfig kubernetesConfig,
                File outputFile,
                LineSubscription lineHandler,
                long interval,
                int consecutiveErrorLoggingThreshold,
                String... args
                ) {
            this.label = label;
            this.kubernetesConfig = kubernetesConfig;
            this.outputFile = outputFile;
            this.args =  args;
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
                    final ExecBuilder eb;
                    // The abort check, the process build and the killer assignment share
                    // cancel()'s lock, so a cancel either stops this iteration before a process
                    // exists or finds the new killer and kills it.
                    synchronized (this) {
                        if (aborted)
                            return;
                        final ProcessBuilder pb = makeProcessBuilder(kubernetesConfig, false, args);

                        // The output file is reopened every iteration and closed at its end.
                        fos = DKUFileUtils.writeWithAutoCompress(outputFile, true);
                        // CloseShieldOutputStream lets the writer be closed, which flushes the
                        // banner, without closing fos, which the command's output still needs.
                        try (OutputStreamWriter owr = new OutputStreamWriter(new CloseShieldOutputStream(fos))) {
                            owr.write("*************************************************************\n");
                            owr.write(DKUDateUtils.isoFormatLocalNow() + ": " + label + " (" + StringUtils.join(args, " ") + ")\n");
                            owr.write("*************************************************************\n");
                        }
                        eb = makeEB(pb, fos, lineHandler);
                    }
                    // exec runs outside the lock so that cancel() is not blocked for the whole
                    // command and can reach killer to stop it.
                    eb.exec();
                    try (OutputStreamWriter owr = new OutputStreamWriter(new CloseShieldOutputStream(fos))) {
                        owr.write("\n\n");
                    }
                    synchronized (this) {
                        // fos is nulled so the finally block does not close it a second time, and
                        // killer is cleared so a later cancel() does not try to kill a finished
                        // process.
                        fos.close();
                        fos = null;
                        killer = null;
                        consecutiveErrorCounter = 0;
                    }
                } catch (InterruptedException e) {
                    logger.warn("Sleep interrupted, stopping thread");
                    return;
                } catch (ProcessDiedException e) {
                    consecutiveErrorCounter++;
                    if (consecutiveErrorCounter > consecutiveErrorLoggingThreshold){
                        logger.warn("Failed to run command on pods within loop with label '%s'. Proceeding to next iteration. Message: %s".formatted(label, e.getMessage()));
                    }
                } catch (Exception e) {
                    consecutiveErrorCounter++;
                    if (consecutiveErrorCounter > consecutiveErrorLoggingThreshold){
                        logger.warn("Failed %s times(s) to run command on pods within loop with label '%s'. Logging last exception and proceeding to next iteration.".formatted(consecutiveErrorCounter, label), e);
                    }
                } finally {
                    // On a failure path fos may still be open; after a success it is null and this
                    // does nothing.
                    closeQuietly(fos);
                }

                try {
                    // The sleep follows every iteration, successful or not; an interrupt here ends
                    // the thread rather than starting another run.
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    logger.warn("Sleep interrupted, stopping thread");
                    return;
                }
            }
        }
    }

    public static class KubectlLoopLogger extends KubectlLoopCaller {
        private final LineSubscription lineHandler;
        private final List<String> baseArgs;
        private final long interval;
        
        public KubectlLoopLogger(
                KubernetesRuntimeConfig kubernetesConfig,
                File outputFile,
                String namespace,
                String selector,
                LineSubscription lineHandler,
                long interval) {
            this.kubernetesConfig = kubernetesConfig;
            this.outputFile = outputFile;
            this.lineHandler = lineHandler;
            this.interval = interval;
            // The first call fetches at most the last 400 lines per container; later calls also
            // add a --since window.
            this.baseArgs = Lists.newArrayList(
                    "logs", "--namespace=" + namespace, "--all-containers", "--max-log-requests", "1000", "--timestamps", "--tail", "400", "-l", selector
            );
            // The --prefix flag is added only when the platform parameter enables it; it defaults
            // to off.
            if (DKUApp.getParams().getBoolParam("dku.k8s.kubectl.supportsPrefix", false))
                this.baseArgs.add("--prefix");
        }
        
        @Override
        public void run() {
            // Zero marks the first iteration, which gets no --since flag.
            long previousLoopTime = 0;
            while (true) {
                OutputStream fos = null;
                try {
                    ExecBuilder eb = null;
                    synchronized (this) {
                        if (aborted)
                            return;
                        final long now = System.currentTimeMillis();
                        final List<String> args = Lists.newArrayList(baseArgs);
                        if (previousLoopTime > 0) {
                            // The window is the time since the previous iteration began, covering
                            // its run and its sleep; for example previous 1000000 ms and now
                            // 1061500 ms give 61500 ms, which integer division turns into
                            // --since=61s.
                            final long sinceTimeSeconds = (now - previousLoopTime) / 1000;
                            args.add("--since=" + sinceTimeSeconds + "s");
                        }
                        // Updated before the command runs, so the next window starts from this
                        // iteration even if this run fails.
                        previousLoopTime = now;
                        final ProcessBuilder pb = makeProcessBuilder(kubernetesConfig, false, args.toArray(new String[0]));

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
                    // Unlike the command runner there is no threshold here: every failed iteration
                    // is logged with its stack trace.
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

    /**
     * Close failures are logged rather than thrown, so a failed close in a finally block never
     * ends a polling loop.
     */
    private static void closeQuietly(@Nullable OutputStream os) {
        if (os == null) return;
        try {
            os.close();
        } catch (IOException e) {
            logger.warn("Failed to close output stream", e);
        }
    }

    public static @Nullable KubectlLoopCommandRunner createPodDescriber(
            AuthCtx authCtx,
            String projectKey,
            JobActivity activity,
            ContainerExecRuntimeConfig containerConfig,
            String executionId
    ) throws IOException {
        // Selects only pods labelled with this execution id; a threshold of 0 logs every failed
        // describe.
        List<String> commandArgs = Lists.newArrayList("describe", "pods", "-l", "daltetra.com/dku-execution-id=" + executionId);
        return createPodCommandRunner(authCtx, projectKey, activity, containerConfig, "description", "describe", 0,
            commandArgs);
    }

    public static @Nullable KubectlLoopCommandRunner createPodTopper(
            AuthCtx authCtx,
            String projectKey,
            JobActivity activity,
            ContainerExecRuntimeConfig containerConfig,
            String executionId
    ) throws IOException {
        // A threshold of 1 means a single isolated top failure is not logged; only repeated
        // consecutive ones are.
        List<String> commandArgs = Lists.newArrayList("top", "pods", "-l", "daltetra.com/dku-execution-id=" + executionId);
        return createPodCommandRunner(authCtx, projectKey, activity, containerConfig, "top", "top", 1,
                commandArgs);
    }


    public static @Nullable KubectlLoopCommandRunner createPodCommandRunner(
            AuthCtx authCtx,
            String projectKey,
            JobActivity activity,
            ContainerExecRuntimeConfig containerConfig,
            String label,
            String verb,
            int consecutiveErrorLoggingThreshold,
            List<String> commandArgs
    ) throws IOException {
        // The property names are derived from the verb: describe gives
        // dku.code.k8s.gatherPodsDescribesDuringJobs.enabled and its .intervalMS sibling, and top
        // gives gatherPodsTopsDuringJobs. Gathering defaults to enabled, every 60000 ms, and a
        // disabled property makes this method return null, so callers must check for it.
        final Params dkuParams = ProjectsUtils.getMandatoryUnsafe_AutoTXN(projectKey).getDkuPropertiesAsParams(true);
        String capitalizedVerb = StringUtils.capitalize(verb);
        String propertyKey = "gatherPods" + capitalizedVerb + "sDuringJobs";
        if(!dkuParams.getBoolParam("dku.code.k8s." + propertyKey + ".enabled", true)){
            logger.infoV("Kubernetes pods %s is disabled", label);
            return null;
        }

        long intervalMS = dkuParams.getLongParam("dku.code.k8s." + propertyKey + ".intervalMS", 60000L);
        logger.infoV("Gathering Kubernetes pods %s every %d ms", label, intervalMS);
        // The file is named after the verb, e.g. pods-describe.log, and is shown on the job status
        // under a title like Pods Describes.
        File outputFile = FlowJobUtils.getJobTouchedFile("code-k8s-recipe", "pods-" + verb + ".log");
        activity.getStatus().addStatutOutput("Pods " + capitalizedVerb + "s", outputFile, "text/plain");
        // The caller's list is copied so that appending the namespace does not modify it.
        List<String> fullCommandArgs = Lists.newArrayList(commandArgs);
        String namespace = KubernetesNamespacesService.getNamespace(authCtx, projectKey, containerConfig.kubernetesRuntimeConfig);
        if(StringUtils.isNotBlank(namespace)){
            fullCommandArgs.add("--namespace="+namespace);
        }

        // The thread is returned without being started; the caller must call start() and later
        // cancel(). Pod events are passed to a PodEventsSniffer as line handler.
        return new KubectlLoopCommandRunner(label, containerConfig.kubernetesRuntimeConfig, outputFile,
                new KubernetesExecUtils.PodEventsSniffer(), intervalMS, consecutiveErrorLoggingThreshold, fullCommandArgs.toArray(new String[0]));
    }

}
