/*
 * Runs a Shiny backend as a local R process, with impersonation enabled. prepareRun first writes
 * ui.R and server.R into the working directory. Project variables are substituted into both
 * scripts before writing. It then builds an R command that calls shiny::runApp on that directory,
 * through the code env resolution service for the launch env. It wraps the command in a process
 * builder for the base class to run. The injected services come from Spring in the constructor, so
 * they exist only after the super call.
 */
package com.daltetra.dip.webapps.shiny.backend;

import com.daltetra.dip.autorestart.AutoRestartingProcessRunner;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IImpersonatedKernel;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.AbstractWebAppLocalProcessKernel;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendKernel;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class ShinyWebAppLocalKernel extends AbstractWebAppLocalProcessKernel implements IImpersonatedKernel {

    @Autowired private VariablesService variablesService;
    @Autowired
    private ImpersonationResolverService impersonationResolverService;
    @Autowired
    private TransactionService transactionService;


    public ShinyWebAppLocalKernel(WebApp webApp, AuthCtx authCtx, JsonObject userVariables, WebAppLaunchInfo launchInfo,
                                  WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher backendLog,
                                  DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, authCtx, workingDir, backendLog, smartLogTailBuilder, userVariables, launchInfo, securityInfo, ticket);

        // Autowiring runs after the super constructor, so the @Autowired fields are null until
        // this line.
        SpringUtils.getInstance().autowire(this);
    }


    /**
     * Blank scripts stop the start. Empty, null or whitespace-only ui or server text throws
     * BackendStartFailedException, and the check on ui runs first.
     */
    private void writeTempFiles() throws IOException, AutoRestartingProcessRunner.BackendStartFailedException {
        ShinyWebAppMeta.ShinyWebAppParams params = webApp.getParamsAs(ShinyWebAppMeta.ShinyWebAppParams.class);

        if (StringUtils.isBlank(params.ui)) {
            throw new AutoRestartingProcessRunner.BackendStartFailedException("Empty ui.R script", null, null);
        }

        if (StringUtils.isBlank(params.server)) {
            throw new AutoRestartingProcessRunner.BackendStartFailedException("Empty server.R script", null, null);
        }

        // The project's full variable map is used for substitution in both scripts.
        Map<String, String> variables = variablesService.getForProject(webApp.projectKey).getAllVariables();

        // StrSubstitutor replaces ${name} placeholders with the map's values and leaves unknown
        // names untouched. For example, "n <- ${rows}" with rows=10 becomes "n <- 10".
        String ui = StrSubstitutor.replace(params.ui, variables);
        File uiFile = new File(workingDir, "ui.R");
        // The write replaces any existing ui.R left in the working directory from an earlier run.
        FileUtils.write(uiFile, ui, "utf8");

        String server = StrSubstitutor.replace(params.server, variables);
        File serverFile = new File(workingDir, "server.R");
        FileUtils.write(serverFile, server, "utf8");
    }

    private List<String> getRunCmd(File tmpFolder) throws IOException {
        List<String> args = Lists.newArrayList();

        args.add("-e");
        // Backslashes become forward slashes, so a path like C:\work\app is written as
        // C:/work/app. A backslash inside the R string literal would be read as an escape.
        args.add("shiny::runApp('" + tmpFolder.getAbsolutePath().replace("\\", "/") + "')");

        // The R arguments are handed to the code env service, which builds the full command from
        // the launch env name and project key.
        return SpringUtils.getBean(CodeEnvResolutionService.class).getRCmd(launchInfo.envName, webApp.projectKey, args);
    }

    @Override
    public WebAppBackendKernel.MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        // The scripts must be on disk before the command points runApp at the working directory.
        writeTempFiles();

        List<String> cmd;
        try {
            cmd = getRunCmd(workingDir);
        } catch (IOException ex) {
            // An IOException from building the command is rethrown as a start failure, with the
            // cause attached.
            throw new AutoRestartingProcessRunner.BackendStartFailedException("Failed to build Shiny server command", ex, null);
        }
        logger.info("Start Shiny with [\"" + Joiner.on("\", \"").join(cmd) + "\"]");

        ProcessBuilder builder = getProcessBuilder(cmd, false, null, impersonationResolverService);

        return new WebAppBackendKernel.LocalMainKernelProcess(builder, outputConsumer, workingDir, securityInfo);
    }

    @Override
    protected String getLogPrefix() {
        return "[local] ";
    }

    @Override
    protected boolean impersonate() {
        // Returning true turns on impersonation for this kernel, alongside the impersonation
        // resolver passed to getProcessBuilder.
        return true;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.webapps.shiny");
}
