/*
 * Runs a Dash backend as a local process under impersonation. prepareRun first writes the web
 * app's code, with project variables substituted, to backend/main.py in the working directory. It
 * then builds the run command through the selected code env and adds the project's python-lib
 * folder when one is set. After adding the code env's environment variables, it wraps the process
 * builder in a LocalMainKernelProcess. The three services are injected by Spring in the
 * constructor.
 */
package com.daltetra.dip.webapps.dash.backend;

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
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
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

public class DashWebAppLocalKernel extends AbstractWebAppLocalProcessKernel implements IImpersonatedKernel {

    @Autowired private VariablesService variablesService;
    @Autowired private ImpersonationResolverService impersonationResolverService;
    @Autowired private CodeEnvResolutionService codeEnvResolutionService;

    public DashWebAppLocalKernel(WebApp webApp, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo,
            File workingDir,
            APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, authCtx, workingDir, backendLog, smartLogTailBuilder, userVariables, launchInfo, securityInfo, ticket);
        // Injection runs after super returns, so the superclass constructor cannot rely on the
        // services declared here.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected String getLogPrefix() {
        return "[local] ";
    }

    @Override
    protected boolean impersonate() {
        return true;
    }

    /**
     * Builds "python -m daltetra.webapps.run_dash <appFolder> <nbProcesses> <serveLocally>" with
     * the code env's interpreter. With defaults the trailing arguments are "<workingDir>/backend 0
     * true".
     */
    private List<String> getRunCmd(File appFolder) throws AutoRestartingProcessRunner.BackendStartFailedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(appFolder.getAbsolutePath());
        // Both trailing arguments are read from the params at each call, so every start uses the
        // current values.
        cmd.add(Integer.toString(webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class).nbProcesses));
        cmd.add(Boolean.toString(webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class).serveLocally));

        try {
            List<String> args = Lists.newArrayList("-m", "daltetra.webapps.run_dash");
            args.addAll(cmd);
            // The code env service turns the module arguments into a full interpreter command
            // line. An IOException there becomes BackendStartFailedException, so the failure is
            // reported as a start failure.
            return codeEnvResolutionService.getPythonCmd(launchInfo.envName, webApp.projectKey, args);
        } catch (IOException e) {
            throw new AutoRestartingProcessRunner.BackendStartFailedException("Unable to start code env for dash", e, null);
        }
    }

    private File writeDashApp() throws IOException {
        DashWebAppMeta.DashWebAppParams params = webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class);

        Map<String, String> variables = variablesService.getForProject(webApp.projectKey).getAllVariables();
        // ${name} placeholders are replaced by project variables. For example, with a variable
        // x=5, "n = ${x}" becomes "n = 5", while names with no variable stay as written.
        String python =  StrSubstitutor.replace(params.python, variables);

        // Reused on each start: forceMkdir does not fail when the folder already exists, and
        // main.py is overwritten.
        File appFolder = new File(workingDir, "backend");
        FileUtils.forceMkdir(appFolder);
        FileUtils.write(new File(appFolder, "main.py"), python, "utf8");
        return appFolder;
    }

    @Override
    public WebAppBackendKernel.MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance,
            ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        File appFolder = writeDashApp();
        List<String> cmd = getRunCmd(appFolder);
        logger.info("Dash start command: " + cmd.toString());

        Map<String, String> libs = new HashMap<>();
        // A null or blank folder adds nothing, so the library map can be empty.
        if (StringUtils.isNotBlank(launchInfo.pythonLibFolder)) {
            libs.put("python-lib", launchInfo.pythonLibFolder);
        }

        ProcessBuilder builder = getProcessBuilder(cmd, true, libs, impersonationResolverService);
        // Added after getProcessBuilder has set up its environment, so code env variables override
        // any existing entries with the same name.
        builder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(launchInfo.envName, webApp.projectKey));

        return new WebAppBackendKernel.LocalMainKernelProcess(builder, outputConsumer, workingDir, securityInfo);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.dash");
}
