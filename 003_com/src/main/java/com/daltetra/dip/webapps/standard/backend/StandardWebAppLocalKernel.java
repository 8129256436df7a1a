/*
 * Runs a standard webapp's Python backend as a local, impersonated process. prepareRun writes the
 * start command as JSON into the working dir and turns that file's path into a Python command for
 * the launch's code env. It then wraps a process builder that carries the python-lib folder and
 * the env's variables. The two services are injected by Spring from the constructor, so they are
 * set before prepareRun uses them.
 */
package com.daltetra.dip.webapps.standard.backend;

import com.daltetra.dip.autorestart.AutoRestartingProcessRunner;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IImpersonatedKernel;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.AbstractWebAppLocalProcessKernel;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendKernel;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class StandardWebAppLocalKernel extends AbstractWebAppLocalProcessKernel implements IImpersonatedKernel {

    @Autowired
    private ImpersonationResolverService impersonationResolverService;

    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    public StandardWebAppLocalKernel(WebApp webApp, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, authCtx, workingDir, backendLog, smartLogTailBuilder, userVariables, launchInfo, securityInfo, ticket);

        // The kernel is created with new rather than by Spring, so this call fills the two
        // @Autowired fields; without it they stay null and prepareRun fails.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected String getLogPrefix() {
        return "[local] ";
    }

    @Override
    protected boolean impersonate() {
        // Impersonation is requested for every local standard backend.
        return true;
    }

    /**
     * Resulting arguments: "-m", "daltetra.webapps.backend", then the absolute path of
     * start_command.json, handed to the code env's Python. An IOException becomes
     * BackendStartFailedException.
     */
    private List<String> getRunCmd(File backendCommandFile) throws AutoRestartingProcessRunner.BackendStartFailedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(backendCommandFile.getAbsolutePath());
        try {
            final List<String> args = Lists.newArrayList("-m", "daltetra.webapps.backend");
            args.addAll(cmd);
            return codeEnvResolutionService.getPythonCmd(launchInfo.envName, webApp.projectKey, args);
        } catch (IOException e) {
            throw new AutoRestartingProcessRunner.BackendStartFailedException("Unable to start code env for standard webapp", e, null);
        }
    }

    private File writeTempCommandFile() throws Exception {
        // Security info is passed as null here, unlike in the container kernels; prepareRun hands
        // securityInfo to the process object instead. The file name is fixed, so each run writes
        // start_command.json to the same place in workingDir.
        StandardWebAppBackendRunner.StartCommand command = new StandardWebAppCommandUtils(webApp).makeCommand(null, workingDir);
        File tmpFile = new File(workingDir, "start_command.json");
        JSON.prettyToFile(command, tmpFile);
        return tmpFile;
    }

    @Override
    public WebAppBackendKernel.MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint)  throws Exception {
        // The file is written first because its absolute path is the last argument of the command.
        File commandFile = writeTempCommandFile();
        List<String> cmd = getRunCmd(commandFile);
        logger.info("Webapp start command: " + cmd.toString());

        final Map<String, String> pythonLibs = Maps.newHashMap();
        // isNotBlank treats null, empty and whitespace-only paths alike, so no python-lib entry is
        // added for any of them.
        if (StringUtils.isNotBlank(launchInfo.pythonLibFolder)) {
            pythonLibs.put("python-lib", launchInfo.pythonLibFolder);
        }
        final ProcessBuilder builder = getProcessBuilder(cmd, true, pythonLibs, impersonationResolverService);
        // putAll runs after the builder is made, so the code env's variables replace any
        // same-named ones already in the builder's environment.
        builder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(launchInfo.envName, webApp.projectKey));

        // Wraps the builder with the output consumer, working dir and security info; nothing is
        // started in this method.
        return new WebAppBackendKernel.LocalMainKernelProcess(builder, this.outputConsumer, workingDir, securityInfo);
    }

    /**
     * Same logger name as the meta and the runner, "dku.webapps.standard".
     */
    private static DKULogger logger = DKULogger.getLogger("dku.webapps." + StandardWebAppMeta.TYPE.toLowerCase());
}
