/*
 * Base for job activities that run user code in a subprocess. Subclasses build an EnvironmentStash
 * with prepareEnvStash, describe inputs and outputs in a FlowSpec, and call execute. execute runs
 * the ProcessBuilder through a JobProcessExecution and passes the result to a
 * JobExecutionResultHandler; both objects come from overridable factory methods. Injected DAOs and
 * services give access to datasets, variables, API tickets and the job's auth context.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.dataflow.common.JobProcessExecution;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.variables.VariablesService;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCodeBasedActivityRunner implements FlowRunnable, Initializable, EnvironmentStash.AppendModeGetter {

	protected final JobActivity activity;
	protected final RunnableSubgraph subgraph;
	/**
	 * Not set by the constructor; getProcessExecution passes whatever value it holds at the time
	 * of the call.
	 */
	protected String projectKey;
	
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected VariablesService variablesService;
    @Autowired protected APITicketService apiTicketService;
    @Autowired protected JobAuthCtxService authCtxService;

	public AbstractCodeBasedActivityRunner(JobActivity activity) {
		this.activity = activity;
		this.subgraph = activity.getSubgraph();
        // Status is initialised as soon as the runner is built, before any execution.
        activity.initStatus();
    }
	
	protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        EnvironmentStash environmentStash = new EnvironmentStash();
        // A null container config means a local run and selects the local defaults; any non-null
        // config selects the remote defaults.
        if (containerConfig == null) {
            environmentStash.fillDefault();
        } else {
            environmentStash.fillDefaultForRemote();
        }
        environmentStash.fillForUserCodeRecipe(authCtxService.getAuthCtx(), activity, tmpDir, this);
        // Extra entries are added after the defaults and the recipe values, so a matching key here
        // overrides them.
        environmentStash.env.putAll(extraEnv);
        // A blank or null name leaves DKU_CODE_ENV_NAME as set by the earlier steps, if they set
        // it at all.
        if (StringUtils.isNotBlank(envName)) {
            environmentStash.env.put("DKU_CODE_ENV_NAME", envName);
        }
        return environmentStash;
	}

	protected JobExecutionResultHandler getExecutionResultHandler() {
		return new JobExecutionResultHandler();
	}

	protected JobProcessExecution getProcessExecution() {
		return new JobProcessExecution(authCtxService.getAuthCtx(), projectKey);
	}

	protected CodeBasedThingHelper.ExecutionResult execute(ProcessBuilder builder, File logFile, Object optionalInput, String languageInfo,
										GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation) throws Exception {
		// No command string is passed for logging, and executeNoFail does not check the exit code;
		// the result handler below deals with it.
		CodeBasedThingHelper.ExecutionResult result = getProcessExecution().executeNoFail(builder, null, optionalInput, logFile, cgrouppableProcessType, forceDisableImpersonation);
		getExecutionResultHandler().handleExecutionResult(builder.directory(), languageInfo, result);
		return result;
	}
	
	/**
	 * Plain data describing one run: its temp dir, current activity, inputs, outputs and backend
	 * endpoints.
	 */
	public static class FlowSpec {

		public String tmpDir;
		public String currentActivityId;
		
		public List<SpecInput> in = new ArrayList<>();
		public List<SpecOutput> out = new ArrayList<>();

		public String jekHost;
		public int jekPort;
		
		public String tintercomAPIBase;
		
		public static class SpecInput {
			public FlowComputable.FCType type;
			public String fullName;
			public String smartName;
			public List<String> partitions;
			public String boxLabel;
			public String modelLabel;

			public String role;
			public int indexInRole;
		}
		
		public static class SpecOutput {
			public FlowComputable.FCType type;
			public String fullName;
			public String smartName;
			public String partition;
			
			public String role;
			public int indexInRole;
			public String boxLabel;
			public boolean appendMode;
		}
		
		/**
		 * Orders inputs and outputs by role name, with null roles first, then by index within the
		 * role; for example (main,1), (main,0), (aux,0) becomes (aux,0), (main,0), (main,1).
		 */
		public void sortIOAccordingToRoles() {
			Collections.sort(in, new Comparator<SpecInput>() {
				@Override
				public int compare(SpecInput a, SpecInput b) {
					int roleCmp = StringUtils.compare(a.role, b.role);
					if(roleCmp != 0)
						return roleCmp;
					return a.indexInRole - b.indexInRole;
				}
			});
			Collections.sort(out, new Comparator<SpecOutput>() {
				@Override
				public int compare(SpecOutput a, SpecOutput b) {
					int roleCmp = StringUtils.compare(a.role, b.role);
					if(roleCmp != 0)
						return roleCmp;
					return a.indexInRole - b.indexInRole;
				}
			});
		}
	}
}
