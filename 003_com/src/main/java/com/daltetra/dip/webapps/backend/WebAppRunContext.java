/*
 * Tracks which web app run the current thread works for, and builds the on-disk folder layout for
 * runs: a webappruns root, then project key, web app id and run id. The run is held in an
 * inheritable thread-local, so threads started while it is set see the same run. useWebAppRun
 * returns a closeable for try-with-resources that sets the run on creation and clears it on close.
 * The logging appender is built with this context.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.springframework.stereotype.Service;

@Service
public class WebAppRunContext {

	private PerWebAppLoggingAppender appender = new PerWebAppLoggingAppender(this);

	public void startLogAppender() {
		DKUtils.startLogAppender(appender);
	}

	public Appender getLogAppender() {
		return appender;
	}

	/**
	 * Close sets the thread-local to null instead of restoring a run set earlier, so nested use
	 * leaves no run after the inner close.
	 */
	public class ActiveWebAppRunContext implements AutoCloseable {
		ActiveWebAppRunContext(WebAppRun webAppRun) {
			setWebappRun(webAppRun);
		}

		@Override
		public void close() {
			clearWebAppRun();
		}
	}

	public ActiveWebAppRunContext useWebAppRun(WebAppRun webAppRun) {
		return new ActiveWebAppRunContext(webAppRun);
	}

	/**
	 * A thread started while a run is set copies it at creation; later set or clear calls in
	 * either thread do not affect the other.
	 */
	private InheritableThreadLocal<WebAppRun> currentWebAppRun = new InheritableThreadLocal<>();

	public void setWebappRun(WebAppRun webAppRun) {
		currentWebAppRun.set(webAppRun);
	}

	public void clearWebAppRun() {
		currentWebAppRun.set(null);
	}

	public WebAppRun getWebAppRun() {
		return currentWebAppRun.get();
	}
	
	// WebApp related file paths
	
	public static File webAppsFolder() {
        return ApplicationConfigurator.getFile("webappruns");
    }
    
    /**
     * Each path component is rejected if it contains "/", and the result is resolved through
     * DKUFileUtils.getWithin against its parent folder.
     */
    public static File webAppProjectFolder(String projectKey) {
    	if (projectKey.contains("/")) {
    		throw new IllegalArgumentException("Illegal path");
    	}
        return DKUFileUtils.getWithin(webAppsFolder(), projectKey);
    }

    public static File webAppFolder(String projectKey, String webAppId) {
    	if (webAppId.contains("/")) {
    		throw new IllegalArgumentException("Illegal path");
    	}
        return DKUFileUtils.getWithin(webAppProjectFolder(projectKey), webAppId);
    }

    public static File webAppRunFolder(String projectKey, String webAppId, String runId) {
    	if (runId.contains("/")) {
    		throw new IllegalArgumentException("Illegal path");
    	}
        return DKUFileUtils.getWithin(webAppFolder(projectKey, webAppId), runId);
    }
    
    public static File webAppRunFolder(WebAppRun webAppRun) {
        // Null or blank components are replaced by an empty string before the checks, so contains
        // is never called on null.
        return webAppRunFolder(StringUtils.defaultIfBlank(webAppRun.webApp.projectKey, ""), StringUtils.defaultIfBlank(webAppRun.webApp.id, ""), StringUtils.defaultIfBlank(webAppRun.runId, ""));
    }

    public static File getWebAppLog(WebAppRun webAppRun) {
    	// validates the path components
    	webAppRunFolder(webAppRun);

    	// Resolves the file named webapp.log inside the run folder once the call above has checked
    	// the components.
    	return DKUApp.getFile(webAppRunFolder(webAppRun), "webapp.log");
    }
    
}
