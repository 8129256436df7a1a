/*
 * Runs a Python runnable whose code is passed in as a string at construction. When the superclass
 * asks for a kernel, it resolves a code environment name from the stored selection. It then builds
 * the inline kernel with the PYTHON_MACRO cgroup process type and the descriptor's impersonation
 * flag. Plugin settings are supplied as empty JSON objects.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

public class InlinePythonDSSRunnable extends AbstractPythonDSSRunnable {

    private final String code;
    private final CodeEnvSelection envSelection;

    public InlinePythonDSSRunnable(AuthCtx authCtx, String projectKey, LoadedInlinePythonRunnable loaded,
            final CodeEnvSelection envSelection, String code) 
    {
        super(authCtx, projectKey, loaded);
        this.code = code;
        this.envSelection = envSelection;
    }

    @Override
    protected String getCode() {
        return code;
    }

    @Override
    protected AbstractImpersonableSecretProtectedPythonKernel<BasicKernelLink> getKernel(BasicKernelLink link, APITicketService.Ticket ticket, File tmpDir) throws IOException {        
        // The environment is resolved on every getKernel call, with the Python recipe selection
        // rules applied to this project key.
        String envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, envSelection);
        // The cast matches what the constructor accepts, since a LoadedInlinePythonRunnable is
        // typed on PythonRunnableDesc.
        return new ImpersonableInlinePythonDSSRunnableKernel(link, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_MACRO, ticket, tmpDir, ((PythonRunnableDesc)loaded.desc).impersonate, projectKey, authCtx, envName);
    }

    @Override
    protected PluginSettingsResolver.ResolvedSettings getResolvedSettings() {
        // Both settings objects are empty, not null, so callers can read them without null checks.
        return new PluginSettingsResolver.ResolvedSettings(new JsonObject(), new JsonObject());
    }
}
