/*
 * Runs a webapp backend inside a Docker container rather than as a local process, and stops it and
 * inspects it afterwards. prepareRun registers the run under executionId, finds or builds the
 * image for the backend's code environment, records the environment variables on that registry
 * entry and builds the docker run command that becomes the main kernel process. Subclasses supply
 * the language, the execution type and the command through the three abstract methods. kill,
 * tryKillContainer and gatherFilesForDiagnostic all find the container by containerJobId, which
 * the constructor fixes so every later call addresses the same container.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractWebAppDockerKernel extends AbstractWebAppLocalProcessKernel implements WebAppBackendKernel {
    /**
     * Provides the Docker runtime settings used to pick the image, add the run flags and set up
     * the environment of every docker command this class starts.
     */
    protected final ContainerExecRuntimeConfig containerConfig;
    protected final String executionId;
    protected final String containerJobId;

    public AbstractWebAppDockerKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo,
            WebAppSecurityInfo securityInfo, File workingDir,
            APITicketService.Ticket ticket,
            DKUtils.LineSubscriptionAttacher backendLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, authCtx, workingDir, backendLog, smartLogTailBuilder, userVariables, launchInfo, securityInfo, ticket);
        this.containerConfig = containerConfig;
        // With webApp.type "t" and backendId "b1" this gives "t-b1". It is the registry key, the
        // job id on the env definition and the last argument of docker run.
        this.executionId = webApp.type + "-" + launchInfo.backendId;
        // For webApp.id "w" and the example above this gives "dku_webapp-w-t-b1". It is passed as
        // --name, so later inspect and kill commands can find the container by name.
        this.containerJobId = "dku_webapp-" + webApp.id + "-" + executionId;
    }

    @Override
    protected String getLogPrefix() {
        return "[docker] ";
    }

    @Override
    protected boolean impersonate() {
        return false;
    }

    @Override
    public WebAppBackendKernel.MainKernelProcess prepareRun(
            WebAppBackendInstance futureProgressAggregation, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        // The command is built first so its JSON form can be stored in the registry entry created
        // below.
        Object command = makeCommand();

        CodeEnvResolutionService service = SpringUtils.getBean(CodeEnvResolutionService.class);
        String envVersion = service.getEnvVersionToUseForContainerImageLookup(launchInfo.envName, getEnvLang(), webApp.projectKey);
        CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(getEnvLang(), launchInfo.envName, envVersion);
        RemoteRunsRegistry.ExecutionType renderer = getExecutionType();

        // The run must be added here because the env definition is attached to it further down
        // through RemoteRunsRegistry.get with the same executionId.
        RemoteRunsRegistry.add(executionId, authCtx, webApp.projectKey, workingDir.getPath(), workingDir.getPath(),
                renderer, JSON.json(command), "", Collections.emptyList(), Collections.emptyList(), Collections.singletonList(env));

        ImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);

        // find right image for this environment; if it does not exist, build it
        ContainerExecImagesHelper.ImageTagRef imageTagRef = ContainerExecImagesHelper.getImageTagOrRebuild(authCtx, buildConfig, buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC,
                getEnvLang(), launchInfo.envName, envVersion, futureProgressAggregation);
        // Combines the tag found or built above with the repository URL of the Docker runtime
        // config to get the image reference used in docker run.
        String imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.dockerRuntimeConfig, buildConfig, imageTagRef);

        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = workingDir.getAbsolutePath();

        EnvironmentStash envStash = getEnvironmentForRemoteKernel();
        // Without user variables customVariables keeps whatever fillDefault set.
        if (userVariables != null) {
            envStash.customVariables = JSON.parse(userVariables, new TypeToken<Map<String, Object>>() {});
        }

        // Plugin webapps also get the resource folder variable, set to the plugin resource path
        // inside the container.
        if (launchInfo.pluginId != null) {
            envStash.env.put("DKU_PLUGIN_ID", launchInfo.pluginId);
            WebAppBackend.putResourceFolderEnvironmentVariable(envStash.env, "/home/daltetra/plugin/resource");
        }
        if (launchInfo.config != null) {
            envStash.env.put("DKU_CUSTOM_WEBAPP_CONFIG", JSON.json(launchInfo.config));
        }
        if (launchInfo.pluginConfig != null) {
            envStash.env.put("DKU_PLUGIN_CONFIG", JSON.pretty(launchInfo.pluginConfig));
        }
        // Runs only after every env entry above is set, so all of them reach the env definition.
        envStash.copyToRemoteRunEnvDef(envResource, false, false, false); // propagate env vars

        envResource.jobId = executionId;
        RemoteRunsRegistry.get(executionId).envResource = envResource;
        logger.infoV("Executing webapp on Docker with config=%s, using image '%s', container '%s'", containerConfig.name, imageId, containerJobId);

        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(workingDir);

        // pass API ticket via env var rather than on the command line
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());

        List<String> dockerRunCommand = DockerExecUtils.getDockerRunCommand(authCtx, getExecutionType(), webApp.projectKey, null, null,
                containerConfig, "--name", containerJobId,
                "-e", "DKU_API_TICKET");
        dockerRunCommand.addAll(DockerExecUtils.getEnvironmentCommandFlags(containerConfig));

        // Everything after the image name is passed to the container's command, so executionId
        // reaches the process in the container as its only argument.
        dockerRunCommand.add(imageId);
        dockerRunCommand.add(executionId);

        pb.command(dockerRunCommand);
        // Applied after the command is set, so the runtime-specific Docker environment lands in
        // the same environment map that carries the ticket.
        ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());

        // The value 10000 equals the default port that both Exposable objects below report.
        return new WebAppBackendKernel.DockerMainKernelProcess(pb, outputConsumer, 10000);
    }

    protected abstract CodeEnvModel.EnvLang getEnvLang();

    protected abstract RemoteRunsRegistry.ExecutionType getExecutionType();

    protected abstract Object makeCommand() throws Exception;


    /**
     * Builds the default and communication variables and then adds the ticket secret, the project
     * key and, when an env name is set and not blank, DKU_CODE_ENV_NAME.
     */
    private EnvironmentStash getEnvironmentForRemoteKernel() {
        EnvironmentStash envStash = new EnvironmentStash();
        envStash.fillDefault();
        envStash.fillCommunicationVars();
        envStash.apiTicket = ticket.getSecret();
        envStash.projectKey = webApp.projectKey;
        if (StringUtils.isNotBlank(launchInfo.envName)) {
            envStash.env.put("DKU_CODE_ENV_NAME", launchInfo.envName);
        }
        return envStash;
    }

    @Override
    public void kill() {
        try {
            // The finally block makes sure the container is still killed when stopping the local
            // process throws.
            super.kill();
        } finally {
            tryKillContainer();
        }
    }

    /**
     * Uses a fresh environment map because no ProcessBuilder exists here. The map is filled by
     * enrichDockerEnv in the same way as for the run command.
     */
    protected void tryKillContainer() {
        logger.info("Killing container by docker command");
        Map<String, String> env = Maps.newHashMap();
        ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, env);
        ContainerExecUtils.killDockerContainer(containerJobId, true, env, logger);
    }

    /**
     * Builds an exposable for a backend that is already running. The port comes from the integer
     * field "exposedPort" of exposableInfo, or is 10000 when that field is absent.
     * alterCommandLine leaves all three lists unchanged.
     */
    public static Exposables.Exposable cleanupKernel(WebApp webApp, WebAppLaunchInfo launchInfo, ContainerExecRuntimeConfig containerConfig,
                                                     File workingDir, DKUtils.RotatingAttachableLoggingSubscription setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder, JsonObject exposableInfo) {
        return new Exposables.DockerExposable() {

            @Override
            public int getContainerizedPort() {
                return exposableInfo.has("exposedPort") ? exposableInfo.get("exposedPort").getAsInt() : 10000;
            }

            @Override
            public void alterCommandLine(List<List<Pattern>> removed, List<SimpleKeyValue> modified,
                                         List<List<String>> added) {
            }
        };
    }

    /**
     * gatherFilesForDiagnostic copies each value path out of the container with docker cp to the
     * key path resolved under runDir. Subclasses that override this can call super to keep the
     * nginx files.
     */
    protected Map<String,String> getRetrievableFiles() {
        // Redefine this method to add other files that you want to retrieve
        Map<String,String> retrievable = new HashMap<>();

        // Using key as local path and value as path within container
        retrievable.put("container-nginx/nginx.conf", "/home/daltetra/nginx.conf");
        retrievable.put("container-nginx/access.log", "/home/daltetra/nginx/access.log");
        return retrievable;
    }

    @Override
    public void gatherFilesForDiagnostic(File runDir) {
        // first retrieve the container id
        String containerId = null;
        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(workingDir);
            pb.command(Lists.newArrayList("docker", "inspect", containerJobId));
            ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());
            byte[] containerOut = DKUtils.execAndGetOutput(pb);
            // docker inspect prints a JSON array with one object per match. If the array is empty,
            // get(0) throws, the catch below logs it and containerId stays null.
            JsonArray containers = (JsonArray)JSON.parse(new ByteArrayInputStream(containerOut), JsonArray.class);
            JsonObject container = containers.get(0).getAsJsonObject();
            containerId = container.get("Id").getAsString();
        } catch (Exception e) {
            logger.warn("Unable to retrieve container id for " + containerJobId + " : " + ExceptionUtils.getMessageWithCauses(e));
        }

        // Without an id no docker exec or cp can run, so the whole file gathering is skipped.
        if (containerId == null) {
            logger.info("Container id not available, skip grabbing files from container");
            return;
        }

        try {
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(workingDir);
            pb.command(Lists.newArrayList("docker", "exec", containerId, "ps", "-ef"));
            ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());
            byte[] data = DKUtils.execAndGetOutput(pb);
            // Written to container-info/ps.txt under runDir, with the parent folders created
            // first.
            File localFile = new File(runDir, "container-info/ps.txt");
            DKUFileUtils.mkdirsParent(localFile);
            FileUtils.writeByteArrayToFile(localFile, data);
        } catch (Exception e) {
            logger.warn("Unable to list processes in container : " + ExceptionUtils.getMessageWithCauses(e));
        }

        Map<String,String> retrievable = getRetrievableFiles();

        // Each copy has its own try block, so one missing file only logs a warning and the
        // remaining files are still fetched.
        for (Map.Entry<String, String> retrieved: retrievable.entrySet()) {
            try {
                ProcessBuilder pb = new ProcessBuilder();
                pb.directory(workingDir);
                File localFile = new File(runDir, retrieved.getKey());
                DKUFileUtils.mkdirsParent(localFile);
                // The source argument has the form "<containerId>:<path in container>", for
                // example "<id>:/home/daltetra/nginx.conf".
                pb.command(Lists.newArrayList("docker", "cp", String.format("%s:%s", containerId, retrieved.getValue()), localFile.getAbsolutePath()));
                ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());
                DKUtils.execAndLogThrows(pb);
            } catch (Exception e) {
                logger.warn("Unable to retrieve " + retrieved.getValue() + " : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
    }

    @Override
    public Exposables.Exposable getPrototype() {
        // Unlike cleanupKernel, this always reports port 10000 and reads no stored exposable info.
        return new Exposables.DockerExposable() {
            @Override
            public int getContainerizedPort() {
                return 10000;
            }

            @Override
            public void alterCommandLine(List<List<Pattern>> removed, List<SimpleKeyValue> modified,
                                         List<List<String>> added) {
            }
        };
    }

    /**
     * Static and shared by every instance. tryKillContainer also passes it to killDockerContainer.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.webapps.abstract");
}
