/*
 * Starts the plugin exporter Python process and gives it the export's API ticket. The constructor
 * fixes the process type and adds the plugin's Python lib folder under the name "plugin-lib", and
 * createAndStartProcess puts the ticket secret into the child's environment before the base class
 * launches it. PythonCommand and SendFileBackMode describe the payload a caller sends to that
 * process.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Runs a plugin's Python exporter as the daltetra.exporter.server module. The export's API ticket
 * is handed to that process.
 */
public class CustomExporterPythonKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {
	
	/**
	 * Kept from construction and read only when the process is started.
	 */
	private final APITicketService.Ticket ticket;
	
	public CustomExporterPythonKernel(AuthCtx authCtx, SingleCommandKernelLink link,
			String pluginResourceFolderPath,
			String pluginPythonLibFolderPath,
			String projectKey,
			String envName,
            APITicketService.Ticket ticket) {
		super(authCtx, link, GeneralSettingsDAO.CGrouppableProcessType.CUSTOM_PYTHON_DATA_ACCESS_COMPONENT, pluginResourceFolderPath, makePythonLibs("plugin-lib", pluginPythonLibFolderPath), projectKey, envName);
		this.ticket = ticket;
	}
    @Override
    protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
        // Set on the ProcessBuilder before delegating, so the started process inherits the secret
        // in its environment; a change made after start would not reach it.
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());
	
        return super.createAndStartProcess(pb, cgrouppableProcessType);
    }

	/**
	 * Values carried in PythonCommand.sendFileBack.
	 */
	public static enum SendFileBackMode {
		NONE,
		FILE,
		DIR
	}
	
	/**
	 * Fields are public and set directly; the constructor leaves destinationFilePath and
	 * sendFileBack null, so they stay null unless a caller assigns them.
	 */
	public static class PythonCommand {
		public String task;
		public CustomExporterDesc.ExportBehavior exportBehavior; 
		public String code;
		public Schema schema;
		public JsonObject config;
		public JsonObject pluginConfig;
		public String destinationFilePath;
		public SendFileBackMode sendFileBack;
		
		public PythonCommand(String task, CustomExporterDesc.ExportBehavior exportBehavior, String code, Schema schema, JsonObject config, JsonObject pluginConfig) {
			this.task = task;
			this.exportBehavior = exportBehavior;
			this.code = code;
			this.schema = schema;
			this.config = config;
			this.pluginConfig = pluginConfig;
		}
	}
	
	@Override
	protected String getPythonModule() {
		return "daltetra.exporter.server";
	}
}
