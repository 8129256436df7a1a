/*
 * Describes a Python kernel that runs the daltetra.runnables.server module with the plugin's
 * Python library folder on its path. Impersonation, secret protection and the cgroup process type
 * come from the parent class, which gets the arguments from the constructor. PythonCommand holds
 * the project key, the code and both JSON configs as public fields.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.google.gson.JsonObject;

import java.io.File;

public class ImpersonablePythonDSSRunnableKernel extends AbstractImpersonableSecretProtectedPythonKernel<BasicKernelLink> {

	public ImpersonablePythonDSSRunnableKernel(BasicKernelLink link, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
			APITicketService.Ticket ticket, String pluginResourceFolderPath, String pluginPythonLibFolderPath, File tmpDir, boolean impersonate,
			String projectKey, AuthCtx authCtx, String envName) {
		// Every argument goes to the parent unchanged, except two: a fixed false flag is added,
		// and the plugin library folder is wrapped by makePythonLibs under the label plugin-lib.
		super(link, cgrouppableProcessType, ticket, pluginResourceFolderPath, false, makePythonLibs("plugin-lib", pluginPythonLibFolderPath), tmpDir, impersonate, projectKey, authCtx, envName);
	}

	@Override
    protected String getPythonModule() {
    	// The module name is a fixed string, the same for every instance.
    	return "daltetra.runnables.server";
    }

    /**
     * Command sent to the "daltetra.runnables.server" module: the macro code with its config and
     * plugin config.
     */
    public static class PythonCommand {
        public String projectKey;
        public String code;
        public JsonObject config;
        public JsonObject pluginConfig;

        /**
         * The references are stored as given, with no copies and no null checks.
         */
        public PythonCommand(String projectKey, String code, JsonObject config, JsonObject pluginConfig) {
            this.projectKey = projectKey;
            this.code = code;
            this.config = config;
            this.pluginConfig = pluginConfig;
        }
    }
}
