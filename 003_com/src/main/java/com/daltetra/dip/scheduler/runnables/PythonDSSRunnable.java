/*
 * Runs a plugin Python runnable by supplying the plugin-specific pieces that the
 * AbstractPythonDSSRunnable base asks for: the script, the kernel and the resolved settings. Each
 * piece is looked up by runnable type through the Spring-injected customPythonRunnablesService.
 * run logs a label and resets admin-only parameters in config for callers who are not admin. It
 * then delegates to the base class run.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PythonDSSRunnable extends AbstractPythonDSSRunnable {
    private static Logger logger = Logger.getLogger("dip.runnables.python.regular");
    private final JsonObject config;

    /**
     * A plugin python runnable, run with the provided configuration
     */
    public PythonDSSRunnable(AuthCtx authCtx,
                             String projectKey,
                             LoadedPythonRunnable loaded,
                             JsonObject config) {
        super(authCtx, projectKey, loaded);
        this.config = config;
    }

    /**
     * Fetch the existing python script for this runnable type
     */
    @Override
    protected String getCode() throws IOException {
        // The script is looked up by runnable type each time this is called; it is not cached
        // here.
        return customPythonRunnablesService.getCode(loaded.runnableType);
    }


    @Override
    protected AbstractImpersonableSecretProtectedPythonKernel<BasicKernelLink> getKernel(BasicKernelLink link, APITicketService.Ticket ticket, File tmpDir) throws IOException {
        String resourceFolderPath = customPythonRunnablesService.getResourceFolder(loaded.runnableType);
        String pythonlibFolderPath = customPythonRunnablesService.getLibFolder(loaded.runnableType);

        // The code environment is chosen from the owning plugin id, not from the runnable type.
        String envName = new CodeEnvSelector().getCodeEnvNameForPlugin(loaded.ownerPluginId);

        // Whether the kernel impersonates comes from the descriptor's impersonate flag; the
        // resource and lib folders found above are passed so the script can reach the plugin's
        // files.
        return new ImpersonablePythonDSSRunnableKernel(link, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_MACRO, ticket, resourceFolderPath, pythonlibFolderPath, tmpDir, loaded.desc.impersonate, projectKey, authCtx, envName);
    }

    @Override
    protected PluginSettingsResolver.ResolvedSettings getResolvedSettings() throws IOException, DKUSecurityException {
        // Reads the config field, so any admin-parameter reset done in run is visible here if this
        // is called after it.
        return customPythonRunnablesService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, config);
    }


    @Override
    public DSSRunnableResult run(final File contextDir, APITicketService.Ticket ticket) throws Exception {
        // Falls back to the runnable type when meta is missing or its label is blank; used only
        // for the log line.
        String label = loaded.runnableType;
        if(loaded.desc.meta != null && StringUtils.isNotBlank(loaded.desc.meta.label)){
            label = loaded.desc.meta.label;
        }

        if(!authCtx.isAdmin()){
            // Changes config in place before super.run, so later settings resolution sees the
            // default values for admin parameters.
            forceAdminParamsToDefault(config, loaded.desc);
        }

        logger.info("Running the macro : " + label);

        return super.run(contextDir, ticket);
    }

    @Autowired
    private CustomPythonRunnablesService customPythonRunnablesService;
}
