/*
 * Python kernel that runs the custom-format server module for one plugin format, as a custom
 * Python data access process, with the plugin's resource folder and its lib folder, tagged
 * "plugin-lib", on its Python path. PythonCommand is the request sent over its link, carrying a
 * task name, the format's code, the expected schema and the resolved component and plugin configs.
 */
package com.daltetra.dip.formats.custom;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.AbstractNonImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

public class CustomFormatPythonKernel extends AbstractNonImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {

	public CustomFormatPythonKernel(AuthCtx authCtx, SingleCommandKernelLink link, String pluginResourceFolderPath, String pluginPythonLibFolderPath, String projectKey, String envName) {
		super(authCtx, link,
				GeneralSettingsDAO.CGrouppableProcessType.CUSTOM_PYTHON_DATA_ACCESS_COMPONENT,
				pluginResourceFolderPath,
				makePythonLibs("plugin-lib", pluginPythonLibFolderPath),
				projectKey,
				envName);
	}

	@Override
	protected String getPythonModule() {
		return "daltetra.customformat.server";
	}
	
	/**
	 * The constructor's command argument is stored as task; CustomPythonFormatExtractor sends
	 * "read".
	 */
	public static class PythonCommand {
		public String task;
		public String code;
		public Schema schema;
		public JsonObject config;
		public JsonObject pluginConfig;
		
		public PythonCommand(String command, String code, Schema schema, JsonObject config, JsonObject pluginConfig) {
			this.task = command;
			this.code = code;
			this.schema = schema;
			this.config = config;
			this.pluginConfig = pluginConfig;
		}
	}

}
