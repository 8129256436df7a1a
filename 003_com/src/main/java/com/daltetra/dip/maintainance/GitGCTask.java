/*
 * Quartz job that garbage-collects the application's Git repositories, using either JGit's
 * built-in gc or the installed git command. In GLOBAL git mode it runs one gc on a single
 * repository taken from the git manager. Otherwise it lists project keys inside a read
 * transaction, runs gc on each project's repository, and then runs gc on the global-zone
 * repository. A failing project does not stop the others: its exception is kept and the last one
 * is rethrown after the global-zone pass. runGitGC picks the engine through shouldUseNativeGitGC
 * and falls back to JGit when a property forces it, when git is too old, or when version detection
 * fails.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.jgit.GitLocalCommands;
import com.daltetra.dip.transactions.git.jgit.JGitManager;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.EmptyProgressMonitor;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz will not start another run of this job definition while one is still running, so two gc
 * passes do not overlap on the same repositories.
 */
@DisallowConcurrentExecution
public class GitGCTask implements Job {
	/**
	 * When this boolean parameter is true, JGit gc is used even if a recent enough git is
	 * installed.
	 */
	private static final String FORCE_JGIT_GC_PROPERTY = "dku.maintenance.git.gc.forceJGit";

	public GitGCTask() {
		// Quartz creates job instances itself, so the Spring fields are injected here by hand;
		// without this call, transactionService and projectsService would stay null.
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public void execute(JobExecutionContext jec) throws JobExecutionException {
		// Only the begin and end of each gc phase are logged; every other progress callback keeps
		// EmptyProgressMonitor's no-op behaviour.
		final ProgressMonitor monitor = new EmptyProgressMonitor() {
			@Override
			public void endTask() {
				logger.info("End");
			}

			@Override
			public void beginTask(String taskName, int totalWork) {
				logger.info("Begin: " + taskName + " (" + totalWork + ")");
			}
		};
		if (ApplicationConfigurator.getGitMode() == DSSGitModel.GitMode.GLOBAL) {
			DKULogger.startCurrentCall();
			try {
				logger.info("Running global Git GC");
				try (ErrorContext.ACNDC c = ErrorContext.pushWithNDC("Git GC")) {
					JGitManager gitManager = (JGitManager) transactionService.getGitManager();
					org.eclipse.jgit.api.Git git = gitManager.getSubGit("null").git;

					runGitGC(git, monitor, "global");

				}
				logger.info("Done global Git GC");
			} catch (JobExecutionException e) {
				throw e;
			} catch (Exception e) {
				throw new JobExecutionException("Git GC failed", e);
			} finally {
				DKULogger.endCurrentCall();
			}
		} else {
			List<String> keys = new ArrayList<>();
			// The transaction covers only the listing and closes before any gc starts, so no read
			// transaction stays open during long gc runs.
			try (Transaction t = transactionService.beginRead()) {
				keys = projectsService.listProjectKeys();
			} catch (Exception e) {
				throw new JobExecutionException("Can't list projects for Git GC", e);
			}

			JobExecutionException failure = null;

			// Only the last failing project's exception is kept for the final throw; earlier
			// failures appear only in projectGitGC's error log.
			for (String pkey : keys) {
				JobExecutionException exc = projectGitGC(pkey, monitor);
				if (exc != null) {
					failure = exc;
				}
			}

			// Runs even after project failures; if it throws, its exception replaces any collected
			// project failure.
			globalGitGC(monitor);

			if (failure != null) {
				throw failure;
			}
		}
	}


	private void globalGitGC(ProgressMonitor monitor) throws JobExecutionException {
		DKULogger.startCurrentCall();
		try {
			logger.info("Running global zone Git GC");
			try (ErrorContext.ACNDC c = ErrorContext.pushWithNDC("Git GC")) {
				JGitManager gitManager = (JGitManager) transactionService.getGitManager();
				org.eclipse.jgit.api.Git git = gitManager.getGlobalGit();

				runGitGC(git, monitor, "global-zone");
			}
			logger.info("Done global zone Git GC");
		} catch (JobExecutionException e) {
			throw e;
		} catch (Exception e) {
			throw new JobExecutionException("Git GC failed", e);
		} finally {
			DKULogger.endCurrentCall();
		}
	}

	/**
	 * Returns the failure instead of throwing so that execute can move on to the next project;
	 * null means the gc succeeded.
	 */
	private JobExecutionException projectGitGC(String pkey, ProgressMonitor monitor) {
		DKULogger.startCurrentCall();
		try {
			JGitManager gitManager = (JGitManager) transactionService.getGitManager();
			org.eclipse.jgit.api.Git git = gitManager.getSubGit(pkey).git;

			try (ErrorContext.ACNDC c = ErrorContext.pushWithNDC("Git GC: " + pkey)) {
				logger.infoV("Running git GC on project %s", pkey);
				runGitGC(git, monitor, "project:" + pkey);
				logger.infoV("Done git GC on project %s", pkey);
			}
		} catch (JobExecutionException e) {
			logger.error("Failed to Git GC on " + pkey, e);
			return e;
		} catch (Exception e) {
			logger.error("Failed to Git GC on " + pkey, e);
			return new JobExecutionException("Git GC failed for project " + pkey, e);
		} finally {
			DKULogger.endCurrentCall();
		}
		return null;
	}

	private void runGitGC(Git git, ProgressMonitor monitor, String scope) throws Exception {
		if (!shouldUseNativeGitGC(git)) {
			long start = System.nanoTime();
			if (monitor == null) {
				git.gc().call();
			} else {
				git.gc().setProgressMonitor(monitor).call();
			}
			// The nanosecond difference divided by 1,000,000 gives milliseconds, so 2,500,000,000
			// ns is logged as 2500 ms.
			long durationMs = (System.nanoTime() - start) / 1000000L;
			logger.infoV("JGit gc completed (%s) in %d ms", scope, durationMs);
			return;
		}

		// A non-positive timeout means no timeout for the native git gc
		long timeoutS = ApplicationConfigurator.getParams().getLongParam("dku.maintenance.git.gc.timeoutS", 1800L);
		// The default of 1800 s becomes 1,800,000 ms, while 0 or a negative value becomes null.
		Long timeoutMs = timeoutS > 0L ? Long.valueOf(timeoutS * 1000L) : null;
		String pruneExpire = ApplicationConfigurator.getParams().getParam("dku.maintenance.git.gc.pruneExpire", "2.weeks.ago");
		long start = System.nanoTime();
		// Any exception from the native command propagates to the caller, which logs or wraps it.
		new GitLocalCommands(git).runGC(scope, timeoutMs, pruneExpire);
		long durationMs = (System.nanoTime() - start) / 1000000L;
		logger.infoV("git gc completed (%s) in %d ms", scope, durationMs);
	}

	private boolean shouldUseNativeGitGC(Git git) throws Exception {
		if (ApplicationConfigurator.getParams().getBoolParam(FORCE_JGIT_GC_PROPERTY, false)) {
			logger.infoV("Using JGit gc because %s=true", FORCE_JGIT_GC_PROPERTY);
			return false;
		}

		try {
			GitLocalCommands gitLocalCommands = new GitLocalCommands(git);
			GitLocalCommands.GitVersion gitVersion = gitLocalCommands.getGitVersion();
			// A negative compareTo result means the installed git is older than the minimum
			// version needed for gc --no-detach.
			if (gitVersion.compareTo(GitLocalCommands.MIN_GIT_VERSION_FOR_GC_NO_DETACH) < 0) {
				logger.warn(String.format("Using JGit gc because installed git version %s is older than required %s for native git gc --no-detach",
						gitVersion, GitLocalCommands.MIN_GIT_VERSION_FOR_GC_NO_DETACH));
				return false;
			}
			logger.infoV("Using native git gc with installed git version %s", gitVersion);
			return true;
		} catch (Exception e) {
			logger.warn("Using JGit gc because native git version detection failed", e);
			return false;
		}
	}

	@Autowired private TransactionService transactionService;
	@Autowired private ProjectsService projectsService;
	private static DKULogger logger = DKULogger.getLogger("dku.maint.git");
}
