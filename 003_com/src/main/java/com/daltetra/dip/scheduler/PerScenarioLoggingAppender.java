/*
 * Copies every formatted log event into per-run log files taken from the shared scenario run
 * context: the current scenario run's log, the current step run's log, and, when a job location is
 * set, that job's log and its activity log. Events from ignored loggers are dropped first. Each
 * target is written in its own try block, so a failed write on one is printed to stdout and the
 * others are still written.
 */
package com.daltetra.dip.scheduler;

import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.StepRun;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class PerScenarioLoggingAppender extends AppenderSkeleton {

	/**
	 * Read again on every event, so each line goes to whichever scenario, step and job are current
	 * at that moment.
	 */
	private final ScenarioRunContext scenarioRunContext;
	
	public PerScenarioLoggingAppender(ScenarioRunContext scenarioRunContext) {
		this.scenarioRunContext = scenarioRunContext;
	}
	
	@Override
	public void close() {
	}

	@Override
	public boolean requiresLayout() {
		// Returning true makes log4j supply a layout, which append uses without a null check.
		return true;
	}

	/**
	 * Events from these logger names are dropped before any formatting or file write.
	 */
	private static final Set<String> ignoredLoggers = Sets.newHashSet("dku.jobs.state.dump");
	@Override
	protected void append(LoggingEvent event) {
		if (ignoredLoggers.contains(event.getLoggerName())) return;
		String data = layout.format(event);
		// When the layout leaves out throwables, the stack trace lines are added here, each
		// followed by the line separator.
		if (layout.ignoresThrowable()) {
			String[] throwableLines = event.getThrowableStrRep();
			if (throwableLines != null) {
				StringBuilder dataBuilder = new StringBuilder(data);
		        int len = throwableLines.length;
		        for (int i = 0; i < len; i++) {
		            dataBuilder.append(throwableLines[i]);
		            dataBuilder.append(Layout.LINE_SEP);
		        }
		        data = dataBuilder.toString();
			}
		}
		
		try {
			ScenarioRun scenarioRun = scenarioRunContext.getScenarioRun();
			if (scenarioRun != null) {
				File scenarioFile = ScenarioRunContext.getLog(scenarioRun);
				// The last argument makes the write append to the file instead of replacing it.
				FileUtils.writeStringToFile(scenarioFile, data, "utf8", true);			
			}
		} catch (IOException e) {
			System.out.println("Failed to log per-scenario run line: " + e.getMessage());
			e.printStackTrace();
		}
		
		try {
			StepRun stepRun = scenarioRunContext.getStepRun();
			if (stepRun != null) {
				File stepFile = ScenarioRunContext.getLog(stepRun);
				FileUtils.writeStringToFile(stepFile, data, "utf8", true);
			}
		} catch (IOException e) {
			System.out.println("Failed to log per-step run line: " + e.getMessage());
			e.printStackTrace();
		}
		
		try {
			ScenarioRunContext.ScenarioFromJobLoc jobLoc = scenarioRunContext.getJob();
			if (jobLoc != null) {
				File jobFile = FlowJobUtils.jobLogFile(false, jobLoc.projectKey, jobLoc.jobId);
				// The job log is only appended to if it already exists, so this appender never
				// creates it.
				if (jobFile.exists()) {
					FileUtils.writeStringToFile(jobFile, data, "utf8", true);
				}
				// The activity log is the activity id plus ".log" inside the job folder, resolved
				// through getWithin.
				File activityFile = DKUFileUtils.getWithin(FlowJobUtils.jobFolder(false, jobLoc.projectKey, jobLoc.jobId), jobLoc.activityId + ".log");
				if (activityFile.exists()) {
					FileUtils.writeStringToFile(activityFile, data, "utf8", true);
				}
			}
		} catch (IOException e) {
			System.out.println("Failed to log per-scenario run line: " + e.getMessage());
			e.printStackTrace();
		}
	}

}
