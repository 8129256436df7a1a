/*
 * Wraps a Python process that runs ML analysis work and sets up its logging, arguments and
 * environment. The constructor picks where output goes: with a preprocessing set, stdout and
 * stderr are appended to "train.log" in its run folder, and without one both go to the logger at
 * INFO. It also joins the modeling set ids into one value, which getAdditionalPythonArgs passes as
 * "--dku-trace-fmis". Each time a process starts, createAndStartProcess makes a fresh API ticket,
 * exports its secret and registers a shutdown hook that expires it. abort and isAborted share the
 * flag under this object's monitor.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.analysis.model.core.WorkSet;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.AbstractImpersonatedSecretProtectedPythonKernel;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;

public class AnalysisMLKernel extends AbstractImpersonatedSecretProtectedPythonKernel<SingleCommandKernelLink> implements IAnalysisMLKernel {

	private final DKUtils.LineSubscription outputLogPlug;
	private final DKUtils.LineSubscription errorLogPlug;
	private final String doctorTraceFmis;
	
	protected Map<String,String> forcedEnvVars = Collections.emptyMap();

	public AnalysisMLKernel(SingleCommandKernelLink link, WorkSet.PreprocessingSet PPs, String projectKey, String envName, AuthCtx authCtx, File workDir) throws FileNotFoundException {
		// Same as the full constructor, with a null worker pool.
		this(link, PPs, projectKey, envName, authCtx, workDir, null);
	}

	public AnalysisMLKernel(SingleCommandKernelLink link, WorkSet.PreprocessingSet PPs, String projectKey, String envName, AuthCtx authCtx, File workDir, WorkerPool workerPool) throws FileNotFoundException {
		super(link,
				GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL,
				authCtx,
				workDir,
				null,
				true,
				null,
				projectKey,
				envName,
				workerPool);
		createTempDirForImpersonation = true;

		if (null != PPs) {
			// The file is opened in append mode with auto-flush, so each run adds to the log and
			// lines reach disk as they are written.
			File ppLogFile = new File(PPs.run_folder, "train.log");
			logger.info("Writing output of " + getId() + " to " +  ppLogFile.getAbsolutePath());
			PrintWriter printWriter = new PrintWriter(new FileOutputStream(ppLogFile, true), true);
			// Both subscriptions share one writer, so stdout and stderr lines interleave in the
			// same file.
			outputLogPlug = new DKUtils.OutputWriterSubscription(printWriter, true);
			errorLogPlug = new DKUtils.OutputWriterSubscription(printWriter, true);
		} else {
			// stderr is logged at INFO too, not at a higher level.
			outputLogPlug = new DKUtils.LoggingLineSubscription(Level.INFO);
			errorLogPlug = new DKUtils.LoggingLineSubscription(Level.INFO);
		}
		
		// Runs after the log plugs are assigned, so injected beans are in place before the rest of
		// the setup.
		SpringUtils.getInstance().autowire(this);

		// Every kernel of this type gets this variable, whatever the preprocessing set.
		kernelEnvVariables.put("DKU_ENABLE_GLOBAL_EMBEDDING_CACHE", Boolean.toString(true));
		// trace fmis for doctor kernel
		doctorTraceFmis = buildDoctorTraceFmis(PPs);
	}

	@Override
	protected String getPythonModule() {
		return pythonModule;
	}
	
	/**
	 * Passes the ids of the traced modeling sets to the Python process, if any.
	 */
	@Override
	protected List<String> getAdditionalPythonArgs() {
		// With no ids the Python command gets no extra argument at all.
		if (doctorTraceFmis == null) return Collections.emptyList();
		return Collections.singletonList("--dku-trace-fmis=" + doctorTraceFmis);
	}

	protected String getDoctorTraceFmis() {
		return doctorTraceFmis;
	}
	
	/**
	 * Example: modeling sets with fullId "a", null and "b" give "a,b". Null or empty sets, or only
	 * null ids, give null.
	 */
	private static String buildDoctorTraceFmis(WorkSet.PreprocessingSet PPs) {
		if (PPs == null) return null;
		if (PPs.modelingSets == null) return null;
		if (PPs.modelingSets.isEmpty()) return null;
		StringBuilder sb = new StringBuilder();
		for (WorkSet.ModelingSet ms : PPs.modelingSets) {
			if (ms.fullId == null) continue;
			// A comma goes only before ids after the first kept one, so skipped null ids leave no
			// empty slots.
			if (!sb.isEmpty()) {
				sb.append(",");
			}
			sb.append(ms.fullId);
		}
		return sb.isEmpty() ? null : sb.toString();
	}

	/**
	 * getPythonModule returns this default until setPythonModule replaces it.
	 */
	private String pythonModule = "daltetra.doctor.server";
	@Override
	public void setPythonModule(String module) {
		this.pythonModule = module;
	}

	//
	//  API access
	//
	protected APITicketService.Ticket ticket;

	protected void createTicket(String id) {
		APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
		// The ticket name joins the project key and the id, and the hook below expires the ticket
		// when the kernel shuts down.
		ticket = ticketService.createTicket(authCtx, "analysis-ml-" + projectKey + "-" + id, null);
		this.addOnShutdown(new Runnable() {
			@Override public void run() {
				ticketService.expireTicket(ticket);
			}
		});
	}
	
	// kernel interruption
	protected boolean abort = false;

	@Override
	protected IsolableProcess createAndStartProcess(ProcessBuilder pb, GeneralSettingsDAO.CGrouppableProcessType processType)
			throws DKUSecurityException, IOException, InterruptedException {
		// A new random id is made on each process start. The ticket secret is put before the
		// forced variables, so a forced "DKU_API_TICKET" would overwrite it.
		createTicket(SecretKeyGenerator.generateSmall());
		pb.environment().put("DKU_API_TICKET", ticket.getSecret());
		pb.environment().putAll(forcedEnvVars);
		return super.createAndStartProcess(pb, processType);
	}

	@Override
	public void forceEnvVars(Map<String, String> envVars) {
		// Replaces the map and does not merge into it. It only reaches processes started after
		// this call.
		this.forcedEnvVars = envVars;
	}
	
	@Override
	protected void startStandardTailers() throws IOException {
		// Each stream feeds two consumers, the log tail builder and the log plug chosen in the
		// constructor.
		outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
		outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
		outputConsumer.withOutputConsumer(outputLogPlug);
		outputConsumer.withErrorConsumer(errorLogPlug);
	}

	@Override
	public void abort() throws IOException, InterruptedException {
		logger.info("Aborting kernel");
		// The flag is set under the same monitor that isAborted reads, so other threads see it.
		// The kill runs outside the lock.
		synchronized (this) {
			abort = true;
		}
		killWithoutMercy();
	}

	public synchronized boolean isAborted() {
		return abort;
	}

	public void waitForResults() throws Exception {

	}

	public SerializedError waitForError() throws Exception {
		return null;
	}


	public void cleanup() throws Exception {

	}

	@Override
	public void registerOnShutDownRunnable(Runnable runnable) {
		addOnShutdown(runnable);
	}
	
	public static class ComputeRequest {
		public final String command;
		public final String arg;
		public ComputeRequest(String command, String arg) {
			this.command = command;
			this.arg = arg;
		}
		public ComputeRequest(String command, JsonObject arg) {
			// The JSON object is turned into a pretty-printed string, so both constructors store
			// the argument as text.
			this(command, JSON.pretty(arg));
		}
	}

	protected DKULogger logger = DKULogger.getLogger("dku.ml.kernel");
}
