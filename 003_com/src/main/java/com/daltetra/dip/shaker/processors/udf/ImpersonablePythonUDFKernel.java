/*
 * Runs Python UDFs in an external process started through the inherited impersonable,
 * secret-protected kernel, which is pointed at the daltetra.udf.server module. It also declares
 * plain public-field holders for a UDF command, process requests and responses, column-data
 * requests and responses, and a message-type tag whose values are RESULT, ERROR and
 * GET_COLUMN_DATA. None of these holders has any logic.
 */
package com.daltetra.dip.shaker.processors.udf;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.AbstractImpersonableSecretProtectedPythonKernel;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Kernel-based runner for Python UDFs. The external process runs the daltetra.udf.server module.
 */
public class ImpersonablePythonUDFKernel extends AbstractImpersonableSecretProtectedPythonKernel<BasicKernelLink> {

	public ImpersonablePythonUDFKernel(BasicKernelLink link,
			GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean useProjectLibs, Map<String, String> pythonlibs, File tmpDir, boolean impersonate,
			String projectKey, AuthCtx authCtx, String envName) {
		// Two base-constructor arguments are passed as null. Every other argument is forwarded
		// unchanged.
		super(link, cgrouppableProcessType, null, null, useProjectLibs, pythonlibs, tmpDir, impersonate, projectKey, authCtx, envName);
	}

	@Override
	protected String getPythonModule() {
		// This override supplies the module name that the base kernel's Python process is built
		// from.
		return "daltetra.udf.server";
	}

	/**
	 * The constructor fills only four fields. The params and pluginParams fields stay null until a
	 * caller assigns them.
	 */
	public static class PythonCommand {
		public PythonCommand(String projectKey, String code, Map<String, String> variablesDefinition, boolean vectorize) {
			this.projectKey = projectKey;
			this.code = code;
			this.variablesDefinition = variablesDefinition;
			this.vectorize = vectorize;
		}
		public String projectKey;
		public String code;
		public Map<String,String> variablesDefinition;
		public boolean vectorize;
		public JsonObject params;
		public JsonObject pluginParams;
	}

	public enum ProcessMessageType {
		RESULT,
		ERROR,
		GET_COLUMN_DATA
	}

	public static class ProcessMessageInfo {
		public ProcessMessageType type;
	}

	public static class ProcessRequest {
		public ProcessRequest(int rowCount, List<String> columnNames) {
			this.rowCount = rowCount;
			this.columnNames = columnNames;
		}
		public List<String> columnNames;
		public int rowCount;
		/**
		 * Starts as an empty mutable map, so callers can put values in it at once without a null
		 * check.
		 */
		public Map<String,List<String>> sourceValues = Maps.newHashMap();
	}

	public static class ColumnDataRequest {
		public String name;
	}

	public static class ColumnDataResponse {
		public ColumnDataResponse(List<String> values) {
			this.values = values;
		}

		public List<String> values;
	}


	/**
	 * Each field is left at its default (0 or null) unless a caller sets it.
	 */
	public static class ProcessResponse {
		public int idx;
		public List<Integer> indices;
		public Object processed;
		public AbstractImpersonableSecretProtectedPythonKernel.PythonError error;
	}

}
