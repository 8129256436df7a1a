/*
 * Starts a Streamlit backend as a local process. prepareRun first writes the app code, with
 * project variables substituted, to backend/main.py and the raw config to .streamlit/config.toml
 * under the working directory. Only then does it build the Python command through the code env
 * resolver, because the command points at the written main.py. The result is a process builder
 * that carries the code env's environment variables and an optional python-lib folder, wrapped as
 * the kernel's main process.
 */
package com.daltetra.dip.webapps.streamlit.backend;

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
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class StreamlitWebAppLocalKernel extends AbstractWebAppLocalProcessKernel implements IImpersonatedKernel {
    /**
     * These services are filled by the explicit autowire call in the constructor. They stay null
     * before that call, so nothing in the superclass constructor can use them.
     */
    @Autowired
    private VariablesService variablesService;
    @Autowired
    private ImpersonationResolverService impersonationResolverService;
    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    public StreamlitWebAppLocalKernel(WebApp webApp, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher localBackendLog,
                                 DKUtils.SmartLogTailBuilder localSmartLogTailBuilder) {
        super(webApp, authCtx, workingDir, localBackendLog, localSmartLogTailBuilder, userVariables, launchInfo, securityInfo, ticket);
        // The kernel is created with new rather than by Spring, so field injection has to be
        // requested here.
        SpringUtils.getInstance().autowire(this);
    }
    @Override
    protected String getLogPrefix() {
        return "[local] ";
    }

    @Override
    protected boolean impersonate() {
        // Returns true unconditionally; no setting turns impersonation off for local Streamlit
        // backends.
        return true;
    }

    /**
     * The command comes out as python -m daltetra.webapps.run_streamlit
     * <workingDir>/backend/main.py, wrapped by the code env. An IOException from env resolution
     * becomes a start failure.
     */
    private List<String> getRunCmd(File appFolder) throws AutoRestartingProcessRunner.BackendStartFailedException {
        // cmd holds only the script path, which is appended after the module flags. For workingDir
        // /w, args becomes [-m, daltetra.webapps.run_streamlit, /w/backend/main.py].
        List<String> cmd = Lists.newArrayList(getMainPythonFile(appFolder).getAbsolutePath());
        try {
            List<String> args = Lists.newArrayList("-m", "daltetra.webapps.run_streamlit");
            args.addAll(cmd);
            return codeEnvResolutionService.getPythonCmd(launchInfo.envName, webApp.projectKey, args);
        } catch (IOException e) {
            throw new AutoRestartingProcessRunner.BackendStartFailedException("Unable to start code env for streamlit", e, null);
        }
    }

    /**
     * Shared by the file writer and the command builder, so the written script and the launched
     * path always agree.
     */
    private File getMainPythonFile(File appFolder){
        return new File(appFolder, "main.py");
    }
    private File writeStreamlitApp() throws IOException {
        StreamlitWebAppMeta.StreamlitWebAppParams params = webApp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class);

        Map<String,String> variables = variablesService.getForProject(webApp.projectKey).getAllVariables();
        // StrSubstitutor replaces ${name} placeholders with project variables and leaves unknown
        // names as written. For example, "${table}" with table=sales becomes "sales".
        String  python = StrSubstitutor.replace(params.python, variables);

        File appFolder = new File(workingDir, "backend");
        // forceMkdir does not fail if the folder already exists. The following write replaces any
        // main.py from an earlier start.
        FileUtils.forceMkdir(appFolder);
        FileUtils.write(getMainPythonFile(appFolder), python, "utf8");

        // Placed at workingDir beside backend, not inside it; workingDir is also what the process
        // wrapper receives below. The config text is written verbatim, without variable
        // substitution.
        File configFolder = new File(workingDir, ".streamlit");
        FileUtils.forceMkdir(configFolder);
        FileUtils.write(new File(configFolder, "config.toml"), params.config, "utf8");

        return appFolder;
    }

    @Override
    public WebAppBackendKernel.MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        // Must run before getRunCmd, because the command refers to the main.py this step writes.
        // Write failures surface as an IOException from prepareRun.
        File appFolder = writeStreamlitApp();
        List<String> cmd = getRunCmd(appFolder);

        logger.info("Streamlit start command: "+cmd.toString());

        // The map stays empty when pythonLibFolder is null or blank; otherwise the folder is
        // registered under the key python-lib.
        Map<String,String> libs = new HashMap<>();
        if(StringUtils.isNotBlank(launchInfo.pythonLibFolder)) {
            libs.put("python-lib", launchInfo.pythonLibFolder);
        }

        ProcessBuilder builder = getProcessBuilder(cmd, true, libs, impersonationResolverService);
        // Added after the builder is created, so these code env variables override any same-named
        // entries getProcessBuilder already set.
        builder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(launchInfo.envName, webApp.projectKey));

        return new WebAppBackendKernel.LocalMainKernelProcess(builder, outputConsumer, workingDir, securityInfo);
    }

    /**
     * Static, so it is ready before any instance method logs, even though it is declared last.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.webapps.streamlit");
}
