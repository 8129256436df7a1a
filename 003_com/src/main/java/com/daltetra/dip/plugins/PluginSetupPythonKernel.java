/*
 * Runs a plugin's Python code in a child process that starts the module named by getPythonModule,
 * with the plugin's resource folder and its python-lib folder under the name "plugin-lib", in the
 * given project and code env. The constructor hands the ticket's original user and these folders
 * to the superclass and keeps the ticket and project key. When the superclass starts the process,
 * the override adds both to the child's environment first. The nested classes hold the message
 * data: code to start, an ok flag with a reason, and a payload with resolved config and role-named
 * inputs.
 */
package com.daltetra.dip.plugins;

import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;

/**
 * Kernel that runs the daltetra.customui.server Python module for a plugin, with the plugin's
 * resource folder and its python-lib folder (registered as "plugin-lib"), in the given project and
 * code env.
 */
public class PluginSetupPythonKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<ResponderKernelLink> {
	
	/**
	 * Held so that its secret can be put into the child process environment when the process
	 * starts.
	 */
	private final APITicketService.Ticket ticket;
	private final String projectKey;
	
	public PluginSetupPythonKernel(ResponderKernelLink link,
			String pluginResourceFolderPath,
			String pluginPythonlibFolderPath,
			APITicketService.Ticket ticket,
			String projectKey,
			String envName) {
		// Java runs super first, so the ticket is used before the fields are set, and a null
		// ticket fails here with a NullPointerException.
		super(ticket.getOriginalUser(), link, null, pluginResourceFolderPath, makePythonLibs("plugin-lib", pluginPythonlibFolderPath),
				projectKey, envName);
		this.ticket = ticket;
		this.projectKey = projectKey;
	}

	@Override
	protected String getPythonModule() {
		return "daltetra.customui.server";
	}

	public static class StartRequest {
		public String code;
		public StartRequest(String code) {
			this.code = code;
		}
	}

	public static class StartResponse {
		public boolean ok;
		public String reason;
	}
	
	public static class DoRequestInput {
		public FlowComputable.FCType type;
		public String role; // role name in the daltetra.Computable object
		public String fullName; // fullname for the item
		/**
		 * The parameter order (role, type, fullName) differs from the field order, so callers must
		 * pass role first.
		 */
		public DoRequestInput(String role, FlowComputable.FCType type, String fullName) {
			this.role = role;
			this.type = type;
			this.fullName = fullName;
		}
	}
	public static class DoRequest {
		public JsonObject payload;
		public PluginSettingsResolver.ResolvedSettings config;
		public List<DoRequestInput> inputs;
		public DoRequest(JsonObject payload, PluginSettingsResolver.ResolvedSettings config, List<DoRequestInput> inputs) {
			this.payload = payload;
			this.inputs = inputs;
			this.config = config;
		}
	}
	@Override
	protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException{
		// The environment must be filled before delegating, because the superclass is what starts
		// the process, and later changes to pb would not reach the running child.
		pb.environment().put("DKU_API_TICKET", ticket.getSecret());
		pb.environment().put("DKU_CURRENT_PROJECT_KEY", projectKey);
		return super.createAndStartProcess(pb, cgrouppableProcessType);
	}
}
