/*
 * Tests a container execution configuration by starting a throwaway Docker container or Kubernetes
 * pod and checking whether it can reach DSS. testContainerConfig starts a target future on the FEK
 * whose only job is to wait, registers a remote run that carries the target's testId and port,
 * then starts a launch future that runs the container through runContainer. The target future
 * polls the shared pendingTests set and reports success once its testId has been removed through
 * removeTest. The launch future merges the target's messages with those gathered from the
 * container run, and its finally block unregisters the run and expires the API ticket.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils.KubernetesPod;
import com.daltetra.dip.containers.exec.KubernetesExecUtils.LabelsAndAnnotations;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper.ImageTagRef;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.remoterun.RemoteRunsRegistry.ExecutionType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.APITicketService.Ticket;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.ExecOutputConsumer;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSON.Adapter;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ContainerExecConfigTestService {
    
    /**
     * Test ids whose target future is still waiting. This is a static synchronized set shared by
     * every test, and an id is only ever added by the target future's compute. It is removed
     * through removeTest, or by compute's own failure path.
     */
    private static Set<String> pendingTests = Collections.synchronizedSet(new HashSet<>());

    @Autowired private FutureService futureService;
    @Autowired private APITicketService apiTicketService;

    /**
     * Called only from the target future's compute, at its start, so a test counts as pending from
     * the moment the target begins waiting.
     */
    private static void addTest(String testId) {
        pendingTests.add(testId);
    }

    /**
     * Public entry point that ends a test. Once the id is gone, the target future's polling loop
     * exits and it reports success.
     */
    public static void removeTest(String testId) {
        pendingTests.remove(testId);
    }

    private static boolean isTestPending(String testId) {
        return pendingTests.contains(testId);
    }

    /**
     * Evaluates to 1000 * 60 * 5 = 300000, which is five minutes when read as milliseconds. It is
     * passed to process.waitFor, and a negative return from that call is treated as a timeout.
     */
    private static final int PING_WAIT_TIMEOUT = 1000 * 60 * 5;

    /**
     * Line subscription that is attached to both stdout and stderr of the container process. It
     * keeps the text that follows the marker "Could not reach DSS:", so the finally block of
     * runContainer can turn it into a fatal message.
     */
    private static class ConnectionErrorSniffer implements DKUtils.LineSubscription {
        public String found;
        
        /**
         * Nothing to release, because the sniffer only keeps a string.
         */
        public void close() throws IOException {
        }

        @Override
        public void handle(String line, boolean replace) throws IOException {
            String msg = "Could not reach DSS:";
            if (line.contains(msg)) {
                found = line.substring(line.indexOf(msg) + msg.length());
            }
        }
    }
    
    /**
     * Builds, starts and waits for a test container, then returns the failure instead of throwing
     * it; a null return means the container exited with code 0. Exceptions raised inside the inner
     * try are caught and returned, but failures before it can still be thrown. These include
     * resolving the image tag and creating the temp folder, and the launch future catches those as
     * well. Diagnostic text goes to logTailBuilder, and user-facing errors go to messages.
     */
    private static Exception runContainer(AuthCtx authCtx, ContainerExecRuntimeConfig containerConfig,
            ContainerExecImageBuildConfig buildConfig, SmartLogTailBuilder logTailBuilder, 
            String identifier, String backendSecret, int futurePort, InfoMessages messages) throws Exception {
        Exception exception = null;
        RegularProcess process = null;
        ExecOutputConsumer consumer = null;
        // The literal "NA" is used as the project key, both in container environment variables and
        // in the pod configuration.
        String projectKey = "NA";
        // The image tag is derived only from the build config's base image and base image type;
        // the remaining three arguments are null.
        ImageTagRef imageTagRef = ContainerExecImagesHelper.getImageTagToUse(buildConfig, buildConfig.baseImage, buildConfig.baseImageType, null, null, null);
        // Same normalization of "container-test-" + identifier that testContainerConfig uses. The
        // container receives this id, and testContainerConfig registers the remote run under the
        // same id.
        String executionId = KubernetesExecUtils.getNormalizedExecutionId("container-test-" + identifier);
        ConnectionErrorSniffer connectionErrorSniffer = new ConnectionErrorSniffer();
        try (AutoDelete tmpDir = DSSTempUtils.getTempFolder("container-config-test")) {
            try {
                switch (containerConfig.type) {
                case DOCKER:
                    // The repository URL is taken from the Docker runtime config. The Kubernetes
                    // branch uses the Kubernetes runtime config for the same step.
                    String imageTag = ContainerExecImagesHelper.withRepositoryURL(containerConfig.dockerRuntimeConfig, buildConfig, imageTagRef);
                    String containerName = "dku_exec-" + executionId;
                    // The API ticket secret and the project key are passed as environment flags
                    // after the container name.
                    ProcessBuilder pb = new ProcessBuilder(DockerExecUtils.getDockerRunCommand(authCtx, ExecutionType.TEST_PING, null, "NA", null, containerConfig, 
                            "--name", containerName,
                            "-e", "DKU_API_TICKET=" + backendSecret,
                            "-e", "DKU_CURRENT_PROJECT_KEY=" + projectKey));
                    pb.command().addAll(DockerExecUtils.getEnvironmentCommandFlags(containerConfig));
                    // Order matters for the docker run command line: run flags and environment
                    // flags come first, then the image tag, then executionId as the container
                    // argument.
                    pb.command().addAll(Lists.newArrayList(imageTag, executionId));
                    ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());
                    pb.directory(tmpDir);
                    logTailBuilder.appendLine("Starting Docker container");
                    // The process runs in the temp folder, which is deleted when the outer
                    // try-with-resources closes.
                    process = new RegularProcess(pb, tmpDir, null, authCtx, projectKey);
                    break;
                case KUBERNETES:
                    imageTag = ContainerExecImagesHelper.withRepositoryURL(containerConfig.kubernetesRuntimeConfig, buildConfig, imageTagRef);
                    File podFile = new File(tmpDir, "pod.yaml");
                    File secretFile = new File(tmpDir, "secret.yaml");
                    // The ticket secret is written as a Kubernetes secret manifest; the pod
                    // definition is written later, once the pod environment is known.
                    DKUFileUtils.writeFileUTF8(secretFile, KubernetesExecUtils.getTicketSecretConf(executionId, backendSecret));
    
                    LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId, containerConfig, projectKey);
    
                    ContainerDevTunnel.Config containerDevTunnelConfig = containerConfig.getDevTunnelConfig();
                    // Adds the target future's port to the dev tunnel's local ports.
                    containerDevTunnelConfig.addLocalPort(futurePort);
                    
                    process = new KubernetesPod(authCtx, null, KubernetesExecUtils.getPodName(executionId), containerConfig,
                            secretFile, podFile, containerDevTunnelConfig);
    
                    Map<String, String> podEnv = new HashMap<>();
                    // Only a pod with a dev tunnel contributes environment variables; otherwise
                    // podEnv stays empty when the pod file is written.
                    if (((KubernetesPod) process).devTunnel != null) {
                        ((KubernetesPod) process).devTunnel.preparePodEnvironment(podEnv);
                    }
    
                    // Written after the KubernetesPod object exists, because podEnv depends on its
                    // dev tunnel.
                    DKUFileUtils.writeFileUTF8(podFile, KubernetesExecUtils.getPodConf(authCtx, executionId, projectKey, 
                            "NA", identifier, laa, podEnv, imageTag, containerConfig));
                    logTailBuilder.appendLine("Starting Kubernetes pod");
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown execution container: " + containerConfig.type);
                }
                // Every line of output is logged, checked for connection errors and appended to
                // the log tail; stdout and stderr get the same three subscribers.
                consumer = new ExecOutputConsumer()
                        .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                        .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                        .withOutputConsumer(connectionErrorSniffer)
                        .withErrorConsumer(connectionErrorSniffer)
                        .withOutputConsumer(new DKUtils.TailerLineSubscription(logTailBuilder))
                        .withErrorConsumer(new DKUtils.TailerLineSubscription(logTailBuilder));
                if (process instanceof KubernetesExecUtils.KubernetesPod) {
                    // The pod's own error sniffer is attached to stdout only. Whatever it records
                    // is checked later through checkSniffedException.
                    consumer.withOutputConsumer(((KubernetesPod) process).getErrorSniffer());
                }
                
                process.start();
                consumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
                // A negative rv is a timeout: the process is killed and a TimeoutException is
                // raised. A positive rv is a failed exit.
                int rv = process.waitFor(PING_WAIT_TIMEOUT);
                if (rv < 0) {
                    logTailBuilder.appendLine("Timeout, killing waiting process");
                    process.niceThenEvilKill();
                    throw new java.util.concurrent.TimeoutException("Container run has exceeded timeout");
                }
                if (rv != 0) {
                    throw new RuntimeException("Process returned " + rv);
                }
    
                logger.info("Container process done");
                    
                if (process != null && process instanceof KubernetesExecUtils.KubernetesPod) {
                    KubernetesExecUtils.KubernetesPod kp = (KubernetesExecUtils.KubernetesPod) process;
                    // Even when the process exit code is 0, a Kubernetes run still fails on a
                    // sniffed error or a failed pod status.
                    kp.checkSniffedException();
                    KubernetesExecUtils.KubernetesPodStatus podStatus = KubernetesExecUtils.getPodStatus(authCtx, null, kp.getPodName(), containerConfig);
                    logger.info("K8S pod returned as " + podStatus);
                    if (podStatus.isFailed()) {
                        throw new RuntimeException("Pod finished with failure");
                    }
                }
            } catch (Exception e) {
                // When no pod was created, there is nothing to inspect, so the original exception
                // is kept as is.
                if (process == null || !(process instanceof KubernetesExecUtils.KubernetesPod) || !((KubernetesExecUtils.KubernetesPod) process).didCreatePod()) {
                    exception = e;
                } else {
                    KubernetesExecUtils.KubernetesPod kp = (KubernetesExecUtils.KubernetesPod) process;
                    try {
                        String podName = kp.getPodName();
                        // With no pod name or no events, only a warning is logged and the original
                        // exception is returned.
                        if (StringUtils.isBlank(podName)) {
                            logger.warn("Unable to find pod of job");
                            exception = e;
                        } else {
                            logTailBuilder.appendLine("Test ran in pod : " + podName);
                            String events = KubernetesExecUtils.getObjectEvents(authCtx, null, podName, containerConfig);
                            if (StringUtils.isBlank(events)) {
                                logger.warn("Unable to find events of pod");
                                exception = e;
                            } else {
                                logTailBuilder.appendLine("Pod had events :");
                                // The pod events are copied line by line into the log tail so they
                                // show up in the test log.
                                for (String line: events.split("\n")) {
                                    logTailBuilder.appendLine(line);
                                }
                                // The events are matched case-insensitively. An invalid image name
                                // is checked first; the pull-error message is added only when that
                                // first match fails. In every branch the returned exception stays
                                // the original one.
                                if (events.toLowerCase().contains("invalidimagename")) {
                                    messages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_TEST_KO,
                                            "Image name/repository url combination yields invalid reference (misplaced /, : or whitespace)");
                                    exception = e;
                                } else {
                                    if (events.toLowerCase().contains("errimagepull")) {
                                        messages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_TEST_KO,
                                                "Image name/repository url combination yields an image reference that is not known to the repository or not accessible");
                                    }
                                    exception = e;
                                }
                            }
                        }
                    } catch (Exception e2) {
                        logger.warn("Failed to grab additional k8s info", e2);
                        exception = e;
                    }
                }
            } finally {
                // The pod is deleted only if it was actually created. A deletion error is logged
                // so that the rest of the cleanup still runs.
                if (process != null && process instanceof KubernetesExecUtils.KubernetesPod && ((KubernetesExecUtils.KubernetesPod) process).didCreatePod()) {
                    try {
                        ((KubernetesExecUtils.KubernetesPod) process).delete(true);
                    } catch (Exception e) {
                        logger.warn("Error while cleaning k8s resources", e);
                    }
                }
                // The dev tunnel is closed for every KubernetesPod, whether or not the pod was
                // created.
                if (process != null && process instanceof KubernetesExecUtils.KubernetesPod) {
                    ((KubernetesExecUtils.KubernetesPod) process).closeDevTunnel();
                }
                if (consumer != null) {
                    try {
                        consumer.finish();
                    } catch (Exception e) {
                        logger.warn("Error while closing process", e);
                    }
                }
                // This adds a fatal message even when the process itself succeeded. It also
                // records the backend host, and the DKU_BACKEND_EXT_HOST override when that
                // variable is set, to help diagnose the connection failure.
                if (connectionErrorSniffer != null && connectionErrorSniffer.found != null) {
                    logTailBuilder.appendLine("Host used for the test " + RemoteRunNetworkingUtils.getBackendHost());
                    if (!StringUtils.isEmpty(System.getenv("DKU_BACKEND_EXT_HOST"))) {
                        logTailBuilder.appendLine("  > forced to " + System.getenv("DKU_BACKEND_EXT_HOST"));
                    }
                    messages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_TEST_KO,
                            "Unable to connect to DSS from container : " + connectionErrorSniffer.found);
                }
            }
        }
        // Appended after the temp folder has been closed, so this line is the last log entry of
        // the run.
        logTailBuilder.appendLine("Container done" + (exception == null ? "" : (" with exception: " + ExceptionUtils.getMessageWithCauses(exception))));
        return exception;
    }

    /**
     * A non-static inner class holding the inputs of the target future. The JSON adapter of
     * ContainerExecTestFutureThread serializes and deserializes it as params.
     */
    public class ContainerExecTestFutureThreadParams {
        ContainerExecRuntimeConfig containerConfig;
        SmartLogTailBuilder logTailBuilder;
        String testId;
    }

    /**
     * Result returned by both futures. The launch future fills futureLog from the shared log tail
     * builder.
     */
    public static class ContainerExecTestResult {
        public InfoMessages messages = new InfoMessages();
        public SmartLogTail futureLog = new SmartLogTail();
    }

    /**
     * The target future. It runs on the FEK and waits until its testId is removed from
     * pendingTests.
     */
    public static class ContainerExecTestFutureThread extends SimpleFutureThread<ContainerExecTestResult> {

        static {
            // Registers a JSON adapter so this thread can be written and rebuilt as an object with
            // "owner" and "params" fields. On the way back, owner is deserialized as a DSSAuthCtx.
            JSON.registerAdapter(
                    ContainerExecTestFutureThread.class,
                    new Adapter<ContainerExecTestFutureThread>() {
                        @Override
                        public ContainerExecTestFutureThread deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext ctx)
                                throws JsonParseException {
                            JsonObject jsonObj = jsonElement.getAsJsonObject();
                            AuthCtx owner = (AuthCtx) ctx.deserialize(jsonObj.get("owner"), DSSAuthCtx.class);

                            ContainerExecTestFutureThreadParams parameters = (ContainerExecTestFutureThreadParams) ctx.deserialize(jsonObj.get("params"), ContainerExecTestFutureThreadParams.class);

                            return new ContainerExecTestFutureThread(owner, parameters);
                        }

                        @Override
                        public JsonElement serialize(ContainerExecTestFutureThread ft, Type type, JsonSerializationContext ctx) {
                            JsonObject ret = new JsonObject();
                            ret.add("owner", ctx.serialize(ft.owner));
                            ret.add("params", ctx.serialize(ft.params));
                            return ret;
                        }

                    });
        }

        private final ContainerExecTestFutureThreadParams params;

        private ContainerExecTestFutureThread(AuthCtx authCtx, ContainerExecTestFutureThreadParams params) {
            super(authCtx);
            this.params = params;
        }

        @Override
        public ContainerExecTestResult compute() throws Exception {
            InfoMessages infoMessages = new InfoMessages();
            addTest(params.testId);
            ContainerExecTestResult ret = new ContainerExecTestResult();
            try {
                // Polls every 500 ms with no time limit of its own. The wait ends when the id is
                // removed, or when sleep throws, for example when the thread is interrupted.
                while(isTestPending(params.testId)) {
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                logger.error("Problem with container execution", e);
                infoMessages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_TEST_KO, "Problem with container execution: " + ExceptionUtils.getMessageWithCauses(e));
                pendingTests.remove(params.testId);
                ret.messages = infoMessages;
                return ret;
            }

            // An id that is no longer pending means the test was completed through removeTest,
            // which is reported as success.
            if ( ! isTestPending(params.testId)) {
                infoMessages.withSuccess(ContainerExecCodes.INFO_CONTAINER_CONF_TEST_OK, "Container connected to DSS");
            } else {
                infoMessages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_TEST_KO, "FEK (dynamic port) could not be reached");
                pendingTests.remove(params.testId);
            }
            ret.messages = infoMessages;
            return ret;
       }

        @Override
        public FuturePayload getPayload() {
            // Dereferences params.containerConfig, so params must carry a non-null config.
            return FuturePayload.newSimple("test_container_exec_configuration_target", "Future target for test container-exec configuration " + params.containerConfig.name);
        }


        @Override
        public SmartLogTail getLog() {
            // Reads from the same log tail builder that the launch future writes into.
            return params.logTailBuilder.get();
        }

    }

    /**
     * Returns the launch future's response right away; the actual test runs inside the futures.
     * The order of steps matters: the ticket is created first, then the target future must be
     * running so its port is known, then the remote run is registered, and only then is the
     * container launched. Each setup failure undoes the steps that came before it.
     */
    public FutureResponse<ContainerExecTestResult> testContainerConfig(AuthCtx authCtx, ContainerExecRuntimeConfig containerConfig,
            ContainerExecImageBuildConfig buildConfig) throws Exception {
        SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();
        // executionId is just a unique user friendly job id
        String identifier = SecretKeyGenerator.generateSmall();
        // Recomputed from the same identifier inside runContainer, so the registry key matches the
        // id the container receives.
        String executionId = KubernetesExecUtils.getNormalizedExecutionId("container-test-" + identifier);
        // These are the values that the anonymous launch thread below captures.
        ContainerExecRuntimeConfig finalContainerConfig = containerConfig;
        ContainerExecImageBuildConfig finalBuildConfig = buildConfig;
        AuthCtx finalAuthCtx = authCtx;
        JsonObject definition = new JsonObject();
        JsonObject payload = new JsonObject();
        // The payload stored in the registry carries the shared secret, the testId and, once
        // known, the target future's port.
        payload.addProperty("futureSharedSecret", SharedSecretUtils.getSharedSecret(false));
        String testId = SecretKeyGenerator.generateSmall();
        payload.addProperty("testId", testId);

        // The ticket's secret is the credential handed to the container. It is expired in the
        // launch future's finally block, or at once if the setup below fails.
        Ticket ticket = apiTicketService.createTicket(authCtx, "Container conf testing: ", null);
        String secret = ticket.getSecret();

        // The target future does nothing but wait
        ContainerExecTestFutureThreadParams params = new ContainerExecTestFutureThreadParams();
        params.containerConfig = containerConfig;
        params.logTailBuilder = logTailBuilder;
        params.testId = testId;
        ContainerExecTestFutureThread containerExecTestTargetFutureThread = new ContainerExecTestFutureThread(authCtx, params);
        FutureResponse<ContainerExecTestResult> targetFutureRet;
        try {
            // This call returns the target's response, which includes fekPort. That port is needed
            // both for the payload and for the container run.
            targetFutureRet = futureService
                    .runFutureOnFEKAndWaitForKernel(containerExecTestTargetFutureThread, new TypeToken<FutureResponse<ContainerExecTestResult>>() {
                    });
        } catch (Exception e) {
            apiTicketService.expireTicket(ticket);
            throw e;
        }

        // The port is added only once the target future is up, which is why the payload is
        // completed at this point.
        payload.addProperty("futurePort", targetFutureRet.fekPort);

        try {
            RemoteRunsRegistry.add(executionId, authCtx, "NA", null, null, ExecutionType.TEST_PING, 
                    definition.toString(), payload.toString(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        } catch (Exception e) {
            try {
                futureService.abort(targetFutureRet.jobId);
            } catch (Exception e2) {
                logger.error("Could not delete future", e2);
            }
            apiTicketService.expireTicket(ticket);
            throw e;
        }
        // The launch future. It runs the container and then collects the target future's outcome.
        SimpleFutureThread<ContainerExecTestResult> containerLaunchThread = new SimpleFutureThread<ContainerExecTestResult>(authCtx) {

            @Override
            public void abort() {
                try {
                    logger.info("Abort remote future");
                    futureService.abort(targetFutureRet.jobId);
                } catch (Exception e) {
                    logger.error("Could not delete future", e);
                }
                super.abort();
            }

            @Override
            protected ContainerExecTestResult compute() throws Exception {
                ContainerExecTestResult ret = new ContainerExecTestResult();
                try {
                    Exception exception;
                    // Exceptions thrown by runContainer are treated the same way as the exceptions
                    // it returns.
                    try {
                        exception = runContainer(finalAuthCtx, finalContainerConfig, finalBuildConfig, logTailBuilder, identifier, secret, targetFutureRet.fekPort, ret.messages);
                    } catch (Exception e) {
                        exception = e;
                    }
                    FutureResponse<ContainerExecTestResult> finalResponse;
                    // On success the launch thread waits for the target's final result. On failure
                    // it takes the target's current progress and aborts it instead.
                    if (exception == null) {
                        finalResponse = futureService.waitForFinalResponse(targetFutureRet);
                    } else {
                        finalResponse = futureService.getProgress(targetFutureRet.jobId);
                        try {
                            futureService.abort(targetFutureRet.jobId);
                        } catch (Exception e) {
                            logger.error("Could not delete future", e);
                        }
                    }
                    // The target's messages are used whenever they exist. Without them, a single
                    // fatal message is added: "could not contact" if the container succeeded,
                    // otherwise the container's error.
                    if (finalResponse.result != null && finalResponse.result.messages != null) {
                        ret.messages.mergeFrom(finalResponse.result.messages);
                    } else {
                        ret.messages.withFatal(ContainerExecCodes.ERR_CONTAINER_CONF_TEST_KO, exception == null ? "Test container could not contact DSS" : ExceptionUtils.getMessageWithCauses(exception));
                    }
                    ret.messages.summarize();
                    ret.futureLog = logTailBuilder.get();
                } finally {
                    // Runs on every path: the registry entry is removed and the ticket is expired.
                    // The ticket is looked up again by its secret before expiring.
                    RemoteRunsRegistry.remove(executionId);
                    Ticket ticket = apiTicketService.getTicket(secret);
                    apiTicketService.expireTicket(ticket);
                }
                return ret;
            }

            @Override
            public double getDangerosity() {
                return 0;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("test_container_exec_configuration", "Test container-exec configuration " + params.containerConfig.name);
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }

        };
        // Launches the test and hands the caller a future response for the whole test.
        return futureService.runFuture(containerLaunchThread, 0, new TypeToken<FutureResponse<ContainerExecTestResult>>() {
        });
    }

    /**
     * Static logger. Both the static runContainer method and the nested future threads use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.containers.test");
}
