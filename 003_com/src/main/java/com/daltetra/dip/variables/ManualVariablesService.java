/*
 * Serves variables contexts from public fields that callers fill directly: one global context and
 * a map from project key to that project's context. The connection and AuthCtx arguments are
 * ignored. The connection lookups return the global context or the project context. The user-login
 * variants add a dssUserLogin level to the stored context itself, so the change stays visible to
 * later callers. The level is skipped when the variable already resolves, which keeps repeated
 * calls from stacking levels.
 */
package com.daltetra.dip.variables;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.security.AuthCtx;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Simple variables service whose global and per-project contexts are filled in manually.
 */
public class ManualVariablesService extends VariablesService {
    public HierarchicalVariablesContext global;
    public Map<String, HierarchicalVariablesContext> perProject = new HashMap<>();
    public String dssUserLogin;

    @Override
    public VariablesContext getForGlobal() {
        return global;
    }
    
    private void addUserLogin(HierarchicalVariablesContext hvc) {
        // The new level goes on top, so it overrides any lower level. The method does nothing when
        // the login is null or blank.
        if(StringUtils.isNotBlank(dssUserLogin) && !hvc.has("dssUserLogin")) {
            JsonObject ret = new JsonObject();
            ret.addProperty("dssUserLogin", dssUserLogin);
            hvc.addLevel(ret);
        }
    }

    @Override
    public VariablesContext getForGlobalAndUserLogin(AuthCtx authCtx) {
        addUserLogin(global);
        return global;
    }

    @Override
    public VariablesContext getForProject(final String projectKey) {
        if(StringUtils.isBlank(projectKey)) {
            throw new IllegalArgumentException("projectKey is empty");
        }
        HierarchicalVariablesContext hvc = perProject.get(projectKey);
        // A missing project raises java.lang.Error, which handlers that catch only Exception will
        // not catch.
        if (hvc == null)
            throw new Error("No variables context for project " + projectKey);
        else
            return hvc;
    }

    @Override
    public VariablesContext getForProjectAndUserLogin(String projectKey, AuthCtx authCtx) {
        HierarchicalVariablesContext hvc = (HierarchicalVariablesContext) getForProject(projectKey);
        addUserLogin(hvc);
        return hvc;
    }

    @Override
    public VariablesContext getForConnectionAndUser(DSSConnection connection, AuthCtx authCtx) {
        return global;
    }

    @Override
    public VariablesContext getForConnectionAndProjectAndUser(DSSConnection connection, AuthCtx authCtx,
            String projectKey) {
        return getForProject(projectKey);
    }

    @Override
    public VariablesContext getForProjectAndUser(AuthCtx authCtx, String projectKey) {
        return getForProject(projectKey);
    }
}
