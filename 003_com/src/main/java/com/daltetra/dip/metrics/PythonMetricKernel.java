/*
 * Runs custom metric and check code in a separate Python process, started under the METRIC_CHECK
 * process type. The API ticket's secret is placed in that process's environment just before it
 * starts. The nested request classes carry the code, its config and plugin config, the target
 * object type, name and partition. Each also carries a fixed command value, "compute" or "check".
 * The response classes hold computed values with their types, or a check outcome with a message.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Kernel that runs custom metric and check code in the "daltetra.metric.server" Python module,
 * under the METRIC_CHECK process type.
 */
public class PythonMetricKernel extends AbstractImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> {

	/**
	 * The secret of this ticket goes into the environment of every process this kernel starts.
	 */
	private final APITicketService.Ticket ticket;

	public PythonMetricKernel(SingleCommandKernelLink kernelLink, APITicketService.Ticket ticket, String resourceFolderPath, String additionalPythonLibFolderPath, File tmpDir, String optionalProjectKey, AuthCtx authCtx, String envName) {
		// The library folder list joins the fixed python-lib folder with the optional additional
		// folder.
		super(kernelLink, GeneralSettingsDAO.CGrouppableProcessType.METRIC_CHECK, authCtx, tmpDir, resourceFolderPath, true, makePythonLibs("python-lib", additionalPythonLibFolderPath), optionalProjectKey, envName);
		this.ticket = ticket;

		// Injection runs only at the end of the constructor, so injected members are not yet set
		// while the superclass constructor runs.
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType) throws DKUSecurityException, IOException, InterruptedException {
		// The variable must be set on the builder before delegating, because the environment is
		// fixed once the process is started.
		pb.environment().put("DKU_API_TICKET", ticket.getSecret());

		return super.createAndStartProcess(pb, cgrouppableProcessType);
	}

	@Override
	protected String getPythonModule() {
		// The interpreter runs this module, so it must be the one that handles the compute and
		// check commands.
		return "daltetra.metric.server";
	}

	public static class ComputeMetricRequest {
		/**
		 * The field is final and initialized, so every request of this type carries the same
		 * command value.
		 */
		public final String command = "compute";
		public String code;
		public JsonObject config;
		public JsonObject pluginConfig;
		public MetricTargetType objectType;
		public String fullName;
		public String partitionId;

		public ComputeMetricRequest(String code, JsonObject config, JsonObject pluginConfig, MetricTargetType objectType, String fullName, String partitionId) {
			this.code = code;
			this.config = config;
			this.pluginConfig = pluginConfig;
			this.objectType = objectType;
			this.fullName = fullName;
			this.partitionId = partitionId;
		}
	}

	public static class ComputeMetricResponse {
		/**
		 * The result values, with types giving a type string for each key.
		 */
		public Map<String,Object> result;
		public Map<String,String> types;
	}

	public static class RunCheckRequest {
		public final String command = "check";
		public String code;
		public JsonObject config;
		public JsonObject pluginConfig;
		public MetricTargetType objectType;
		public String fullName;
		public String partitionId;
		/**
		 * Previously recorded data points keyed by string, so the check code can compare against
		 * earlier values.
		 */
		public Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> lastValues;

		public RunCheckRequest(String code, JsonObject config, JsonObject pluginConfig, MetricTargetType objectType, String fullName, String partitionId, Map<String, ReadOnlyJobsInternalDB.MetricDataPoint> lastValues) {
			this.code = code;
			this.config = config;
			this.pluginConfig = pluginConfig;
			this.objectType = objectType;
			this.fullName = fullName;
			this.partitionId = partitionId;
			this.lastValues = lastValues;
		}
	}

	public static class RunCheckResponse {
		/**
		 * The outcome decided by the check code, with its accompanying message text.
		 */
		public AbstractCheckContext.CheckOutcome outcome;
		public String message;
	}
}
