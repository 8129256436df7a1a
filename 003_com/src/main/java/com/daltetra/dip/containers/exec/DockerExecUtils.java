package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Utility class containing methods related to docker container execution
 */
public class DockerExecUtils {

    private DockerExecUtils() {}

    /**
     * @param authCtx user information
     * @param execType type of the execution (job, notebook, ..)
     * @param projectKey key of the project where execution occurs (or will occur if not started yet)
     * @param jobId jobId if any
     * @param activityId activityId if any
     * @param containerConfig configuration of the container being executed
     * @param command command to run
     * @return a list of command arguments corresponding to a docker run command
     */
    public static List<String> getDockerRunCommand(
            final AuthCtx authCtx,
            final RemoteRunsRegistry.ExecutionType execType,
            final String projectKey,
            final String jobId,
            final String activityId,
            final ContainerExecRuntimeConfig containerConfig,
            String... command) {
        // "-t" allocates a pseudo-TTY for the container.
        List<String> ret = Lists.newArrayList("docker", "run", "-t");

        // Containers are removed on exit unless dku.containerexec.keepContainersAfterRun is true.
        // The default is false.
        if (!ApplicationConfigurator.getParams().getBoolParam("dku.containerexec.keepContainersAfterRun", false)) {
            ret.add("--rm");
        }
        // A blank network omits --network, leaving Docker's default networking.
        if (StringUtils.isNotBlank(containerConfig.dockerRuntimeConfig.dockerNetwork)) {
            ret.add("--network");
            ret.add(containerConfig.dockerRuntimeConfig.dockerNetwork);
        }
        if (StringUtils.isNotBlank(containerConfig.dockerRuntimeConfig.dockerRuntime)) {
            ret.add("--runtime");
            ret.add(containerConfig.dockerRuntimeConfig.dockerRuntime);
        }
        if (StringUtils.isNotBlank(containerConfig.dockerRuntimeConfig.dockerGpus)) {
            ret.add("--gpus");
            ret.add(containerConfig.dockerRuntimeConfig.dockerGpus);
        }
        // Labels tag each container with the install, submitter, execution type and project. Job
        // and activity labels are added only when their values are non-null.
        ret.add("-l");
        ret.add("com.daltetra.install-id=" + ApplicationConfigurator.getInstallId());
        ret.add("-l");
        ret.add("com.daltetra.exec-submitter=" + authCtx.getIdentifier());
        ret.add("-l");
        ret.add("com.daltetra.exec-type=" + execType);
        ret.add("-l");
        ret.add("com.daltetra.project-key=" + projectKey);
        if (jobId != null) {
            ret.add("-l");
            ret.add("com.daltetra.job-id=" + jobId);
        }
        if (activityId != null) {
            ret.add("-l");
            ret.add("com.daltetra.activity-id=" + activityId);
        }

        // A leading "--" is stripped and then re-added, so "memory" and "--memory" both become
        // "--memory". Each property yields a flag followed by its value.
        for (ClusterProperty skv : containerConfig.dockerRuntimeConfig.dockerResources) {
            ret.add("--" + skv.key.replaceFirst("^--", ""));
            ret.add(skv.value);
        }
        // Appended last so that every Docker option above comes before it.
        ret.addAll(Arrays.asList(command));
        return ret;
    }

    private static Map<String, String> getNetworkingEnvironmentFlags() {
        Map<String, String> ret = Maps.newHashMap();

        ret.put("DKU_BACKEND_PORT", RemoteRunNetworkingUtils.getBackendRPCPort());
        ret.put("DKU_BACKEND_HOST", RemoteRunNetworkingUtils.getBackendHost());
        ret.put("DKU_BACKEND_PROTOCOL", RemoteRunNetworkingUtils.getBackendRPCProtocol());

        ret.put("DKU_BASE_PORT", RemoteRunNetworkingUtils.getBasePort());
        ret.put("DKU_BASE_PROTOCOL", RemoteRunNetworkingUtils.getBaseProtocol());

        // String concatenation turns non-string results into text.
        ret.put("DKU_SERVER_KIND", "" + RemoteRunNetworkingUtils.getServerKind());
        ret.put("DKU_SERVER_PORT", "" + RemoteRunNetworkingUtils.getServerPort());

        // The server host is the same as the backend host
        ret.put("DKU_SERVER_HOST", RemoteRunNetworkingUtils.getBackendHost());

        ret.put("DKU_SERVER_PROTOCOL", RemoteRunNetworkingUtils.getServerProtocol());

        // The certificate is passed only when encrypted RPC is enabled.
        if (EncryptedRPC.enabled()) {
            ret.put("DKU_SERVER_CERT", EncryptedRPC.getPEMCertificateText());
        }

        return ret;
    }

    /**
     * Each entry becomes the pair "-e", "KEY=VALUE" as separate arguments, with no quoting.
     * Ordering follows the map's iteration order.
     */
    public static List<String> formatEnvironmentFlags(Map<String, String> envVars) {
        List<String> ret = Lists.newArrayList();
        for (Map.Entry<String, String> e : envVars.entrySet()) {
            ret.add("-e");
            ret.add(String.format("%s=%s", e.getKey(), e.getValue()));
        }
        return ret;
    }

    /**
     * Networking variables are merged after the container name, so they win on any key clash.
     */
    public static Map<String, String> getEnvironmentFlags(ContainerExecRuntimeConfig containerConfig) {
        final Map<String, String> mergedEnv = ContainerExecUtils.getContainerExecEnvironmentFlags(containerConfig, Maps.newHashMap());
        mergedEnv.putAll(getNetworkingEnvironmentFlags());
        return mergedEnv;
    }

    /**
     * @param containerConfig container configuration
     * @return a list of arguments to be added to the docker command. It contains the environment variables required by Daltetra,
     * plus the name of the container configuration passed as parameter.
     */
    public static List<String> getEnvironmentCommandFlags(ContainerExecRuntimeConfig containerConfig) {
        Map<String, String> mergedEnv = getEnvironmentFlags(containerConfig);
        return formatEnvironmentFlags(mergedEnv);
    }
}
