/*
 * Launches a Spark driver process from a prepared ProcessBuilder and exposes it as a remote Spark
 * SQL handler. Depending on the job context, the process is either started directly or handed to
 * the insecure launch service under the impersonated Unix user. Its stdout and stderr are copied
 * to the server log and to process-out.log in the run directory. A background thread waits for the
 * exit, double-checks a zero result through the job context and turns failures into errors.
 * closeRemote kills the process.
 */
package com.daltetra.dip.spark.sparksql;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.process.InsecureProcessesLaunchService;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SparkSubmitSparkSQLHandler extends RemotedSparkSQLHandler {

	@Autowired
	private InsecureProcessesLaunchService insecureLaunchService;
	
	/**
	 * Output consumer and process are set once in the constructor, then read by the waiting thread
	 * and by closeRemote.
	 */
	private final DKUtils.ExecOutputConsumer eoc;
	private final IsolableProcess p;

	public SparkSubmitSparkSQLHandler(AuthCtx authCtx, ProcessBuilder builder, ResponderKernelLink serverSocket, SparkJobHelper.SparkJobContext context, String projectKey, UserImpersonationTarget impersonationTarget) throws Exception {
		super(serverSocket, context, projectKey);
        // Fills the @Autowired launch service, which the else branch below uses, so this call must
        // come first.
        SpringUtils.getInstance().autowire(this);
		final File processRunDir = builder.directory();
		final File logOutputFile = new File(processRunDir, "process-out.log");

        if (context.impersonatesRemotely()) {
			logger.info("Run command securely, as user " + System.getProperty("user.name"));
			p = new RegularProcess(builder, processRunDir);
			p.start();
		} else {
			logger.info("Run command insecurely, from user " + System.getProperty("user.name"));
			p = insecureLaunchService.launch(authCtx, projectKey, null, processRunDir, builder , impersonationTarget.unixUser);
		}

		// Both output streams write through this single writer, so stdout and stderr lines
		// interleave in one log file.
		Writer fwr = new OutputStreamWriter(new FileOutputStream(logOutputFile), StandardCharsets.UTF_8);
		eoc = new DKUtils.ExecOutputConsumer()
				.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO)) // Log to server log as well
				.withErrorConsumer(new DKUtils.OutputWriterSubscription(fwr, true))
				.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO)) // Log to server log as well
				.withOutputConsumer(new DKUtils.OutputWriterSubscription(fwr, true));

		eoc.start(p.getInputStream(), p.getErrorStream(), null);
		// Waiting runs on its own thread so the constructor returns while the driver runs; nothing
		// joins it, so its errors are only logged.
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runAndWait();
				} catch (Throwable e) {
					logger.error("Error in running spark-submit", e);
				}
			}
		});
		t.start();
	}


	private void runAndWait() throws Exception{
		int rv = p.waitFor();
		eoc.finish();

		// A zero exit code is replaced by the context's check result, so exit 0 with a check
		// returning 1 still takes the failure path.
		if (rv == 0 && context != null) {
			rv = context.doubleCheckRunStarted();
		}
		if (rv != 0) {
			// let's throw the exception if we can
			File errorFile = new File(context.getLocalRunDir(), "error.json");
			// A parseable error.json is rethrown as its serialized error; if parsing fails, the
			// generic process-died exception is thrown instead.
			if (errorFile.isFile()) {
				logger.info("Error file found, trying to throw it: " + errorFile);
				SerializedError err = null;
				try {
					err = JSON.parseFile(errorFile, SerializedError.class);
				} catch (Throwable t) {
					logger.error("Could not parse error file", t);
				}
				if (err != null) {
					logger.info("Now err: " + JSON.json(err));
					throw new APIError.SerializedErrorException(err);
				}
			}
			throw new ProcessDiedException("Job process seems to have died, return value " + rv, null);
		}
	}
	
	@Override
	protected void closeRemote() {
		try {
			logger.info("Killing spark driver");
			// Kill failures are logged as a warning and not propagated.
			p.niceThenEvilKill();
		} catch (Exception e) {
			logger.warn("Failed to kill spark driver", e);
		}
	}
	
	private static Logger logger = Logger.getLogger("dip.livy.remote.sparksubmit.sparksql");
}
