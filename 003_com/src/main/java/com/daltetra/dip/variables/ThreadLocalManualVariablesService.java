/*
 * Serves variable contexts that callers install for each thread through the setters, rather than
 * reading them from storage. A thread sees only its own global context, its own map of project
 * contexts keyed by project key, and an optional user login. Getters hand back the stored objects
 * themselves. The user-login variants push a dssUserLogin level onto that stored context, so the
 * added level remains for later calls on the same thread.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ThreadLocalManualVariablesService extends VariablesService {
	
	/**
	 * These are public ThreadLocal fields and stay null on any thread that never called the
	 * matching setter.
	 */
	public ThreadLocal<HierarchicalVariablesContext> global = new ThreadLocal<>();
	public ThreadLocal<Map<String, HierarchicalVariablesContext>> perProject = new ThreadLocal<>();
	public ThreadLocal<String> dssUserLogin = new ThreadLocal<>();
	
	private void addUserLogin(HierarchicalVariablesContext hvc) {
        // A level is pushed only when a non-blank login is set and the context lacks dssUserLogin.
        // Repeated calls on the same stored context therefore add at most one level.
        if (StringUtils.isNotBlank(dssUserLogin.get()) && !hvc.has("dssUserLogin")) {
            JsonObject ret = new JsonObject();
            ret.addProperty("dssUserLogin", dssUserLogin.get());
            hvc.addLevel(ret);
        }
	}

	@Override
	public VariablesContext getForGlobal() {
		// Returns null when setGlobalContext was not called on this thread.
		return global.get();
	}
    
	@Override
	public VariablesContext getForGlobalAndUserLogin(AuthCtx authCtx) {
		HierarchicalVariablesContext hvc = global.get();
		// A missing global context gives null instead of an exception, unlike getForProject.
		if (hvc == null) {
			return null;
		}
		addUserLogin(hvc);
		return hvc;
	}

	public void setDSSUserLogin(String userLogin) {
	    dssUserLogin.set(userLogin);
	}
	
	public void setGlobalContext(HierarchicalVariablesContext g) {
		global.set(g);
	}
	
	public void setProjectContexts(Map<String, HierarchicalVariablesContext> p) {
		perProject.set(p);
	}

	@Override
	public VariablesContext getForProject(final String projectKey) {
		// A blank key raises IllegalArgumentException. A missing map or a missing key raises
		// Error, which a catch on Exception does not stop.
		if (StringUtils.isBlank(projectKey)) {
			throw new IllegalArgumentException("projectKey is empty");
		}
		if (perProject.get() == null) {
			throw new Error("No variables context for project " + projectKey);
		}
		HierarchicalVariablesContext hvc = perProject.get().get(projectKey);
		if (hvc == null) {
			throw new Error("No variables context for project " + projectKey);
		}
		return hvc;
	}

	@Override
	public VariablesContext getForProjectAndUserLogin(String projectKey, AuthCtx authCtx) {
		// The cast holds because the per-project map only stores HierarchicalVariablesContext
		// values.
		HierarchicalVariablesContext hvc = (HierarchicalVariablesContext) getForProject(projectKey);
		addUserLogin(hvc);		
		return hvc;
	}

	@Override
	public VariablesContext getForConnectionAndUser(DSSConnection connection, AuthCtx authCtx) {
		// The connection and authCtx are not read, and no login level is added.
		return global.get();
	}

	@Override
	public VariablesContext getForConnectionAndProjectAndUser(DSSConnection connection, AuthCtx authCtx, String projectKey) {
		return getForProject(projectKey);
	}

	@Override
	public VariablesContext getForProjectAndUser(AuthCtx authCtx, String projectKey) {
		return getForProject(projectKey);
	}
}
