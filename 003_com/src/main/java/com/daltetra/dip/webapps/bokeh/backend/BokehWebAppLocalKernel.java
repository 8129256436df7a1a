/*
 * Runs the Bokeh app as a local process on the host. prepareRun first writes the user's Python to
 * backend/main.py under the working directory, after substituting project variables into it. It
 * then builds a python -m command through the selected code env and returns a process wrapper
 * whose environment carries that env's variables. The three services are injected by the autowire
 * call in the constructor, so the file-writing and command-building methods rely on that call
 * having run.
 */
package com.daltetra.dip.webapps.bokeh.backend;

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
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.AbstractWebAppLocalProcessKernel;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendKernel;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class BokehWebAppLocalKernel extends AbstractWebAppLocalProcessKernel implements IImpersonatedKernel {

    /**
     * These injected fields stay null until SpringUtils autowires the instance at the end of the
     * constructor.
     */
    @Autowired private VariablesService variablesService;
    @Autowired private ImpersonationResolverService  impersonationResolverService;
    @Autowired private CodeEnvResolutionService codeEnvResolutionService;

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.bokeh");

    public BokehWebAppLocalKernel(WebApp webApp, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, authCtx, workingDir, backendLog, smartLogTailBuilder, userVariables, launchInfo, securityInfo, ticket);
        // Runs after super, so the services are not available during the base-class constructor,
        // only in later calls such as prepareRun.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected String getLogPrefix() {
        return "[local] ";
    }

    /**
     * Reports to the base class that this kernel runs impersonated; the impersonation resolver is
     * passed to getProcessBuilder in prepareRun.
     */
    @Override
    protected boolean impersonate() {
        return true;
    }

    /**
     * Builds the module arguments and hands them to the code env's Python command. For appFolder
     * /w/backend and nbProcesses 2, the arguments are [-m, daltetra.webapps.run_bokeh, /w/backend,
     * 2].
     */
    private List<String> getRunCmd(File appFolder) throws AutoRestartingProcessRunner.BackendStartFailedException {
        // Positional arguments for the module: the absolute app folder, then nbProcesses as a
        // decimal string.
        List<String> cmd = new ArrayList<>();
        cmd.add(appFolder.getAbsolutePath());
        cmd.add(Integer.toString(webApp.getParamsAs(BokehWebAppMeta.BokehWebAppParams.class).nbProcesses));

        try {
            List<String> args = Lists.newArrayList("-m", "daltetra.webapps.run_bokeh");
            args.addAll(cmd);
            // launchInfo.envName selects the code env. An IOException from resolving it becomes a
            // BackendStartFailedException with a null third argument.
            return codeEnvResolutionService.getPythonCmd(launchInfo.envName, webApp.projectKey, args);
        } catch (IOException e) {
            throw new AutoRestartingProcessRunner.BackendStartFailedException("Unable to start code env for bokeh", e, null);
        }
    }

    /**
     * Writes the user code to disk and returns the folder. StrSubstitutor replaces ${name}
     * placeholders with project variables and leaves unknown names untouched. Example: with
     * variable x set to 5, "n = ${x}" is written as "n = 5".
     */
    private File writeBokehApp() throws IOException {
        BokehWebAppMeta.BokehWebAppParams params = webApp.getParamsAs(BokehWebAppMeta.BokehWebAppParams.class);
        Map<String, String> variables = variablesService.getForProject(webApp.projectKey).getAllVariables();
        String python = StrSubstitutor.replace(params.python, variables);

        File appFolder = new File(workingDir, "backend");
        // Creates backend and any missing parents. main.py is overwritten on each start, so edits
        // made inside the working directory do not persist.
        FileUtils.forceMkdir(appFolder);
        FileUtils.write(new File(appFolder, "main.py"), python, "utf8");

        return appFolder;
    }

    /**
     * The order matters: the file must exist before the command points at its folder, and the code
     * env variables are applied after the builder is created so they can be added to its
     * environment.
     */
    @Override
    public WebAppBackendKernel.MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        File appFolder = writeBokehApp();
        List<String> cmd = getRunCmd(appFolder);
        logger.info("Bokeh start command: " + cmd.toString());
        Map<String, String> libs = new HashMap<>();
        // python-lib is added only when a non-blank folder is set; otherwise libs stays empty.
        if (StringUtils.isNotBlank(launchInfo.pythonLibFolder)) {
            libs.put("python-lib", launchInfo.pythonLibFolder);
        }
        ProcessBuilder builder = getProcessBuilder(cmd, true, libs, impersonationResolverService);
        // putAll overwrites any same-named variables already placed in the builder's environment.
        builder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(launchInfo.envName, webApp.projectKey));
        return new WebAppBackendKernel.LocalMainKernelProcess(builder, outputConsumer, workingDir, securityInfo);
    }
}
