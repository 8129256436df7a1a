/*
 * Keeps a registry of backend objects, keyed by project key and then web app id, and routes state
 * queries, saves, forced restarts and stops to them. Within this class every access to the nested
 * maps happens while holding this object's monitor, either through synchronized blocks or the
 * synchronized getOrCreateBackend. Calls to a backend's stop() happen only after the lock is
 * released. A backend is always unregistered before it is stopped, so a concurrent lookup no
 * longer finds it.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance.BackendState;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class WebAppBackendsManager {

	public static class ProjectPythonBackends{
		Map<String, WebAppBackend> backends = new HashMap<>();
	}
	private Map<String, ProjectPythonBackends> projects = new HashMap<>();


	/**
	 * Returns null both when the web app has its backend disabled and when none is registered; in
	 * the first case the registry is not consulted.
	 */
	public BackendState getState(WebApp webApp, boolean keepSensitiveInfo) throws Exception {
		if (!webApp.params.isBackendEnabled()) {
			return null;
		}

		return getState(webApp.projectKey, webApp.id, keepSensitiveInfo);
	}

	public BackendState getState(String projectKey, String webAppId, boolean keepSensitiveInfo) throws Exception {

		WebAppBackend backend;
		synchronized (this) {
			backend = getBackendOrNull(projectKey, webAppId);
		}
		if (backend == null) {
			return null;
		} else {
			return backend.getState(keepSensitiveInfo);
		}
	}

	public FutureResponse<BackendState> onSave_NT(AuthCtx authCtx, WebApp webApp, JsonObject userVariables, boolean forceRestartBackend, boolean keepSensitiveInfo) throws Exception {

		if (webApp.params.isBackendEnabled()) {

			// Enabled: reuses or registers the backend and hands it the new web app state, passing
			// forceRestartBackend through.
			WebAppBackend backend = getOrCreateBackend(webApp);

			logger.info("Setting running code for " + webApp.id);
			return backend.updateCurrentState(authCtx, webApp, userVariables, forceRestartBackend, keepSensitiveInfo);

		} else {
			// Disabled: the lookup and unregistering happen in one locked step, so no other thread
			// can fetch the backend between them; stop then runs outside the lock.
			WebAppBackend oldBackend;
			synchronized (this) {
				oldBackend = getBackendOrNull(webApp.projectKey, webApp.id);
				removeBackend(webApp.projectKey, webApp.id);
			}

			if (oldBackend != null) {
				oldBackend.stop();
			}
			// Returns null rather than a future when there is no backend to run.
			return null;
		}
	}

	public FutureResponse<BackendState> forceRestart_NT(AuthCtx authCtx, WebApp webApp, JsonObject userVariables, boolean keepSensitiveInfo) throws Exception {

		if (webApp.params.isBackendEnabled()) {

			WebAppBackend backend = getOrCreateBackend(webApp);

			logger.info("Setting running code for " + webApp.id);
			try {
				return backend.stopAndStart(authCtx, webApp, userVariables, keepSensitiveInfo);
			} catch(Exception e) {
				// A failed restart unregisters the backend without stopping it, then rethrows, so
				// the next call creates a fresh backend object.
				synchronized (this) {
					removeBackend(webApp.projectKey, webApp.id);
				}
				throw e;
			}
		} else {

			WebAppBackend oldBackend;
			synchronized (this) {
				oldBackend = getBackendOrNull(webApp.projectKey, webApp.id);
				removeBackend(webApp.projectKey, webApp.id);
			}

			if (oldBackend != null) {
				oldBackend.stop();
			}
			return null;
		}
	}

	public boolean stop_NT(String projectKey, String webAppId) throws Exception {
		WebAppBackend backend;
		synchronized (this) {
			backend = getBackendOrNull(projectKey, webAppId);
			removeBackend(projectKey, webAppId);
		}
		if (backend != null) {
			backend.stop();
			// True only when a backend was registered and has now been stopped.
			return true;
		}
		return false;
	}

	public Set<String> listRegisteredBackends(String projectKey) {
		Set<String> webAppIds = Sets.newHashSet();
		synchronized (this) {
			if(projects.containsKey(projectKey)) {
				// Iterates a copy of the project's map. Each backend's state is read with
				// sensitive info kept, and a backend whose state read throws is logged and left
				// out.
				Map<String, WebAppBackend> backends = Maps.newHashMap(projects.get(projectKey).backends);
				for(Entry<String, WebAppBackend> b : backends.entrySet()) {
					try {
						BackendState state = b.getValue().getState(true);
						if (isBackendAlive(state)) {
							webAppIds.add(b.getKey());
						}
					} catch (Exception e) {
						logger.warn("Unable to check if backend is running", e);
					}
				}
			}
		}
		return webAppIds;
	}

	/**
	 * Any null along the chain counts as not alive.
	 */
	public static boolean isBackendAlive(BackendState state) {
		return state != null && state.futureInfo != null && state.futureInfo.alive;
	}

	/**
	 * Not synchronized itself; callers must hold this object's monitor, as all callers in this
	 * class do.
	 */
	public WebAppBackend getBackendOrNull(String projectKey, String webAppId) {
		if(projects.containsKey(projectKey) && projects.get(projectKey).backends.containsKey(webAppId)) {
			return projects.get(projectKey).backends.get(webAppId);
		} else {
			return null;
		}
	}

	/**
	 * Creates the project entry on first use; a put for an existing id would replace the earlier
	 * backend.
	 */
	private void putBackend(String projectKey, String webAppId, WebAppBackend webAppPythonBackend) {
		if(!projects.containsKey(projectKey)) {
			projects.put(projectKey, new ProjectPythonBackends());
		}
		logger.info("Add to running webapp backends list: " + projectKey + "." + webAppId);
		projects.get(projectKey).backends.put(webAppId, webAppPythonBackend);
	}

	/**
	 * Does nothing when the project or web app id is absent; a project entry left empty stays in
	 * the map.
	 */
	public void removeBackend(String projectKey, String webAppId) {
		if (projects.containsKey(projectKey) && projects.get(projectKey).backends.containsKey(webAppId)) {
			logger.info("Remove from running webapp backends list: " + projectKey + "." + webAppId);
			projects.get(projectKey).backends.remove(webAppId);
		}
	}

	/**
	 * Synchronized so two threads asking for the same web app get the same backend object instead
	 * of creating two.
	 */
	public synchronized @NonNull WebAppBackend getOrCreateBackend(WebApp webApp) {
		WebAppBackend backend = getBackendOrNull(webApp.projectKey, webApp.id);
		if (backend == null) {
			backend = new WebAppBackend(webApp);
			putBackend(webApp.projectKey, webApp.id, backend);
		}
		return backend;
	}

	private static Logger logger = Logger.getLogger("dku.webapps.backends.manager");

}
