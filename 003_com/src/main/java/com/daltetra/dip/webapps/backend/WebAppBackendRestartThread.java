/*
 * Runs a project's web app backend restart, stop-all or single removal on a new thread by
 * delegating to WebAppsService. Static entry points build the thread and can wait a bounded time
 * for it, and the thread does its work and then runs any cleanup callback.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.WebAppsService;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class WebAppBackendRestartThread extends Thread  {

	@Autowired
	WebAppsService webAppsService;
	
	private enum Mode{
		RESTART_ALL,
		STOP_ALL,
		REMOVE
	}

	public AuthCtx authCtx;
	public String projectKey;
	public Mode mode;
	public @Nullable String webAppId;
	private final Runnable postStopCleanup;

	private WebAppBackendRestartThread(String projectKey, String webAppId, AuthCtx authCtx, Mode mode, Runnable postStopCleanup) {
		this.projectKey = projectKey;
		this.webAppId = webAppId;
		this.authCtx = authCtx;
		this.mode = mode;
		this.postStopCleanup = postStopCleanup;
	}

	public static void restartAll(String projectKey, AuthCtx authCtx) {
		runThread(projectKey, null, authCtx, Mode.RESTART_ALL, null, null);
	}

	@SuppressWarnings("unused")
	public static void stopAll(String projectKey, AuthCtx authCtx, Long allowedWait) {
		runThread(projectKey, null, authCtx, Mode.STOP_ALL, allowedWait, null);
	}

	public static void stop(String projectKey, AuthCtx authCtx, String webAppId, Long allowedWait, Runnable postStopCleanup) {
		runThread(projectKey, webAppId, authCtx, Mode.REMOVE, allowedWait, postStopCleanup);
	}

	/**
	 * With allowedWait null, as restartAll always passes, the caller returns at once. Otherwise it
	 * waits at most that many milliseconds and leaves a still-running thread going, only logging a
	 * warning.
	 */
	private static void runThread(String projectKey, String webAppId, AuthCtx authCtx, Mode mode, Long allowedWait, Runnable postStopCleanup) {
		Thread t = new WebAppBackendRestartThread(projectKey, webAppId, authCtx, mode, postStopCleanup);
		t.start();
		if (allowedWait != null) {
			try {
				// We wait for maximum to finish on time. If stopping call takes too much time, we do not wait more
				t.join(allowedWait);
				if (t.isAlive()) {
					logger.warn("Webapps "+mode+" didn't complete in " + allowedWait + " ms");
				}
			} catch (InterruptedException e) {
				logger.warn("Interrupted while waiting for webapps", e);
			}
		}
	}

	@Override
	public void run() {
		// The thread is created with new rather than by Spring, so the service field is only
		// injected here, on the new thread, before it is used.
		SpringUtils.getInstance().autowire(this);
		try {
			switch (mode) {
				case RESTART_ALL:
					webAppsService.stopAllAndStartAutoForProject_NT(authCtx, projectKey);
				break;

				case STOP_ALL:
					webAppsService.stopAllForProject_NT(projectKey);
				break;

				case REMOVE:
					webAppsService.removeBackend_NT(projectKey, webAppId);
				break;

				default:
				break;
			}

			// Runs after whichever mode completed, but is skipped when the service call throws,
			// since the exception jumps to the catch.
			if (postStopCleanup != null) {
				postStopCleanup.run();
			}
		} catch (Exception e) {
			logger.error("Failed to read webapps for project " + projectKey, e);
		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.webapps.backends.restart");
}
