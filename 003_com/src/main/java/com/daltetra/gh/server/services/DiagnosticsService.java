/*
 * Runs the govern-admin run-diagnosis command as a background future and finds the zip archives it
 * leaves behind. run parses optional JSON options, starts a DiagnosticsFutureThread through the
 * future service and returns its response. compute builds the command line from the options and
 * runs it, keeping a tail of its output for getLog. getLatestDiagnosisFile then picks the newest
 * archive from the diagnosis folder.
 */
package com.daltetra.gh.server.services;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.comparator.LastModifiedFileComparator;
import com.daltetra.dss.shadelib.org.apache.commons.io.filefilter.WildcardFileFilter;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DiagnosticsService {
	@Autowired
	private NoRemoteFutureService futureService;

	/**
	 * Has no fields: success is signalled only by compute returning without throwing.
	 */
	public static class DiagnosticResult {
	}

	class DiagnosticsFutureThread extends SimpleFutureThread<DiagnosticResult> {
		private final DiagnosticsOptions opts;
		private DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

		public DiagnosticsFutureThread(DiagnosticsOptions opts, DSSAuthCtx authCtx) {
			super(authCtx);
			this.opts = opts;
		}

		public FuturePayload getPayload() {
			return FuturePayload.newSimple("diagnostics", "Running diagnostics");
		}

		@Override
		public DiagnosticResult compute() throws Exception {
			// Both the binary and the output zip sit under the DIP_HOME environment variable; if
			// it is unset, getenv returns null and both paths start with the text null.
			String binary = System.getenv("DIP_HOME") + "/bin/govern-admin";
			List<String> cmd = Lists.newArrayList(binary);

			cmd.add("run-diagnosis");

			// With includeIOVM and includeFullLogs set, cmd becomes govern-admin run-diagnosis -i
			// -v -f followed by the zip path, and null opts adds no flags.
			if (opts != null) {
				if (opts.includeConfigDir)          cmd.add("-c");
				if (opts.includeIOVM) { cmd.add("-i"); cmd.add("-v"); }
				if (opts.includeBackendStacks)      cmd.add("-s");
				if (opts.includeFullLogs)           cmd.add("-f");
				if (opts.includeFullDataDirListing) cmd.add("-l");
			}

			// The archive name carries the start time to the second in yyyy-MM-dd-HH-mm-ss form,
			// which matches the dku_diagnosis*.zip filter in getLatestDiagnosisFile.
			cmd.add(System.getenv("DIP_HOME")+"/diagnosis/dku_diagnosis_"+new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date())+".zip");
			logger.info("Launching diagnostic tool:  " + StringUtils.join(cmd, " "));
			DKUtils.execAndLogThrows(cmd.toArray(new String[] {}), null, logTailBuilder);

			return new DiagnosticResult();
		}

		public SmartLogTail getLog() {
			return logTailBuilder.get();
		}
	}

	@UIModel
	class DiagnosticsOptions {
		boolean includeConfigDir;
		boolean includeIOVM;
		boolean includeBackendStacks;
		boolean includeFullLogs;
		boolean includeFullDataDirListing;
	}


	/**
	 * user must be a DSSAuthCtx, or the cast throws ClassCastException before anything runs.
	 */
	public FutureResponse<DiagnosticResult> run(String serializedOptions, AuthCtx user) throws Exception {
		DiagnosticsOptions opts = null;
		// Blank or null options leave opts null, so the tool runs with no flags.
		if (StringUtils.isNotBlank(serializedOptions)) {
			opts = JSON.parse(serializedOptions, DiagnosticsOptions.class);
		}
		return futureService.runFuture(new DiagnosticsFutureThread(opts, (DSSAuthCtx)user), 0L,
				new TypeToken<FutureResponse<DiagnosticResult>>(){});
	}

	public File getLatestDiagnosisFile() throws IOException {
		FileFilter filter = new WildcardFileFilter("dku_diagnosis*.zip");
		File[] logFiles = ApplicationConfigurator.getFile("diagnosis").listFiles(filter);
		// listFiles returns null when the folder is missing or unreadable, and both that case and
		// an empty folder give a null result. The reverse last-modified sort puts the newest
		// archive at index 0.
		if (logFiles != null && logFiles.length > 0) {
			Arrays.sort(logFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
			return logFiles[0];
		}
		return null;
	}


	static DKULogger logger = DKULogger.getLogger("dku.diagnostics");
}
